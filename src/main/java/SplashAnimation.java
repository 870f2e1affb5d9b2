/*
 * Plays a fixed seven-second splash sequence in a 240x320 area centered on a MIDP canvas, keeping
 * all state in static fields shared between a timing thread and the paint thread. init() builds a
 * sine table, loads the sprite sheet and records the start time. A caller loop then calls tick(),
 * which paces frames and publishes the elapsed time, and repaints so that paint() draws the frame
 * for that time. pause() and resume() shift the start time so paused spans are not counted, and
 * any failure turns later frames into a black fill. dispose() drops the buffers and makes every
 * entry point report false.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashAnimation
{
  /**
   * Triples of scene id, start and exclusive end in milliseconds; renderFrame reads a scene's
   * bounds at index id*3, and index 10 (6000) also marks where the stripe wipe begins.
   */
  private static final short[] sceneTable = {
    0, 0, 6000, 1, 1890, 6000, 2, 1510, 2510, 3, 6000, 7001
  };
  /**
   * Resting top-left position of each of the nine sprites, in the 240x320 layout space.
   */
  private static final short[] spriteX = {
    13, 141, 86, 10, 112, 44, 121, 22, 52
  };
  private static final short[] spriteY = {
    60, 63, 64, 100, 125, 178, 201, 13, 283
  };
  /**
   * Scene time at which each sprite starts moving; with keyDurations, sprite 0 moves from 1890 to
   * 2720 ms.
   */
  private static final short[] keyTimes = {
    1890, 2090, 2120, 2040, 2080, 2200, 2280, 2680, 2690
  };
  private static final short[] keyDurations = {
    830, 680, 660, 730, 710, 600, 550, 300, 300
  };
  /**
   * Offset from the resting position at which a sprite starts; it shrinks to zero as the ease
   * completes.
   */
  private static final short[] dxTable = {
    -118, 107, 0, -192, 136, 0, 0, 0, 0
  };
  private static final short[] dyTable = {
    0, 0, -185, 0, 0, 150, 127, -43, 45
  };
  /**
   * Alpha at the start and end of each move; only sprites whose two values differ, here 7 and 8,
   * get pixel copies in loadSpriteSheet.
   */
  private static final short[] startAlpha = {
    255, 255, 255, 255, 255, 255, 255, 0, 0
  };
  private static final short[] endAlpha = {
    255, 255, 255, 255, 255, 255, 255, 255, 255
  };
  // Per frame: source x, source y, width, height, offset x, offset y
  private static final short[] frameRects = {
    0, 252, 81, 54, 16, 7,
    205, 21, 3, 2, 0, 0,
    207, 13, 1, 2, 10, 18,
    207, 15, 1, 2, 13, 18,
    96, 186, 68, 60, 0, 0,
    0, 0, 88, 96, 0, 17,
    81, 272, 45, 17, 14, 0,
    95, 96, 84, 78, 34, 58,
    186, 0, 15, 65, 118, 71,
    187, 96, 18, 29, 7, 94,
    199, 146, 8, 22, 26, 114,
    81, 252, 78, 20, 30, 38,
    164, 226, 15, 15, 11, 76,
    186, 65, 9, 13, 16, 39,
    201, 0, 7, 13, 27, 97,
    95, 174, 35, 12, 0, 8,
    130, 174, 41, 10, 6, 20,
    171, 174, 32, 10, 58, 20,
    195, 65, 10, 9, 12, 60,
    142, 289, 53, 8, 53, 30,
    81, 297, 26, 8, 5, 0,
    107, 297, 26, 8, 17, 30,
    201, 13, 5, 8, 39, 12,
    179, 168, 16, 6, 63, 14,
    201, 21, 4, 5, 10, 38,
    206, 13, 1, 4, 25, 126,
    201, 26, 5, 3, 95, 27,
    206, 17, 2, 2, 0, 6,
    206, 19, 2, 2, 0, 74,
    205, 23, 2, 2, 45, 33,
    206, 26, 2, 2, 28, 74,
    201, 29, 2, 2, 28, 79,
    205, 25, 2, 1, 26, 54,
    88, 0, 90, 92, 8, 13,
    178, 0, 8, 78, 98, 20,
    179, 96, 8, 50, 0, 55,
    81, 289, 61, 8, 35, 5,
    0, 96, 95, 90, 0, 0,
    197, 78, 9, 5, 43, 90,
    195, 74, 9, 4, 0, 90,
    206, 28, 2, 1, 8, 96,
    203, 29, 2, 1, 51, 97,
    0, 186, 96, 66, 0, 0,
    179, 146, 20, 22, 99, 0,
    164, 186, 23, 21, 173, 0,
    187, 125, 16, 21, 0, 0,
    187, 186, 16, 21, 126, 0,
    159, 252, 48, 20, 47, 1,
    164, 207, 19, 19, 149, 1,
    183, 207, 19, 18, 24, 2,
    179, 226, 12, 15, 18, 0,
    178, 78, 19, 14, 66, 1,
    191, 226, 14, 14, 122, 1,
    126, 272, 13, 14, 0, 1,
    139, 272, 13, 14, 34, 1,
    152, 272, 13, 14, 51, 1,
    165, 272, 13, 14, 89, 1,
    178, 272, 12, 14, 106, 1
  };
  /**
   * Sprite s owns frames frameOffsets[s] up to but excluding frameOffsets[s+1]; sprite 3 draws
   * frames 7 to 32, and the last entry, 58, matches the pixel array size allocated in init.
   */
  private static final byte[] frameOffsets = {
    0, 4, 5, 7, 33, 37, 42, 43, 50, 58
  };
  /**
   * Starts true so every entry point returns false until init runs; dispose sets it again.
   */
  private static volatile boolean disposed = true;
  private static volatile boolean failed;
  private static volatile boolean paused;
  private static volatile long pauseStartTime;
  private static volatile long startTime;
  private static boolean initialized;
  /**
   * Set when tick publishes the 7000 ms cap, so the capped frame is painted once before tick
   * returns false.
   */
  private static boolean elapsedClamped;
  /**
   * Lets tick return true exactly once after a failure, giving the caller one more paint, which
   * fills black.
   */
  private static boolean failureReported;
  private static volatile int elapsedMillis;
  private static long lastTickTime;
  private static short[] sinTable;
  private static Image spriteSheet;
  /**
   * One block of 240 by 16 pixels (3840) of the white overlay, drawn repeatedly down the screen.
   */
  private static int[] fadeRowPixels;
  /**
   * Copied ARGB data of each fading frame; spriteAlphaPixels is the reused output for the same
   * frame after alpha scaling.
   */
  private static int[][] spritePixels;
  private static int[][] spriteAlphaPixels;

  private SplashAnimation()
  {
  }

  public static void init()
  {
    synchronized (SplashAnimation.class)
    {
      // initialized is never cleared, so only the first call does anything, even after dispose.
      if (initialized)
      {
        return;
      }
      initialized = true;
      disposed = false;
      failed = false;
      paused = false;
      pauseStartTime = 0L;
      startTime = 0L;
      lastTickTime = 0L;
      elapsedClamped = false;
      failureReported = false;
      elapsedMillis = 0;
    }
    // Allocation and loading run outside the lock; any exception only marks the animation failed,
    // so callers still see one black frame.
    try
    {
      sinTable = new short[360];
      fadeRowPixels = new int[3840];
      spritePixels = new int[10 + 48][];
      spriteAlphaPixels = new int[10 + 48][];
      buildSinTable();
      loadSpriteSheet();
      // Taken after loading so decoding time is not counted as animation time.
      startTime = System.currentTimeMillis();
    }
    catch (Exception ex)
    {
      failed = true;
    }
  }

  /**
   * Advances the clock for one frame and returns whether the caller should paint. Every possible
   * wait is followed by fresh checks of disposed and failed, because another thread may dispose,
   * abort or pause during the sleep.
   */
  public static boolean tick()
  {
    if (disposed)
    {
      return false;
    }
    if (failed)
    {
      if (failureReported)
      {
        return false;
      }
      failureReported = true;
      return true;
    }
    // Blocks while paused, polling every 80 ms, until resume or abort.
    while (paused && !failed)
    {
      sleepMillis(80);
    }
    if (disposed)
    {
      return false;
    }
    if (failed)
    {
      if (failureReported)
      {
        return false;
      }
      failureReported = true;
      return true;
    }
    long now = System.currentTimeMillis();
    int delay;
    long tickTime;
    int elapsed;
    // Keeps ticks at least 20 ms apart: if the last tick was 8 ms ago it sleeps 12 ms; the first
    // tick, with lastTickTime still 0, does not wait.
    if (lastTickTime != 0L && (delay = (int)(20L - (now - lastTickTime))) > 0)
    {
      sleepMillis(delay);
    }
    while (paused && !failed)
    {
      sleepMillis(80);
    }
    if (disposed)
    {
      return false;
    }
    if (failed)
    {
      if (failureReported)
      {
        return false;
      }
      failureReported = true;
      return true;
    }
    tickTime = System.currentTimeMillis();
    // A clock earlier than startTime gives a negative difference, which is held at 0.
    if ((elapsed = (int)(tickTime - startTime)) < 0)
    {
      elapsed = 0;
    }
    // Past 7000 ms the value is capped once so the final frame is drawn; the next call finds
    // elapsedClamped set and ends the animation.
    if (elapsed >= 7000)
    {
      if (elapsedClamped)
      {
        return false;
      }
      elapsed = 7000;
      elapsedClamped = true;
    }
    elapsedMillis = elapsed;
    lastTickTime = tickTime;
    return true;
  }

  /**
   * Draws the current frame under the class lock, so it never overlaps dispose clearing the
   * buffers. It returns false only when disposed; missing arguments or a rendering exception set
   * failed, after which each call fills the canvas black.
   */
  public static boolean paint(Canvas canvas, Graphics graphics)
  {
    synchronized (SplashAnimation.class)
    {
      if (disposed)
      {
        return false;
      }
      if (canvas == null || graphics == null)
      {
        failed = true;
        return true;
      }
      if (failed)
      {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        return true;
      }
      try
      {
        renderFrame(canvas, graphics, elapsedMillis);
      }
      catch (Exception ex)
      {
        failed = true;
      }
    }
    return true;
  }

  public static void dispose()
  {
    // Runs under the same lock as paint; disposed is set last, after which tick, pause, resume and
    // the status checks return false.
    synchronized (SplashAnimation.class)
    {
      spriteSheet = null;
      fadeRowPixels = null;
      spritePixels = null;
      spriteAlphaPixels = null;
      sinTable = null;
      paused = false;
      failed = false;
      failureReported = false;
      disposed = true;
    }
  }

  public static void abort()
  {
    // Has effect only before dispose; tick then reports the failure once and paint fills black.
    if (!disposed)
    {
      failed = true;
    }
  }

  public static boolean tryAbort()
  {
    if (disposed)
    {
      return false;
    }
    abort();
    return true;
  }

  public static boolean isActive()
  {
    // True only between init and dispose; isRunning gives the same answer.
    if (disposed)
    {
      return false;
    }
    return true;
  }

  public static boolean isRunning()
  {
    if (disposed)
    {
      return false;
    }
    return true;
  }

  public static boolean resume()
  {
    if (disposed)
    {
      return false;
    }
    if (paused)
    {
      // Adds the pause length to startTime so elapsed time resumes where it stopped: a 500 ms
      // pause moves startTime 500 ms later.
      startTime += System.currentTimeMillis() - pauseStartTime;
      paused = false;
    }
    return true;
  }

  public static boolean pause()
  {
    if (disposed)
    {
      return false;
    }
    // Only the first pause records a time, so repeated calls do not shorten the span resume later
    // subtracts.
    if (!paused)
    {
      pauseStartTime = System.currentTimeMillis();
      paused = true;
    }
    return true;
  }

  /**
   * An interrupt ends the sleep early; callers re-check their flags afterwards, so this only
   * shortens a wait.
   */
  private static void sleepMillis(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException ex)
    {
    }
  }

  private static void renderFrame(Canvas canvas, Graphics graphics, int elapsed)
  {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // Centers the fixed layout; on a 176x208 canvas the offsets are -32 and -56 and the edges are
    // cropped.
    int offsetX = (width - 240) / 2;
    int offsetY = (height - 320) / 2;
    // Saved so the finally block can restore the caller's clip after setClip replaces it.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, width, height);
    graphics.translate(offsetX, offsetY);
    try
    {
      graphics.setClip(0, 0, 240, 320);
      // Scene selection time stays below 6000; from 6000 on, the stripe wipe after the loop uses
      // the unclamped time.
      int time = elapsed < sceneTable[10] ? elapsed : sceneTable[10] - 1;
      for (int slot = 0; slot < 4; slot++)
      {
        // The id in each slot selects the triple holding that scene's bounds; a scene is skipped
        // outside its window.
        short scene = sceneTable[slot * 3];
        if (time < sceneTable[scene * 3 + 1] || time >= sceneTable[scene * 3 + 2])
        {
          continue;
        }
        int sceneTime = time;
        switch (scene)
        {
          case 0:
          {
            if (sceneTime >= 6890)
            {
              break;
            }
            // fade is a factor out of 256 for every dot color, ramping up over the first 160 ms:
            // 128 at 80 ms.
            int fade = 256;
            int remaining;
            if (sceneTime < 160)
            {
              fade = (sceneTime << 8) / 160;
            }
            if ((remaining = 6890 - sceneTime) < 220)
            {
              int fadeOut;
              if ((fadeOut = (remaining << 8) / 220) < fade)
              {
                fade = fadeOut;
              }
            }
            if (fade < 0)
            {
              fade = 0;
            }
            if (fade > 256)
            {
              fade = 256;
            }
            // Maps 6890 ms of scene time onto 7200 phase units, starting 800 units in.
            long phase = sceneTime * 7200L / 6890L + 800L;
            // Two chains of 23 dots; side 1 runs 3500 phase units ahead and is mirrored about the
            // center line, x becoming 240 minus x.
            for (int side = 0; side < 2; side++)
            {
              int lag = 0;
              for (int dot = 0; dot < 23; dot++)
              {
                // Each later dot trails 20 phase units, one step, behind the previous one, so the
                // chain follows the same path.
                int step = (int)((phase - lag + side * 3500L) / 20L);
                lag += 20;
                // Angles turning 2, 4 and 5 degrees per step; with sinTable near ±360, dirX and
                // dirY span about ±150 and radius about 100 to 300.
                int angleA = wrapAngle(step << 1, 360);
                int angleB = wrapAngle(step << 2, 360);
                int angleC = wrapAngle(step * 5, 360);
                int dirX = sinTable[angleB] * 100 / 360 + sinTable[angleA] * 100 / 2 / 360;
                int dirY = sinTable[angleC] * 100 / 360 + sinTable[angleB] * 100 / 2 / 360;
                int radius = sinTable[angleA] * 100 / 360 + 200;
                int scale;
                // scale grows by 30 per dot (dot 22 gives 10660), pushing later dots slightly
                // outward.
                int depth = (scale = 10000 + dot * 30) * radius / 10000;
                int dotX = scale * (dirX * depth / 300) / 10000 + 120;
                int dotY = scale * (dirY * depth / 300) / 10000 + 160;
                int brightness;
                // Deeper dots are darker: depth 120 gives 102, clamped to 100, and depth 300 gives
                // 0.
                if ((brightness = 170 - depth * 170 / 300) < 0)
                {
                  brightness = 0;
                }
                if (brightness > 100)
                {
                  brightness = 100;
                }
                int red;
                int green;
                int blue;
                // Side 0 scales its base color by brightness percent; side 1 starts from a fixed
                // base and adds at most 17, 28 and 25.
                if (side == 0)
                {
                  red = 205;
                  green = 246;
                  blue = 255;
                  red = brightness * red / 100;
                  green = brightness * green / 100;
                  blue = brightness * blue / 100;
                }
                else
                {
                  red = 188;
                  green = 218;
                  blue = 230;
                  red += brightness * 17 / 100;
                  green += brightness * 28 / 100;
                  blue += brightness * 25 / 100;
                }
                red = red * fade / 256;
                green = green * fade / 256;
                blue = blue * fade / 256;
                red = clampColor(red);
                green = clampColor(green);
                blue = clampColor(blue);
                // Dot 0 at depth 200 is shifted by 10 and drawn 25 pixels wide (200/8); dot 22
                // divides by 15.
                int half = depth / 10 / 2;
                int left = dotX - half;
                int top = dotY - half;
                int divisor;
                if ((divisor = 8 + dot / 3) < 1)
                {
                  divisor = 1;
                }
                int size;
                if ((size = depth / divisor) < 1)
                {
                  size = 1;
                }
                if (side == 1)
                {
                  left = 240 - left;
                }
                graphics.setColor(red, green, blue);
                graphics.fillArc(left, top, size, size, 0, 360);
              }
            }
            break;
          }
          case 1:
          {
            if (spriteSheet == null)
            {
              break;
            }
            for (int sprite = 0; sprite < 9; sprite++)
            {
              if (sceneTime < keyTimes[sprite])
              {
                continue;
              }
              int duration;
              // At least 1 so the progress division cannot divide by zero.
              if ((duration = keyDurations[sprite]) < 1)
              {
                duration = 1;
              }
              int since;
              int progress;
              if ((since = sceneTime - keyTimes[sprite]) >= duration)
              {
                progress = 10000;
              }
              else if (since <= 0)
              {
                progress = 0;
              }
              else
              {
                progress = since * 10000 / duration;
              }
              // Cubic ease-out of the linear progress
              int rest;
              // Long arithmetic is needed because rest cubed reaches 10^12; at progress 5000, rest
              // 5000 gives 1250, so eased is 8750.
              int eased = 10000 - (int)((long)(rest = 10000 - progress) * rest * rest / 100000000L);
              int remainingMove = 10000 - eased;
              // The sprite sits at rest plus the part of its offset not yet covered: sprite 0 at
              // eased 8750 lands at 13 + roundDiv(-118*1250) = -2.
              int x = spriteX[sprite] + roundDiv(dxTable[sprite] * remainingMove, 10000);
              int y = spriteY[sprite] + roundDiv(dyTable[sprite] * remainingMove, 10000);
              int alpha = startAlpha[sprite] + (endAlpha[sprite] - startAlpha[sprite]) * eased / 10000;
              for (int frame = frameOffsets[sprite]; frame < frameOffsets[sprite + 1]; frame++)
              {
                int base;
                short srcX = frameRects[(base = frame * 6)];
                short srcY = frameRects[base + 1];
                short frameW = frameRects[base + 2];
                short frameH = frameRects[base + 3];
                int drawX = x + frameRects[base + 4];
                int drawY = y + frameRects[base + 5];
                // Opaque frames and frames with no pixel copy are drawn straight from the sheet.
                if (alpha >= 255 || spritePixels[frame] == null)
                {
                  graphics.drawRegion(spriteSheet, srcX, srcY, frameW, frameH, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  continue;
                }
                if (alpha <= 0)
                {
                  continue;
                }
                int[] source = spritePixels[frame];
                int[] blended = spriteAlphaPixels[frame];
                // Scales each pixel's alpha and keeps its RGB: source alpha 255 at sprite alpha
                // 128 gives 128, which drawRGB then blends.
                for (int p = source.length - 1; p >= 0; p--)
                {
                  int pixel;
                  blended[p] = ((pixel = source[p]) >>> 24) * alpha / 255 << 24 | pixel & 0xFFFFFF;
                }
                graphics.drawRGB(blended, 0, frameW, drawX, drawY, frameW, frameH, true);
              }
            }
            break;
          }
          case 2:
          {
            // Time since the scene's start at 1510; the flash lasts 1000 ms.
            if ((sceneTime -= sceneTable[7]) < 0 || sceneTime > 1000)
            {
              break;
            }
            // Alpha rises to 245 over 300 ms and falls to 0 over 700: both 150 ms and 650 ms give
            // 122.
            if (sceneTime < 300)
            {
              sceneTime = 245 * sceneTime / 300;
            }
            else
            {
              sceneTime = 245 * (1000 - sceneTime) / 700;
            }
            if (sceneTime <= 0)
            {
              break;
            }
            if (sceneTime > 255)
            {
              sceneTime = 255;
            }
            int color = sceneTime << 24 | 0xFFFFFF;
            for (int p = fadeRowPixels.length - 1; p >= 0; p--)
            {
              fadeRowPixels[p] = color;
            }
            // Twenty blocks of 16 rows cover the 320 rows with the one 240x16 buffer.
            for (int rowY = 0; rowY < 320; rowY += 16)
            {
              int rows;
              if ((rows = 320 - rowY) > 16)
              {
                rows = 16;
              }
              graphics.drawRGB(fadeRowPixels, 0, 240, 0, rowY, 240, rows, true);
            }
            break;
          }
          case 3:
            drawStripes(graphics, time);
        }
      }
      // Past 6000 ms the stripes cover what the scenes drew, advancing with the unclamped time.
      if (elapsed >= sceneTable[10])
      {
        drawStripes(graphics, elapsed);
      }
    }
    finally
    {
      // Restores translation and clip even if drawing throws, leaving the caller's Graphics as it
      // was.
      graphics.translate(-offsetX, -offsetY);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Decodes the sprite sheet and copies pixels for fading frames; a missing resource or decode
   * error leaves spriteSheet null and sets failed.
   */
  private static void loadSpriteSheet()
  {
    InputStream stream = null;
    try
    {
      if ((stream = SplashAnimation.class.getResourceAsStream("/v")) == null)
      {
        spriteSheet = null;
        failed = true;
      }
      else
      {
        spriteSheet = Image.createImage(stream);
        // Only sprites whose alpha changes need pixel copies; with these tables, frames 43 to 57
        // of sprites 7 and 8.
        for (int sprite = 0; sprite < 9; sprite++)
        {
          if (startAlpha[sprite] == endAlpha[sprite])
          {
            continue;
          }
          for (int frame = frameOffsets[sprite]; frame < frameOffsets[sprite + 1]; frame++)
          {
            int base = frame * 6;
            short frameW = frameRects[base + 2];
            short frameH = frameRects[base + 3];
            spritePixels[frame] = new int[frameW * frameH];
            spriteAlphaPixels[frame] = new int[frameW * frameH];
            spriteSheet.getRGB(spritePixels[frame], 0, frameW, frameRects[base], frameRects[base + 1], frameW, frameH);
          }
        }
        return;
      }
    }
    catch (Exception ex)
    {
      spriteSheet = null;
      failed = true;
      return;
    }
    finally
    {
      // Closed in every case; a close error is ignored because the image is already decoded.
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (IOException ex)
        {
        }
      }
    }
  }

  private static void drawStripes(Graphics graphics, int time)
  {
    int count;
    // One more stripe set every 125 ms from 6000, up to 8: at 6250 the count is 3, filling rows 0,
    // 4 and 2.
    if ((count = (time - sceneTable[10]) / 125 + 1) > 8)
    {
      count = 8;
    }
    if (count <= 0)
    {
      return;
    }
    graphics.setColor(0, 0, 0);
    // Eight-pixel stripes repeating every 64 pixels, filled in interleaved order
    for (int pass = 0; pass < count; pass++)
    {
      int row;
      switch (pass)
      {
        case 0:
          row = 0;
          break;
        case 1:
          row = 4;
          break;
        case 2:
          row = 2;
          break;
        case 3:
          row = 6;
          break;
        case 4:
          row = 1;
          break;
        case 5:
          row = 5;
          break;
        case 6:
          row = 3;
          break;
        default:
          row = 7;
      }
      // Each pass fills five 8-pixel bands 64 apart; after all eight passes, from 6875 ms, the 320
      // rows are black.
      for (int y = row << 3; y < 320; y += 64)
      {
        graphics.fillRect(0, y, 240, 8);
      }
    }
  }

  // Sine per degree, scaled to about +-360, built by incremental rotation
  private static void buildSinTable()
  {
    // cosValue is updated from the old sine and sinValue from the new cosine, which keeps the
    // amplitude from drifting over the turn; 57 approximates degrees per radian.
    int cosValue = 20520;
    int sinValue = 0;
    for (int degree = 0; degree < 360; degree++)
    {
      int sample;
      cosValue -= (sample = sinValue / 57);
      sinValue += cosValue / 57;
      sinTable[degree] = (short)sample;
    }
  }

  /**
   * Rounds value/10000 to nearest: 147500 gives 15 and -147500 gives -15, while an exact negative
   * half such as -145000 gives -14.
   */
  private static int roundDiv(int value, int divisor)
  {
    if (value >= 0)
    {
      return (value + 5000) / 10000;
    }
    return -((-value + 5000 - 1) / 10000);
  }

  private static int wrapAngle(int angle, int range)
  {
    int wrapped;
    // Java's % keeps the dividend's sign, so negative angles are shifted up: -30 becomes 330.
    if ((wrapped = angle % 360) < 0)
    {
      return wrapped + 360;
    }
    return wrapped;
  }

  /**
   * Keeps a channel within 0 to 255 as setColor requires.
   */
  private static int clampColor(int value)
  {
    if (value < 0)
    {
      return 0;
    }
    if (value > 255)
    {
      return 255;
    }
    return value;
  }
}
