/*
 * The city and walking through it: the walker against roads, buildings and tile objects, the map
 * lookups at tile and map edges, and the pools and draw slots the units live in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CityTest
{
   /**
    * Every test reloads area 0, so positions, pools and engine fields start from the map's own
    * layout instead of whatever the previous test left behind.
    */
   @Before
   public void loadCity() throws Exception
   {
      TestWorld.load(0, 0);
   }

   /**
    * Moves the shared player unit itself to pixel (x, y); positions are held shifted left 8 bits,
    * so (270, 720) becomes posX 69120 and posY 184320.
    */
   private static Unit placeWalker(int x, int y)
   {
      Unit p = GameEngine.player;
      p.posX = x << 8;
      p.posY = y << 8;
      return p;
   }

   @Test
   public void walkerWalksNorthAndTheViewFollows()
   {
      Unit p = GameEngine.player;
      int startX = TestWorld.px(p);
      int startY = TestWorld.py(p);
      int viewTop = GameEngine.viewY;
      // Holding up for 30 frames must carry the walker more than 60 pixels north with x unchanged,
      // and must move viewY up with it.
      TestWorld.hold(GameEngine.KEY_UP, 30);
      assertEquals(4, p.attrs[1]);
      assertEquals(startX, TestWorld.px(p));
      assertTrue(startY - TestWorld.py(p) > 60);
      assertTrue(GameEngine.viewY < viewTop);
      // Once the key is no longer held, two frames are enough for the forward speed to fall back
      // to 0.
      TestWorld.frames(2);
      assertEquals(0, p.getForwardSpeed());
   }

   @Test
   public void walkerStopsAtABuilding()
   {
      // On the east sidewalk of block (2, 0), whose building ends at x 240.
      Unit p = placeWalker(270, 720);
      TestWorld.hold(GameEngine.KEY_LEFT, 30);
      // Walking west from x 270, the walker must come to rest between 250 and 261, well before the
      // building's edge at 240.
      assertTrue(TestWorld.px(p) >= 250 && TestWorld.px(p) < 262);
   }

   @Test
   public void walkerStopsAtASolidTileObject()
   {
      // The crate of park (2, 2) stands at (780, 780), 20 pixels wide.
      Unit p = placeWalker(720, 780);
      TestWorld.hold(GameEngine.KEY_RIGHT, 30);
      // Starting 60 pixels west of the crate's position, the walker must end between 741 and 761,
      // before reaching x 780.
      assertTrue(TestWorld.px(p) > 740 && TestWorld.px(p) < 762);
   }

   @Test
   public void lookupsAtTileAndMapEdges()
   {
      // edge is the map's width in pixels, so edge << 8 is the first fixed-point x past the map.
      int edge = GameEngine.mapWidth * GameEngine.gridStep;
      // Points off the map, west of x 0 or at y equal to edge, report collision 2 like a building,
      // while the last pixel column inside the map reports 0.
      assertEquals(2, GameEngine.collisionAt(-256, 100 << 8));
      assertEquals(2, GameEngine.collisionAt(100 << 8, edge << 8));
      assertEquals(0, GameEngine.collisionAt(edge - 1 << 8, 10 << 8));
      // Block (0, 0): sidewalk up to x 47, building from 48.
      assertEquals(0, GameEngine.collisionAt(47 << 8, 100 << 8));
      assertEquals(2, GameEngine.collisionAt(48 << 8, 100 << 8));
      // Tiles are 288 pixels wide: x 287 is still tile 0 and x 288 starts tile 1, while 288 pixels
      // down moves a whole row, mapWidth indices on.
      assertEquals(0, GameEngine.tileIndexAt(287 << 8, 0));
      assertEquals(1, GameEngine.tileIndexAt(288 << 8, 0));
      assertEquals(GameEngine.mapWidth, GameEngine.tileIndexAt(0, 288 << 8));
      // A point outside the map in either direction has no tile index and gives -1.
      assertEquals(-1, GameEngine.tileIndexAt(-1, 0));
      assertEquals(-1, GameEngine.tileIndexAt(edge << 8, 0));
      assertEquals(288, GameEngine.tileOffsetX(8));
      assertEquals(288, GameEngine.tileOffsetY(8));
      // With the view in the corner of the map, the near tiles stay on it.
      placeWalker(30, 30);
      TestWorld.frames(2);
      for (int k = 0; k < 4; k++)
      {
         assertTrue(GameEngine.nearTiles[k] >= 0 && GameEngine.nearTiles[k] < GameEngine.mapSize);
      }
   }

   @Test
   public void unitDisposedInItsOwnUpdateLeavesTheChain()
   {
      Unit expired = GameEngine.allocUnit(0);
      expired.spawnBasic((byte) 2, 700, 700, GameEngine.sprites[14], 6, (byte) 0, 0);
      Unit fresh = GameEngine.allocUnit(0);
      fresh.spawnBasic((byte) 2, 710, 700, GameEngine.sprites[14], 6, (byte) 0, 0);
      // A timer of 25000 makes the next frame remove expired during its own update, as the checks
      // below require.
      expired.timer = 25000;
      int freshTimer = fresh.timer;
      TestWorld.frames(1);
      // After that frame, expired must be gone from pool 0's list and every forward link must be
      // matched by a back link, so the unlink kept both directions in step.
      for (Unit u = GameEngine.poolHeads[0]; u != null; u = u.nextUnit)
      {
         assertNotSame(expired, u);
         if (u.nextUnit != null)
         {
            assertTrue(u.nextUnit.prevUnit == u);
         }
      }
      assertEquals(0, expired.attrs[0]);
      // The other unit still received its one update, adding 100 to its timer, so taking a unit
      // out while the list is being walked did not skip a neighbour.
      assertEquals(freshTimer + 100, fresh.timer);
      // The freed unit is handed out again.
      boolean reused = false;
      // Allocating from pool 2 up to MAX_UNITS times must at some point hand back the object freed
      // from pool 0.
      for (int i = 0; i < GameEngine.MAX_UNITS && !reused; i++)
      {
         reused = GameEngine.allocUnit(2) == expired;
      }
      assertTrue(reused);
   }

   @Test
   public void slotsAreHandedOutOnceAndFreed()
   {
      Unit u = new Unit();
      byte a = GameEngine.allocSlot((byte) 1, u);
      byte b = GameEngine.allocSlot((byte) 1, u);
      // Two slots of kind 1 must be distinct and above 0, freeing one makes the next allocation
      // return it again, and kind -1 gives 0.
      assertTrue(a > 0 && b > 0 && a != b);
      GameEngine.freeSlot((byte) 1, a);
      assertEquals(a, GameEngine.allocSlot((byte) 1, u));
      assertEquals(0, GameEngine.allocSlot((byte) -1, u));
      GameEngine.freeSlot((byte) -1, (byte) 0);
      // Both kind 1 slots are freed at the end because the engine is static and later tests use
      // the same slot table.
      GameEngine.freeSlot((byte) 1, a);
      GameEngine.freeSlot((byte) 1, b);
   }
}
