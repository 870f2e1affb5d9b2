/*
 * Build tool, not game code: writes every resource file into src/main/resources. Run it from the
 * project root with "java tools/GenResources.java" (JDK 17). It writes the splash sheet /v, the
 * promo data /dataIGP, the bitmap fonts /font.bin, the string table /text, the sprites /sN and
 * (writeMaps) the maps. All art is placeholder: sprites are built from the sprite format's own
 * filled and outlined rectangle elements, images are flat-colour PNGs. Formats: see
 * Sprite.load, BitmapFont.findFont and LoadingScreen.loadData.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class GenResources {
   static final Path OUT_DIR = Paths.get("src/main/resources");

   public static void main(String[] args) throws IOException {
      System.setProperty("java.awt.headless", "true");
      Files.createDirectories(OUT_DIR);
      writeSplash();
      writePromo();
      writeFonts();
      writeText();
      writeSprites();
      writeMaps();
   }

   // ---------------------------------------------------------------------------------------------
   // Helpers (reusable by the map code)

   /**
    * Byte buffer with writers that return this, so calls chain. u16/u32 are little-endian (the
    * layout of the sprites, /font.bin and /dataIGP); be16/be32 are big-endian, what
    * DataInputStream.readShort/readInt read (the maps).
    */
   static class Out extends ByteArrayOutputStream {
      Out u8(int v) {
         write(v);
         return this;
      }

      Out u16(int v) {
         return u8(v).u8(v >> 8);
      }

      Out u32(int v) {
         return u16(v).u16(v >>> 16);
      }

      Out be16(int v) {
         return u8(v >> 8).u8(v);
      }

      Out be32(int v) {
         return be16(v >>> 16).be16(v);
      }

      Out bytes(byte[] b) {
         write(b, 0, b.length);
         return this;
      }

      /** A u16 little-endian length followed by the bytes. */
      Out field(byte[] b) {
         return u16(b.length).bytes(b);
      }

      void save(String name) throws IOException {
         GenResources.save(name, toByteArray());
      }
   }

   static void save(String name, byte[] data) throws IOException {
      Files.write(OUT_DIR.resolve(name), data);
      System.out.println(String.format("%-10s %7d bytes", "/" + name, data.length));
   }

   /** A w x h PNG in one flat colour (0xRRGGBB). */
   static byte[] png(int w, int h, int rgb) throws IOException {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            img.setRGB(x, y, rgb);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
   }

   /** Screen offset of radius r along angle deg (0 = east, counter-clockwise, y grows down). */
   static int dx(double deg, double r) {
      return (int) Math.round(r * Math.cos(Math.toRadians(deg)));
   }

   static int dy(double deg, double r) {
      return (int) Math.round(-r * Math.sin(Math.toRadians(deg)));
   }

   static int darker(int argb) {
      return 0xFF000000 | (argb >> 1 & 0x7F7F7F);
   }

   /**
    * Builds one sprite in the layout Sprite.load reads (flags 1: frame table, palette mode, 0x8888
    * palettes, RAW pixels). Elements are rectangles (index = frame index), anchors are pictures
    * made of parts (an element or a nested anchor at an offset), sequences list anchors with a
    * duration in ticks. Identical elements and anchors are shared; anchor bounds are computed.
    */
   static class Spr {
      final List<int[]> elements = new ArrayList<>(); // {0xFE filled / 0xFF outlined, argb, w, h}
      final List<int[]> cells = new ArrayList<>();    // {index, x, y, flags (0x10 = nested anchor)}
      final List<int[]> anchors = new ArrayList<>();  // {cellCount, firstCell, x, y, w, h}
      final List<int[]> entries = new ArrayList<>();  // {anchor, duration}
      final List<int[]> seqs = new ArrayList<>();     // {length, firstEntry}
      final List<int[]> palettes = new ArrayList<>();
      final Map<String, Integer> elementIds = new HashMap<>();
      final Map<String, Integer> anchorIds = new HashMap<>();

      int element(int type, int argb, int w, int h) {
         if (w < 0 || h < 0 || w > 255 || h > 255) {
            throw new IllegalArgumentException("rectangle size " + w + "x" + h); // one byte each
         }
         String key = type + ":" + argb + ":" + w + ":" + h;
         Integer id = elementIds.get(key);
         if (id == null) {
            id = elements.size();
            elements.add(new int[] { type, argb, w, h });
            elementIds.put(key, id);
         }
         return id;
      }

      /** Adds unused 1x1 elements until there are n, so the next new element gets index n. */
      void padElements(int n) {
         while (elements.size() < n) {
            element(0xFE, 0xFF000000 | elements.size(), 1, 1);
         }
      }

      /** Part: filled rectangle with its top-left corner at (x, y). */
      int[] box(int argb, int x, int y, int w, int h) {
         return new int[] { element(0xFE, 0xFF000000 | argb, w, h), x, y, 0 };
      }

      /** Part: filled rectangle centred on (cx, cy). */
      int[] centred(int argb, int cx, int cy, int w, int h) {
         return box(argb, cx - w / 2, cy - h / 2, w, h);
      }

      /** Part: outlined rectangle covering w x h pixels (drawRect paints one more than its size). */
      int[] frame(int argb, int x, int y, int w, int h) {
         return new int[] { element(0xFF, 0xFF000000 | argb, w - 1, h - 1), x, y, 0 };
      }

      /** Part: another anchor drawn at offset (x, y). */
      int[] sub(int anchor, int x, int y) {
         return new int[] { anchor, x, y, 0x10 };
      }

      /** Left, top, right, bottom of a part relative to its anchor, or null if it covers nothing. */
      int[] extent(int[] p) {
         if ((p[3] & 0x10) != 0) {
            int[] a = anchors.get(p[0]);
            if (a[0] == 0) {
               return null;
            }
            return new int[] { p[1] + a[2], p[2] + a[3], p[1] + a[2] + a[4], p[2] + a[3] + a[5] };
         }
         int[] e = elements.get(p[0]);
         int grow = e[0] == 0xFF ? 1 : 0;
         return new int[] { p[1], p[2], p[1] + e[2] + grow, p[2] + e[3] + grow };
      }

      /** An anchor made of the parts, drawn in order; reuses an identical earlier anchor. */
      int anchor(int[]... parts) {
         return anchor(Arrays.asList(parts));
      }

      int anchor(List<int[]> parts) {
         StringBuilder key = new StringBuilder();
         for (int[] p : parts) {
            key.append(Arrays.toString(p));
         }
         Integer id = anchorIds.get(key.toString());
         if (id == null) {
            id = newAnchor(parts);
            anchorIds.put(key.toString(), id);
         }
         return id;
      }

      /** A new anchor at index n exactly; the indices before it are filled with empty anchors. */
      int anchorAt(int n, int[]... parts) {
         if (anchors.size() > n) {
            throw new IllegalStateException("anchor " + n + " already used");
         }
         while (anchors.size() < n) {
            newAnchor(List.of());
         }
         return newAnchor(Arrays.asList(parts));
      }

      int newAnchor(List<int[]> parts) {
         int[] b = null;
         for (int[] p : parts) {
            int[] e = extent(p);
            if (e != null) {
               b = b == null ? e : new int[] { Math.min(b[0], e[0]), Math.min(b[1], e[1]),
                     Math.max(b[2], e[2]), Math.max(b[3], e[3]) };
            }
         }
         if (b == null) {
            b = new int[4];
         }
         if (parts.size() > 255 || b[0] < -128 || b[1] < -128 || b[0] > 127 || b[1] > 127
               || b[2] - b[0] > 255 || b[3] - b[1] > 255) {
            throw new IllegalArgumentException("anchor out of range " + Arrays.toString(b));
         }
         anchors.add(new int[] { parts.size(), cells.size(), b[0], b[1], b[2] - b[0], b[3] - b[1] });
         for (int[] p : parts) {
            if (p[0] > 1023 || p[1] < -128 || p[1] > 127 || p[2] < -128 || p[2] > 127) {
               throw new IllegalArgumentException("cell offset out of range " + Arrays.toString(p));
            }
            cells.add(p);
         }
         return anchors.size() - 1;
      }

      /** A sequence showing the anchors in turn, each for duration ticks; returns its index. */
      int seq(int duration, int... anchorList) {
         if (anchorList.length == 0 || anchorList.length > 255 || duration < 1 || duration > 255) {
            throw new IllegalArgumentException("sequence length or duration out of range");
         }
         seqs.add(new int[] { anchorList.length, entries.size() });
         for (int a : anchorList) {
            entries.add(new int[] { a, duration });
         }
         return seqs.size() - 1;
      }

      /** Checks that the next sequence gets index n (sequence numbers are fixed by Unit). */
      void expectSeq(int n) {
         if (seqs.size() != n) {
            throw new IllegalStateException("next sequence is " + seqs.size() + ", expected " + n);
         }
      }

      void palette(int... argb) {
         if (!palettes.isEmpty() && palettes.get(0).length != argb.length) {
            throw new IllegalArgumentException("all palettes need the same size");
         }
         palettes.add(argb);
      }

      byte[] bytes() {
         if (palettes.isEmpty()) {
            palette(0xFF000000); // rectangles ignore it, but palette mode needs one
         }
         Out o = new Out();
         o.u16(0).u32(1).u16(elements.size());
         for (int[] e : elements) {
            o.u8(e[0]).u32(e[1]).u8(e[2]).u8(e[3]);
         }
         o.u16(cells.size());
         for (int[] c : cells) {
            o.u8(c[0]).u8(c[1]).u8(c[2]).u8(c[3] | (c[0] >> 8) << 6);
         }
         o.u16(anchors.size());
         for (int[] a : anchors) {
            o.u8(a[0]).u8(0).u16(a[1]);
         }
         for (int[] a : anchors) {
            o.u8(a[2]).u8(a[3]).u8(a[4]).u8(a[5]);
         }
         o.u16(entries.size());
         for (int[] e : entries) {
            o.u8(e[0]).u8(e[1]).u8(0).u8(0).u8((e[0] >> 8) << 6);
         }
         o.u16(seqs.size());
         for (int[] q : seqs) {
            o.u8(q[0]).u8(0).u16(q[1]);
         }
         o.u16(0x8888).u8(palettes.size()).u8(palettes.get(0).length);
         for (int[] p : palettes) {
            for (int c : p) {
               o.u32(c);
            }
         }
         o.u16(0x5602);
         for (int i = 0; i < elements.size(); i++) {
            o.u16(0); // one pixel block per element; rectangles have none
         }
         return o.toByteArray();
      }

      void save(String name) throws IOException {
         GenResources.save(name, bytes());
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Maps

   /**
    * MAPS: /m0 (city), /m1 (race), /m2 (intro scene), read by GameEngine.loadMap with
    * DataInputStream (big-endian). Tiles are 288 px (12 cells of 24 px), at least the size of the
    * view, so the four tiles under its corners hold everything on screen. A map is drawn as rows
    * of characters, one a tile: B block, P park, - road west-east, | road north-south, + crossing.
    * Roads are 96 px wide (cells 4-7) with grass verges and 48-px sidewalks at the tile edges;
    * every crossing gets one lane node (gridData) linked to the next crossing in each direction.
    */
   static final int STEP = 288;
   static final String TILE_CHARS = "B-|+P";
   // Road points per tile type, 4 corner nodes (0 top-left, 1 top-right, 2 bottom-left,
   // 3 bottom-right); each row: x, y, link E, link N, link W, link S (-1 none), exit mask.
   static final int[][][] POINTS = {
      { { 24, 24, 1, -1, -1, 2, 15 }, { 264, 24, -1, -1, 0, 3, 15 }, { 24, 264, 3, 0, -1, -1, 15 }, { 264, 264, -1, 1, 2, -1, 15 } },
      { { 24, 24, 1, -1, -1, -1, 7 }, { 264, 24, -1, -1, 0, -1, 7 }, { 24, 264, 3, -1, -1, -1, 13 }, { 264, 264, -1, -1, 2, -1, 13 } },
      { { 24, 24, -1, -1, -1, 2, 14 }, { 264, 24, -1, -1, -1, 3, 11 }, { 24, 264, -1, 0, -1, -1, 14 }, { 264, 264, -1, 1, -1, -1, 11 } },
      { { 24, 24, 1, -1, -1, 2, 15 }, { 264, 24, -1, -1, 0, 3, 15 }, { 24, 264, 3, 0, -1, -1, 15 }, { 264, 264, -1, 1, 2, -1, 15 } },
      { { 24, 24, 1, -1, -1, 2, 15 }, { 264, 24, -1, -1, 0, 3, 15 }, { 24, 264, 3, 0, -1, -1, 15 }, { 264, 264, -1, 1, 2, -1, 15 } },
   };
   // Tile objects of the park: x, y, sprites[13] sequence, owner (0 = every tile of the type), solid.
   static final int[] PARK_OBJECTS = { 84, 204, 1, 0, 1, 204, 84, 1, 0, 1, 204, 204, 0, 0, 1, 84, 84, 3, 0, 0 };
   // Lane offsets in 24-px units biased by 128, per side of approach: east side x+2 y-1, west
   // side x-2 y+1 (drive on the right), north side x-1 y-2, south side x+1 y+2.
   static final int LANES_EW = 130 << 24 | 127 << 16 | 126 << 8 | 129;
   static final int LANES_NS = 127 << 24 | 126 << 16 | 129 << 8 | 130;

   /**
    * Collision code of cell (row, col) of a tile type: 2 building, 1 sidewalk, 3 grass, 0 road.
    */
   static int cell(int type, int row, int col) {
      boolean edge = row < 2 || row > 9 || col < 2 || col > 9;
      boolean roadRow = row >= 4 && row <= 7, roadCol = col >= 4 && col <= 7;
      switch (type) {
      case 0:
         return edge ? 1 : 2;
      case 1:
         return roadRow ? 0 : row < 2 || row > 9 ? 1 : 3;
      case 2:
         return roadCol ? 0 : col < 2 || col > 9 ? 1 : 3;
      case 3:
         return roadRow || roadCol ? 0 : edge ? 1 : 3;
      default:
         return edge ? 1 : 3;
      }
   }

   /** One map: rows of tile characters, switches, and the parts that differ between maps. */
   static class MapDef {
      String[] rows;
      int multi, auto, night, lights, flags;
      int[][] extraNodes = {};      // row, col, x, y: a lane node with no links (route points)
      short[][] zones = {};         // zoneData row 0: 6 shorts per entry
      byte[][] scripts = {};
      byte[][] routes = {};
      int[][] entries = {};         // row, col, x, y, destination (map | entry << 8), facing
      int[] missions = {};          // 10 shorts per mission slot
      int[][] spawns = {};          // kind, row, col, x, y, facing, variant, flags, a, b, c, d
   }

   /** A zone entry: type (action | argument << 4), a w x h ring centred on the zone unit. */
   static short[] zoneEntry(int type, int w, int h) {
      return new short[] { 0, 0, 0, (short) type, (short) ((-h / 2) << 8 | (-w / 2) & 0xff), (short) (h << 8 | w) };
   }

   static void writeMap(int index, MapDef m) throws IOException {
      int w = m.rows[0].length(), h = m.rows.length;
      Out o = new Out();
      o.be16(w).be16(h).be16(STEP);
      o.u8(m.multi).u8(m.auto).u8(m.night).u8(m.lights).be32(m.flags);
      for (String row : m.rows) {
         for (char c : row.toCharArray()) {
            o.u8(TILE_CHARS.indexOf(c));
         }
      }
      o.u8(TILE_CHARS.length());
      for (int t = 0; t < TILE_CHARS.length(); t++) {
         for (int i = 0; i < 144; i++) {
            o.u8(cell(t, i / 12, i % 12));
         }
      }
      for (int[][] points : POINTS) {
         o.be16(points.length * 5);
         for (int[] p : points) {
            o.be16(p[0]).be16(p[1]).be16((p[2] & 0xff) | (p[3] & 0xff) << 8).be16((p[4] & 0xff) | (p[5] & 0xff) << 8).be16(p[6]);
         }
      }
      for (int t = 0; t < TILE_CHARS.length(); t++) {
         int[] objects = t == 4 ? PARK_OBJECTS : new int[0];
         o.be16(objects.length);
         for (int v : objects) {
            o.be16(v);
         }
      }
      // Lane nodes: crossings link to the next crossing in each direction.
      int[] dr = { 0, -1, 0, 1 }, dc = { 1, 0, -1, 0 };
      for (int r = 0; r < h; r++) {
         for (int c = 0; c < w; c++) {
            List<int[]> nodes = new ArrayList<>();
            if (m.rows[r].charAt(c) == '+') {
               int exits = 0;
               int[] links = new int[4];
               for (int d = 0; d < 4; d++) {
                  links[d] = 0xFFFF;
                  int rr = r + dr[d], cc = c + dc[d];
                  while (rr >= 0 && rr < h && cc >= 0 && cc < w && "-|".indexOf(m.rows[rr].charAt(cc)) >= 0) {
                     rr += dr[d];
                     cc += dc[d];
                  }
                  if ((rr != r + dr[d] || cc != c + dc[d]) && rr >= 0 && rr < h && cc >= 0 && cc < w && m.rows[rr].charAt(cc) == '+') {
                     links[d] = (rr * w + cc) << 8;
                     exits |= 1 << (d << 1);
                  }
               }
               nodes.add(new int[] { c * STEP + STEP / 2, r * STEP + STEP / 2, exits, LANES_EW, LANES_NS, links[0] << 16 | links[1], links[2] << 16 | links[3] });
            }
            for (int[] extra : m.extraNodes) {
               if (extra[0] == r && extra[1] == c) {
                  nodes.add(new int[] { c * STEP + extra[2], r * STEP + extra[3], 0, LANES_EW, LANES_NS, -1, -1 });
               }
            }
            o.be16(nodes.size() * 7);
            for (int[] n : nodes) {
               for (int v : n) {
                  o.be32(v);
               }
            }
         }
      }
      o.be16(1).be16(m.zones.length * 6);
      for (short[] z : m.zones) {
         for (short v : z) {
            o.be16(v);
         }
      }
      o.be16(m.scripts.length);
      for (byte[] s : m.scripts) {
         o.be16(s.length).bytes(s);
      }
      o.be16(m.routes.length);
      for (byte[] s : m.routes) {
         o.be16(s.length).bytes(s);
      }
      o.be16(m.entries.length * 5);
      for (int[] e : m.entries) {
         o.be32(e[1] * STEP + e[2]).be32(e[0] * STEP + e[3]).be32(e[4]).be32(e[5]).be32(0);
      }
      o.be16(m.missions.length / 10);
      for (int v : m.missions) {
         o.be16(v);
      }
      o.be16(m.spawns.length);
      for (int[] s : m.spawns) {
         o.u8(s[0]).be16(s[2] * STEP + s[3]).be16(s[1] * STEP + s[4]).u8(s[5]).u8(s[6]).be32(s[7]).be16(s[8]).be16(s[9]).be16(s[10]).be16(s[11]);
      }
      o.save("m" + index);
   }

   /** Route and script bytes: entries of a length byte followed by that many bytes. */
   static byte[] entries(int... values) {
      byte[] b = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         b[i] = (byte) values[i];
      }
      return b;
   }

   static void writeMaps() throws IOException {
      // Spawn kinds: 5 is a parked car, 6 a car under AI (a skin, b/c the lane tile and node it
      // heads for, d its route), 8 a pedestrian (a weapon, b carried item, c id, d script), 10 a
      // zone (a zoneData row, b entry), 2 a drop (a item, b amount). The player comes from the
      // entries. Positions are a tile (row, col) and a point inside it.
      MapDef city = new MapDef();
      city.rows = new String[] {
         "B|B|P|B",
         "-+-+-+-",
         "B|P|B|B",
         "-+-+-+-",
         "B|B|B|B",
         "-+-+-+-",
         "P|B|B|B",
      };
      city.lights = 1;
      city.zones = new short[][] { zoneEntry(0x01, 64, 64), zoneEntry(0x02, 48, 48) };
      // Script 0: walk to the corner, wait for the light and a moment, shoot unit 70, again.
      city.scripts = new byte[][] { entries(3, 3, 2, 18, 2, 5, 0, 2, 4, 2, 2, 8, 70, 2, 6, 1) };
      city.entries = new int[][] { { 2, 2, 144, 144, 1, 4 }, { 3, 5, 160, 120, 0, 8 } };
      // Slot 0: reach the goal zone; slot 1: take out unit 60.
      city.missions = new int[] { 50, 500, 7, -1, 0, -1, 0, 0, 0, 0, 51, 800, 13, 60, 0, -1, 0, 0, 0, 0 };
      city.spawns = new int[][] {
         { 6, 1, 2, 144, 168, 0, 1, 0, 1, 10, 0, -1 },
         { 6, 3, 4, 144, 120, 8, 2, 0, 2, 24, 0, -1 },
         { 6, 2, 5, 120, 144, 12, 3, 0, 3, 26, 0, -1 },
         { 6, 4, 1, 168, 144, 4, 0, 0x20, 0, 22, 0, -1 },
         { 6, 4, 3, 168, 144, 4, 0, 0x20, 0, 24, 0, -1 },
         { 5, 2, 3, 180, 150, 4, 1, 0, 1, 0, 0, -1 },
         { 8, 0, 0, 264, 264, 12, 0, 0, 0, 6, -1, -1 },
         { 8, 2, 4, 264, 24, 0, 2, 0, 0, -1, -1, -1 },
         { 8, 4, 2, 264, 24, 12, 3, 0, 2, 2, -1, -1 },
         { 8, 4, 4, 264, 264, 8, 0, 0, 0, 9, -1, -1 },
         { 8, 6, 0, 24, 24, 0, 2, 0, 0, 8, -1, -1 },
         { 8, 0, 4, 24, 264, 12, 1, 0x20, 2, -1, -1, -1 },
         { 8, 4, 0, 264, 24, 0, 1, 0x20, 2, -1, -1, -1 },
         { 8, 2, 2, 184, 120, 8, 2, 0x800000, 2, -1, -1, -1 },
         { 8, 2, 0, 264, 24, 12, 3, 0x20000, 0, -1, 50, -1 },
         { 8, 0, 6, 24, 264, 12, 2, 0x20000, 0, -1, 51, -1 },
         { 8, 6, 4, 24, 24, 0, 1, 0x800, 2, 6, 60, -1 },
         { 8, 2, 4, 24, 24, 12, 3, 0, 2, -1, 40, 0 },
         { 8, 2, 4, 264, 264, 8, 0, 0, 0, 6, 70, -1 },
         { 2, 2, 2, 40, 264, 0, 0, 0, 6, 200, 0, 0 },
         { 2, 2, 2, 264, 24, 0, 0, 0, 9, 1, 0, 0 },
         { 2, 2, 2, 24, 24, 0, 0, 0, 3, 2, 0, 0 },
         { 2, 6, 0, 264, 144, 0, 0, 0, 8, 1, 0, 0 },
         { 2, 2, 2, 144, 40, 0, 0, 0, 4, 2, 0, 0 }, // weapons 4 and 5, north and west of the start
         { 2, 2, 2, 40, 144, 0, 0, 0, 5, 2, 0, 0 },
         { 10, 3, 6, 180, 144, 0, 0, 0, 0, 0, 0, 0 },
         { 10, 6, 0, 144, 144, 0, 0, 0, 0, 1, 0, 0 },
      };
      writeMap(0, city);

      MapDef race = new MapDef();
      race.rows = new String[] {
         "BBBBBBB",
         "B+---+B",
         "B|BBB|B",
         "B|BPB+-",
         "B|BBB|B",
         "B+---+B",
         "BBBBBBB",
      };
      race.multi = 1;
      race.night = 1;
      // Start nodes of the three racers on the top straight, then the corners; the finish is
      // the first start node again.
      race.extraNodes = new int[][] { { 1, 2, 144, 144 }, { 1, 3, 144, 144 }, { 1, 4, 144, 144 } };
      byte[] corners = entries(2, 0, 12, 2, 0, 40, 2, 0, 36, 2, 0, 8, 2, 0, 9);
      race.routes = new byte[3][];
      for (int i = 0; i < 3; i++) {
         race.routes[i] = new byte[3 + corners.length];
         race.routes[i][0] = 2;
         race.routes[i][2] = (byte) (9 + i);
         System.arraycopy(corners, 0, race.routes[i], 3, corners.length);
      }
      race.zones = new short[][] { zoneEntry(0x01, 64, 64) };
      race.entries = new int[][] { { 1, 1, 200, 168, 1 << 8, 0 } };
      race.spawns = new int[][] {
         { 6, 1, 2, 144, 168, 0, 1, 0, 1, 9, 0, 0 },
         { 6, 1, 3, 144, 168, 0, 2, 0, 2, 10, 0, 1 },
         { 6, 1, 4, 144, 168, 0, 3, 0, 3, 11, 0, 2 },
         { 5, 1, 1, 230, 84, 0, 3, 0, 3, 0, 0, -1 }, // on the verge beside the entry, for a player on foot
         { 10, 3, 6, 180, 144, 0, 0, 0, 0, 0, 0, 0 },
      };
      writeMap(1, race);

      MapDef intro = new MapDef();
      intro.rows = new String[] {
         "BB|BB",
         "BB|BB",
         "--+--",
         "BB|BB",
         "BB|BB",
      };
      intro.auto = 1;
      intro.lights = 1;
      intro.scripts = new byte[][] {
         // 0: the lead walks to the corner, waits for the light, crosses and ends the scene.
         entries(3, 3, 1, 6, 3, 3, 3, 6, 2, 5, 0, 3, 3, 2, 8, 2, 4, 2, 2, 7, 0),
         // 1: a gunman waits, then shoots unit 3 twice.
         entries(2, 4, 3, 2, 8, 3, 2, 4, 1, 2, 8, 3, 2, 4, 30),
         // 2: the victim waits and falls.
         entries(2, 4, 8, 2, 9, 0),
      };
      // The car drives over the crossing to the map position of cell (45, 30), east of it.
      intro.routes = new byte[][] { entries(2, 0, 12, 2, -30, -45) };
      intro.entries = new int[][] { { 1, 2, 30, 144, 0, 12 } };
      intro.spawns = new int[][] {
         { 8, 1, 1, 24, 24, 0, 2, 0x1800, 0, -1, 1, 0 },
         // The gunman and his victim stand on the sidewalk across from the lead's walk east, so
         // the camera has them while he shoots.
         { 8, 0, 1, 152, 264, 0, 1, 0, 2, -1, 2, 1 },
         { 8, 0, 1, 212, 264, 8, 0, 0, 0, -1, 3, 2 },
         { 6, 2, 1, 120, 168, 0, 1, 0, 1, 12, 0, 0 },
      };
      writeMap(2, intro);
   }

   // ---------------------------------------------------------------------------------------------
   // Splash sheet, promo data, string table

   static void writeSplash() throws IOException {
      save("v", png(240, 320, 0x000000)); // at least 208 x 306 (SplashAnimation's frame rects)
   }

   static final String[] PROMO_LABELS = {
      "More games", "Top games", "New games",    // captions of items 0..2
      "Get more games", "Visit the shop",        // item 3, upper and lower text
      "Press 5 to visit",                        // item 3 blinking box
      "Press 5 to open",                         // items 0..2 blinking box
   };
   static final int[] PROMO_ICONS = { 0xFFFFFF, 0xC0C0C0, 0xFFFFFF, 0xC0C0C0, 0xC04040, 0x40C040, 0x2060C0 };
   static final int[] PROMO_PICTURES = { 0x3060A0, 0x30A060, 0xA06030, 0xA03060 };

   static void writePromo() throws IOException {
      Out o = new Out();
      for (String label : PROMO_LABELS) {
         o.field(label.getBytes(StandardCharsets.UTF_8));
      }
      for (int i = 1; i <= 4; i++) {
         o.field(("http://localhost/" + i).getBytes(StandardCharsets.UTF_8));
      }
      for (int rgb : PROMO_ICONS) {
         o.field(png(16, 16, rgb));
      }
      for (int rgb : PROMO_PICTURES) {
         o.field(png(120, 90, rgb));
      }
      o.save("dataIGP");
   }

   /** Text id (= line number of /text) and string; every other line is empty. */
   static final Object[][] TEXT = {
      { 0, "WASTED" },
      { 1, "BUSTED" },
      { 2, "New mission" },
      { 3, "Mission complete" },
      { 4, "Mission failed" },
      { 5, "Race won" },
      { 6, "Race over: place " },
      { 7, "Get to the marked place" },
      { 8, "Race! Reach the finish first" },
      { 9, "Wanted level cleared" },
      { 10, "Health" },
      { 11, "Cash" },
      { 13, "Take out the marked man" },
      { 60, "No ammo" },
      { 156, "Police car" },  // vehicle names: 156 + vehicle type
      { 157, "Sedan" },
      { 158, "Taxi" },
      { 159, "Sports car" },
      { 160, "Truck" },
      { 161, "Van" },
      { 162, "Pickup" },
      { 163, "Police van" },
   };

   static void writeText() throws IOException {
      int lines = 0;
      for (Object[] t : TEXT) {
         lines = Math.max(lines, (Integer) t[0] + 1);
      }
      String[] text = new String[lines];
      Arrays.fill(text, "");
      for (Object[] t : TEXT) {
         text[(Integer) t[0]] = (String) t[1];
      }
      save("text", (String.join("\n", text) + "\n").getBytes(StandardCharsets.UTF_8));
   }

   // ---------------------------------------------------------------------------------------------
   // Fonts

   static int maxGlyphSize;

   /** /font.bin: font 12 (promo screen) and font 15 (HUD), ASCII 32..126 with a 1-pixel outline. */
   static void writeFonts() throws IOException {
      byte[] promo = fontRecord(12, 10);
      byte[] hud = fontRecord(15, 9);
      new Out().u8(0xBF).u16(2).u16(maxGlyphSize).bytes(promo).bytes(hud).save("font.bin");
   }

   /** One font record; glyph pixels: 2 = text colour, 1 = outline, 0 = transparent. */
   static byte[] fontRecord(int id, int pointSize) {
      Font awtFont = new Font(Font.SANS_SERIF, Font.BOLD, pointSize);
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      FontMetrics fm = probe.createGraphics().getFontMetrics(awtFont);
      int baseline = fm.getAscent() + 1; // baseline row inside the glyph cell, below the outline
      int cellH = fm.getAscent() + fm.getDescent() + 2;
      Out table = new Out();
      Out pool = new Out();
      int ascent = 0;
      int descent = 0;
      for (char c = 32; c <= 126; c++) {
         int advance = fm.charWidth(c);
         int cellW = advance + 4;
         BufferedImage img = new BufferedImage(cellW, cellH, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = img.createGraphics();
         g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
         g.setFont(awtFont);
         g.setColor(java.awt.Color.WHITE);
         g.drawString(String.valueOf(c), 1, baseline);
         int[][] px = new int[cellH][cellW];
         for (int y = 0; y < cellH; y++) {
            for (int x = 0; x < cellW; x++) {
               if ((img.getRGB(x, y) >>> 24) >= 128) {
                  px[y][x] = 2;
               }
            }
         }
         // Outline: every empty pixel next to a text pixel (8 neighbours).
         int top = cellH;
         int bottom = -1;
         int right = -1;
         for (int y = 0; y < cellH; y++) {
            for (int x = 0; x < cellW; x++) {
               for (int n = 0; n < 9 && px[y][x] == 0; n++) {
                  int ny = y + n / 3 - 1;
                  int nx = x + n % 3 - 1;
                  if (ny >= 0 && ny < cellH && nx >= 0 && nx < cellW && px[ny][nx] == 2) {
                     px[y][x] = 1;
                  }
               }
               if (px[y][x] == 1 || px[y][x] == 2) {
                  top = Math.min(top, y);
                  bottom = Math.max(bottom, y);
                  right = Math.max(right, x);
               }
            }
         }
         int w = Math.max(advance, right + 1); // the width is also the pen advance
         if (bottom < 0) {
            top = baseline - 1; // blank glyph (space): one transparent row
            bottom = top;
         }
         int h = bottom - top + 1;
         ascent = Math.max(ascent, baseline - top);
         descent = Math.max(descent, bottom + 1 - baseline);
         maxGlyphSize = Math.max(maxGlyphSize, w * h);
         table.u16(c).u8(baseline - top).u32(pool.size()).u16(w).u16(h);
         // 2 bits a pixel, 4 pixels a byte, lowest bits first, rows packed back to back.
         int packed = 0;
         for (int i = 0; i < w * h; i++) {
            packed |= px[top + i / w][i % w] << (i % 4 * 2);
            if (i % 4 == 3 || i == w * h - 1) {
               pool.u8(packed);
               packed = 0;
            }
         }
      }
      Out record = new Out();
      record.u16(id).u16(126 - 32 + 1).u8(ascent).u8(descent).u8(fm.charWidth(' ')); // space = its glyph width
      return record.bytes(table.toByteArray()).u32(pool.size()).bytes(pool.toByteArray()).toByteArray();
   }

   // ---------------------------------------------------------------------------------------------
   // Sprites

   static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFE000, RED = 0xFFE02020;
   static final int GREEN = 0xFF20C040, ORANGE = 0xFFFF8000, FLASH = 0xFFFFF060, DARK_GREY = 0xFF404040;
   static final int PALE = 0xFFFFFFC0;

   static void writeSprites() throws IOException {
      hudSprite().save("s0");
      iconSprite().save("s1");
      walkerSprite().save("s2");
      vehicleSprite().save("s3");
      tileObjectSprite().save("s13");
      dropSprite().save("s14");
      bloodSprite().save("s19");
      explosionSprite().save("s20");
      dustSprite().save("s21");
      lightBarSprite().save("s23");
      badgeSprite().save("s24");
      overlaySprite().save("s25");
   }

   /** s0: text sprite for the HUD font; palette p = outline, text colour (\p in text selects it). */
   static Spr hudSprite() {
      Spr s = new Spr();
      s.seq(1, s.anchor(s.box(BLACK, 0, 0, 1, 1)));
      s.palette(BLACK, WHITE, WHITE);
      s.palette(BLACK, YELLOW, YELLOW);
      s.palette(BLACK, RED, RED);
      s.palette(BLACK, GREEN, GREEN);
      return s;
   }

   /** s1: 0 pulsing marker, 1..4 zone icons, 5 "!" standing on the point. */
   static Spr iconSprite() {
      Spr s = new Spr();
      int[] pulse = new int[4];
      for (int i = 0; i < 4; i++) {
         int r = new int[] { 3, 5, 7, 5 }[i];
         pulse[i] = s.anchor(s.frame(YELLOW, -r, -r, 2 * r + 1, 2 * r + 1), s.centred(YELLOW, 0, 0, 3, 3));
      }
      s.seq(2, pulse);
      s.seq(1, s.anchor(s.centred(0x2060FF, 0, 3, 4, 8), s.centred(0x2060FF, 0, -1, 4, 2), // exit: arrow up
            s.centred(0x2060FF, 0, -3, 8, 2), s.centred(0x2060FF, 0, -5, 12, 2)));
      s.seq(1, s.anchor(s.centred(YELLOW, 0, 0, 14, 4), s.centred(YELLOW, 0, 0, 4, 14), // goal: star
            s.centred(YELLOW, 0, 0, 8, 8)));
      s.seq(1, s.anchor(s.frame(BLACK, -6, -6, 12, 12), s.centred(GREEN, 0, 0, 10, 10)));
      s.seq(1, s.anchor(s.frame(BLACK, -6, -6, 12, 12), s.centred(RED, 0, 0, 10, 10)));
      s.seq(1, s.anchor(s.frame(BLACK, -3, -17, 6, 12), s.box(YELLOW, -2, -16, 4, 10),
            s.frame(BLACK, -3, -5, 6, 6), s.box(YELLOW, -2, -4, 4, 4)));
      return s;
   }

   // Walkers: body 10x14 centred on the position, facing 0 E, 1 N, 2 W, 3 S.
   static final int[] FX = { 1, 0, -1, 0 }, FY = { 0, -1, 0, 1 };
   static final int BODY_STAND = 0, BODY_STEP_A = 1, BODY_STEP_B = 2, BODY_AIM = 3, BODY_FIRE = 4;
   static final int BODY_GHOST_A = 5, BODY_GHOST_B = 6, BODY_DOWN = 7;

   /**
    * One walker picture: the body, a head on the facing side (darker, or lighter on dark bodies),
    * and by kind a foot, a gun, a muzzle flash.
    */
   static int body(Spr s, int rgb, int dir, int kind) {
      int head = (rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF) > 200 ? darker(rgb) : 0xFFA0A0C0;
      int fx = FX[dir], fy = FY[dir];
      List<int[]> p = new ArrayList<>();
      if (kind == BODY_DOWN) {
         p.add(s.box(rgb, -7, -4, 14, 8));
         p.add(s.box(head, dir == 2 ? -7 : 3, -2, 4, 4));
         return s.anchor(p);
      }
      if (kind == BODY_GHOST_A || kind == BODY_GHOST_B) {
         p.add(s.frame(rgb, -5, -7, 10, 14));
      } else {
         p.add(s.box(rgb, -5, -7, 10, 14));
      }
      p.add(s.box(head, fx * 3 - 2, fy * 5 - 2, 4, 4));
      if (kind == BODY_STEP_A || kind == BODY_STEP_B || kind == BODY_GHOST_A || kind == BODY_GHOST_B) {
         int side = kind == BODY_STEP_A || kind == BODY_GHOST_A ? 3 : -3; // a foot behind, left or right
         p.add(s.box(head, -fx * 3 - fy * side - 1, -fy * 4 + fx * side - 1, 3, 3));
      }
      if (kind == BODY_AIM || kind == BODY_FIRE) {
         p.add(s.centred(DARK_GREY, fx * 3 - fy * 3, fy * 5 + fx * 3, 3, 3)); // gun in the right hand
      }
      if (kind == BODY_FIRE) {
         p.add(s.centred(FLASH, fx * 8 - fy * 3, fy * 10 + fx * 3, 4, 4));
      }
      return s.anchor(p);
   }

   /** Sequence for a walker pose: still kinds loop one picture; walking alternates two steps. */
   static void pose(Spr s, int rgb, int dir, int kind, int duration) {
      if (kind == BODY_STEP_A || kind == BODY_GHOST_A) {
         s.seq(duration, body(s, rgb, dir, kind), body(s, rgb, dir, kind + 1));
      } else {
         s.seq(duration, body(s, rgb, dir, kind));
      }
   }

   /** Aim/fire pairs: even offsets aim, odd offsets (the "firing" half of each pair) fire. */
   static int aimOrFire(int offset) {
      return offset % 2 == 0 ? BODY_AIM : BODY_FIRE;
   }

   /** Pedestrian pose k of 11 a direction: stand, two steps, aim/fire pairs, stand, down. */
   static void pedestrianPose(Spr s, int rgb, int dir, int k) {
      if (k == 1 || k == 2) {
         pose(s, rgb, dir, BODY_STEP_A, k == 1 ? 4 : 2);
      } else if (k >= 3 && k <= 8) {
         pose(s, rgb, dir, aimOrFire(k - 3), 3);
      } else {
         pose(s, rgb, dir, k == 10 ? BODY_DOWN : BODY_STAND, 1);
      }
   }

   /** s2: player walker 0..119, pedestrians 120..295, muzzle flashes at anchors 382..389. */
   static Spr walkerSprite() {
      Spr s = new Spr();
      int[] pedColours = { 0xFF2060E0, 0xFF102070, 0xFF20A030, 0xFF9030C0 };
      for (int dir = 0; dir < 4; dir++) { // player: 30 poses a direction
         for (int k = 0; k < 30; k++) {
            if (k == 1 || k == 2) {
               pose(s, ORANGE, dir, BODY_STEP_A, 3);
            } else if (k >= 3 && k <= 26) {
               pose(s, ORANGE, dir, aimOrFire(k - 3), 3);
            } else if (k == 27) {
               pose(s, ORANGE, dir, BODY_GHOST_A, 3);
            } else if (k == 29) {
               pose(s, ORANGE, dir, BODY_DOWN, 1);
            } else {
               pose(s, ORANGE, dir, BODY_STAND, 1);
            }
         }
      }
      s.expectSeq(120);
      for (int v = 0; v < 2; v++) { // pedestrian variants 0, 1: 11 poses a direction
         for (int dir = 0; dir < 4; dir++) {
            for (int k = 0; k < 11; k++) {
               pedestrianPose(s, pedColours[v], dir, k);
            }
         }
      }
      s.expectSeq(208);
      for (int v = 2; v < 4; v++) { // pedestrian variants 2, 3: 5 poses a direction
         for (int dir = 0; dir < 4; dir++) {
            for (int k = 0; k < 5; k++) {
               if (k == 1 || k == 2) {
                  pose(s, pedColours[v], dir, BODY_STEP_A, k == 1 ? 4 : 2);
               } else {
                  pose(s, pedColours[v], dir, k == 4 ? BODY_DOWN : BODY_STAND, 1);
               }
            }
         }
      }
      s.expectSeq(248);
      // Unit.draw ends a firing pose on 120 + 44 * variant + the 11-a-direction pose for every
      // variant: for variants 2 and 3 that layout goes on where the 5-a-direction blocks end.
      for (int v = 2; v < 4; v++) {
         for (int dir = 0; dir < 4; dir++) {
            for (int k = 0; k < 11; k++) {
               if (120 + 44 * v + dir * 11 + k >= 248) {
                  pedestrianPose(s, pedColours[v], dir, k);
               }
            }
         }
      }
      s.expectSeq(296);
      // Muzzle flash of the driven car, per 8 directions. Unit draws it at the first cell of the
      // car's anchor, the 8x8 roof square at (-4,-4), so (4,4) here is the car's centre.
      for (int d = 0; d < 8; d++) {
         s.anchorAt(382 + d, s.centred(FLASH, 4 + dx(d * 45, 22), 4 + dy(d * 45, 22), 6, 6),
               s.centred(WHITE, 4 + dx(d * 45, 22), 4 + dy(d * 45, 22), 2, 2));
      }
      return s;
   }

   /**
    * A car seen from above along heading deg: first a roof square on the centre (Unit reads the
    * first cell to place the muzzle flash), then two overlapping rows of five 10x10 squares,
    * 36 x 16 in all at heading 0, the front pair in the front colour and the rear pair in rear.
    */
   static int car(Spr s, double deg, int body, int front, int rear) {
      List<int[]> p = new ArrayList<>();
      p.add(s.box(body, -4, -4, 8, 8));
      for (int a : new int[] { -13, -7, 0, 7, 13 }) {
         for (int side = -3; side <= 3; side += 6) {
            double cx = a * Math.cos(Math.toRadians(deg)) + side * Math.sin(Math.toRadians(deg));
            double cy = -a * Math.sin(Math.toRadians(deg)) + side * Math.cos(Math.toRadians(deg));
            int colour = a == 13 ? front : a == -13 ? rear : body;
            p.add(s.box(colour, (int) Math.round(cx) - 5, (int) Math.round(cy) - 5, 10, 10));
         }
      }
      return s.anchor(p);
   }

   /** s3: vehicles, sequence variant*16 + facing (facing f = f*22.5 degrees, 0 east, 4 north). */
   static Spr vehicleSprite() {
      Spr s = new Spr();
      int[][] colours = { // body, windscreen
         { 0xFFF0F0F0, 0xFF2040C0 }, // 0 police car
         { 0xFFC02020, 0xFF90C8F0 }, // 1 sedan
         { 0xFFF0D020, 0xFF90C8F0 }, // 2 taxi
         { 0xFF20A040, 0xFF90C8F0 }, // 3 sports car
      };
      for (int[] c : colours) {
         for (int f = 0; f < 16; f++) {
            s.seq(2, car(s, f * 22.5, c[0], c[1], c[0]), car(s, f * 22.5, c[0], c[1], darker(c[0])));
         }
      }
      return s;
   }

   /** s13: tile objects, centred on the object point: 0 crate, 1 tree, 2 hydrant, 3 bench. */
   static Spr tileObjectSprite() {
      Spr s = new Spr();
      s.seq(1, s.anchor(s.centred(0x8B5A2B, 0, 0, 20, 20), s.frame(0x5A3A1A, -10, -10, 20, 20)));
      s.seq(1, s.anchor(s.centred(0x1E5A1E, 0, 0, 18, 18), s.centred(0x2E7A2E, 0, 0, 10, 10)));
      s.seq(1, s.anchor(s.centred(0xD02020, 0, 0, 8, 8)));
      s.seq(1, s.anchor(s.centred(0x909090, 0, 0, 20, 8), s.frame(0x606060, -10, -4, 20, 8)));
      return s;
   }

   /** s14: drops by item id: 0..5 ammo, 6 money, 7 grey, 8 star (clears wanted level), 9 health. */
   static Spr dropSprite() {
      Spr s = new Spr();
      int[] ammo = { 0xFFC0C040, 0xFFC08040, 0xFF40C0C0, 0xFFC040C0, 0xFF8080FF, 0xFFFF6040 };
      for (int colour : ammo) {
         s.seq(1, s.anchor(s.centred(colour, 0, 0, 10, 8), s.frame(darker(colour), -5, -4, 10, 8)));
      }
      s.seq(1, s.anchor(s.centred(0x20A020, 0, 0, 12, 8), s.centred(0x60E060, 0, 0, 4, 4)));
      s.seq(1, s.anchor(s.centred(0x808080, 0, 0, 10, 10)));
      s.seq(1, s.anchor(s.centred(0x80C0FF, 0, 0, 10, 4), s.centred(0x80C0FF, 0, 0, 4, 10),
            s.centred(0xC0E0FF, 0, 0, 2, 2)));
      s.seq(1, s.anchor(s.centred(0xFFFFFF, 0, 0, 10, 10), s.centred(0xE00000, 0, 0, 6, 2),
            s.centred(0xE00000, 0, 0, 2, 6)));
      return s;
   }

   /** s19: anchor 0 blood pool decal; sequence 0 one-shot splat. */
   static Spr bloodSprite() {
      Spr s = new Spr();
      s.anchorAt(0, s.centred(0x600000, 0, 0, 12, 6), s.centred(0x600000, 3, 2, 6, 4));
      s.seq(2, s.anchor(s.centred(0xC00000, 0, 0, 4, 4)), s.anchor(s.centred(0xC00000, 0, 0, 7, 7)),
            s.anchor(s.centred(0xA00000, 0, 0, 10, 10)));
      return s;
   }

   /** s20: 0..15 burning overlay per facing, 16..23 wreck per 2 facings, 24 smoke loop, 25 explosion. */
   static Spr explosionSprite() {
      Spr s = new Spr();
      for (int f = 0; f < 16; f++) {
         int x = dx(f * 22.5, 8);
         int y = dy(f * 22.5, 8);
         s.seq(1, s.anchor(s.centred(ORANGE, x, y, 8, 8), s.centred(YELLOW, x, y - 1, 4, 4)),
               s.anchor(s.centred(ORANGE, x + 1, y - 1, 7, 9), s.centred(YELLOW, x, y - 2, 3, 5)),
               s.anchor(s.centred(RED, x, y, 9, 7), s.centred(ORANGE, x - 1, y - 1, 5, 4)));
      }
      // Wrecks: one long frame, so a wreck stays about 10 seconds before it is removed.
      for (int k = 0; k < 8; k++) {
         s.seq(120, car(s, k * 45, DARK_GREY, 0xFF202020, 0xFF303030));
      }
      s.seq(3, s.anchor(s.centred(0x707070, 0, 0, 6, 6)), s.anchor(s.centred(0x909090, 1, -4, 8, 8)),
            s.anchor(s.centred(0xB0B0B0, 2, -8, 10, 10)));
      int[] sizes = { 6, 12, 18, 24, 28 };
      int[] bang = new int[sizes.length];
      for (int i = 0; i < sizes.length; i++) {
         bang[i] = s.anchor(s.centred(i < 4 ? ORANGE : 0xFF505050, 0, 0, sizes[i], sizes[i]),
               s.centred(i < 4 ? YELLOW : 0xFF303030, 0, 0, sizes[i] / 2, sizes[i] / 2));
      }
      s.seq(2, bang);
      s.palette(BLACK, WHITE);
      s.palette(BLACK, 0xFFC0C0C0); // Unit.drawEffects switches between palettes 0 and 1
      return s;
   }

   /** s21: dust, sequence 0 one-shot. */
   static Spr dustSprite() {
      Spr s = new Spr();
      int grey = 0xC8C8C8;
      int[] puffs = new int[3];
      for (int i = 0; i < 3; i++) { // three specks drifting apart and growing
         int size = 2 + i;
         puffs[i] = s.anchor(s.centred(grey, -i, -i, size, size), s.centred(grey, 2 + 2 * i, 1 + i / 2, size, size),
               s.centred(grey, -1 - i, 2 + 2 * i, size, size));
      }
      s.seq(2, puffs);
      return s;
   }

   /** s23: light bar on the roof, 0..15 flashing per facing, 16..31 switched off per facing. */
   static Spr lightBarSprite() {
      Spr s = new Spr();
      for (int f = 0; f < 32; f++) {
         double side = f % 16 * 22.5 + 90; // the bar runs across the car
         int lx = dx(side, 2);
         int ly = dy(side, 2);
         if (f < 16) {
            s.seq(1, s.anchor(s.centred(RED, lx, ly, 3, 3), s.centred(0x2040FF, -lx, -ly, 3, 3)),
                  s.anchor(s.centred(0x2040FF, lx, ly, 3, 3), s.centred(RED, -lx, -ly, 3, 3)));
         } else {
            s.seq(1, s.anchor(s.centred(DARK_GREY, lx, ly, 3, 3), s.centred(DARK_GREY, -lx, -ly, 3, 3)));
         }
      }
      return s;
   }

   static final String[][] DIGITS = {
      { ".#.", "##.", ".#.", ".#.", "###" },
      { "##.", "..#", ".#.", "#..", "###" },
      { "##.", "..#", ".#.", "..#", "##." },
   };

   /** s24: race badges, anchors 1..3 = places 1..3 (a 3x5 digit in 2-pixel blocks on a black box). */
   static Spr badgeSprite() {
      Spr s = new Spr();
      s.anchorAt(0, s.centred(BLACK, 0, 0, 10, 14));
      for (int d = 0; d < 3; d++) {
         List<int[]> p = new ArrayList<>();
         p.add(s.centred(BLACK, 0, 0, 10, 14));
         for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
               if (DIGITS[d][row].charAt(col) == '#') {
                  p.add(s.box(WHITE, col * 2 - 3, row * 2 - 5, 2, 2));
               }
            }
         }
         s.anchorAt(d + 1, p.toArray(new int[0][]));
      }
      for (int a = 0; a < 4; a++) {
         s.seq(1, a);
      }
      return s;
   }

   /** s25: element 6 = walker shadow; anchors 0..47 = headlights, set*16 + facing (sets 0, 16, 32). */
   static Spr overlaySprite() {
      Spr s = new Spr();
      s.padElements(6);
      if (s.box(0x303030, 0, 0, 16, 4)[0] != 6) {
         throw new IllegalStateException("shadow must be element 6");
      }
      int[] beam = { PALE, 0xFFE0F0FF, 0xFFFFE0A0 };
      for (int set = 0; set < 3; set++) {
         for (int f = 0; f < 16; f++) {
            double deg = f * 22.5;
            List<int[]> p = new ArrayList<>();
            for (int side = -4; side <= 4; side += 8) {
               for (int i = 0; i < 3; i++) {
                  int r = 22 + 6 * i;
                  int size = 4 + 2 * i;
                  int x = dx(deg, r) + dx(deg - 90, side);
                  int y = dy(deg, r) + dy(deg - 90, side);
                  p.add(s.centred(beam[set], x, y, size, size));
               }
            }
            s.anchorAt(set * 16 + f, p.toArray(new int[0][]));
         }
      }
      for (int a = 0; a < 48; a++) {
         s.seq(1, a);
      }
      return s;
   }
}
