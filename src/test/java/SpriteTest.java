/*
 * The drawing every screen rests on: rectangle elements, image frames through their palettes
 * (plain, tinted, shared and embedded) and the layout of text measured with sprite glyphs.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{
   /**
    * Both colours are opaque ARGB values as getRGB returns them, so pixel reads compare directly.
    */
   private static final int RED = 0xFFFF0000;
   private static final int WHITE = 0xFFFFFFFF;

   @BeforeClass
   public static void startGame() throws Exception
   {
      TestWorld.start();
   }

   /**
    * altPalette is static and some tests set it, so it is cleared after each one.
    */
   @After
   public void plainPalettes()
   {
      Sprite.altPalette = false;
   }

   /**
    * One buffer shared by the writers below; header starts a new one and load reads all that has
    * been written.
    */
   private static ByteArrayOutputStream out;

   private static void u8(int v)
   {
      out.write(v);
   }

   /**
    * Writes the low 16 bits low byte first, since write keeps only the low 8 bits of its argument:
    * u16(RED) gives 0x00 0x00, and u16(RED >>> 16) gives 0xFF 0xFF.
    */
   private static void u16(int v)
   {
      out.write(v);
      out.write(v >> 8);
   }

   /**
    * Starts a sprite with the given flags and frame count; the caller writes the frame records.
    */
   private static void header(int flags, int frames)
   {
      // A zero word, the flags split into low and high halves, and the frame count; the frame
      // records and two tables then follow from the caller.
      out = new ByteArrayOutputStream();
      u16(0);
      u16(flags);
      u16(flags >>> 16);
      u16(frames);
   }

   /**
    * An empty pair of tables: no cells and no anchors, or no sequence entries and no sequences.
    */
   private static void none()
   {
      u16(0);
      u16(0);
   }

   /**
    * Adds palettes of 8888 colours and one raw pixel block a frame, each frame's pixels running
    * 0, 1, 2 ... through the palette.
    */
   private static Sprite palettes(boolean alt, int[] frameSizes, int[][] colours)
   {
      // Writes 0x8888, the palette count and the colour count of the first palette, then every
      // colour as two 16-bit halves, low half first.
      u16(0x8888);
      u8(colours.length);
      u8(colours[0].length);
      for (int p = 0; p < colours.length; p++)
      {
         for (int i = 0; i < colours[p].length; i++)
         {
            u16(colours[p][i]);
            u16(colours[p][i] >>> 16);
         }
      }
      // After the word 22018 each frame has its length and its pixel bytes; 4 pixels over 2
      // colours come out as 0, 1, 0, 1.
      u16(22018);
      for (int f = 0; f < frameSizes.length; f++)
      {
         u16(frameSizes[f]);
         for (int i = 0; i < frameSizes[f]; i++)
         {
            u8(i % colours[0].length);
         }
      }
      return load(alt);
   }

   private static Sprite load(boolean alt)
   {
      Sprite s = new Sprite();
      // hasAltPalettes is set before load parses the bytes.
      s.hasAltPalettes = alt;
      s.load(out.toByteArray(), 0);
      return s;
   }

   private static int pixel(Sprite s, int frame, int x, int y)
   {
      // The image is filled with black first, so a pixel the frame left alone reads as opaque
      // black rather than as the new image's own starting colour.
      Image image = Image.createImage(240, 20);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240, 20);
      s.drawFrame(g, frame, 0, 0, 0);
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   private static int tint(int c)
   {
      // Keeps alpha, scales each channel to 60 percent with truncation and adds 80 to blue: RED
      // becomes 0xFF990050 and WHITE becomes 0xFF9999E9.
      return c & 0xFF000000 | (int) ((c >> 16 & 0xFF) * 0.6) << 16 | (int) ((c >> 8 & 0xFF) * 0.6) << 8 | (int) ((c & 0xFF) * 0.6 + 80);
   }

   @Test
   public void aRectangleWiderThan127PixelsIsDrawn()
   {
      header(1, 1);
      // The record is byte 0xFE, the colour as two halves, then width 200 and height 10 as single
      // bytes; 200 is above 127, so the pixel at x 150 only comes out red if the width byte is
      // read unsigned.
      u8(0xFE);
      u16(RED);
      u16(RED >>> 16);
      u8(200);
      u8(10);
      none();
      none();
      Sprite s = palettes(false, new int[] { 0 }, new int[][] { { RED } });
      assertEquals(RED, pixel(s, 0, 150, 5));
   }

   @Test
   public void theTintedPaletteIsGivenBackAfterAFrameThatDrawsNothing()
   {
      header(1, 2);
      u8(2);
      u8(2);
      u8(0);
      u8(0);
      none();
      none();
      // Frame 0 has four pixels and frame 1 none, over red and white; with altPalette on, drawing
      // the empty frame must leave the current palette at 0, and so must drawing frame 0 after
      // release.
      Sprite s = palettes(true, new int[] { 4, 0 }, new int[][] { { RED, WHITE } });
      Sprite.altPalette = true;
      pixel(s, 1, 0, 0);
      assertEquals(0, s.getCurrentPalette());
      s.release();
      pixel(s, 0, 0, 0);
      assertEquals(0, s.getCurrentPalette());
   }

   @Test
   public void aPaletteSharesTheImagesOfAnotherOne()
   {
      header(1, 1);
      u8(2);
      u8(2);
      none();
      none();
      // Palette 1 is palette 0 with the colours swapped; building it with 0 as the last argument
      // shares palette 0's images, so with palette 1 current the first pixel still reads red.
      Sprite s = palettes(false, new int[] { 4 }, new int[][] { { RED, WHITE }, { WHITE, RED } });
      s.buildImages(0, 0, -1, -1);
      s.buildImages(1, 0, -1, 0);
      s.setCurrentPalette(1);
      assertEquals(RED, pixel(s, 0, 0, 0));
   }

   private static void chunk(DataOutputStream png, String type, byte[] data) throws Exception
   {
      // A PNG chunk is its data length, type, data and a CRC32 over type and data together.
      CRC32 crc = new CRC32();
      crc.update(type.getBytes("US-ASCII"));
      crc.update(data);
      png.writeInt(data.length);
      png.writeBytes(type);
      png.write(data);
      png.writeInt((int) crc.getValue());
   }

   @Test
   public void everyColourOfAnEmbeddedImageIsTinted() throws Exception
   {
      // A 2x1 image of 8-bit palette indices 0 and 1, its PLTE chunk right after IHDR
      byte[] plte = { (byte) 0xFF, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
      byte[] trns = { (byte) 0xFF, (byte) 0xFF };
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream png = new DataOutputStream(bytes);
      png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
      // The header gives width 2, height 1, 8-bit depth and colour type 3, indexed; the deflated
      // data is one scanline with filter byte 0 and then indices 0 and 1.
      chunk(png, "IHDR", new byte[] { 0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0 });
      chunk(png, "PLTE", plte);
      chunk(png, "tRNS", trns);
      ByteArrayOutputStream pixels = new ByteArrayOutputStream();
      DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
      deflater.write(new byte[] { 0, 0, 1 });
      deflater.close();
      chunk(png, "IDAT", pixels.toByteArray());
      chunk(png, "IEND", new byte[0]);
      byte[] image = bytes.toByteArray();

      header(0x20000003, 1);
      u8(0);
      u8(0);
      u8(2);
      u8(1);
      none();
      none();
      u16(image.length);
      out.write(image);
      u8(1);
      u8(2);
      // The palette block: the PLTE chunk's colours and checksum, then the tRNS chunk's
      out.write(image, 41, plte.length + 4);
      out.write(image, 41 + plte.length + 4 + 8, trns.length + 4);
      Sprite s = load(true);
      Sprite.altPalette = true;
      // With altPalette on, both colours of the embedded image must come out tinted.
      assertEquals(tint(RED), pixel(s, 0, 0, 0));
      assertEquals(tint(WHITE), pixel(s, 0, 1, 0));
   }

   @Test
   public void text50LinesLongIsLaidOutToItsLastLine()
   {
      // One 8-pixel glyph: a rectangle frame in one cell, which anchors 0 and 1 both draw
      header(1, 1);
      u8(0xFE);
      u16(RED);
      u16(RED >>> 16);
      u8(8);
      u8(8);
      u16(1);
      u16(0);
      u16(0);
      u16(2);
      for (int i = 0; i < 2; i++)
      {
         u16(1);
         u16(0);
      }
      u16(0);
      u16(0x808);
      u16(0);
      u16(0x808);
      none();
      Sprite s = palettes(false, new int[] { 0 }, new int[][] { { RED } });
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < 49; i++)
      {
         text.append("a\n");
      }
      // Forty-nine "a" lines and a last line of ten glyphs are laid out with 40, 0 and 50; entry
      // 48 of the static lineStarts must then hold 2.
      s.layoutText(text.append("aaaaaaaaaa").toString(), 40, 0, 50);
      assertEquals(2, Sprite.lineStarts[48]);
   }
}
