/*
 * The start of the game: the splash, the promo screen and its link, pausing, and the angle and
 * direction helpers everything else rests on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// Select destroys the MIDlet and stops the engine loop, so it runs after the loop's own test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
   /**
    * The engine is started once for the class, so the tests share it; that is why their order is
    * fixed by name.
    */
   @BeforeClass
   public static void startGame() throws Exception
   {
      TestWorld.start();
   }

   private static void openPromo()
   {
      // Forces the promo state and reloads its data; the five frames let the pictures decode, one
      // per frame, before keys take effect.
      GameEngine.gameState = GameEngine.MODE_PROMO;
      LoadingScreen.active = LoadingScreen.loadData();
      LoadingScreen.reset("");
      // One picture is decoded per frame before keys count.
      TestWorld.frames(5);
   }

   /**
    * Turns a game action into this canvas's key code, presses it and runs one step.
    */
   private static void key(int gameAction)
   {
      GameEngine.instance.keyPressed(GameEngine.instance.getKeyCode(gameAction));
      GameEngine.step();
   }

   @Test
   public void backLeavesThePromoScreenForTheIntro()
   {
      openPromo();
      // Key code -7 moves the promo screen to MODE_LOAD in one step; the next step finishes
      // loading and plays map 2.
      GameEngine.instance.keyPressed(-7);
      GameEngine.step();
      assertEquals(GameEngine.MODE_LOAD, GameEngine.gameState);
      GameEngine.step();
      assertEquals(GameEngine.MODE_PLAY, GameEngine.gameState);
      assertEquals(2, GameEngine.mapIndex);
   }

   @Test
   public void pauseStopsTheLoopAndResumeContinuesIt() throws Exception
   {
      TestWorld.load(0, 0);
      // The test lets the engine's own loop run and checks that frameCounter stops after pauseApp
      // and moves again after startApp.
      GameEngine.paused = false;
      Thread.sleep(400);
      TestWorld.midlet.pauseApp();
      Thread.sleep(200);
      long stopped = GameEngine.frameCounter;
      assertTrue(stopped > 0);
      Thread.sleep(400);
      assertEquals(stopped, GameEngine.frameCounter);
      TestWorld.midlet.startApp();
      Thread.sleep(400);
      assertTrue(GameEngine.frameCounter > stopped);
      // paused is set back to true at the end, so the loop is held again for the tests that
      // follow.
      GameEngine.paused = true;
      Thread.sleep(200);
   }

   @Test
   public void promoItemsWrapAroundBothWays()
   {
      openPromo();
      assertTrue(LoadingScreen.active);
      // LEFT from the first item gives 3 and two RIGHTs then give 0 and 1, which only fits four
      // items starting at 0.
      key(Canvas.LEFT);
      assertEquals(3, LoadingScreen.selected);
      key(Canvas.RIGHT);
      key(Canvas.RIGHT);
      assertEquals(1, LoadingScreen.selected);
   }

   @Test
   public void selectHandsTheLinkToThePlatformThenDestroys() throws Exception
   {
      final List<String> calls = new ArrayList<String>();
      MicroEmulator real = MIDletBridge.getMicroEmulator();
      // The proxy stands in for the emulator, logs each method it is called with, adds the
      // argument of platformRequest, and answers false, 0 or null as the return type needs.
      MicroEmulator host = (MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class},
            new java.lang.reflect.InvocationHandler()
            {
               public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args)
               {
                  synchronized (calls)
                  {
                     calls.add(m.getName() + (m.getName().equals("platformRequest") ? " " + args[0] : ""));
                  }
                  return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? Integer.valueOf(0) : null;
               }
            });
      openPromo();
      // RIGHT selects item 1, then key code -6 is pressed and the test waits up to 100 times 20 ms
      // for notifyDestroyed; the real emulator is put back even if this fails.
      key(Canvas.RIGHT);
      MIDletBridge.setMicroEmulator(host);
      try
      {
         GameEngine.instance.keyPressed(-6);
         GameEngine.step();
         for (int i = 0; i < 100 && !calls.contains("notifyDestroyed"); i++)
         {
            Thread.sleep(20);
         }
      }
      finally
      {
         MIDletBridge.setMicroEmulator(real);
      }
      // The first call must pass item 1's link to platformRequest, and pendingUrl is cleared
      // afterwards.
      assertEquals("platformRequest http://localhost/2", calls.get(0));
      assertTrue(calls.contains("notifyDestroyed"));
      assertEquals(null, LoadingScreen.pendingUrl);
   }

   @Test
   public void splashPlaysThenEndsOnThePromoScreen()
   {
      // The animation lasts 7 seconds; the engine then loads the shared data and the promo data.
      assertTrue(TestWorld.splashMillis > 6000);
      assertFalse(SplashAnimation.tick());
      assertEquals(GameEngine.MODE_PROMO, TestWorld.stateAfterSplash);
   }

   @Test
   public void anglesWrapAndDirectionsTurnCounterClockwise()
   {
      // A full turn is 256 angle units and a quarter is 64, with results scaled so 256 stands for
      // 1; cos is even, while sin(-64) is -256.
      assertEquals(256, GameEngine.cos(0));
      assertEquals(256, GameEngine.cos(256));
      assertEquals(256, GameEngine.sin(64));
      assertEquals(-256, GameEngine.sin(-64));
      assertEquals(GameEngine.cos(16), GameEngine.cos(-16));
      // Twelve sectors counted counter-clockwise on screen, where y grows downward: (10, -6)
      // points up and right, giving 1, and (0, 10) points down, giving 9.
      assertEquals(0, GameEngine.directionSector(10, 0));
      assertEquals(1, GameEngine.directionSector(10, -6));
      assertEquals(3, GameEngine.directionSector(0, -10));
      assertEquals(6, GameEngine.directionSector(-10, 0));
      assertEquals(9, GameEngine.directionSector(0, 10));
      assertEquals(11, GameEngine.directionSector(10, 6));
      // isqrt rounds down, so 99 gives 9, and a negative argument gives 0.
      assertEquals(0, GameEngine.isqrt(-5));
      assertEquals(9, GameEngine.isqrt(99));
      assertEquals(10, GameEngine.isqrt(100));
      for (int i = 0; i < 200; i++)
      {
         // The lower bound is included and the upper one is not, so (5, 6) can only return 5.
         int r = GameEngine.randomRange(-32, 33);
         assertTrue(r >= -32 && r < 33);
      }
      assertEquals(5, GameEngine.randomRange(5, 6));
   }
}
