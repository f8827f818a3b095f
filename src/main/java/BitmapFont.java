/*
 * Loads a packed glyph set from a byte array and draws text with it. load parses little-endian
 * tables into the instance fields: glyph sizes, piece records, groups, frames, palettes and pixel
 * data. The text methods map each character to a group index, and drawGroup walks that group's
 * piece records, recursing into nested groups and ending in drawGlyph, which trims a whole palette
 * image down to one glyph through Game's clip rectangle. Layout state is static and shared by all
 * instances: rangeStart/rangeEnd limit drawText and measureText to a substring and are set and
 * reset by the multi-line methods, and measureText leaves its results in maxLineWidth and
 * totalHeight for drawText to read. splitLines fills lineOffsets with page bounds that
 * drawSplitLine reads later.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	/**
	 * Every instance writes decodePixels output here, so each call overwrites what the previous
	 * call returned, whichever font made it.
	 */
	static byte[] decodeBuffer = new byte[4096];

	/**
	 * Bit 0x2 adds per-glyph x/y offsets to the glyph table, and drawGlyph draws nothing while it
	 * is clear.
	 */
	int flags;

	int glyphCount;

	/**
	 * Where each glyph sits inside its palette image; drawGlyph draws the image shifted back by
	 * these so the clip window shows only that glyph. Allocated only when flags has 0x2.
	 */
	byte[] xOffsets;

	byte[] yOffsets;

	byte[] widths;

	byte[] heights;

	/**
	 * For each group, the number of 4-byte pieceRecords entries it owns; pieceIndex gives the
	 * record index of its first one.
	 */
	byte[] pieceCounts;

	short[] pieceIndex;

	/**
	 * Four bytes per id: signed x and y, then unsigned width and height, as read by
	 * computePieceQuad.
	 */
	byte[] pieceData;

	/**
	 * Four bytes per record: the low eight id bits, signed dx, signed dy, and a flag byte whose
	 * low nibble is XORed into the flip flags, whose 0x10 marks a nested group and whose 0xC0
	 * gives two more id bits. Bytes 1 and 2 of the very first record also serve as extra letter
	 * spacing and a baseline shift for all text.
	 */
	byte[] pieceRecords;

	byte[] groupSizes;

	short[] groupIndex;

	/**
	 * Five bytes per frame; groupIndex gives each group's first frame and groupSizes its frame
	 * count.
	 */
	byte[] frameRecords;

	/**
	 * Sixteen slots, of which load fills only the first paletteCount; setPalette ignores empty
	 * slots.
	 */
	int[][] palettes;

	int paletteCount;

	public int currentPalette;

	short pixelFormat;

	byte[] pixelData;

	short[] pixelOffsets;

	/**
	 * Indexed by currentPalette, then by 0 or 1 according to flip bit 1; load only ever assigns an
	 * empty 1x1 table here.
	 */
	Image[][] images;

	/**
	 * Results of measureText for the current range, which drawText reads right afterwards for
	 * alignment.
	 */
	static int maxLineWidth;

	static int totalHeight;

	/**
	 * A character's position in this string is its group index, so 'A' at 33 equals 'A' - ' '; the
	 * two backquotes, the tilde and the trademark sign sit at 64 to 67. extendedChars continue
	 * from charMapLength, which is 68.
	 */
	public static String charMap = " !\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_``\u007e\u2122";
	public static final int charMapLength = charMap.length();
	public static String extendedChars = "\u00c4\u00c1\u00c0\u00c2\u00c3\u01cd\u00df\u00c7\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00cf\u00d1\u00d6\u00d3\u00d2\u00d5\u00d4\u015e\u0162\u00dc\u00da\u00d9\u00db\u0152\u00bf\u00d7\u00a1";

	private int lineSpacing = 0;

	/**
	 * When non-negative, these limit measureText and drawText to [rangeStart, rangeEnd) of the
	 * string; -1 means from the start or to the end.
	 */
	static int rangeStart = -1;

	static int rangeEnd = -1;

	/**
	 * Page bounds from splitLines: page p runs from lineOffsets[2p] to lineOffsets[2p+1]. Page p
	 * also writes index 2p+2, so at most 49 pages fit.
	 */
	static int[] lineOffsets = new int[100];

	static int pageCount;

	static int currentPage;

	BitmapFont() {
	}

	BitmapFont(int n) {
	}

	final void load(byte[] data, int off) {
		load(data, off, 0);
	}

	final void load(byte[] data, int off, int flag) {

		// Any exception, such as reading past the end of data, ends loading quietly and keeps
		// whatever fields were set so far.
		try {
			System.gc();
			int count;
			// The first two bytes are skipped; every multi-byte value after them is little-endian.
			off++;
			off++;
			this.flags = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)
					+ ((data[off++] & 0xff) << 16) + ((data[off++] & 0xff) << 24);
			this.glyphCount = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
			if (this.glyphCount > 0) {
				if ((this.flags & 0x2) != 0) {
					this.xOffsets = new byte[this.glyphCount];
					this.yOffsets = new byte[this.glyphCount];
				}
				this.widths = new byte[this.glyphCount];
				this.heights = new byte[this.glyphCount];
				for (int i = 0; i < this.glyphCount; ++i) {
					if ((this.flags & 0x2) != 0) {
						this.xOffsets[i] = data[off++];
						this.yOffsets[i] = data[off++];
					}
					this.widths[i] = data[off++];
					this.heights[i] = data[off++];
				}
			}
			// Piece record count; the records follow at four bytes each.
			if ((count = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
				this.pieceRecords = new byte[count << 2];
				System.arraycopy(data, off, this.pieceRecords, 0,
						this.pieceRecords.length);
				off += this.pieceRecords.length;
			}
			// Each group entry is a count byte, one ignored byte and a 16-bit first-record index.
			if ((count = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
				this.pieceCounts = new byte[count];
				this.pieceIndex = new short[count];
				for (int i = 0; i < count; ++i) {
					this.pieceCounts[i] = data[off++];
					++off;
					this.pieceIndex[i] = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
				}
				// pieceData is sized from the group count, at four bytes per id.
				count <<= 2;
				this.pieceData = new byte[count];
				for (int i = 0; i < count; ++i) {
					this.pieceData[i] = data[off++];
				}
			}
			// Frame record count; the records follow at five bytes each.
			if ((count = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
				this.frameRecords = new byte[count * 5];
				System.arraycopy(data, off, this.frameRecords, 0,
						this.frameRecords.length);
				off += this.frameRecords.length;
			}
			// Frame groups use the same 4-byte entry layout as the piece groups above.
			if ((count = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8)) > 0) {
				this.groupSizes = new byte[count];
				this.groupIndex = new short[count];
				for (int i = 0; i < count; ++i) {
					this.groupSizes[i] = data[off++];
					++off;
					this.groupIndex[i] = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
				}
			}
			// With no glyphs, neither palettes nor pixel data are read.
			if (this.glyphCount <= 0) {
				System.gc();
				return;
			}
			// Under flag 0x2, when the loadFlags entry at Game.drawIndex names a ready PNG, parsing
			// stops before palettes and pixels and installs an empty 1x1 image table.
			if ((this.flags & 0x2) != 0
					&& Game.loadFlags[Game.drawIndex] >= 0) {
				this.images = new Image[1][1];
				return;
			}
			int paletteSize;
			short paletteFormat = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
			this.paletteCount = data[off++] & 0xff;
			// A stored size of 0 means 256 entries.
			if ((paletteSize = data[off++] & 0xff) == 0) {
				paletteSize = 256;
			}
			this.palettes = new int[16][];
			for (int palette = 0; palette < this.paletteCount; ++palette) {
				this.palettes[palette] = new int[paletteSize];
				// Palettes in any other format stay allocated but all zero.
				if (paletteFormat == 25861) {
					// RGB565 palette entries; 0xF81F (magenta) is transparent
					for (int entry = 0; entry < paletteSize; ++entry) {
						int rgb565 = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
						int alpha = -16777216;
						if (rgb565 == 63519) {
							alpha = 0;
						}
						// Each 5/6/5 field moves to the top of its 8-bit channel and leaves the
						// low bits zero, so 0xFFFF becomes 0xFFF8FCF8.
						this.palettes[palette][entry] = alpha
								| ((rgb565 & 0xf800) << 8)
								| ((rgb565 & 0x7e0) << 5)
								| ((rgb565 & 0x1f) << 3);
					}
				}
			}
			this.pixelFormat = (short) ((data[off++] & 0xff) + ((data[off++] & 0xff) << 8));
			// Two passes over the same per-glyph records: the first only sums the 16-bit length
			// prefixes to size pixelData and note each glyph's offset, and the second copies the
			// bytes in. Offsets are stored as shorts and read back with & 0xFFFF, so values up to
			// 65535 survive.
			if (this.glyphCount > 0) {
				this.pixelOffsets = new short[this.glyphCount];
				int total = 0;
				int scan = off;
				for (int glyph = 0; glyph < this.glyphCount; ++glyph) {
					int length = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
					this.pixelOffsets[glyph] = (short) total;
					scan += length;
					total += length;
				}
				this.pixelData = new byte[total];
				for (int glyph = 0; glyph < this.glyphCount; ++glyph) {

					int length = (data[off++] & 0xff) + ((data[off++] & 0xff) << 8);
					System.arraycopy(data, off, this.pixelData,
							this.pixelOffsets[glyph] & 0xffff, length);
					off += length;
				}
			}
			System.gc();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Drops only the raw pixels; after this decodePixels returns null, while the layout tables and
	 * images keep working.
	 */
	final void release() {
		this.pixelData = null;
		this.pixelOffsets = null;
		System.gc();
	}

	/**
	 * Reads byte 1 of the frame's 5-byte record as unsigned.
	 */
	final int getFrameOffset(int groupId, int frameId) {
		return this.frameRecords[(this.groupIndex[groupId] + frameId) * 5 + 1] & 0xff;
	}

	final int getGroupSize(int groupId) {
		return this.groupSizes[groupId] & 0xff;
	}

	/**
	 * Writes into array the bounds that the frame's piece would cover, without drawing. The
	 * frame's own dx/dy shifts the pivot only when flags has 0x20, added under a flip bit and
	 * subtracted otherwise; the frame's low-nibble flips are then XORed into flags.
	 */
	final void computeFrameQuad(int[] array, int groupId, int frameId, int x, int y,
			int flags, int px, int py) {
		int base = (this.groupIndex[groupId] + frameId) * 5;
		int pieceId;
		// The id takes eight bits from byte 0 and two from the top of byte 4, so byte 0 = 0x12
		// with byte 4 = 0x40 gives 0x112, which is 274.
		pieceId = (this.frameRecords[base] & 0xff)
				| ((this.frameRecords[base + 4] & 0xc0) << 2);
		if ((flags & 0x20) != 0x0) {
			if ((flags & 0x1) != 0x0) {
				px += this.frameRecords[base + 2];
			} else {
				px -= this.frameRecords[base + 2];
			}
			if ((flags & 0x2) != 0x0) {
				py += this.frameRecords[base + 3];
			} else {
				py -= this.frameRecords[base + 3];
			}
		}
		this.computePieceQuad(array, pieceId, x, y, flags
				^ (this.frameRecords[base + 4] & 0xf), px, py);
	}

	/**
	 * Fills quad with left, top, right and bottom in units of 1/256 pixel: x and y are taken as
	 * already scaled, while the pivot and the piece size are whole pixels shifted left by 8.
	 */
	final void computePieceQuad(int[] quad, int pieceId, int x, int y,
			int flags, int px, int py)
	{
		int base = pieceId << 2;
		byte relX = pieceData[base++];
		byte relY = pieceData[base++];
		int w = pieceData[base++] & 0xFF;
		int h = pieceData[base] & 0xFF;

		int drawX;
		int drawY;

		// Mirroring measures from the far edge: with px 0, relX -3 and w 10, drawX is 3 unflipped
		// but 7 when bit 1 is set.
		if ((flags & 1) != 0)
			drawX = (px + (relX + w));
		else
			drawX = (px - relX);

		if ((flags & 2) != 0)
			drawY = (py + (relY + h));
		else
			drawY = (py - relY);

		quad[0] = (x - (drawX << 8));
		quad[1] = (y - (drawY << 8));
		quad[2] = (quad[0] + (w << 8));
		quad[3] = (quad[1] + (h << 8));
	}

	/**
	 * Bounds of a bare glyph at (x, y), with its size scaled by 256 to match computePieceQuad.
	 */
	final void computeGlyphQuad(int[] quad, int glyphId, int x, int y)
	{
		quad[0] = x;
		quad[1] = y;
		quad[2] = (x + ((widths[glyphId] & 0xFF) << 8));
		quad[3] = (y + ((heights[glyphId] & 0xFF) << 8));
	}

	/**
	 * Unlike computeFrameQuad, this always applies the frame's dx/dy, then draws the combined id
	 * as a group moved back by the shifted pivot.
	 */
	final void drawFrame(Graphics g, int groupId, int frameId, int x, int y,
			int flags, int px, int py)
	{
		int base = (groupIndex[groupId] + frameId) * 5;
		int ox = 0;
		int oy = 0;
		int id = frameRecords[base] & 0xFF;
		int id2 = id | ((frameRecords[base + 4] & 0xC0) << 2);

		if ((flags & 1) != 0)
			ox = px + frameRecords[base + 2];
		else
			ox = px - frameRecords[base + 2];

		if ((flags & 2) != 0)
			oy = py + frameRecords[base + 3];
		else
			oy = py - frameRecords[base + 3];

		drawGroup(g, id2, x - ox, y - oy,
				flags ^ (frameRecords[base + 4] & 0xF), ox, oy);
	}

	/**
	 * Draws the group's pieces in record order, so later pieces paint over earlier ones.
	 */
	final void drawGroup(Graphics g, int groupId, int x, int y, int flags, int px, int py)
	{
		int count = pieceCounts[groupId] & 0xFF;

		for (int i = 0; i < count; i++) {
			drawPiece(g, groupId, i, x, y, flags, px, py);
		}
	}

	/**
	 * Resolves one piece record. Under a flip bit the record's offset is subtracted instead of
	 * added, and a leaf glyph is also moved left or up by its own width or height so that it
	 * mirrors around the anchor. Flag 0x10 recurses into another group with the combined flips.
	 */
	private void drawPiece(Graphics g, int groupId, int pieceId, int x, int y,
			int flags, int px, int py)
	{
		int base = (pieceIndex[groupId] + pieceId) << 2;
		int fl = pieceRecords[base + 3] & 0xFF;
		int id = pieceRecords[base] & 0xFF;
		int id2 = id | ((fl & 0xC0) << 2);
		int drawX;
		int drawY;

		if ((flags & 1) != 0)
			drawX = (x - pieceRecords[base + 1]);
		else
			drawX = (x + pieceRecords[base + 1]);

		if ((flags & 2) != 0)
			drawY = (y - pieceRecords[base + 2]);
		else
			drawY = (y + pieceRecords[base + 2]);

		if ((fl & 0x10) != 0) {
			drawGroup(g, id2, drawX, drawY,
					flags ^ (fl & 0xF), px, py);
		} else {
			if ((flags & 1) != 0)
				drawX -= (widths[id2] & 0xFF);
			if ((flags & 2) != 0)
				drawY -= (heights[id2] & 0xFF);

			drawGlyph(g, id2, drawX, drawY, flags ^ (fl & 0xF));
		}
	}

	/**
	 * Draws the glyph with its top-left at (x, y), limited to Game's clip rectangle. Only flip bit
	 * 1 is used, and when its image slot is null nothing is drawn.
	 */
	final void drawGlyph(Graphics g, int glyphId, int x, int y, int flags)
	{
		int w = widths[glyphId] & 0xFF;
		int h = heights[glyphId] & 0xFF;

		if (w <= 0 || h <= 0) {
			return;
		}

		if ((this.flags & 2) == 0) {
			return;
		}

		int ox = xOffsets[glyphId] & 0xFF;
		int oy = yOffsets[glyphId] & 0xFF;

		if (ox < 0 || oy < 0) {
			return;
		}

		// Skips glyphs wholly outside the clip rectangle, then trims the glyph box to it: with
		// clipX 0, x -4 and w 10, the clip becomes x 0, width 6.
		if (x >= Game.clipX + Game.clipWidth
				|| y >= Game.clipY + Game.clipHeight
				|| x + w < Game.clipX
				|| y + h < Game.clipY) {
			return;
		}

		int clipX2 = x;
		int clipY2 = y;
		int clipW2 = w;
		int clipH2 = h;

		if (x < Game.clipX) {
			clipX2 = Game.clipX;
			clipW2 += x - Game.clipX;
		}

		if (y < Game.clipY) {
			clipY2 = Game.clipY;
			clipH2 += y - Game.clipY;
		}

		if (clipX2 + clipW2 > Game.clipX + Game.clipWidth) {
			clipW2 = Game.clipX + Game.clipWidth - clipX2;
		}

		if (clipY2 + clipH2 > Game.clipY + Game.clipHeight) {
			clipH2 = Game.clipY + Game.clipHeight - clipY2;
		}

		// This clip stays set on g after the method returns.
		g.setClip(clipX2, clipY2, clipW2, clipH2);

		// index 1 holds the horizontally flipped image
		if (0 != (flags & 1)) {
			if (images[currentPalette][1] != null) {
				// The whole image is drawn, offset so that the glyph lands at (x, y); the clip
				// shows only the glyph's part.
				g.drawImage(images[currentPalette][1], x - ox, y - oy, 0);
			}
		} else {
			g.drawImage(images[currentPalette][0], x - ox, y - oy, 0);
		}
	}

	/**
	 * Expands one glyph to one byte per pixel in the shared buffer and returns that buffer, which
	 * is longer than w*h; its contents only hold until the next call on any font. Returns null
	 * after release or for an empty glyph, and for an unknown pixelFormat returns the buffer
	 * without writing to it.
	 */
	final byte[] decodePixels(int glyphId)
	{
		if (pixelData == null || pixelOffsets == null) {
			return null;
		}

		int w = widths[glyphId] & 0xFF;
		int h = heights[glyphId] & 0xFF;

		if (w <= 0 || h <= 0) {
			return null;
		}

		// The shared static buffer only grows. It keeps one byte past w*h for the last nibble of
		// an odd 4-bit glyph, and requests under 4096 get 1024 bytes of slack.
		if (decodeBuffer == null || w * h + 1 > decodeBuffer.length) {
			int size = w * h + 1;
			if (size < 4096) {
				size += 1024;
			}
			decodeBuffer = new byte[size];
		}

		byte[] out = decodeBuffer;
		byte[] src = this.pixelData;
		int srcPos = pixelOffsets[glyphId] & 0xFFFF;
		int dst = 0;
		int len = w * h;

		if (this.pixelFormat == 5632) {
			// two 4-bit pixels per byte, high nibble first
			for (;;) {
				// With an odd w*h, the last nibble pair writes one byte past len. That byte is
				// still inside the buffer, which always keeps one spare byte.
				if (dst >= len) {
					break;
				}

				int highNibble = (src[srcPos] >> 4) & 0xF;
				out[dst] = (byte) highNibble;
				dst = dst + 1;

				int lowNibble = src[srcPos] & 0xF;
				out[dst] = (byte) lowNibble;
				dst = dst + 1;

				srcPos++;
			}
		} else if (this.pixelFormat == 22018) {
			// one 8-bit pixel per byte
			for (;;) {
				if (dst >= len) {
					break;
				}

				out[dst] = src[srcPos];
				dst++;
				srcPos++;
			}
		}

		return out;
	}

	/**
	 * A slot that is empty is ignored, as is any call when no palettes were loaded; indices
	 * outside 0 to 15 throw.
	 */
	final void setPalette(int index) {
		if (this.palettes == null)
			return;
		if (this.palettes[index] != null)
			this.currentPalette = index;
	}

	final void setLineSpacing(int sp) {
		this.lineSpacing = sp;
	}

	/**
	 * Follows drawText's character handling without drawing. It sums each line's width per
	 * character, keeps the widest in maxLineWidth, and starts totalHeight at one line height,
	 * adding lineSpacing plus line height for each newline.
	 */
	private void measureText(String str)
	{
		// Glyph 0's width is forced to 2; a space advances by that, plus byte 1 of the first piece
		// record, plus 1, so by 3 pixels when that byte is 0.
		widths[0] = 2;
		maxLineWidth = 0;
		totalHeight = heights[0] & 0xFF;
		int lineW = 0;
		int startIdx = 0;
		int endIdx = 0;

		if (rangeStart >= 0) {
			startIdx = rangeStart;
		}
		if (rangeEnd >= 0) {
			endIdx = rangeEnd;
		} else {
			endIdx = str.length();
		}

		int i = startIdx;
		for (;;) {
			if (i >= endIdx) {
				break;
			}

			int ch = str.charAt(i);

			if (ch == '`' || ch == '\u00a9') {
				ch = 'A';
			} else if (ch == '~' || ch == '\u00ae') {
				ch = 'B';
			} else if (ch == '\u007e' || ch == '\u2122') {
				ch = 'C';
			} else if (ch == '\r') {
				i++;
				continue;
			} else if (ch > 32) {
				if (ch > 127) {
					// A character missing from extendedChars gives -1 + 68, which is group 67.
					ch = extendedChars.indexOf(ch) + charMapLength;
				} else {
					ch -= ' ';
				}
			} else if (ch == ' ') {
				lineW += (widths[0] & 0xFF) + pieceRecords[1] + 1;
				i++;
				continue;
			} else if (ch == '\n') {
				if (lineW > maxLineWidth) {
					maxLineWidth = lineW;
				}
				lineW = 0;
				totalHeight += lineSpacing + (heights[0] & 0xFF);
				i++;
				continue;
			} else if (ch == 1) {
				// skip the palette argument
				i++;
				i++;
				continue;
			} else if (ch == 2) {
				i++;
				ch = str.charAt(i);
			} else {
				i++;
				continue;
			}

			// The advance is the width of the glyph of the group's first piece, plus that piece's
			// x offset, the global spacing byte and 1.
			int pieceRecBase = pieceIndex[ch] * 4;
			int glyphId = pieceRecords[pieceRecBase] & 0xFF;
			int charW = widths[glyphId] & 0xFF;

			lineW += charW + pieceRecords[pieceRecBase + 1] + pieceRecords[1] + 1;

			i++;
		}

		if (lineW > maxLineWidth) {
			maxLineWidth = lineW;
		}
	}

	/**
	 * Draws the whole string, or the current range, from (x, y), drawing each character as its
	 * group with no flips. Flag 0x8 right-aligns and 0x1 centres on x, 0x20 bottom-aligns and 0x2
	 * centres on y, and measureText runs only when one of these is set.
	 */
	final void drawText(Graphics g, String str, int x, int y, int flags)
	{
		widths[0] = 2;
		// The baseline shift from byte 2 of the first piece record applies to every line.
		int origY = y - pieceRecords[2];
		if ((flags & 0x2B) != 0) {
			measureText(str);
			if ((flags & 0x8) != 0) {
				x -= maxLineWidth;
			} else if ((flags & 0x1) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((flags & 0x20) != 0) {
				origY -= totalHeight;
			} else if ((flags & 0x2) != 0) {
				origY -= totalHeight >> 1;
			}
		}
		int curX = x;
		int curY = origY;
		// Code 1 switches the palette for the rest of this call; the caller's palette is restored
		// at the end.
		int savedPalette = currentPalette;
		int startIdx = 0;
		int endIdx = 0;

		if (rangeStart >= 0) {
			startIdx = rangeStart;
		}
		if (rangeEnd >= 0) {
			endIdx = rangeEnd;
		} else {
			endIdx = str.length();
		}

		int i = startIdx;
		for (;;) {
			if (i >= endIdx) {
				break;
			}

			int ch = str.charAt(i);

			if (ch == '`' || ch == '\u00a9') {
				ch = 'A';
			} else if (ch == '~' || ch == '\u00ae') {
				ch = 'B';
			} else if (ch == '\u007e' || ch == '\u2122') {
				ch = 'C';
			} else if (ch == '\r') {
				i++;
				continue;
			} else if (ch > 32) {
				if (ch > 127) {
					ch = extendedChars.indexOf(ch) + charMapLength;
				} else {
					ch -= ' ';
				}
			} else if (ch == ' ') {
				curX += (widths[0] & 0xFF) + pieceRecords[1] + 1;
				i++;
				continue;
			} else if (ch == '\n') {
				curX = x;
				curY += lineSpacing + (heights[0] & 0xFF);
				i++;
				continue;
			} else if (ch == 1) {
				i++;
				// The character after code 1 is used as the palette index by its char value.
				currentPalette = str.charAt(i);
				i++;
				continue;
			} else if (ch == 2) {
				i++;
				ch = str.charAt(i);
			} else {
				i++;
				continue;
			}

			drawGroup(g, ch, curX, curY, 0, 0, 0);

			int pieceRecBase = pieceIndex[ch] * 4;
			int glyphId = pieceRecords[pieceRecBase] & 0xFF;
			int charW = widths[glyphId] & 0xFF;

			// Advance also includes the character's own piece x offset, as in measureText and
			// wrapText.
			int advance = charW + pieceRecords[pieceRecBase + 1] + pieceRecords[1] + 1;

			curX += advance;
			i++;
		}

		currentPalette = savedPalette;
	}

	/**
	 * Groups the text's lines into pages of perPage lines and records each page's start and end in
	 * lineOffsets, then sets pageCount and resets currentPage to 0. With 5 lines and perPage 2,
	 * pages end at the second and fourth newline and the last runs to the text length, giving
	 * pageCount 3. breaks holds up to 199 newlines.
	 */
	static void splitLines(String text, int perPage)
	{
		int lineCount = 0;
		int len = text.length();
		int[] breaks = new int[200];
		for (int j = 0; j < len; ++j) {
			if (text.charAt(j) == '\n') {
				breaks[lineCount++] = j;
			}
		}
		breaks[lineCount++] = len;
		currentPage = 0;
		lineOffsets[0] = 0;
		for (int line = 0; line < lineCount; ++line) {
			if ((line + 1) % perPage == 0) {
				lineOffsets[currentPage * 2 + 1] = breaks[line];
				lineOffsets[currentPage * 2 + 2] = breaks[line] + 1;
				++currentPage;
			}
		}
		if (lineCount % perPage != 0) {
			lineOffsets[currentPage * 2 + 1] = breaks[lineCount - 1];
			lineOffsets[currentPage * 2 + 2] = breaks[lineCount - 1] + 1;
			++currentPage;
		}
		pageCount = currentPage;
		currentPage = 0;
	}

	/**
	 * Draws page index as laid out by splitLines, which must have run on the same text first.
	 */
	final void drawSplitLine(Graphics g, String str, int index, int x, int y, int flags) {
		drawTextClipped(g, str, lineOffsets[index * 2], lineOffsets[index * 2 + 1], x, y, flags, false);
	}

	/**
	 * Draws each newline-separated line through drawText by setting rangeStart/rangeEnd, so
	 * horizontal alignment works per line. For 0x20 or 0x2 the block is raised by all or half of
	 * (lines - 1) line heights, so 3 lines of height 12 move up by 24 or 12. Both range fields go
	 * back to -1 afterwards, and at most 99 newlines fit.
	 */
	final void drawMultiLine(Graphics g, String text, int x, int y, int flags)
	{
		int i = 0;
		int len = text.length();
		int[] breaks = new int[100];
		for (int j = 0; j < len; ++j) {
			if (text.charAt(j) == '\n') {
				breaks[i++] = j;
			}
		}
		breaks[i++] = len;
		int lineH = lineSpacing + (heights[0] & 0xFF);
		if ((flags & 0x20) != 0) {
			y -= lineH * (i - 1);
		} else if ((flags & 0x2) != 0) {
			y -= lineH * (i - 1) >> 1;
		}
		int j = 0;
		for (;;) {
			if (j >= i) {
				break;
			}
			rangeStart = j > 0 ? breaks[j - 1] + 1 : 0;
			rangeEnd = breaks[j];
			drawText(g, text, x, y + j * lineH, flags);
			++j;
		}
		rangeStart = -1;
		rangeEnd = -1;
	}

	private void drawTextClipped(Graphics g, String text, int start, int end, int x,
			int y, int flags, boolean doClip)
	{
		int i = 0;
		int len = end;
		int[] breaks = new int[100];
		for (int j = start; j < len; ++j) {
			if (text.charAt(j) == '\n') {
				breaks[i++] = j;
			}
		}
		breaks[i++] = len;
		int lineH = lineSpacing + (heights[0] & 0xFF);
		if ((flags & 0x20) != 0) {
			y -= lineH * (i - 1);
		} else if ((flags & 0x2) != 0) {
			y -= lineH * (i - 1) >> 1;
		}
		int j = 0;
		for (;;) {
			if (j >= i) {
				break;
			}
			// Ranges are clamped to [start, end), so the first line begins at start even when no
			// newline comes before it.
			rangeStart = j > 0 && breaks[j - 1] + 1 > start ? breaks[j - 1] + 1 : start;
			rangeEnd = breaks[j] > end ? end : breaks[j];
			int drawY = y + j * lineH;
			// With doClip, lines lying more than one line height outside g's current clip are
			// skipped.
			if (doClip) {
				int ty = g.getClipY();
				int th = g.getClipHeight();
				if (drawY < ty - lineH || drawY > ty + th + lineH) {
					++j;
					continue;
				}
			}
			drawText(g, text, x, drawY, flags);
			++j;
		}
		rangeStart = -1;
		rangeEnd = -1;
	}

	/**
	 * Counts only newlines, so a single line gives 0 and "a\nb" gives one line height.
	 */
	final int getTextHeight(String text) {
		int lineH = lineSpacing + (heights[0] & 0xFF);
		int h = 0;
		int len = text.length();
		int i = 0;
		for (;;) {
			if (i >= len) {
				break;
			}
			if (text.charAt(i) == '\n') {
				h += lineH;
			}
			++i;
		}
		return h;
	}

	/**
	 * Returns a copy of text with '\n' inserted so that lines fit maxWidth, using the same
	 * advances as measureText. When a character pushes the width past maxWidth, it scans back to
	 * the nearest space or newline; at a space, the newline goes right after it, and scanning
	 * resumes at the new line's first character with width 0, so the moved word is measured again.
	 */
	public final String wrapText(String text, int maxWidth)
	{
		widths[0] = 2;
		int lineW = 0;
		int len = text.length();
		StringBuffer outBuf = new StringBuffer(text);
		int i = 0;
		for (;;) {
			if (i >= len) {
				break;
			}
			int ch = outBuf.charAt(i);
			if (ch == '`' || ch == '\u00a9') {
				ch = 'A';
			} else if (ch == '~' || ch == '\u00ae') {
				ch = 'B';
			} else if (ch == '\u007e' || ch == '\u2122') {
				ch = 'C';
			} else if (ch > 32) {
				if (ch > 127) {
					ch = extendedChars.indexOf(ch) + charMapLength;
				} else {
					ch -= ' ';
				}
			} else if (ch == ' ') {
				lineW += (widths[0] & 0xFF) + pieceRecords[1] + 1;
				++i;
				continue;
			} else if (ch == '\n') {
				lineW = 0;
				++i;
				continue;
			} else if (ch == 1) {
				++i;
				++i;
				continue;
			} else if (ch == 2) {
				++i;
				ch = outBuf.charAt(i);
			} else {
				++i;
				continue;
			}
			int pieceRecBase = pieceIndex[ch] * 4;
			int glyphId = pieceRecords[pieceRecBase] & 0xFF;
			lineW += (widths[glyphId] & 0xFF) + pieceRecords[pieceRecBase + 1] + pieceRecords[1] + 1;
			if (lineW > maxWidth) {
				// break the line at the last space of this line; a line without one stays whole
				int s = i;
				for (; s > 0 && outBuf.charAt(s) != ' ' && outBuf.charAt(s) != '\n'; --s) {
				}
				if (outBuf.charAt(s) == ' ') {
					i = s + 1;
					outBuf.insert(i, '\n');
					++len;
					lineW = 0;
				}
			}
			++i;
		}
		return outBuf.toString();
	}
}
