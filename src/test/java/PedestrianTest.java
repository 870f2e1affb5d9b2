/*
 * Pedestrians, the player's weapons, hits, deaths and pickups.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class PedestrianTest
{
   @Before
   public void loadCity() throws Exception
   {
      TestWorld.load(0, 0);
      // Weapon 1 is set both in GameEngine.weapon and in the player's attrs[3], the pair that the
      // weapon switch test expects to change together.
      GameEngine.weapon = 1;
      GameEngine.player.attrs[3] = 1;
      // The first shot waits out the weapon's cooldown.
      TestWorld.frames(5);
   }

   /**
    * The pedestrian that the map placed at (x, y).
    */
   static Unit placedAt(int x, int y)
   {
      // Walks pool 2's list and returns the first unit whose x distance plus y distance from (x,
      // y) is under 60 pixels, or null; a unit at (1450, 620) matches (1416, 600) since 34 + 20 =
      // 54.
      for (Unit u = GameEngine.poolHeads[2]; u != null; u = u.nextUnit)
      {
         if (Math.abs(TestWorld.px(u) - x) + Math.abs(TestWorld.py(u) - y) < 60)
         {
            return u;
         }
      }
      return null;
   }

   /**
    * Puts the player 30 pixels west of u, close enough not to miss, facing it, with the view on both.
    */
   static void faceFromWest(Unit u)
   {
      Unit p = GameEngine.player;
      // u is stopped first so it is still in front of the player after the frame runs.
      u.setForwardSpeed(0);
      p.posX = u.posX - (30 << 8);
      p.posY = u.posY;
      p.setFacing(0);
      TestWorld.frames(1);
   }

   @Test
   public void pedestrianWalksFromRoadPointToRoadPoint()
   {
      Unit ped = placedAt(1416, 600);
      // attrs[4] is the low byte and attrs[5] the high byte of the current road point, so 3 and 1
      // give 259; a change of this value counts as one new target.
      int node = ped.attrs[4] | ped.attrs[5] << 8;
      int x = TestWorld.px(ped);
      int y = TestWorld.py(ped);
      int targets = 0;
      for (int i = 0; i < 100; i++)
      {
         TestWorld.frames(1);
         if ((ped.attrs[4] | ped.attrs[5] << 8) != node)
         {
            node = ped.attrs[4] | ped.attrs[5] << 8;
            targets++;
         }
      }
      // Over 100 frames the pedestrian must pick at least two new points and end more than 100
      // pixels away, counting x and y distance together.
      assertTrue(targets >= 2);
      assertTrue(Math.abs(TestWorld.px(ped) - x) + Math.abs(TestWorld.py(ped) - y) > 100);
   }

   @Test
   public void shotsHurtThenKillLeavingACorpseAndADrop()
   {
      Unit ped = placedAt(264, 264);
      int kills = GameEngine.kills;
      faceFromWest(ped);
      // faceFromWest must make ped the target candidate, and a single shot must take its stats[0]
      // below 40.
      assertSame(ped, GameEngine.targetCandidate);
      TestWorld.press(GameEngine.KEY_FIRE);
      assertTrue(ped.stats[0] < 40);
      // Fires every two frames, setting targetCandidate back to ped before each press, until
      // stats[0] reaches 0 or 20 rounds pass.
      for (int i = 0; i < 20 && ped.stats[0] > 0; i++)
      {
         TestWorld.frames(2);
         GameEngine.targetCandidate = ped;
         TestWorld.press(GameEngine.KEY_FIRE);
      }
      TestWorld.frames(20);
      // Twenty frames after the last shot ped's attrs[0] is 9 and it sits in chain 0 rather than
      // pool 2.
      assertEquals(9, ped.attrs[0]);
      assertTrue(VehicleTest.inChain(0, ped));
      Unit drop = GameEngine.poolHeads[0];
      // Looks in chain 0 for a unit with attrs[0] 2, attrs[12] 6 and spawnRef -1, the drop left by
      // the death.
      while (drop != null && (drop.attrs[0] != 2 || drop.attrs[12] != 6 || drop.spawnRef != -1))
      {
         drop = drop.nextUnit;
      }
      assertTrue(drop != null);
      assertEquals(kills + 1, GameEngine.kills);
   }

   @Test
   public void shotSendsUnarmedPedestriansNearbyRunning()
   {
      Unit ped = placedAt(264, 264);
      Unit p = GameEngine.player;
      // Fired from 100 pixels away while facing direction 8, the shot still sets ped's attrs[6] to
      // 4, and in 20 frames ped's squared distance from the player must grow by more than 2000.
      p.posX = ped.posX - (100 << 8);
      p.posY = ped.posY;
      p.setFacing(8);
      TestWorld.frames(1);
      TestWorld.press(GameEngine.KEY_FIRE);
      assertEquals(4, ped.attrs[6]);
      int before = ped.distSqTo(p);
      TestWorld.frames(20);
      assertTrue(ped.distSqTo(p) > before + 2000);
   }

   @Test
   public void firingPoseOfAVariantThreeGunmanIsDrawnToItsEnd()
   {
      // Unit.draw ends the pose on the 11-a-direction layout, past the variant 2 and 3 blocks.
      Unit p = GameEngine.player;
      Unit gunman = GameEngine.allocUnit(2);
      // A variant 3 gunman spawned 40 pixels east of the player is put in state 5 toward the
      // player, then the world is drawn every frame.
      GameEngine.spawnPedestrian(gunman, p.posX + (40 << 8), p.posY, true, 3);
      gunman.setState((byte) 5, p);
      Graphics g = Image.createImage(GameEngine.VIEW_W, GameEngine.SCREEN_H).getGraphics();
      int poses = 0;
      for (int i = 0; i < 60; i++)
      {
         TestWorld.frames(1);
         GameEngine.drawWorld(g);
         // Frames with bit 0x08 or 0x10 of the flags set are counted; a count between 1 and 59
         // means the pose was drawn and also ended within 60 frames.
         if ((gunman.flags & 0x18) != 0)
         {
            poses++;
         }
      }
      // Drawn through its firing pose and into the next one without an exception.
      assertTrue(poses > 0 && poses < 60);
   }

   @Test
   public void walkingOverADropPaysItsAmount()
   {
      // The map's cash drop of 200 lies on the park's south sidewalk at (616, 840).
      Unit p = GameEngine.player;
      // Walking east for 20 frames from x 580 crosses the drop at x 616, so money goes from 0 to
      // 200.
      p.posX = 580 << 8;
      p.posY = 840 << 8;
      TestWorld.hold(GameEngine.KEY_RIGHT, 20);
      assertEquals(200, GameEngine.money);
   }

   @Test
   public void armedPedestrianShootsAndItsProjectileHurtsThePlayer()
   {
      // The police walker on the north sidewalk of block (0, 4).
      Unit gunman = placedAt(1176, 264);
      faceFromWest(gunman);
      // Shot at, it stops and fires back.
      for (int i = 0; i < 10 && gunman.stats[0] == 40; i++)
      {
         TestWorld.press(GameEngine.KEY_FIRE);
         TestWorld.frames(2);
      }
      assertTrue(gunman.stats[0] < 40);
      for (int i = 0; i < 60 && GameEngine.player.stats[0] == 100; i++)
      {
         TestWorld.frames(1);
      }
      assertTrue(GameEngine.player.stats[0] < 100);
   }

   @Test
   public void weaponFiveFromItsDropBlastsTheUnitsAroundTheTarget()
   {
      // The drop of weapon 5 lies west of the start.
      Unit p = GameEngine.player;
      p.posX = 640 << 8;
      // Walking west for 10 frames from x 640 picks up the drop; up to five presses of the star
      // key then cycle to weapon 5.
      TestWorld.hold(GameEngine.KEY_LEFT, 10);
      for (int i = 0; i < 5 && GameEngine.weapon != 5; i++)
      {
         TestWorld.press(GameEngine.KEY_STAR);
      }
      assertEquals(5, GameEngine.weapon);
      Unit ped = placedAt(264, 264);
      Unit near = placedAt(1416, 600);
      Unit far = placedAt(1176, 264);
      faceFromWest(ped);
      // Both extra pedestrians are stopped and lined up east of ped on its row, one 40 pixels away
      // and one 200 pixels away.
      near.setForwardSpeed(0);
      near.posX = ped.posX + (40 << 8);
      near.posY = ped.posY;
      far.setForwardSpeed(0);
      far.posX = ped.posX + (200 << 8);
      far.posY = ped.posY;
      TestWorld.frames(8);
      GameEngine.targetCandidate = ped;
      TestWorld.press(GameEngine.KEY_FIRE);
      assertTrue(ped.stats[0] < 40);
      assertTrue(near.stats[0] < 40);
      // One shot at ped must hurt ped and the unit 40 pixels away, while the one 200 pixels away
      // keeps all 40.
      assertEquals(40, far.stats[0]);
   }

   @Test
   public void emptyWeaponSwitchesToTheNextLoadedOne()
   {
      // Weapon 2 has one round, 3 none and 4 three; firing the last round of 2 must skip 3 and
      // select 4 in both weapon and attrs[3].
      GameEngine.ammo[2] = 1;
      GameEngine.ammo[3] = 0;
      GameEngine.ammo[4] = 3;
      GameEngine.weapon = 2;
      TestWorld.press(GameEngine.KEY_FIRE);
      assertEquals(0, GameEngine.ammo[2]);
      assertEquals(4, GameEngine.player.attrs[3]);
      assertEquals(4, GameEngine.weapon);
      // Weapon 1 never runs out, so with everything else empty it is the one left.
      GameEngine.ammo[4] = 0;
      // The MIDP star key.
      GameEngine.instance.keyPressed(42);
      GameEngine.step();
      assertEquals(1, GameEngine.weapon);
   }

   @Test
   public void lastLoadedRoundReloadsFromTheReserve()
   {
      // The low 16 bits go from 1 to 8 and the upper part from 20 to 12: the one loaded round
      // fired and eight moved over from the upper count.
      GameEngine.ammo[2] = 1 | 20 << 16;
      GameEngine.weapon = 2;
      TestWorld.press(GameEngine.KEY_FIRE);
      assertFalse(GameEngine.ammoExhausted);
      assertEquals(8 | 12 << 16, GameEngine.ammo[2]);
   }

   @Test
   public void healthAndWantedDropsAreTakenOnlyWhenNeeded()
   {
      Unit p = GameEngine.player;
      Unit health = GameEngine.allocUnit(0);
      // Both drops spawn on the player; after one frame neither is taken, since health is full and
      // there is no wanted level yet.
      health.spawnBasic((byte) 2, TestWorld.px(p), TestWorld.py(p), GameEngine.sprites[14], 9, (byte) 0, 0);
      health.stats[9] = 1;
      Unit star = GameEngine.allocUnit(0);
      star.spawnBasic((byte) 2, TestWorld.px(p), TestWorld.py(p), GameEngine.sprites[14], 8, (byte) 0, 0);
      star.stats[9] = 1;
      TestWorld.frames(1);
      assertEquals(2, health.attrs[0]);
      assertEquals(2, star.attrs[0]);
      // Halving health to 50 and raising the wanted level with event 3 makes both drops useful;
      // two frames take both, one per frame, leaving hpSnapshot at 75 and the wanted level at 0.
      p.stats[0] = 50;
      GameEngine.triggerEvent(3);
      assertTrue(GameEngine.wantedLevel > 0);
      // One pickup a frame.
      TestWorld.frames(2);
      assertEquals(0, health.attrs[0]);
      assertEquals(0, star.attrs[0]);
      assertEquals(75, GameEngine.hpSnapshot);
      assertEquals(0, GameEngine.wantedLevel);
   }

   @Test
   public void projectileStopsAtAWall()
   {
      // From the west sidewalk of block (0, 0): east runs into its building at x 48, south
      // runs along the sidewalk.
      GameEngine.fireProjectile(30 << 8, 100 << 8, 4096, 0, GameEngine.player);
      GameEngine.fireProjectile(30 << 8, 100 << 8, 0, 4096, GameEngine.player);
      TestWorld.frames(2);
      int live = 0;
      for (int i = 0; i < GameEngine.MAX_PROJECTILES; i++)
      {
         if (GameEngine.shotOwner[i] != null)
         {
            live++;
            assertEquals(30, GameEngine.shotX[i] >> 8);
         }
      }
      assertEquals(1, live);
   }
}
