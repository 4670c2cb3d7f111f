import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	private static byte layoutVariant;
	
	private static int pendingValue;
	
	private static int pendingArg;
	
	/**
	 * When 1, testBits uses its second key mask.
	 */		
	private static int flagMode;
	
	private static int selectedItem;

	private static int extraCountA;
	
	private static int extraLimit;
	
	private static int frameD;
	
	private static int dataOffset;
	
	private static int limitPos;
	
	private static int cashValue;
	
	private static int lineCount;
	
	private static int bonusCount;
	
	static int lastIndex;

	/**
	 * The owning MIDlet.
	 */		
	private static Learn2Fly game;
	
	static Sprite plane;
	
	static Sprite optionsMenu;

	private static Sprite currentScreen;
	
	private static Sprite farBackground;

	private static Sprite effectA;
	
	private static Sprite crashEffectA;
	
	private static Sprite crashEffectB;

	private static FrameSet animation;
	
	static Sprite2 fontSprites;
	
	static Sprite2 altSpriteSheet;
	
	private static Sprite2 currentSet;
	
	public static Random random;

	private static boolean showBonus;

	private static boolean compactLayout;
	
	private static byte[] tileDataA;
	
	private static byte[] tileDataB;
	
	private static byte[] tileDataC;
	
	private static byte[] tileDataD;
	
	private static byte[] tileDataE;
	
	private static byte[] tileDataF;
	
	private static byte[] tileDataG;

	private static int[] itemX;
	
	private static int[] itemY;
	
	private static int[] itemEndY;

	private static int[] itemSprite;

	private static int[] itemFlag;

	private static int[] itemFrame;
	
	private static int[] activeLayout;

	private static Sprite[] planes;

	private static FrameSet[] animations;

	public static Sprite2[] sprites;

	private static short[] shortDataA;
	
	private static short[] shortDataB;

	private static byte[][] byteGrid;
	
	private static int[][] intRows;
	
	private static short[][] shortRows;
		
	private static byte[][][] tileBlocksA;
	
	private static byte[][][] tileBlocksB;
	
	private static short[][][] shortBlocks;
	
	private static int[] choiceIndexes = {0, 6, 7, 13, 33};
	
	private static int[] helpIndexes = {0, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 27, 28, 29, 30, 30, 33};
	
	private static int cacheKey = -1;
	
	private static short[] shortTemp = new short[3];
	
	/**
	 * Set while the sound players are released.
	 */	
	private static boolean dirty;
	
	/**
	 * Set while a sound slot is being looked up or loaded.
	 */		
	private static boolean busy;
	
	/**
	 * Sound players, one per slot.
	 */	
	private static Player[] players;
	
	/**
	 * Sound id held by each player slot.
	 */	
	private static int[] playerCodes;
	
	private static int[] playerLevels;
	
	private static byte activeSlot;
	
	private static int slotLimit;
	
	private static int pendingSlot;
	
	/**
	 * Sound request waiting to be taken; -1 when none.
	 */		
	private static int queuedPlayer;
	
	private static int queuedRepeat;

	private static long inputBits;
	
	private static long keysLatched;
	
	private static long flagBits;

	private static long accumulatedInput;
	
	private static long lastInputTime;
	
	private static int flowStep;
	
	private static int drawFlags;

	/**
	 * Screen width in pixels
	 */
	public static int screenWidth;
	
	/**
	 * Screen height in pixels
	 */
	public static int screenHeight;

	/**
	 * Values for the first quadrant, indexed by half the angle in degrees.
	 */
	private static final short[] sineTable;

	private static int[][] layouts;

	private static byte[][] tileGrid;

	private static int currentScene;

	private static int footerOffset;

	private static int hudOffset;
	
	private static int[][] menuTable;
	
	private static int[] stageCounters;
	
	private static boolean[] flags;
 
	private static int nextStage;
	
	private static int cooldown2;
	
	/**
	 * Tests the key mask that matches the current key layout.
	 */
	private static boolean testBits(long s1, long s2) {
		return flagMode == 1 ? ((inputBits & s2) != 0) : ((inputBits & s1) != 0);
	}
	
	private static short[] getLabelCodes(int id) {
		String xml = "";

		switch (id) {
			case 0: return getCodes(136);
			case 1: xml = decodeString(77); break;
			case 2: xml = decodeString(77); break;
			case 3: xml = decodeString(77); break;
			case 4: xml = decodeString(77); break;
			case 5: xml = decodeString(77); break;
			case 6: xml = decodeString(153); break;
			case 7: xml = decodeString(154); break;
			
			// Show the MIDlet version, and the Internal-Version if it exists
			case 8:
				xml = "";

				try {
					xml = game.getAppProperty("MIDlet-Version").trim();
				} catch (Exception ex) {}

				String buildNum = null;
				boolean buildNumExists = false;

				try {
					buildNum = game.getAppProperty("Internal-Version").trim();
					buildNumExists = true;
				} catch (Exception ex) {}

				// buildNum is non-null whenever buildNumExists is true.
				if (buildNumExists == true && buildNum.length() > 0) {
					xml = xml + ", " + buildNum;
				}

				break;
			case 10: xml=decodeString(77);break;
			case 11: xml=decodeString(77);break;
			case 12: xml=decodeString(77);break;
			case 13: xml = decodeString(155);break;
			case 14: xml = decodeString(77);break;
			case 15: xml = "";break;
			case 16: xml = decodeString(42);break;
			default: xml = "";
		}

		return encodeText(xml);
	}

	/**
	 * Computes the bottom y of the content area for the current scene.
	 */		
	private static int computeHash() {
		// (60 - h) / 2 is a vertical margin. With h = 20 that is 20. Compact layouts and landscape
		// scenes where mapState is 0 drop the footer sprites from the sum.
		int offset_x = (screenHeight - ((60 - sprites[2].heights[6]) / 2 + sprites[7].heights[0]) - sprites[5].heights[1]) - 30;

		if (compactLayout || (screenWidth > screenHeight && mapState(currentScene) == 0)) {
			offset_x = (screenHeight - (60 - sprites[2].heights[6]) / 2 - 30);
		}

		// A nonzero last grid entry for this scene reserves 30 more pixels.
		return (tileGrid[currentScene][activeLayout.length-1] != 0) ? offset_x - 30 : offset_x;
	}

	private static int getStateValue(int s) {
		// busy is raised before syncState so that pauseGame, which spins on busy, cannot release
		// the players while a slot is being chosen or loaded.
		busy = true;
		syncState();

		int slot;

		if (dirty) {
			busy = false;
			slot = -1;
		} else {
			// Bits 13 and 14 of the id pick the path. 8195 (0x2003) gives 1 and 32769 (0x8001)
			// gives 0, so both load a player; a value of 2 or 3 returns 0 and loads nothing.
			if (((s >> 13) & 0x3) < 2) {
				slot = -1;
				int newSlot_0 = -1;
				int i;

				// Find an empty player slot and check if the track requested is already loaded
				for(i = 0; i < 12; i++) {
					// Empty player slot
					if(players[i] == null) {
						if(newSlot_0 < 0)
							newSlot_0 = i;
					}

					// Player slot that isn't playing and isn't the active one
					else if (players[i].getState() != Player.STARTED && i != activeSlot) {
						if (playerCodes[i] == s) {
							slot = i;
							break;
						}
						// Remembers the last idle slot that is not the active one, as the slot to
						// evict when no slot is empty.
						slot = i;
					}
				}

				// i stays below 12 only when the loop broke on an idle slot that already holds
				// this id, so that player is reused as it is.
				if(i < 12) {
					// s has been found, return its handle
					busy = false;
					return i;
				}

				// An empty slot is preferred; an idle loaded one is cleared only when all 12 slots
				// are occupied.
				if(newSlot_0 >= 0)
					slot = newSlot_0;
				else
					clearSlot(slot);

				// Load the requested sound into the chosen slot
				playerCodes[slot] = s;
				loadPlayer(slot);

				// A negative code left in the slot after loading makes the call return -1.
				if(playerCodes[slot] < 0) {
					slot = -1;
				}

				busy = false;
				return slot;
			}

			busy = false;
			slot = 0;
		}

		return slot;
	}

	/**
	 * Clears the key state and restarts the input timer.
	 */
	public static void resetInputState() {
		// Every key bitmask is zeroed together so no held or latched key carries into the next
		// screen.
		keysLatched = inputBits = flagBits = accumulatedInput = 0;
		lastInputTime = System.currentTimeMillis();
		flowStep = 0;
	}

	private static void setCurrentPanel(int i) {
		switchLevel(i, intRows[i][1]);
	}

	private static void setTileGroup(int a, int b) {
		syncState();

		if(dirty) {
			// While the players are released, only ids with bit 0x8000 are kept for later; any
			// other request is dropped.
			if((a & 0x8000) != 0) {
				pendingSlot = a;
				pendingArg = b;
			}
		} else {
			// Spins until the previous request has been taken and queuedPlayer is back to -1, so a
			// request still waiting is never overwritten.
			while(queuedPlayer >= 0) {
				try {
					Thread.sleep(1);
				} catch(Exception ex) {
				}
			}

			queuedPlayer = a;
			queuedRepeat = b;
		}
	}


	/**
	 * Draws the heading of the current layout and the text or table below it.
	 */		
	private static void drawBackground(Graphics g) {
		int score, maxScore = 0, coinsY;

		g.setClip(0, 0, screenWidth, screenHeight);

		score =
			(60 - sprites[2].heights[6]) / 2 + footerOffset;

		setCurrentPanel(0);
		animation.loadFrame(1);
		drawTextLine(g, selectedItem, screenWidth / 2, score, 3);

		setCurrentPanel(1);
		animation.loadFrame(0);

		int offset_x = (60 - sprites[2].heights[6]) / 2 + footerOffset * 2;
		int offset_y;

		if (activeLayout != layouts[7])
		{
			offset_y = extraLimit * hudOffset;

			if (activeLayout == layouts[7])
			{
				if (bonusCount > 0)
					offset_x += sprites[2].heights[6];
			}
			else if (extraCountA > extraLimit)
				offset_x += sprites[2].heights[6];

			coinsY = screenHeight - ((60 - sprites[2].heights[6]) / 2 + footerOffset * 2) - 30;

			if (extraCountA > extraLimit)
				coinsY -= sprites[2].heights[6] * 2;

			// Centres a block of extraLimit rows of hudOffset pixels between the top offset and
			// coinsY.
			offset_y = offset_x + (coinsY - offset_y) / 2;
		}
		else
		{
			maxScore = (60 - sprites[2].heights[6]) / 2 + footerOffset * 2;
			offset_y = screenHeight - ((60 - sprites[2].heights[6]) / 2 + footerOffset * 2) - 30;

			if (bonusCount > 0)
			{
				offset_y -= (sprites[2].heights[6] + (60 - sprites[2].heights[6]) / 2) * 2;
				maxScore += sprites[2].heights[6] + (60 - sprites[2].heights[6]) / 2;
			}

			// Centres limitPos pixels of scrolling text between maxScore and the bottom limit.
			offset_y = maxScore + (offset_y - limitPos) / 2;
		}

		if (activeLayout == layouts[7])
		{
			int offset_y_2 = screenWidth / 30;
			int nextX = cashValue;

			short[] s = null;

			int index = 0, word = -1;

			// Skip the entries scrolled above the visible area
			for (; (index < lineCount && itemY[index] < nextX); index++)
				;

			// Draws only entries whose end lies within limitPos of the scroll position; entries
			// past the visible height end the loop.
			for (; (index < lineCount && itemEndY[index] - nextX < limitPos); index++) {

				g.setClip(offset_y_2, offset_y, dataOffset, limitPos);

				// If drawing a sprite
				if (itemFlag[index] == -1)
					currentSet.paintFrame(g, itemFrame[index], offset_y_2 + itemX[index], itemY[index] + offset_y - nextX, 0);

				else
				{
					// If a new string needs to be set up
					if (word != itemSprite[index])
					{
						word = itemSprite[index];
						s = getCodes(word);
					}

					drawGlyphRange(g, s, offset_y_2 + itemX[index], itemY[index] + offset_y - nextX, itemFlag[index], itemFrame[index], 36);
				}
			}
		}
		else
		{
			drawScoreTable(g, screenWidth / 30, offset_y, ((screenWidth - screenWidth / 30) - screenWidth / 30), extraLimit);
		}

	}

	/**
	 * Fills a box and draws its border with frames from sprite set 1.
	 */	
	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int q = x + w;
		int k = y + h;

		g.setColor(0x3A785E);
		g.fillRect(x, y, w, h);

		Sprite2 sprite = sprites[1];

		// Corners, then the edges.
		sprite.paintFrame(g, 8, x, y, 0);
		sprite.paintFrame(g, 9, q, y, 0);
		sprite.paintFrame(g, 13, x, k, 0);
		sprite.paintFrame(g, 14, q, k, 0);

		// Each edge is clipped to the box span so the last repeated tile cannot spill past the
		// corner. The top and left edges sit outside the box, above y and left of x.
		g.setClip(x, y - sprite.heights[10], w, sprite.heights[10]);

		for (int xOffset = x; xOffset < q; xOffset += sprite.widths[10])
			sprite.paintFrame(g, 10, xOffset, y, 0);

		g.setClip(x, k, w, sprite.heights[15]);

		for (int xOffset = x; xOffset < q; xOffset += sprite.widths[15])
			sprite.paintFrame(g, 15, xOffset, k, 0);

		g.setClip(x - sprite.widths[11], y, sprite.widths[11], h);

		for (int yOffset = y; yOffset < k; yOffset += sprite.heights[11])
			sprite.paintFrame(g, 11, x, yOffset, 0);

		g.setClip(q, y, sprite.widths[12], h);

		for (int yOffset = y; yOffset < k; yOffset += sprite.heights[12])
			sprite.paintFrame(g, 12, q, yOffset, 0);
	}

	/**
	 * Draws the three selection slots of a menu row
	 */		
	private static void drawSegment(Graphics g, int fallback, int currentLevel, int lineCount, int currentStage, int selIndex) {
		Sprite2 sprite = sprites[8];
		int offset = currentLevel;

		// The width less a 1/20 margin on each side, split three ways. At 240 wide: (240 - 12 -
		// 12) / 3 = 72, and the first slot centre is 12 + 36 = 48.
		int slotW = (((screenWidth) - screenWidth / 20) - screenWidth / 20) / 3;
		int y_offset = screenWidth / 20 + slotW / 2;
		int[] choices = menuTable[currentStage];

		for(int i = 0; i < 3; i++) {
			// offset is never reset, so once a negative choice is met the later slots also use
			// fallback.
			if (choices[i] < 0)
				offset = fallback;

			// Frame 1 marks a choice of 0; any other value draws frame 0.
			sprite.paintFrame(g, 0 + (choices[i] == 0 ? 1 : 0), y_offset, lineCount, 0);
			sprite.paintFrame(g, offset + i, y_offset, lineCount, 0);

			// If this slot is selected
			if (i == selIndex) {
				sprite.paintFrame(g, 2, y_offset, lineCount, 0);

				drawScoreRow(g, currentStage, selIndex);
				drawCountdown(g, choices[selIndex]);

			}

			y_offset += slotW;
		}
	}

	/**
	 * Runs one loading step chosen by nextStage per call; unlisted values do nothing. The result
	 * of hasPendingChange is returned.
	 */
	private static boolean applyStage() {
		switch(nextStage) {
			case 0:
				clearResources();
				resetMenus();
				sprites[5] = null;
				sprites[7] = null;
				sprites[8] = null;
				sprites[10] = null;
				currentScreen = null;
				sprites[11] = null;
				setCurrentPanel(1);
				animation.images[1] = null;
				layoutVariant = 0;
				System.gc();
				break;
			case 1:
				getStateValue(32769);
				getStateValue(32770);
				getStateValue(8195);
				getStateValue(8196);
				getStateValue(8197);
				getStateValue(8198);
				getStateValue(8200);
				getStateValue(8201);
			
				loadLevel(4);
				loadLevel(3);
				setCurrentPanel(3);
				setMessage("s", choiceIndexes);
				break;
			case 2:
				loadMenuSprite(13);
				break;
			case 3:
				loadMenuSprite(14);
				break;
			case 4:
				if (stageCounters[3] > 0)
					loadMenuSprite(stageCounters[3] + 15 - 1);
				
				loadMenuSprite(23 + 1);
				loadMenuSprite(23 + 2);
				break;
			case 5:
				loadMenuSprite(18);
				break;
			case 6:
				loadMenuSprite(19);
				break;
			case 7:
				loadMenuSprite(20);
				break;
			case 8:
				if (stageCounters[3] > 0)
					loadMenuSprite(20 + stageCounters[3]);
				break;
			case 9:
				if (stageCounters[4] > 0)
				{
					loadMenuSprite(25 + stageCounters[4]);
					loadMenuSprite(29);
				}
				break;
			case 10:
				loadMenuSprite(30);

				for (int u = 0; u < 3; u++)
				{
					if (flags[u])
					{
						loadMenuSprite(32);
						break;
					}
				}
				break;
			case 11:
				refreshAllMenus();
				setMessage("i", helpIndexes);
				break;
			case 12:
				loadSpriteData(13, 13);
				break;
			case 13:
				if (stageCounters[3] > 0)
				{
					loadSpriteData(stageCounters[3] + 20, stageCounters[3] + 20);
					fontSprites = sprites[stageCounters[3] + 20];
				}
				else
					fontSprites = null;
				break;
			case 14:
				if (stageCounters[4] > 0)
				{
					loadSpriteData(stageCounters[4] + 25, stageCounters[4] + 25);
					altSpriteSheet = sprites[stageCounters[4] + 25];
				}
				else
					altSpriteSheet = null;
				break; 
			case 15:
				if (stageCounters[4] > 0)
					loadSpriteData(29, 29);
				else
					optionsMenu = null;
				break;
			case 16:
				loadSpriteData(20 - 1, 20 - 1);
				break;
			case 17:
				loadSpriteData(19 - 1, 19 - 1);
				break;
			case 18:
				for (int u = 0; u < 3; u++)
				{
					if (flags[u])
					{
						loadSpriteData(31 + 1, 31 + 1);
						break;
					}
				}
				break;
			case 19:
				if (stageCounters[3] > 0)
					loadSpriteData(stageCounters[3] + 15 - 1, stageCounters[3] + 15 - 1);
				break;
			case 20:
				loadSpriteData(13 + 1, 13 + 1);
				loadSpriteData(23 + 1, 23 + 1);
				loadSpriteData(23 + 2, 23 + 2);
				break;
			case 21:
				loadSpriteData(19 + 1, 19 + 1);
				loadSpriteData(29 + 1, 29 + 1); break;
			case 22:
				refreshAllMenus();
				break;
			case 23:
			{
				farBackground = new Sprite(2, sprites[3]);
				
				if (screenWidth < screenHeight)
					lastIndex = screenHeight;
				else
					lastIndex = screenWidth;

				lastIndex *= 5;

				// Randomly scatter tiles over the grid, densest at both ends
				byteGrid = new byte[screenHeight/sprites[24].widths[2]][lastIndex/sprites[24].widths[2]];

				for (int xOffset = 0; xOffset < lastIndex/sprites[24].widths[2]; xOffset++)
				{
					for (int yOffset = 0; yOffset < screenHeight/sprites[24].widths[2]; yOffset++)
					{
						if (xOffset <= (lastIndex/sprites[24].widths[2]) / 2)
						{
							// Cells with xOffset + yOffset up to the row count are always left
							// empty in the left half.
							if ((xOffset + yOffset) < (screenHeight/sprites[24].widths[2]) + 1) {
								continue;
							}
							else if (((random.nextInt() & 0x7fffffff) % (((lastIndex/sprites[24].widths[2]) / 2) - xOffset + 1)) + 0 != 0) {
								continue;
							}
							else if (yOffset == 0 || xOffset == 0 || byteGrid[yOffset][xOffset-1] != 0 || byteGrid[yOffset-1][xOffset] != 0 || byteGrid[yOffset-1][xOffset-1] != 0) {
								continue;
							}

							byteGrid[yOffset][xOffset] = (byte)(((random.nextInt() & 0x7fffffff) % 3) + 1);
						}
						else
						{
							// Mirrors the left half: 1 in (xOffset - half + 1), thinning toward
							// the last column.
							if (((random.nextInt() & 0x7fffffff) % (xOffset - (lastIndex/sprites[24].widths[2]) / 2 + 1)) + 0 != 0) {
								continue;
							}
							else if(yOffset == 0 || xOffset == 0 || byteGrid[yOffset][xOffset-1] != 0 || byteGrid[yOffset-1][xOffset] != 0 || byteGrid[yOffset-1][xOffset-1] != 0) {
								continue;
							}

							byteGrid[yOffset][xOffset] = (byte)(((random.nextInt() & 0x7fffffff) % 3) + 1);
						}
					}
				}

				break;
			}

			case 24:
			{
				planes = new Sprite[6];

				for (int i = 0; i < planes.length; i++) 
				{
					planes[i] = new Sprite(0, sprites[14]);
				}

				break;
			}
			case 25:
				plane = new Sprite(1, sprites[13]);
				break;
			case 26: 
				optionsMenu = new Sprite(8, sprites[29]);

				effectA = new Sprite(7, sprites[30]);
				// The effects start at x = -1000, well off screen, until they are positioned.
				effectA.setPosition(-1000, 0);

				crashEffectA = new Sprite(7, sprites[30]);
				crashEffectA.setPosition(-1000, 0);

				crashEffectB = new Sprite(7, sprites[30]);
				crashEffectB.setPosition(-1000, 0);
				break;
			case 39: initLevel(); break;
			default: break;
		}

		return hasPendingChange();
	}

	/**
	 * Returns frameD clamped to the range 10 to 30.
	 */	
	private static int clampFrameD()
	{
		return frameD <= 10 ? 10 : frameD <= 30 ? frameD : 30;
	}


	private static int sine(int i) {
		int j = 0;

		// trig range has 360 divs
		i %= 360;

		if(i < 0)
			i += 360;

		// the table covers one of the 4 quadrants
		if(i < 90)
			j = sineTable[i / 2];
		else if(i < 180) {
			// use second quadrant values
			i = 90 - (i - 90);
			j = -sineTable[i / 2];
		} else if(i < 270) {
			// use third quadrant values
			i -= 180;
			j = -sineTable[i / 2];
		} else {
			// use fourth quadrant values
			i = 90 - (i - 270);
			j = sineTable[i / 2];
		}

		return j;
	}

	
	/**
	 * Releases the sound players and remembers what was playing.
	 */
	public static void pauseGame() {
		resetInputState();

		cooldown2 = -1;
		
		// Bit 2 of drawFlags is set at once, so the release runs only once until that bit is
		// cleared elsewhere.
		if ((drawFlags & 4) == 4 && showBonus && (drawFlags & 1) == 1 && (drawFlags & 2) != 2 && (drawFlags & 8) != 8) {
			drawFlags |= 2;

			// Wait until no sound slot is being looked up or loaded.
			while (busy) {
				try {
					Thread.sleep(1);
				}

				catch (Exception ex) {
				}
			}

			syncState();

			if (!dirty) {
				dirty = true;

				releaseAudio();

				queuedPlayer = -1;

				if (activeSlot >= 0) {
					pendingValue = playerLevels[activeSlot];

					// Stores the active slot's level one lower, never below 0, together with its
					// sound id.
					if (pendingValue > 0)
						pendingValue--;

					slotLimit = playerCodes[activeSlot];
				}

				for (int i = 0; i < 12; i++) {
					closePlayer(i);
				}
			}
		}
	}

	private static void clearSpriteGroup(int idx) {
		tileBlocksA[idx] = null;
		shortBlocks[idx] = null;
		tileBlocksB[idx] = null;
		intRows[idx] = null;
		shortRows[idx] = null;
		animations[idx] = null;

		System.gc();

		// If this group is the cached one
		if (cacheKey == idx) {
			tileDataA = null;
			tileDataB = null;
			tileDataC = null;
			tileDataD = null;
			tileDataE = null;
			shortDataA = null;
			shortDataB = null;
			tileDataF = null;
			tileDataG = null;
			animation = null;
		}
		System.gc();
	}

}
