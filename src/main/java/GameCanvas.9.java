import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static byte nextSlot;

	private static int flagMode;

	private static int counter;

	private static int itemCount;

	private static int gold;

	private static int scrollX;

	private static int itemIndex;

	private static int activeMode;

	private static int fadeStep;

	private static int pageSize;

	private static int columnCount;

	private static int scrollPos;

	private static int keyCode;

	private static int baseOffsetY;

	private static int gapY;

	private static int effectId;

	private static int listX;

	private static int extraCountA;

	private static int maxItems;

	private static int extraLimit;

	private static int listCursor;

	private static int itemY;

	private static int rowBottomY;

	private static int bonusCount;

	private static int pressedIndex;

	static int phase3;

	static int scrollY;

	private static int rowHeight;

	static Sprite plane;

	private static Sprite overlay;

	private static Sprite currentScreen;

	private static Sprite helpMenu;

	private static FrameSet animation;

	static Sprite2 fontSprites;

	private static boolean initialized;

	private static boolean compactLayout;

	private static boolean redrawNeeded;

	private static int[] menuIndices;

	private static int[] items;

	public static Sprite2[] sprites;

	private static short[] shortBuffer;

	private static short[][] glyphTable;

	private static short[] scratch = new short[3];

	private static short[][] cachedLines = new short[5][];

	private static boolean altLabel;

	private static boolean loading;

	private static int flowStep;

	private static int drawFlags;

	public static int screenWidth;

	public static int screenHeight;

	private static int[][] rowTables;

	private static byte[][] flagTable;

	private static int currentScene;

	private static int cursorIndex;

	private static int[][] slotTable;

	private static int[] pendingIds;

	private static int footerOffset;

	private static int lineHeight;

	private static int[] rowIds;

	private static ActorData dialog;

	private static int[][] priceTable;

	private static int[] priceIndex;

	private static boolean[] unlocked;

	private static int nextStage;

	private static int cooldown2;

	private static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// 0 for portrait, 1 for landscape or square.
		if (screenWidth - screenHeight < 0) {
			flagMode = 0;
		} else {
			flagMode = 1;
		}
		// Layout values are refreshed before the screen-specific sprites below are repositioned
		// from them.
		GameCanvas.refreshLayout();

		if (currentScreen != null) {
			currentScreen.setPosition((screenWidth / 2), (screenHeight - 30));
		}

		if (helpMenu != null) {
			helpMenu.setPosition(screenWidth, (screenHeight / 2));
		}

		if (dialog != null) {
			dialog = null;
		}
		switch (counter) {
		case 10:
		case 20:
		case 40:
			if (overlay != null) {
				overlay.setPosition((screenWidth >> 1),
						(screenHeight >> 1));
			}
			break;
		case 50:
			if (overlay != null) {
				overlay.setPosition((screenWidth >> 1),
						(screenHeight >> 1));
			}
			GameCanvas.layoutItems();

			if (compactLayout || mapState(currentScene) == 8
					|| mapState(currentScene) == 6
					|| mapState(currentScene) == 7) {
				GameCanvas.updateCamera();
			} else {
				if (mapState(currentScene) == 4) {
					scrollX = 0;
					itemIndex = 0;
				}
			}
			break;
		case 60:
			GameCanvas.updateCamera();
			break;
		case 65:
			GameCanvas.buildMenuTiles();
			GameCanvas.updateCamera();
			if (activeMode > 0) {
				GameCanvas.handleGameOver();
			}
			break;
		case 75:
			GameCanvas.updateCamera();
			break;
		default:
			break;
		}
		// Any value not above 0 stops the selected-row blink in drawItemList.
		cooldown2 = -1;
	}

	private static void drawItemList(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		GameCanvas.setCurrentPanel(0);

		// screenWidth / 30 is the side margin used throughout. With effectId 1, listX is the
		// centre of the content area, or of its right half in landscape. Example: width 320 gives
		// margin 10, content 300, listX 10 + 150 + 75 = 235.
		if (rowTables[currentScene].length > 3) {
			if (effectId == 4) {
				listX = screenWidth / 30;
			} else {
				if (effectId == 1) {
					if (screenWidth > screenHeight && !compactLayout) {
						listX = screenWidth / 30
								+ (screenWidth - screenWidth / 30 - screenWidth / 30) / 2
								+ ((screenWidth - screenWidth / 30 - screenWidth / 30) / 2 >> 1);
					} else {
						listX = screenWidth / 30
								+ (screenWidth - screenWidth / 30 - screenWidth / 30 >> 1);
					}
				}
			}
			int j = GameCanvas.items[0];
			// footerOffset cancels out, so rows are always 60 apart. This is the block height less
			// the trailing gap. Example: 3 columns with footerOffset 40 give 180 - 20 = 160.
			int k = columnCount * (footerOffset + (60 - footerOffset)) - (60 - footerOffset);

			int i = GameCanvas.computeHash();

			if (itemCount > pageSize) {
				if (GameCanvas.flagTable[currentScene][items.length - 1] != 0) {
					i += 30;
				}
			}

			// Top of the header area
			int l;
			if (!compactLayout) {
				l = j != 77
						? (60 - sprites[2].ys[6]) / 2 + sprites[7].ys[0]
								+ sprites[5].ys[1] - sprites[5].ys[1]
						: (60 - sprites[2].ys[6]) / 2 + sprites[7].ys[0]
								+ sprites[5].ys[1];
				if (screenWidth > screenHeight) {
					l = (60 - sprites[2].ys[6]) / 2;
				}
			} else {
				l = (60 - sprites[2].ys[6]) / 2;
			}
			baseOffsetY = l;

			// When items[0] is 77, no header sprite is drawn and gapY is zeroed.
			if (j != 77) {
				if (!compactLayout) {
					if (screenWidth > screenHeight) {
						baseOffsetY += (i - (itemCount > pageSize
								? j == 77 && screenWidth <= screenHeight && (j != 77 || !compactLayout)
								? sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2
								: (sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2) * 2 : 0) - k
								- gapY) / 2 / 2;
					} else {
						baseOffsetY += (sprites[5].ys[1] + i - (itemCount > pageSize
								? j == 77 && screenWidth <= screenHeight && (j != 77 || !compactLayout)
								? sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2
								: (sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2) * 2 : 0) - k
								- gapY) / 2 / 2;
					}
				} else {
					baseOffsetY += (i - (itemCount > pageSize
							? j == 77 && screenWidth <= screenHeight && (j != 77 || !compactLayout)
							? sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2
							: (sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2) * 2 : 0) - k
							- gapY) / 2 / 2;
				}
			} else {
				gapY = 0;
			}

			if (j != 77) {
				GameCanvas.setCurrentPanel(0);
				GameCanvas.animation.loadFrame(0);

				if (screenWidth > screenHeight && !compactLayout) {
					int left = screenWidth / 30;
					drawSprite(graphics, j,
							(screenWidth - screenWidth / 30 - screenWidth / 30) / 2 + left,
							baseOffsetY,
							(screenWidth - screenWidth / 30 - screenWidth / 30) / 2,
							screenHeight, 0, 17);
				} else {
					drawSprite(graphics, j, screenWidth / 30, baseOffsetY,
							screenWidth - screenWidth / 30 - screenWidth / 30,
							screenHeight, 0, 17);
				}
			}

			int y;
			if (!compactLayout && screenWidth <= screenHeight) {
				y = baseOffsetY + gapY
						+ ((j != 77 ? sprites[5].ys[1] : (short) 0) + i
								- (itemCount > pageSize && j == 77
										? sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2 : 0)
								- k - (baseOffsetY - l) - gapY) / 2;
			} else {
				y = baseOffsetY + gapY + (i - k - (baseOffsetY - l) - gapY) / 2;
			}

			GameCanvas.itemY = y - (60 - footerOffset) / 2
					- (60 - sprites[2].ys[6]) / 2;

			GameCanvas.computeScroll();

			// Draw items
			i = GameCanvas.scrollPos;
			k = 0;
			// The last two entries are never drawn as rows. Entries with bit 0x1000 set are hidden
			// and do not count toward pageSize.
			for (; i < GameCanvas.items.length - 2 && k < pageSize; i++) {
				if ((GameCanvas.items[i] & 0x1000) == 0) {
					k = (byte) (k + 1);

					j = GameCanvas.listX;
					if (i == GameCanvas.cursorIndex) {
						GameCanvas.animation.loadFrame(1);
						// With cooldown2 above 0, the highlight alternates with its parity and so
						// blinks while the countdown runs.
						if (GameCanvas.cooldown2 > 0) {
							// Blink the selected row
							if (GameCanvas.cooldown2 % 2 == 0) {
								GameCanvas.drawFrame(graphics, y, false);
							} else {
								GameCanvas.drawFrame(graphics, y, true);
							}
						} else if (GameCanvas.flowStep != 1 && GameCanvas.flowStep != 2
								|| GameCanvas.pressedIndex != GameCanvas.cursorIndex) {
							GameCanvas.animation.loadFrame(0);
							GameCanvas.drawFrame(graphics, y, false);
						} else {
							GameCanvas.animation.loadFrame(1);
							GameCanvas.drawFrame(graphics, y, true);
						}
					} else {
						GameCanvas.animation.loadFrame(0);
						GameCanvas.drawFrame(graphics, y, false);
					}

					if (GameCanvas.items[i] == 25) {
						drawText(graphics, new StringBuffer()
								.append(decodeString(GameCanvas.items[i]))
								.append(": ").append(
										decodeString(GameCanvas.keyCode)).
								toString(), j, y, effectId);

						if (i == GameCanvas.cursorIndex) {
							GameCanvas.paintFooter(graphics, y);
						}
					} else if (GameCanvas.items[i] == 26) {
						drawText(graphics,
								new StringBuffer().append(
										decodeString(GameCanvas.items[i])).append(
										": ").append(
										decodeString(GameCanvas.altLabel ? 46 : 47)).
								toString(), j, y, effectId);
						if (i == GameCanvas.cursorIndex) {
							GameCanvas.paintFooter(graphics, y);
						}
					} else if (currentScene == 0
							&& GameCanvas.items[i] == 77) {
						// Reads menuIndices[i - 1], so this row cannot be the first entry.
						drawGlyphs(graphics,
								GameCanvas.glyphTable[GameCanvas.menuIndices[i - 1]], j, y,
								effectId);
					} else {
						drawTextLine(graphics, GameCanvas.items[i], j, y, effectId);
					}
					y += footerOffset + (60 - footerOffset);
				}
			}
			// Bottom edge of the last drawn row.
			GameCanvas.rowBottomY = y - (60 - footerOffset) / 2
					+ (60 - sprites[2].ys[6]) / 2;
		}
	}

	private static void drawInfoPanel(Graphics graphics, int width, int height, int x, int y) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		Sprite2 sprite = sprites[32];

		int rows;
		// Landscape reserves two text lines for the top section and portrait three. The icon frame
		// is used instead if it is taller.
		if (screenWidth > screenHeight) {
			rows = 2;
		} else
			rows = 3;

		short iconWidth = sprite.xs[5];
		// Text drawing offset
		int textX = x + iconWidth + 5;
		int textWidth = width - (iconWidth + 5);

		switchLevel(2, 0);

		int topHeight = rows * lineHeight;
		if (sprite.ys[2] >= topHeight) {
			topHeight = sprite.ys[2];
		}
		int middleHeight = (sprite.ys[8] >= lineHeight ? (int) sprite.ys[8] : lineHeight) + lineHeight * 2;
		// The bottom section takes what is left, so it shrinks, even below zero, when height is
		// small.
		int bottomHeight = height - topHeight - middleHeight;

		short frameHeight = sprite.ys[6];
		sprite.paintFrame(graphics, 6, x + (iconWidth - sprite.xs[6] >> 1),
				y + (topHeight - frameHeight >> 1), 0);
		frameHeight = sprite.ys[2];
		sprite.paintFrame(graphics, 2, x + (iconWidth - sprite.xs[2] >> 1),
				y + topHeight + (middleHeight - frameHeight >> 1), 0);
		frameHeight = sprite.ys[5];
		sprite.paintFrame(graphics, 5, x + (iconWidth - sprite.xs[5] >> 1),
				topHeight + middleHeight + y + (bottomHeight - frameHeight >> 1), 0);

		int textHeight = countItems(117, textWidth) * lineHeight;
		drawSprite(graphics, 117, textX, y + (topHeight - textHeight >> 1),
				textWidth, textHeight, 0, 6);

		short glyphHeight = sprite.ys[8];
		int rowY = y + topHeight
				+ (middleHeight - ((lineHeight >= glyphHeight ? lineHeight : (int) glyphHeight) + lineHeight * 2) >> 1);
		drawSprite(graphics, 118, textX, rowY, width, glyphHeight, 0, 6);
		// Label 118 is followed by frames 8, 11 and 7, each with a 1 px gap. j tracks the running
		// x.
		int j = textX + measureWidth(getCodes(118));
		sprite.paintFrame(graphics, 8, j, rowY, 0);
		j += sprite.xs[8] + 1;
		sprite.paintFrame(graphics, 11, j, rowY + (glyphHeight - sprite.ys[11] >> 1), 0);
		j += sprite.xs[11] + 1;
		sprite.paintFrame(graphics, 7, j, rowY, 0);
		j = sprite.xs[7] + 1 + j;

		if (width - (j - x) >= measureWidth(getCodes(120))) {// 比较宽度
			drawTextLine(graphics, 120, j, rowY, 4);
			drawSprite(graphics, 121, textX,
					rowY + (lineHeight >= glyphHeight ? lineHeight : (int) glyphHeight),
					textWidth, lineHeight * 2, 0, 20);
		} else {
			// Text 120 does not fit beside the icons, so 120 and 121 are joined with a space and
			// wrapped below the row instead.
			String text = new StringBuffer().append(
					decodeChars(getCodes(120))).append(" ").append(
					decodeChars(getCodes(121))).toString();
			int textY = rowY + (lineHeight >= glyphHeight ? lineHeight : (int) glyphHeight);
			drawWrappedText(graphics, encodeText(text), textX, textY, textWidth,
					lineHeight * 2, 20);
		}

		textHeight = countItems(122, textWidth) * lineHeight;
		drawSprite(graphics, 122, textX,
				y + topHeight + middleHeight + (bottomHeight - textHeight >> 1),
				textWidth, textHeight, 0, 20);
	}

	private static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int length) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, length);
	}

	private static boolean hasPendingChange() {
		// The counter is never reset here, so this is true only on the one call where it reaches
		// 15 (counter 10 before initialisation) or 41 (otherwise).
		nextStage++;
		if (counter == 10 && !initialized) {
			if (nextStage == 15) {
				return true;
			}
		} else {
			if (nextStage == 41) {
				return true;
			}
		}
		return false;
	}

	private static int getScoreTotal() {
		Sprite2 sprite = plane.sheet;
		if (fontSprites != null) {
			sprite = fontSprites;
		}
		// Positions are fixed point with 10 fraction bits; the sum is shifted back to pixels.
		int i = (screenHeight << 10) - plane.y + scrollY >> 10;
		int j = sprite.frameOffsetY(0);
		return sprite.getLayerY(0, 0) + -j + i;
	}

	// Integer square root; -1 for values above 2^30
	private static int getScoreAt(int i) {
		int j = 0;
		if (i > 0x40000000) {
			return -1;
		}
		int k = 4;
		do {
			k <<= 2;
		} while (i > k);
		// Settles one result bit per pass from the top down. Example: i = 10 gives k = 16, 4, 1,
		// and j ends as 3.
		do {
			int l = j + k;
			j >>= 1;
			if (l <= i) {
				i -= l;
				j |= k;
			}
			k >>= 2;
		} while (k > 0);
		return j;
	}

	public static void clearDrawFlags() {
		// Only bit 0 triggers the clear, but all flags are then cleared together.
		if ((GameCanvas.drawFlags & 1) == 1) {
			if (loading) {
				resetMenus();
			}
			GameCanvas.drawFlags = 0;
		}
	}

	private static void clearAnimation(int i) {
		animation.loadFrame(0);
	}

	private static void setScoreAt(int i, int j) {
		GameCanvas.pendingIds[0] = i;
		int ai[] = GameCanvas.pendingIds;
		if (mapState(currentScene) == 3) {
			GameCanvas.setCurrentPanel(0);
		} else {
			GameCanvas.setCurrentPanel(1);
		}

		if (items != rowTables[7]) {
			listCursor = 0;
			extraCountA = 0;
			for (int k = 0; k < ai.length; k++) {
				// An entry with no lines still takes one slot. Each slot records the entry id and
				// its line number.
				int l = countItems(ai[k], j);
				if (l == 0) {
					l = 1;
				}
				for (int i1 = 0; i1 < l; i1++) {
					slotTable[extraCountA + i1][0] = ai[k];
					slotTable[extraCountA + i1][1] = i1;
				}
				extraCountA = l + extraCountA;
			}

			if (mapState(currentScene) == 3) {
				extraLimit = extraCountA;
			} else {
				maxItems = (screenHeight
						- ((60 - sprites[2].ys[6]) / 2 + footerOffset * 2) - 30) / rowHeight;
				// Too many lines for the space shrinks the page by two arrow rows, matching the
				// page-arrow height used in drawItemList.
				if (extraCountA > maxItems) {
					maxItems = (screenHeight
							- ((60 - sprites[2].ys[6]) / 2 + footerOffset * 2) - 30
							- sprites[2].ys[6] * 2) / rowHeight;
				}
				extraLimit = extraCountA > maxItems ? maxItems : extraCountA;
			}
		} else {
			// Rounded down to whole rows. Example: 190 px with rowHeight 20 gives 180.
			int l = (screenHeight
					- ((60 - sprites[2].ys[6]) / 2 + footerOffset * 2) - 30)
					/ rowHeight
					* rowHeight;
			layoutText(rowIds, sprites[4], screenWidth
					- screenWidth / 30 - screenWidth / 30, l);
			if (bonusCount > 0) {
				int m = (l - (sprites[2].ys[6] + (60 - sprites[2].ys[6]) / 2) * 2)
						/ rowHeight * rowHeight;
				layoutText(rowIds, sprites[4], screenWidth
						- screenWidth / 30
						- screenWidth / 30, m);
			}
		}
	}

	private static void drawScoreBoard(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Fills the margins around the list: a top band, side strips of width/30 and a 30 px
		// bottom strip.
		int topThreshold = (60 - sprites[2].ys[6]) / 2;
		graphics.setColor(868207);
		graphics.fillRect(0, 0,
				screenWidth, topThreshold);
		graphics.fillRect(0, topThreshold,
				screenWidth / 30, screenHeight - 30);
		graphics.fillRect(
				screenWidth
						- screenWidth / 30,
				topThreshold,
				screenWidth / 30, screenHeight - 30);
		fillColorRect(graphics, 868207,
				0, screenHeight - 30, screenWidth,
				30);

		int j;
		int k;
		int m;
		int n;
		int i1;
		Sprite2 sprite1 = sprites[1];
		m = screenWidth / 30
				- sprites[1].xs[6];
		j = screenWidth - screenWidth / 30;
		k = (60 - sprites[2].ys[6]) / 2
				- sprites[1].ys[4];
		i1 = screenHeight - 30;

		// Edges are tiled under a clip, so the last tile is cut where the corner frame starts.
		// Corners are painted after the clip is reset so they cover the tile ends.
		graphics
				.setClip(sprites[1].xs[0] + m, k,
						j - (sprites[1].xs[0] + m), sprites[1].ys[4]);
		for (n = sprites[1].xs[0] + m; n < j;) {
			sprite1.paintFrame(graphics, 4, n, k, 20);
			n += sprites[1].xs[4];
		}

		graphics.setClip(sprites[1].xs[2] + m, i1, j
				- (sprites[1].xs[2] + m), sprites[1].ys[5]);
		for (n = sprites[1].xs[2] + m; n < j;) {
			sprite1.paintFrame(graphics, 5, n, i1, 20);
			n += sprites[1].xs[5];
		}

		graphics.setClip(m, sprites[1].ys[0] + k, sprites[1].xs[6],
				i1 - (sprites[1].ys[0] + k));
		for (n = sprites[1].ys[0] + k; n < i1;) {
			sprite1.paintFrame(graphics, 6, m, n, 20);
			n += sprites[1].ys[6];
		}

		graphics.setClip(j, sprites[1].ys[1] + k, sprites[1].xs[7],
				i1 - (sprites[1].ys[0] + k));
		for (n = sprites[1].ys[1] + k; n < i1;) {
			sprite1.paintFrame(graphics, 7, j, n, 20);
			n += sprites[1].ys[7];
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		sprite1.paintFrame(graphics, 0, m, (k), 20);
		sprite1.paintFrame(graphics, 2, m, (i1), 20);
		sprite1.paintFrame(graphics, 1, j, (k), 20);
		sprite1.paintFrame(graphics, 3, j, (i1), 20);
	}

	private static int mapState(int i) {
		int step = 0;

		// Scenes 5-10 map to 1; 11-14 and 23 to 3; 18-22 to 4-8; all others to 0.
		if (i >= 5 && i <= 10) {
			step = 1;
		} else if (i == 11 || i == 12 || i == 13 || i == 14 || i == 23) {
			step = 3;
		} else if (i == 18) {
			step = 4;
		} else if (i == 19) {
			step = 5;
		} else if (i == 20) {
			step = 6;
		} else if (i == 21) {
			step = 7;
		} else if (i == 22) {
			step = 8;
		}
		return step;
	}

	static void updateState() {
		redrawNeeded = true;
		phase3 = screenWidth;
		fadeStep = sprites[24].xs[2];
	}

	private static void clearCachedLine(int i) {
		if (i >= 0 && i < 5 && cachedLines[i] != null) {
			// Moves the round-robin slot on, wrapping at the five cache entries, so the next write
			// does not target the slot just freed. Out-of-range or already empty slots are
			// ignored.
			if (nextSlot == i) {
				nextSlot = (byte) ((nextSlot + 1) % 5);
			}
			cachedLines[i] = null;
		}
	}

	// Pays for the entries of a price group up to the given index while gold lasts
	private static void setPosition(int group, int index) {
		if (priceTable[group][index] > 0) {
			int pos = priceIndex[group];
			boolean chg = false;

			for (; pos <= index; pos++) {
				// Paid entries are set to 0, so reaching one (or any non-positive price) ends the
				// whole call without the sound.
				if (priceTable[group][pos] <= 0) {
					return;
				}
				if (gold >= priceTable[group][pos]) {
					if (3 == group
							&& priceTable[group][0] != 0) {
						unlocked[1] = true;
					}
					if (4 == group
							&& priceTable[group][0] != 0) {
						unlocked[2] = true;
					}
					gold -= priceTable[group][pos];
					priceIndex[group] = pos + 1;
					priceTable[group][pos] = 0;
					itemIndex = priceIndex[group];
					if (itemIndex >= priceTable[group].length) {
						itemIndex = priceTable[scrollX].length - 1;
					}
					chg = true;
				}
			}
			// The sound plays once per call, however many entries were paid.
			if (chg) {
				playEffect(8199, 1);
			}
		}
	}
}
