/*
 * Zones, missions, scripted pedestrians and the change of area.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MissionTest
{
   @Before
   public void loadCity() throws Exception
   {
      TestWorld.load(0, 0);
      TestWorld.frames(5);
   }

   /**
    * Moves the player to pixel (x, y) and runs one frame, so any zone under that spot has already
    * acted before the caller asserts.
    */
   static void walkTo(int x, int y)
   {
      Unit p = GameEngine.player;
      p.posX = x << 8;
      p.posY = y << 8;
      TestWorld.frames(1);
   }

   /**
    * Looks a unit up by id through findUnit, using 2 and -1 as the other two arguments; the tests
    * use ids 40, 50, 51, 60 and 70.
    */
   static Unit withId(int id)
   {
      return GameEngine.findUnit(2, -1, id);
   }

   @Test
   public void exitZoneLeadsToTheRaceMap()
   {
      // The exit ring of the city lies on the road at the east edge, tile (3, 6).
      walkTo(1908, 1008);
      // Stepping on the ring switches to MODE_LOAD with area 1 queued and area 0 recorded as the
      // previous one; the next frame performs the load.
      assertEquals(GameEngine.MODE_LOAD, GameEngine.gameState);
      assertEquals(1, GameEngine.areaToLoad);
      assertEquals(0, GameEngine.previousArea);
      TestWorld.frames(1);
      assertEquals(1, GameEngine.mapIndex);
      assertEquals(4, GameEngine.player.attrs[0]);
      // After the load the player stands at x 488, which is 200 pixels into the tile that starts
      // at 288.
      assertEquals(288 + 200, TestWorld.px(GameEngine.player));
   }

   @Test
   public void contactStartsAMissionAndItsGoalPaysTheReward()
   {
      Unit contact = withId(50);
      // Standing 20 pixels east of contact 50 starts its mission: levelState and missionData[5]
      // both become 0, and the contact's 0x20000 flag bit stays clear.
      walkTo(TestWorld.px(contact) + 20, TestWorld.py(contact));
      assertEquals(0, GameEngine.levelState);
      assertEquals(0, GameEngine.missionData[5]);
      assertEquals(0, contact.flags & 0x20000);
      // The goal ring is in the park at the south-west corner, tile (6, 0).
      walkTo(144, 1872);
      assertEquals(-1, GameEngine.levelState);
      assertEquals(-1, GameEngine.missionData[5]);
      assertEquals(500, GameEngine.money);
      // A finished mission does not start again, nor after the city loads again.
      walkTo(TestWorld.px(contact) + 20, TestWorld.py(contact));
      assertEquals(-1, GameEngine.levelState);
      GameEngine.loadArea(0, 0);
      TestWorld.frames(5);
      contact = withId(50);
      walkTo(TestWorld.px(contact) + 20, TestWorld.py(contact));
      assertEquals(-1, GameEngine.levelState);
      assertEquals(500, GameEngine.money);
   }

   @Test
   public void missionUnitKilledEndsItsMission()
   {
      Unit contact = withId(51);
      Unit target = withId(60);
      // Contact 51 starts mission 1; unit 60 then gets the packed message 6 | 100 << 8, which is
      // 25606, and 20 frames later the mission ends and money has reached 800.
      walkTo(TestWorld.px(contact) + 20, TestWorld.py(contact));
      assertEquals(1, GameEngine.levelState);
      target.onMessage(6 | 100 << 8, GameEngine.player);
      TestWorld.frames(20);
      assertEquals(9, target.attrs[0]);
      assertEquals(-1, GameEngine.levelState);
      assertEquals(800, GameEngine.money);
   }

   @Test
   public void deathFailsTheRunningMission()
   {
      Unit contact = withId(50);
      walkTo(TestWorld.px(contact) + 20, TestWorld.py(contact));
      // The player gets 6 | 120 << 8 with no sender while mission 50 runs, which must end it at -1
      // with no reward paid.
      GameEngine.player.onMessage(6 | 120 << 8, null);
      assertEquals(-1, GameEngine.levelState);
      assertEquals(-1, GameEngine.missionData[5]);
      assertEquals(0, GameEngine.money);
   }

   @Test
   public void disabledZonePublishesNothing()
   {
      // With byte 3 of zone 0 set to 0x81, the spot that loads area 1 in the exit test must leave
      // the game in MODE_PLAY on map 0.
      GameEngine.zoneData[0][3] = 0x81;
      walkTo(1908, 1008);
      assertEquals(GameEngine.MODE_PLAY, GameEngine.gameState);
      assertEquals(0, GameEngine.mapIndex);
   }

   @Test
   public void scriptedPedestrianWalksWaitsForTheLightAndShoots()
   {
      Unit shooter = withId(40);
      Unit target = withId(70);
      // Entry 1, the light, comes after the walk to the corner of block (2, 4) at y 840.
      for (int i = 0; i < 80 && shooter.attrs[16] < 4; i++)
      {
         TestWorld.frames(1);
      }
      assertEquals(4, shooter.attrs[16]);
      assertEquals(840, TestWorld.py(shooter), 12);
      // The light for walkers facing south is green while the phase is false.
      for (int i = 0; i < 20; i++)
      {
         Unit.phase = true;
         TestWorld.frames(1);
      }
      assertEquals(4, shooter.attrs[16]);
      Unit.phase = false;
      Unit.phaseTimer = 0;
      // An AI shot is fired only on screen.
      walkTo(TestWorld.px(shooter) - 40, TestWorld.py(shooter) - 60);
      target.posX = shooter.posX + (60 << 8);
      target.posY = shooter.posY;
      target.setForwardSpeed(0);
      int health = target.stats[0];
      for (int i = 0; i < 80 && target.stats[0] == health; i++)
      {
         TestWorld.frames(1);
      }
      assertTrue(shooter.attrs[16] > 4);
      assertTrue(target.stats[0] < health);
   }

   @Test
   public void carIsCarriedIntoTheNextArea()
   {
      // The entered car, with stats[0] at 60, is moved onto the east-edge exit; two frames later
      // map 1 is loaded and the car itself is the player, still at 60 and focused, with
      // onFootPlayer kept apart.
      Unit parked = VehicleTest.car(5, 1);
      VehicleTest.enter(parked);
      parked.stats[0] = 60;
      parked.posX = 1880 << 8;
      parked.posY = 1008 << 8;
      TestWorld.frames(2);
      assertEquals(1, GameEngine.mapIndex);
      Unit car = GameEngine.player;
      assertEquals(3, car.attrs[0]);
      assertEquals(1, car.attrs[14]);
      assertEquals(60, car.stats[0]);
      assertSame(GameEngine.focus, car);
      assertEquals(4, GameEngine.onFootPlayer.attrs[0]);
   }
}
