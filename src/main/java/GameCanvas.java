import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte breakWidth;
    private static byte mapSize;
    private static byte mode;
    private static byte nextSlot;
    private static byte phase2;
    private static byte layoutVariant;
    private static int pendingValue;
    private static int pendingArg;
    private static int flagMode;
    private static int keySequence;
    private static int keySequenceMod;
    private static int cheatFlags;
    private static int counter;
    private static int nextState;
    private static int itemCount;
    private static int gold;
    private static int scrollX;
    private static int itemIndex;
    private static int maxAmmo;
    private static int ammo;
    private static int activeMode;
    private static int fadeStep;
    private static int frameCounter;
    private static int baseDrag;
    private static int thrust;
    private static int altitudeRecovery;
    private static int speed;
    private static int ceilingLimit;
    private static int climbRate;
    private static int diveRate;
    private static int moveX;
    private static int moveY;
    private static int prevAngle;
    private static int ceilingLimit2;
    private static int landAngleMin;
    private static int landAngleMax;
    private static int levelAngle;
    private static int backgroundSeed;
    private static int pullUpOffset;
    private static int gapHeight;
    private static int obstacleCount;
    private static int defaultScroll;
    private static int pageSize;
    private static int columnCount;
    private static int scrollPos;
    private static int keyCode;
    private static int baseOffsetY;
    private static int gapY;
    private static int selectedItem;
    private static int effectId;
    private static int auxA;
    private static int itemWidth;
    private static int extraCountA;
    private static int auxB;
    private static int extraLimit;
    private static int listCursor;
    private static int screenState;
    private static int itemY;
    private static int rowBottomY;
    private static int currentTab;
    private static int infoY;
    private static int bottomHeight;
    private static int distance;
    private static int frameB;
    private static int frameC;
    private static int frameD;
    private static int quarterWidth;
    private static int groundLimit;
    private static int dataOffset;
    private static int limitPos;
    private static int cashValue;
    private static int lineCount;
    private static int lineHeight2;
    private static int bonusCount;
    private static int bonusCount2;
    private static int dragDir;
    private static int pressedIndex;
    public static int crashTimer;
    static int phase3;
    static int lastIndex;
    static int scrollX2;
    static int scrollY;
    static int pitchAngle;
    static int startBonus;
    static int segmentIndex;
    private static int chunkIndex;
    private static int chunkLength;
    private static int streamPos;
    private static int rowHeight;
    private static int maxTileB;
    private static int maxTileC;
    private static int maxLinkB;
    private static int maxLinkC;
    private static int entryCount;
    private static int extraCount;
    private static int dataEnd;
    private static int baseline;
    private static int charSpacing;
    static long baseTime;
    private static long currentTime;
    private static long popupStartTime;
    private static long repeatStart;
    private static Learn2Fly app;
    static Sprite plane;
    static Sprite optionsMenu;
    private static Sprite overlay;
    private static Sprite currentScreen;
    private static Sprite helpMenu;
    private static Sprite farBackground;
    private static Sprite effectA;
    private static Sprite crashEffectA;
    private static Sprite crashEffectB;
    private static GameCanvas canvas;
    private static FrameSet animation;
    static Sprite2 fontSprites;
    static Sprite2 altSpriteSheet;
    private static Sprite2 currentSet;
    private static Starter loader;
    private static InputStream inputStream;
    private static String labelA;
    private static String labelB;
    private static String labelC;
    private static String labelD;
    public static Random random;
    public static short idleTimeout;
    private static boolean hasLanded;
    private static boolean crashed;
    private static boolean distanceReached;
    private static boolean groundChecked;
    private static boolean leftArrowAlt;
    private static boolean rightArrowAlt;
    private static boolean tab0Pressed;
    private static boolean bottomHit;
    private static boolean cellHit;
    static boolean airborne;
    private static boolean hasInfoUrl;
    private static boolean showBonus;
    private static boolean running;
    private static boolean initialized;
    private static boolean compactLayout;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean compact;
    private static boolean redrawNeeded;
    private static boolean airborne2;
    private static byte[] bytesA;
    private static byte[] bytesB;
    private static byte[] bytesC;
    private static byte[] bytesD;
    private static byte[] bytesE;
    private static byte[] bytesF;
    private static byte[] bytesG;
    private static char[] charsA;
    private static int[] tableH;
    private static int[] tableI;
    private static int[] tableJ;
    private static int[] tableK;
    private static int[] tableL;
    private static int[] tableM;
    static int[] listA;
    static int[] listB;
    static int[] listC;
    private static int[] listG;
    private static int[] listH;
    private static int[] listI;
    private static int[] listJ;
    private static int[] listK;
    private static int[] listP;
    private static int[] listQ;
    private static Sprite[] sprites;
    private static Bounds[] bounds;
    private static FrameSet[] frameSets;
    public static Sprite2[] sprite2s;
    private static short[] shortsA;
    private static short[] shortsB;
    private static short[] shortsC;
    private static byte[][] byteRowsB;
    private static int[][] intRowsA;
    private static short[][] shortRowsA;
    private static short[][] shortRowsB;
    private static short[][] shortRowsC;
    private static short[][] shortRowsD;
    private static short[][] shortRowsE;
    private static short[][] shortRowsG;
    private static byte[][][] byteCubeA;
    private static byte[][][] byteCubeB;
    private static short[][][] shortCubeA;
    private static int[] listD = {0, 11};
    private static int[] listE = {0, 6, 7, 13, 33};
    private static int[] listF = {0, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 27, 28, 29, 30, 30, 33};
    private static int slotIndex = -1;
    private static int slotCount = 0;
    private static short[] shortsD = new short[3];
    private static short[][] shortRowsF = new short[5][];
    private static boolean busy = false;
    private static byte stage = 0;
    private static int[] listL = {10, 10, 10, 1, 1, 1, 1, 1, 1, 2, 1};
    private static boolean audioEnabled = true;
    private static boolean audioAvailable = true;
    private static boolean audioPlaying = false;
    private static boolean audioStopping = false;
    private static boolean audioPaused = false;
    private static boolean audioError = false;
    private static Player[] players = new Player[12];
    private static InputStream[] streams = new InputStream[12];
    private static int[] listM = new int[12];
    private static int[] listN = new int[12];
    private static int[] listO = new int[12];
    private static byte[] bytesH = new byte[2];
    private static byte currentTrack = -1;
    private static int currentPlayer = -1;
    private static String[] strings = {"audio/midi", "audio/x-wav"};
    private static int pendingSlot = -1;
    private static boolean inPlayLoop = false;
    private static boolean locked = false;
    private static int queuedPlayer = -1;
    private static int queuedRepeat = 0;
    private static int playRequest = -1;
    private static int stopRequest = -1;
    private static boolean loading = false;
    private static long inputBits = 0L;
    private static long keysLatched = 0L;
    private static long flagBits = 0L;
    private static long accumulatedInput = 0L;
    private static long lastInputTime = 0L;
    private static int cooldown = 0;
    private static boolean cheatEnabled = true;
    private static final int[][] intRowsB = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {63}, {46}, {-6},
            {-7}, {-20}, {-3}, {-4}, {-1}, {-2}, {-16}, {0}, {0}, {0}, {68, 100, 92}, {69, 101, 41}, {70, 102, 36},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {82, 114, 95}, {83, 115, 61}, {84, 116, 45}, {0},
            {86, 118, 58}, {87, 119, 40}, {88, 120, 39}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int flowStep = 0;
    private static boolean slowFrame = true;
    private static long lastFrameTime = 0L;
    private static int drawFlags = 1;
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    private static final short[] shortsE = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
    private static int animTick = 595;
    private static int cachedColor = -1;
    private static int level = 0;
    private static boolean dialogShown = false;
    private static int[][] intRowsC = {new int[0], {33, 48, 49, 47, 23, 77}, {77, 16, 18, 19, 4125, 20, 23, 77}, {77, 25, 26, 27, 28, 23, 24}, {77, 34, 36, 35, 18, 37, 38, 23, 24}, {77, 39, 77, 24}, {77, 40, 77, 24}, {77, 41, 77, 24}, {77, 43, 77, 24}, {77, 44, 77, 24}, {77, 45, 77, 24}, {30, 13, 14}, {31, 13, 14}, {32, 13, 14}, {53, 13, 14}, {76, 21, 52, 18, 19, 22, 23, 77}, {18, 25, 26, 27, 23, 24}, {19, 34, 36, 35, 18, 37, 38, 23, 24}, {77, 23, 24}, {77, 23, 24}, {77, 23, 77}, {77, 23, 77}, {77, 23, 77}, {6, 13, 14}};
    private static byte[][] byteRowsA = {new byte[0], {0, 1, 1, 1, 1, 0}, {0, 20, 7, 8, 16, 15, 1, 0}, {0, 5, 6, 17, 21, 1, 2}, {0, 9, 12, 10, 11, 13, 14, 1, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 3, 4}, {0, 3, 4}, {0, 3, 4}, {0, 3, 4}, {0, 22, 23, 7, 8, 19, 1, 0}, {0, 5, 6, 17, 1, 2}, {0, 9, 12, 10, 11, 13, 14, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 3, 4}};
    private static int flags = 0;
    private static int lastLevel = -1;
    private static int currentScene = -1;
    private static int cursorIndex = -1;
    private static int[] listR = {-1, -1, -1};
    private static int[] listS = {-1, -1, -1};
    private static int[][] intRowsD = new int[105][2];
    private static int[] listT = new int[1];
    private static int footerOffset = 0;
    private static int hudOffset = 0;
    private static int lineHeight = 0;
    private static int menuIndex = 2;
    private static long stateTimer = 0L;
    private static int startX = 0;
    private static boolean firstRun = false;
    private static byte newGoals = 0;
    private static int[] listU = {148, -1, 67108868, 156, -1, 67108867, 157, -1, 67108870, 143, -1, 67108869, 144, -1, 67108866, 145, -1, 67108865, 146, -1, 67108864, 147};
    private static Dialog dialog = null;
    private static boolean needsRedraw = false;
    private static int[] listV = new int[5];
    private static boolean[] flagsA = new boolean[21];
    private static int[] listW = {25, 100, 500, 2000, 5000};
    private static int[] listX = {40, 25, 45, 10, 200, 75, 70, 20, 650, 100, 100, 30, 1500, 250, 150, 40, 4000, 700, 225, 50, 6000};
    private static int[] listY = {-10, -30, -50, -90, -175, -300, -600, -1000, -2000, -4000};
    private static int[] listZ = {-15, -45, -80, -150, -400, -750, -1500, -3500, -6000, -10000};
    private static int[] tableA = {-10, -30, -50, -100, -175, -375, -800, -2000, -4000, -6500};
    private static int[] tableB = {-50, -1000, -5000};
    private static int[] tableC = {-250, -2000, -10000};
    private static int[] tableD = {-50, -100, -150, -300, -600, -1000, -2000, -3500, -6000, -10000};
    private static int[][] intRowsE = {listY, listZ, tableA, tableB, tableC, tableD};
    private static int[] tableE = {0, 0, 0, 0, 0, 0};
    private static int[] tableF = {80, 81, 82, 83, 84, 85};
    private static boolean[] flagsB = {false, false, false};
    private static int[] tableG = {3645387, 3315914, 3314112, 3049400, 2653876, 2716838};
    private static boolean[] flagsC = new boolean[5];
    private static int prevCameraX = 0;
    private static int nextStage = 0;
    private static int tileOriginX = 0;
    private static int tileStep = 0;
    private static int[] tableN = {-1, -1, -1};
    private static int[] tableO = {-1, -1, -1};
    private static int cooldown2 = -1;

    static {
        // Tables built during class setup but never read
        int[] effectCodes = {32768, 32769, 32770, 8195, 8196, 8197, 8198, 8199, 8200, 8201, 8202};
        int[] altColors = {8178401, 7717855, 7453142, 6991564, 6595527, 6068408};
    }

    protected GameCanvas() {
    }

    public GameCanvas(Learn2Fly app) {
        GameCanvas.app = app;
        canvas = this;
        idleTimeout = -1;
        try {
            // The first three bytes of "c.p" are skipped. A nonzero short after them replaces the
            // -1 idle timeout.
            DataInputStream stream = openDataStream("c.p");
            stream.readByte();
            stream.readByte();
            stream.readByte();
            short readShort = stream.readShort();
            if (readShort != 0) {
                idleTimeout = readShort;
            }
            stream.close();
        } catch (Throwable e1) {
        }

        random = new Random();
        setFullScreenMode(true);//for having the maximum size of the game
        // The size is read after switching to full screen so that it covers the whole display.
        screenWidth = getWidth();
        screenHeight = getHeight();
        setScreenSize(screenWidth, screenHeight);
        resetState();
        elapsedMillis();

        drawFlags |= 4;
    }

    /**
     * Lays out the list and text areas of the current scene for the screen size.
     */
    private static void layoutItems() {
        switch (mapState(currentScene)) {
            case 0:
                itemCount = 0;

                defaultScroll = -1;

                // The last two entries of listQ are never items. Entries with bit 0x1000 set are
                // skipped and not counted. defaultScroll becomes the first countable index, or
                // stays -1 when there is none.
                for (int index = 1; index <= listQ.length - 3; index++) {
                    if ((listQ[index] & 0x1000) == 0) {
                        if (defaultScroll == -1) {

                            defaultScroll = index;
                        }

                        itemCount++;
                    }
                }

                setCurrentPanel(0);

                int room = computeHash();

                int firstCode = listQ[0];

                // A first code of 77 has no header text, and state 3 skips the header as well.
                // Otherwise the wrapped header height is taken out of the room left for rows.
                if (firstCode != 77 && mapState(currentScene) != 3) {

                    // In landscape without compactLayout, the header wraps in half the width after
                    // a 1/30 margin on each side. For example, 640 px wide gives (640 - 21 - 21) /
                    // 2 = 299 px.
                    if (screenWidth > screenHeight && !compactLayout) {

                        gapY = countItems(firstCode, (screenWidth - screenWidth / 30 - screenWidth / 30) / 2) * footerOffset;
                    } else {

                        if (!compactLayout) {

                            // In portrait without compactLayout, the rows may also use the height
                            // of sprite2s[5].shortsD[1].
                            room += sprite2s[5].shortsD[1];
                        }

                        gapY = countItems(firstCode, screenWidth - screenWidth / 30 - screenWidth / 30) * footerOffset;
                    }

                    room -= gapY;
                }

                // Each list row is 60 px high.
                pageSize = room / 60;

                // When the items overflow the page, the rows are recounted after reserving space
                // for scroll markers. One marker is reserved when firstCode is 77, the screen is
                // portrait and compactLayout is off; otherwise two are reserved. Each marker takes
                // the height of sprite2s[2].shortsD[6] plus half the slack left in a 60 px row.
                // For example, a height of 20 reserves 20 + 20 = 40 px per marker. With room 400
                // and two markers, (400 - 80) / 60 gives 5 rows. If the reserve leaves no full
                // row, pageSize falls back to 1, so at least one row is always shown.
                if (!(itemCount <= pageSize || (pageSize = (room - (firstCode == 77 && screenWidth <= screenHeight && (firstCode != 77 || !compactLayout) ? sprite2s[2].shortsD[6] + (60 - sprite2s[2].shortsD[6]) / 2 : (sprite2s[2].shortsD[6] + (60 - sprite2s[2].shortsD[6]) / 2) * 2)) / 60) > 0)) {
                    pageSize = 1;
                }

                // Only as many rows as exist are laid out, up to one page.
                columnCount = itemCount > pageSize ? pageSize : itemCount;

                // This keeps the cursor from resting above the first countable entry.
                if (cursorIndex < defaultScroll) {

                    cursorIndex = defaultScroll;
                }

                // Number of rows scrolled off above the cursor
                bonusCount2 = 0;

                // When the cursor fits on the first page, nothing is scrolled.
                if (cursorIndex > columnCount) {

                    int hiddenCount = 0;
                    for (int scanIndex = 1; scanIndex <= cursorIndex; scanIndex++) {
                        if ((listQ[scanIndex] & 0x1000) != 0) {
                            hiddenCount++;
                        }
                    }

                    // The scroll offset counts only visible entries. For example, with cursorIndex
                    // 7, columnCount 5 and one hidden entry among 1..7, one row is scrolled off.
                    bonusCount2 = cursorIndex - columnCount - hiddenCount;
                }
                break;
            case 1:
                // The text wraps in the width left after a 1/30 margin on each side. For example,
                // 360 px gives 360 - 12 - 12 = 336 px.
                setScoreAt(listQ[1], screenWidth - screenWidth / 30 - screenWidth / 30);
                break;
            case 3:
                setScoreAt(listQ[0], screenWidth - screenWidth / 30 - screenWidth / 30);
                break;
            case 4:
                // When two rows of the grid plus the fixed 240 px block and line spacing do not
                // fit above the footer and bottom strip, the grid drops to 3 columns.
                if (sprite2s[8].shortsD[2] * 2 + 240 + lineHeight * 2 > screenHeight - 60 - (60 - sprite2s[2].shortsD[6]) / 2 - (sprite2s[8].shortsD[10] + sprite2s[8].shortsD[37]) - lineHeight) {

                    // layoutVariant is reset only when switching into compact mode, so repeated
                    // layouts keep the current variant.
                    if (!compact) {

                        compact = true;
                        layoutVariant = 0;
                    }

                    columnCount = 3;
                } else {

                    columnCount = 6;
                    compact = false;
                }
                break;
        }

        // This runs for every scene state, including states with no case above.
        buildLevelTiles();
    }

    /**
     * Adds the run's score and goal rewards, and refreshes the completed goal groups.
     */
    private static void updateScore() {
        // The division truncates. For example, distance 120, frameB 30 and a multiplier of 12 give
        // 150 * 12 / 10 = 180 gold.
        gold += (distance + frameB) * getMultiplier() / 10;

        for (int k = 0; k < (currentTab == 4 ? 5 : 4); k++) {
            // flagsA keeps four goals per group, at index group * 4 + k. Group 4 has five goals,
            // at 16..20, which is why flagsA holds 21 entries. A goal pays listW[currentTab] only
            // the first time it is recorded. Any other flagsC entry is cleared, so after the loop
            // flagsC marks only goals newly completed in this run.
            if (flagsC[k] && flagsC[k] != flagsA[(currentTab << 2) + k]) {

                flagsA[(currentTab << 2) + k] = true;
                newGoals++;
                gold += listW[currentTab];
            } else {

                flagsC[k] = false;
            }
        }

        // 5-digit score cap
        if (gold > 99999) {
            gold = 99999;
        }

        int total = 0;

        for (int slot = 0; slot < 5; slot++) {
            // A group marked 1 is complete, so its full size is added to the running total without
            // rescanning its cells.
            if (listV[slot] == 1) {

                total += slot == 4 ? 5 : 4;
                continue;
            }

            // The total at this point covers only the groups before this slot, because this slot's
            // own cells are added below. Slots 1 to 4 are set to 0 once the earlier groups hold at
            // least 2, 6, 10 and 16 completed goals. Slot 0 is never changed by this switch.
            switch (slot) {
                case 1:
                    if (total >= 2) {

                        listV[slot] = 0;
                    }

                    break;
                case 2:
                    if (total >= 6) {

                        listV[slot] = 0;
                    }

                    break;
                case 3:
                    if (total >= 10) {

                        listV[slot] = 0;
                    }

                    break;
                case 4:
                    if (total >= 16) {

                        listV[slot] = 0;
                    }
            }

            int filled = 0;

            for (int cell = 0; cell < (slot == 4 ? 5 : 4); cell++) {

                if (flagsA[(slot << 2) + cell]) {

                    total++;
                    filled++;
                }
            }

            // The group is marked complete only when every cell is set. A partially filled group
            // keeps its current listV value.
            if (filled == (slot == 4 ? 5 : 4)) {
                listV[slot] = 1;
            }
        }

        // After distanceReached, neither the scene change nor the sound happens. newGoals is only
        // ever increased in this method, so a count from an earlier call carries into this test.
        if (!distanceReached) {
            if (newGoals > 0) {

                enterScene(21, true);
                playEffect(8200, 1);
            } else {

                playSound(45);
            }
        }
    }


}
