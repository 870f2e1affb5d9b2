/*
 * Starts the game the way the emulator does, once for the whole test run: MicroEmulator's J2SE
 * device, then the MIDlet, whose engine thread plays the splash and opens the promo screen.
 * From then on the engine loop stays paused and each test drives the frames itself.
 */
import java.util.ArrayList;
import java.util.List;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

final class TestWorld
{
   static GloftGANG midlet;
   static long splashMillis;
   static int stateAfterSplash;

   static synchronized void start() throws Exception
   {
      if (midlet != null)
      {
         return;
      }
      Headless headless = new Headless();
      java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      Common emulator = (Common) field.get(headless);
      List<String> args = new ArrayList<String>();
      emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      midlet = new GloftGANG();
      midlet.startApp();
      long start = System.currentTimeMillis();
      while (GameEngine.gameState == GameEngine.MODE_SPLASH && System.currentTimeMillis() - start < 20000)
      {
         Thread.sleep(20);
      }
      splashMillis = System.currentTimeMillis() - start;
      stateAfterSplash = GameEngine.gameState;
      GameEngine.paused = true;
      Thread.sleep(200);
   }

   /**
    * Loads an area as setMode(6) does and runs no frame yet.
    */
   static void load(int map, int entry) throws Exception
   {
      start();
      GameEngine.money = 0;
      GameEngine.clearWanted();
      GameEngine.hpSnapshot = 100;
      GameEngine.savedSkin = -1;
      GameEngine.keyBits = 0;
      GameEngine.ammoExhausted = false;
      java.util.Arrays.fill(GameEngine.missionsDone, 0);
      // Weapons 4 and 5 are had only from the city's drops.
      GameEngine.ammo[4] = 0;
      GameEngine.ammo[5] = 0;
      GameEngine.showDebug = false;
      GameEngine.random.setSeed(1);
      GameEngine.loadArea(map, entry);
   }

   static void frames(int n)
   {
      for (int i = 0; i < n; i++)
      {
         GameEngine.step();
      }
   }

   /**
    * Holds an engine key for n frames, then lets it go.
    */
   static void hold(int code, int n)
   {
      GameEngine.keyBits |= 1L << code;
      frames(n);
      GameEngine.keyBits &= ~(1L << code);
   }

   static void press(int code)
   {
      GameEngine.keyPressedCode = code;
      GameEngine.step();
   }

   static int px(Unit u)
   {
      return u.posX >> 8;
   }

   static int py(Unit u)
   {
      return u.posY >> 8;
   }
}
