/*
 * Vehicles in the city: traffic on the lanes and the lights, taking a car and leaving it,
 * driving, crashes and blasts, and the lane links and pool changes these rest on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test reloads map 0 at entry 0 through TestWorld.load, which also zeroes money, keys and the
 * wanted level and reseeds the random generator.
 */
public class VehicleTest
{
   @Before
   public void loadCity() throws Exception
   {
      TestWorld.load(0, 0);
   }

   /**
    * The car of the given kind and skin.
    */
   static Unit car(int kind, int skin)
   {
      // Returns the first unit in vehicle pool 3 whose attrs[0] kind and attrs[14] skin match, or
      // null; car(5, 1) is the parked car and car(6, 1) the sedan on row 1.
      for (Unit u = GameEngine.poolHeads[3]; u != null; u = u.nextUnit)
      {
         if (u.attrs[0] == kind && u.attrs[14] == skin)
         {
            return u;
         }
      }
      return null;
   }

   static boolean inChain(int pool, Unit unit)
   {
      for (Unit u = GameEngine.poolHeads[pool]; u != null; u = u.nextUnit)
      {
         if (u == unit)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Runs frames with the light red for the west-east axis.
    */
   static void redForEastWest(int n)
   {
      for (int i = 0; i < n; i++)
      {
         // Both are reset before every frame, so the light cannot switch however long the run is.
         Unit.phase = false;
         Unit.phaseTimer = 0;
         TestWorld.frames(1);
      }
   }

   static void enter(Unit car)
   {
      Unit walker = GameEngine.player;
      // Puts the walker 40 px north of the car, presses key 1, then runs up to 80 red frames until
      // the player is the car; the red light keeps a sedan on row 1 standing still while the
      // walker reaches it.
      walker.posX = car.posX;
      walker.posY = car.posY - (40 << 8);
      TestWorld.press(1);
      for (int i = 0; i < 80 && GameEngine.player != car; i++)
      {
         redForEastWest(1);
      }
   }

   @Test
   public void carFollowsItsLaneAndWaitsAtTheRedLight()
   {
      // The sedan drives east on row 1 toward the crossing at column 3 (centre x 1008).
      Unit sedan = car(6, 1);
      int laneY = TestWorld.py(sedan);
      redForEastWest(150);
      assertEquals(0, sedan.getForwardSpeed());
      // The sedan starts at x 720 (2 * 288 + 144) and must stop between x 900 and 960, at least 48
      // px short of the crossing.
      assertTrue(TestWorld.px(sedan) > 900 && TestWorld.px(sedan) < 1008 - 48);
      assertTrue(Math.abs(TestWorld.py(sedan) - laneY) < 4);
      for (int i = 0; i < 40; i++)
      {
         Unit.phase = true;
         Unit.phaseTimer = 0;
         TestWorld.frames(1);
      }
      assertTrue(sedan.getForwardSpeed() > 0);
      // 10 is the crossing's tile (1 * 7 + 3) and the sedan's spawn b value; once the car is
      // through, attrs[5] must hold something else.
      assertTrue(sedan.attrs[5] != 10);
   }

   @Test
   public void playerTakesAParkedCarAndLeavesIt()
   {
      Unit parked = car(5, 1);
      Unit walker = GameEngine.player;
      enter(parked);
      assertSame(parked, GameEngine.player);
      // While driven the car's attrs[0] is 3; leaving it restores the parked kind 5.
      assertEquals(3, parked.attrs[0]);
      assertSame(walker, GameEngine.onFootPlayer);
      assertFalse(GameEngine.playerActive);
      assertEquals(0, walker.attrs[9]);
      assertTrue(GameEngine.hudTimer > 0);
      // With skin 1 the name is read from skinTable[0][5].
      assertEquals("Sedan", GameEngine.text(GameEngine.skinTable[0][parked.attrs[14] * 3 + 2]));
      TestWorld.press(1);
      assertSame(walker, GameEngine.player);
      assertEquals(5, parked.attrs[0]);
      assertTrue(GameEngine.playerActive);
      assertTrue(walker.attrs[9] > 0);
      assertNull(GameEngine.onFootPlayer);
      // Out it stays.
      TestWorld.frames(20);
      assertSame(walker, GameEngine.player);
   }

   @Test
   public void walkerWalksPastACarInItsWayThenStopsWhenTheKeyIsLetGo()
   {
      Unit parked = car(5, 1);
      Unit p = GameEngine.player;
      p.posX = parked.posX - (60 << 8);
      p.posY = parked.posY - (6 << 8);
      TestWorld.hold(GameEngine.KEY_RIGHT, 40);
      assertTrue(TestWorld.px(p) > TestWorld.px(parked) + 20);
      // Five frames let any movement after the release end; the next ten must not move the walker.
      TestWorld.frames(5);
      int x = TestWorld.px(p);
      TestWorld.frames(10);
      assertEquals(x, TestWorld.px(p));
   }

   @Test
   public void carjackPullsTheDriverOutAndStaysInTheVehicleChain()
   {
      Unit sedan = car(6, 1);
      redForEastWest(150);
      int pedestrians = 0;
      for (Unit u = GameEngine.poolHeads[2]; u != null; u = u.nextUnit)
      {
         pedestrians++;
      }
      enter(sedan);
      assertSame(sedan, GameEngine.player);
      // The car stays in pool 3, the walker waits in pool 5, and the pulled-out driver makes pool
      // 2 one longer.
      assertTrue(inChain(3, sedan));
      assertTrue(inChain(5, GameEngine.onFootPlayer));
      int after = 0;
      for (Unit u = GameEngine.poolHeads[2]; u != null; u = u.nextUnit)
      {
         after++;
      }
      assertEquals(pedestrians + 1, after);
      assertTrue(GameEngine.wantedLevel > 0);
   }

   @Test
   public void throttleAndSteeringChangeSpeedGearAndHeading()
   {
      Unit parked = car(5, 1);
      enter(parked);
      TestWorld.hold(GameEngine.KEY_UP, 60);
      // Sixty throttle frames must pass speed 2750 and reach gear 3 in attrs[17].
      assertTrue(parked.getForwardSpeed() > 2750);
      assertTrue(parked.attrs[17] >= 3);
      int facing = parked.attrs[1];
      TestWorld.hold(GameEngine.KEY_RIGHT, 6);
      assertTrue(parked.attrs[1] != facing);
      int speed = parked.getForwardSpeed();
      TestWorld.hold(GameEngine.KEY_DOWN, 20);
      assertTrue(parked.getForwardSpeed() < speed - 1000);
   }

   @Test
   public void crashIntoABuildingDamagesTheCar()
   {
      Unit parked = car(5, 1);
      enter(parked);
      // On the road under block (0, 0), facing north toward its building, which ends at y 240.
      parked.posX = 144 << 8;
      parked.posY = 310 << 8;
      parked.setFacing(4);
      // Parsed as (256 - 64) << 8 = 49152, since subtraction binds tighter than the shift.
      parked.heading = 256 - 64 << 8;
      TestWorld.hold(GameEngine.KEY_UP, 40);
      assertTrue(parked.stats[0] < 100);
      // The building must stop the car south of y 240.
      assertTrue(TestWorld.py(parked) > 240);
   }

   @Test
   public void wreckExplodesAndItsBlastHurtsAUnitInReach()
   {
      Unit taxi = car(6, 2);
      Unit near = GameEngine.poolHeads[2];
      near.posX = taxi.posX + (40 << 8);
      near.posY = taxi.posY;
      int health = near.stats[0];
      // Message 7 wrecks the car at once: attrs[0] becomes 7 and the blast hurts the pedestrian
      // placed 40 px east, with no frame run.
      taxi.onMessage(7, null);
      assertEquals(7, taxi.attrs[0]);
      assertTrue(near.stats[0] < health);
   }

   @Test
   public void crossingsLinkToTheNextCrossingInEachDirection()
   {
      // Crossing (1, 1) is tile 8: east leads to tile 10, south to tile 22, west and north off the map.
      assertEquals(10, (byte) (Unit.getGridLink(8, 0, 0) >>> 8));
      // A link is written as (row * 7 + column) << 8 and a missing one as 0xFFFF, so the byte
      // after >>> 8 is the tile or -1; direction 3 is south, and tile 22 is row 3, column 1.
      assertEquals(22, (byte) (Unit.getGridLink(8, 0, 3) >>> 8));
      assertEquals(-1, (byte) (Unit.getGridLink(8, 0, 1) >>> 8));
      // Index 2 of the node is its exit mask, bit d * 2 per linked direction: east (d 0) gives 1,
      // south (d 3) gives 1 << 6.
      assertEquals(1 | 1 << 6, GameEngine.gridData[8][2]);
      // Approaching from the west, a car stops short of the crossing on the right-hand lane.
      int x = Unit.getGridOffsetX(8, 0, 2, 36) >> 8;
      int y = Unit.getGridOffsetY(8, 0, 2, 16) >> 8;
      // 432 is the crossing centre (288 + 144); -48 and +24 are the west-side lane offsets, -2 and
      // +1 units of 24 px from LANES_EW.
      assertEquals(432 - 48 - 18, x);
      assertEquals(432 + 24, y);
   }
}
