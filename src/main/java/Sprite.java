/*
 * Loads a packed sprite resource and draws its parts: single frames, cell sequences built from
 * frames, and bitmap-font text. load unpacks the bytes once into tables for frames, cells,
 * anchors, sequences, palettes and pixels. The draw methods then walk those tables: sequence
 * entries point at anchors, anchors list cells, and cells point at frames or nested anchors.
 * Frames are decoded through the current palette, either on demand or into cached Images by
 * buildImages. Text layout writes its result into static arrays that the drawing pass reads right
 * away, so all instances share that state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

	private int frameCount;

	/**
	 * Per-frame source position inside the single sheet image in embedded-image mode; allocated
	 * only when flag 0x02 is set.
	 */
	private byte[] offsetX;

	private byte[] offsetY;

	/**
	 * Unsigned pixel sizes, 0 to 255, one per frame; every reader masks with 0xff.
	 */
	byte[] frameWidths;

	byte[] frameHeights;

	/**
	 * Number of cells for each anchor; the same index selects cellStarts and the four bytes in
	 * anchorData.
	 */
	private byte[] cellCount;

	/**
	 * Index of an anchor's first cell entry, not a byte offset; it is scaled by the entry size
	 * when read.
	 */
	short[] cellStarts;

	private byte[] anchorData;

	/**
	 * Cell entries of 4 bytes, or 5 when wideEntries: low frame index, signed x, signed y, then a
	 * flag byte whose 0xC0 bits are index bits 8 and 9, 0x10 marks a nested anchor and the low
	 * nibble holds flip bits.
	 */
	byte[] cellData;

	byte[] sequenceLengths;

	short[] sequenceStarts;

	/**
	 * Five bytes per entry: low anchor index, duration, signed dx, signed dy, and a flag byte laid
	 * out like the cell flag byte.
	 */
	byte[] sequenceData;

	private int[][] palettes;

	/**
	 * Includes the tinted copies after load when hasAltPalettes, so the plain palettes are the
	 * first half.
	 */
	int paletteCount;

	private int currentPalette;

	private boolean hasTransparency;

	private int paletteSize;

	/**
	 * Palette chunk bytes for embedded-image mode, one block of paletteSize*3+4 plus paletteSize+4
	 * bytes per palette.
	 */
	private byte[] paletteChunks;

	private short compressionType;

	private byte[] pixelData;

	/**
	 * Start of each frame's bytes inside pixelData.
	 */
	private int[] pixelOffsets;

	/**
	 * Cached images indexed [palette][frame]; in embedded-image mode each palette holds one whole
	 * sheet at slot 0.
	 */
	private Image[][] images;

	private boolean wideEntries;

	/**
	 * Bits seen in this class: 0x01 frame table present, 0x02 per-frame offsets, 0x4000 five-byte
	 * cells and building every palette at once, 0x20000000 embedded-image mode.
	 */
	private int flags;

	/**
	 * Indexed by the low three flip bits; the value goes to drawRegion as its transform.
	 */
	private static int[] transformMap =
			{ 0, 2, 1, 3, 5, 7, 4, 6 };

	/**
	 * 0 is an image frame, 1 a filled rectangle, 2 an outlined rectangle.
	 */
	private byte[] elementTypes;

	private int[] colors;

	/**
	 * Never allocated in this class; decodeFrame writes width*height entries into it and returns
	 * it, so its contents last only until the next decode.
	 */
	static int[] pixelBuffer;

	static int maxLineWidth;

	static int totalHeight;

	/**
	 * Maps the low byte of a character to its glyph anchor index.
	 */
	static byte[] charMap;

	private int lineSpacing = 0;

	private int letterSpacing = 0;

	/**
	 * With a font these hold character positions and -1 marks an unused slot; without one they
	 * hold per-line character counts.
	 */
	static int[] lineStarts = new int[50];

	static short[] lineWidths = new short[50];

	/**
	 * Static, so it is shared by every sprite while drawFrame shifts to a tinted palette.
	 */
	private static int savedPalette;

	/**
	 * Global switch: every sprite with hasAltPalettes draws with its tinted palettes while it is
	 * set.
	 */
	public static boolean altPalette = false;

	/**
	 * Read during load, so it must be set before load for the tinted palettes to be built.
	 */
	public boolean hasAltPalettes;

	private BitmapFont font = null;

	/**
	 * Start and end character positions of the line that BitmapFont.wrapLine is asked to fill.
	 */
	private static int[] wrapRange = new int[2];

	/**
	 * Parses the unpacked resource in a fixed order: header, frame table, cells, anchors,
	 * sequences, then either palettes with per-frame pixels or an embedded image with palette
	 * chunks. Each section begins with a 16-bit little-endian count; a count of 0 leaves its
	 * arrays null.
	 */
	final void load(byte[] bytes, int offset) {
		byte[] data;

		data = GameEngine.unpack(bytes);
		// Steps offset past the header bytes whose flags word is read at the fixed indices 2 to 5.
		offset++;
		offset++;
		offset++;
		offset++;
		offset++;
		offset++;

		flags = (data[2] & 0xff) +
		(data[3] & 0xff) * 256 +
		(data[4] & 0xff) * 65536 +
		(data[5] & 0xff) * 16777216;

		if ((flags & 0x4000) != 0) {
			wideEntries = true;
		} else {
			wideEntries = false;
		}

		if ((flags & 0x01) != 0) {
			offset++;
			offset++;
			// Frame count is read at fixed indices 6 and 7, matching the two increments above.
			frameCount = (data[6] & 0xff) + (data[7] & 0xff) * 256;

			if (frameCount > 0) {
				if ((flags & 0x02) != 0) {
					offsetX = new byte[frameCount];
					offsetY = new byte[frameCount];
				}

				frameWidths = new byte[frameCount];
				frameHeights = new byte[frameCount];

				elementTypes = new byte[frameCount];
				colors = new int[frameCount];

				boolean noColor = true;

				for (int i = 0; i < frameCount; i++) {
					byte value;

					// The byte is sign-extended, so a stored 0xFF equals 0xFFFFFFFF; 0xFF and 0xFE
					// therefore mark rectangle records and can never start an image frame record.
					if ((value = data[offset++]) == 0xFFFFFFFF) {
						byte b1 = data[offset++];
						byte b2 = data[offset++];
						byte b3 = data[offset++];
						byte b4 = data[offset++];

						frameWidths[i] = data[offset++];
						frameHeights[i] = data[offset++];

						elementTypes[i] = 2;

						// Colour is stored little-endian, so bytes 11 22 33 FF give 0xFF332211.
						colors[i] =
								(b1 & 0xff) +
								(b2 & 0xff) * 256 +
								(b3 & 0xff) * 65536 +
								(b4 & 0xff) * 16777216;

						noColor = false;
					} else if (value == 0xFFFFFFFE) {
						byte b1 = data[offset++];
						byte b2 = data[offset++];
						byte b3 = data[offset++];
						byte b4 = data[offset++];

						frameWidths[i] = data[offset++];
						frameHeights[i] = data[offset++];

						elementTypes[i] = 1;

						colors[i] =
								(b1 & 0xff) +
								(b2 & 0xff) * 256 +
								(b3 & 0xff) * 65536 +
								(b4 & 0xff) * 16777216;

						noColor = false;
					} else {
						// With per-frame offsets the record is x, y, width, height; without them
						// the first byte is already the width.
						if ((flags & 0x02) != 0) {
							offsetX[i] = value;

							offsetY[i] = data[offset++];

							frameWidths[i] = data[offset++];
							frameHeights[i] = data[offset++];
						} else {
							frameWidths[i] = value;
							frameHeights[i] = data[offset++];
						}

						elementTypes[i] = 0;
					}
				}

				// Dropping the array when no rectangle exists leaves drawFrame's colour reads to
				// rectangle frames only.
				if (noColor) {
					colors = null;
				}
			}
		}

		int cellDataSize;

		// Java evaluates the operands left to right, so the low byte is read before the high byte.
		if ((cellDataSize = (data[offset++] & 0xff) + (data[offset++] & 0xff) * 256) > 0) {
			if (wideEntries) {
				cellData = new byte[cellDataSize * 5];
			} else {
				cellData = new byte[cellDataSize << 2];
			}

			System.arraycopy(data, offset, cellData, 0, cellData.length);

			offset += cellData.length;
		}

		int anchorSize;

		if ((anchorSize = (data[offset++] & 0xff) + (data[offset++] & 0xff) * 256) > 0) {
			cellCount = new byte[anchorSize];

			cellStarts = new short[anchorSize];

			for (int i = 0; i < anchorSize; i++) {
				cellCount[i] = data[offset++];

				// The byte between the count and the start index is skipped.
				offset++;

				cellStarts[i] = (short)((data[offset++] & 0xff) + (data[offset++] & 0xff) * 256);
			}

			// Four bytes per anchor follow the table: start x, start y, width, height.
			anchorSize <<= 2;
			anchorData = new byte[anchorSize];

			for (int i = 0; i < anchorSize; i++) {
				anchorData[i] = data[offset++];
			}
		}

		int sequenceSize;

		if ((sequenceSize = (data[offset++] & 0xff) + (data[offset++] & 0xff) * 256) > 0) {
			sequenceData = new byte[sequenceSize * 5];

			System.arraycopy(data, offset, sequenceData, 0, sequenceData.length);

			offset += sequenceData.length;
		}

		int sequenceCount;

		if ((sequenceCount = (data[offset++] & 0xff) + (data[offset++] & 0xff) * 256) > 0) {
			sequenceLengths = new byte[sequenceCount];

			sequenceStarts = new short[sequenceCount];

			for (int i = 0; i < sequenceCount; i++) {
				sequenceLengths[i] = data[offset++];

				offset++;

				sequenceStarts[i] = (short)((data[offset++] & 0xff) + (data[offset++] & 0xff) * 256);
			}
		}

		if (frameCount > 0) {
			// Palette mode: each palette is read, then a 16-bit compression type, then one
			// size-prefixed block per frame.
			if ((flags & 0x20000000) == 0) {
				short paletteHeader;

				paletteHeader = (short)((data[offset++] & 0xff) + (data[offset++] & 0xff) * 256);
				paletteCount = data[offset++] & 0xff;
				paletteSize = data[offset++] & 0xff;

				// A stored size of 0 stands for 256 entries, since one byte cannot hold 256.
				if (paletteSize == 0) {
					paletteSize = 256;
				}

				// Space for the plain palettes plus a tinted copy of each.
				if (hasAltPalettes) {
					palettes = new int[paletteCount << 1][];
				} else {
					palettes = new int[paletteCount][];
				}

				for (int i = 0; i < paletteCount; i++) {
					palettes[i] = new int[paletteSize];

					if (paletteHeader == -30584) {
						for (int j = 0; j < paletteSize; j++) {
							int rgb;

							// Four-byte entries; any entry whose top byte is not 0xFF makes images
							// built with alpha.
							if (((rgb =
									(data[offset++] & 0xff) +
									(data[offset++] & 0xff) * 256 +
									(data[offset++] & 0xff) * 65536 +
									(data[offset++] & 0xff) * 16777216) & 0xFF000000) != 0xFF000000) {
								hasTransparency = true;
							}

							palettes[i][j] = rgb;
						}
					} else if (paletteHeader == 0x5515) {
						for (int j = 0; j < paletteSize; j++) {
							int rgb;
							int alpha = 0xFF000000;

							// Two-byte entries with bit 15 as opacity: 0xFFFF keeps alpha 0xFF and
							// spreads the three five-bit fields to 0xFFF8F8F8, while a clear bit
							// 15 gives alpha 0.
							if (((rgb = (data[offset++] & 0xff) + (data[offset++] & 0xff) * 256) & 0x8000) != 0x8000) {
								alpha = 0;
								hasTransparency = true;
							}

							palettes[i][j] = alpha | (((rgb & 0x7c00) << 9) | ((rgb & 0x3e0) << 6) | ((rgb & 0x1f) << 3));
						}
					}

					if (hasAltPalettes) {
						// The tinted copy of palette i is stored at paletteCount+i, which
						// drawFrame reaches by adding half the doubled count.
						palettes[paletteCount + i] = tintPalette(6, palettes[i]);
					}
				}

				if (hasAltPalettes) {
					paletteCount <<= 1;
				}

				compressionType = (short)((data[offset++] & 0xff) + (data[offset++] & 0xff) * 256);

				if (frameCount > 0) {
					pixelOffsets = new int[frameCount];

					int sumOfFrameSizes = 0;
					// The first pass uses its own cursor only to total the block sizes, so
					// pixelData can be allocated once before the second pass copies; sizes 10 and
					// 6 give offsets 0 and 10 and 16 bytes.
					int pos = offset;

					for (int i = 0; i < frameCount; i++) {
						int size;

						size = (data[pos++] & 0xff) + (data[pos++] & 0xff) * 256;

						pixelOffsets[i] = sumOfFrameSizes;

						pos += size;
						sumOfFrameSizes += size;
					}

					pixelData = new byte[sumOfFrameSizes];

					for (int i = 0; i < frameCount; i++) {
						int size;

						size = (data[offset++] & 0xff) + (data[offset++] & 0xff) * 256;

						System.arraycopy(data, offset, pixelData, pixelOffsets[i], size);

						offset += size;
					}
				}
			} else {
				// Embedded-image mode: pixelData holds one whole image stream, followed by palette
				// chunk blocks that buildImages patches into it.
				int pixelDataSize;

				pixelDataSize = (data[offset++] & 0xff) + (data[offset++] & 0xff) * 256;
				pixelData = new byte[pixelDataSize];

				System.arraycopy(data, offset, pixelData, 0, pixelDataSize);

				offset += pixelDataSize;

				paletteCount = data[offset++] & 0xff;
				paletteSize = data[offset++] & 0xff;

				if (paletteSize == 0) {
					paletteSize = 256;
				}

				int tableEntrySize;

				// Each block is palette bytes, four more, alpha bytes, four more; 16 entries give
				// 48+4+16+4 = 72 bytes.
				tableEntrySize = paletteSize * 3 + 4 + paletteSize + 4;

				if (hasAltPalettes) {
					paletteChunks = new byte[2 * paletteCount * tableEntrySize];
				} else {
					paletteChunks = new byte[paletteCount * tableEntrySize];
				}

				System.arraycopy(data, offset, paletteChunks, 0, paletteCount * tableEntrySize);

				int palEntrySize;

				if (hasAltPalettes) {
					// The palette blocks are copied a second time after the first set, then the
					// copies' colours are tinted and their checksums rewritten.
					System.arraycopy(data, offset, paletteChunks, paletteCount * tableEntrySize, paletteCount * tableEntrySize);

					palEntrySize = paletteSize * 3;

					byte[] buf = new byte[palEntrySize + 4];

					// PNG "PLTE" chunk tag, part of the chunk CRC
					buf[0] = 0x50;
					buf[1] = 0x4C;
					buf[2] = 0x54;
					buf[3] = 0x45;

					for (int i = paletteCount; i < paletteCount << 1; i++) {
						System.arraycopy(paletteChunks, i * tableEntrySize, buf, 4, palEntrySize);

						for (int j = 4; j < palEntrySize + 4; j += 3) {
							int rgb =
									(buf[j] << 16) |
									((buf[j+1] << 8) & 0xFF00) |
									(buf[j+2] & 0xFF);

							rgb = tintColor(rgb);

							buf[j] = (byte)(rgb >> 16);
							buf[j+1] = (byte)(rgb >> 8);
							buf[j+2] = (byte)rgb;
						}

						// The tinted colours go back into the copy before the checksum is taken
						// over the tag and the colours in buf.
						System.arraycopy(buf, 4, paletteChunks, i * tableEntrySize, palEntrySize);

						long checksum;

						checksum = checksum(buf, palEntrySize + 4);

						// The checksum is stored big-endian in the four bytes right after the
						// palette colours.
						paletteChunks[i * tableEntrySize + palEntrySize] = (byte)((checksum & 0xFF000000) >> 24);
						paletteChunks[i * tableEntrySize + palEntrySize + 1] = (byte)((checksum & 0x00FF0000) >> 16);
						paletteChunks[i * tableEntrySize + palEntrySize + 2] = (byte)((checksum & 0x0000FF00) >> 8);
						paletteChunks[i * tableEntrySize + palEntrySize + 3] = (byte)(checksum & 0x000000FF);
					}
				}

				if (hasAltPalettes) {
					paletteCount <<= 1;
				}
			}
		}
	}

	/**
	 * Drops the source pixels and palettes while keeping built Images. Afterwards decodeFrame
	 * returns null, so frames without a cached image draw nothing, and buildImages needs load to
	 * run again.
	 */
	final void release() {
		pixelData = null;

		pixelOffsets = null;

		if (palettes != null) {
			for (int j = 0; j < palettes.length; j++) {
				palettes[j] = null;
			}
		}

		palettes = null;
		paletteChunks = null;

		System.gc();
	}

	/**
	 * Builds cached Images for frames 0 to maxFrame, where -1 means every frame. copyFrom of 0 or
	 * more shares another palette's Images instead of decoding.
	 */
	final void buildImages(int paletteIdx, int unused, int maxFrame, int copyFrom) {
		if (frameCount == 0) {
			return;
		}

		if (maxFrame == -1) {
			maxFrame = frameCount - 1;
		}

		// Sized with the current paletteCount, which already includes tinted palettes.
		if (images == null) {
			images = new Image[paletteCount][];
		}

		if ((flags & 0x20000000) != 0) {
			if (images[paletteIdx] == null) {
				images[paletteIdx] = new Image[1];
			}

			int dataSize;

			dataSize = paletteSize * 3 + 4;

			int alphaSize;

			alphaSize = paletteSize + 4;

			// Patch the selected palette chunks into the embedded PNG
			System.arraycopy(paletteChunks, paletteIdx * (dataSize + alphaSize), pixelData, 41, dataSize);
			// Both chunks of palette paletteIdx are written into fixed positions of pixelData, so
			// every palette's sheet is decoded from the same patched buffer.
			System.arraycopy(paletteChunks, paletteIdx * (dataSize + alphaSize) + dataSize, pixelData, dataSize + 41 + 8, alphaSize);

			images[paletteIdx][0] = Image.createImage(pixelData, 0, pixelData.length);

			return;
		}

		if (copyFrom >= 0) {
			if (images[paletteIdx] == null) {
				images[paletteIdx] = new Image[frameCount];
			}

			for (int i = 0; i <= maxFrame; i++) {
				images[paletteIdx][i] = images[copyFrom][i];
			}

			return;
		}

		int start = paletteIdx;
		int end = start + 1;

		// With flag 0x4000 every palette is built in one call, whatever paletteIdx asks for.
		if (wideEntries) {
			start = 0;
			end = paletteCount;
		}

		// decodeFrame reads palettes[currentPalette], so the field is switched per palette and
		// restored afterwards.
		int savePal = currentPalette;

		for (int p = start; p < end; p++) {
			if (images[p] == null) {
				images[p] = new Image[frameCount];
			}

			currentPalette = p;

			for (int i = 0; i <= maxFrame; i++) {
				if (elementTypes[i] != 0) {
					continue;
				}

				int w = frameWidths[i] & 0xff;
				int h = frameHeights[i] & 0xff;

				if (w > 0 && h > 0) {
					int[] pixels;

					// Decoded without flips; drawFrame applies flips through drawRegion.
					if ((pixels = decodeFrame(i, 0)) != null) {
						images[p][i] = Image.createRGBImage(pixels, w, h, hasTransparency);
					}
				}
			}
		}

		currentPalette = savePal;
	}

	final int getElementDuration(int seq, int idx) {
		return sequenceData[(sequenceStarts[seq] + idx) * 5 + 1] & 0xff;
	}

	final int getSequenceLength(int seq) {
		return sequenceLengths[seq] & 0xff;
	}

	/**
	 * Picks which entry is showing at the given time, looping over the summed durations.
	 * Durations 2, 3, 1 total 6; time 14 leaves 2, which becomes 0 after the first entry and -3
	 * after the second, so the result is 1. Durations summing to 0 throw ArithmeticException.
	 */
	final int pickSequenceIndex(int seq, long time) {
		int total = 0;

		for (int i = 0; i < getSequenceLength(seq); i++) {
			total += getElementDuration(seq, i);
		}

		int result = 0;
		long remaining;

		remaining = time % total;

		while (remaining >= 0 && result < getSequenceLength(seq)) {
			remaining -= getElementDuration(seq, result);

			result++;
		}

		return result - 1;
	}

	final void getSequenceBounds(int[] bounds, int seq, int idx, int x, int y, int flags, int offsetX, int offsetY) {
		int offset;

		offset = (sequenceStarts[seq] + idx) * 5;

		// The index has ten bits, 0 to 1023, with the top two taken from the flag byte.
		int index =
				sequenceData[offset] & 0xff |
				((sequenceData[offset + 4] & 0xC0) << 2);

		// Only with flag 0x20 does the entry's own dx and dy replace the caller's offsets; it is
		// negated unless that axis is flipped.
		if ((flags & 0x20) != 0) {
			if ((flags & 0x01) != 0) {
				offsetX = 0 + sequenceData[offset + 2];
			} else {
				offsetX = 0 - sequenceData[offset + 2];
			}

			if ((flags & 0x02) != 0) {
				offsetY = 0 + sequenceData[offset + 3];
			} else {
				offsetY = 0 - sequenceData[offset + 3];
			}
		}

		// & binds tighter than ^, so only the entry's low nibble toggles the caller's flips.
		getAnchorBounds(bounds, index, x, y, flags ^ sequenceData[offset + 4] & 0x0F, offsetX, offsetY);
	}

	/**
	 * Bounds use x and y scaled by 256, so pixel sizes are shifted left by 8. With x 2560, start x
	 * -3 and width 8, no flip gives 1792 to 3840 (7 to 15 pixels); a horizontal flip gives offset
	 * 5 and 1280 to 3328, mirrored about pixel 10.
	 */
	final void getAnchorBounds(int[] bounds, int index, int x, int y, int flags, int offsetX, int offsetY) {
		int offset;

		offset = index << 2;

		byte startX = anchorData[offset++];
		byte startY = anchorData[offset++];
		int w = anchorData[offset++] & 0xff;
		int h = anchorData[offset] & 0xff;

		if ((flags & 0x01) != 0) {
			offsetX += startX + w;
		} else {
			offsetX -= startX;
		}

		if ((flags & 0x02) != 0) {
			offsetY += startY + h;
		} else {
			offsetY -= startY;
		}

		bounds[0] = x - (offsetX << 8);
		bounds[1] = y - (offsetY << 8);
		bounds[2] = bounds[0] + (w << 8);
		bounds[3] = bounds[1] + (h << 8);
	}

	/**
	 * Writes left, top, right, bottom with the same 256-per-pixel scale.
	 */
	final void getFrameBounds(int[] bounds, int index, int x, int y) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = x + ((frameWidths[index] & 0xff) << 8);
		bounds[3] = y + ((frameHeights[index] & 0xff) << 8);
	}

	final void drawSequenceElement(Graphics g, int seq, int idx, int x, int y, int flags, int offsetX, int offsetY) {
		int offset;

		offset = (sequenceStarts[seq] + idx) * 5;

		int index =
				sequenceData[offset] & 0xff |
				(sequenceData[offset + 4] & 0xC0) << 2;

		// Unflipped the element moves by +dx, flipped by -dx, which mirrors its placement about x.
		if ((flags & 0x01) != 0) {
			offsetX = 0 + sequenceData[offset + 2];
		} else {
			offsetX = 0 - sequenceData[offset + 2];
		}

		if ((flags & 0x02) != 0) {
			offsetY = 0 + sequenceData[offset + 3];
		} else {
			offsetY = 0 - sequenceData[offset + 3];
		}

		drawAnchor(g, index, x - offsetX, y - offsetY, flags ^ sequenceData[offset + 4] & 0x0F, offsetX, offsetY);
	}

	/**
	 * Draws every cell of an anchor at pixel coordinates, recursing into nested anchors with the
	 * combined flips. The offset arguments are only passed down.
	 */
	final void drawAnchor(Graphics g, int index, int x, int y, int flags, int offsetX, int offsetY) {
		int cnt;

		cnt = cellCount[index] & 0xff;

		for (int i = 0; i < cnt; i++) {
			int offset;

			if (wideEntries) {
				offset = (cellStarts[index] + i) * 5;
			} else {
				// + binds tighter than <<, so this is (start + i) * 4.
				offset = cellStarts[index] + i << 2;
			}

			int cellFlags = cellData[offset + (wideEntries ? 4 : 3)] & 0xff;
			int frameIndex = cellData[offset] & 0xff | (cellFlags & 0xC0) << 2;
			int frameX;

			if ((flags & 0x01) != 0) {
				frameX = x - cellData[offset + 1];
			} else {
				frameX = x + cellData[offset + 1];
			}

			int frameY;

			if ((flags & 0x02) != 0) {
				frameY = y - cellData[offset + 2];
			} else {
				frameY = y + cellData[offset + 2];
			}

			if ((cellFlags & 0x10) == 0x10) {
				drawAnchor(g, frameIndex, frameX, frameY, flags ^ cellFlags & 0x0F, offsetX, offsetY);
			} else {
				// On a flipped axis the cell position is mirrored and the frame's size subtracted,
				// so its far edge lands on the mirrored point.
				if ((flags & 0x01) != 0) {
					frameX -= frameWidths[frameIndex] & 0xff;
				}

				if ((flags & 0x02) != 0) {
					frameY -= frameHeights[frameIndex] & 0xff;
				}

				drawFrame(g, frameIndex, frameX, frameY, flags ^ cellFlags & 0x0F);
			}
		}
	}

	final void drawFrame(Graphics g, int index, int x, int y, int flags) {
		if (elementTypes[index] == 0) {
			// Shifts to the tinted half of the palettes; savedPalette restores it after drawing.
			if (hasAltPalettes && altPalette) {
				savedPalette = currentPalette;
				currentPalette += paletteCount >> 1;
			}

			if ((this.flags & 0x20000000) != 0) {
				int w = frameWidths[index] & 0xff;
				int h = frameHeights[index] & 0xff;

				if (w > 0 && h > 0) {
					if (images == null || images[currentPalette] == null) {
						buildImages(currentPalette, 0, 0, 0);
					}

					// The region at the frame's stored offset is cut from the single sheet, with
					// transformMap turning the flip bits into a transform.
					g.drawRegion(images[currentPalette][0], offsetX[index] & 0xff, offsetY[index] & 0xff, w, h, transformMap[flags & 7], x, y, 0);

					if (hasAltPalettes && altPalette) {
						currentPalette = savedPalette;
					}

					return;
				}
			} else {
				int w = frameWidths[index] & 0xff;
				int h = frameHeights[index] & 0xff;

				if (w > 0 && h > 0) {
					Image img = null;

					if (images != null && images[currentPalette] != null) {
						img = images[currentPalette][index];
					}

					int[] pixels;

					// With no cached image the pixels are decoded with the flips applied and drawn
					// with alpha processing.
					if (img == null) {
						if ((pixels = decodeFrame(index, flags)) == null) {
							if (hasAltPalettes && altPalette) {
								currentPalette = savedPalette;
							}

							return;
						}

						if (hasAltPalettes && altPalette) {
							currentPalette = savedPalette;
						}

						g.drawRGB(pixels, 0, w, x, y, w, h, true);
					} else {
						// Transform 2 mirrors horizontally, 1 mirrors vertically and 3 rotates 180
						// degrees, which does both.
						if ((flags & 0x01) != 0) {
							if ((flags & 0x02) != 0) {
								g.drawRegion(img, 0, 0, w, h, 3, x, y, 0);
							} else {
								g.drawRegion(img, 0, 0, w, h, 2, x, y, 0);
							}
						} else if ((flags & 0x02) != 0) {
							g.drawRegion(img, 0, 0, w, h, 1, x, y, 0);
						} else {
							g.drawRegion(img, 0, 0, w, h, 0, x, y, 0);
						}

						if (hasAltPalettes && altPalette) {
							currentPalette = savedPalette;
						}
					}
				}
			}

			// A zero-size frame draws nothing but still gives the palette back.
			if (hasAltPalettes && altPalette) {
				currentPalette = savedPalette;
			}
		} else if (elementTypes[index] == 2) {
			// Rectangle elements use their stored colour, tinted when the global alternate switch
			// is on.
			if (hasAltPalettes && altPalette) {
				g.setColor(tintColor(colors[index]));
			} else {
				g.setColor(colors[index]);
			}

			g.drawRect(x, y, frameWidths[index] & 0xff, frameHeights[index] & 0xff);
		} else if (elementTypes[index] == 1) {
			if (hasAltPalettes && altPalette) {
				g.setColor(tintColor(colors[index]));
			} else {
				g.setColor(colors[index]);
			}

			g.fillRect(x, y, frameWidths[index] & 0xff, frameHeights[index] & 0xff);
		}
	}

	/**
	 * Fills the shared pixelBuffer with ARGB values for one frame through the current palette,
	 * then flips it in place as flags ask. It returns null when the pixels were released or the
	 * palette slot is empty.
	 */
	private int[] decodeFrame(int index, int flags) {
		if (pixelData == null || pixelOffsets == null) {
			return null;
		}

		int width = frameWidths[index] & 0xff;
		int height = frameHeights[index] & 0xff;
		int[] buffer = pixelBuffer;

		int[] pal;

		if ((pal = palettes[currentPalette]) == null) {
			return null;
		}

		byte[] table = pixelData;

		int ptr = pixelOffsets[index];
		int pos = 0;
		int total = width * height;

		switch (compressionType) {
			default:
				break;

			// Uncompressed palette indices
			case 22018:
				while (pos < total) {
					buffer[pos++] = pal[table[ptr++] & 0xff];
				}
				break;

			// RLE
			case 22258:
				int count;

				while (pos < total) {
					// A count above 127 starts a run of count-128 literal indices, for example
					// 0x83 a b c; otherwise one index repeats count times, for example 0x05 x
					// gives five copies.
					if ((count = table[ptr++] & 0xff) > 127) {
						count -= 128;

						while (count-- > 0) {
							buffer[pos++] = pal[table[ptr++] & 0xff];
						}
					} else {
						int rgb = pal[table[ptr++] & 0xff];

						while (count-- > 0) {
							buffer[pos++] = rgb;
						}
					}
				}
				break;
		}

		int temp;

		// Swaps column col with its mirror in every row; width 5 swaps 0 with 4 and 1 with 3 and
		// leaves column 2.
		if ((flags & 0x01) != 0) {
			for (int col = 0; col < width / 2; col++) {
				for (int row = 0; row < height; row++) {
					temp = buffer[row * width + col];
					buffer[row * width + col] = buffer[row * width + width - col - 1];
					buffer[row * width + width - col - 1] = temp;
				}
			}
		}

		if ((flags & 0x02) != 0) {
			for (int col = 0; col < width; col++) {
				for (int row = 0; row < height / 2; row++) {
					temp = buffer[row * width + col];
					buffer[row * width + col] = buffer[(height - row - 1) * width + col];
					buffer[(height - row - 1) * width + col] = temp;
				}
			}
		}

		return buffer;
	}

	final void setCurrentPalette(int palette) {
		currentPalette = palette;
	}

	final int getCurrentPalette() {
		return currentPalette;
	}

	final int getLineSpacing() {
		return lineSpacing;
	}

	final void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}

	/**
	 * Advances in the bitmap layout are computed with this spacing, so -4 draws glyphs four pixels
	 * tighter.
	 */
	final void setTightLetterSpacing(int unused) {
		letterSpacing = -4;
	}

	/**
	 * Splits text into at most 50 lines and fills the static layout arrays, maxLineWidth and
	 * totalHeight. Height counts only the lines from startLine up to endLine minus one.
	 */
	final void layoutText(String text, int width, int startLine, int endLine) {
		if (font != null) {
			for (int i = 0; i < 50; i++) {
				lineStarts[i] = -1;
				lineWidths[i] = 0;
			}

			maxLineWidth = 0;
			totalHeight = 0;

			int lineIdx = 0;
			int lineHeight = lineSpacing + font.getAscent();
			int height = 0;

			font.resetLayout();

			wrapRange[0] = 0;
			wrapRange[1] = 0;

			while (lineIdx < 50) {
				// Each call continues from where the previous line ended; a negative width from
				// wrapLine ends the layout.
				wrapRange[0] = wrapRange[1];

				int w;

				if ((w = font.wrapLine(text, width, wrapRange)) < 0) {
					break;
				}

				int from = wrapRange[0];
				int to = wrapRange[1];

				lineStarts[lineIdx] = from;
				lineWidths[lineIdx] = (short)w;

				if (w > maxLineWidth) {
					maxLineWidth = w;
				}

				if (++lineIdx >= 50) {
					break;
				}

				if (lineIdx > startLine && lineIdx <= endLine) {
					height += lineHeight;
				}

				// A tab at the end of a line adds empty lines up to the next multiple of four, all
				// starting at the same position.
				if (to > from && text.charAt(to - 1) == '\t') {
					while (lineIdx % 4 != 0 && lineIdx < 50) {
						lineStarts[lineIdx] = to;
						lineWidths[lineIdx] = 0;

						lineIdx++;

						// When the window is exactly four lines the padding lines add no height.
						if (endLine - startLine != 4 && lineIdx > startLine && lineIdx <= endLine) {
							height += lineHeight;
						}
					}

					if (lineIdx >= 50) {
						break;
					}
				}
			}

			// Removes the spacing after the last counted line: three lines with spacing 2 and
			// ascent 10 give 36 - 2 = 34.
			totalHeight = height - lineSpacing;

			return;
		}

		// Without a font, lineStarts holds the character count of each line
		int lineIdx = 0;
		short wordWidth = 0;
		byte wordChars = 0;
		int len = text.length();
		// The break threshold keeps room for one advance of the glyph drawn by anchor 0.
		int firstFrame = cellData[cellStarts[0] << 2] & 0xff;
		int firstShift = cellData[(cellStarts[0] << 2) + 1] - cellData[cellStarts[1]];
		int threshold = width - ((frameWidths[firstFrame] & 0xff) + letterSpacing - firstShift);
		boolean escaped = false;

		for (int i = 0; i < 50; i++) {
			lineStarts[i] = 0;
			lineWidths[i] = 0;
		}

		maxLineWidth = 0;
		totalHeight = 0;

		int lineHeight = lineSpacing + (frameHeights[firstFrame] & 0xff);

		// Running to len lets the end of text act as a newline that flushes the last word.
		for (int pos = 0; pos <= len; pos++) {
			int c;

			if (pos == len) {
				c = 10;
			} else {
				c = text.charAt(pos) & 0xff;
				wordChars++;
			}

			// Ordinary characters; newline, tab and their escaped forms take the line-ending
			// branch.
			if (c != 9 && c != 10 && (c != 'n' || !escaped) && (c != 't' || !escaped)) {
				if (c == 92 && !escaped) {
					escaped = true;
					continue;
				}

				if (!escaped) {
					int glyph;

					// Characters with no mapped glyph, or a glyph with no cells, are measured as a
					// space.
					if ((glyph = charMap[c] & 0xff) >= cellStarts.length || cellCount[glyph] == 0) {
						c = 32;
						glyph = charMap[32] & 0xff;
					}

					int frame = cellData[cellStarts[glyph] << 2] & 0xff;
					int shift = cellData[(cellStarts[glyph] << 2) + 1] - cellData[cellStarts[1]];
					int advance = (frameWidths[frame] & 0xff) + letterSpacing - shift;

					// A space commits the pending word: it joins the current line if it fits,
					// otherwise it starts the next line.
					if (c == 32) {
						if (lineWidths[lineIdx] + wordWidth > threshold) {
							if (lineWidths[lineIdx] > maxLineWidth) {
								maxLineWidth = lineWidths[lineIdx];
							}

							// The current line loses the advance of the space that ended it.
							lineWidths[lineIdx] = (short)(lineWidths[lineIdx] - advance);

							if (++lineIdx > startLine && lineIdx <= endLine) {
								totalHeight += lineHeight;
							}

							if (lineIdx == 50) {
								break;
							}

							lineStarts[lineIdx] = wordChars;
							lineWidths[lineIdx] = (short)(wordWidth + advance);

							if (lineIdx + 1 != 50) {
								lineStarts[lineIdx + 1] = 0;
								lineWidths[lineIdx + 1] = 0;
							}
						} else {
							lineWidths[lineIdx] += wordWidth + advance;
							lineStarts[lineIdx] += wordChars;
						}

						wordChars = 0;
						wordWidth = 0;
					} else {
						wordWidth += advance;
					}
				}
			} else {
				// If the pending word does not fit it moves to its own line before the line is
				// ended.
				if (lineWidths[lineIdx] + wordWidth > threshold) {
					if (lineWidths[lineIdx] > maxLineWidth) {
						maxLineWidth = lineWidths[lineIdx];
					}

					lineIdx++;

					if (lineIdx > startLine && lineIdx <= endLine) {
						totalHeight += lineHeight;
					}

					if (lineIdx == 50) {
						break;
					}

					lineWidths[lineIdx] = 0;
					lineStarts[lineIdx] = 0;

					if (lineIdx + 1 != 50) {
						lineStarts[lineIdx + 1] = 0;
						lineWidths[lineIdx + 1] = 0;
					}
				} else if (lineWidths[lineIdx] + wordWidth > maxLineWidth) {
					maxLineWidth = lineWidths[lineIdx] + wordWidth;
				}

				lineWidths[lineIdx] += wordWidth;
				lineStarts[lineIdx] += wordChars;
				wordChars = 0;
				wordWidth = 0;

				// The line ends here whether or not it wrapped above, so one pending word never
				// spans two lines.
				if (++lineIdx > startLine && lineIdx <= endLine) {
					totalHeight += lineHeight;
				}

				if (lineIdx == 50) {
					break;
				}

				lineStarts[lineIdx] = 0;
				lineWidths[lineIdx] = 0;

				if (lineIdx + 1 != 50) {
					lineStarts[lineIdx + 1] = 0;
					lineWidths[lineIdx + 1] = 0;
				}

				// A tab pads the layout up to the next block of four lines
				if (c == 9 || (c == 't' && escaped)) {
					while (lineIdx % 4 != 0 && lineIdx < 50) {
						lineStarts[lineIdx] = 0;
						lineWidths[lineIdx] = 0;

						lineIdx++;

						if (endLine - startLine != 4 && lineIdx > startLine && lineIdx <= endLine) {
							totalHeight += lineHeight;
						}
					}
				}
			}

			escaped = false;
		}

		totalHeight -= lineSpacing;
		// Takes off the spacing added after the last character.
		maxLineWidth -= letterSpacing;
	}

	/**
	 * Looks up a string by code and draws it with a 240-pixel wrap width.
	 */
	final int drawTextByCode(Graphics g, int code, int x, int y, int anchor) {
		return drawText(g, GameEngine.text(code), x, y, anchor, 240, false);
	}

	final int drawTextByCode(Graphics g, int code, int x, int y, int anchor, int width, boolean clip) {
		return drawText(g, GameEngine.text(code), x, y, anchor, width, clip);
	}

	final int drawText(Graphics g, String text, int x, int y, int anchor) {
		return drawText(g, text, x, y, anchor, 240, false);
	}

	final int drawText(Graphics g, String text, int x, int y, int anchor, int width, boolean clip) {
		// 0 to 50 covers every line slot the layout has.
		return drawText(g, text, x, y, anchor, width, 0, 50, clip);
	}

	final int drawText(Graphics g, String text, int x, int y, int anchor, int width, int startLine, int endLine, boolean clip) {
		return drawTextWrapped(g, text, x, y, anchor, width, startLine, endLine, clip, false);
	}

	/**
	 * A palette of exactly three colours sets outline and text colours from its first two entries;
	 * any other size gives outline 0 and text colour from entry 0.
	 */
	private void applyTextColor(int colorIdx) {
		if (palettes[colorIdx].length == 3) {
			font.setOutlineColor(palettes[colorIdx][0]);
			font.setTextColor(palettes[colorIdx][1]);
		} else {
			font.setOutlineColor(0);
			font.setTextColor(palettes[colorIdx][0]);
		}
	}

	/**
	 * Lays out text, places the block by the anchor bits and draws each line. It returns the block
	 * height from layoutText. Escaped digits change colour while \n, \t, newline and tab end a
	 * line; with a four-line window a tab stops all drawing.
	 */
	final int drawTextWrapped(Graphics g, String text, int x, int y, int anchor, int width, int startLine, int endLine, boolean clip, boolean noClamp) {
		if (font != null) {
			applyTextColor(currentPalette);

			// Spacing must change before layoutText, which measures with it.
			if (this == GameEngine.debugSprite && text == GameEngine.debugText) {
				lineSpacing = 2;
			}

			layoutText(text, width, startLine, endLine);

			int textH = totalHeight;
			int drawY = y;

			if ((anchor & Graphics.BOTTOM) != 0) {
				drawY = y - textH;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				drawY = y - (textH >> 1);
			}

			if (clip) {
				GameEngine.setClipRange(drawY - 4, drawY + textH + 3);
			} else {
				drawY -= 2;
			}

			int lineH = lineSpacing + font.getAscent();
			int actualLines = 0;

			// Counts lines up to the first -1 slot that layoutText left.
			while (actualLines < 50 && lineStarts[actualLines] != -1) {
				actualLines++;
			}

			for (int line = startLine; line < endLine && line < actualLines; line++) {
				int lineStart = lineStarts[line];
				int w = lineWidths[line] & 0xffff;
				int lineX;

				if ((anchor & Graphics.RIGHT) != 0) {
					lineX = x - w;
				} else if ((anchor & Graphics.HCENTER) != 0) {
					lineX = x - (w >> 1);
				} else {
					lineX = x;
				}

				// Keeps each line within pixels 1 to 239: width 100 centred on 200 starts at 150,
				// then moves to 139.
				if (!noClamp) {
					if (lineX < 1) {
						lineX = 1;
					}

					if (lineX + w >= 240) {
						lineX = 239 - w;
					}
				}

				int lineY = drawY + (line - startLine) * lineH;
				int baseline = lineY + font.getAscent();
				// A line ends where the next one starts, or at the text end for the last line.
				int lineEnd = line + 1 < actualLines ? lineStarts[line + 1] : text.length();
				int pos = lineStart;
				boolean escaped = false;

				while (pos < lineEnd && pos < text.length()) {
					char c = text.charAt(pos);

					if (escaped) {
						escaped = false;

						if (c == 'n') {
							break;
						}

						if (c == 't') {
							if (endLine - startLine == 4) {
								return totalHeight;
							}

							break;
						}

						// Digit n selects palette n as the colour pair; other escaped characters
						// are skipped.
						if (c >= '0' && c <= '9') {
							applyTextColor(c - 48);
							pos++;
						} else {
							pos++;

							continue;
						}
					} else if (c == '\\') {
						escaped = true;
						pos++;
					} else if (c == '\n') {
						break;
					} else if (c == '\t') {
						if (endLine - startLine == 4) {
							return totalHeight;
						}

						break;
					} else {
						lineX += font.drawGlyph(g, font.codeIndex(c), lineX, baseline);
						pos++;
					}
				}
			}

			if (this == GameEngine.debugSprite && text == GameEngine.debugText) {
				lineSpacing = 1;
			}

			return textH;
		}

		if (this == GameEngine.debugSprite && text == GameEngine.debugText) {
			lineSpacing = 2;
		}

		// Bitmap-font path: glyphs are anchors drawn with drawAnchor and advanced by their first
		// frame's width.
		int firstFrame = cellData[cellStarts[0] << 2] & 0xff;
		int lineH = lineSpacing + (frameHeights[firstFrame] & 0xff);

		layoutText(text, width, startLine, endLine);

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= totalHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= totalHeight >> 1;
		}

		int pos = 0;
		int drawY = y;

		if (clip) {
			GameEngine.setClipRange(y - 4, y + totalHeight + 3);
		}

		// Skip the characters of the lines before startLine
		for (int line = 0; line < startLine; line++) {
			pos += lineStarts[line];
		}

		// The loop steps through exactly the character count layoutText gave each line, so escapes
		// are consumed as they were counted.
		for (int line = startLine; line < endLine; line++) {
			int lineChars = lineStarts[line];
			int lineX = x;

			if ((anchor & Graphics.RIGHT) != 0) {
				lineX = x - lineWidths[line];
			} else if ((anchor & Graphics.HCENTER) != 0) {
				lineX = x - (lineWidths[line] >> 1);
			}

			if (!noClamp) {
				if (lineX < 1) {
					lineX = 1;
				}

				if (lineX + lineWidths[line] >= 240) {
					lineX = 239 - lineWidths[line];
				}
			}

			boolean escaped = false;

			for (int i = 0; i < lineChars; i++) {
				int c = text.charAt(pos) & 0xff;

				if (c == 10 || (c == 'n' && escaped)) {
					pos++;

					break;
				}

				if (c == 9 || (c == 't' && escaped)) {
					if (endLine - startLine == 4) {
						return totalHeight;
					}

					pos++;

					break;
				}

				if (c == 92 && !escaped) {
					pos++;
					escaped = true;
				} else if (escaped) {
					if (c >= '0' && c <= '9') {
						// The digit sets currentPalette and leaves it changed after the call;
						// while GameEngine.gameState is 13 any digit selects palette 3.
						if (GameEngine.gameState == 13) {
							currentPalette = 3;
						} else {
							currentPalette = c - 48;
						}
					}

					pos++;
					escaped = false;
				} else {
					// charMap is indexed by the low byte, and an index past its end is drawn as a
					// space.
					if (c >= charMap.length) {
						c = 32;
					}

					int glyph;

					if ((glyph = charMap[c] & 0xff) >= cellStarts.length || cellCount[glyph] == 0) {
						c = 32;
						glyph = charMap[32] & 0xff;
					}

					// A space ending the line is not drawn
					if (c == 32 && i == lineChars - 1) {
						pos++;
					} else {
						int frame = cellData[cellStarts[glyph] << 2] & 0xff;
						int shift = cellData[(cellStarts[glyph] << 2) + 1] - cellData[cellStarts[1]];

						// Glyph 0 is never drawn but still advances the pen.
						if (glyph != 0) {
							drawAnchor(g, glyph, lineX, drawY, 0, 0, 0);
						}

						lineX += (frameWidths[frame] & 0xff) + letterSpacing - shift;
						pos++;
					}
				}
			}

			drawY += lineH;
		}

		if (this == GameEngine.debugSprite && text == GameEngine.debugText) {
			lineSpacing = 1;
		}

		return totalHeight;
	}

	/**
	 * Builds a new palette whose entries are passed through tintColor.
	 */
	private static int[] tintPalette(int unused, int[] palette) {
		int[] result = new int[palette.length];

		for (int i = 0; i < palette.length; i++) {
			result[i] = tintColor(palette[i]);
		}

		return result;
	}

	/**
	 * Keeps alpha and scales red and green by 0.6, while blue becomes 0.6 times blue plus 80:
	 * white 0xFFFFFFFF becomes 0xFF9999E9. Blue is at most 233, so the mask never wraps it.
	 */
	private static int tintColor(int color) {
		return color & 0xFF000000 |
				(((int)(((color >> 16) & 0xFF) * 0.60) & 0xFF) << 16) |
				(((int)(((color >> 8) & 0xFF) * 0.60) & 0xFF) << 8) |
				(((int)((color & 0xFF) * 0.60 + 80) & 0xFF));
	}

	// CRC-32 as used for PNG chunks
	private static long checksum(byte[] b, int n) {
		// The result sits in the low 32 bits of the long, computed bit by bit without a lookup
		// table.
		long c;
		long crc = 0xFFFFFFFFL;

		for (int i = 0; i < n; i++) {
			// Masking with 0xFF removes the sign extension of the byte.
			c = (crc ^ b[i]) & 0xFF;

			for (int j = 0; j < 8; j++) {
				if ((c & 1L) == 1L) {
					c = 0xEDB88320L ^ (c >> 1);
				} else {
					c >>= 1;
				}
			}

			crc = c ^ (crc >> 8);
		}

		return crc ^ 0xFFFFFFFFL;
	}

	/**
	 * A non-null font switches every text method to the font path.
	 */
	public final void setFont(int fontId) {
		font = BitmapFont.findFont(fontId);
	}

}
