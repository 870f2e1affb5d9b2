/*
 * The engine that joins the game's classes. It is the full-screen Canvas and runs the one engine
 * thread: the splash (SplashAnimation), the promo screen (LoadingScreen, whose links LaunchThread
 * opens), then the areas of the world. An area is loaded from its map resource into the tables
 * that Unit reads (tiles, road points, lanes, zones, scripts and routes), and its units are kept
 * in pools whose live members form chains from poolHeads[pool] and are drawn by slot layer. Each
 * frame takes the input, updates every unit, moves the projectiles, acts on what the units
 * reported (zones, contacts, missions, the race, death and arrest) and paints the view and the
 * HUD. Everything Unit and Sprite use is static here.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class GameEngine extends Canvas implements Runnable
{
   /**
    * Screen numbers kept in gameState. Mode 6 loads the area that areaToLoad names.
    */
   static final int MODE_SPLASH = 0;
   static final int MODE_PROMO = 1;
   static final int MODE_PLAY = 3;
   static final int MODE_LOAD = 6;

   /**
    * The world view fills the screen above the 44-pixel HUD.
    */
   static final int VIEW_W = 240;
   static final int VIEW_H = 276;
   static final int SCREEN_H = 320;

   /**
    * Engine key codes: digit d is d+1, the directions, FIRE and the soft keys follow.
    */
   static final int KEY_UP = 21;
   static final int KEY_LEFT = 23;
   static final int KEY_RIGHT = 24;
   static final int KEY_FIRE = 25;
   static final int KEY_BACK = 26;
   static final int KEY_DOWN = 32;
   static final int KEY_STAR = 11;
   static final int KEY_POUND = 12;

   /**
    * Pools of units: 0 drops and corpses, 1 solid props, 2 pedestrians, 3 vehicles, 4 zones and
    * 5 the player on foot. Only 0 to 3 are walked by collisions.
    */
   static final int POOL_COUNT = 6;
   static final int MAX_UNITS = 96;
   static final int MAX_SLOTS = 128;
   static final int MAX_PROJECTILES = 24;
   static final int MAX_EFFECTS = 16;

   static GameEngine instance;
   private static Thread thread;
   private static boolean running;
   static boolean paused;
   static int gameState;
   private static boolean launched;

   /**
    * Held keys as one bit per engine code, and the code pressed since the last frame.
    */
   static long keyBits;
   static int keyPressedCode;

   static Graphics screen;
   static Graphics backgroundGraphics;
   private static Image background;
   static int scrollX;
   static int scrollY;
   static int offsetX;
   static int offsetY;
   static int camX;
   static int camY;
   static int viewX;
   static int viewY;
   static long frameCounter;
   private static int shakeTimer;

   private static String[] texts;
   static Sprite[] sprites = new Sprite[26];
   /**
    * The sprites that have a resource /sN: 0 HUD text, 1 icons, 2 people, 3 vehicles, 13 tile
    * objects, 14 drops, 19 blood, 20 wrecks and explosions, 21 dust, 23 light bars, 24 race
    * badges, 25 overlays and shadow.
    */
   private static final int SPRITE_FILES = 0x3B8600F;
   static Sprite debugSprite;
   static String debugText;

   /**
    * 256 steps to a turn, scaled by 256.
    */
   private static final short[] sineTable = new short[256];
   static final Random random = new Random();

   static
   {
      for (int a = 0; a < 256; a++)
      {
         sineTable[a] = (short) Math.floor(Math.sin(a * Math.PI / 128.0) * 256.0 + 0.5);
      }
   }
   static int unitScale = 256;
   static int cruiseSpeed = 300;
   static int slideSpeed = 384;

   // Map tables, in the layout Unit reads them.
   static int mapIndex;
   static int mapWidth;
   static int mapHeight;
   static int mapSize;
   static int gridStep;
   static int gridStepY;
   static byte[] tileMap;
   private static byte[][] cellMap;
   static short[][] pointData;
   static short[][] tileObjects;
   static int[][] gridData;
   static short[][] zoneData;
   static byte[][] scriptTable;
   static byte[][] routeTable;
   static int[][] entryPoints = new int[3][];
   static short[][] skinTable;
   static int mapFlags;
   static int[] nearTiles = new int[4];
   static int[] nearTileTypes = new int[4];

   // Map switches.
   static boolean multiMode;
   static boolean autoMode;
   static boolean nightMode;
   static int trafficLights;
   static boolean showDebug;

   // Units, pools and draw slots.
   private static final Unit[] allUnits = new Unit[MAX_UNITS];
   private static final byte[] unitPools = new byte[MAX_UNITS];
   static Unit[] poolHeads = new Unit[POOL_COUNT];
   private static final Unit[][] slots = new Unit[2][MAX_SLOTS];
   static Unit player;
   static Unit focus;
   static Unit vehicleToEnter;
   static Unit onFootPlayer;
   static Unit targetCandidate;
   static Unit contactInReach;
   private static Unit missionTarget;
   static Unit[] followers = new Unit[8];
   static int followerCount;
   static Unit[] racers = new Unit[4];
   static int[] racerProgress = new int[4];
   private static int racerCount;
   private static int playerProgress;

   // Player state.
   static boolean playerActive;
   static boolean inputLock = true;
   static int tickCount;
   static short hpSnapshot = 100;
   static int money;
   static int weapon = 1;
   static int dirtyFlags;
   static int hudTimer;
   static String message;
   private static int messageTimer;
   static boolean gameOver;
   static boolean busted;
   static int outroTimer;
   static int outroFrame;
   static int outroStep;
   static int wantedLevel;
   private static int crimePoints;
   private static int quietTimer;
   static boolean collisionHit;
   static int kills;

   // Weapons, indexed 0 to 5: low 16 bits of ammo are loaded, high 16 bits the reserve.
   static int[] ammo = {0, 0, 8 | 16 << 16, 30 | 30 << 16, 0, 0};
   static boolean ammoExhausted;
   static short[] cooldowns = {100, 200, 300, 100, 400, 800};
   static short[] chances = {0, 20, 30, 25, 35, 0};
   static short[] damageTable = {5, 15, 25, 12, 40, 80};
   static short[] waitTimes = {1000, 1200, 1500, 800, 1800, 2500};
   static short[] shotSpeeds = {0, 4096, 5120, 4096, 4608, 0};
   static short[] playerShotSpeeds = {0, 5120, 6144, 5120, 5632, 0};
   private static final short[] clipSizes = {0, 0, 8, 30, 6, 2};
   static long lastShotFrame;
   static boolean shotFired;
   static boolean holdFire;
   private static int lockZoom;

   // Projectiles: position, velocity and owner; a dead one has a null owner.
   static final int[] shotX = new int[MAX_PROJECTILES];
   private static final int[] shotY = new int[MAX_PROJECTILES];
   private static final int[] shotVX = new int[MAX_PROJECTILES];
   private static final int[] shotVY = new int[MAX_PROJECTILES];
   private static final int[] shotLife = new int[MAX_PROJECTILES];
   static final Unit[] shotOwner = new Unit[MAX_PROJECTILES];

   // Small effects drawn as shapes (type, position, age) and sprite effects.
   private static final int[] effectType = new int[MAX_EFFECTS];
   private static final int[] effectX = new int[MAX_EFFECTS];
   private static final int[] effectY = new int[MAX_EFFECTS];
   private static final int[] effectAge = new int[MAX_EFFECTS];
   private static final SpriteAnimation[] spriteEffects = new SpriteAnimation[MAX_EFFECTS];

   // Zones, missions and area changes.
   static int zoneAction;
   static int zoneArg;
   static int levelState = -1;
   static short[] missionData = new short[40];
   // The mission slots done on each map, a bit a slot, kept for the rest of the game.
   static final int[] missionsDone = new int[3];
   static byte[] iconFrames = new byte[40];
   static int exitEntry;
   static byte areaToLoad;
   static byte previousArea;
   static byte entryToLoad;
   static byte variantC;
   static byte savedSkin = -1;
   static short savedHealth;
   static byte savedFlags = -1;
   private static int pendingMap = -1;

   public GameEngine()
   {
      setFullScreenMode(true);
      instance = this;
      Display.getDisplay(GloftGANG.instance).setCurrent(this);
   }

   /**
    * Runs on every startApp: the first call starts the engine thread, later ones resume it.
    */
   public void start()
   {
      if (thread == null)
      {
         running = true;
         thread = new Thread(this);
         thread.start();
         return;
      }
      // Setting the canvas again when it is already shown makes the host hide it.
      Display display = Display.getDisplay(GloftGANG.instance);
      if (display.getCurrent() != this)
      {
         display.setCurrent(this);
      }
      resume();
   }

   static void pause()
   {
      paused = true;
      keyBits = 0;
      SplashAnimation.pause();
   }

   static void resume()
   {
      paused = false;
      SplashAnimation.resume();
   }

   /**
    * Stops the loop without waiting for it: LaunchThread may be the caller.
    */
   static void shutdown()
   {
      running = false;
      SplashAnimation.abort();
   }

   protected void hideNotify()
   {
      pause();
   }

   protected void showNotify()
   {
      resume();
   }

   public void run()
   {
      SplashAnimation.init();
      while (running && SplashAnimation.tick())
      {
         repaint();
         serviceRepaints();
      }
      SplashAnimation.dispose();
      loadCommon();
      LoadingScreen.active = LoadingScreen.loadData();
      LoadingScreen.reset("");
      gameState = MODE_PROMO;
      keyPressedCode = 0;
      while (running)
      {
         long start = System.currentTimeMillis();
         if (!paused)
         {
            step();
            repaint();
            serviceRepaints();
         }
         long wait = 80 - (System.currentTimeMillis() - start);
         try
         {
            Thread.sleep(wait > 5 ? wait : 5);
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   /**
    * One frame of the current screen.
    */
   static void step()
   {
      int key = keyPressedCode;
      keyPressedCode = 0;
      if (gameState == MODE_PROMO)
      {
         boolean leave = LoadingScreen.handleKey(key);
         if (LoadingScreen.pendingUrl != null && !launched)
         {
            launched = true;
            new LaunchThread().start();
         }
         if (leave)
         {
            LoadingScreen.active = false;
            areaToLoad = 2;
            entryToLoad = 0;
            setMode(MODE_LOAD);
         }
         return;
      }
      if (gameState == MODE_LOAD)
      {
         loadArea(areaToLoad, entryToLoad);
         return;
      }
      if (gameState == MODE_PLAY)
      {
         update(key);
      }
   }

   protected void paint(Graphics g)
   {
      if (gameState == MODE_SPLASH)
      {
         SplashAnimation.paint(this, g);
         return;
      }
      if (gameState == MODE_PROMO)
      {
         LoadingScreen.paint(g);
         return;
      }
      if (gameState == MODE_PLAY && player != null)
      {
         drawWorld(g);
      }
      else
      {
         g.setColor(0);
         g.fillRect(0, 0, getWidth(), getHeight());
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Keys

   /**
    * Maps a MIDP key to an engine code: digits first, then the soft keys, then the game actions.
    */
   final int engineKey(int keyCode)
   {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      {
         return keyCode - KEY_NUM0 + 1;
      }
      if (keyCode == Canvas.KEY_STAR)
      {
         return KEY_STAR;
      }
      if (keyCode == Canvas.KEY_POUND)
      {
         return KEY_POUND;
      }
      if (keyCode == -6)
      {
         return KEY_FIRE;
      }
      if (keyCode == -7)
      {
         return KEY_BACK;
      }
      int action;
      try
      {
         action = getGameAction(keyCode);
      }
      catch (IllegalArgumentException e)
      {
         return 0;
      }
      switch (action)
      {
      case UP:
         return KEY_UP;
      case LEFT:
         return KEY_LEFT;
      case RIGHT:
         return KEY_RIGHT;
      case DOWN:
         return KEY_DOWN;
      case FIRE:
         return KEY_FIRE;
      default:
         return 0;
      }
   }

   protected void keyPressed(int keyCode)
   {
      int code = engineKey(keyCode);
      if (gameState == MODE_SPLASH)
      {
         SplashAnimation.tryAbort();
         return;
      }
      if (code != 0)
      {
         keyBits |= 1L << code;
         keyPressedCode = code;
      }
   }

   protected void keyReleased(int keyCode)
   {
      int code = engineKey(keyCode);
      if (code != 0)
      {
         keyBits &= ~(1L << code);
      }
   }

   static boolean held(int code)
   {
      return (keyBits & 1L << code) != 0;
   }

   // ---------------------------------------------------------------------------------------------
   // Helpers Unit and Sprite call

   static int sin(int angle)
   {
      return sineTable[angle & 0xff];
   }

   static int cos(int angle)
   {
      return sineTable[angle + 64 & 0xff];
   }

   static int isqrt(int n)
   {
      if (n <= 0)
      {
         return 0;
      }
      int x = n;
      int y = (x + 1) / 2;
      while (y < x)
      {
         x = y;
         y = (x + n / x) / 2;
      }
      return x;
   }

   static int randomRange(int lo, int hi)
   {
      if (hi <= lo)
      {
         return lo;
      }
      return lo + (random.nextInt() >>> 1) % (hi - lo);
   }

   /**
    * Twelve sectors of 30 degrees, counter-clockwise on screen from 0 = east (3 north, 6 west, 9
    * south).
    */
   static int directionSector(int dx, int dy)
   {
      long ax = Math.abs((long) dx);
      long ay = Math.abs((long) dy);
      int sector;
      if (ay * 1000 < ax * 268)
      {
         sector = 0;
      }
      else if (ay < ax)
      {
         sector = 1;
      }
      else if (ay * 268 < ax * 1000)
      {
         sector = 2;
      }
      else
      {
         sector = 3;
      }
      if (dy <= 0)
      {
         return dx >= 0 ? sector : 6 - sector;
      }
      return dx >= 0 ? (12 - sector) % 12 : 6 + sector;
   }

   static byte[] unpack(byte[] packed)
   {
      return packed;
   }

   static String text(int id)
   {
      if (texts == null || id < 0 || id >= texts.length)
      {
         return "";
      }
      return texts[id];
   }

   /**
    * Clips the Graphics being drawn to a band of rows while Sprite draws clipped text.
    */
   static void setClipRange(int top, int bottom)
   {
      if (screen != null)
      {
         screen.setClip(0, top, VIEW_W, bottom - top);
      }
   }

   static void setMode(int mode)
   {
      gameState = mode;
   }

   static boolean hasFlag(int bit)
   {
      return (mapFlags & 1 << bit) != 0;
   }

   static void showMessage(String text, int style, boolean replace)
   {
      if (replace || messageTimer == 0)
      {
         message = text;
         messageTimer = 30;
      }
   }

   static void playMusic(int sound)
   {
      try
      {
         Manager.playTone(60 + sound, 150, 60);
      }
      catch (Exception e)
      {
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Resources

   static byte[] readResource(String name) throws IOException
   {
      InputStream in = GameEngine.class.getResourceAsStream(name);
      if (in == null)
      {
         throw new IOException(name);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) > 0)
      {
         out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
   }

   /**
    * Loads the strings, the sprites and the tables every area shares.
    */
   static void loadCommon()
   {
      try
      {
         String all = new String(readResource("/text"), "UTF-8");
         int count = 1;
         for (int i = 0; i < all.length(); i++)
         {
            if (all.charAt(i) == '\n')
            {
               count++;
            }
         }
         texts = new String[count];
         int start = 0;
         for (int i = 0; i < count; i++)
         {
            int end = all.indexOf('\n', start);
            if (end < 0)
            {
               end = all.length();
            }
            texts[i] = all.substring(start, end);
            start = end + 1;
         }
      }
      catch (IOException e)
      {
         texts = new String[0];
      }
      Sprite.pixelBuffer = new int[128 * 128];
      Sprite.charMap = new byte[256];
      for (int i = 0; i < sprites.length; i++)
      {
         if ((SPRITE_FILES & 1 << i) == 0)
         {
            continue;
         }
         try
         {
            byte[] data = readResource("/s" + i);
            Sprite s = new Sprite();
            s.hasAltPalettes = i == 2 || i == 3;
            s.load(unpack(data), 0);
            sprites[i] = s;
         }
         catch (IOException e)
         {
            sprites[i] = null;
         }
      }
      if (sprites[0] != null)
      {
         sprites[0].setFont(15);
      }
      initTables();
      for (int i = 0; i < MAX_UNITS; i++)
      {
         allUnits[i] = new Unit();
         unitPools[i] = -1;
      }
   }

   /**
    * Unit's static tables: facing vectors, turn patterns, ring colours and the vehicle rows.
    */
   static void initTables()
   {
      Unit.dirVectors = new short[32];
      Unit.dirVectorsBack = new short[32];
      for (int f = 0; f < 16; f++)
      {
         Unit.dirVectors[f << 1] = (short) cos(256 - 16 * f);
         Unit.dirVectors[(f << 1) + 1] = (short) sin(256 - 16 * f);
         Unit.dirVectorsBack[f << 1] = (short) -Unit.dirVectors[f << 1];
         Unit.dirVectorsBack[(f << 1) + 1] = (short) -Unit.dirVectors[(f << 1) + 1];
      }
      Unit.turnOffsets = new byte[] {0, 1, -1, 2, 0, -1, 1, 2, 1, 0, -1, 2, -1, 0, 1, 2};
      Unit.zoneRingColors = new int[] {0xFFFF00, 0xFFC000, 0xFF8000, 0xFFC000};
      // One row per vehicle type 156 to 163: reverse, neutral and gears 1 to 5.
      Unit.speedThresholds = new short[8][];
      Unit.accelTable = new short[8][];
      for (int t = 0; t < 8; t++)
      {
         int top = t == 3 ? 6500 : t == 4 || t == 7 ? 4500 : 5500;
         Unit.speedThresholds[t] = new short[] {-1500, 0, (short) (top * 3 / 10), (short) (top / 2), (short) (top * 7 / 10), (short) (top * 85 / 100), (short) top};
         Unit.accelTable[t] = new short[] {-150, 0, 220, 180, 140, 110, 90};
      }
      // Skin s: skinTable[0][s*3+2] is the vehicle type, whose name is text(type).
      skinTable = new short[][] {{0, 0, 156, 0, 0, 157, 0, 0, 158, 0, 0, 159, 0, 0, 160, 0, 0, 161, 0, 0, 162, 0, 0, 163, 0, 0, 157}};
      // Zone icons: type t shows sprites[1] sequence iconFrames[t*8+7].
      for (int t = 0; t < 5; t++)
      {
         iconFrames[(t << 3) + 7] = (byte) (t == 0 ? 5 : t);
      }
   }

   static short[] readShorts(DataInputStream in) throws IOException
   {
      int n = in.readShort();
      if (n == 0)
      {
         return null;
      }
      short[] a = new short[n];
      for (int i = 0; i < n; i++)
      {
         a[i] = in.readShort();
      }
      return a;
   }

   static int[] readInts(DataInputStream in) throws IOException
   {
      int n = in.readShort();
      if (n == 0)
      {
         return null;
      }
      int[] a = new int[n];
      for (int i = 0; i < n; i++)
      {
         a[i] = in.readInt();
      }
      return a;
   }

   static byte[] readBytes(DataInputStream in) throws IOException
   {
      int n = in.readShort();
      if (n == 0)
      {
         return null;
      }
      byte[] a = new byte[n];
      in.readFully(a);
      return a;
   }

   /**
    * Leaves the current area and loads map index at entry point entry. A car the player drove in
    * comes along through savedSkin, savedHealth and savedFlags.
    */
   static void loadArea(int index, int entry)
   {
      clearWorld();
      try
      {
         loadMap(index, entry);
      }
      catch (IOException e)
      {
         throw new RuntimeException("map " + index + ": " + e);
      }
      gameState = MODE_PLAY;
   }

   static void clearWorld()
   {
      for (int i = 0; i < MAX_UNITS; i++)
      {
         if (unitPools[i] >= 0)
         {
            unitPools[i] = -1;
            allUnits[i].prevUnit = null;
            allUnits[i].nextUnit = null;
            allUnits[i].reset();
         }
      }
      for (int k = 0; k < POOL_COUNT; k++)
      {
         poolHeads[k] = null;
      }
      for (int i = 0; i < MAX_SLOTS; i++)
      {
         slots[0][i] = null;
         slots[1][i] = null;
      }
      for (int i = 0; i < MAX_PROJECTILES; i++)
      {
         shotOwner[i] = null;
      }
      for (int i = 0; i < MAX_EFFECTS; i++)
      {
         effectAge[i] = -1;
         spriteEffects[i] = null;
      }
      Unit.freeEffects();
      player = null;
      focus = null;
      vehicleToEnter = null;
      onFootPlayer = null;
      targetCandidate = null;
      contactInReach = null;
      missionTarget = null;
      followerCount = 0;
      racerCount = 0;
      playerProgress = 0;
      gameOver = false;
      busted = false;
      levelState = -1;
      holdFire = false;
      shakeTimer = 0;
      Sprite.altPalette = false;
   }

   static void loadMap(int index, int entry) throws IOException
   {
      DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream("/m" + index));
      mapIndex = index;
      areaToLoad = (byte) index;
      mapWidth = in.readShort();
      mapHeight = in.readShort();
      gridStep = gridStepY = in.readShort();
      multiMode = in.readByte() != 0;
      autoMode = in.readByte() != 0;
      nightMode = in.readByte() != 0;
      trafficLights = in.readByte();
      // While the debug switch is on, walking through walls stays on from map to map.
      mapFlags = in.readInt() | (showDebug ? 1 << 9 : 0);
      Sprite.altPalette = nightMode;
      mapSize = mapWidth * mapHeight;
      tileMap = new byte[mapSize];
      in.readFully(tileMap);
      int types = in.readByte();
      int cells = gridStep / 24;
      cellMap = new byte[types][cells * cells];
      for (int t = 0; t < types; t++)
      {
         in.readFully(cellMap[t]);
      }
      pointData = new short[32][];
      tileObjects = new short[32][];
      for (int t = 0; t < types; t++)
      {
         pointData[t] = readShorts(in);
      }
      for (int t = 0; t < types; t++)
      {
         tileObjects[t] = readShorts(in);
      }
      gridData = new int[mapSize][];
      for (int i = 0; i < mapSize; i++)
      {
         gridData[i] = readInts(in);
      }
      zoneData = new short[in.readShort()][];
      for (int i = 0; i < zoneData.length; i++)
      {
         zoneData[i] = readShorts(in);
      }
      scriptTable = new byte[in.readShort()][];
      for (int i = 0; i < scriptTable.length; i++)
      {
         scriptTable[i] = readBytes(in);
      }
      routeTable = new byte[in.readShort()][];
      for (int i = 0; i < routeTable.length; i++)
      {
         routeTable[i] = readBytes(in);
      }
      entryPoints[index] = readInts(in);
      // Missions: ten shorts a slot (contact id, reward, start text, target id, ..., 5 running).
      int missions = in.readShort();
      for (int i = 0; i < missionData.length; i++)
      {
         missionData[i] = -1;
      }
      for (int i = 0; i < missions * 10; i++)
      {
         missionData[i] = in.readShort();
      }
      buildBackground();
      Unit.initEffects();
      Unit.phase = true;
      Unit.phaseTimer = 0;

      // The player arrives at the entry point, in the car it drove in if there was one.
      int[] entries = entryPoints[index];
      Unit walker = allocUnit(5);
      walker.spawn((byte) 4, entries[entry * 5], entries[entry * 5 + 1], sprites[2], 0, (byte) 1, 2, 1792, 256, 100, -1);
      walker.attrs[3] = (byte) weapon;
      walker.setFacing(entries[entry * 5 + 3]);
      walker.stats[0] = hpSnapshot;
      player = walker;
      focus = walker;
      playerActive = true;
      inputLock = true;
      resetDrivingState();
      if (savedSkin >= 0 && !autoMode)
      {
         Unit car = allocUnit(3);
         spawnVehicle(car, entries[entry * 5], entries[entry * 5 + 1], savedSkin & 3, savedSkin, 0, -1);
         car.setFacing(entries[entry * 5 + 3]);
         car.heading = 256 - (car.attrs[1] << 4) << 8;
         car.stats[0] = savedHealth;
         car.attrs[18] = savedFlags;
         car.attrs[0] = 3;
         car.flags |= 0x100000;
         freeSlot(walker.attrs[10], walker.attrs[9]);
         walker.attrs[9] = 0;
         walker.attrs[10] = -1;
         onFootPlayer = walker;
         player = car;
         focus = car;
         playerActive = false;
         Unit.level = skinTable[0][car.attrs[14] * 3 + 2] - 156;
      }
      if (autoMode)
      {
         // The scene runs by itself: the player stands unseen where the camera looks.
         freeSlot(walker.attrs[10], walker.attrs[9]);
         walker.attrs[9] = 0;
         walker.attrs[10] = -1;
      }

      int count = in.readShort();
      for (int i = 0; i < count; i++)
      {
         spawnFromMap(in.readByte(), in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readInt(), in.readShort(), in.readShort(), in.readShort(),
               in.readShort());
      }
      in.close();
      // A mission done before stays done, and its contact no longer offers it.
      for (int s = 0; s < missions; s++)
      {
         if ((missionsDone[index] & 1 << s) != 0)
         {
            missionData[s * 10 + 6] = 1;
            Unit contact = findUnit(2, -1, missionData[s * 10]);
            if (contact != null)
            {
               contact.flags &= ~0x20000;
            }
         }
      }
      savedSkin = -1;
      if (multiMode)
      {
         showMessage(text(8), 0, true);
      }
      updateCamera();
   }

   /**
    * One spawn record of the map: kind, position in pixels, facing, variant, flags and four
    * arguments whose meaning depends on the kind.
    */
   static void spawnFromMap(int kind, int x, int y, int facing, int variant, int flags, int a, int b, int c, int d)
   {
      Unit u;
      switch (kind)
      {
      case 1:
         u = allocUnit(1);
         u.spawnBasic((byte) 1, x, y, sprites[13], variant, (byte) 1, flags);
         return;
      case 2:
         // A drop placed by the map: a = item, b = amount. It keeps its tile, so it never expires.
         u = allocUnit(0);
         u.spawnBasic((byte) 2, x, y, sprites[14], a, (byte) 0, 0);
         u.stats[9] = (short) b;
         u.spawnRef = tileIndexAt(x << 8, y << 8) << 16;
         return;
      case 5:
      case 6:
         // A vehicle: a = skin, b and c = the lane tile and node it heads for, d = its route.
         u = allocUnit(3);
         spawnVehicle(u, x, y, variant, a, flags, d);
         u.attrs[0] = (byte) kind;
         u.setFacing(facing);
         u.heading = 256 - (facing << 4) << 8;
         u.unitId = c;
         if (kind == 6)
         {
            u.attrs[15] = (byte) facing;
            if (d >= 0 && multiMode)
            {
               racers[racerCount] = u;
               racerProgress[racerCount] = 0;
               racerCount++;
            }
            u.setTargetGrid(b, c, facing >> 2 ^ 2);
         }
         return;
      case 8:
         // A pedestrian: a = weapon, b = carried item, c = id for findUnit, d = script.
         u = allocUnit(2);
         u.spawn((byte) 8, x, y, sprites[2], variant, (byte) 1, flags | 1, 1280, 256, 40, d);
         u.attrs[3] = (byte) a;
         u.attrs[8] = (byte) b;
         u.unitId = c;
         u.setFacing(facing);
         if (autoMode && (flags & 0x800) != 0)
         {
            focus = u;
         }
         if (d >= 0)
         {
            u.advanceScript();
         }
         else if ((flags & 0x800000) != 0 && followerCount < followers.length)
         {
            followers[followerCount++] = u;
            u.setState((byte) 2, player);
         }
         else
         {
            u.setState((byte) 0, null);
         }
         return;
      case 10:
         // A zone: a = zoneData row, b = entry.
         u = allocUnit(4);
         u.spawnBasic((byte) 10, x, y, sprites[2], variant, (byte) 0, flags);
         u.spawnRef = a | b << 8 | tileIndexAt(x << 8, y << 8) << 16;
         return;
      default:
         return;
      }
   }

   static void spawnVehicle(Unit u, int x, int y, int variant, int skin, int flags, int route)
   {
      int type = skinTable[0][skin * 3 + 2] - 156;
      u.spawn((byte) 6, x, y, sprites[3], variant, (byte) 1, flags | 3, Unit.speedThresholds[type][6], 200, 100, route);
      u.attrs[14] = (byte) skin;
   }

   /**
    * Draws every tile of the map into the background buffer, where decals are stamped later.
    */
   static void buildBackground()
   {
      background = null;
      backgroundGraphics = null;
      background = Image.createImage(mapWidth * gridStep, mapHeight * gridStepY);
      backgroundGraphics = background.getGraphics();
      scrollX = 0;
      scrollY = 0;
      offsetX = 0;
      offsetY = 0;
      Graphics g = backgroundGraphics;
      int cells = gridStep / 24;
      for (int i = 0; i < mapSize; i++)
      {
         int type = tileMap[i] & 0x1f;
         int tx = tileOffsetX(i);
         int ty = tileOffsetY(i);
         for (int c = 0; c < cells * cells; c++)
         {
            int code = cellMap[type][c];
            int rgb = code == 2 ? 0x705848 : code == 1 ? 0xA8A8A0 : code == 3 ? 0x3C8C3C : 0x505058;
            // A night map is drawn at a third of the light.
            g.setColor(nightMode ? rgb / 3 & 0x3F3F3F : rgb);
            g.fillRect(tx + c % cells * 24, ty + c / cells * 24, 24, 24);
            if (code == 2)
            {
               g.setColor(nightMode ? 0x201810 : 0x584030);
               g.drawRect(tx + c % cells * 24, ty + c / cells * 24, 23, 23);
            }
         }
         if (gridData[i] != null)
         {
            // Crossings get white stop lines.
            g.setColor(0xE0E0E0);
            g.drawRect(tx + gridStep / 2 - 48, ty + gridStepY / 2 - 48, 95, 95);
         }
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Map lookups

   /**
    * Collision code of the 24-pixel cell under a fixed-point point: 2 is solid, as is anything off
    * the map.
    */
   static int collisionAt(int x, int y)
   {
      if (x < 0 || y < 0)
      {
         return 2;
      }
      int px = x >> 8;
      int py = y >> 8;
      int col = px / gridStep;
      int row = py / gridStepY;
      if (col >= mapWidth || row >= mapHeight)
      {
         return 2;
      }
      int cells = gridStep / 24;
      int code = cellMap[tileMap[row * mapWidth + col] & 0x1f][(py % gridStepY) / 24 * cells + (px % gridStep) / 24];
      return code == 2 ? 2 : 0;
   }

   static int tileIndexAt(int x, int y)
   {
      int col = (x >> 8) / gridStep;
      int row = (y >> 8) / gridStepY;
      if (x < 0 || y < 0 || col >= mapWidth || row >= mapHeight)
      {
         return -1;
      }
      return row * mapWidth + col;
   }

   static int tileOf(int x, int y)
   {
      return tileMap[tileIndexAt(x, y)] & 0x1f;
   }

   static int tileOffsetX(int tile)
   {
      return tile % mapWidth * gridStep;
   }

   static int tileOffsetY(int tile)
   {
      return tile / mapWidth * gridStepY;
   }

   /**
    * A route or script entry given as a map position: the centre of the 24-pixel cell (col, row).
    */
   static int mapX(int col, int row)
   {
      return col * 24 + 12 << 8;
   }

   static int mapY(int col, int row)
   {
      return row * 24 + 12 << 8;
   }

   /**
    * The four tiles under the corners of the view, clamped to the map.
    */
   static void fillNearTiles()
   {
      for (int k = 0; k < 4; k++)
      {
         int x = (viewX >> 8) + ((k & 1) == 0 ? 0 : VIEW_W - 1);
         int y = (viewY >> 8) + ((k & 2) == 0 ? 0 : VIEW_H - 1);
         int col = Math.max(0, Math.min(mapWidth - 1, x / gridStep));
         int row = Math.max(0, Math.min(mapHeight - 1, y / gridStepY));
         nearTiles[k] = row * mapWidth + col;
         nearTileTypes[k] = tileMap[nearTiles[k]] & 0x1f;
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Pools, chains and slots

   static int indexOf(Unit u)
   {
      for (int i = 0; i < MAX_UNITS; i++)
      {
         if (allUnits[i] == u)
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Takes a free unit into pool and links it at the head of that pool's chain. When none is free
    * the oldest unit of the same pool that is not the player is recycled, so it never returns
    * null.
    */
   static Unit allocUnit(int pool)
   {
      int free = -1;
      for (int i = 0; i < MAX_UNITS && free < 0; i++)
      {
         if (unitPools[i] < 0)
         {
            free = i;
         }
      }
      if (free < 0)
      {
         Unit old = poolHeads[pool];
         while (old != null && (old.nextUnit != null || old == player || old == onFootPlayer))
         {
            old = old.nextUnit;
         }
         if (old == null)
         {
            old = poolHeads[pool];
         }
         disposeUnit(pool, old);
         free = indexOf(old);
      }
      Unit u = allUnits[free];
      unitPools[free] = (byte) pool;
      link(u, pool);
      return u;
   }

   private static void link(Unit u, int pool)
   {
      u.prevUnit = null;
      u.nextUnit = poolHeads[pool];
      if (poolHeads[pool] != null)
      {
         poolHeads[pool].prevUnit = u;
      }
      poolHeads[pool] = u;
   }

   private static void unlink(Unit u)
   {
      if (u.prevUnit != null)
      {
         u.prevUnit.nextUnit = u.nextUnit;
      }
      else
      {
         for (int k = 0; k < POOL_COUNT; k++)
         {
            if (poolHeads[k] == u)
            {
               poolHeads[k] = u.nextUnit;
            }
         }
      }
      if (u.nextUnit != null)
      {
         u.nextUnit.prevUnit = u.prevUnit;
      }
      u.prevUnit = null;
      u.nextUnit = null;
   }

   /**
    * Unlinks u by its own links, whatever pool the caller names, then resets it.
    */
   static void disposeUnit(int pool, Unit u)
   {
      int i = indexOf(u);
      if (i < 0 || unitPools[i] < 0)
      {
         return;
      }
      unlink(u);
      unitPools[i] = -1;
      u.reset();
   }

   /**
    * Registers u in draw layer kind (0 ground, 1 standing) and returns its index, 1 to 127.
    */
   static byte allocSlot(byte kind, Unit u)
   {
      if (kind < 0 || kind > 1)
      {
         return 0;
      }
      for (int i = 1; i < MAX_SLOTS; i++)
      {
         if (slots[kind][i] == null)
         {
            slots[kind][i] = u;
            return (byte) i;
         }
      }
      return 0;
   }

   static void freeSlot(byte kind, byte slot)
   {
      if (kind >= 0 && kind <= 1 && slot > 0)
      {
         slots[kind][slot] = null;
      }
   }

   /**
    * Drops every engine reference to u, including its place in the follower group.
    */
   static void detach(Unit u)
   {
      for (int k = 0; k < followerCount; k++)
      {
         if (followers[k] == u)
         {
            followerCount--;
            for (int j = k; j < followerCount; j++)
            {
               followers[j] = followers[j + 1];
            }
            followers[followerCount] = null;
            break;
         }
      }
      if (vehicleToEnter == u)
      {
         vehicleToEnter = null;
      }
      if (targetCandidate == u)
      {
         targetCandidate = null;
      }
      if (contactInReach == u)
      {
         contactInReach = null;
      }
      if (missionTarget == u)
      {
         missionTarget = null;
      }
   }

   /**
    * The unit in pool whose id (unitId) is id; kind, when not -1, must match too.
    */
   static Unit findUnit(int pool, int kind, int id)
   {
      for (Unit u = poolHeads[pool]; u != null; u = u.nextUnit)
      {
         if (u.unitId == id && (kind == -1 || u.attrs[0] == kind))
         {
            return u;
         }
      }
      return null;
   }

   /**
    * Sets up a pedestrian at a fixed-point position; a hostile one is armed. variant -1 picks one.
    */
   static void spawnPedestrian(Unit u, int x, int y, boolean hostile, int variant)
   {
      if (variant < 0)
      {
         variant = hostile ? 1 : randomRange(0, 4);
         if (variant == 1 && !hostile)
         {
            variant = 0;
         }
      }
      u.spawn((byte) 8, x >> 8, y >> 8, sprites[2], variant, (byte) 1, hostile ? 0x21 : 1, 1280, 256, 40, -1);
      u.attrs[3] = (byte) (hostile ? 2 : 0);
      u.attrs[8] = (byte) (hostile ? -1 : 6);
   }

   static boolean isOnScreen(Unit u)
   {
      int left = u.posX - u.stats[2] >> 8;
      int top = u.posY - u.stats[3] >> 8;
      int sx = viewX >> 8;
      int sy = viewY >> 8;
      return left + (u.stats[4] >> 8) + 24 >= sx && left - 24 < sx + VIEW_W && top + (u.stats[5] >> 8) + 24 >= sy && top - 24 < sy + VIEW_H;
   }

   // ---------------------------------------------------------------------------------------------
   // Effects

   static void drawStripe(int x1, int y1, int x2, int y2, int width, int rgb)
   {
      if (backgroundGraphics == null)
      {
         return;
      }
      int ax = (x1 >> 8) - scrollX - offsetX;
      int ay = (y1 >> 8) - scrollY - offsetY;
      int bx = (x2 >> 8) - scrollX - offsetX;
      int by = (y2 >> 8) - scrollY - offsetY;
      backgroundGraphics.setColor(rgb);
      for (int w = 0; w < width; w++)
      {
         backgroundGraphics.drawLine(ax + w, ay, bx + w, by);
      }
   }

   /**
    * A short-lived shape at a fixed-point point: 0 dust or impact, 1 blood, 2 sparks, 3 flash.
    */
   static void addEffect(int x, int y, int type)
   {
      for (int i = 0; i < MAX_EFFECTS; i++)
      {
         if (effectAge[i] < 0)
         {
            effectType[i] = type;
            effectX[i] = x;
            effectY[i] = y;
            effectAge[i] = 0;
            return;
         }
      }
   }

   static void addSpriteEffect(Sprite s, int sequence, int frame, int x, int y, int flags)
   {
      if (s == null)
      {
         return;
      }
      for (int i = 0; i < MAX_EFFECTS; i++)
      {
         if (spriteEffects[i] == null)
         {
            SpriteAnimation anim = new SpriteAnimation();
            anim.setSprite(s);
            anim.setSequence(sequence);
            anim.frame = frame;
            anim.originX = x;
            anim.originY = y;
            spriteEffects[i] = anim;
            return;
         }
      }
   }

   /**
    * Damages every unit but source within reach (fixed point) of (x, y), less toward the edge.
    */
   static void addBlast(int x, int y, int damage, int reach, Unit source)
   {
      int r = reach >> 8;
      for (int i = 0; i < MAX_UNITS; i++)
      {
         Unit u = allUnits[i];
         if (unitPools[i] < 0 || u == source || unitPools[i] == 4 || u.stats[0] <= 0 || u.attrs[9] <= 0 && u != player)
         {
            continue;
         }
         int dx = u.posX - x >> 8;
         int dy = u.posY - y >> 8;
         int d2 = dx * dx + dy * dy;
         if (d2 < r * r)
         {
            int hurt = damage - damage * isqrt(d2) / (2 * r);
            u.onMessage(6 | (hurt & 0xff) << 8, source);
         }
      }
   }

   static void shakeScreen()
   {
      shakeTimer = 6;
   }

   /**
    * Draws vehicle overlay index of sprites[25] at a screen point.
    */
   static void drawIconAt(int index, int x, int y)
   {
      if (sprites[25] != null)
      {
         sprites[25].drawAnchor(screen, index, x, y, 0, 0, 0);
      }
   }

   /**
    * A projectile in fixed point; it moves every frame until it hits a unit or a wall.
    */
   static void fireProjectile(int x, int y, int vx, int vy, Unit owner)
   {
      for (int i = 0; i < MAX_PROJECTILES; i++)
      {
         if (shotOwner[i] == null)
         {
            shotX[i] = x;
            shotY[i] = y;
            shotVX[i] = vx;
            shotVY[i] = vy;
            shotLife[i] = 30;
            shotOwner[i] = owner;
            return;
         }
      }
   }

   static void moveProjectiles()
   {
      for (int i = 0; i < MAX_PROJECTILES; i++)
      {
         Unit owner = shotOwner[i];
         if (owner == null)
         {
            continue;
         }
         // Four sub-steps, so a fast shot does not skip a unit.
         for (int s = 0; s < 4 && shotOwner[i] != null; s++)
         {
            shotX[i] += shotVX[i] >> 2;
            shotY[i] += shotVY[i] >> 2;
            if (collisionAt(shotX[i], shotY[i]) == 2)
            {
               addEffect(shotX[i], shotY[i], 0);
               shotOwner[i] = null;
               break;
            }
            Unit hit = unitAt(shotX[i], shotY[i], owner);
            if (hit != null)
            {
               int damage = damageTable[owner.attrs[3] < 0 ? 0 : owner.attrs[3]];
               shotOwner[i] = null;
               addEffect(shotX[i], shotY[i], hit.attrs[0] == 8 || hit.attrs[0] == 4 ? 1 : 0);
               hit.onMessage(6 | (damage & 0xff) << 8, owner);
            }
         }
         if (shotOwner[i] != null && --shotLife[i] <= 0)
         {
            shotOwner[i] = null;
         }
      }
   }

   /**
    * A live walker or vehicle whose bounds hold the fixed-point point, other than the shooter and,
    * for the gang's shots, the player and the gang.
    */
   static Unit unitAt(int x, int y, Unit skip)
   {
      boolean gang = skip != null && (skip.flags & 0x800000) != 0;
      for (int i = 0; i < MAX_UNITS; i++)
      {
         Unit u = allUnits[i];
         int kind = u.attrs[0];
         if (unitPools[i] < 0 || u == skip || u.attrs[9] <= 0 && u != player || kind != 3 && kind != 4 && kind != 5 && kind != 6 && kind != 8 || u.stats[0] <= 0
               || gang && (u == player || (u.flags & 0x800000) != 0))
         {
            continue;
         }
         int left = u.posX - u.stats[2];
         int top = u.posY - u.stats[3];
         if (x >= left && x < left + u.stats[4] && y >= top && y < top + u.stats[5])
         {
            return u;
         }
      }
      return null;
   }

   // ---------------------------------------------------------------------------------------------
   // Rules

   /**
    * Crime raises the wanted level: each event adds points, and the level is the number of
    * thresholds passed.
    */
   private static final int[] crimeWeights = {4, 10, 20, 60, 60, 200, 40, 10, 100, 0, 60, 100};
   private static final int[] wantedThresholds = {0, 20, 120, 300, 600, 1000};

   static void triggerEvent(int id)
   {
      if (autoMode || id < 0 || id >= crimeWeights.length || crimeWeights[id] == 0)
      {
         return;
      }
      crimePoints += crimeWeights[id];
      quietTimer = 0;
      while (wantedLevel < 5 && crimePoints >= wantedThresholds[wantedLevel + 1])
      {
         wantedLevel++;
      }
   }

   /**
    * A quiet spell of 200 updates drops the wanted level by one.
    */
   static void decayWanted()
   {
      if (wantedLevel > 0 && ++quietTimer >= 200)
      {
         quietTimer = 0;
         wantedLevel--;
         crimePoints = wantedThresholds[wantedLevel];
      }
   }

   static void clearWanted()
   {
      wantedLevel = 0;
      crimePoints = 0;
      quietTimer = 0;
   }

   static void giveItem(int item, int amount)
   {
      switch (item)
      {
      case 6:
         money += amount;
         break;
      case 8:
         clearWanted();
         showMessage(text(9), 0, true);
         break;
      case 9:
         hpSnapshot = (short) Math.min(100, hpSnapshot + 25 * amount);
         if (player != null && player.attrs[0] == 4)
         {
            player.stats[0] = hpSnapshot;
         }
         break;
      default:
         if (item >= 0 && item < 6 && item != 1)
         {
            ammo[item] += Math.max(1, clipSizes[item]) * amount << 16;
            if ((ammo[item] & 0xffff) == 0)
            {
               reload(item);
            }
         }
         break;
      }
      dirtyFlags |= 6;
   }

   /**
    * Moves up to a clip from the reserve (high 16 bits) into the loaded count.
    */
   static void reload(int w)
   {
      int loaded = ammo[w] & 0xffff;
      int reserve = ammo[w] >>> 16;
      int take = Math.min(reserve, Math.max(1, clipSizes[w]) - loaded);
      if (take > 0)
      {
         ammo[w] = loaded + take | reserve - take << 16;
      }
   }

   static void recordKill(int category, Unit victim, int extra)
   {
      // The dead pedestrian leaves the pedestrian chain, so its corpse blocks nobody.
      unlink(victim);
      link(victim, 0);
      unitPools[indexOf(victim)] = 0;
      if (!autoMode)
      {
         kills++;
      }
   }

   static void selectSpecialWeapon()
   {
      weapon = 5;
      lockZoom = 0;
   }

   /**
    * The driving state goes back to on foot.
    */
   static void resetDrivingState()
   {
      Unit.level = 0;
      Unit.boostHeld = false;
      Unit.braking = false;
      Unit.blocked = false;
      Unit.limitSteer = false;
      Unit.turnStep = -1;
   }

   static void reportEvent(Unit u, int msg)
   {
      if (((msg & 0xff) == 1 || (msg & 0xff) == 2) && u == player)
      {
         // The player got into the car u or out of it: the approach is over, and the gang rides
         // along and gets out too.
         vehicleToEnter = null;
         for (int k = 0; k < followerCount; k++)
         {
            followers[k].onMessage(msg & 0xff, u);
         }
      }
      if ((msg & 0xff) == 7 && u == player && multiMode && !gameOver)
      {
         // The player's car destroyed in the race: the race is lost and ends as a death does.
         levelState = -2;
         gameOver = true;
         outroTimer = 0;
         outroFrame = 0;
         outroStep = 0;
      }
      if ((msg & 0xff) == 7 && u == missionTarget && levelState >= 0 && !gameOver && !busted)
      {
         finishLevel();
      }
   }

   /**
    * Ends what is running: the intro scene loads the city, a race shows the player's place, and a
    * mission pays its reward or, after death or arrest, fails.
    */
   static void finishLevel()
   {
      if (autoMode)
      {
         pendingMap = 0;
         return;
      }
      if (multiMode)
      {
         if (levelState == -2)
         {
            return;
         }
         int place = 1;
         for (int i = 0; i < racerCount; i++)
         {
            if (racerProgress[i] - 3 > playerProgress)
            {
               place++;
            }
         }
         levelState = -2;
         showMessage(place == 1 ? text(5) : text(6) + place, 0, true);
         money += (4 - Math.min(place, 4)) * 500;
         return;
      }
      if (levelState < 0)
      {
         return;
      }
      int slot = levelState;
      if (gameOver || busted)
      {
         showMessage(text(4), 0, true);
      }
      else
      {
         showMessage(text(3), 0, true);
         money += missionData[slot * 10 + 1];
         missionData[slot * 10 + 6] = 1;
         missionsDone[mapIndex] |= 1 << slot;
      }
      missionData[slot * 10 + 5] = -1;
      levelState = -1;
      missionTarget = null;
      dirtyFlags |= 4;
   }

   static void startMission(int slot, Unit contact)
   {
      levelState = slot;
      missionData[slot * 10 + 5] = 0;
      contact.flags &= ~0x20000;
      missionTarget = missionData[slot * 10 + 3] >= 0 ? findUnit(2, -1, missionData[slot * 10 + 3]) : null;
      if (missionTarget == null && missionData[slot * 10 + 3] >= 0)
      {
         missionTarget = findUnit(3, -1, missionData[slot * 10 + 3]);
      }
      showMessage(text(missionData[slot * 10 + 2]), 0, true);
   }

   /**
    * Race standings: racers sorted by route progress, the leader first.
    */
   static void trackProgress(Unit u)
   {
      for (int i = 1; i < racerCount; i++)
      {
         for (int j = i; j > 0 && racerProgress[j] > racerProgress[j - 1]; j--)
         {
            int p = racerProgress[j];
            racerProgress[j] = racerProgress[j - 1];
            racerProgress[j - 1] = p;
            Unit t = racers[j];
            racers[j] = racers[j - 1];
            racers[j - 1] = t;
         }
      }
      if (u.attrs[2] >= 0 && u.attrs[16] >= routeTable[u.attrs[2]].length)
      {
         finishLevel();
      }
   }

   // ---------------------------------------------------------------------------------------------
   // The frame

   static void update(int key)
   {
      frameCounter++;
      if (pendingMap >= 0)
      {
         areaToLoad = (byte) pendingMap;
         entryToLoad = 0;
         pendingMap = -1;
         setMode(MODE_LOAD);
         return;
      }
      if (gameOver || busted)
      {
         runOutro();
         if (gameState != MODE_PLAY)
         {
            return;
         }
      }
      else if (!autoMode)
      {
         handleInput(key);
      }
      zoneAction = 0;
      zoneArg = 0;
      contactInReach = null;
      Unit.tickPhase();
      fillNearTiles();
      if (vehicleToEnter != null && player.attrs[0] == 4)
      {
         player.onMessage(1, vehicleToEnter);
      }
      for (int i = 0; i < MAX_UNITS; i++)
      {
         if (unitPools[i] >= 0)
         {
            allUnits[i].update();
         }
      }
      if (gameState != MODE_PLAY)
      {
         return;
      }
      moveProjectiles();
      if (player.attrs[0] == 4 || player.attrs[0] == 3)
      {
         player.computeCollisionBox();
         player.collideWith(poolHeads[0], true, true);
      }
      if (ammoExhausted)
      {
         reload(player.attrs[0] == 3 ? 3 : weapon);
         ammoExhausted = false;
      }
      if (shotFired)
      {
         shotFired = false;
         scatter();
      }
      holdFire = gameOver || busted;
      if (collisionHit)
      {
         collisionHit = false;
      }
      checkZones();
      decayWanted();
      updateCamera();
      pickTarget();
      if (messageTimer > 0)
      {
         messageTimer--;
      }
      if (hudTimer > 0)
      {
         hudTimer -= 10;
      }
   }

   static void handleInput(int key)
   {
      if (key == KEY_POUND)
      {
         showDebug = !showDebug;
         mapFlags ^= 1 << 9;
      }
      if (player.attrs[0] == 3)
      {
         Unit.boostHeld = held(KEY_UP) || held(3);
         Unit.braking = held(KEY_DOWN) || held(9);
         if (Unit.boostHeld)
         {
            player.adjustSpeed(1);
         }
         else if (Unit.braking)
         {
            player.adjustSpeed(-1);
         }
         boolean left = held(KEY_LEFT) || held(5);
         boolean right = held(KEY_RIGHT) || held(7);
         player.applyTurn(left == right ? 0 : right ? 1 : -1);
         if (key == 1 && onFootPlayer != null)
         {
            player.onMessage(2, player);
         }
         else if (key == KEY_FIRE || key == 6)
         {
            player.onMessage(4, targetCandidate);
         }
         return;
      }
      if (player.attrs[0] != 4 || (player.flags & 0x400) != 0)
      {
         return;
      }
      if ((player.flags & 0x100) != 0 && player.isPastTarget())
      {
         // Walked past the vehicle in its way: the keys steer again.
         player.flags &= ~0x100;
         inputLock = true;
         player.updateFrame();
      }
      if (key == 1)
      {
         vehicleToEnter = nearestVehicle();
         return;
      }
      if (key == KEY_STAR)
      {
         int w = weapon;
         do
         {
            w = (w + 1) % 6;
         } while (w != 1 && ammo[w] <= 0);
         weapon = w;
         player.attrs[3] = (byte) w;
         if (w == 5)
         {
            selectSpecialWeapon();
         }
         dirtyFlags |= 4;
      }
      if (key == KEY_FIRE || key == 6)
      {
         player.attrs[3] = (byte) weapon;
         player.onMessage(4, targetCandidate);
         weapon = player.attrs[3];
         return;
      }
      if (!inputLock)
      {
         return;
      }
      int dx = (held(KEY_RIGHT) || held(7) ? 1 : 0) - (held(KEY_LEFT) || held(5) ? 1 : 0);
      int dy = (held(KEY_DOWN) || held(9) ? 1 : 0) - (held(KEY_UP) || held(3) ? 1 : 0);
      if (dx == 0 && dy == 0)
      {
         if (player.forwardSpeed != 0)
         {
            player.setForwardSpeed(0);
            player.updateFrame();
         }
         return;
      }
      // Facing 0 is east and the facings turn counter-clockwise in 16 steps.
      int facing = dy == 0 ? (dx > 0 ? 0 : 8) : dx == 0 ? (dy < 0 ? 4 : 12) : dy < 0 ? (dx > 0 ? 2 : 6) : (dx > 0 ? 14 : 10);
      player.setFacing(facing);
      player.accelerate(unitScale);
   }

   /**
    * A shot sends the unarmed pedestrians who were walking nearby running from the player.
    */
   static void scatter()
   {
      for (Unit u = poolHeads[2]; u != null; u = u.nextUnit)
      {
         if (u.attrs[0] == 8 && u.attrs[6] == 0 && u.attrs[2] < 0 && u.attrs[3] == 0 && u.stats[0] > 0 && (u.flags & 0x820820) == 0 && u.distSqTo(player) < 22500)
         {
            u.setState((byte) 4, player);
         }
      }
   }

   static Unit nearestVehicle()
   {
      Unit best = null;
      int bestDist = 33750;
      for (Unit u = poolHeads[3]; u != null; u = u.nextUnit)
      {
         int d;
         if ((u.attrs[0] == 5 || u.attrs[0] == 6) && u.stats[0] > 0 && (d = player.distSqTo(u)) < bestDist)
         {
            best = u;
            bestDist = d;
         }
      }
      return best;
   }

   /**
    * The nearest visible pedestrian or vehicle in front of the player.
    */
   static void pickTarget()
   {
      Unit best = null;
      int bestDist = 40000;
      int f = player.attrs[1];
      int fx = Unit.dirVectors[f << 1];
      int fy = Unit.dirVectors[(f << 1) + 1];
      for (int pool = 2; pool <= 3; pool++)
      {
         for (Unit u = poolHeads[pool]; u != null; u = u.nextUnit)
         {
            if (u == player || u.attrs[9] <= 0 || u.stats[0] <= 0 || u.attrs[0] == 9 || u.attrs[0] == 7 || (u.flags & 0x800000) != 0 || !isOnScreen(u))
            {
               continue;
            }
            int dx = u.posX - player.posX >> 8;
            int dy = u.posY - player.posY >> 8;
            int d = dx * dx + dy * dy;
            if (dx * fx + dy * fy > 0 && d < bestDist)
            {
               best = u;
               bestDist = d;
            }
         }
      }
      if (best != targetCandidate)
      {
         lockZoom = 0;
      }
      targetCandidate = best;
   }

   /**
    * Acts on what the units reported this frame: zone actions, a contact met, and the race.
    */
   static void checkZones()
   {
      if (gameOver || busted)
      {
         return;
      }
      if (!playerActive && player.attrs[0] == 3)
      {
         // Zones answer only a player on foot, so the engine tests the driven car itself.
         for (Unit z = poolHeads[4]; z != null; z = z.nextUnit)
         {
            short[] zone = zoneData[z.spawnRef & 0xff];
            int base = (z.spawnRef >> 8 & 0xff) * 6;
            int type = zone[base + 3];
            int left = z.posX + ((byte) zone[base + 4] << 8);
            int top = z.posY + (zone[base + 4] >> 8 << 8);
            if ((byte) type >= 0 && player.overlapsRect(left, top, left + ((zone[base + 5] & 0xff) << 8), top + ((zone[base + 5] >>> 8 & 0xff) << 8)))
            {
               zoneAction = type & 0xf;
               zoneArg = type >>> 4 & 0xf;
            }
         }
      }
      if (zoneAction == 1)
      {
         exitEntry = zoneArg;
         player.onMessage(8, null);
         return;
      }
      if (zoneAction == 2 && levelState == zoneArg && missionData[zoneArg * 10 + 5] != -1 && missionTarget == null)
      {
         finishLevel();
      }
      if (contactInReach != null && levelState < 0)
      {
         for (int s = 0; s * 10 < missionData.length; s++)
         {
            if (missionData[s * 10] == contactInReach.unitId && missionData[s * 10 + 6] != 1)
            {
               startMission(s, contactInReach);
               break;
            }
         }
      }
      if (multiMode && racerCount > 0 && routeTable.length > 0)
      {
         // The player's progress counts the route entries of route 0 whose square it has reached.
         byte[] route = routeTable[0];
         int next = playerProgress + 3;
         if (next < route.length)
         {
            int left = Unit.getGridX(route[next + 2], route[next + 1]) - 12288;
            int top = Unit.getGridY(route[next + 2], route[next + 1]) - 12288;
            if (player.overlapsRect(left, top, left + 24576, top + 24576))
            {
               playerProgress = next;
               if (next == route.length - 3)
               {
                  finishLevel();
               }
            }
         }
      }
   }

   /**
    * After death or arrest the banner shows for a while, then the area starts again on foot; a
    * race lost goes back to the city.
    */
   static void runOutro()
   {
      outroTimer += 100;
      outroFrame++;
      if (outroFrame % 10 == 0)
      {
         outroStep++;
      }
      if (outroTimer >= 4000)
      {
         hpSnapshot = 100;
         clearWanted();
         savedSkin = -1;
         areaToLoad = (byte) (multiMode ? 0 : mapIndex);
         setMode(MODE_LOAD);
      }
   }

   static void updateCamera()
   {
      Unit f = focus != null ? focus : player;
      int worldW = mapWidth * gridStep;
      int worldH = mapHeight * gridStepY;
      int left = Math.max(0, Math.min(worldW - VIEW_W, (f.posX >> 8) - VIEW_W / 2));
      int top = Math.max(0, Math.min(worldH - VIEW_H, (f.posY >> 8) - VIEW_H / 2));
      viewX = left << 8;
      viewY = top << 8;
      camX = -left;
      camY = -top;
      if (shakeTimer > 0)
      {
         shakeTimer--;
         camX += randomRange(-4, 5);
         camY += randomRange(-4, 5);
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Painting

   static void drawWorld(Graphics g)
   {
      screen = g;
      g.setClip(0, 0, VIEW_W, VIEW_H);
      g.setColor(0);
      g.fillRect(0, 0, VIEW_W, VIEW_H);
      g.drawImage(background, camX - scrollX - offsetX, camY - scrollY - offsetY, Graphics.TOP | Graphics.LEFT);
      drawTileObjects(g);
      drawLights(g);
      for (int layer = 0; layer < 2; layer++)
      {
         for (int i = 1; i < MAX_SLOTS; i++)
         {
            if (slots[layer][i] != null)
            {
               slots[layer][i].draw();
            }
         }
      }
      drawShots(g);
      Unit.drawEffects();
      if (targetCandidate != null && !autoMode)
      {
         targetCandidate.drawMarker(-1, 0, lockZoom);
         if (lockZoom < 13)
         {
            lockZoom++;
         }
      }
      if (missionTarget != null && levelState >= 0)
      {
         missionTarget.drawCorners(0, (int) frameCounter);
      }
      if (showDebug)
      {
         debugSprite = sprites[0];
         debugText = "T" + tileIndexAt(player.posX, player.posY) + " " + (player.posX >> 8) + "," + (player.posY >> 8);
         if (debugSprite != null)
         {
            debugSprite.drawText(g, debugText, 2, 2, 0);
         }
      }
      g.setClip(0, 0, VIEW_W, SCREEN_H);
      drawHud(g);
      if (message != null && messageTimer > 0)
      {
         drawBanner(g, message, VIEW_H - 40);
      }
      if (gameOver || busted)
      {
         drawBanner(g, text(gameOver ? 0 : 1), VIEW_H / 2 - 10 + (outroStep & 1));
         // The results: the pedestrians killed so far.
         drawBanner(g, "Kills " + kills, VIEW_H / 2 + 14);
      }
   }

   static void drawTileObjects(Graphics g)
   {
      if (tileObjects == null || sprites[13] == null)
      {
         return;
      }
      for (int k = 0; k < 4; k++)
      {
         int tile = nearTiles[k];
         boolean seen = false;
         for (int j = 0; j < k; j++)
         {
            seen |= nearTiles[j] == tile;
         }
         short[] objects = tileObjects[nearTileTypes[k]];
         if (seen || objects == null)
         {
            continue;
         }
         for (int n = 0; n < objects.length; n += 5)
         {
            int owner = objects[n + 3] >> 3 & 0xff;
            if (owner == 0 || owner == tile + 1)
            {
               sprites[13].drawSequenceElement(g, objects[n + 2], 0, objects[n] + tileOffsetX(tile) + camX, objects[n + 1] + tileOffsetY(tile) + camY, 0, 0, 0);
            }
         }
      }
   }

   /**
    * Traffic lights at the corners of every crossing: green for the axis whose phase it is, amber
    * in the last part of a phase.
    */
   static void drawLights(Graphics g)
   {
      if (trafficLights == 0)
      {
         return;
      }
      boolean amber = Unit.phaseTimer > 7200;
      for (int i = 0; i < mapSize; i++)
      {
         if (gridData[i] == null)
         {
            continue;
         }
         int x = tileOffsetX(i) + gridStep / 2 + camX;
         int y = tileOffsetY(i) + gridStepY / 2 + camY;
         if (x < -gridStep || x > VIEW_W + gridStep || y < -gridStepY || y > VIEW_H + gridStepY)
         {
            continue;
         }
         int horizontal = amber ? 0xFFB000 : Unit.phase ? 0x00E000 : 0xE00000;
         int vertical = amber ? 0xFFB000 : Unit.phase ? 0xE00000 : 0x00E000;
         g.setColor(horizontal);
         g.fillRect(x - 60, y + 50, 8, 8);
         g.fillRect(x + 52, y - 58, 8, 8);
         g.setColor(vertical);
         g.fillRect(x - 58, y - 60, 8, 8);
         g.fillRect(x + 50, y + 52, 8, 8);
      }
   }

   static void drawShots(Graphics g)
   {
      g.setColor(0xFFFF80);
      for (int i = 0; i < MAX_PROJECTILES; i++)
      {
         if (shotOwner[i] != null)
         {
            g.fillRect((shotX[i] >> 8) + camX - 1, (shotY[i] >> 8) + camY - 1, 3, 3);
         }
      }
      for (int i = 0; i < MAX_EFFECTS; i++)
      {
         if (effectAge[i] >= 0)
         {
            int x = (effectX[i] >> 8) + camX;
            int y = (effectY[i] >> 8) + camY;
            int r = 2 + effectAge[i] * 2;
            int type = effectType[i];
            g.setColor(type == 1 ? 0xC00000 : type == 2 ? 0xFFE040 : type == 3 ? 0xFF8000 : 0xB0B0B0);
            if (type == 2)
            {
               g.drawLine(x - r, y - r, x + r, y + r);
               g.drawLine(x - r, y + r, x + r, y - r);
            }
            else
            {
               g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
            }
            if (++effectAge[i] > (type == 3 ? 5 : 3))
            {
               effectAge[i] = -1;
            }
         }
         SpriteAnimation anim = spriteEffects[i];
         if (anim != null)
         {
            int ox = anim.originX;
            int oy = anim.originY;
            anim.originX = (ox >> 8) + camX;
            anim.originY = (oy >> 8) + camY;
            anim.draw(g);
            anim.originX = ox;
            anim.originY = oy;
            if (anim.isFinished())
            {
               spriteEffects[i] = null;
            }
            else
            {
               anim.advance();
            }
         }
      }
   }

   static void drawBanner(Graphics g, String text, int y)
   {
      if (sprites[0] != null)
      {
         g.setColor(0);
         g.fillRect(10, y - 2, VIEW_W - 20, 18);
         sprites[0].setCurrentPalette(1);
         sprites[0].drawText(g, text, VIEW_W / 2, y, 1);
         sprites[0].setCurrentPalette(0);
      }
   }

   /**
    * The 44 pixels under the view: health, money, weapon and ammo or speed and gear, the wanted
    * stars, and the vehicle name sliding in while hudTimer runs.
    */
   static void drawHud(Graphics g)
   {
      dirtyFlags = 0;
      g.setColor(0x101018);
      g.fillRect(0, VIEW_H, VIEW_W, SCREEN_H - VIEW_H);
      Sprite font = sprites[0];
      if (font == null)
      {
         return;
      }
      int hp = hpSnapshot;
      g.setColor(0x400000);
      g.fillRect(4, VIEW_H + 6, 60, 8);
      g.setColor(hp > 50 ? 0x00C000 : hp > 25 ? 0xE0C000 : 0xE00000);
      g.fillRect(4, VIEW_H + 6, Math.max(0, hp) * 60 / 100, 8);
      font.drawText(g, text(10) + " " + hp, 4, VIEW_H + 16, 0);
      font.drawText(g, "$" + money, VIEW_W - 4, VIEW_H + 4, 8);
      if (player.attrs[0] == 3)
      {
         int speed = Math.abs(player.forwardSpeed) / 50;
         int gear = player.attrs[17];
         font.drawText(g, speed + " km/h  " + (gear < 0 ? "R" : gear == 0 ? "N" : String.valueOf(gear)), 80, VIEW_H + 4, 0);
      }
      else
      {
         int w = player.attrs[3] < 0 ? weapon : player.attrs[3];
         String rounds = w == 1 ? "-" : (ammo[w] & 0xffff) + "/" + (ammo[w] >>> 16);
         font.drawText(g, "W" + w + " " + rounds, 80, VIEW_H + 4, 0);
      }
      for (int s = 0; s < 5; s++)
      {
         g.setColor(s < wantedLevel ? 0xFFD000 : 0x404040);
         g.fillRect(VIEW_W - 64 + s * 12, VIEW_H + 26, 9, 9);
      }
      if (hudTimer > 0 && player.attrs[0] == 3)
      {
         int x = Math.min(4, hudTimer - 160);
         font.drawText(g, text(skinTable[0][player.attrs[14] * 3 + 2]), x, VIEW_H + 28, 0);
      }
   }
}
