/*
 * The race on map 1 and the intro scene on map 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class RaceTest
{
   @Test
   public void racersFollowTheirRoutesAndTheStandingsFollowProgress() throws Exception
   {
      TestWorld.load(1, 0);
      // Loading area 1 must turn on multiMode, nightMode and the alternate palette together.
      assertTrue(GameEngine.multiMode && GameEngine.nightMode && Sprite.altPalette);
      TestWorld.frames(200);
      // After 200 frames each of the three racers has progress of at least 6, equal to its own
      // attrs[16], and the array never rises from one racer to the next, so it is ordered from
      // leader down.
      for (int k = 0; k < 3; k++)
      {
         assertTrue(GameEngine.racerProgress[k] >= 6);
         assertEquals(GameEngine.racerProgress[k], GameEngine.racers[k].attrs[16]);
         if (k > 0)
         {
            assertTrue(GameEngine.racerProgress[k] <= GameEngine.racerProgress[k - 1]);
         }
      }
   }

   @Test
   public void firstRacerHomeEndsTheRaceWithThePlayersPlace() throws Exception
   {
      TestWorld.load(1, 0);
      // With no input the player never finishes first; within 800 frames levelState reaches -2,
      // the message is text 6 followed by 4, and no money is paid.
      for (int i = 0; i < 800 && GameEngine.levelState != -2; i++)
      {
         TestWorld.frames(1);
      }
      assertEquals(-2, GameEngine.levelState);
      assertEquals(GameEngine.text(6) + 4, GameEngine.message);
      assertEquals(0, GameEngine.money);
   }

   @Test
   public void playerReachingEveryPointFirstWins() throws Exception
   {
      TestWorld.load(1, 0);
      Unit p = GameEngine.player;
      byte[] route = GameEngine.routeTable[0];
      // Route entries are three bytes long from index 3; bytes e + 2 and e + 1 are passed in that
      // order to getGridX and getGridY, and the player is moved to each point for one frame.
      for (int e = 3; e < route.length; e += 3)
      {
         p.posX = Unit.getGridX(route[e + 2], route[e + 1]);
         p.posY = Unit.getGridY(route[e + 2], route[e + 1]);
         TestWorld.frames(1);
      }
      // Reaching every point ahead of the racers ends the race with text 5 and a payout of 1500.
      assertEquals(-2, GameEngine.levelState);
      assertEquals(GameEngine.text(5), GameEngine.message);
      assertEquals(1500, GameEngine.money);
   }

   @Test
   public void playerArrivingOnFootTakesTheCarBesideTheEntry() throws Exception
   {
      TestWorld.load(1, 0);
      // After one press of key 1, within 80 frames the player's attrs[0] must become 3 with
      // attrs[2] at -1.
      TestWorld.press(1);
      for (int i = 0; i < 80 && GameEngine.player.attrs[0] != 3; i++)
      {
         TestWorld.frames(1);
      }
      assertEquals(3, GameEngine.player.attrs[0]);
      assertEquals(-1, GameEngine.player.attrs[2]);
   }

   @Test
   public void carDestroyedInTheRaceEndsWastedThenTheCityComesBack() throws Exception
   {
      TestWorld.load(1, 0);
      Unit car = VehicleTest.car(5, 3);
      VehicleTest.enter(car);
      // Wrecked: it burns, then explodes.
      car.onMessage(9 | 120 << 8, null);
      for (int i = 0; i < 200 && !GameEngine.gameOver; i++)
      {
         TestWorld.frames(1);
      }
      assertTrue(GameEngine.gameOver);
      assertEquals(7, car.attrs[0]);
      TestWorld.frames(10);
      // After ten more frames and one full draw, up to 60 frames must bring back map 0 with the
      // player on foot at stats[0] 100.
      GameEngine.drawWorld(Image.createImage(GameEngine.VIEW_W, GameEngine.SCREEN_H).getGraphics());
      for (int i = 0; i < 60 && GameEngine.mapIndex == 1; i++)
      {
         TestWorld.frames(1);
      }
      assertEquals(0, GameEngine.mapIndex);
      assertEquals(4, GameEngine.player.attrs[0]);
      assertEquals(100, GameEngine.player.stats[0]);
   }

   @Test
   public void introPlaysByItselfThenTheCityLoads() throws Exception
   {
      // Area 2 turns on autoMode; kills is cleared first so the count after the scene shows only
      // what the scene added.
      TestWorld.load(2, 0);
      assertTrue(GameEngine.autoMode);
      GameEngine.kills = 0;
      // Without input the scene must hand over to the city in MODE_PLAY within 400 frames.
      for (int i = 0; i < 400 && GameEngine.mapIndex == 2; i++)
      {
         TestWorld.frames(1);
      }
      assertEquals(0, GameEngine.mapIndex);
      assertEquals(GameEngine.MODE_PLAY, GameEngine.gameState);
      assertEquals(4, GameEngine.player.attrs[0]);
      // The scene's victim is not the player's kill.
      assertEquals(0, GameEngine.kills);
   }

   @Test
   public void routeToAMapPositionEndsWithTheCarBrakingToAStop() throws Exception
   {
      TestWorld.load(2, 0);
      // The car is the head of pool 3; mapX with (45, 30) gives fixed-point x 1092 and mapY with
      // (57, 30) gives fixed-point y 732.
      Unit car = GameEngine.poolHeads[3];
      // Route 0 ends at map position (45, 30): the cell centred on (1092, 732).
      assertEquals(1092 << 8, GameEngine.mapX(45, 30));
      assertEquals(732 << 8, GameEngine.mapY(57, 30));
      // Green all the way for the west-east axis.
      for (int i = 0; i < 200; i++)
      {
         // phase is forced true and its timer cleared before each of the 200 frames, so the lights
         // never hold the car.
         Unit.phase = true;
         Unit.phaseTimer = 0;
         TestWorld.frames(1);
      }
      // By then attrs[16] has passed the whole route, the car's speed is 0 and it stands within 60
      // pixels of x 1092.
      assertTrue(car.attrs[16] >= GameEngine.routeTable[0].length);
      assertEquals(0, car.getForwardSpeed());
      assertEquals(1092, TestWorld.px(car), 60);
   }
}
