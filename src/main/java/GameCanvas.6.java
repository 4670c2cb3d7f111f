import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private static byte		[] charWidths;
	private static char		[] charSet;
	private static boolean music,sound;
	private static boolean vibration;
	private static Player [] players;
	private static int []playerTypes;
	public static int SCR_WIDTH, SCR_HEIGHT;
	    private static int level;
	    private static byte breakWidth;
	    private static int flagMode;
	    private static int counter;
	    private static int dataOffset;
	    private static int limitPos;
	    private static int cashValue;
	    private static int lineCount;
	    private static int lineHeight2;
	    private static int bonusCount;
	    static int scrollX2;
	    private static int chunkIndex;
	    private static int chunkLength;
	    private static int streamPos;
	    private static int lineHeight;
	    private static int baseline;
	    private static int charSpacing;
	    static Sprite plane;
	    private static Sprite2 currentSet;
	    public static Sprite2[] sprites;
	    private static InputStream chunkStream;
	    private static String chunkPrefix;
	    private static String chunkName;
	    private static boolean compactLayout;
	    private static int[] rowTops;
	    private static int[] rowLefts;
	    private static int[] rowWidths;
	    private static int[] rowHeights;
	    private static int[] rowCodes;
	    private static int[] rowFlags;
	    private static int[] chunkStarts;
	    private static int[] chunkOffsets;
	    private static int[] chunkSizes;
	    private static int footerOffset;
	    private static short[] glyphIndex;
	    private static short[][] glyphSource;
	    private static short[][] glyphCache;
	    private static short[][] glyphParts;
	    private static short[][] glyphDirect;
	    private static int cacheKey = -1;
	    private static short[][] lineCache = new short[5][];
	    private static boolean saveFailed = false;
	    private static byte phase = 0;
	    private static long flagBits;


	public static void startLevel() {
		playSound(8198, 1);
		vibrate(300);
	}

	private static void drawFrame(Graphics g, int y, boolean flag) {
		// The side margin is SCR_WIDTH / 30. For width 320, the margin is 10, the inner width is
		// 300, and half of it is 150.
		int panelY = y + footerOffset / 2;
		Sprite2 panelSprite = sprites[9];
		g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
		int frameX = sprites[9].offsetX[6];
		int rightX;
		// In landscape the frame is centred. In compact mode it is also limited to half of the
		// inner width.
		if (SCR_WIDTH > SCR_HEIGHT) {
			if (!compactLayout) {
				rightX = frameX + SCR_WIDTH / 30;
				rightX += (SCR_WIDTH -
				           SCR_WIDTH / 30 -
				           SCR_WIDTH / 30) / 2;
			} else {
				rightX = frameX + SCR_WIDTH / 30;
				rightX += (SCR_WIDTH -
				           SCR_WIDTH / 30 -
				           SCR_WIDTH / 30 -
				           (SCR_WIDTH -
				            SCR_WIDTH / 30 -
				            SCR_WIDTH / 30) / 2) / 2;
			}
		} else {
			rightX = frameX + SCR_WIDTH / 30;
		}
		int rightEdge = SCR_WIDTH - SCR_WIDTH / 30;
		if (SCR_WIDTH > SCR_HEIGHT && compactLayout) {
			rightEdge = rightX +
			            (SCR_WIDTH -
			             SCR_WIDTH / 30 -
			             SCR_WIDTH / 30) / 2;
		}
		int offset = flag ? 3 : 0;
		panelSprite.paintFrame(g, offset, rightX, panelY, 0);
		panelSprite.paintFrame(g, offset + 1, rightEdge, panelY, 0);
		g.setClip(panelSprite.offsetX[offset] +
		          rightX,
		          panelY -
		          (panelSprite.offsetY[offset + 2] -
		           sprites[9].offsetX[6]) /
		          2,
		          rightEdge -
		          panelSprite.offsetX[offset + 1] -
		          (panelSprite.offsetX[offset] +
		           rightX),
		          panelSprite.offsetY[offset + 2]);
		// The middle segment is tiled under a clip, so the last tile cannot spill over the right
		// cap.
		for (int x = rightX + panelSprite.offsetX[offset];
		     x < rightEdge - panelSprite.offsetX[offset + 1]; x +=
		         panelSprite.
		             offsetX[offset + 2]) {
			panelSprite.paintFrame(g, offset + 2, x,
			                       panelY, 0);
		}
		g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
	}

	private static boolean sendRecord(ByteArrayOutputStream stream) {
		boolean success = false;
		// After the first failed save, later saves are skipped and return false. Record 1 is
		// overwritten, so it must already exist.
		if (!saveFailed) {
			try {
				byte[] data = stream.toByteArray();
				RecordStore store = openOrCreateStore("ProjectNameRMS");
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
				success = true;
			} catch (Exception e) {}
			saveFailed |= !success;
			phase = success ? (byte) 0 : (byte) 1;
		}
		return success;
	}

	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
		short[] codes = encodeText(text);
		drawGlyphRange(g, codes, x, y, 0, codes.length - 1, anchor);
	}

	private static int getCodeLength(int id) {
		return measureCodes(getCodes(id));
	}

	private static void drawMenu(Graphics g, boolean flag) {
		g.setClip(0, 0, SCR_WIDTH, SCR_HEIGHT);
		g.setColor(0x379fcb);
		g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGHT);
		// Zero means unset. The value is SCR_WIDTH times 1024, so 240 gives 245760.
		if (scrollX2 == 0) {
			scrollX2 = SCR_WIDTH << 10;
		}
		paintSprites(g);
		// The ground strip is tiled across the whole bottom edge.
		short segmentWidth = sprites[18].offsetX[1];
		for (int x = 0; x < SCR_WIDTH; x += segmentWidth) {
			sprites[18].paintFrame(g, 1, x, SCR_HEIGHT, 0);
		}
		sprites[18].paintFrame(g, 0, 0, SCR_HEIGHT, 0);
		String levelText = "" + (level + 1);
		int labelX = -sprites[18].frameOffsetX(0) + sprites[18].frameWidths[0];
		int labelY = SCR_HEIGHT - sprites[18].frameOffsetY(0) + (sprites[18].frameHeights[1] >> 1);
		setCurrentPanel(4);
		drawTextLine(g, 165, labelX, labelY, 3);
		// The level number starts two thirds of the panel width to the right of the label.
		labelX += (sprites[18].frameWidths[1] / 3 << 1);
		labelY += sprites[18].frameHeights[1] / 10;
		drawGlyphs(g, encodeText(levelText), labelX, labelY, 8);
		if (!flag) {
			plane.draw(g);
			drawOverlay(g);
		}
	}

	private static void drawGlyphs(Graphics g, short[] codes, int x, int y, int anchor) {
		drawGlyphsAligned(g, codes, codes.length - 1, x, y, anchor);
	}

	/**
	 * Clears the horizontal bit after shifting x, so drawGlyphRange does not shift the same text a
	 * second time.
	 */
	private static void drawGlyphsAligned(Graphics g, short[] codes, int length, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= measureRange(codes, 0, length) >> 1;
			anchor &= ~1;
		} else if ((anchor & 8) != 0) {
			x -= measureRange(codes, 0, length);
			anchor &= ~8;
		}
		drawGlyphRange(g, codes, x, y, 0, length, anchor | 16);
	}

	private static void drawGlyphRange(Graphics g, short[] codes, int x, int y, int start, int end, int anchor) {
		if (start >= codes.length || end >= codes.length) {
			// Draws glyphs codes[start..end] inclusive. If start or end is past the array, nothing
			// is drawn. Bits: 64 baseline, 32 bottom, 2 vertical centre, 1 horizontal centre, 8
			// right edge.
			return;
		}
		if ((anchor & 64) != 0) {
			y -= baseline;
		} else if ((anchor & 32) != 0) {
			y -= lineHeight;
		} else if ((anchor & 2) != 0) {
			y -= lineHeight >> 1;
		}
		if ((anchor & 1) != 0) {
			x -= measureRange(codes, start, end) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= measureRange(codes, start, end);
		}
		// Glyphs are painted from the baseline, so every vertical anchor is turned into a baseline
		// y here.
		y += baseline;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int i = start; i <= end; i++) {
			int code = codes[i] & 0xFFFF;
			// 65535 is skipped, 65534 only advances by the break width
			if (code == 65535) {
				continue;
			}
			if (code == 65534) {
				x += breakWidth;
			} else {
				drawGlyph(g, code, x, y);
				x += (codes[i] & 0xFFFF) == 65534
				     ? (int) breakWidth
				     : charWidths[codes[i] & 0xFFFF] +
				     charSpacing;
			}
		}
		// Restores the caller's clip, since each drawGlyph call may change it.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void setVibration(boolean enabled) {
		vibration = enabled;
		// Turning vibration off also stops a vibration that is running.
		if (!enabled) {
			DeviceControl.stopVibra();
		}
	}

	private static void setFlags(boolean starting, boolean empty, boolean playing) {
		// Resources are cleared before the flags change when playing is set.
		if (playing) {
			clearResources();
		}
		music = starting;
		sound = empty;
	}

	/**
	 * The row tables hold at most 1024 entries. A code of -1 is an empty line. The 0x1000000,
	 * 0x2000000 and 0x4000000 bits mark entries whose low 24 bits index the font's offset tables.
	 */
	private static void layoutText(int[] codes, Sprite2 font, int startX, int startY) {
		currentSet = font;
		dataOffset = startX;
		limitPos = startY;
		lineCount = 0;
		cashValue = 0;
		rowTops = new int[1024];
		rowLefts = new int[1024];
		rowWidths = new int[1024];
		rowHeights = new int[1024];
		rowCodes = new int[1024];
		rowFlags = new int[1024];
		int y = 0;
		int totalVRS = 0;
		int lineNumber = 0;
		int extraHeight = 0;
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == -1) {
				y += lineHeight;
				lineNumber++;
				continue;
			}
			if ((codes[i] & 0x1000000) != 0) {
				y = addSingleRow(codes, font, i, y);

				continue;
			}
			if ((codes[i] & 0x2000000) != 0) {
				int imageID = codes[i] & 0xFFFFFF;
				int rowIndex = addSingleRow(codes, font, i, y);
				int bmpWidth = font.offsetX[imageID];

				i++;
				y = addRows(codes, i, rowIndex, bmpWidth, lineHeight);
				continue;
			}
			if ((codes[i] & 0x4000000) != 0) {
				int imageID = codes[i] & 0xFFFFFF;
				int rowIndex = addSingleRow(codes, font, i, y);

				i++;
				// The image takes whole lines, at least one. Any part of a line left over goes to
				// extraHeight.
				int numRows = font.offsetY[imageID] / lineHeight;
				if (numRows == 0) {
					numRows = 1;
				} else {
					extraHeight += font.offsetY[imageID] %
					               lineHeight;
				}
				y = addRows(codes, i, rowIndex, font.offsetX[imageID],
				            numRows * lineHeight);
				totalVRS++;
				continue;
			}
			y = addRows(codes, i, y, 0, 0);
		}
		setCurrentPanel(1);
		lineHeight2 = lineHeight;
		// This is the text height minus the visible limit. If it is not positive, everything fits,
		// and limitPos becomes the laid-out height.
		bonusCount = (lineCount -
		              totalVRS +
		              lineNumber) *
		             lineHeight2 +
		             extraHeight -
		             limitPos;
		if (bonusCount <= 0) {
			limitPos = y;
		}
	}

	private static boolean isPlaying() {
		boolean flag = false;
		// Only a started player of type 8201 counts. All 12 slots are checked.
		for (int i = 0; i < 12; ++i) {
			if ((players[i] != null) &&
			    (players[i].getState() == Player.STARTED)) {
				if (8201 == playerTypes[i]) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	private static boolean isUpperCase(char c) {
		return c >= 'A' && c <= 'Z';
	}

	private static boolean packExists(int packID) {
		boolean exists = false;
		try {
			// Any failure to open counts as the pack being absent.
			DataInputStream in = openResource("PACK" + packID);
			if (in != null) {
				in.close();
				exists = true;
			}
		} catch (Exception e) {}
		return exists;
	}

	/**
	 * flagMode 1 selects the second mask, and any other mode selects the first.
	 */
	private static boolean testFlag(long bit0Mask, long bit1Mask) {
		return GameCanvas.flagMode == 1
		       ? (flagBits & bit1Mask) != 0
		       : (flagBits & bit0Mask) != 0;
	}

	private static int getCounter() {
		return counter;
	}

	private static boolean drawTextById(Graphics g, int id, int x, int y, int width, int height, int startLine,
	                                    int anchor) {
		return drawTextLines(g, getCodes(id),
		                     getLineCodes(id, width),
		                     x, y, width, height, startLine,
		                     anchor);
	}

	private static boolean drawWrappedCodes(Graphics g, short[] codes, int x, int y, int width, int height,
	                                        int anchor) {
		return drawTextLines(g, codes, breakLines(codes, width), x, y, width, height, 0, anchor);
	}

	private static boolean drawTextLines(Graphics g, short[] codes, short[] lines, int x, int y, int width,
	                                     int height, int startLine, int anchor) {
		// lines holds four header slots, then pairs of (last index, width), so (lines.length - 4)
		// / 2 is the row count.
		int rows = (lines.length - 4) / 2;
		if (startLine >= rows) {
			return true;
		}
		int lh = lineHeight;
		if ((anchor & 2) != 0) {
			int diff = (height - rows * lh) / 2;
			if (diff > 0) {
				y += diff;
			} else {
				y += height % lh / 2;
			}
		}
		if ((anchor & 32) != 0) {
			int diff = height - rows * lh;
			if (diff > 0) {
				y += diff;
			} else {
				// When the text is taller than the box, the start line is moved toward the end,
				// with zero as the floor.
				startLine = rows - height % lh;
				if (startLine < 0) {
					startLine = 0;
				}
			}
		}
		boolean horizCenter = (anchor & 1) != 0;
		boolean rightAlign = !horizCenter && (anchor & 8) != 0;
		if (horizCenter) {
			x += width >> 1;
		} else if (rightAlign) {
			x += width;
		}
		int bottom = height + y - lh;
		int startPos = 0;
		if (startLine != 0) {
			// Drawing resumes one past the last index of the line before startLine.
			startPos = lines[(startLine - 1) * 2 + 4] + 1;
		}
		for (int i = startLine; i < rows; i++) {
			int startHalf = 0;
			int idx = (i << 1) + 4;
			if (horizCenter) {
				startHalf = lines[idx + 1] / 2;
			}
			if (rightAlign) {
				startHalf = lines[idx + 1];
			}
			drawGlyphRange(g, codes, x - startHalf, y, startPos,
			               lines[idx], 4 | 16);
			y += lh;
			// Returns false when the text did not fit, so the caller can scroll. It returns true
			// once the last row has been drawn.
			if (y > bottom && i < rows - 1) {
				return false;
			}
			startPos = lines[idx] + 1;
		}
		return true;
	}

	/**
	 * Each chunk resource begins with one 4-byte size per entry, so data starts at chunkLength *
	 * 4. Offsets are running sums of those sizes. For example, sizes 10 and 20 in a chunk of 2
	 * give offsets 8 and 18. Any failure, including an index outside every chunkStarts range,
	 * returns null.
	 */
	private static byte[] loadBytes(int index) {
		byte[] data = null;
		try {
			int chunkStart = -1;
			for (int i = 0; i < GameCanvas.chunkStarts.length - 1; i++) {
				if (index >= GameCanvas.chunkStarts[i] &&
				    index <
				    GameCanvas.chunkStarts[i + 1]) {
					chunkStart = i;
					break;
				}
			}
			// Switching to a new chunk closes the old stream and reads the new header. streamPos
			// then tracks where the open stream stands.
			if (GameCanvas.chunkIndex != chunkStart) {
				GameCanvas.chunkIndex = chunkStart;
				GameCanvas.chunkLength =
				    GameCanvas.chunkStarts[GameCanvas.chunkIndex + 1] -
				    GameCanvas.chunkStarts[GameCanvas.chunkIndex];
				GameCanvas.chunkOffsets =
				    new int[GameCanvas.chunkLength];
				GameCanvas.chunkSizes =
				    new int[GameCanvas.chunkLength];
				GameCanvas.chunkName =
				    GameCanvas.chunkPrefix +
				    GameCanvas.chunkIndex;
				if (GameCanvas.chunkStream != null) {
					GameCanvas.chunkStream.close();
					GameCanvas.chunkStream = null;
				}
				GameCanvas.chunkStream =
				    openResource(GameCanvas.chunkName);
				GameCanvas.streamPos = GameCanvas.chunkLength *
				                       4;
				GameCanvas.chunkOffsets[0] =
				    GameCanvas.streamPos;
				for (int i = 0; i < GameCanvas.chunkLength;
				     i++) {
					GameCanvas.chunkSizes[i] = readInt(
					                               GameCanvas.chunkStream);
				}
				for (int i = 1; i < GameCanvas.chunkLength;
				     i++) {
					GameCanvas.chunkOffsets[i] =
					    GameCanvas.chunkOffsets[i - 1] +
					    GameCanvas.chunkSizes[i - 1];
				}
			}
			int fileIndex = index -
			                GameCanvas.chunkStarts[GameCanvas.chunkIndex];
			if (GameCanvas.chunkOffsets[fileIndex] >
			    GameCanvas.streamPos) {
				GameCanvas.chunkStream.skip(
				    GameCanvas.chunkOffsets[fileIndex] -
				    GameCanvas.streamPos);
			} else if (GameCanvas.chunkOffsets[fileIndex] <
			           GameCanvas.streamPos) {
				GameCanvas.chunkStream.close();
				GameCanvas.chunkStream =
				    openResource(GameCanvas.chunkName);
				GameCanvas.chunkStream.skip(
				    GameCanvas.chunkOffsets[fileIndex]);
			}
			int len = GameCanvas.chunkSizes[fileIndex];
			data = new byte[len];
			GameCanvas.chunkStream.read(data, 0, len);
			GameCanvas.streamPos =
			    GameCanvas.chunkOffsets[fileIndex] +
			    len;
		} catch (Exception e) {
			data = null;
		}
		return data;
	}

	private static short[] getCodes(int id) {
		int idx = 0;
		short[] ret = null;
		if (glyphDirect[id] != null) {
			return glyphDirect[id];
		}
		idx = indexOfId(id);
		if (GameCanvas.glyphCache[idx] == null) {
			short[][] cache = GameCanvas.glyphCache;
			short[] codes = glyphSource[idx];
			int length = codes.length;
			// a 65535 marker followed by an id is replaced by that part's codes
			for (int i = 0; i < codes.length; i++) {
				if ((codes[i] & 0xFFFF) == 65535) {
					length -= 2;
					i++;
					short id2 = codes[i];
					if (glyphParts[id2] == null) {
						glyphParts[id2] = loadSubCodes(id2);
					}
					length += glyphParts[id2].length;
				}
			}
			short[] allCodes = new short[length];
			int z = 0;
			for (int i = 0; i < codes.length; i++) {
				if ((codes[i] & 0xFFFF) == 65535) {
					i++;
					for (int j = 0;
					     j < glyphParts[codes[i]].length;
					     j++) {
						allCodes[z++] =
						    glyphParts[codes[i]][j];
					}
				} else {
					allCodes[z++] = codes[i];
				}
			}
			cache[idx] = allCodes;
			setTotalWidth(findSlot(glyphIndex[idx], false));
		}
		ret = GameCanvas.glyphCache[idx];
		return ret;
	}

	private static short[] getLineCodes(int id, int width) {
		int idx = findSlot(id, true);
		// The cached breaks are reused only while width, charSpacing and cacheKey all match the
		// header that breakLines wrote. Slot 0 is then set to the id.
		if (lineCache[idx] != null &&
		    lineCache[idx][1] == width &&
		    lineCache[idx][2] == charSpacing &&
		    lineCache[idx][3] == cacheKey) {
			return lineCache[idx];
		}
		lineCache[idx] = breakLines(getCodes(id), width);
		lineCache[idx][0] = (short) id;
		return lineCache[idx];
	}

	private static short[] readShortArray(DataInputStream in) {
		short[] arr = null;
		try {
			short size = in.readShort();
			arr = new short[size];
			for (int i = 0; i < size; i++) {
				// Read big-endian here, while readShortAt reads little-endian.
				arr[i] = (short) (((in.readByte() & 0xFF) << 8) +
				                  (short) (in.readByte() & 0xFF));
			}
		} catch (Exception e) {}
		return arr;
	}

	/**
	 * A character's code is its index in charSet, and a newline becomes -2, a forced break.
	 * Returns null if any character is missing from charSet.
	 */
	private static short[] encodeText(String text) {
		int length = text.length();
		char[] charArray = text.toCharArray();
		short[] codes = new short[length];
		for (int i = 0; i < length; i++) {
			if (charArray[i] == '\n') {
				codes[i] = -2;
				continue;
			}
			int idx = 0;
			for (idx = 0; idx < charSet.length; idx++) {
				if (charArray[i] == charSet[idx]) {
					codes[i] = (short) idx;
					break;
				}
			}
			if (idx == charSet.length) {
				return null;
			}
		}
		return codes;
	}

	// Result: -1, max width, spacing, cache key, then (last index, width) per line
	private static short[] breakLines(short[] codes, int maxWidth) {
		int intCounter = 0;
		int[] cutoffs = new int[(codes.length << 1) + 4];
		int lastSpaceX = 0;
		int totalWidth = 0;
		int startChar = 0;
		int lastSpaceIdx = 0;
		cutoffs[intCounter++] = -1;
		cutoffs[intCounter++] = maxWidth;
		cutoffs[intCounter++] = charSpacing;
		cutoffs[intCounter++] = cacheKey;
		int i = 0;
		for (i = 0; i < codes.length; i++) {
			if ((codes[i] & 0xFFFF) == 65534) {
				cutoffs[intCounter++] = i;
				cutoffs[intCounter++] = totalWidth;
				startChar = i + 1;
				lastSpaceIdx = i;
				totalWidth = 0;
				lastSpaceX = 0;
				continue;
			}
			if (codes[i] == 0) {
				lastSpaceIdx = i;
				lastSpaceX = totalWidth;
			}
			totalWidth += (codes[i] & 0xFFFF) == 65534
			              ? (int) breakWidth
			              : charWidths[codes[i] & 0xFFFF] +
			              charSpacing;
			// One trailing charSpacing is allowed past maxWidth, because the last glyph's spacing
			// is never seen. For example, with maxWidth 100 and spacing 1, a width of 101 still
			// fits.
			if (totalWidth > maxWidth + charSpacing) {
				// If there is no space since the last break, the line breaks before the current
				// glyph. A single word wider than maxWidth is therefore split, not left
				// overflowing.
				if (lastSpaceIdx == 0 ||
				    (intCounter > 4 &&
				     lastSpaceIdx == cutoffs[intCounter - 2])) {
					lastSpaceX = measureRange(codes,
					                          startChar, i - 1);
					lastSpaceIdx = i - 1;
				}
				cutoffs[intCounter++] = lastSpaceIdx;
				cutoffs[intCounter++] = lastSpaceX;
				startChar = lastSpaceIdx + 1;
				totalWidth = measureRange(codes, startChar, i);
			}
		}
		// Adds the last line, unless the text ended right on a forced break.
		if (codes.length > 0 && startChar != codes.length) {
			cutoffs[intCounter++] = codes.length - 1;
			cutoffs[intCounter++] = totalWidth;
		}
		// Values are cut to short, so indices and widths must stay below 32768.
		short[] shortCutoffs = new short[intCounter];
		for (i = 0; i < shortCutoffs.length; i++) {
			shortCutoffs[i] = (short) cutoffs[i];
		}
		return shortCutoffs;
	}

	/**
	 * Low byte first: bytes 0x34, 0x12 give 0x1234.
	 */
	static short readShortAt(byte[] data, int pos) {
		return (short) (((data[pos] & 0xFF)) +
		                ((data[1 + pos] & 0xFF) << 8));
	}

}
