import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Promotional menu screen. Its labels, links and images come from the
// /dataIGP resource; the link the player picks is left in pendingUrl,
// from where LaunchThread hands it to platformRequest.
public final class LoadingScreen {

   static String pendingUrl;   // link chosen by the player, consumed by LaunchThread

   static boolean active;
   static String[] labels;
   static String[] links;
   static byte[][] iconData;     // encoded icon images (7)
   static byte[][] frameData;    // encoded menu pictures (4), decoded lazily
   static Image[] icons;
   static Image[] frames;
   static int selected;          // 0..3
   static int framesReady;       // 0 while frames[] is still being decoded
   static int loadedFrames;
   static int leftTimer;         // frames left to show the pressed left arrow
   static int rightTimer;        // frames left to show the pressed right arrow

   static BitmapFont font;
   private static int baseline;
   private static int lineHeight;

   public static final void reset(String kind) {
      pendingUrl = null;
      selected = 0;
      framesReady = 0;
      loadedFrames = 0;
      leftTimer = 0;
      rightTimer = 0;
      if (frames != null) {
         for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
         }
      }
      frames = null;

      if (!active) {
         return;
      }
      if (!loadFont()) {
         active = false;
         return;
      }

      icons = new Image[ICON_COUNT];
      if (iconData != null) {
         for (int i = 0; i < ICON_COUNT; i++) {
            try {
               icons[i] = Image.createImage(iconData[i], 0, iconData[i].length);
            } catch (Throwable e) {
               icons[i] = null;
            }
         }
      }
   }

   // Returns true when the screen is done (inactive or left with the back key).
   public static final boolean handleKey(int key) {
      if (!active) {
         return true;
      }
      if (leftTimer > 0) {
         leftTimer--;
      }
      if (rightTimer > 0) {
         rightTimer--;
      }

      if (framesReady == 0) {
         // Loading phase: one picture is decoded per call.
         if (key == 26) {
            unloadFrames();
            return true;
         }
         if (frames == null) {
            frames = new Image[FRAME_COUNT];
         }
         if (loadedFrames >= FRAME_COUNT) {
            framesReady = 1;
         }
         else {
            int j = loadedFrames;
            try {
               if (frameData != null && frameData[j] != null) {
                  byte[] data = frameData[j];
                  frames[j] = Image.createImage(data, 0, data.length);
               }
            } catch (Throwable e) {
               frames[j] = null;
            }
            loadedFrames++;
            if (loadedFrames >= FRAME_COUNT) {
               framesReady = 1;
            }
         }
         return false;
      }

      switch (key) {
         case 3:
         case 5:
         case 21:
         case 23:
            selected--;
            if (selected < 0) {
               selected = 3;
            }
            leftTimer = 6;
            break;
         case 6:
         case 25:
         {
            String url;
            if (links != null && selected >= 0 && selected < links.length
                  && (url = links[selected]) != null && url.length() > 0) {
               pendingUrl = url;
            }
            break;
         }
         case 7:
         case 9:
         case 24:
         case 32:
            selected++;
            if (selected >= 4) {
               selected = 0;
            }
            rightTimer = 6;
            break;
         case 26:
            unloadFrames();
            return true;
         default:
            break;
      }
      return false;
   }

   public static final void paint(Graphics g) {
      if (g == null) {
         return;
      }
      g.setClip(0, 0, 240, 320);
      if (!active) {
         return;
      }

      if (framesReady == 0) {
         // Progress bar while the pictures are decoded.
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(0xffffffff);
         g.drawRect(30, 160, 180, 6);
         int barW = 176 * loadedFrames / FRAME_COUNT;
         if (barW > 0) {
            g.setColor(0xffff0000);
            g.fillRect(32, 162, barW, 2);
         }
         return;
      }

      // 32-row vertical gradient from top to bottom color.
      int top = selected == 3 ? 0xFFB006 : 0x03141C;
      int bot = selected == 3 ? 0xF4F201 : 0x0088D7;
      for (int i = 0; i < 32; i++) {
         int a = (i * 255) / 31;
         int bl = 255 - a;
         int r = (((top >> 16) & 0xff) * bl + ((bot >> 16) & 0xff) * a) / 255;
         int gr = (((top >> 8) & 0xff) * bl + ((bot >> 8) & 0xff) * a) / 255;
         int b = ((top & 0xff) * bl + (bot & 0xff) * a) / 255;
         g.setColor((r << 16) | (gr << 8) | b);
         g.fillRect(0, i * 10, 240, 10);
      }

      if (selected == 3) {
         Image banner = getIcon(6);
         if (banner != null) {
            g.drawImage(banner, 120, 15, Graphics.HCENTER | Graphics.TOP);
         }
         Image picture = getFrame(3);
         if (picture != null) {
            g.drawImage(picture, 120, 120, Graphics.HCENTER | Graphics.VCENTER);
         }
         drawText(g, getLabel(3), 120, 120, 2, 2);
         drawText(g, getLabel(4), 120, 220, 2, 2);
         drawMessageBox(g, getLabel(5), false);
      } else {
         Image picture = getFrame(selected);
         int pictureHeight = 221;
         if (picture != null) {
            pictureHeight = picture.getHeight();
            g.drawImage(picture, 120, 15, Graphics.HCENTER | Graphics.TOP);
         }
         drawText(g, getLabel(selected), 120,
               160 + (pictureHeight + 15) / 2, 2, 2);
         drawMessageBox(g, getLabel(6), true);
      }

      // Arrows swing back and forth over time.
      int leftArrowIndex = leftTimer > 0 ? 0 : 1;
      int rightArrowIndex = rightTimer > 0 ? 2 : 3;
      int cycle = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
      Image leftArrow = getIcon(leftArrowIndex);
      Image rightArrow = getIcon(rightArrowIndex);
      if (leftArrow != null) {
         g.drawImage(leftArrow, cycle + 2, 160, Graphics.LEFT | Graphics.VCENTER);
      } else {
         drawChevron(g, cycle + 4, 160, false);
      }
      if (rightArrow != null) {
         g.drawImage(rightArrow, 238 - cycle, 160, Graphics.RIGHT | Graphics.VCENTER);
      } else {
         drawChevron(g, 236 - cycle, 160, true);
      }

      // Soft keys.
      Image softLeft = getIcon(5);
      Image softRight = getIcon(4);
      if (softLeft != null) {
         g.drawImage(softLeft, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
      } else {
         drawText(g, "\u9009\u62e9", 6, 318, 0, 1);
      }
      if (softRight != null) {
         g.drawImage(softRight, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
      } else {
         drawText(g, "\u8fd4\u56de", 234, 318, 1, 1);
      }
   }

   private static final int ICON_COUNT = 7;
   private static final int FRAME_COUNT = 4;

   // /dataIGP holds 7 labels, 4 links, 7 icon images and 4 pictures, each
   // prefixed by a little-endian 16-bit length.
   static boolean loadData() {
      java.io.InputStream is = null;
      try {
         is = String.class.getResourceAsStream("/dataIGP");
         if (is == null) {
            return false;
         }

         String[] itemLabels = new String[ICON_COUNT];
         for (int i = 0; i < ICON_COUNT; i++) {
            int n = readShort(is);
            byte[] buf = readBytes(is, n);
            itemLabels[i] = new String(buf, 0, n, "UTF-8");
         }
         String[] itemLinks = new String[FRAME_COUNT];
         for (int i = 0; i < FRAME_COUNT; i++) {
            int n = readShort(is);
            byte[] buf = readBytes(is, n);
            itemLinks[i] = new String(buf, 0, n, "UTF-8");
         }
         byte[][] iconBytes = new byte[ICON_COUNT][];
         for (int i = 0; i < ICON_COUNT; i++) {
            iconBytes[i] = readBytes(is, readShort(is));
         }
         byte[][] frameBytes = new byte[FRAME_COUNT][];
         for (int i = 0; i < FRAME_COUNT; i++) {
            frameBytes[i] = readBytes(is, readShort(is));
         }
         labels = itemLabels;
         links = itemLinks;
         iconData = iconBytes;
         frameData = frameBytes;
         return true;
      } catch (Throwable e) {
         labels = null;
         links = null;
         iconData = null;
         frameData = null;
         return false;
      } finally {
         if (is != null) {
            try { is.close(); } catch (Exception e) { }
         }
      }
   }

   private static int readShort(java.io.InputStream is) throws java.io.IOException {
      int lo = is.read();
      int hi = is.read();
      if (lo < 0 || hi < 0) {
         throw new java.io.IOException("unexpected end of dataIGP");
      }
      return lo | (hi << 8);
   }

   private static byte[] readBytes(java.io.InputStream is, int n) throws java.io.IOException {
      byte[] buf = new byte[n];
      int off = 0;
      while (off < n) {
         int r = is.read(buf, off, n - off);
         if (r < 0) {
            throw new java.io.IOException("unexpected end of dataIGP");
         }
         off += r;
      }
      return buf;
   }

   static boolean loadFont() {
      if (font != null) {
         return true;
      }
      try {
         font = BitmapFont.findFont(12);
         if (font == null) {
            font = BitmapFont.findFont(15);
         }
      } catch (Throwable t) {
         font = null;
      }
      if (font == null) {
         return false;
      }
      baseline = font.getAscent();
      lineHeight = font.getHeight() + 1;
      if (lineHeight < 1) {
         lineHeight = 16;
      }
      return true;
   }

   private static void unloadFrames() {
      if (frames != null) {
         for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
         }
      }
      frames = null;
      loadedFrames = 0;
      framesReady = 0;
      System.gc();
   }

   // Blinking red box with the text, centered on screen or near the bottom.
   private static void drawMessageBox(Graphics g, String text, boolean centered) {
      if (text == null || text.length() == 0) {
         return;
      }
      if (System.currentTimeMillis() % 1000 <= 500) {
         return;
      }
      int lineWidth = 0;
      int lineStart = 0;
      for (int i = 0; i <= text.length(); i++) {
         if (i == text.length() || text.charAt(i) == '\n') {
            int w = measureLine(text, lineStart, i);
            if (w > lineWidth) {
               lineWidth = w;
            }
            lineStart = i + 1;
         }
      }
      int boxH = countLines(text) * lineHeight;
      int boxW = lineWidth + 4;
      int boxX = 120 - (boxW >> 1);
      int boxY = centered ? 160 - (boxH >> 1) : 320 - boxH - 10;
      g.setColor(0xffff0000);
      g.fillRect(boxX, boxY, boxW, boxH);
      drawText(g, text, 120, boxY + (boxH >> 1) - 1, 2, 2);
   }

   // Fallback arrow when the arrow icon is missing.
   private static void drawChevron(Graphics g, int x, int y, boolean flipped) {
      g.setColor(0xffffffff);
      if (flipped) {
         g.fillTriangle(x, 160, x - 14, 150, x - 14, 170);
      } else {
         g.fillTriangle(x, 160, x + 14, 150, x + 14, 170);
      }
      g.setColor(0xffff8800);
      if (flipped) {
         g.fillTriangle(x - 2, 160, x - 12, 154, x - 12, 166);
      } else {
         g.fillTriangle(x + 2, 160, x + 12, 154, x + 12, 166);
      }
   }

   private static String getLabel(int idx) {
      if (labels == null || idx < 0 || idx >= labels.length) {
         return "";
      }
      String s = labels[idx];
      return s != null ? s : "";
   }

   private static Image getFrame(int which) {
      if (frames == null || which < 0 || which >= frames.length) {
         return null;
      }
      return frames[which];
   }

   private static Image getIcon(int which) {
      if (icons == null || which < 0 || which >= icons.length) {
         return null;
      }
      return icons[which];
   }

   // Draws multi-line text; align 0 = left/top, 1 = right/bottom, 2 = center.
   // Text between '\u0001' and '\u0002' gets a red outline.
   private static void drawText(Graphics g, String text, int x, int y,
         int hAlign, int vAlign) {
      if (text == null || text.length() == 0 || font == null) {
         return;
      }
      int lines = countLines(text);
      int totalH = lines * lineHeight;
      int top = y;
      if (vAlign == 2) {
         top = y - totalH / 2;
      } else if (vAlign == 1) {
         top = y - totalH;
      }

      int lineStart = 0;
      boolean inEscape = false;
      for (int line = 0; line < lines; line++) {
         int eol = text.indexOf('\n', lineStart);
         if (eol < 0) {
            eol = text.length();
         }
         int width = measureLine(text, lineStart, eol);
         int originX = x;
         if (hAlign == 2) {
            originX = x - width / 2;
         } else if (hAlign == 1) {
            originX = x - width;
         }
         int penY = top + (line * lineHeight) + baseline;
         int penX = originX;
         for (int i = lineStart; i < eol; i++) {
            char ch = text.charAt(i);
            if (ch == '\u0001') {
               inEscape = true;
               continue;
            }
            if (ch == '\u0002') {
               inEscape = false;
               continue;
            }
            if (inEscape) {
               font.setOutlineColor(0xffff0000);
               font.setTextColor(0xffffffff);
            } else {
               font.setOutlineColor(0xff000000);
               font.setTextColor(0xffffffff);
            }
            penX += font.drawGlyph(g, font.codeIndex(ch), penX, penY);
         }
         lineStart = eol + 1;
      }
   }

   private static int countLines(String text) {
      int n = 1;
      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) == '\n') {
            n++;
         }
      }
      return n;
   }

   private static int measureLine(String text, int start, int end) {
      if (font == null) {
         return 0;
      }
      int w = 0;
      for (int i = start; i < end; i++) {
         char ch = text.charAt(i);
         if (ch == '\u0001' || ch == '\u0002' || ch == '\n') {
            continue;
         }
         w += font.getGlyphWidth(font.codeIndex(ch));
      }
      return w;
   }
}
