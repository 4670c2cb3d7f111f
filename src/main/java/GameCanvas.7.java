import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte breakWidth;
    private static byte mapSize;
    private static int counter, itemCount, columnCount, effectId, extraCountA, extraLimit, listCursor, itemY, rowBottomY, currentTab, infoY, cashValue, bonusCount, bonusCount2;
    private static int rowHeight, maxTileB, maxTileC, maxLinkB, maxLinkC, entryCount, extraCount, dataEnd, baseline, charSpacing;
    static Sprite levelSprite;
    static Sprite bonusSprite;
    private static Sprite currentScreen;
    private static Sprite menuScreen;
    private static Sprite planeSprite;
    private static Sprite firstExtraSprite;
    private static Sprite secondExtraSprite;
    private static Sprite thirdExtraSprite;
    private static FrameSet animation;
    static Sprite2 firstSheet;
    static Sprite2 secondSheet;
    private static boolean crashed, bottomHit, cellHit, compactLayout;
    private static byte[] tileKinds, tileWidths, tileHeights, tileOffsetX, tileOffsetY, linkA, linkB;
    private static char[] mapChars;
    private static int[] activePanel;
    private static Sprite[] planeList;
    private static FrameSet[] animations;
    public static Sprite2[] sprites;
    private static short[] tileGroups, linkTargets, tileIndex;
    private static int[][] levelInfo;
    private static short[][] levelTiles;
    private static byte[][][] levelBytesA, levelBytesB;
    private static short[][][] levelShorts;
    private static int[] fnArgs = {0, 11};
    private static int[] sArgs = {0, 6, 7, 13, 33};
    private static int[] iArgs = {0, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 27, 28, 29, 30, 30, 33};
    private static int cacheKey = -1;
    private static short[] tempShorts = new short[3];
    public static int screenWidth;
    public static int screenHeight;
    private static int[][] panelTable;
    private static int gameState;
    private static int[][] itemTable;
    private static int topMargin;
    private static int lineHeight;
    private static int menuIndex;
    private static byte achievementCount;
    private static int[][] stateGrid;
    private static int[] gridStart;
    private static boolean[] menuFlags;
    private static int nextStage;

    /**
     * Runs exactly one loading or teardown stage per call, selected by nextStage, and reports
     * hasPendingChange().
     */
    private static boolean runStage() {
        int phase = nextStage;
        // When counter is 10 the stage numbers shift down by 15, so nextStage 15 runs case 0 and
        // nextStage 31 runs case 16. Any nextStage below 15 then falls to the default and does
        // nothing.
        if (counter == 10) phase -= 15;
        switch (phase) {
            case 0:
                // Every reference is released before System.gc() so their memory can be reclaimed
                // before the later stages load.
                clearResources();
                resetMenus();
                menuScreen = null;
                sprites[12] = null;
                clearSpriteGroup(4);
                levelSprite = null;
                sprites[13] = null;
                planeSprite = null;
                sprites[15] = null;
                sprites[16] = null;
                sprites[17] = null;
                clearSpriteGroup(3);
                sprites[14] = null;
                if (planeList != null) {
                    for (int i = 0; i < 6; i++) {
                        planeList[i] = null;
                    }
                    planeList = null;
                }
                sprites[20] = null;
                sprites[19] = null;
                sprites[21] = null;
                sprites[22] = null;
                sprites[23] = null;
                sprites[26] = null;
                sprites[27] = null;
                sprites[28] = null;
                sprites[29] = null;
                firstSheet = null;
                secondSheet = null;
                bonusSprite = null;
                sprites[30] = null;
                firstExtraSprite = null;
                secondExtraSprite = null;
                thirdExtraSprite = null;
                sprites[25] = null;
                sprites[32] = null;
                sprites[18] = null;
                System.gc();
                break;

            case 1:
                if (crashed) {
                    resetState();
                    achievementCount = 0;
                    // Tab 4 clears five flags and any other tab clears four, so menuFlags needs at
                    // least that many entries.
                    int achievementTotal = (currentTab == 4 ? 5 : 4);
                    for (int achievementIndex = 0; achievementIndex < achievementTotal; achievementIndex++) {
                        menuFlags[achievementIndex] = false;
                    }
                }
                setCurrentPanel(2);
                lineHeight = rowHeight;
                break;

            case 2: {
                getStateValue(32768);
                getStateValue(8199);
                getStateValue(8202);
                break;
            }

            case 3:
                setMessage("s", sArgs);
                break;

            case 4:
                // Cases 4, 5 and 11 to 13 skip work that is already done. Cases 6 to 10, 14 and 15
                // always reload.
                if (sprites[5] == null) {
                    loadMenuSprite(5);
                }
                break;

            case 5:
                if (sprites[7] == null) {
                    loadMenuSprite(7);
                }
                break;

            case 6:
                loadMenuSprite(8);
                break;

            case 7:
                loadMenuSprite(9);
                loadMenuSprite(1);
                loadMenuSprite(2);
                loadMenuSprite(4);
                break;

            case 8:
                loadMenuSprite(10);
                break;

            case 9:
                loadMenuSprite(11);
                break;

            case 10:
                refreshAllMenus();
                setMessage("i", iArgs);
                break;

            case 11:
                // This relies on case 4 having created sprites[5]. Running stage 11 first throws
                // NullPointerException. Cases 12 and 13 likewise rely on cases 5 and 9.
                if (sprites[5].atlas == null) {
                    loadSpriteData(5, 5);
                }
                break;

            case 12:
                if (sprites[7].atlas == null) {
                    loadSpriteData(7, 7);
                }
                break;

            case 13:
                if (sprites[11].atlas == null) {
                    loadSpriteData(11, 11);
                }
                break;

            case 14:
                loadSpriteData(8, 8);
                loadSpriteData(9, 9);
                loadSpriteData(1, 1);
                loadSpriteData(2, 2);
                loadSpriteData(4, 4);
                break;

            case 15:
                loadSpriteData(10, 10);
                refreshAllMenus();
                break;

            case 16:
                // This needs sprites[11], which cases 9 and 13 provide.
                currentScreen = new Sprite(5, sprites[11]);
                currentScreen.setPosition(screenWidth / 2, screenHeight - 30);
                break;

            default:
                break;
        }
        return hasPendingChange();
    }

    /**
     * Parses a player's tile data only once, guarded by animations[playerId]. The results go into
     * the per-player tables so that switchLevel can restore them without reloading. levelBytesA,
     * levelShorts, levelInfo, levelBytesB and levelTiles must already be allocated past playerId,
     * and mapChars must be set.
     */
    private static void loadLevel(int playerId) {
        if (animations[playerId] != null)
            return;
        setMessage("fn", fnArgs);
        // Each playerId owns two consecutive resources. The odd one (2 * playerId + 1) holds the
        // tile data and the next one holds the animation. For example, playerId 2 reads resources
        // 5 and 6.
        int resourceId = (playerId << 1) + 1;
        byte[] itemData = loadBytes(resourceId);
        byte first = itemData[0];
        byte second = itemData[1];
        breakWidth = itemData[2];
        int n;
        boolean bl;
        // data starting with "FAC" has its header three bytes later and carries a link table
        if (first == 70 && second == 65 && breakWidth == 67) {
            first = itemData[3];
            second = itemData[4];
            breakWidth = itemData[5];
            n = 6;
            bl = true;
        } else {
            n = 3;
            bl = false;
        }
        mapSize = itemData[n++];
        baseline = second;
        rowHeight = first;
        entryCount = readWord(itemData, n);
        n += 2;
        if (bl) {
            // In the "FAC" layout n is 9 at this point (6 + 1 for mapSize + 2 for entryCount), so
            // this fixed offset is the same as n.
            extraCount = readWord(itemData, 9);
            n += 2;
        }
        dataEnd = readWord(itemData, n);
        n += 2;
        // Every tile array is sized by mapChars.length. Each slot or family id read from the data
        // must be below that length, or the store throws ArrayIndexOutOfBoundsException.
        int tt = mapChars.length;
        tileKinds = new byte[tt];
        tileWidths = new byte[tt];
        tileOffsetX = new byte[tt];
        tileOffsetY = new byte[tt];
        tileHeights = new byte[tt];
        tileGroups = new short[tt];
        charSpacing = mapSize;
        if (extraCount > 0) {
            linkTargets = new short[extraCount << 1];
            linkA = new byte[extraCount << 1];
            linkB = new byte[extraCount << 1];
        }

        levelBytesA[playerId] = new byte[5][];
        levelShorts[playerId] = new short[1][];
        levelInfo[playerId] = new int[6];
        levelBytesB[playerId] = new byte[2][];
        // Each plain entry is 7 bytes: a two-byte slot id followed by five single bytes. A
        // tileGroups value of -1 marks an entry with no links.
        for (int i = 0; i < entryCount; i++) {
            int typeSlot = readWord(itemData, n);
            n += 2;
            tileKinds[typeSlot] = itemData[n++];
            tileWidths[typeSlot] = itemData[n++];
            tileOffsetX[typeSlot] = itemData[n++];
            tileOffsetY[typeSlot] = itemData[n++];
            tileHeights[typeSlot] = itemData[n++];
            tileGroups[typeSlot] = -1;
        }
        short linkOffset = 0;
        // Each extra record is 13 bytes: a two-byte id, three bytes, then two links of 4 bytes
        // each. tileGroups stores the index of the record's first link. For example, the third
        // record gets offset 4.
        for (int i = 0; i < extraCount; i++) {
            int family = readWord(itemData, n);
            n += 2;
            tileKinds[family] = itemData[n++];
            tileWidths[family] = itemData[n++];
            tileHeights[family] = itemData[n++];
            tileGroups[family] = linkOffset;
            for (int l = 0; l < 2; l++) {
                int targetId = readWord(itemData, n);
                n += 2;
                linkTargets[linkOffset] = (short) targetId;
                linkA[linkOffset] = itemData[n++];
                linkB[linkOffset] = itemData[n++];
                linkOffset++;
            }
        }
        // Slots 0 and 1 are overwritten after parsing. Any data entry for them is replaced by
        // breakWidth with no links.
        tileKinds[0] = breakWidth;
        tileGroups[0] = -1;
        tileKinds[1] = breakWidth;
        tileGroups[1] = -1;
        animation = new FrameSet();
        byte[] arrby = loadBytes((playerId << 1) + 1 + 1);
        animation.load(arrby, 0);
        animation.loadFrame(0);
        // The working arrays are stored by reference. switchLevel later points the working fields
        // back at these same arrays.
        levelBytesA[playerId][0] = tileWidths;
        levelBytesA[playerId][1] = tileKinds;
        levelBytesA[playerId][2] = tileHeights;
        levelBytesA[playerId][3] = linkA;
        levelBytesA[playerId][4] = linkB;
        levelShorts[playerId][0] = linkTargets;
        levelBytesB[playerId][0] = tileOffsetX;
        levelBytesB[playerId][1] = tileOffsetY;
        levelTiles[playerId] = tileGroups;
        levelInfo[playerId][0] = breakWidth;
        levelInfo[playerId][1] = mapSize;
        levelInfo[playerId][2] = rowHeight;
        levelInfo[playerId][3] = baseline;
        levelInfo[playerId][4] = extraCount;
        levelInfo[playerId][5] = dataEnd;
        animations[playerId] = animation;
        // cacheKey names the player whose tables sit in the working fields. switchLevel skips the
        // reassignment when it matches.
        cacheKey = playerId;
        int count = mapChars.length;
        maxLinkB = 0;
        maxLinkC = 0;
        maxTileB = 0;
        maxTileC = 0;
        // Only letters count here. Lower- and uppercase letters feed maxLinkB and maxLinkC, and
        // uppercase letters alone feed maxTileB and maxTileC. Widths and heights are signed bytes,
        // so stored values above 127 compare as negative.
        for (int j = 0; j < count; j++) {
            char charAti = mapChars[j];
            boolean bl2 = charAti >= 'a' && charAti <= 'z' || isUpperCase(charAti);
            if (!bl2) continue;
            if (tileWidths[j] > maxLinkB) {
                maxLinkB = tileWidths[j];
            }
            if (tileHeights[j] > maxLinkC) {
                maxLinkC = tileHeights[j];
            }
            if (!isUpperCase(mapChars[j])) continue;
            if (tileWidths[j] > maxTileB) {
                maxTileB = tileWidths[j];
            }
            if (tileHeights[j] <= maxTileC) continue;
            maxTileC = tileHeights[j];
        }
        refreshAllMenus();
        System.gc();
    }

    /**
     * loadLevel(playerId) must already have run, or the restored fields are null. charSpacing
     * always takes scale, even when the cached player matches, which overrides the mapSize that
     * loadLevel set.
     */
    private static void switchLevel(int playerId, int scale) {
        if (cacheKey != playerId) {
            tileWidths = levelBytesA[playerId][0];
            tileKinds = levelBytesA[playerId][1];
            tileHeights = levelBytesA[playerId][2];
            linkA = levelBytesA[playerId][3];
            linkB = levelBytesA[playerId][4];
            linkTargets = levelShorts[playerId][0];
            tileOffsetX = levelBytesB[playerId][0];
            tileOffsetY = levelBytesB[playerId][1];
            tileGroups = levelTiles[playerId];
            breakWidth = (byte) levelInfo[playerId][0];
            mapSize = (byte) levelInfo[playerId][1];
            rowHeight = levelInfo[playerId][2];
            baseline = levelInfo[playerId][3];
            extraCount = levelInfo[playerId][4];
            dataEnd = levelInfo[playerId][5];
            animation = animations[playerId];
        }
        cacheKey = playerId;
        charSpacing = scale;
    }

    private static void drawScrollArrows(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (mapState(gameState)) {
            case 0:
                if (columnCount < itemCount) {
                    // arrowX is the centre of the area inside margins of screenWidth / 30. At
                    // width 240 the margin is 8 and the inner width 224, giving 120. In a
                    // non-compact landscape layout a quarter of the inner width is added, giving
                    // 176.
                    int arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                    if (!compactLayout && screenWidth > screenHeight) {
                        arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2
                                + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 / 2;
                    }
                    int upY = itemY;
                    // The up arrow shows once the list has scrolled. The down arrow shows while
                    // items remain below, so with itemCount 10, columnCount 4 and bonusCount2 6 it
                    // is hidden.
                    if (bonusCount2 > 0) {
                        sprites[2].paintFrame(g, 5, arrowX, upY, 0);
                    }
                    int downY = rowBottomY + sprites[2].heights[6];
                    if (bonusCount2 + columnCount < itemCount) {
                        sprites[2].paintFrame(g, 6, arrowX, downY, 0);
                    }
                }
                break;
            case 1:
                // This compares by reference, so it matches only the same array object.
                if (activePanel == panelTable[7]) {
                    int arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                    // For example, heights[6] = 10 and topMargin = 5 give 25 + 10 + 10 = 45.
                    int upY = (60 - sprites[2].heights[6]) / 2 + topMargin * 2 + sprites[2].heights[6];
                    if (cashValue > 0) {
                        sprites[2].paintFrame(g, 5, arrowX, upY, 0);
                    }
                    int downY = screenHeight - 30;
                    if (cashValue < bonusCount) {
                        sprites[2].paintFrame(g, 6, arrowX, downY, 0);
                    }
                    break;
                }
                if (extraCountA > extraLimit) {
                    int arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                    int upY = (60 - sprites[2].heights[6]) / 2 + topMargin * 2 + sprites[2].heights[6];
                    if (listCursor > 0) {
                        sprites[2].paintFrame(g, 5, arrowX, upY, 0);
                    }
                    int downY = screenHeight - 30;
                    // listCursor runs from 0 to extraCountA - extraLimit.
                    if (listCursor < extraCountA - extraLimit) {
                        sprites[2].paintFrame(g, 6, arrowX, downY, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawCountdown(Graphics g, int slotA) {
        if (slotA <= 0) return;
        setCurrentPanel(1);
        short[] labelCodes = getCodes(166);
        int textWidth = measureWidth(labelCodes);
        // Frames i, i + 1 and i + 2 are the left cap, the tiled middle and the right cap.
        // bottomHit selects the second set.
        int i = bottomHit ? 47 : 44;
        sprites[8].paintFrame(g, i, screenWidth / 2 - textWidth / 2, screenHeight, 0);
        sprites[8].paintFrame(g, i + 2, screenWidth / 2 + textWidth / 2, screenHeight, 0);
        // The clip stops the last middle tile from drawing past the right cap. The clip is reset
        // to the full screen at the end.
        g.setClip(screenWidth / 2 - textWidth / 2, screenHeight - sprites[8].heights[i + 1], textWidth, sprites[8].heights[i + 1]);
        int object = screenWidth / 2 - textWidth / 2;
        while (true) {
            // widths[i + 1] must be positive, or this loop never ends.
            if (object < screenWidth / 2 + textWidth / 2) {
                sprites[8].paintFrame(g, i + 1, object, screenHeight, 0);
                object += sprites[8].widths[i + 1];
                continue;
            }
            break;
        }
        drawTextLine(g, 166, screenWidth / 2, screenHeight - sprites[8].heights[i + 1] / 2, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawScoreRow(Graphics g, int slotOffset, int slotA) {
        int slotB;
        // slotB is the sum of the absolute values from gridStart up to and including slotA, and 0
        // when slotA lies before the start. For example, a row {3, -2, 5} with start 0 and slotA 1
        // gives 5.
        if (slotA >= gridStart[slotOffset]) {
            int[] row = stateGrid[slotOffset];
            slotB = 0;
            int i = gridStart[slotOffset];
            while (i < row.length) {
                slotB += row[i] > 0 ? row[i] : -row[i];
                if (i == slotA) break;
                i++;
            }
        } else {
            slotB = 0;
        }
        int textWidth1 = sprites[8].widths[11] + sprites[8].widths[38] + 1;
        int rightNumberX = screenWidth / 3 - textWidth1;
        int leftNumberX = (screenWidth / 20 + screenWidth * 35 / 100 + 1) + sprites[8].widths[11];
        int textY = infoY;
        g.setColor(16777215);
        // This requires player 2 to be loaded already.
        switchLevel(2, 0);
        short[] num = encodeText("" + slotB);
        int clipHeight = sprites[8].heights[10] + sprites[8].heights[37];
        int clipBottom = rightNumberX;
        drawText(g, num, leftNumberX, textY, clipBottom, clipHeight, 40);
    }

    private static void drawMainMenu(Graphics g, int width, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        Sprite2 sheet = sprites[32];
        switchLevel(2, 0);
        int titleH = sheet.heights[12];
        int socialH = sheet.heights[9];
        // The width counts four 1-pixel gaps, matching the offsets added while drawing, so the
        // whole block is centred.
        int contentW = measureWidth(getCodes(124)) + 1 + sheet.widths[9] + sheet.widths[10] + 2 + sheet.widths[12] + 1 + measureWidth(getCodes(125));
        // ">>" binds looser than "-", so the difference is halved. A negative difference starts
        // the block left of x.
        int offset = (x + (width - contentW >> 1));
        drawTextLine(g, 124, offset, (y + (titleH - lineHeight >> 1)), 0);
        offset += measureWidth(getCodes(124)) + 1;
        sheet.paintFrame(g, 9, offset, y + (titleH - socialH >> 1), 0);
        offset += sheet.widths[9] + 1;
        sheet.paintFrame(g, 12, offset, y, 0);
        offset += sheet.widths[12] + 1;
        sheet.paintFrame(g, 10, offset, y + (titleH - socialH >> 1), 0);
        drawTextLine(g, 125, offset + (sheet.widths[10] + 1), y + (titleH - lineHeight >> 1), 0);
        offset = y + titleH;
        int count = countItems(126, width);
        drawSprite(g, 126, x, offset, width, count * lineHeight, 0, 1);
        offset += count * lineHeight;
        int w1 = measureWidth(getCodes(128));
        int w2 = measureWidth(getCodes(129));
        int timesW = sheet.widths[3];
        int vsW = sheet.widths[4];
        int starsH = sheet.heights[4];
        drawTextLine(g, 128, x + (width / 2 - w1 >> 1), offset + starsH, 0);
        drawTextLine(g, 129, x + width / 2 + (width / 2 - w2 >> 1), offset + starsH, 0);
        sheet.paintFrame(g, 3, x + (width / 2 - timesW >> 1), offset, 0);
        sheet.paintFrame(g, 4, x + width / 2 + (width / 2 - vsW >> 1), offset, 0);
        offset += (starsH + lineHeight);
        drawSprite(g, 130, x, offset, width, width - (offset - y), 0, 1);
    }

    private static void drawScoreTable(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int rowH = rowHeight;
        int rows = listCursor;
        // A value of -100 marks a row with nothing to draw.
        if (itemTable[rows][0] != -100) {
            drawSprite(g, itemTable[rows][0], x, y, w, h * rowH, itemTable[rows][1], effectId);
        }
    }

    private static void drawScoreColumns(Graphics g, int labelFrame, int markFrame, int slotOffset, int slotA, int slotB) {
        int labelX = screenWidth / 20 + 1;
        Sprite2 sprite2 = sprites[8];
        sprite2.paintFrame(g, labelFrame, labelX, slotOffset, 0);
        int big2 = sprite2.widths[15];
        // big1 is 1.25 times widths[15], so 16 gives 20. The remaining width is split into 10
        // columns, and x starts half a gap into the first one.
        int big1 = big2 + (big2 >> 2);
        int gap = (screenWidth - screenWidth / 20 - screenWidth / 20 - big1) / 10;
        int x = big1 + screenWidth / 20 + (gap >> 1);
        int[] nums = stateGrid[slotA];
        int selectedX = 0;
        int ix = 0;
        // Exactly 10 cells are drawn, so the stateGrid row needs at least 10 entries.
        while (ix < 10) {
            if (nums[ix] == 0) {
                sprite2.paintFrame(g, markFrame, x, slotOffset, 0);
            } else if (nums[ix] != 0) {
                sprite2.paintFrame(g, 3, x, slotOffset, 0);
                if (nums[ix] > 0) {
                    sprite2.paintFrame(g, 9, x, slotOffset, 0);
                }
            }
            if (ix == slotB) {
                drawScoreRow(g, slotA, slotB);
                drawCountdown(g, nums[slotB]);
                selectedX = x;
            }
            x += gap;
            ++ix;
        }
        // A negative slotB means no cell is selected. Otherwise the selected cell is redrawn after
        // the loop so that it sits on top.
        if (slotB >= 0) {
            if (nums[slotB] == 0) {
                if (cellHit) {
                    // This maps markFrame to the frame 34 higher, so markFrame 5 gives frame 39.
                    sprite2.paintFrame(g, markFrame - 5 + 39, selectedX, slotOffset, 0);
                } else {
                    sprite2.paintFrame(g, markFrame, selectedX, slotOffset, 0);
                    sprite2.paintFrame(g, 4, selectedX, slotOffset, 0);
                }
            } else if (nums[slotB] != 0) {
                if (cellHit) {
                    sprite2.paintFrame(g, 43, selectedX, slotOffset, 0);
                } else {
                    sprite2.paintFrame(g, 3, selectedX, slotOffset, 0);
                    sprite2.paintFrame(g, 4, selectedX, slotOffset, 0);
                }
                if (nums[slotB] > 0) {
                    sprite2.paintFrame(g, 9, selectedX, slotOffset, 0);
                }
            }
        }
    }

    /**
     * Steps menuIndex through 0 to 2 with wrap-around in both directions, then applies the choice.
     */
    private static void cycleMenuIndex(boolean bl) {
        if (bl) {
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
        } else {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 2;
            }
        }
        applyMenuChoice();
    }

}
