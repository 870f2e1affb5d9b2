/*
 * Loads every bitmap font from one packed resource on the first lookup, then draws single glyphs
 * by unpacking 2-bit pixel codes through a small per-font color palette. findFont parses the
 * header, sizes a static pixel buffer to the largest glyph and builds one instance per font
 * record. Each instance finds glyphs by binary search over its sorted code points. wrapLine
 * measures text with those widths and a character class table to pick line breaks that avoid
 * splitting words or putting punctuation at a line start. Every drawGlyph call overwrites the one
 * static pixel buffer, whichever font draws.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private int fontId;
    private int ascent;
    private int descent;
    private int spaceWidth;

    /**
     * Parallel per-glyph arrays indexed by the value codeIndex returns; codePoints must be in
     * ascending order for that search to work.
     */
    private int[] codePoints;
    /**
     * drawGlyph subtracts this signed value from y to find the glyph's top edge.
     */
    private byte[] topOffsets;
    private int[] bitmapOffsets;
    private short[] glyphWidths;
    private short[] glyphHeights;

    private byte[] bitmapPool;
    
    /**
     * Scratch ARGB buffer for all fonts, sized from the header's largest glyph and rounded up to a
     * multiple of four because drawGlyph always writes pixels in groups of four.
     */
    private static int[] pixelBuffer;

    /**
     * Maps a 2-bit pixel code to ARGB: 0 is transparent, 1 is the outline color, 2 is the text
     * color, and entry 3 is never set, so it stays zero.
     */
    private int[] palette = new int[4];

    public final void setTextColor(int argb) {
        this.palette[2] = argb;
    }
    
    public final void setOutlineColor(int argb) {
        this.palette[1] = argb;
    }

    private static BitmapFont[] fonts;
    private static boolean fontsLoaded = false;

    /**
     * The resource is parsed only while fontsLoaded is false, so a failed load is tried again on
     * the next call. Returns the first font with a matching id, or null if none matches.
     */
    public static BitmapFont findFont(int fontId) {
        if (!fontsLoaded) {
            String resName = "/font.bin";
            InputStream in = null;
            try {
                in = resName.getClass().getResourceAsStream(resName);
                if (in == null) {
                    throw new RuntimeException("Font resource not found: " + resName);
                }

                int count;
                int maxSize;
                int magic = readByte(in);
                if (magic != 0xBF) {
                    throw new RuntimeException("Invalid font file magic value: " + magic);
                }

                count = readShort(in);
                maxSize = readShort(in);
                // Rounds up to a multiple of four, e.g. a largest glyph of 10 pixels gives a
                // 12-slot buffer.
                pixelBuffer = new int[(maxSize + 3) & ~3];
                fonts = new BitmapFont[count];

                for (int i = 0; i < count; i++) {
                    fonts[i] = new BitmapFont(in);
                }
                fontsLoaded = true;
            } catch (IOException e) {
                throw new RuntimeException("I/O error while loading fonts: " + e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        for (int i = 0; i < fonts.length; i++) {
            if (fonts[i].fontId == fontId) {
                return fonts[i];
            }
        }
        return null;
    }

    private static int readByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new RuntimeException("Unexpected end of stream");
        }
        return value;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort(InputStream in) throws IOException {
        return readByte(in) & 0xFF | (readByte(in) & 0xFF) << 8;
    }

    private static int readInt(InputStream in) throws IOException {
        return readByte(in) & 0xFF
                | (readByte(in) & 0xFF) << 8
                | (readByte(in) & 0xFF) << 16
                | (readByte(in) & 0xFF) << 24;
    }

    /**
     * Reads one font record: id, glyph count and three one-byte metrics, then 11 bytes per glyph
     * (code point, top offset, bitmap offset, width, height), then a length-prefixed bitmap pool.
     */
    private BitmapFont(InputStream in) throws IOException {
        int codeCount;
        int poolSize;
        int readCount;

        this.fontId = readShort(in);
        codeCount = readShort(in);
        this.ascent = readByte(in);
        this.descent = readByte(in);
        this.spaceWidth = readByte(in);

        this.codePoints = new int[codeCount];
        this.topOffsets = new byte[codeCount];
        this.bitmapOffsets = new int[codeCount];
        this.glyphWidths = new short[codeCount];
        this.glyphHeights = new short[codeCount];

        for (int i = 0; i < codeCount; i++) {
            this.codePoints[i] = readShort(in);
            this.topOffsets[i] = (byte) readByte(in);
            this.bitmapOffsets[i] = readInt(in);
            this.glyphWidths[i] = (short) readShort(in);
            this.glyphHeights[i] = (short) readShort(in);
        }

        poolSize = readInt(in);
        this.bitmapPool = new byte[poolSize];

        // InputStream.read may return fewer bytes than requested, so it loops until the pool is
        // full.
        for (int bytesRead = 0; bytesRead < poolSize; bytesRead += readCount) {
            readCount = in.read(this.bitmapPool, bytesRead, poolSize - bytesRead);
            if (readCount < 0) {
                throw new RuntimeException("Unexpected end of stream while reading bitmap pool");
            }
        }

        this.palette[0] = 0;
        this.palette[1] = 0xFF000000;
        this.palette[2] = 0xFFFFFFFF;
    }

    /**
     * Keeps a window starting at low, halving its length while holding points[low] at or below
     * codePoint. For points 32, 65, 97 and code 65: length 3 moves low to 1 with length 2, then
     * length drops to 1 and index 1 matches. Returns -1 if the code point is absent.
     */
    public final int codeIndex(int codePoint) {
        int low = 0;
        int[] points = this.codePoints;
        int length = points.length;

        while (length > 1) {
            int half = length / 2;
            if (codePoint >= points[low + half]) {
                low += half;
            }
            length -= half;
        }

        return codePoint == points[low] ? low : -1;
    }

    /**
     * A negative index (a code point not in the font) measures as a space.
     */
    public final int getGlyphWidth(int index) {
        if (index < 0) {
            return this.spaceWidth;
        }
        return this.glyphWidths[index] & 0xFFFF;
    }

    /**
     * Returns the glyph width so the caller can move x; a missing glyph draws nothing and returns
     * spaceWidth.
     */
    public final int drawGlyph(Graphics g, int index, int x, int y) {
        int width;
        int height;
        int drawY;
        int[] pixels;
        byte[] bitmap;
        int[] paletteColors;
        int pixelCount;
        int quadCount;
        int pixelIndex;
        int bitmapIndex;

        if (index < 0) {
            return this.spaceWidth;
        }

        width = this.glyphWidths[index] & 0xFFFF;
        height = this.glyphHeights[index] & 0xFFFF;
        drawY = y - this.topOffsets[index];

        pixels = pixelBuffer;
        bitmap = this.bitmapPool;
        paletteColors = this.palette;
        pixelCount = width * height;
        // Whole bytes are read: a 5x3 glyph has 15 pixels, reads 4 bytes and fills 16 slots;
        // drawRGB reads only width*height of them.
        quadCount = (pixelCount + 3) >> 2;
        pixelIndex = 0;
        bitmapIndex = this.bitmapOffsets[index];

        // each byte packs four 2-bit palette indices, lowest bits first
        for (int i = 0; i < quadCount; i++) {
            int packed = bitmap[bitmapIndex++] & 0xFF;
            pixels[pixelIndex++] = paletteColors[packed & 0x03];
            pixels[pixelIndex++] = paletteColors[(packed >> 2) & 0x03];
            pixels[pixelIndex++] = paletteColors[(packed >> 4) & 0x03];
            pixels[pixelIndex++] = paletteColors[(packed >> 6) & 0x03];
        }

        // A scan length equal to width means rows sit back to back in the buffer, and alpha
        // processing leaves code-0 pixels transparent.
        g.drawRGB(pixels, 0, width, x, drawY, width, height, true);
        return width;
    }

    public final int getAscent() {
        return this.ascent;
    }

    public final int getHeight() {
        return this.ascent + this.descent;
    }

    /**
     * Class codes for wrapLine: 1 for ordinary characters, 2 for whitespace and punctuation, 4 for
     * ASCII letters and digits.
     */
    private static final byte[] asciiClasses = new byte[128];

    // open-addressing hash table of non-ASCII punctuation characters
    private static final char[] punctKeys;
    private static final byte[] punctValues;
    private static final int punctMask;

    static {
        // Characters in this list below 0x80 go into asciiClasses as class 2; the others go into
        // the hash table.
        String punct = "\uff0c\u3002\uff01\uff1f\uff1b\uff1a\u3001\uff08\uff09\u300a\u300b\u3010\u3011\u300c\u300d\u300e\u300f\u2026\u2014\u00b7,.!?;:'\"()[]{}<>\u201c\u201d\u3000";

        for (char c = 0; c < '\u0080'; c++) {
            asciiClasses[c] = 1;
        }
        asciiClasses[' '] = 2;
        asciiClasses['\t'] = 2;
        asciiClasses['\n'] = 2;
        asciiClasses['\r'] = 2;

        int punctCount = 0;
        for (int i = 0; i < punct.length(); i++) {
            char c = punct.charAt(i);
            if (c < '\u0080') {
                asciiClasses[c] = 2;
            } else {
                punctCount++;
            }
        }

        for (char c = 'a'; c <= 'z'; c++) {
            asciiClasses[c] = 4;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            asciiClasses[c] = 4;
        }
        for (char c = '0'; c <= '9'; c++) {
            asciiClasses[c] = 4;
        }

        // The size is a power of two, at least 16 and at least twice the number of non-ASCII
        // entries, so probing always finds an empty slot and a mask can replace modulo.
        int tableSize = 16;
        while (tableSize < punctCount * 2) {
            tableSize <<= 1;
        }
        punctMask = tableSize - 1;
        punctKeys = new char[tableSize];
        punctValues = new byte[tableSize];

        for (int i = 0; i < punct.length(); i++) {
            char c = punct.charAt(i);
            if (c >= '\u0080') {
                // Linear probing; a value of 0 marks an empty slot, so every stored class must be
                // nonzero.
                int index = c * 40503 & punctMask;
                while (punctValues[index] != 0) {
                    index = index + 1 & punctMask;
                }
                punctKeys[index] = c;
                punctValues[index] = 2;
            }
        }
    }

    /**
     * ASCII uses the direct table, U+3400 to U+9FFF is class 1, and anything else follows the
     * insertion probe sequence, giving 1 on reaching an empty slot.
     */
    private static int charClass(char ch) {
        int index;
        int probe;
        if (ch < '\u0080') {
            return asciiClasses[ch];
        }
        if (ch >= '\u3400' && ch <= '\u9fff') {
            return 1;
        }

        index = ch * 40503 & punctMask;
        for (probe = 0; probe <= punctMask; probe++) {
            if (punctValues[index] == 0) {
                return 1;
            }
            if (punctKeys[index] == ch) {
                return punctValues[index];
            }
            index = index + 1 & punctMask;
        }

        return 1;
    }

    private int layoutFlags;
    private int layoutExtra;

    public final void resetLayout() {
        this.layoutFlags = 0;
        this.layoutExtra = 0;
    }

    /**
     * Space and tab always measure spaceWidth without layoutExtra; a character missing from the
     * font measures as spaceWidth plus layoutExtra.
     */
    private int charAdvance(char ch) {
        if (ch == ' ' || ch == '\t') {
            return this.spaceWidth;
        }
        return this.getGlyphWidth(this.codeIndex(ch)) + this.layoutExtra;
    }

    /**
     * A backslash starts a two-character escape that is skipped and has no width.
     */
    private static int escapeLength(String text, int index) {
        return text.charAt(index) == '\\' ? 2 : 0;
    }

    /**
     * Returns the first index at or after index that does not start an escape; an escape past the
     * end is cut to the string length, so for "a" plus a lone backslash, starting at 1 gives 2.
     */
    private int skipEscapes(String text, int index) {
        int length = text.length();
        while (index < length) {
            int savedFlags = this.layoutFlags;
            int savedExtra = this.layoutExtra;
            int escaped = escapeLength(text, index);
            this.layoutFlags = savedFlags;
            this.layoutExtra = savedExtra;
            if (escaped <= 0) {
                return index;
            }
            if (escaped > length - index) {
                escaped = length - index;
            }
            index += escaped;
        }
        return index;
    }

    // Finds the line starting at range[0] that fits maxWidth, stores its start and the
    // start of the following line in range, and returns its width (or -1 if none).
    final int wrapLine(String text, int maxWidth, int[] range) {
        // These cases, and a start at or past the end, return -1 and leave range unchanged.
        if (text == null || range == null || range.length < 2) {
            return -1;
        }
        int length = text.length();
        int start = range[0];
        if (start < 0) {
            start = 0;
        }
        if (start >= length) {
            return -1;
        }
        // lastBreak is the latest index where the next line may start; previousClass holds the
        // class of the next character found in the previous step, so it is not looked up twice.
        int width = 0;
        int lastBreak = -1;
        int previousClass = -1;
        boolean newline = false;
        int savedFlags = this.layoutFlags;
        int savedExtra = this.layoutExtra;
        int i = start;
        while (i < length) {
            char ch;
            int escaped = escapeLength(text, i);
            if (escaped > 0) {
                if (escaped > length - i) {
                    escaped = length - i;
                }
                i += escaped;
            } else {
                ch = text.charAt(i);
                // Tab ends the line just as newline and carriage return do.
                if (ch == '\n' || ch == '\r' || ch == '\t') {
                    newline = true;
                    break;
                }

                int currentClass = previousClass >= 0 ? previousClass : charClass(ch);
                previousClass = -1;
                int advance = this.charAdvance(ch);
                // Stops before the first character that would exceed maxWidth; that character is
                // not counted.
                if (width + advance > maxWidth) {
                    break;
                }
                width += advance;
                i++;
                int next = this.skipEscapes(text, i);
                if (next < length) {
                    char nextChar = text.charAt(next);
                    int nextCharClass = charClass(nextChar);
                    // no break inside a word, before punctuation or right after whitespace
                    boolean allowBreak = !(currentClass == 4 && nextCharClass == 4)
                            && !(nextCharClass == 2 && nextChar != ' ' && nextChar != '\t')
                            && !(ch == ' ' || ch == '\t');
                    if (allowBreak) {
                        lastBreak = next;
                    }
                    previousClass = nextCharClass;
                } else {
                    // The end of the text is always an allowed break.
                    lastBreak = next;
                }
            }
        }
        if (newline) {
            int end = i;
            // The next line starts after the terminator, with CR LF taken as one; for "ab", CR,
            // LF, "cd" from 0 the range becomes 0 and 4.
            int nextStart = text.charAt(end) == '\r' && end + 1 < length && text.charAt(end + 1) == '\n' ? end + 2 : end + 1;
            range[0] = start;
            range[1] = nextStart;
            return width;
        }
        int breakEnd;
        // Uses the last allowed break if there is one, otherwise cuts where width ran out; if no
        // character fit, one character is forced onto the line so every call makes progress.
        if (lastBreak > start) {
            breakEnd = lastBreak;
        } else if (i > start) {
            if (width == 0) {
                if (i >= length) {
                    return -1;
                }
                breakEnd = this.skipEscapes(text, i + 1);
            } else {
                breakEnd = i;
            }
        } else {
            breakEnd = this.skipEscapes(text, start + 1);
        }
        range[0] = start;
        range[1] = breakEnd;
        // When the line ends where measuring stopped, width is already exact; an earlier break or
        // a forced character needs the width measured again.
        if (breakEnd == i) {
            return width;
        }
        // Layout state is restored so measuring again starts from the same state as the first
        // pass.
        this.layoutFlags = savedFlags;
        this.layoutExtra = savedExtra;
        // measure again up to the chosen break
        int breakWidth = 0;
        int pos = start;

        while ((pos = this.skipEscapes(text, pos)) < breakEnd) {
            char ch;
            if ((ch = text.charAt(pos)) == '\n' || ch == '\r' || ch == '\t') {
                ++pos;
                continue;
            }
            breakWidth += this.charAdvance(ch);
            ++pos;
            
        }
        return breakWidth;
    }
}
