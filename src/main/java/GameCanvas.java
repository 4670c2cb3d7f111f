import com.me4android.me4android.Me4Android;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte spaceWidth;
    private static byte defaultCharSpacing;
    private static byte languageId;
    private static byte nextSlot;
    private static byte phase2;
    // page shown when the board is split in two
    private static byte layoutVariant;
    private static int savedPlaysLeft;
    private static int pendingRepeat;
    /**
     * When 1, testBits uses its second key mask.
     */
    private static int screenOrientation;
    private static int keySequence;
    private static int keySequenceMod;
    private static int cheatFlags;
    private static int gameState;
    private static int nextState;
    private static int itemCount;
    private static int gold;
    private static int shopRow;
    private static int itemIndex;
    private static int boosterFuelMax;
    private static int boosterFuel;
    private static int flightPhase;
    private static int curtainStep;
    private static int frameCounter;
    private static int baseDrag;
    private static int liftForce;
    private static int boostAcceleration;
    private static int speed;
    private static int boostSpeedLimit;
    private static int velocityX;
    private static int velocityY;
    private static int moveX;
    private static int moveY;
    private static int prevAngle;
    private static int minSkipSpeed;
    private static int landAngleMin;
    private static int landAngleMax;
    private static int noseDownAngle;
    private static int waterTileWidth;
    private static int impactStrength;
    private static int launchX;
    private static int rampPointCount;
    private static int defaultScroll;
    private static int pageSize;
    private static int visibleRowCount;
    private static int scrollPos;
    private static int soundValueTextId;
    private static int headerTextY;
    private static int headerTextHeight;
    private static int selectedItem;
    private static int itemTextAnchor;
    private static int itemTextX;
    private static int itemWidth;
    private static int textRowCount;
    private static int maxTextRows;
    private static int visibleTextRows;
    private static int textScrollRow;
    private static int finaleStep;
    private static int rowTopY;
    private static int rowBottomY;
    private static int currentTab;
    private static int boardTopY;
    private static int bottomHeight;
    private static int distance;
    private static int peakHeight;
    private static int topSpeed;
    private static int airTime;
    private static int quarterWidth;
    private static int cameraMarginY;
    private static int textWrapWidth;
    private static int textViewHeight;
    private static int textScrollY;
    private static int lineCount;
    private static int layoutRowHeight;
    private static int textScrollMax;
    private static int menuScrollRows;
    private static int tapChoice;
    private static int pressedIndex;
    public static int crashTimer;
    static int curtainX;
    static int curtainWidth;
    static int cameraX;
    static int scrollY;
    static int pitchAngle;
    static int startBonus;
    static int segmentIndex;
    private static int chunkIndex;
    private static int chunkLength;
    private static int streamPos;
    private static int rowHeight;
    private static int maxCapitalHeight;
    private static int maxCapitalAscent;
    private static int maxLetterHeight;
    private static int maxLetterAscent;
    private static int entryCount;
    private static int compositeGlyphCount;
    private static int dataEnd;
    private static int baseline;
    private static int charSpacing;
    static long baseTime;
    // ======================================当前系统时间
    private static long currentTime;
    private static long introReadyTime;
    private static long repeatStart;
    /**
     * The owning MIDlet.
     */
    private static Learn2Fly app;
    static Sprite plane;
    static Sprite boosterFlame;
    private static Sprite introAnimation;
    private static Sprite shopIntro;
    private static Sprite finaleMarker;
    private static Sprite waterStrip;
    private static Sprite splashEffect;
    private static Sprite crashEffectA;
    private static Sprite crashEffectB;
    private static GameCanvas canvas;
    private static FrameSet fontImages;
    static SpriteSheet planeOverlaySheet;
    static SpriteSheet boosterSheet;
    private static SpriteSheet helpIconSheet;
    private static Starter soundTask;
    private static InputStream inputStream;
    private static String chunkPrefix;
    private static String chunkResourceName;
    // ======================================URI地址
    private static String pendingUrlRequest;
    private static String infoUrl;
    public static Random random;
    // ======================================闲置定时器
    public static short idleTimeout;
    private static boolean hardImpact;
    private static boolean flightEnded;
    private static boolean distanceReached;
    private static boolean groundChecked;
    private static boolean leftArrowPressed;
    private static boolean rightArrowPressed;
    private static boolean menuButtonPressed;
    private static boolean bottomHit;
    private static boolean cellHit;
    static boolean boosterFiring;
    // ======================================URI地址是否为空?(非空为true)
    private static boolean hasInfoUrl;
    private static boolean textPackLoaded;
    private static boolean running;
    private static boolean initialized;
    private static boolean pauseMenuOpen;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean compact;
    private static boolean curtainActive;
    private static boolean justSkipped;
    // flag for compact vs full layout
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphTopOffsets;
    private static byte[] glyphSrcX;
    private static byte[] glyphSrcY;
    private static byte[] glyphLinkDx;
    private static byte[] glyphLinkDy;
    // text and cached images
    private static char[] glyphChars;
    private static int[] lineIndents;
    private static int[] lineBottoms;
    private static int[] lineTops;
    private static int[] lineTextIds;
    private static int[] lineStarts;
    private static int[] lineEnds;
    static int[] rampPathX;
    static int[] rampPathDepth;
    static int[] rampPathFrame;
    private static int[] chunkStarts;
    private static int[] chunkEntryOffsets;
    private static int[] chunkEntrySizes;
    private static int[] availableLanguageIndexes;
    /**
     * In scene 0, languageIds[cursorIndex - 1] picks the languageNameCodes entry for the cursor row. The -1
     * is there because menu rows start at index 1.
     */
    private static int[] languageIds;
    private static int[] tileFillPixels;
    /**
     * The last two entries are the soft-key items: length-2 is the left one and length-1 the right
     * one. Index 0 is never a selectable row.
     */
    private static int[] currentMenuItems;
    private static Sprite[] sprites;
    private static Bounds[] bounds;
    private static FrameSet[] fontImageSets;
    // ======================================全局精灵容器
    public static SpriteSheet[] spriteSheets;
    private static short[] glyphFirstLink;
    private static short[] glyphLinkTargets;
    private static short[] templateTextIds;
    private static byte[][] scatteredTiles;
    private static int[][] fontMetrics;
    private static short[][] fontFirstLinks;
    private static short[][] templateTexts;
    private static short[][] expandedTexts;
    private static short[][] placeholderTexts;
    private static short[][] plainTexts;
    private static short[][] languageNameCodes;
    private static byte[][][] fontGlyphBytes;
    private static byte[][][] fontGlyphSrc;
    private static short[][][] fontLinkTargets;
    private static int[] fontChunkStarts = {0, 11};
    private static int[] sheetChunkStarts = {0, 6, 7, 13, 33};
    private static int[] imageChunkStarts = {0, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 27, 28, 29, 30, 30, 33};
    private static int currentFontId = -1;
    private static int templateTextCount = 0;
    private static short[] loadedPackInfo = new short[3];
    private static short[][] wrappedLineCache = new short[5][];
    private static boolean saveFailed = false;
    private static byte saveErrorPhase = 0;
    private static int[] soundPriorities = {10, 10, 10, 1, 1, 1, 1, 1, 1, 2, 1};
    private static boolean audioEnabled = true;
    private static boolean audioAvailable = true;
    private static boolean audioPlaying = false;
    /**
     * Set while the sound players are released.
     */
    private static boolean playersReleased = false;
    /**
     * Set while a sound slot is being looked up or loaded.
     */
    private static boolean audioPaused = false;
    private static boolean audioError = false;
    /**
     * Sound players, one per slot.
     */
    private static Player[] players = new Player[12];
    private static InputStream[] streams = new InputStream[12];
    private static int[] playerMimeIndexes = new int[12];
    /**
     * Sound id held by each player slot.
     */
    private static int[] slotSoundIds = new int[12];
    private static int[] slotPlaysLeft = new int[12];
    private static byte[] playingPerChannel = new byte[2];
    private static byte currentTrack = -1;
    private static int pausedMusicId = -1;
    private static String[] mimeTypes = {"audio/midi", "audio/x-wav"};
    private static int deferredMusicId = -1;
    private static boolean inPlayLoop = false;
    private static boolean locked = false;
    /**
     * Sound request waiting to be taken; -1 when none.
     */
    private static int queuedSoundId = -1;
    private static int queuedRepeat = 0;
    private static int stopNowRequest = -1;
    private static int stopRequest = -1;
    private static boolean soundLoopRunning = false;
    private static long inputBits = 0L;
    private static long keysLatched = 0L;
    private static long flagBits = 0L;
    private static long accumulatedInput = 0L;
    private static long lastInputTime = 0L;
    private static int cooldown = 0;
    private static boolean cheatEnabled = true;
    private static final int[][] actionKeyCodes = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {63}, {46}, {-6},
            {-7}, {-20}, {-3}, {-4}, {-1}, {-2}, {-16}, {0}, {0}, {0}, {68, 100, 92}, {69, 101, 41}, {70, 102, 36},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {82, 114, 95}, {83, 115, 61}, {84, 116, 45}, {0},
            {86, 118, 58}, {87, 119, 40}, {88, 120, 39}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
            {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int lastPointerEvent = 0;
    private static boolean limitFrameRate = true;
    // ======================================最后一次刷新时间
    private static long lastFrameTime = 0L;
    private static int runFlags = 1;
    /**
     * Screen width in pixels
     */
    public static int screenWidth = 360;
    /**
     * Screen height in pixels
     */
    public static int screenHeight = 640;
    /**
     * Values for the first quadrant, indexed by half the angle in degrees.
     */
    private static final short[] cosineTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
    private static int animTick = 595;
    private static int cachedColor = -1;
    private static int dayIndex = 0;
    private static boolean shopIntroSeen = false;
    private static int[][] sceneMenuItems = {new int[0], {33, 48, 49, 47, 23, 77}, {77, 16, 18, 19, 4125, 20, 23, 77}, {77, 25, 26, 27, 28, 23, 24}, {77, 34, 36, 35, 18, 37, 38, 23, 24}, {77, 39, 77, 24}, {77, 40, 77, 24}, {77, 41, 77, 24}, {77, 43, 77, 24}, {77, 44, 77, 24}, {77, 45, 77, 24}, {30, 13, 14}, {31, 13, 14}, {32, 13, 14}, {53, 13, 14}, {76, 21, 52, 18, 19, 22, 23, 77}, {18, 25, 26, 27, 23, 24}, {19, 34, 36, 35, 18, 37, 38, 23, 24}, {77, 23, 24}, {77, 23, 24}, {77, 23, 77}, {77, 23, 77}, {77, 23, 77}, {6, 13, 14}};
    private static byte[][] sceneMenuActions = {new byte[0], {0, 1, 1, 1, 1, 0}, {0, 20, 7, 8, 16, 15, 1, 0}, {0, 5, 6, 17, 21, 1, 2}, {0, 9, 12, 10, 11, 13, 14, 1, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 0, 0, 2}, {0, 3, 4}, {0, 3, 4}, {0, 3, 4}, {0, 3, 4}, {0, 22, 23, 7, 8, 19, 1, 0}, {0, 5, 6, 17, 1, 2}, {0, 9, 12, 10, 11, 13, 14, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 3, 4}};
    /**
     * Bit 2 hides the left soft key and blocks its action in scene 19. Bit 1 hides the right soft
     * key.
     */
    private static int hiddenSoftKeys = 0;
    private static int selectedLanguage = -1;
    private static int currentScene = -1;
    private static int cursorIndex = -1;
    private static int[] cursorHistory = {-1, -1, -1};
    private static int[] sceneHistory = {-1, -1, -1};
    private static int[][] wrappedLineRefs = new int[105][2];
    private static int[] pageTextIds = new int[1];
    private static int menuFontHeight = 0;
    private static int textFontHeight = 0;
    private static int lineHeight = 0;
    private static int soundOption = 2;
    private static long stateTimer = 0L;
    private static int finishStripX = 0;
    private static boolean firstRun = false;
    private static byte newGoals = 0;
    private static int[] iconHelpCodes = {148, -1, 67108868, 156, -1, 67108867, 157, -1, 67108870, 143, -1, 67108869, 144, -1, 67108866, 145, -1, 67108865, 146, -1, 67108864, 147};
    private static DialogLayout dialog = null;
    private static boolean musicRestartPending = false;
    // shop
    private static int[] tabProgress = new int[5];
    private static boolean[] goalsCompleted = new boolean[21];
    private static int[] goalRewards = {25, 100, 500, 2000, 5000};
    private static int[] goalThresholds = {40, 25, 45, 10, 200, 75, 70, 20, 650, 100, 100, 30, 1500, 250, 150, 40, 4000, 700, 225, 50, 6000};
    private static int[] rampUpgradePrices = {-10, -30, -50, -90, -175, -300, -600, -1000, -2000, -4000};
    private static int[] dragUpgradePrices = {-15, -45, -80, -150, -400, -750, -1500, -3500, -6000, -10000};
    private static int[] tableA = {-10, -30, -50, -100, -175, -375, -800, -2000, -4000, -6500};
    private static int[] instrumentPanelPrices = {-50, -1000, -5000};
    private static int[] boosterPrices = {-250, -2000, -10000};
    private static int[] tableD = {-50, -100, -150, -300, -600, -1000, -2000, -3500, -6000, -10000};
    private static int[][] upgradePrices = {rampUpgradePrices, dragUpgradePrices, tableA, instrumentPanelPrices, boosterPrices, tableD};
    private static int[] upgradeLevels = {0, 0, 0, 0, 0, 0};
    private static int[] upgradeLabelIds = {80, 81, 82, 83, 84, 85};
    private static boolean[] pendingPopups = {false, false, false};
    private static int[] skyBandColors = {3645387, 3315914, 3314112, 3049400, 2653876, 2716838};
    private static boolean[] goalsMetThisRun = new boolean[5];
    private static int prevCameraX = 0;
    private static int nextStage = 0;
    private static int loadBarHeight = 0;
    private static int tileStep = 0;
    private static int[] scrollOffsetHistory = {-1, -1, -1};
    private static int[] visibleRowsHistory = {-1, -1, -1};
    private static int tapConfirmTimer = -1;

    /**
     * Time of the last run-up step; Sprite steps the plane forward at most once per 50 ms of it.
     * 0 until the first step of a flight.
     */
    static long lastRunUpStepTime;

    /**
     * Pitch the plane turns toward, 5 degrees a tick: the flight keys move it, entering free
     * flight starts it from the plane's pitch, and a floating plane (Sprite.setState(6)) settles
     * at 45.
     */
    static int pitchTarget;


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
            DataInputStream stream = openResource("c.p");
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
        resetInputState();
        frameDelta();
        // keyPressed takes every digit modulo keySequenceMod, so it is set before the first key.
        resetCheats();

        runFlags |= 4;
    }

    /**
     * Lays out the list and text areas of the current scene for the screen size.
     */
    private static void layoutItems() {
        switch (mapState(currentScene)) {
            case 0:
                itemCount = 0;

                defaultScroll = -1;

                // The last two entries of currentMenuItems are never items. Entries with bit 0x1000 set are
                // skipped and not counted. defaultScroll becomes the first countable index, or
                // stays -1 when there is none.
                for (int index = 1; index <= currentMenuItems.length - 3; index++) {
                    if ((currentMenuItems[index] & 0x1000) == 0) {
                        if (defaultScroll == -1) {

                            defaultScroll = index;
                        }

                        itemCount++;
                    }
                }

                selectFont(0);

                int room = listAreaHeight();

                int firstCode = currentMenuItems[0];

                // A first code of 77 has no header text, and state 3 skips the header as well.
                // Otherwise the wrapped header height is taken out of the room left for rows.
                if (firstCode != 77 && mapState(currentScene) != 3) {

                    // In landscape without pauseMenuOpen, the header wraps in half the width after
                    // a 1/30 margin on each side. For example, 640 px wide gives (640 - 21 - 21) /
                    // 2 = 299 px.
                    if (screenWidth > screenHeight && !pauseMenuOpen) {

                        headerTextHeight = wrappedLineCount(firstCode, (screenWidth - screenWidth / 30 - screenWidth / 30) / 2) * menuFontHeight;
                    } else {

                        if (!pauseMenuOpen) {

                            // In portrait without pauseMenuOpen, the rows may also use the height
                            // of spriteSheets[5].frameHeights[1].
                            room += spriteSheets[5].frameHeights[1];
                        }

                        headerTextHeight = wrappedLineCount(firstCode, screenWidth - screenWidth / 30 - screenWidth / 30) * menuFontHeight;
                    }

                    room -= headerTextHeight;
                }

                // Each list row is 60 px high.
                pageSize = room / 60;

                // When the items overflow the page, the rows are recounted after reserving space
                // for scroll markers. One marker is reserved when firstCode is 77, the screen is
                // portrait and pauseMenuOpen is off; otherwise two are reserved. Each marker takes
                // the height of spriteSheets[2].frameHeights[6] plus half the slack left in a 60 px row.
                // For example, a height of 20 reserves 20 + 20 = 40 px per marker. With room 400
                // and two markers, (400 - 80) / 60 gives 5 rows. If the reserve leaves no full
                // row, pageSize falls back to 1, so at least one row is always shown.
                if (!(itemCount <= pageSize || (pageSize = (room - (firstCode == 77 && screenWidth <= screenHeight && (firstCode != 77 || !pauseMenuOpen) ? spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2 : (spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2) * 2)) / 60) > 0)) {
                    pageSize = 1;
                }

                // Only as many rows as exist are laid out, up to one page.
                visibleRowCount = itemCount > pageSize ? pageSize : itemCount;

                // This keeps the cursor from resting above the first countable entry.
                if (cursorIndex < defaultScroll) {

                    cursorIndex = defaultScroll;
                }

                // Number of rows scrolled off above the cursor
                menuScrollRows = 0;

                // When the cursor fits on the first page, nothing is scrolled.
                if (cursorIndex > visibleRowCount) {

                    int hiddenCount = 0;
                    for (int scanIndex = 1; scanIndex <= cursorIndex; scanIndex++) {
                        if ((currentMenuItems[scanIndex] & 0x1000) != 0) {
                            hiddenCount++;
                        }
                    }

                    // The scroll offset counts only visible entries. For example, with cursorIndex
                    // 7, visibleRowCount 5 and one hidden entry among 1..7, one row is scrolled off.
                    menuScrollRows = cursorIndex - visibleRowCount - hiddenCount;
                }
                break;
            case 1:
                // The text wraps in the width left after a 1/30 margin on each side. For example,
                // 360 px gives 360 - 12 - 12 = 336 px.
                layoutTextPage(currentMenuItems[1], screenWidth - screenWidth / 30 - screenWidth / 30);
                break;
            case 3:
                layoutTextPage(currentMenuItems[0], screenWidth - screenWidth / 30 - screenWidth / 30);
                break;
            case 4:
                // When two rows of the grid plus the fixed 240 px block and line spacing do not
                // fit above the footer and bottom strip, the grid drops to 3 columns.
                if (spriteSheets[8].frameHeights[2] * 2 + 240 + lineHeight * 2 > screenHeight - 60 - (60 - spriteSheets[2].frameHeights[6]) / 2 - (spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37]) - lineHeight) {

                    // layoutVariant is reset only when switching into compact mode, so repeated
                    // layouts keep the current variant.
                    if (!compact) {

                        compact = true;
                        layoutVariant = 0;
                    }

                    visibleRowCount = 3;
                } else {

                    visibleRowCount = 6;
                    compact = false;
                }
                break;
        }

        // This runs for every scene state, including states with no case above.
        layoutMenuTouchAreas();
    }

    /**
     * Adds the run's score and goal rewards, and refreshes the completed goal groups.
     */
    private static void updateScore() {
        // The division truncates. For example, distance 120, peakHeight 30 and a multiplier of 12 give
        // 150 * 12 / 10 = 180 gold.
        gold += (distance + peakHeight) * clampFrameD() / 10;

        for (int k = 0; k < (currentTab == 4 ? 5 : 4); k++) {
            // goalsCompleted keeps four goals per group, at index group * 4 + k. Group 4 has five goals,
            // at 16..20, which is why goalsCompleted holds 21 entries. A goal pays goalRewards[currentTab] only
            // the first time it is recorded. Any other goalsMetThisRun entry is cleared, so after the loop
            // goalsMetThisRun marks only goals newly completed in this run.
            if (goalsMetThisRun[k] && goalsMetThisRun[k] != goalsCompleted[(currentTab << 2) + k]) {

                goalsCompleted[(currentTab << 2) + k] = true;
                newGoals++;
                gold += goalRewards[currentTab];
            } else {

                goalsMetThisRun[k] = false;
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
            if (tabProgress[slot] == 1) {

                total += slot == 4 ? 5 : 4;
                continue;
            }

            // The total at this point covers only the groups before this slot, because this slot's
            // own cells are added below. Slots 1 to 4 are set to 0 once the earlier groups hold at
            // least 2, 6, 10 and 16 completed goals. Slot 0 is never changed by this switch.
            switch (slot) {
                case 1:
                    if (total >= 2) {

                        tabProgress[slot] = 0;
                    }

                    break;
                case 2:
                    if (total >= 6) {

                        tabProgress[slot] = 0;
                    }

                    break;
                case 3:
                    if (total >= 10) {

                        tabProgress[slot] = 0;
                    }

                    break;
                case 4:
                    if (total >= 16) {

                        tabProgress[slot] = 0;
                    }
            }

            int filled = 0;

            for (int cell = 0; cell < (slot == 4 ? 5 : 4); cell++) {

                if (goalsCompleted[(slot << 2) + cell]) {

                    total++;
                    filled++;
                }
            }

            // The group is marked complete only when every cell is set. A partially filled group
            // keeps its current tabProgress value.
            if (filled == (slot == 4 ? 5 : 4)) {
                tabProgress[slot] = 1;
            }
        }
        saveSettings();

        // After distanceReached, neither the scene change nor the sound happens. newGoals is only
        // ever increased in this method, so a count from an earlier call carries into this test.
        if (!distanceReached) {
            if (newGoals > 0) {

                goToMenu(21, true);
                playEffect(8200, 1);
            } else {

                requestState(45);
            }
        }
    }

    // Respawns sprites that left the screen at the edge the plane is heading to.
    private static void updateSprites() {
        for (int i = 0; i < 6; i++) {
            sprites[i].update();
            if (sprites[i].dead) {
                int edge;
                // Coordinates and velocities here are 10-bit fixed point, so 10240 is 10 px per
                // frame. Faster than that picks edge 0 or 1.
                if (moveY > 10240) {
                    // Masking off the sign bit keeps the remainder non-negative. The same mask is
                    // used before every % below.
                    edge = (random.nextInt() & 0x7FFFFFFF) % 2;
                } else if (moveY < -10240) {
                    // In a fast vertical move that is mostly vertical, always use edge 2.
                    if ((velocityY > 0 ? velocityY : -velocityY) > velocityX) {
                        edge = 2;
                    } else {
                        edge = (random.nextInt() & 0x7FFFFFFF) % 2 + 1;
                    }
                } else {
                    edge = 1;
                }
                int x, y;
                if (edge == 0) {
                    int range = moveY >> 10;
                    int rx = (random.nextInt() & 0x7FFFFFFF) % (screenWidth + 1);
                    // Here range is at least 10 because moveY > 10240, so the modulus is never
                    // zero.
                    int ry = (random.nextInt() & 0x7FFFFFFF) % (range + 1);
                    x = rx + (cameraX + moveX >> 10);
                    y = ry + ((scrollY >> 10) + screenHeight);
                } else if (edge == 1) {
                    // moveX is clamped at 0 or above in movePlane, so range + 1 is at least 1.
                    int range = moveX >> 10;
                    int rx;
                    if (flightPhase == 0) {
                        rx = (random.nextInt() & 0x7FFFFFFF) % (screenWidth + 1);
                    } else {
                        int r = random.nextInt() & 0x7FFFFFFF;
                        range++;
                        rx = r % range;
                    }
                    int ry = (random.nextInt() & 0x7FFFFFFF) % (screenHeight + 1);
                    if (flightPhase == 0) {
                        x = rx + (cameraX >> 10) + screenWidth / 2;
                        y = ry + ((scrollY >> 10) + (moveY >> 10));
                    } else {
                        x = rx + ((cameraX >> 10) + screenWidth) + screenWidth / 2;
                        y = ry + ((scrollY >> 10) + (moveY >> 10));
                    }
                } else {
                    int rx = (random.nextInt() & 0x7FFFFFFF) % (screenWidth + 1);
                    int range = moveY >> 10;
                    // Negated so the spawn spread does not depend on the direction of vertical
                    // travel.
                    if (range <= 0) {
                        range = -range;
                    }
                    int r = random.nextInt() & 0x7FFFFFFF;
                    range++;
                    int ry = r % range;
                    x = rx + ((cameraX >> 10) + (moveX >> 10));
                    y = (scrollY >> 10) - screenHeight - ry;
                }
                // Spawn points above a third of the screen height are rejected. The sprite stays
                // dead and is retried next frame.
                if (y >= screenHeight / 3) {
                    setCloudSpeed(sprites[i]);
                    sprites[i].distance = (x << 10) - cameraX;
                    sprites[i].setPosition(x, y);
                    sprites[i].dead = false;
                }
            } else {
                // Live sprites are shifted by 70% of a vertical move larger than 1.5 px per frame.
                if (scrollY > 0 && moveY > 1536) {
                    sprites[i].y += moveY * 7 / 10;
                }
                setCloudSpeed(sprites[i]);
            }
        }
    }

    // Speed is the length of the velocity vector (10-bit fixed point).
    private static void updateAirspeed() {
        // Each square is shifted back to 10-bit scale, and the sum is shifted again, so speed is
        // whole pixels per frame, not fixed point. Example: 3072 and 4096 give 9216 + 16384 =
        // 25600, then 25, so speed is 5. The long multiply keeps the squares from overflowing int.
        speed = intSqrt((int) ((long) velocityX * velocityX >> 10) + (int) ((long) velocityY * velocityY >> 10) >> 10);
    }

    private static void movePlane() {
        int x = plane.x;
        int y = plane.y;
        switch (plane.mode) {
            case 2: {
                int groundLine = (screenHeight << 10) + scrollY >> 10;
                int frameHeight = plane.sheet.stepFrameHeight(plane.animId, plane.stepIndex);
                int planeTop = (screenHeight << 10) - plane.y + scrollY >> 10;
                int frameIdx = plane.stepIndex;
                // The plane touches when the bottom of its current frame passes the ground line,
                // both in whole pixels.
                boolean touching = frameHeight + (planeTop + (-plane.sheet.frameOffsetY(frameIdx) + plane.sheet.getStepY(plane.animId, plane.stepIndex))) > groundLine;
                if (!touching) {
                    justSkipped = false;
                }
                // justSkipped is set by state 3. It blocks a second landing test until the plane
                // has left the ground.
                if (!justSkipped && touching) {
                    x += moveX;
                    y += moveY;
                    // A landing needs enough horizontal speed and a pitch inside the inclusive
                    // landing range. Otherwise the plane goes to state 4.
                    if (velocityX >= minSkipSpeed && pitchAngle >= landAngleMin && pitchAngle <= landAngleMax) {
                        plane.setState(3);
                        splashEffect.setAnimation(1);
                        splashEffect.reset();
                        splashEffect.x = x;
                        splashEffect.y = 0;
                        if (planeOverlaySheet != null) {
                            groundChecked = false;
                        }
                        break;
                    }
                    plane.setState(4);
                    boosterFiring = false;
                    splashEffect.setAnimation(1);
                    splashEffect.reset();
                    splashEffect.x = x;
                    splashEffect.y = 0;
                    break;
                }
                if (touching) {
                    justSkipped = false;
                }
                frameCounter++;
                // The lookup values are divided by 1000 and rescaled to 1024. A lookup of 500
                // becomes 512.
                int cosV = (sine(90 - pitchAngle) << 10) / 1000;
                int sinV = (sine(pitchAngle) << 10) / 1000;
                int forceX = -(int) ((long) liftForce * cosV >> 10);
                int forceY = (int) ((long) liftForce * sinV >> 10);
                if (pitchAngle == noseDownAngle) {
                    forceX = 0;
                }
                // Thrust is cut entirely below 10 px per frame.
                if (speed < 10) {
                    forceY = 0;
                    forceX = 0;
                }
                // gravity
                forceY -= 1024;
                velocityX += forceX;
                velocityY += forceY;
                int dragFactor = baseDrag;
                if (pitchAngle == 0) {
                    // Drag is cut most at level pitch: 80% at 0°, 85% within ±5°, 90% within ±10°,
                    // 95% within ±15°.
                    dragFactor = dragFactor * 80 / 100;
                } else if (pitchAngle <= 5 && pitchAngle >= -5) {
                    dragFactor = dragFactor * 85 / 100;
                } else if (pitchAngle <= 10 && pitchAngle >= -10) {
                    dragFactor = dragFactor * 90 / 100;
                } else if (pitchAngle <= 15 && pitchAngle >= -15) {
                    dragFactor = dragFactor * 95 / 100;
                }
                int dragX = (int) ((long) velocityX * dragFactor >> 10) / 1000;
                int dragY = (int) ((long) velocityY * dragFactor >> 10) / 1000;
                int magnetism = (pitchAngle == 0) ? 146 : 204;
                // A non-negative horizontal drag is raised to at least 146 at 0° pitch, or 204
                // otherwise. This gives a minimum slowdown per frame.
                int appliedDragX = (dragX < 0 || dragX >= magnetism) ? dragX : magnetism;
                velocityX -= appliedDragX;
                velocityY -= dragY;
                boolean inStall = upgradeLevels[3] > 0 && velocityX >= 10240;
                // By precedence, this is (pitch changed and inStall) or (boosterFiring and below the
                // boost limit). Either case rebuilds the velocity along the new pitch.
                if (pitchAngle != prevAngle && inStall || boosterFiring && speed << 10 < boostSpeedLimit) {
                    // The magnitude is truncated to whole pixels before it is rescaled.
                    int tmp = intSqrt((int) ((long) velocityX * velocityX >> 10) + (int) ((long) velocityY * velocityY >> 10) >> 10) << 10;
                    if (boosterFiring && tmp < boostSpeedLimit) {
                        tmp += boostAcceleration;
                        // The boost never lifts speed past boostSpeedLimit.
                        if (tmp > boostSpeedLimit) {
                            tmp = boostSpeedLimit;
                        }
                    }
                    velocityX = (int) ((long) tmp * sinV >> 10);
                    velocityY = (int) ((long) cosV * tmp >> 10);
                }
                prevAngle = pitchAngle;
                // Positive vertical velocity loses 1% to 7% per frame, more at steeper pitch. A
                // negative pitch with falling speed trades 0.1 px of vertical for 0.2 px of
                // horizontal.
                if (velocityY > 0) {
                    int wm = 100;
                    if (pitchAngle >= 60) wm = 93;
                    else if (pitchAngle >= 50) wm = 94;
                    else if (pitchAngle >= 40) wm = 95;
                    else if (pitchAngle >= 30) wm = 97;
                    else if (pitchAngle >= 20) wm = 98;
                    else if (pitchAngle >= 15) wm = 99;
                    velocityY = wm * velocityY / 100;
                } else if (velocityY < 0 && pitchAngle < 0) {
                    velocityY -= 102;
                    velocityX += 204;
                }
                // Half of this frame's force is added on top of the updated velocity. moveX is
                // clamped so the plane never moves backwards.
                moveX = velocityX + forceX / 2;
                moveY = velocityY + forceY / 2;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                // peakHeight counts units of 20 px.
                if (peakHeight < (y >> 10) / 20) peakHeight = (y >> 10) / 20;
                updateAirspeed();
                if (topSpeed < speed) topSpeed = speed;
                // Until groundChecked is set, the view scrolls 4 px per frame while the plane is
                // below cameraMarginY. The break skips setting the flag.
                if (!groundChecked && planeScreenTop() > cameraMarginY) {
                    scrollBy(0, -4096);
                    break;
                }
                groundChecked = true;
                break;
            }
            case 3: {
                // Bounce: horizontal velocity is scaled to 80% (81920 / 1024 = 80, then / 100),
                // and vertical to 110% and made positive.
                velocityX = (int) (velocityX * 81920L >> 10) / 100;
                velocityY = (int) (velocityY * 112640L >> 10) / 100;
                velocityY = (velocityY > 0 ? velocityY : -velocityY);
                updateAirspeed();
                // After a bounce the pitch is made positive and raised by 10.
                pitchAngle = (pitchAngle > 0 ? pitchAngle : -pitchAngle);
                pitchAngle += 10;
                moveX = velocityX;
                moveY = velocityY;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                splashEffect.x = x;
                splashEffect.y = 0;
                justSkipped = true;
                plane.setState(2);
                break;
            }
            case 4: {
                // Impact strength is taken once, from a vertical speed past -70 px per frame. For
                // -140, 140 / 70 = 2, giving 20480. mv is then (20 + 25 << 10) / 10 = 4608, versus
                // a default of 2560.
                if (velocityY >> 10 < -70 && !hardImpact) {
                    impactStrength = (((velocityY >> 10) / 70 > 0 ? (velocityY >> 10) / 70 : -((velocityY >> 10) / 70)) << 10) * 10;
                    hardImpact = true;
                }
                int mv = hardImpact ? ((impactStrength >> 10) + 25 << 10) / 10 : 2560;
                velocityX -= 2048;
                velocityY += mv;
                if (velocityX < 0) velocityX = 0;
                // Once vertical velocity turns positive, the plane moves on to state 5.
                if (velocityY > 0) {
                    velocityY = 0;
                    plane.setState(5);
                }
                updateAirspeed();
                moveX = velocityX + 1024;
                moveY = mv / 2 + velocityY;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                splashEffect.x = x;
                splashEffect.y = 0;
                break;
            }
            case 5: {
                // Pitch rises 5 per frame, capped at 90.
                if ((pitchAngle += 5) > 90) pitchAngle = 90;
                int my = hardImpact ? ((impactStrength >> 10) + 10 << 10) / 20 : 512;
                velocityX /= 2;
                velocityY += my;
                moveX = velocityX;
                moveY = my / 2 + velocityY;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                // moveY is cleared after use so other code sees no vertical move in this state.
                moveY = 0;
                // On reaching y >= 0, all motion stops and state 6 begins.
                if (y >= 0) {
                    velocityY = 0;
                    velocityX = 0;
                    speed = 0;
                    moveX = 0;
                    moveY = 0;
                    plane.setState(6);
                    splashEffect.setAnimation(0);
                    crashEffectA.setAnimation(0);
                    crashEffectB.setAnimation(0);
                    // scatter the three effects over the left, middle and right thirds of the screen
                    int ax = (random.nextInt() & 0x7FFFFFFF) % (screenWidth / 3 - 5 + 1) + 5;
                    int ay = (random.nextInt() & 0x7FFFFFFF) % (screenHeight / 4 + 1);
                    splashEffect.x = (ax << 10) + cameraX;
                    splashEffect.y = 0 - (ay << 10);
                    int bx = screenWidth / 3 + (random.nextInt() & 0x7FFFFFFF) % (screenWidth * 2 / 3 - screenWidth / 3 + 1);
                    int by = (random.nextInt() & 0x7FFFFFFF) % (screenHeight / 4 + 1);
                    crashEffectA.x = (bx << 10) + cameraX;
                    crashEffectA.y = 0 - (by << 10);
                    int cx = screenWidth * 2 / 3 + (random.nextInt() & 0x7FFFFFFF) % (screenWidth - screenWidth * 2 / 3 + 1);
                    int cy = (random.nextInt() & 0x7FFFFFFF) % (screenHeight / 4 + 1);
                    crashEffectB.x = (cx << 10) + cameraX;
                    crashEffectB.y = 0 - (cy << 10);
                    y = 0;
                    break;
                }
                updateAirspeed();
                break;
            }
            default:
                break;
        }
        plane.x = x;
        plane.y = y;
    }

    private static void checkAchievements() {
        // airTime counts blocks of 15 frames.
        airTime = frameCounter / 15;
        // Distance is measured in units of 95 px from launchX, and shifted down to whole pixels
        // after the division.
        distance = (plane.x - launchX) / 95;
        distance >>= 10;
        // Each tab has four thresholds: distance, height, speed and air time. currentTab * 4 + 3 must
        // stay inside goalThresholds.
        if (distance >= goalThresholds[currentTab << 2]) {
            goalsMetThisRun[0] = true;
        }
        if (peakHeight >= goalThresholds[(currentTab << 2) + 1]) {
            goalsMetThisRun[1] = true;
        }
        if (topSpeed >= goalThresholds[(currentTab << 2) + 2]) {
            goalsMetThisRun[2] = true;
        }
        if (airTime >= goalThresholds[(currentTab << 2) + 3]) {
            goalsMetThisRun[3] = true;
        }
        // Index 20 is a tab-independent distance goal. It sets distanceReached only the first
        // time.
        if (distance >= goalThresholds[20] && !goalsCompleted[20]) {
            goalsCompleted[20] = true;
            distanceReached = true;
        }
    }

    private static void computeLimits() {
        // Scroll margins are a quarter of the width and a sixth of the height.
        quarterWidth = screenWidth >> 2;
        cameraMarginY = screenHeight / 6;
    }

    // Lays out the touch areas for the current scene.
    private static void layoutMenuTouchAreas() {
        // Every case replaces tiles with a new array. A mapState value outside 0, 1, 3, 4 and 5
        // leaves tiles null.
        clearTiles();

        switch (mapState(currentScene)) {
            case 1: {
                // This test is repeated before tiles[1] and tiles[2] are filled. Both copies must
                // agree, or those writes fall outside a one-element array.
                if (currentMenuItems == sceneMenuItems[7] && textScrollMax > 0
                        || currentMenuItems != sceneMenuItems[7] && textRowCount > visibleTextRows) {
                    bounds = new Bounds[3];
                } else {
                    bounds = new Bounds[1];
                }

                bounds[0] = new Bounds();
                // maxX and maxY receive the area's size (60), not its right or bottom edge. This
                // holds for every tile in this file.
                bounds[0].minX = screenWidth - 60;
                bounds[0].minY = screenHeight - 60;
                bounds[0].maxX = 60;
                bounds[0].maxY = 60;

                if (currentMenuItems == sceneMenuItems[7] && textScrollMax > 0
                        || currentMenuItems != sceneMenuItems[7] && textRowCount > visibleTextRows) {

                    bounds[1] = new Bounds();
                    bounds[1].minX = screenWidth / 2 - 60 / 2;
                    // The two (60 - h) / 2 terms cancel exactly, so this is menuFontHeight * 2. For
                    // example, menuFontHeight 12 gives 24.
                    bounds[1].minY = (60 - spriteSheets[2].getFrameHeight(6)) / 2 + menuFontHeight * 2 - (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                    bounds[1].maxX = 60;
                    bounds[1].maxY = 60;

                    bounds[2] = new Bounds();
                    bounds[2].minX = screenWidth / 2 - 60 / 2;
                    // With screenHeight 320 and a frame height of 20, this is 320 - 30 - 20 - 20 =
                    // 250.
                    bounds[2].minY = screenHeight - 30 - spriteSheets[2].getFrameHeight(6) - (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                    bounds[2].maxX = 60;
                    bounds[2].maxY = 60;
                }
                break;
            }
            case 3: {
                bounds = new Bounds[2];
                bounds[0] = new Bounds();
                bounds[0].minX = 0;
                bounds[0].minY = screenHeight - 60;
                bounds[0].maxX = 60;
                bounds[0].maxY = 60;

                bounds[1] = new Bounds();
                bounds[1].minX = screenWidth - 60;
                bounds[1].minY = screenHeight - 60;
                bounds[1].maxX = 60;
                bounds[1].maxY = 60;
                break;
            }
            case 4: {
                // Tile counts: compact with variant 0 has three wide rows and three footer tiles
                // (6). Compact with variant 1 has two rows of three buttons, one wide row and the
                // footer (10). The full layout has all of them (13). The index arithmetic below
                // relies on these totals.
                if (compact == true) {
                    if (layoutVariant == 0) {
                        bounds = new Bounds[6 + 4 - 4];
                    } else {
                        bounds = new Bounds[10];
                    }
                } else {
                    bounds = new Bounds[10 + 3];
                }

                for (int i = 0; i < bounds.length; i++) {
                    bounds[i] = new Bounds();
                }

                int y = 0;
                bottomHeight = 60;
                boardTopY = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                // Vertical space left for the gaps: the header, the 60-pixel footer, two title
                // frames and lineHeight are taken off. The rows are taken off next.
                int available = screenHeight - boardTopY - bottomHeight - (spriteSheets[8].getFrameHeight(10) + spriteSheets[8].getFrameHeight(9 + 28)) - lineHeight;

                if (compact == true) {
                    // Rows are 60 high: three in compact mode (180), six otherwise (360).
                    available -= 30 * 6;
                } else {
                    available -= 30 * 12;
                }

                // visibleRowCount + 1 must not be zero. The remainder is split so the top gets the
                // smaller half: rem 5 adds 2 to boardTopY and 3 to bottomHeight.
                int rem = available % (visibleRowCount + 1);
                y = rem >> 1;
                boardTopY += y;
                bottomHeight += rem - y;

                y = available / (visibleRowCount + 1);

                int iconSize = spriteSheets[8].getFrameWidth(15);
                // The padding is one and a quarter icons: an icon of 16 gives 20.
                int iconPadding = iconSize + (iconSize >> 2);
                int avilableWidth = screenWidth - screenWidth / 20 - screenWidth / 20;
                // Ten slots share the width inside 1/20 margins. With screenWidth 240: 240 - 12 -
                // 12 - 20 = 196, 196 / 10 = 19, minus the frame width.
                int widthBetween = (avilableWidth - iconPadding) / (8 + 2) - spriteSheets[8].getFrameWidth(3);

                int x = screenWidth / 20;
                x += iconPadding;
                y = boardTopY + (spriteSheets[8].getFrameHeight(10) + spriteSheets[8].getFrameHeight(9 + 28)) + y;

                // The wide rows fill indices 0-2 here only in compact variant 0 and the full
                // layout. Compact variant 1 puts its buttons at 0-5 instead.
                if (compact == true && layoutVariant == 0 || compact == false) {
                    for (int i = 0; i < 3; i++) {
                        bounds[i].minX = x;
                        bounds[i].minY = y;
                        bounds[i].maxX = (spriteSheets[8].getFrameWidth(3) + widthBetween) * (8 + 2);
                        bounds[i].maxY = 60;
                        y += (available / (visibleRowCount + 1)) + 60;
                    }
                }

                if (compact == true) {
                    y = boardTopY + (spriteSheets[8].getFrameHeight(10) + spriteSheets[8].getFrameHeight(9 + 28)) + (available / (visibleRowCount + 1));
                } else {
                    // The shift binds looser than the division, so this is the row gap times four
                    // plus three 60-pixel rows (30 * 6 = 180). That is where the first loop leaves
                    // y, and the button rows start there.
                    y = boardTopY + (spriteSheets[8].getFrameHeight(10) + spriteSheets[8].getFrameHeight(9 + 28)) + (available / (visibleRowCount + 1) << 2) + 30 * 6;
                }

                // Each of three buttons sits centred in a third of the content width. Content 216
                // gives thirds of 72; with a 40-wide frame, wall is 32 and x runs 28, 100, 172.
                int wall = (screenWidth - screenWidth / 20 - screenWidth / 20) / 3 - spriteSheets[8].getFrameWidth(0);
                x = screenWidth / 20 + wall / 2;

                if (compact == true && layoutVariant == 1 || compact == false) {
                    int start, end;

                    // In compact variant 1 the first loop did not run, so the buttons take slots
                    // 0-5 and the wide row slot 6. In the full layout they take 3-8 and 9.
                    if (compact) {
                        start = 0;
                    } else {
                        start = 3;
                    }

                    end = start + 3;
                    for (int i = start; i < end; i++) {
                        bounds[i].minX = x;
                        bounds[i].minY = y;
                        bounds[i].maxX = spriteSheets[8].getFrameWidth(0);
                        bounds[i].maxY = spriteSheets[8].getFrameHeight(0);
                        x += spriteSheets[8].getFrameWidth(0) + wall;
                    }

                    start += 3;
                    end = start + 3;
                    y += (available / (visibleRowCount + 1)) + 60;

                    x = screenWidth / 20 + wall / 2;

                    for (int i = start; i < end; i++) {
                        bounds[i].minX = x;
                        bounds[i].minY = y;
                        bounds[i].maxX = spriteSheets[8].getFrameWidth(0);
                        bounds[i].maxY = spriteSheets[8].getFrameHeight(0);
                        x += spriteSheets[8].getFrameWidth(0) + wall;
                    }

                    start += 3;
                    widthBetween = (screenWidth - screenWidth / 20 - screenWidth / 20 - iconPadding) / (8 + 2) - spriteSheets[8].getFrameWidth(3);
                    x = iconPadding + screenWidth / 20;

                    y += (available / (visibleRowCount + 1)) + 60;
                    bounds[start].minX = x;
                    bounds[start].minY = y;
                    bounds[start].maxX = (spriteSheets[8].getFrameWidth(3) + widthBetween) * (8 + 2);
                    bounds[start].maxY = 60;
                }

                // Centred on the screen middle. The width is textWidthOf(166) plus one frame-47
                // width on each side.
                bounds[bounds.length - 3].minX = screenWidth / 2 - textWidthOf(166) / 2 - spriteSheets[8].getFrameWidth(47);
                bounds[bounds.length - 3].maxX = textWidthOf(166) + spriteSheets[8].getFrameWidth(47) * 2;
                bounds[bounds.length - 3].minY = screenHeight - 60;
                bounds[bounds.length - 3].maxY = 60;

                // The last three slots always hold the footer tiles, whatever the variant.
                bounds[bounds.length - 2].minX = 0;
                bounds[bounds.length - 2].minY = screenHeight - 60;
                bounds[bounds.length - 2].maxX = 60;
                bounds[bounds.length - 2].maxY = 60;

                bounds[bounds.length - 1].minX = screenWidth - 60;
                bounds[bounds.length - 1].minY = screenHeight - 60;
                bounds[bounds.length - 1].maxX = 60;
                bounds[bounds.length - 1].maxY = 60;
                break;
            }
            case 5: {
                bounds = new Bounds[7];
                for (int i = 0; i < bounds.length; i++) {
                    bounds[i] = new Bounds();
                }

                SpriteSheet sprite = spriteSheets[10];
                int len;
                if (textWidthOf(159) >= textWidthOf(160)) {
                    len = textWidthOf(159);
                } else {
                    len = textWidthOf(160);
                }
                int availableY = screenHeight / 20 + sprite.getFrameHeight(20);
                // Five tiles share what is left after the margins, three 1/80 gaps and the widest
                // label. With screenWidth 240, len 60 and a frame width of 20: (240 - 16 - 9 - 60
                // - 20) / 4 = 33.
                int widthBetween = (screenWidth - screenWidth / 30 - screenWidth / 30 - screenWidth / 80 * 3 - len - sprite.getFrameWidth(10)) / (4);

                // The floor of one frame width keeps neighbouring tiles from overlapping.
                if (widthBetween < sprite.getFrameWidth(10)) {
                    widthBetween = sprite.getFrameWidth(10);
                }

                int x = screenWidth / 30 + screenWidth / 80 * 2;
                x += len;
                int y = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                // The shift binds looser than the minus, so this is half of (availableY - h): the
                // tiles are centred in the header band.
                y += availableY - sprite.getFrameHeight(10) >> 1;

                // The first five tiles form a row; the last two are the bottom corners.
                for (int i = 0; i < bounds.length - 2; i++) {
                    bounds[i].minX = x;
                    bounds[i].minY = y;
                    bounds[i].maxX = sprite.getFrameWidth(10);
                    bounds[i].maxY = sprite.getFrameHeight(10);
                    x += widthBetween;
                }

                bounds[bounds.length - 2].minX = 0;
                bounds[bounds.length - 2].minY = screenHeight - 60;
                bounds[bounds.length - 2].maxX = 60;
                bounds[bounds.length - 2].maxY = 60;

                bounds[bounds.length - 1].minX = screenWidth - 60;
                bounds[bounds.length - 1].minY = screenHeight - 60;
                bounds[bounds.length - 1].maxX = 60;
                bounds[bounds.length - 1].maxY = 60;
                break;
            }
            case 0: {

                if (itemCount > pageSize) {
                    // A list longer than pageSize gets two scroll arrows at length-3 and length-2.
                    // The last slot is always the bottom-right tile.
                    bounds = new Bounds[visibleRowCount + 3];
                } else {
                    bounds = new Bounds[visibleRowCount + 1];
                }

                int nameY;
                // The two menuFontHeight terms add to 60, so this is visibleRowCount * 60 - (60 -
                // menuFontHeight). Four rows with menuFontHeight 20 give 240 - 40 = 200.
                int available = visibleRowCount * (menuFontHeight + (60 - menuFontHeight)) - (60 - menuFontHeight);
                int type = currentMenuItems[0];
                int value = listAreaHeight();

                // sceneMenuActions[currentScene] must have at least currentMenuItems.length entries.
                if (itemCount > pageSize && sceneMenuActions[currentScene][currentMenuItems.length - 1] != 0) {
                    value += 30;
                }

                // Top offset of the list before centring
                int y;
                if (pauseMenuOpen) {
                    y = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                } else {
                    nameY = spriteSheets[7].getFrameHeight(0);
                    y = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                    y += nameY;
                    y += spriteSheets[5].getFrameHeight(1);
                }

                if (type != 77) {
                    if (pauseMenuOpen) {
                        y = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                    } else {
                        y -= spriteSheets[5].getFrameHeight(1);
                    }
                }

                if (!pauseMenuOpen) {
                    if (screenWidth > screenHeight) {
                        y = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                    }
                }
                headerTextY = y;

                if (type != 77) {
                    if (!pauseMenuOpen) {
                        if (screenWidth > screenHeight) {
                            // When the list scrolls, two arrow rows of ((60 - h) / 2 + h) are
                            // taken out of value. A quarter of the leftover space becomes the
                            // offset.
                            headerTextY += (value - ((itemCount > pageSize
                                    ? (type == 77 && screenWidth <= screenHeight && (type != 77 || !pauseMenuOpen))
                                    ? (60 - spriteSheets[2].getFrameHeight(6)) / 2
                                    + spriteSheets[2].getFrameHeight(6)
                                    : ((60 - spriteSheets[2].getFrameHeight(6)) / 2
                                    + spriteSheets[2].getFrameHeight(6)) * 2
                                    : 0)) - available - headerTextHeight) / 2 / 2;
                        } else {
                            headerTextY += (spriteSheets[5].getFrameHeight(1) + value
                                    - ((itemCount > pageSize
                                    ? (type == 77 && screenWidth <= screenHeight && (type != 77 || !pauseMenuOpen))
                                    ? (60 - spriteSheets[2].getFrameHeight(6)) / 2
                                    + spriteSheets[2].getFrameHeight(6)
                                    : ((60 - spriteSheets[2].getFrameHeight(6)) / 2
                                    + spriteSheets[2].getFrameHeight(6)) * 2
                                    : 0)) - available - headerTextHeight) / 2 / 2;
                        }
                    } else {
                        headerTextY += (value - ((itemCount > pageSize
                                ? (type == 77 && screenWidth <= screenHeight && (type != 77 || !pauseMenuOpen))
                                ? (60 - spriteSheets[2].getFrameHeight(6)) / 2
                                + spriteSheets[2].getFrameHeight(6)
                                : ((60 - spriteSheets[2].getFrameHeight(6)) / 2
                                + spriteSheets[2].getFrameHeight(6)) * 2
                                : 0)) - available - headerTextHeight) / 2 / 2;
                    }
                } else {
                    headerTextHeight = 0;
                }

                if (pauseMenuOpen || screenWidth > screenHeight) {
                    // y still holds the top from before headerTextY was shifted, so headerTextY -
                    // y is that shift. This line must stay after the offset is computed.
                    y = headerTextY + headerTextHeight + (value - available - (headerTextY - y) - headerTextHeight) / 2;
                } else {
                    y = headerTextY + headerTextHeight + (value + ((type != 77) ? (spriteSheets[5].getFrameHeight(1)) : 0) - ((itemCount > pageSize && type == 77) ? ((60 - spriteSheets[2].getFrameHeight(6)) / 2 + spriteSheets[2].getFrameHeight(6)) : 0) - available - (headerTextY - y) - headerTextHeight) / 2;
                }

                for (int i = 0; i < bounds.length; i++) {
                    bounds[i] = new Bounds();
                }

                if (itemCount > pageSize) {
                    for (int i = 0; i < bounds.length - 3; i++) {
                        if (screenWidth > screenHeight) {
                            if (!pauseMenuOpen) {
                                bounds[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                            } else {
                                // Compact landscape centres a half-width column. With screenWidth
                                // 300: margin 10, content 280, minX = 10 + (280 - 140) / 2 = 80.
                                // Non-compact landscape uses the right half (minX 150).
                                bounds[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30 - (screenWidth - screenWidth / 30 - screenWidth / 30) / 2) / 2;
                            }


                            bounds[i].maxX = (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                        } else {
                            bounds[i].minX = screenWidth / 30;

                            bounds[i].maxX = screenWidth - screenWidth / 30 - screenWidth / 30;
                        }

                        // Rows are 60 apart and 60 high, raised by half of (60 - menuFontHeight) so
                        // each row's touch area sits around its line.
                        bounds[i].minY = y - (60 - menuFontHeight) / 2 + i * 60;
                        bounds[i].maxY = 60;
                    }


                    rowTopY = y - (60 - menuFontHeight) / 2;

                    computeScroll();
                    // Only entries without bit 0x1000 count, for at most pageSize rows from
                    // scrollPos. rowBottomY therefore lands just below the last shown row.
                    for (int i = scrollPos, items = 0; i < currentMenuItems.length - 2 && items < pageSize; i++) {
                        if ((currentMenuItems[i] & 0x1000) == 0) {
                            items++;
                            items = (byte) items;
                            y += menuFontHeight + (60 - menuFontHeight);
                        }
                    }

                    rowBottomY = y - (60 - menuFontHeight) / 2;

                    if (!pauseMenuOpen && screenWidth > screenHeight) {
                        // Centres the arrow over the right-half column: margin, plus half, plus a
                        // quarter of the content width, minus 30.
                        bounds[bounds.length - 3].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 / 2 - 60 / 2;
                    } else {
                        bounds[bounds.length - 3].minX = screenWidth / 2 - 60 / 2;
                    }


                    // The up arrow sits one row above the first row; the down arrow sits at
                    // rowBottomY.
                    bounds[bounds.length - 3].minY = rowTopY - 60;

                    bounds[bounds.length - 3].maxX = 60;
                    bounds[bounds.length - 3].maxY = 60;

                    if (!pauseMenuOpen && screenWidth > screenHeight) {
                        bounds[bounds.length - 2].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 / 2 - 60 / 2;
                    } else {
                        bounds[bounds.length - 2].minX = screenWidth / 2 - 60 / 2;
                    }

                    bounds[bounds.length - 2].minY = rowBottomY;

                    bounds[bounds.length - 2].maxX = 60;
                    bounds[bounds.length - 2].maxY = 60;
                } else {
                    for (int i = 0; i < bounds.length - 1; i++) {
                        if (screenWidth > screenHeight) {
                            if (!pauseMenuOpen) {
                                bounds[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                            } else {
                                bounds[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30 - (screenWidth - screenWidth / 30 - screenWidth / 30) / 2) / 2;
                            }


                            bounds[i].maxX = (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                        } else {
                            bounds[i].minX = screenWidth / 30;

                            bounds[i].maxX = screenWidth - screenWidth / 30 - screenWidth / 30;
                        }

                        bounds[i].minY = y - (60 - menuFontHeight) / 2 + i * 60;
                        bounds[i].maxY = 60;
                    }
                }

                bounds[bounds.length - 1].minX = screenWidth - 60;
                bounds[bounds.length - 1].minY = screenHeight - 60;
                bounds[bounds.length - 1].maxX = 60;
                bounds[bounds.length - 1].maxY = 60;
                break;
            }
        }
    }


    private static void layoutFlightButtons() {
        clearTiles();
        // This test is repeated before tiles[3] is filled; both copies must agree.
        if (upgradePrices[4][0 + 0] == 0) {
            bounds = new Bounds[3 + 1];
        } else {
            bounds = new Bounds[3];
        }
        for (int i = 0; i < bounds.length; i++) {
            bounds[i] = new Bounds();
        }

        // Square tiles sized sprites[25].sizes[1]: top-right, middle-left and middle-right, plus
        // bottom-left when the test holds.
        bounds[0].minX = screenWidth - spriteSheets[25].frameHeights[1];
        bounds[0].minY = 0;
        bounds[0].maxX = spriteSheets[25].frameHeights[1];
        bounds[0].maxY = spriteSheets[25].frameHeights[1];

        bounds[1].minX = 0;
        bounds[1].minY = screenHeight / 2 - spriteSheets[25].frameHeights[1] / 2;
        bounds[1].maxX = spriteSheets[25].frameHeights[1];
        bounds[1].maxY = spriteSheets[25].frameHeights[1];

        bounds[2].minX = screenWidth - spriteSheets[25].frameHeights[1];
        bounds[2].minY = screenHeight / 2 - spriteSheets[25].frameHeights[1] / 2;
        bounds[2].maxX = spriteSheets[25].frameHeights[1];
        bounds[2].maxY = spriteSheets[25].frameHeights[1];

        if (upgradePrices[4][0 + 0] == 0) {
            bounds[3].minX = 0;
            bounds[3].minY = screenHeight - spriteSheets[25].frameHeights[1];
            bounds[3].maxX = spriteSheets[25].frameHeights[1];
            bounds[3].maxY = spriteSheets[25].frameHeights[1];
        }
    }

    private static void clearTiles() {
        // Entries are nulled before the array is dropped. Nothing is done when tiles is already
        // null.
        if (bounds != null) {
            for (int i = 0; i < bounds.length; i++) {
                bounds[i] = null;
            }
        }
        bounds = null;
    }

    // Handles a pointer release on the current screen
    private static void handleTouch() {
        if (tapConfirmTimer <= 0) {
            switch (gameState) {
                case 50:
                    switch (mapState(currentScene)) {
                        case 0:
                            // Only a cooldown of exactly 0 applies the pending tapChoice and
                            // skips hit testing; a negative value falls through to the checks
                            // below.
                            if (tapConfirmTimer == 0) {
                                switch (tapChoice) {
                                    case 0:
                                        setFlags(16384L, 16384L);
                                        break;
                                    case 1:
                                        setFlags(32768L, 32768L);
                                        break;
                                    case 2:
                                        setFlags(65536L, 65536L);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (lastPointerEvent == 3) {
                                for (int i = 0; i < bounds.length; i++) {
                                    if (pointerY >= bounds[i].minY && pointerY <= bounds[i].minY + bounds[i].maxY
                                            && pointerX >= bounds[i].minX
                                            && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                        // The last cell is the exit control; when there are more
                                        // items than rows, the two cells before it are the scroll
                                        // arrows. Only cells before these map to items.
                                        if (i < (itemCount > pageSize ? bounds.length - 3 : bounds.length - 1)) {
                                            int cols = 0;
                                            // Entries carrying bit 0x1000 take no cell, so each
                                            // one counted up to this row shifts the item index.
                                            // For example, menuScrollRows 2, i 1 and one flagged
                                            // entry in currentMenuItems[1..4] give item 5. currentMenuItems[0]
                                            // is never an item.
                                            for (int k = 1; k <= menuScrollRows + i + 1; k++) {
                                                if ((currentMenuItems[k] & 0x1000) != 0) {
                                                    cols++;
                                                }
                                            }
                                            // A release only confirms when it lands on the item
                                            // the press already focused. The confirmed choice is
                                            // applied by the tapConfirmTimer == 0 branch above when
                                            // tapConfirmTimer is next 0, not here.
                                            if (cursorIndex == cols + menuScrollRows + i + 1) {
                                                if (currentMenuItems[cursorIndex] != 25 && currentMenuItems[cursorIndex] != 26) {
                                                    tapConfirmTimer = 5;
                                                    tapChoice = 0;
                                                    break;
                                                }
                                                // Items 25 and 26 are split in two: a release right
                                                // of the cell's midpoint gives choice 2, otherwise
                                                // 1. Every other item gives choice 0.
                                                if (pointerX > bounds[cursorIndex - 1].minX + bounds[cursorIndex - 1].maxX / 2) {
                                                    tapChoice = 2;
                                                } else {
                                                    tapChoice = 1;
                                                }
                                                tapConfirmTimer = 5;
                                                break;
                                            }
                                        } else if (i >= bounds.length - 1) {
                                            setFlags(8192L, 8192L);
                                            break;
                                        }
                                    }
                                }
                                // Clearing the stamp makes the next arrow press scroll immediately
                                // instead of waiting out the repeat delay.
                                repeatStart = 0L;
                                break;
                            }
                            if (lastPointerEvent != 1 && lastPointerEvent != 2) {
                                break;
                            }
                            // A press that hits no item leaves pressedIndex at 0.
                            pressedIndex = 0;
                            for (int i = 0; i < bounds.length; i++) {
                                if (pointerY >= bounds[i].minY && pointerY <= bounds[i].minY + bounds[i].maxY
                                        && pointerX >= bounds[i].minX && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                    if (i < (itemCount > pageSize ? bounds.length - 3 : bounds.length - 1)) {
                                        int cols = 0;
                                        for (int k = 1; k <= menuScrollRows + i + 1; k++) {
                                            if ((currentMenuItems[k] & 0x1000) != 0) {
                                                cols++;
                                            }
                                        }
                                        pressedIndex = cursorIndex = i + (menuScrollRows + cols) + 1;
                                        break;
                                    }
                                    if (itemCount > pageSize && i >= bounds.length - 3 && i < bounds.length - 1) {
                                        // The first press on an arrow scrolls at once and stamps
                                        // the time. Holding it scrolls again each time more than
                                        // 1000 ms has passed. menuScrollRows stays within
                                        // 0..itemCount - pageSize.
                                        if (repeatStart == 0L) {
                                            if (i == bounds.length - 3) {
                                                if (menuScrollRows > 0) {
                                                    menuScrollRows--;
                                                }
                                            } else if (menuScrollRows + pageSize < itemCount) {
                                                menuScrollRows++;
                                            }
                                            repeatStart = System.currentTimeMillis();
                                            break;
                                        }
                                        if (System.currentTimeMillis() - repeatStart > 1000L) {
                                            if (i == bounds.length - 3) {
                                                if (menuScrollRows > 0) {
                                                    menuScrollRows--;
                                                }
                                            } else if (menuScrollRows + pageSize < itemCount) {
                                                menuScrollRows++;
                                            }
                                            repeatStart = System.currentTimeMillis();
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (lastPointerEvent == 3) {
                                if (pointerY >= bounds[0].minY && pointerY <= bounds[0].minY + bounds[0].maxY
                                        && pointerX >= bounds[0].minX && pointerX <= bounds[0].minX + bounds[0].maxX) {
                                    setFlags(8192L, 8192L);
                                }
                                break;
                            }
                            // The arrows respond only on a press (lastPointerEvent 1 or 2). For
                            // sceneMenuItems[7] there must be something scrolled (textScrollMax > 0); for
                            // other lists there must be more entries than are visible.
                            if (lastPointerEvent != 1 && lastPointerEvent != 2 || (currentMenuItems == sceneMenuItems[7] || textRowCount <= visibleTextRows)
                                    && (currentMenuItems != sceneMenuItems[7] || textScrollMax <= 0)) {
                                break;
                            }
                            // The last two cells are the arrows: the second-to-last sets 131072
                            // and the last sets 262144.
                            for (int i = bounds.length - 2; i < bounds.length; i++) {
                                if (pointerY >= bounds[i].minY && pointerY <= bounds[i].minY + bounds[i].maxY
                                        && pointerX >= bounds[i].minX && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                    if (i == bounds.length - 2) {
                                        setFlags(131072L, 131072L);
                                        break;
                                    }
                                    setFlags(262144L, 262144L);
                                    break;
                                }
                            }
                            break;
                        case 3:
                            if (lastPointerEvent == 3) {
                                for (int i = 0; i <= 1; i++) {
                                    if (pointerY >= bounds[i].minY && pointerY <= bounds[i].minY + bounds[i].maxY
                                            && pointerX >= bounds[i].minX
                                            && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                        if (i == 0) {
                                            setFlags(4096L, 4096L);
                                            break;
                                        }
                                        setFlags(8192L, 8192L);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 4:
                            {
                                // Both hit flags are cleared on every call, so they describe only
                                // the current event.
                                bottomHit = false;
                                cellHit = false;
                                if (lastPointerEvent != 1 && lastPointerEvent != 2) {
                                    if (lastPointerEvent == 3) {
                                        if (compact && layoutVariant == 1 || !compact) {
                                            int first;
                                            if (compact) {
                                                first = 0;
                                            } else {
                                                first = 3;
                                            }
                                            // Both layouts check the same six cells as two rows of
                                            // three. Compact cells 0..5 and full cells 3..8 both
                                            // map to rows 3..4, and the column is i % 3. For
                                            // example, full i = 7 gives row 4, column 1.
                                            for (int i = first; i < first + 6; i++) {
                                                if (pointerY >= bounds[i].minY
                                                        && pointerY <= bounds[i].minY + bounds[i].maxY
                                                        && pointerX >= bounds[i].minX
                                                        && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                                    if (compact) {
                                                        shopRow = i / 3 + 3;
                                                    } else {
                                                        shopRow = i / 3 + 2;
                                                    }
                                                    itemIndex = i % 3;
                                                    break;
                                                }
                                            }
                                        }
                                        // Releasing on this cell commits the row and column chosen
                                        // by the most recent hit.
                                        int bottomRowStart = bounds.length - 3;
                                        if (pointerY >= bounds[bottomRowStart].minY
                                                && pointerY <= bounds[bottomRowStart].minY + bounds[bottomRowStart].maxY
                                                && pointerX >= bounds[bottomRowStart].minX) {
                                            int x = pointerX;
                                            int left = bounds[bottomRowStart].minX;
                                            if (x <= bounds[bottomRowStart].maxX + left) {
                                                bottomHit = false;
                                                buyUpgradeSteps(shopRow, itemIndex);
                                                refreshAffordableSteps();
                                            }
                                        }
                                        for (int i = bounds.length - 2; i < bounds.length; i++) {
                                            if (pointerY >= bounds[i].minY
                                                    && pointerY <= bounds[i].minY + bounds[i].maxY
                                                    && pointerX >= bounds[i].minX
                                                    && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                                if (i == bounds.length - 2) {
                                                    setFlags(4096L, 4096L);
                                                    break;
                                                }
                                                setFlags(8192L, 8192L);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Press path: cells 0..2 are rows of ten slots. The column is
                                // taken from the x offset inside the cell.
                                if (compact && layoutVariant == 0 || !compact) {
                                    for (int i = 0; i < 3; i++) {
                                        if (pointerY >= bounds[i].minY && pointerY <= bounds[i].minY + bounds[i].maxY
                                                && pointerX >= bounds[i].minX
                                                && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                            int iconWidth = spriteSheets[8].getFrameWidth(15);
                                            // Step per slot is gap plus frame 3's width, over ten
                                            // slots. For example, screenWidth 240, icon 16 and
                                            // frame 3 width 15: (240 - 12 - 12 - 20) / 10 = 19, so
                                            // gap is 4 and the step is 19. A press 40 px into the
                                            // row gives itemIndex 2.
                                            int gap = (screenWidth - screenWidth / 20 - screenWidth / 20
                                                    - (iconWidth + (iconWidth >> 2))) / 10
                                                    - spriteSheets[8].getFrameWidth(3);
                                            cellHit = true;
                                            shopRow = i;
                                            itemIndex = (pointerX - bounds[i].minX) / (gap + spriteSheets[8].getFrameWidth(3));
                                            // The row can extend past the tenth step, so the
                                            // column is capped at 9. It cannot go negative because
                                            // pointerX is at least the cell's x.
                                            if (itemIndex > 9) {
                                                itemIndex = 9;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // This single row maps to row 5; it is cell 6 in compact layout
                                // and cell 9 in full layout.
                                if (compact && layoutVariant == 1 || !compact) {
                                    int row;
                                    if (compact) {
                                        row = 6;
                                    } else {
                                        row = 9;
                                    }
                                    if (pointerY >= bounds[row].minY && pointerY <= bounds[row].minY + bounds[row].maxY
                                            && pointerX >= bounds[row].minX
                                            && pointerX <= bounds[row].minX + bounds[row].maxX) {
                                        int iconWidth = spriteSheets[8].getFrameWidth(15);
                                        int gap = (screenWidth - screenWidth / 20 - screenWidth / 20
                                                - (iconWidth + (iconWidth >> 2))) / 10
                                                - spriteSheets[8].getFrameWidth(3);
                                        cellHit = true;
                                        shopRow = 5;
                                        itemIndex = (pointerX - bounds[row].minX) / (gap + spriteSheets[8].getFrameWidth(3));
                                        if (itemIndex > 9) {
                                            itemIndex = 9;
                                        }
                                    }
                                }
                                // A press on the confirm cell only marks bottomHit. The commit
                                // happens on the lastPointerEvent 3 path.
                                int bottomRowStart = bounds.length - 3;
                                if (pointerY >= bounds[bottomRowStart].minY
                                        && pointerY <= bounds[bottomRowStart].minY + bounds[bottomRowStart].maxY
                                        && pointerX >= bounds[bottomRowStart].minX) {
                                    int x = pointerX;
                                    int left = bounds[bottomRowStart].minX;
                                    if (x <= bounds[bottomRowStart].maxX + left) {
                                        bottomHit = true;
                                    }
                                }
                                break;
                            }
                        case 5:
                            if (lastPointerEvent == 3) {
                                for (int i = 0; i < bounds.length; i++) {
                                    if (pointerY >= bounds[i].minY && pointerY <= bounds[i].minY + bounds[i].maxY
                                            && pointerX >= bounds[i].minX
                                            && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                        if (i >= bounds.length - 2) {
                                            if (i == bounds.length - 2) {
                                                setFlags(4096L, 4096L);
                                                break;
                                            }
                                            setFlags(8192L, 8192L);
                                            break;
                                        }
                                        // Bit 2 of hiddenSoftKeys tracks whether the tapped slot's
                                        // value is -1. The loop keeps going, so a later
                                        // overlapping cell would replace the choice.
                                        currentTab = i;
                                        if (tabProgress[currentTab] == -1) {
                                            hiddenSoftKeys |= 2;
                                        } else {
                                            hiddenSoftKeys &= ~2;
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 65:
                    // With flightPhase 0 these controls ignore the pointer. The pressed flags are
                    // reset on every call, so only the cell hit now stays marked.
                    if (flightPhase != 0) {
                        rightArrowPressed = false;
                        leftArrowPressed = false;
                        menuButtonPressed = false;
                        if (lastPointerEvent == 3) {
                            if (pointerY >= bounds[0].minY && pointerY <= bounds[0].minY + bounds[0].maxY
                                    && pointerX >= bounds[0].minX && pointerX <= bounds[0].minX + bounds[0].maxX) {
                                setFlags(8192L, 8192L);
                            }
                            break;
                        }
                        if (lastPointerEvent != 1 && lastPointerEvent != 2) {
                            break;
                        }
                        for (int i = 0; i < bounds.length; i++) {
                            if (pointerY >= bounds[i].minY && pointerY <= bounds[i].minY + bounds[i].maxY
                                    && pointerX >= bounds[i].minX && pointerX <= bounds[i].minX + bounds[i].maxX) {
                                // Cell 0 only sets menuButtonPressed. Cells 1 and 2 set their flag
                                // bits as well as the left or right pressed state; any other cell
                                // sets 16384.
                                if (i == 0) {
                                    menuButtonPressed = true;
                                    break;
                                }
                                if (i == 1) {
                                    setFlags(32768L, 32768L);
                                    leftArrowPressed = true;
                                    break;
                                }
                                if (i == 2) {
                                    setFlags(65536L, 65536L);
                                    rightArrowPressed = true;
                                    break;
                                }
                                setFlags(16384L, 16384L);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static int selectedSlotWidth() {
        SpriteSheet sheet = spriteSheets[19];
        // Frames for the slots start at 24 in sheet 19, so slot 2 uses frame 26.
        int slotFrame = currentTab + 24;
        return sheet.frameWidths[slotFrame];
    }

    /**
     * Only the first templateTextCount ids are searched. Returns -1 when the id is absent.
     */
    private static int indexOfLoaded(int id) {
        int i;
        for (i = 0; i < templateTextCount; i++) {
            if (templateTextIds[i] == id) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    private static int wrappedLineCount(int id, int width) {
        // Four leading entries, then two per line: a length of 10 gives 3 lines.
        return (getLineCodes(id, width).length - 4) / 2;
    }

    // Finds the slot holding the given id; optionally takes a free or evicted slot
    private static int findSlot(int id, boolean allocate) {
        int slot = 0;
        int free = -1;
        for (; slot < 5; slot++) {
            if (wrappedLineCache[slot] == null) {
                if (allocate && free < 0) {
                    free = slot;
                }
            } else if (wrappedLineCache[slot][0] == id) {
                return slot;
            }
        }
        if (free >= 0) {
            slot = free;
        } else if (allocate) {
            slot = nextSlot;
            clearCachedLine(nextSlot);
        } else {
            slot = -1;
        }
        return slot;
    }

    private static int actionIndex(long action) {
        int i;
        for (i = 0; i < actionKeyCodes.length; i++) {
            // Only a single-bit mask within the table's range matches; 8 gives 3. A combined or
            // out-of-range mask returns Integer.MIN_VALUE.
            if (1L << i == action) {
                return i;
            }
        }
        i = Integer.MIN_VALUE;
        return i;
    }

    // Reads a little-endian int
    private static int readInt(InputStream stream) {
        int value = 0;
        try {
            // For example, bytes 01 02 00 00 give 513. At end of stream read() returns -1, which
            // the mask turns into 0xff. An IOException leaves the result 0.
            value = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                    + ((stream.read() & 0xff) << 24);
        } catch (IOException e) {}
        return value;
    }

    private static int stringWidth(String text) {
        return textWidth(encodeText(text));
    }

    // Reads a big-endian unsigned short
    private static int readUnsignedShort(byte[] data, int offset) {
        // For example, bytes 0x12 0x34 give 4660.
        return (data[offset + 1] & 0xff) + ((data[offset] & 0xff) << 8) & 0xffff;
    }

    // Removes and returns the head of the queue, shifting the rest forward
    private static int shiftQueue(int[] queue) {
        // The last element keeps its old value, so [5, 7, 9] becomes [7, 9, 9] and 5 is returned.
        // A negative head is returned as 2, and an empty array throws.
        int head = queue[0];
        for (int i = 0; i < queue.length - 1; i++) {
            queue[i] = queue[i + 1];
        }
        return head < 0 ? 2 : head;
    }

    private static int layoutTextLines(int[] items, int index, int top, int indent, int maxHeight) {
        // The low 24 bits of the entry are the text id. The wrapped array has 4 leading entries,
        // then two per line, with the line's end index first.
        int textId = items[index] & 0xffffff;
        short[] text = getCodes(textId);
        int offset;
        // An indent pulls the first lines up above top and wraps them narrower, at textWrapWidth -
        // indent. At most maxHeight / rowHeight lines are placed this way. For example,
        // rowHeight 12, three indented lines and maxHeight 30 leave two, and top moves up 24. The
        // rest of the text is copied and wrapped at full width from where top returns to.
        if (indent > 0) {
            short[] wrapped = breakLines(text, textWrapWidth - indent);
            int lines = (wrapped.length - 4) / 2;
            if (rowHeight * lines > maxHeight) {
                lines = maxHeight / rowHeight;
            }
            top -= rowHeight * lines;
            offset = 0;
            int pos = 4;
            for (int line = 0; line < lines; line++) {
                // The parallel line arrays have no bounds check; they must have room for every
                // line laid out.
                lineTextIds[lineCount] = textId;
                lineIndents[lineCount] = indent;
                lineTops[lineCount] = top;
                lineBottoms[lineCount] = rowHeight + top;
                lineStarts[lineCount] = offset;
                short end = wrapped[pos];
                lineEnds[lineCount] = end;
                // The next line starts one past the recorded end, so the break character is not
                // drawn.
                offset = end + 1;
                top += rowHeight;
                lineCount++;
                pos += 2;
            }
            short[] full = getCodes(textId);
            text = new short[full.length - offset];
            for (int i = 0; i < text.length; i++) {
                text[i] = full[offset + i];
            }
        } else {
            offset = 0;
        }
        short[] wrapped = breakLines(text, textWrapWidth);
        int lines = (wrapped.length - 4) / 2;
        int pos = 4;
        int start = 0;
        for (int line = 0; line < lines; line++) {
            lineTextIds[lineCount] = textId;
            lineIndents[lineCount] = 0;
            lineTops[lineCount] = top;
            lineBottoms[lineCount] = rowHeight + top;
            // Starts and ends are stored relative to the full text, so the offset of the text
            // consumed by the indented part is added back.
            lineStarts[lineCount] = start + offset;
            short end = wrapped[pos];
            lineEnds[lineCount] = offset + end;
            start = end + 1;
            top += rowHeight;
            lineCount++;
            pos += 2;
        }
        // Returns the y just below the last line placed.
        return top;
    }

    private static int layoutIconLine(int[] items, SpriteSheet sheet, int index, int top) {
        int frame = items[index] & 0xffffff;
        lineIndents[lineCount] = 0;
        lineTops[lineCount] = top;
        lineBottoms[lineCount] = sheet.frameWidths[frame] + top;
        // A start of -1 marks an icon line. Its end holds the frame number, and the frame's width
        // is used as the line height.
        lineStarts[lineCount] = -1;
        lineEnds[lineCount] = frame;
        lineCount++;
        return sheet.frameWidths[frame] + top;
    }

    private static int textWidth(short[] text) {
        return textWidth(text, 0, text.length - 1);
    }

    // Width of the widest line in text[from..to]; 65534 breaks a line, 65535 is skipped
    private static int textWidth(short[] text, int from, int to) {
        int width;
        int maxWidth;
        // Each character adds its width plus charSpacing, and the trailing spacing is removed once
        // at the end. For example, widths 5 and 6 with spacing 1 give 12. A null text returns
        // -charSpacing.
        if (text != null) {
            width = 0;
            maxWidth = 0;
            for (; from <= to; from++) {
                int ch = text[from] & 0xffff;
                if (ch != 65535) {
                    if (ch != 65534) {
                        width += (text[from] & 0xffff) == 65534 ? spaceWidth
                                : glyphWidths[text[from] & 0xffff] + charSpacing;
                    } else {
                        // On a break, the running width is folded into the widest line so far, and
                        // the next line starts at 0.
                        if (width <= maxWidth) {
                            width = maxWidth;
                        }
                        maxWidth = width;
                        width = 0;
                    }
                }
            }
        } else {
            width = 0;
            maxWidth = 0;
        }
        return (width <= maxWidth ? maxWidth : width) - charSpacing;
    }

    private static long frameDelta() {
        // Each call restarts the interval, so consecutive calls measure consecutive frames.
        // currentTime is refreshed as a side effect.
        long delta = (currentTime = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = currentTime;
        return delta;
    }

    private static long actionMask(int key) {
        long mask = 0L;
        // One key can belong to several actions; bit i is set for each row i that lists it. An
        // unknown key gives 0, and a long limits the table to 64 rows.
        for (int i = 0; i < actionKeyCodes.length; i++) {
            for (int j = 0; j < actionKeyCodes[i].length; j++) {
                if (actionKeyCodes[i][j] == key) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    /**
     * Returns null when storage is disabled, when record 1 has no data, or when any step throws.
     */
    private static ByteArrayInputStream openSaveStream() {
        ByteArrayInputStream stream;
        if (saveFailed) {
            stream = null;
        } else {
            RecordStore store = openOrCreateStore("ProjectNameRMS");
            stream = null;
            try {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    stream = new ByteArrayInputStream(record);
                } else {
                    stream = null;
                }
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {}
            }
        }
        return stream;
    }

    // ==================== Resource Loading ====================
    private static DataInputStream openResource(String fileName) throws IOException, ClassNotFoundException {
        // The leading slash makes the lookup start at the resource root rather than at the class's
        // package.
        String path = new StringBuffer().append("/").append(fileName).toString();
        InputStream resourceAsStream = Me4Android.getResourceAsStream(Class.forName("Learn2Fly"), path);
        // A missing resource raises IOException naming the path instead of returning null.
        if (resourceAsStream == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        }
        return new DataInputStream(resourceAsStream);
    }

    private static String getString(int id) {
        return decodeChars(getCodes(id));
    }

    /**
     * Returns null instead of throwing when the read fails for any reason, including reaching the
     * end of the stream.
     */
    private static String readUtfString(DataInputStream input)
    {
        String readText = null;
        try
        {
            readText = input.readUTF();
        }
        catch(Exception exception) { }
        return readText;
    }

    /**
     * Each code is an unsigned index into glyphChars, and 0xFFFE becomes a line break. A null array
     * gives an empty string. For example, codes {3, -2} give glyphChars[3] followed by '\n'.
     */
    private static String decodeChars(short codes[])
    {
        String decoded;
        if(codes == null)
        {
            decoded = "";
        } else
        {
            int count = codes.length;
            StringBuffer stringbuffer = new StringBuffer();
            for(int j = 0; j < count; j++)
            {
                // Masking turns negative shorts into 0..65535, so a stored -2 matches 0xFFFE and
                // large indices stay positive.
                int code = codes[j] & 0xffff;
                if(code == 0xFFFE)
                    stringbuffer.append('\n');
                else
                    stringbuffer.append(glyphChars[code]);
            }

            decoded = stringbuffer.toString();
        }
        return decoded;
    }

    /**
     * Opens the record store whose name matches exactly, or creates it. Every failure is
     * swallowed, so the result can be null.
     */
    private static RecordStore openOrCreateStore(String storeName)
    {
        String names[] = null;
        try
        {
            names = RecordStore.listRecordStores();
        }
        catch(Exception exception) { }
        RecordStore store;
        if(names != null)
        {
            int nameIndex = 0;
            store = null;
            try
            {
                do
                {
                    if(nameIndex >= names.length)
                        break;
                    if(names[nameIndex].compareTo(storeName) == 0)
                    {
                        store = RecordStore.openRecordStore(storeName, false);
                        break;
                    }
                    nameIndex++;
                } while(true);
                // The scan ran past the last name without a match, so the store is created.
                if(nameIndex == names.length)
                    store = RecordStore.openRecordStore(storeName, true);
            }
            catch(Exception exception1) { }
        } else
        {
            store = null;
        }
        // This is the fallback when the listing failed or opening threw.
        if(store == null)
        {
            try
            {
                store = RecordStore.openRecordStore(storeName, true);
            }
            catch(Exception exception2) { }
        }
        try
        {
            // A next ID of 1 means no record was ever added. Exactly one empty record is added so
            // that record ID 1 exists. A null store throws here, and the exception is swallowed.
            if(store.getNextRecordID() == 1)
            {
                for(int j = 0; j <= 0; j++)
                    store.addRecord(new byte[0], 0, 0);

            }
        }
        catch(Exception exception3) { }
        return store;
    }

    /**
     * Returns 0..255 rather than a sign-extended value.
     */
    static short readUnsignedByte(byte bytes[], int offset)
    {
        return (short)(bytes[offset] & 0xff);
    }

    // Sound thread: handles queued stop, end-of-loop and play requests, then restarts looping players.
    public static void playerLoop()
    {
        soundLoopRunning = true;
        do
        {
            // State 400 is Player.STARTED. A started player is stopped, while any other player
            // only loses its remaining repeats.
            if(stopNowRequest >= 0)
            {
                int id = stopNowRequest;
                for(int j = 0; j < 12; j++)
                {
                    if(slotSoundIds[j] != id)
                        continue;

                    if(players[j].getState() == 400)
                        stopPlayer(j);
                    else
                        slotPlaysLeft[j] = 0;
                }

                // Dropping a pending request for the same id keeps a just-stopped sound from
                // starting again in this pass.
                if(stopNowRequest == queuedSoundId)
                    queuedSoundId = -1;
                stopNowRequest = -1;
            }

            if(stopRequest >= 0)
            {
                int id = stopRequest;
                for(int j = 0; j < 12; j++)
                {
                    if(slotSoundIds[j] != id)
                        continue;

                    // A started player finishes its current pass: count 1 drops to 0 at the
                    // restart check below, so it is not restarted.
                    if(players[j].getState() == 400)
                        slotPlaysLeft[j] = 1;
                    else
                        slotPlaysLeft[j] = 0;
                }

                if(stopRequest == queuedSoundId)
                    queuedSoundId = -1;
                stopRequest = -1;
            }

            label0:
            {
                if(queuedSoundId >= 0)
                {
                    int id = queuedSoundId;
                    queuedSoundId = -1;
                    int loops = queuedRepeat;
                    // While playersReleased is set, only music requests (bit 15) are kept in the
                    // deferred fields. Effect requests are dropped.
                    if(playersReleased)
                    {
                        if((id & 0x8000) != 0)
                        {
                            deferredMusicId = id;
                            pendingRepeat = loops;
                        }
                    } else
                    if((id >> 13 & 3) < 2)
                    {
                        // Recounts started players per channel. playingPerChannel has two entries, so
                        // playerMimeIndexes values must be 0 or 1.
                        for(int j = 0; j < 2; j++)
                            playingPerChannel[j] = 0;

                        for(int k = 0; k < 12; k++)
                            if(players[k] != null)
                            {
                                if(players[k].getState() == 400)
                                    playingPerChannel[playerMimeIndexes[k]]++;
                            } else
                            {
                                slotSoundIds[k] = -1;
                            }

                        // Bit 15 marks music. Music plays only with audioEnabled and effects only with
                        // audioAvailable. 32769 (0x8001) is music with priority index 1.
                        boolean isMusic = (id & 0x8000) != 0;
                        if((!isMusic || audioEnabled) && (isMusic || audioAvailable))
                        {
                            int playing;
                            for(playing = 0; playing < 12 && (players[playing] == null || players[playing].getState() != 400); playing++);
                            if(playing != 12)
                            {
                                // An effect never interrupts a started player. Music replaces it
                                // only with strictly higher priority, and the low 9 bits of each
                                // id index soundPriorities.
                                if(!isMusic)
                                    break label0;
                                int playingId = slotSoundIds[playing];
                                if(soundPriorities[playingId & 0x1ff] >= soundPriorities[id & 0x1ff])
                                    break label0;
                                stopPlayer(playing);
                            }

                            int slot = acquireSoundPlayer(id);
                            // A negative slot means nothing is played for this id.
                            if(slot >= 0)
                            {
                                if(isMusic)
                                    currentTrack = (byte)slot;
                                slotPlaysLeft[slot] = loops;
                                try
                                {
                                    players[slot].setMediaTime(0L);
                                }
                                catch(Throwable _ex) { }
                                startPlayer(slot);
                            }
                        }
                    }
                }
            }

            // slotPlaysLeft holds the total passes left. A count of n plays n times, and -1 keeps
            // decreasing without reaching zero in practice, so it repeats.
            for(int j = 0; j < 12; j++)
                if(players[j] != null && players[j].getState() != 400 && slotPlaysLeft[j] != 0)
                {
                    slotPlaysLeft[j]--;
                    if(slotPlaysLeft[j] != 0)
                    {
                        try
                        {
                            players[j].setMediaTime(0L);
                        }
                        catch(Throwable _ex) { }
                        try
                        {
                            players[j].setMediaTime(0L);
                        }
                        catch(Throwable _ex) { }
                        startPlayer(j);
                    }
                }

            if(currentTrack >= 0 && players[currentTrack] != null)
                players[currentTrack].getState();

            // inPlayLoop is true while the thread sleeps. It keeps sleeping in 20 ms steps as
            // long as locked is set, and the outer loop ends only after soundLoopRunning
            // turns false.
            inPlayLoop = true;
            do
            {
                try
                {
                    Thread.sleep(20L);
                }
                catch(Exception _ex) { }
            } while(locked);
            inPlayLoop = false;
        } while(soundLoopRunning);
    }

    /**
     * Only modes 0-2 change sounds and the plane. Any other value only sets flightPhase.
     */
    static void setFlightPhase(int sceneMode)
    {
        flightPhase = sceneMode;
        switch(flightPhase)
        {
        case 0:
            stopAllSounds();
            plane.setState(0);
            initClouds();
            curtainActive = false;
            break;

        case 1:
            stopAllSounds();
            playEffect(8196, 1);
            plane.setState(1);
            break;

        case 2:
            stopAllSounds();
            requestSoundStop(8196);
            playEffect(8197, 1);
            // Starts 32769 with -1 loops, so it repeats until stopped.
            playEffect(32769, -1);
            plane.setState(2);
            resetGroundCheck();
            break;
        }
    }

    /**
     * Only drops the request when both switches are off or the id is -1. The per-kind on/off check
     * happens in playerLoop.
     */
    public static void playEffect(int soundId, int repeatCount)
    {
        if(!audioAvailable && !audioEnabled)
            return;
        if(soundId == -1)
            return;
        queueSound(soundId, repeatCount);
    }

    private static void switchScene(int nextScene, int cursor, boolean recordHistory)
    {
        hiddenSoftKeys = 0;
        switch(mapState(nextScene))
        {
        case 0:
            selectFont(0);
            switch(nextScene)
            {
            case 0:
                // Builds row 0 only once, with length availableLanguageIndexes.length + 3. For example, 2 flash
                // items give {77, 77, 77, 23, last}, where the last entry is set below on every
                // call.
                if(sceneMenuItems[0].length == 0)
                {
                    int flashCount = availableLanguageIndexes.length;
                    sceneMenuItems[0] = new int[flashCount + 1 + 2];
                    sceneMenuItems[0][0] = 77;
                    sceneMenuActions[0] = new byte[flashCount + 1 + 2];
                    sceneMenuActions[0][0] = 0;
                    sceneMenuItems[0][flashCount + 1] = 23;
                    sceneMenuActions[0][flashCount + 1] = 18;
                    for(int i1 = 0; i1 < flashCount; i1++)
                    {
                        sceneMenuItems[0][i1 + 1] = 77;
                        sceneMenuActions[0][i1 + 1] = 18;
                    }

                }
                // The last entry becomes 24 with flag 2 when there is history, otherwise 77 with
                // flag 0.
                sceneMenuActions[0][sceneMenuActions[0].length - 1] = (byte)(sceneHistory[0] != -1 ? 2 : 0);
                sceneMenuItems[0][sceneMenuActions[0].length - 1] = sceneHistory[0] == -1 ? 77 : 24;
                break;

            case 2:
                if(hasInfoUrl)
                    sceneMenuItems[2][4] &= 0xffffefff;
                else
                    sceneMenuItems[2][4] |= 0x1000;
                break;
            }
            break;

        case 1:
            selectFont(1);
            fontImages.loadFrame(0);
            selectedItem = currentMenuItems[cursorIndex];
            break;

        case 3:
            selectFont(0);
            fontImages.loadFrame(0);
            break;

        case 4:
            selectFont(1);
            fontImages.loadFrame(0);
            shopRow = 0;
            itemIndex = 0;
            refreshAffordableSteps();
            break;

        case 5:
            selectFont(1);
            if(tabProgress[currentTab] == -1)
                hiddenSoftKeys |= 2;
            else
                hiddenSoftKeys &= -3;
            break;

        case 8:
            hiddenSoftKeys |= 3;
            break;
        }
        // The pushes must run before currentScene and cursorIndex are overwritten, so the history
        // records the scene being left.
        if(recordHistory)
            pushHistory(currentScene, sceneHistory);

        if(recordHistory)
        {
            pushHistory(menuScrollRows, scrollOffsetHistory);
            pushHistory(visibleRowCount, visibleRowsHistory);
        }
        menuScrollRows = 0;

        currentScene = nextScene;
        if(recordHistory)
            pushHistory(cursorIndex, cursorHistory);

        cursorIndex = cursor;
        // currentMenuItems shares the array, so later edits to sceneMenuItems[currentScene] show through it.
        currentMenuItems = sceneMenuItems[currentScene];
        layoutItems();

        switch(mapState(currentScene))
        {
        case 0:
            itemTextAnchor = 1;
            measureItem();
            break;

        case 1:
            itemTextAnchor = 4;
            break;

        case 3:
            itemTextAnchor = 1;
            break;
        }
        requestState(50);
        if(currentScene == 2)
            playEffect(32768, -1);
    }

    private static void goToMenu(int menuScene, boolean pushToHistory)
    {
        // Menus in state 0 start at row 1, all others at row 0.
        if(mapState(menuScene) == 0)
            switchScene(menuScene, 1, pushToHistory);
        else
            switchScene(menuScene, 0, pushToHistory);
    }

    /**
     * Shifts every entry right and drops the oldest. For example, pushing x onto {a, b, c} gives
     * {x, a, b}. A zero-length array throws at history[0].
     */
    private static void pushHistory(int entry, int history[])
    {
        for(int j = history.length - 1; j > 0; j--)
            history[j] = history[j - 1];

        history[0] = entry;
    }

    /**
     * Only ORs bits in and never clears them. screenOrientation 1 selects the second mask.
     */
    private static void setFlags(long portraitMask, long landscapeMask)
    {
        if(screenOrientation == 1)
            flagBits |= landscapeMask;
        else
            flagBits |= portraitMask;
    }

    /**
     * Speed is 0 when throttle is 0 in state 75, and 2048 for any other non-positive throttle. A
     * positive throttle gives throttle*4/10 with a floor of 2048, and plane modes 0, 4, 5 and 6
     * always get 2048. For example, 10000 gives 4000, and 3000 gives 1200, which is raised to
     * 2048.
     */
    private static void setCloudSpeed(Sprite sprite)
    {
        if(sprite == null)
            return;
        if(velocityX == 0 && gameState == 75)
            sprite.speed = 0;
        else
            if(velocityX <= 0)
            {
                sprite.speed = 2048;
            } else
            {
                sprite.speed = ((velocityX <= 0 ? -velocityX : velocityX) * 4) / 10;
                if(sprite.speed < 2048 || plane.mode == 0 || plane.mode == 6 || plane.mode == 4 || plane.mode == 5)
                    sprite.speed = 2048;
            }
    }

    private static void selectResourceFiles(String label, int lengths[])
    {
        chunkPrefix = label;
        // The lengths array is kept by reference, not copied.
        chunkStarts = lengths;
        chunkIndex = -1;
    }

    private static void paintScene(Graphics g)
    {
        // Any exception while painting is swallowed, so the frame is left partly drawn.
        try
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            switch(mapState(currentScene))
            {
            case 0:
            case 3:
                if(!pauseMenuOpen)
                {
                    if(spriteSheets[5] != null)
                        if(screenWidth > screenHeight && mapState(currentScene) == 0)
                            spriteSheets[5].paintFrame(g, 0, screenWidth / 2, (60 - spriteSheets[2].frameHeights[6]) / 2 + (((screenHeight - (60 - spriteSheets[2].frameHeights[6]) / 2) - 30) / 3), 0);
                        else
                            spriteSheets[5].paintFrame(g, 0, screenWidth / 2, (60 - spriteSheets[2].frameHeights[6]) / 2 + spriteSheets[7].frameHeights[0], 0);
                    drawScreenBorder(g);
                    // Resets the clip so sprite 7 is drawn against the full screen whatever
                    // drawScreenBorder left.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if(spriteSheets[7] != null)
                        if(screenWidth > screenHeight && mapState(currentScene) == 0)
                        {
                            spriteSheets[7].paintFrame(g, 0, screenWidth / 30 + (((screenWidth - screenWidth / 30) - screenWidth / 30) / 4), ((60 - spriteSheets[2].frameHeights[6]) / 2 + (((screenHeight - (60 - spriteSheets[2].frameHeights[6]) / 2) - 30) / 2)) - spriteSheets[7].frameHeights[0] / 2, 0);
                        } else
                        {
                            spriteSheets[7].paintFrame(g, 0, screenWidth / 2, (60 - spriteSheets[2].frameHeights[6]) / 2, 0);
                        }
                }
                else
                {
                    drawHorizon(g);
                    drawWaterStrip(g);
                    drawScreenBorder(g);
                }
                break;

            case 1:
                if(!pauseMenuOpen)
                {
                    if(spriteSheets[5] != null)
                        spriteSheets[5].paintFrame(g, 0, screenWidth / 2, (60 - spriteSheets[2].frameHeights[6]) / 2 + spriteSheets[7].frameHeights[0], 0);
                    drawScreenBorder(g);
                }
                else
                {
                    drawHorizon(g);
                    drawWaterStrip(g);
                    drawScreenBorder(g);
                }
                break;

            case 4:
            case 5:
                break;

            case 6:
            case 7:
                drawHorizon(g);
                paintTerrain(g);
                drawWaterStrip(g);
                break;

            case 8:
                drawRunUpScene(g, false);
                break;

            default:
                g.setColor(0x999999);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Soft keys are vertically centred in a footer starting at i. At width 240 portrait, the
     * margin is 8 and the keys start at x 8 and 232, then move inward by widths[6].
     */
    private static void drawValueArrows(Graphics g, int rowTop)
    {
        int yOffset = rowTop + menuFontHeight / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        int sideMargin = screenWidth / 30;
        int leftSoftKeyX = sideMargin;
        int rightSoftKeyX = screenWidth - sideMargin;

        if(screenWidth > screenHeight)
        {
            if(!pauseMenuOpen)
                leftSoftKeyX = screenWidth / 30 + ((screenWidth - screenWidth / 30) - screenWidth / 30) / 2;
            else
                leftSoftKeyX = screenWidth / 30 + (((screenWidth - screenWidth / 30) - screenWidth / 30) - ((screenWidth - screenWidth / 30) - screenWidth / 30) / 2) / 2;
        }

        leftSoftKeyX += spriteSheets[9].frameWidths[6]; // Add padding

        if(screenWidth > screenHeight && pauseMenuOpen)
        {
            // Measured from the already padded left key, so the two keys are half the inner width
            // apart.
            rightSoftKeyX = leftSoftKeyX + ((screenWidth - screenWidth / 30) - screenWidth / 30) / 2;
        }

        rightSoftKeyX -= spriteSheets[9].frameWidths[6]; // Add padding

        // Draw left key
        spriteSheets[2].paintFrame(g, 3, leftSoftKeyX, yOffset, 0);
        // Draw right key
        spriteSheets[2].paintFrame(g, 4, rightSoftKeyX, yOffset, 0);
    }

    private static void drawSoftKeyIcon(Graphics g, int side, int itemId)
    {
        // Nothing is drawn for item 77 or in scenes 20 and 21.
        if(itemId == 77 || currentScene == 20 || currentScene == 21)
            return;

        g.setClip(0, 0, screenWidth, screenHeight);
        int barY = screenHeight;
        // i 0 gives x 0, i 1 gives (w-1)/2 and i 2 gives w-1. At width 240, i 1 gives 119.
        int barX = ((screenWidth - 1) * side) >> 1;

        if(spriteSheets[2] != null)
        {
            int barFrame = 1;
            if(side == 0)
            {
                if(mapState(currentScene) == 4 || mapState(currentScene) == 5)
                    barFrame = 7;
                else
                    barFrame = 1;
            } else
            {
                barFrame = 0;
            }

            spriteSheets[2].paintFrame(g, barFrame, barX, barY, 0);
        }
    }

    /**
     * Walks the tables recursively. Each child list ends at a -1 in glyphFirstLink, then the leaf at
     * index i is drawn. Nesting depth follows the table data.
     */
    private static void drawGlyph(Graphics g, int glyph, int penX, int penY)
    {
        while(glyphFirstLink[glyph] != -1)
        {
            int link = glyphFirstLink[glyph];
            int childDx;
            int advance;
            // A negative second byte moves the child by its negation without advancing the running
            // x.
            if(glyphLinkDx[link + 1] < 0)
            {
                childDx = -glyphLinkDx[link + 1];
                advance = 0;
            } else
            {
                int linkDx = glyphLinkDx[link];
                childDx = linkDx;
                advance = glyphLinkDx[link + 1];
            }
            drawGlyph(g, glyphLinkTargets[link], penX + childDx, penY + glyphLinkDy[link]);
            int next = glyphLinkTargets[link + 1];
            penX += advance;
            penY += glyphLinkDy[link + 1];
            glyph = next;
        }

        int glyphTop = penY - glyphTopOffsets[glyph];
        int glyphWidth = glyphWidths[glyph];
        int glyphHeight = glyphHeights[glyph];
        int srcX = glyphSrcX[glyph] & 0xff;
        int srcY = glyphSrcY[glyph] & 0xff;
        // Skips rectangles that are fully off screen or have zero width or height.
        if(penX <= screenWidth && glyphTop <= screenHeight && penX + glyphWidth >= 0 && glyphTop + glyphHeight >= 0 && glyphWidth != 0 && glyphHeight != 0)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            boolean clipEmpty = false;
            int cellX;
            // Intersects the rectangle with the current clip. flag marks an empty intersection.
            if(penX <= clipX && clipX < penX + glyphWidth)
                cellX = clipX;
            else
            if(clipX >= penX + glyphWidth)
            {
                clipEmpty = true;
                cellX = penX;
            } else
            {
                cellX = penX;
            }
            int cellY;
            if(glyphTop <= clipY && clipY < glyphTop + glyphHeight)
                cellY = clipY;
            else
            if(clipY >= glyphTop + glyphHeight)
            {
                clipEmpty = true;
                cellY = glyphTop;
            } else
            {
                cellY = glyphTop;
            }
            int cellWidth;
            if(penX + glyphWidth <= clipX + clipWidth)
                cellWidth = (penX + glyphWidth) - cellX;
            else
                cellWidth = (clipX + clipWidth) - cellX;
            int cellHeight;
            if(glyphTop + glyphHeight <= clipY + clipHeight)
                cellHeight = (glyphTop + glyphHeight) - cellY;
            else
                cellHeight = (clipY + clipHeight) - cellY;
            if(clipX + clipWidth < penX || clipY + clipHeight < glyphTop)
                clipEmpty = true;
            if(!clipEmpty)
            {
                // Narrows the clip so only this cell of the frame image shows, drawn with anchor
                // 20 (TOP|LEFT). The old clip is restored afterwards so later drawing is
                // unaffected.
                g.setClip(cellX, cellY, cellWidth, cellHeight);
                g.drawImage(fontImages.frames[fontImages.currentFrame], penX - srcX, glyphTop - srcY, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    private static void drawTextLine(Graphics g, int textId, int x, int y,
                                     int anchor)
    {
        short codes[] = getCodes(textId);
        // The last index of codes is passed, not the length.
        drawGlyphsAligned(g, codes, codes.length - 1, x, y, anchor);
    }

    /**
     * Fills the rectangle with 64x64 tiles drawn from a 4096-int buffer, which is refilled only
     * when the color changes.
     */
    private static void fillTiledRect(Graphics g, int left, int top, int rectWidth, int rectHeight,
                                      int color)
    {
        if(tileFillPixels == null)
        {
            tileFillPixels = new int[4096];
            cachedColor = -1;
        }
        if(cachedColor != color)
        {
            for(int j1 = 0; j1 < 4096; j1++)
                tileFillPixels[j1] = color;

            cachedColor = color;
        }
        // The last column and row are trimmed. For example, a width of 150 gives 3 columns of
        // widths 64, 64 and 22.
        int columns = rectWidth / 64 + 1;
        int rows = rectHeight / 64 + 1;
        int tileWidth = 64;
        int x = left;
        for(int column = 0; column < columns; column++)
        {
            if(left + rectWidth < x + tileWidth)
                tileWidth = (left + rectWidth) - x;
            int tileHeight = 64;
            int y = top;
            for(int row = 0; row < rows; row++)
            {
                if(top + rectHeight < y + tileHeight)
                    tileHeight = (top + rectHeight) - y;
                // A scan length of 64 matches the buffer row width, and true enables alpha
                // processing.
                g.drawRGB(tileFillPixels, 0, 64, x, y, tileWidth, tileHeight, true);
                y += 64;
            }

            x += 64;
        }

    }


	public static void playSplashEffects() {
		playEffect(8198, 1);
		vibrate(300);
	}

	private static void drawFrame(Graphics g, int y, boolean highlighted) {
		// The side margin is SCR_WIDTH / 30. For width 320, the margin is 10, the inner width is
		// 300, and half of it is 150.
		int panelY = y + menuFontHeight / 2;
		SpriteSheet panelSprite = spriteSheets[9];
		g.setClip(0, 0, screenWidth, screenHeight);
		int frameX = spriteSheets[9].frameWidths[6];
		int rightX;
		// In landscape the frame is centred. In compact mode it is also limited to half of the
		// inner width.
		if (screenWidth > screenHeight) {
			if (!pauseMenuOpen) {
				rightX = frameX + screenWidth / 30;
				rightX += (screenWidth -
				           screenWidth / 30 -
				           screenWidth / 30) / 2;
			} else {
				rightX = frameX + screenWidth / 30;
				rightX += (screenWidth -
				           screenWidth / 30 -
				           screenWidth / 30 -
				           (screenWidth -
				            screenWidth / 30 -
				            screenWidth / 30) / 2) / 2;
			}
		} else {
			rightX = frameX + screenWidth / 30;
		}
		int rightEdge = screenWidth - screenWidth / 30;
		if (screenWidth > screenHeight && pauseMenuOpen) {
			rightEdge = rightX +
			            (screenWidth -
			             screenWidth / 30 -
			             screenWidth / 30) / 2;
		}
		int offset = highlighted ? 3 : 0;
		panelSprite.paintFrame(g, offset, rightX, panelY, 0);
		panelSprite.paintFrame(g, offset + 1, rightEdge, panelY, 0);
		g.setClip(panelSprite.frameWidths[offset] +
		          rightX,
		          panelY -
		          (panelSprite.frameHeights[offset + 2] -
		           spriteSheets[9].frameWidths[6]) /
		          2,
		          rightEdge -
		          panelSprite.frameWidths[offset + 1] -
		          (panelSprite.frameWidths[offset] +
		           rightX),
		          panelSprite.frameHeights[offset + 2]);
		// The middle segment is tiled under a clip, so the last tile cannot spill over the right
		// cap.
		for (int x = rightX + panelSprite.frameWidths[offset];
		     x < rightEdge - panelSprite.frameWidths[offset + 1]; x +=
		         panelSprite.
		             frameWidths[offset + 2]) {
			panelSprite.paintFrame(g, offset + 2, x,
			                       panelY, 0);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static boolean writeSaveRecord(ByteArrayOutputStream stream) {
		boolean success = false;
		// After the first failed save, later saves are skipped and return false. Record 1 is
		// overwritten, so it must already exist.
		if (!saveFailed) {
			RecordStore store = null;
			try {
				byte[] data = stream.toByteArray();
				store = openOrCreateStore("ProjectNameRMS");
				store.setRecord(1, data, 0, data.length);
				store.closeRecordStore();
				success = true;
			} catch (Exception e) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {}
			}
			saveFailed |= !success;
			saveErrorPhase = success ? (byte) 0 : (byte) 1;
		}
		return success;
	}

	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
		short[] codes = encodeText(text);
		drawGlyphRange(g, codes, x, y, 0, codes.length - 1, anchor);
	}

	private static int textWidthOf(int id) {
		return textWidth(getCodes(id));
	}

	private static void drawRunUpScene(Graphics g, boolean hidePlane) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x379fcb);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Zero means unset. The value is SCR_WIDTH times 1024, so 240 gives 245760.
		if (cameraX == 0) {
			cameraX = screenWidth << 10;
		}
		paintActors(g);
		// The ground strip is tiled across the whole bottom edge.
		short segmentWidth = spriteSheets[18].frameWidths[1];
		for (int x = 0; x < screenWidth; x += segmentWidth) {
			spriteSheets[18].paintFrame(g, 1, x, screenHeight, 0);
		}
		spriteSheets[18].paintFrame(g, 0, 0, screenHeight, 0);
		String levelText = "" + (dayIndex + 1);
		int labelX = -spriteSheets[18].frameOffsetX(0) + spriteSheets[18].frameWidths[0];
		int labelY = screenHeight - spriteSheets[18].frameOffsetY(0) + (spriteSheets[18].frameHeights[1] >> 1);
		selectFont(4);
		drawTextLine(g, 165, labelX, labelY, 3);
		// The day number starts two thirds of the panel width to the right of the label.
		labelX += (spriteSheets[18].frameWidths[1] / 3 << 1);
		labelY += spriteSheets[18].frameHeights[1] / 10;
		drawGlyphs(g, encodeText(levelText), labelX, labelY, 8);
		if (!hidePlane) {
			plane.draw(g);
			drawTileGrid(g);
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
			x -= textWidth(codes, 0, length) >> 1;
			anchor &= ~1;
		} else if ((anchor & 8) != 0) {
			x -= textWidth(codes, 0, length);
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
			y -= rowHeight;
		} else if ((anchor & 2) != 0) {
			y -= rowHeight >> 1;
		}
		if ((anchor & 1) != 0) {
			x -= textWidth(codes, start, end) >> 1;
		} else if ((anchor & 8) != 0) {
			x -= textWidth(codes, start, end);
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
				x += spaceWidth;
			} else {
				drawGlyph(g, code, x, y);
				x += (codes[i] & 0xFFFF) == 65534
				     ? spaceWidth
				     : glyphWidths[codes[i] & 0xFFFF] +
				     charSpacing;
			}
		}
		// Restores the caller's clip, since each drawGlyph call may change it.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private static void setVibration(boolean enabled) {
		audioPlaying = enabled;
		// Turning vibration off also stops a vibration that is running.
		if (!enabled) {
			DeviceControl.stopVibra();
		}
	}

	private static void setSoundOptions(boolean starting, boolean empty, boolean playing) {
		// Resources are cleared before the flags change when playing is set.
		if (playing) {
			stopAllSounds();
		}
		audioEnabled = starting;
		audioAvailable = empty;
	}

	/**
	 * The row tables hold at most 1024 entries. A code of -1 is an empty line. The 0x1000000,
	 * 0x2000000 and 0x4000000 bits mark entries whose low 24 bits index the font's offset tables.
	 */
	private static void layoutText(int[] codes, SpriteSheet font, int wrapWidth, int viewHeight) {
		helpIconSheet = font;
		textWrapWidth = wrapWidth;
		textViewHeight = viewHeight;
		lineCount = 0;
		textScrollY = 0;
		lineIndents = new int[1024];
		lineBottoms = new int[1024];
		lineTops = new int[1024];
		lineTextIds = new int[1024];
		lineStarts = new int[1024];
		lineEnds = new int[1024];
		int y = 0;
		int totalVRS = 0;
		int lineNumber = 0;
		int extraHeight = 0;
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == -1) {
				y += rowHeight;
				lineNumber++;
				continue;
			}
			if ((codes[i] & 0x1000000) != 0) {
				y = layoutIconLine(codes, font, i, y);

				continue;
			}
			if ((codes[i] & 0x2000000) != 0) {
				int imageID = codes[i] & 0xFFFFFF;
				int rowIndex = layoutIconLine(codes, font, i, y);
				int bmpWidth = font.frameWidths[imageID];

				i++;
				y = layoutTextLines(codes, i, rowIndex, bmpWidth, rowHeight);
				continue;
			}
			if ((codes[i] & 0x4000000) != 0) {
				int imageID = codes[i] & 0xFFFFFF;
				int rowIndex = layoutIconLine(codes, font, i, y);

				i++;
				// The image takes whole lines, at least one. Any part of a line left over goes to
				// extraHeight.
				int numRows = font.frameHeights[imageID] / rowHeight;
				if (numRows == 0) {
					numRows = 1;
				} else {
					extraHeight += font.frameHeights[imageID] %
					               rowHeight;
				}
				y = layoutTextLines(codes, i, rowIndex, font.frameWidths[imageID],
				            numRows * rowHeight);
				totalVRS++;
				continue;
			}
			y = layoutTextLines(codes, i, y, 0, 0);
		}
		selectFont(1);
		layoutRowHeight = rowHeight;
		// This is the text height minus the visible limit. If it is not positive, everything fits,
		// and textViewHeight becomes the laid-out height.
		textScrollMax = (lineCount -
		              totalVRS +
		              lineNumber) *
		             layoutRowHeight +
		             extraHeight -
		             textViewHeight;
		if (textScrollMax <= 0) {
			textViewHeight = y;
		}
	}

	private static boolean isBoosterSoundPlaying() {
		boolean found = false;
		// Only a started player of type 8201 counts. All 12 slots are checked.
		for (int i = 0; i < 12; ++i) {
			if ((players[i] != null) &&
			    (players[i].getState() == Player.STARTED)) {
				if (8201 == slotSoundIds[i]) {
					found = true;
					break;
				}
			}
		}
		return found;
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
	 * screenOrientation 1 selects the second mask, and any other mode selects the first.
	 */
	private static boolean testFlag(long bit0Mask, long bit1Mask) {
		return GameCanvas.screenOrientation == 1
		       ? (flagBits & bit1Mask) != 0
		       : (flagBits & bit0Mask) != 0;
	}

	private static int getCounter() {
		return gameState;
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
		int lh = rowHeight;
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
				// When the text is taller than the box, the start line is moved toward the end, so
				// the rows that fit end on the last one, with zero as the floor.
				startLine = rows - height / lh;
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
				GameCanvas.chunkEntryOffsets =
				    new int[GameCanvas.chunkLength];
				GameCanvas.chunkEntrySizes =
				    new int[GameCanvas.chunkLength];
				GameCanvas.chunkResourceName =
				    GameCanvas.chunkPrefix +
				    GameCanvas.chunkIndex;
				if (GameCanvas.inputStream != null) {
					GameCanvas.inputStream.close();
					GameCanvas.inputStream = null;
				}
				GameCanvas.inputStream =
				    openResource(GameCanvas.chunkResourceName);
				GameCanvas.streamPos = GameCanvas.chunkLength *
				                       4;
				GameCanvas.chunkEntryOffsets[0] =
				    GameCanvas.streamPos;
				for (int i = 0; i < GameCanvas.chunkLength;
				     i++) {
					GameCanvas.chunkEntrySizes[i] = readInt(
					                               GameCanvas.inputStream);
				}
				for (int i = 1; i < GameCanvas.chunkLength;
				     i++) {
					GameCanvas.chunkEntryOffsets[i] =
					    GameCanvas.chunkEntryOffsets[i - 1] +
					    GameCanvas.chunkEntrySizes[i - 1];
				}
			}
			int fileIndex = index -
			                GameCanvas.chunkStarts[GameCanvas.chunkIndex];
			if (GameCanvas.chunkEntryOffsets[fileIndex] >
			    GameCanvas.streamPos) {
				skipChunkBytes(
				    GameCanvas.chunkEntryOffsets[fileIndex] -
				    GameCanvas.streamPos);
			} else if (GameCanvas.chunkEntryOffsets[fileIndex] <
			           GameCanvas.streamPos) {
				GameCanvas.inputStream.close();
				GameCanvas.inputStream =
				    openResource(GameCanvas.chunkResourceName);
				skipChunkBytes(
				    GameCanvas.chunkEntryOffsets[fileIndex]);
			}
			int len = GameCanvas.chunkEntrySizes[fileIndex];
			data = new byte[len];
			((DataInputStream) GameCanvas.inputStream).readFully(data, 0, len);
			GameCanvas.streamPos =
			    GameCanvas.chunkEntryOffsets[fileIndex] +
			    len;
		} catch (Exception e) {
			data = null;
		}
		return data;
	}

	/**
	 * Skips n bytes of the open chunk stream. skipBytes may skip fewer, so it is called again
	 * until all n are passed; when it skips none, one byte is read, which throws at the end of
	 * the stream.
	 */
	private static void skipChunkBytes(int n) throws IOException {
		DataInputStream stream = (DataInputStream) GameCanvas.inputStream;
		while (n > 0) {
			int skipped = stream.skipBytes(n);
			if (skipped <= 0) {
				stream.readByte();
				skipped = 1;
			}
			n -= skipped;
		}
	}

	private static short[] getCodes(int id) {
		int idx = 0;
		short[] ret = null;
		if (plainTexts[id] != null) {
			return plainTexts[id];
		}
		idx = indexOfLoaded(id);
		if (GameCanvas.expandedTexts[idx] == null) {
			short[][] cache = GameCanvas.expandedTexts;
			short[] codes = templateTexts[idx];
			int length = codes.length;
			// a 65535 marker followed by an id is replaced by that part's codes
			for (int i = 0; i < codes.length; i++) {
				if ((codes[i] & 0xFFFF) == 65535) {
					length -= 2;
					i++;
					short id2 = codes[i];
					if (placeholderTexts[id2] == null) {
						placeholderTexts[id2] = getLabelCodes(id2);
					}
					length += placeholderTexts[id2].length;
				}
			}
			short[] allCodes = new short[length];
			int z = 0;
			for (int i = 0; i < codes.length; i++) {
				if ((codes[i] & 0xFFFF) == 65535) {
					i++;
					for (int j = 0;
					     j < placeholderTexts[codes[i]].length;
					     j++) {
						allCodes[z++] =
						    placeholderTexts[codes[i]][j];
					}
				} else {
					allCodes[z++] = codes[i];
				}
			}
			cache[idx] = allCodes;
			clearCachedLine(findSlot(templateTextIds[idx], false));
		}
		ret = GameCanvas.expandedTexts[idx];
		return ret;
	}

	private static short[] getLineCodes(int id, int width) {
		int idx = findSlot(id, true);
		// The cached breaks are reused only while width, charSpacing and currentFontId all match the
		// header that breakLines wrote. Slot 0 is then set to the id.
		if (wrappedLineCache[idx] != null &&
		    wrappedLineCache[idx][1] == width &&
		    wrappedLineCache[idx][2] == charSpacing &&
		    wrappedLineCache[idx][3] == currentFontId) {
			return wrappedLineCache[idx];
		}
		wrappedLineCache[idx] = breakLines(getCodes(id), width);
		wrappedLineCache[idx][0] = (short) id;
		return wrappedLineCache[idx];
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
	 * A character's code is its index in glyphChars, and a newline becomes -2, a forced break.
	 * Returns null if any character is missing from glyphChars.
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
			for (idx = 0; idx < glyphChars.length; idx++) {
				if (charArray[i] == glyphChars[idx]) {
					codes[i] = (short) idx;
					break;
				}
			}
			if (idx == glyphChars.length) {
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
		cutoffs[intCounter++] = currentFontId;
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
			              ? spaceWidth
			              : glyphWidths[codes[i] & 0xFFFF] +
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
					lastSpaceX = textWidth(codes,
					                          startChar, i - 1);
					lastSpaceIdx = i - 1;
				}
				cutoffs[intCounter++] = lastSpaceIdx;
				cutoffs[intCounter++] = lastSpaceX;
				startChar = lastSpaceIdx + 1;
				totalWidth = textWidth(codes, startChar, i);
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

    /**
     * Runs exactly one loading or teardown stage per call, selected by nextStage, and reports
     * advanceLoadStage().
     */
    private static boolean runStage() {
        int phase = nextStage;
        // When gameState is 10 the stage numbers shift down by 15, so nextStage 15 runs case 0 and
        // nextStage 31 runs case 16. Any nextStage below 15 then falls to the default and does
        // nothing.
        if (gameState == 10) phase -= 15;
        switch (phase) {
            case 0:
                // Every reference is released before System.gc() so their memory can be reclaimed
                // before the later stages load.
                stopAllSounds();
                releaseAllPlayers();
                finaleMarker = null;
                spriteSheets[12] = null;
                unloadFont(4);
                plane = null;
                spriteSheets[13] = null;
                waterStrip = null;
                spriteSheets[15] = null;
                spriteSheets[16] = null;
                spriteSheets[17] = null;
                unloadFont(3);
                spriteSheets[14] = null;
                if (sprites != null) {
                    for (int i = 0; i < 6; i++) {
                        sprites[i] = null;
                    }
                    sprites = null;
                }
                spriteSheets[20] = null;
                spriteSheets[19] = null;
                spriteSheets[21] = null;
                spriteSheets[22] = null;
                spriteSheets[23] = null;
                spriteSheets[26] = null;
                spriteSheets[27] = null;
                spriteSheets[28] = null;
                spriteSheets[29] = null;
                planeOverlaySheet = null;
                boosterSheet = null;
                boosterFlame = null;
                spriteSheets[30] = null;
                splashEffect = null;
                crashEffectA = null;
                crashEffectB = null;
                spriteSheets[25] = null;
                spriteSheets[32] = null;
                spriteSheets[18] = null;
                System.gc();
                break;

            case 1:
                if (flightEnded) {
                    resetInputState();
                    newGoals = 0;
                    // Tab 4 clears five flags and any other tab clears four, so goalsMetThisRun needs at
                    // least that many entries.
                    int achievementTotal = (currentTab == 4 ? 5 : 4);
                    for (int achievementIndex = 0; achievementIndex < achievementTotal; achievementIndex++) {
                        goalsMetThisRun[achievementIndex] = false;
                    }
                }
                selectFont(2);
                lineHeight = rowHeight;
                break;

            case 2: {
                acquireSoundPlayer(32768);
                acquireSoundPlayer(8199);
                acquireSoundPlayer(8202);
                break;
            }

            case 3:
                selectResourceFiles("s", sheetChunkStarts);
                break;

            case 4:
                // Cases 4, 5 and 11 to 13 skip work that is already done. Cases 6 to 10, 14 and 15
                // always reload.
                if (spriteSheets[5] == null) {
                    ensureSheet(5);
                }
                break;

            case 5:
                if (spriteSheets[7] == null) {
                    ensureSheet(7);
                }
                break;

            case 6:
                ensureSheet(8);
                break;

            case 7:
                ensureSheet(9);
                ensureSheet(1);
                ensureSheet(2);
                ensureSheet(4);
                break;

            case 8:
                ensureSheet(10);
                break;

            case 9:
                ensureSheet(11);
                break;

            case 10:
                closeResourceFile();
                selectResourceFiles("i", imageChunkStarts);
                break;

            case 11:
                // This relies on case 4 having created sprites[5]. Running stage 11 first throws
                // NullPointerException. Cases 12 and 13 likewise rely on cases 5 and 9.
                if (spriteSheets[5].atlas == null) {
                    loadSpriteData(5, 5);
                }
                break;

            case 12:
                if (spriteSheets[7].atlas == null) {
                    loadSpriteData(7, 7);
                }
                break;

            case 13:
                if (spriteSheets[11].atlas == null) {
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
                closeResourceFile();
                break;

            case 16:
                // This needs sprites[11], which cases 9 and 13 provide.
                shopIntro = new Sprite(5, spriteSheets[11]);
                shopIntro.setPosition(screenWidth / 2, screenHeight - 30);
                break;

            default:
                break;
        }
        return advanceLoadStage();
    }

    /**
     * Parses a player's tile data only once, guarded by animations[playerId]. The results go into
     * the per-player tables so that selectFontWithSpacing can restore them without reloading. fontGlyphBytes,
     * fontLinkTargets, fontMetrics, fontGlyphSrc and fontFirstLinks must already be allocated past playerId,
     * and glyphChars must be set.
     */
    private static void loadFont(int playerId) {
        if (fontImageSets[playerId] != null)
            return;
        selectResourceFiles("fn", fontChunkStarts);
        // Each playerId owns two consecutive resources. The odd one (2 * playerId + 1) holds the
        // tile data and the next one holds the animation. For example, playerId 2 reads resources
        // 5 and 6.
        int resourceId = (playerId << 1) + 1;
        byte[] itemData = loadBytes(resourceId);
        byte first = itemData[0];
        byte second = itemData[1];
        spaceWidth = itemData[2];
        int headerPos;
        boolean hasLinkTable;
        // data starting with "FAC" has its header three bytes later and carries a link table
        if (first == 70 && second == 65 && spaceWidth == 67) {
            first = itemData[3];
            second = itemData[4];
            spaceWidth = itemData[5];
            headerPos = 6;
            hasLinkTable = true;
        } else {
            headerPos = 3;
            hasLinkTable = false;
        }
        defaultCharSpacing = itemData[headerPos++];
        baseline = second;
        rowHeight = first;
        entryCount = readUnsignedShort(itemData, headerPos);
        headerPos += 2;
        if (hasLinkTable) {
            // In the "FAC" layout n is 9 at this point (6 + 1 for defaultCharSpacing + 2 for entryCount), so
            // this fixed offset is the same as n.
            compositeGlyphCount = readUnsignedShort(itemData, 9);
            headerPos += 2;
        }
        dataEnd = readUnsignedShort(itemData, headerPos);
        headerPos += 2;
        // Every tile array is sized by glyphChars.length. Each slot or family id read from the data
        // must be below that length, or the store throws ArrayIndexOutOfBoundsException.
        int glyphCount = glyphChars.length;
        glyphWidths = new byte[glyphCount];
        glyphHeights = new byte[glyphCount];
        glyphSrcX = new byte[glyphCount];
        glyphSrcY = new byte[glyphCount];
        glyphTopOffsets = new byte[glyphCount];
        glyphFirstLink = new short[glyphCount];
        charSpacing = defaultCharSpacing;
        if (compositeGlyphCount > 0) {
            glyphLinkTargets = new short[compositeGlyphCount << 1];
            glyphLinkDx = new byte[compositeGlyphCount << 1];
            glyphLinkDy = new byte[compositeGlyphCount << 1];
        }

        fontGlyphBytes[playerId] = new byte[5][];
        fontLinkTargets[playerId] = new short[1][];
        fontMetrics[playerId] = new int[6];
        fontGlyphSrc[playerId] = new byte[2][];
        // Each plain entry is 7 bytes: a two-byte slot id followed by five single bytes. A
        // glyphFirstLink value of -1 marks an entry with no links.
        for (int i = 0; i < entryCount; i++) {
            int typeSlot = readUnsignedShort(itemData, headerPos);
            headerPos += 2;
            glyphWidths[typeSlot] = itemData[headerPos++];
            glyphHeights[typeSlot] = itemData[headerPos++];
            glyphSrcX[typeSlot] = itemData[headerPos++];
            glyphSrcY[typeSlot] = itemData[headerPos++];
            glyphTopOffsets[typeSlot] = itemData[headerPos++];
            glyphFirstLink[typeSlot] = -1;
        }
        short linkOffset = 0;
        // Each extra record is 13 bytes: a two-byte id, three bytes, then two links of 4 bytes
        // each. glyphFirstLink stores the index of the record's first link. For example, the third
        // record gets offset 4.
        for (int i = 0; i < compositeGlyphCount; i++) {
            int family = readUnsignedShort(itemData, headerPos);
            headerPos += 2;
            glyphWidths[family] = itemData[headerPos++];
            glyphHeights[family] = itemData[headerPos++];
            glyphTopOffsets[family] = itemData[headerPos++];
            glyphFirstLink[family] = linkOffset;
            for (int l = 0; l < 2; l++) {
                int targetId = readUnsignedShort(itemData, headerPos);
                headerPos += 2;
                glyphLinkTargets[linkOffset] = (short) targetId;
                glyphLinkDx[linkOffset] = itemData[headerPos++];
                glyphLinkDy[linkOffset] = itemData[headerPos++];
                linkOffset++;
            }
        }
        // Slots 0 and 1 are overwritten after parsing. Any data entry for them is replaced by
        // spaceWidth with no links.
        glyphWidths[0] = spaceWidth;
        glyphFirstLink[0] = -1;
        glyphWidths[1] = spaceWidth;
        glyphFirstLink[1] = -1;
        fontImages = new FrameSet();
        byte[] arrby = loadBytes((playerId << 1) + 1 + 1);
        fontImages.load(arrby, 0);
        fontImages.loadFrame(0);
        // The working arrays are stored by reference. selectFontWithSpacing later points the working fields
        // back at these same arrays.
        fontGlyphBytes[playerId][0] = glyphHeights;
        fontGlyphBytes[playerId][1] = glyphWidths;
        fontGlyphBytes[playerId][2] = glyphTopOffsets;
        fontGlyphBytes[playerId][3] = glyphLinkDx;
        fontGlyphBytes[playerId][4] = glyphLinkDy;
        fontLinkTargets[playerId][0] = glyphLinkTargets;
        fontGlyphSrc[playerId][0] = glyphSrcX;
        fontGlyphSrc[playerId][1] = glyphSrcY;
        fontFirstLinks[playerId] = glyphFirstLink;
        fontMetrics[playerId][0] = spaceWidth;
        fontMetrics[playerId][1] = defaultCharSpacing;
        fontMetrics[playerId][2] = rowHeight;
        fontMetrics[playerId][3] = baseline;
        fontMetrics[playerId][4] = compositeGlyphCount;
        fontMetrics[playerId][5] = dataEnd;
        fontImageSets[playerId] = fontImages;
        // currentFontId names the player whose tables sit in the working fields. selectFontWithSpacing skips the
        // reassignment when it matches.
        currentFontId = playerId;
        int count = glyphChars.length;
        maxLetterHeight = 0;
        maxLetterAscent = 0;
        maxCapitalHeight = 0;
        maxCapitalAscent = 0;
        // Only letters count here. Lower- and uppercase letters feed maxLetterHeight and maxLetterAscent, and
        // uppercase letters alone feed maxCapitalHeight and maxCapitalAscent. Widths and heights are signed bytes,
        // so stored values above 127 compare as negative.
        for (int j = 0; j < count; j++) {
            char charAti = glyphChars[j];
            boolean isLetter = charAti >= 'a' && charAti <= 'z' || isUpperCase(charAti);
            if (!isLetter) continue;
            if (glyphHeights[j] > maxLetterHeight) {
                maxLetterHeight = glyphHeights[j];
            }
            if (glyphTopOffsets[j] > maxLetterAscent) {
                maxLetterAscent = glyphTopOffsets[j];
            }
            if (!isUpperCase(glyphChars[j])) continue;
            if (glyphHeights[j] > maxCapitalHeight) {
                maxCapitalHeight = glyphHeights[j];
            }
            if (glyphTopOffsets[j] <= maxCapitalAscent) continue;
            maxCapitalAscent = glyphTopOffsets[j];
        }
        closeResourceFile();
        System.gc();
    }

    /**
     * loadFont(playerId) must already have run, or the restored fields are null. charSpacing
     * always takes scale, even when the cached player matches, which overrides the defaultCharSpacing that
     * loadFont set.
     */
    private static void selectFontWithSpacing(int playerId, int scale) {
        if (currentFontId != playerId) {
            glyphHeights = fontGlyphBytes[playerId][0];
            glyphWidths = fontGlyphBytes[playerId][1];
            glyphTopOffsets = fontGlyphBytes[playerId][2];
            glyphLinkDx = fontGlyphBytes[playerId][3];
            glyphLinkDy = fontGlyphBytes[playerId][4];
            glyphLinkTargets = fontLinkTargets[playerId][0];
            glyphSrcX = fontGlyphSrc[playerId][0];
            glyphSrcY = fontGlyphSrc[playerId][1];
            glyphFirstLink = fontFirstLinks[playerId];
            spaceWidth = (byte) fontMetrics[playerId][0];
            defaultCharSpacing = (byte) fontMetrics[playerId][1];
            rowHeight = fontMetrics[playerId][2];
            baseline = fontMetrics[playerId][3];
            compositeGlyphCount = fontMetrics[playerId][4];
            dataEnd = fontMetrics[playerId][5];
            fontImages = fontImageSets[playerId];
        }
        currentFontId = playerId;
        charSpacing = scale;
    }

    private static void drawScrollArrows(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (mapState(currentScene)) {
            case 0:
                if (visibleRowCount < itemCount) {
                    // arrowX is the centre of the area inside margins of screenWidth / 30. At
                    // width 240 the margin is 8 and the inner width 224, giving 120. In a
                    // non-compact landscape layout a quarter of the inner width is added, giving
                    // 176.
                    int arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                    if (!pauseMenuOpen && screenWidth > screenHeight) {
                        arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2
                                + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 / 2;
                    }
                    int upY = rowTopY;
                    // The up arrow shows once the list has scrolled. The down arrow shows while
                    // items remain below, so with itemCount 10, visibleRowCount 4 and menuScrollRows 6 it
                    // is hidden.
                    if (menuScrollRows > 0) {
                        spriteSheets[2].paintFrame(g, 5, arrowX, upY, 0);
                    }
                    int downY = rowBottomY + spriteSheets[2].frameHeights[6];
                    if (menuScrollRows + visibleRowCount < itemCount) {
                        spriteSheets[2].paintFrame(g, 6, arrowX, downY, 0);
                    }
                }
                break;
            case 1:
                // This compares by reference, so it matches only the same array object.
                if (currentMenuItems == sceneMenuItems[7]) {
                    int arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                    // For example, heights[6] = 10 and menuFontHeight = 5 give 25 + 10 + 10 = 45.
                    int upY = (60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2 + spriteSheets[2].frameHeights[6];
                    if (textScrollY > 0) {
                        spriteSheets[2].paintFrame(g, 5, arrowX, upY, 0);
                    }
                    int downY = screenHeight - 30;
                    if (textScrollY < textScrollMax) {
                        spriteSheets[2].paintFrame(g, 6, arrowX, downY, 0);
                    }
                    break;
                }
                if (textRowCount > visibleTextRows) {
                    int arrowX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                    int upY = (60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2 + spriteSheets[2].frameHeights[6];
                    if (textScrollRow > 0) {
                        spriteSheets[2].paintFrame(g, 5, arrowX, upY, 0);
                    }
                    int downY = screenHeight - 30;
                    // textScrollRow runs from 0 to textRowCount - visibleTextRows.
                    if (textScrollRow < textRowCount - visibleTextRows) {
                        spriteSheets[2].paintFrame(g, 6, arrowX, downY, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void drawBuyButton(Graphics g, int slotA) {
        if (slotA <= 0) return;
        selectFont(1);
        short[] labelCodes = getCodes(166);
        int textWidth = textWidth(labelCodes);
        // Frames i, i + 1 and i + 2 are the left cap, the tiled middle and the right cap.
        // bottomHit selects the second set.
        int capFrame = bottomHit ? 47 : 44;
        spriteSheets[8].paintFrame(g, capFrame, screenWidth / 2 - textWidth / 2, screenHeight, 0);
        spriteSheets[8].paintFrame(g, capFrame + 2, screenWidth / 2 + textWidth / 2, screenHeight, 0);
        // The clip stops the last middle tile from drawing past the right cap. The clip is reset
        // to the full screen at the end.
        g.setClip(screenWidth / 2 - textWidth / 2, screenHeight - spriteSheets[8].frameHeights[capFrame + 1], textWidth, spriteSheets[8].frameHeights[capFrame + 1]);
        int tileX = screenWidth / 2 - textWidth / 2;
        while (true) {
            // widths[i + 1] must be positive, or this loop never ends.
            if (tileX < screenWidth / 2 + textWidth / 2) {
                spriteSheets[8].paintFrame(g, capFrame + 1, tileX, screenHeight, 0);
                tileX += spriteSheets[8].frameWidths[capFrame + 1];
                continue;
            }
            break;
        }
        drawTextLine(g, 166, screenWidth / 2, screenHeight - spriteSheets[8].frameHeights[capFrame + 1] / 2, 3);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawUpgradeCost(Graphics g, int slotOffset, int slotA) {
        int slotB;
        // slotB is the sum of the absolute values from upgradeLevels up to and including slotA, and 0
        // when slotA lies before the start. For example, a row {3, -2, 5} with start 0 and slotA 1
        // gives 5.
        if (slotA >= upgradeLevels[slotOffset]) {
            int[] row = upgradePrices[slotOffset];
            slotB = 0;
            int i = upgradeLevels[slotOffset];
            while (i < row.length) {
                slotB += row[i] > 0 ? row[i] : -row[i];
                if (i == slotA) break;
                i++;
            }
        } else {
            slotB = 0;
        }
        int textWidth1 = spriteSheets[8].frameWidths[11] + spriteSheets[8].frameWidths[38] + 1;
        int rightNumberX = screenWidth / 3 - textWidth1;
        int leftNumberX = (screenWidth / 20 + screenWidth * 35 / 100 + 1) + spriteSheets[8].frameWidths[11];
        int textY = boardTopY;
        g.setColor(16777215);
        // This requires player 2 to be loaded already.
        selectFontWithSpacing(2, 0);
        short[] scoreCodes = encodeText("" + slotB);
        int clipHeight = spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37];
        int clipBottom = rightNumberX;
        drawWrappedCodes(g, scoreCodes, leftNumberX, textY, clipBottom, clipHeight, 40);
    }

    private static void drawBoosterNotice(Graphics g, int width, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        SpriteSheet sheet = spriteSheets[32];
        selectFontWithSpacing(2, 0);
        int titleH = sheet.frameHeights[12];
        int socialH = sheet.frameHeights[9];
        // The width counts four 1-pixel gaps, matching the offsets added while drawing, so the
        // whole block is centred.
        int contentW = textWidth(getCodes(124)) + 1 + sheet.frameWidths[9] + sheet.frameWidths[10] + 2 + sheet.frameWidths[12] + 1 + textWidth(getCodes(125));
        // ">>" binds looser than "-", so the difference is halved. A negative difference starts
        // the block left of x.
        int offset = (x + (width - contentW >> 1));
        drawTextLine(g, 124, offset, (y + (titleH - lineHeight >> 1)), 0);
        offset += textWidth(getCodes(124)) + 1;
        sheet.paintFrame(g, 9, offset, y + (titleH - socialH >> 1), 0);
        offset += sheet.frameWidths[9] + 1;
        sheet.paintFrame(g, 12, offset, y, 0);
        offset += sheet.frameWidths[12] + 1;
        sheet.paintFrame(g, 10, offset, y + (titleH - socialH >> 1), 0);
        drawTextLine(g, 125, offset + (sheet.frameWidths[10] + 1), y + (titleH - lineHeight >> 1), 0);
        offset = y + titleH;
        int count = wrappedLineCount(126, width);
        drawTextById(g, 126, x, offset, width, count * lineHeight, 0, 1);
        offset += count * lineHeight;
        int w1 = textWidth(getCodes(128));
        int w2 = textWidth(getCodes(129));
        int timesW = sheet.frameWidths[3];
        int vsW = sheet.frameWidths[4];
        int starsH = sheet.frameHeights[4];
        drawTextLine(g, 128, x + (width / 2 - w1 >> 1), offset + starsH, 0);
        drawTextLine(g, 129, x + width / 2 + (width / 2 - w2 >> 1), offset + starsH, 0);
        sheet.paintFrame(g, 3, x + (width / 2 - timesW >> 1), offset, 0);
        sheet.paintFrame(g, 4, x + width / 2 + (width / 2 - vsW >> 1), offset, 0);
        offset += (starsH + lineHeight);
        drawTextById(g, 130, x, offset, width, width - (offset - y), 0, 1);
    }

    private static void drawTextPage(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int rowH = rowHeight;
        int rows = textScrollRow;
        // A value of -100 marks a row with nothing to draw.
        if (wrappedLineRefs[rows][0] != -100) {
            drawTextById(g, wrappedLineRefs[rows][0], x, y, w, h * rowH, wrappedLineRefs[rows][1], itemTextAnchor);
        }
    }

    private static void drawUpgradeStepRow(Graphics g, int labelFrame, int markFrame, int slotOffset, int slotA, int slotB) {
        int labelX = screenWidth / 20 + 1;
        SpriteSheet sheet = spriteSheets[8];
        sheet.paintFrame(g, labelFrame, labelX, slotOffset, 0);
        int big2 = sheet.frameWidths[15];
        // big1 is 1.25 times widths[15], so 16 gives 20. The remaining width is split into 10
        // columns, and x starts half a gap into the first one.
        int big1 = big2 + (big2 >> 2);
        int gap = (screenWidth - screenWidth / 20 - screenWidth / 20 - big1) / 10;
        int x = big1 + screenWidth / 20 + (gap >> 1);
        int[] nums = upgradePrices[slotA];
        int selectedX = 0;
        int ix = 0;
        // Exactly 10 cells are drawn, so the upgradePrices row needs at least 10 entries.
        while (ix < 10) {
            if (nums[ix] == 0) {
                sheet.paintFrame(g, markFrame, x, slotOffset, 0);
            } else if (nums[ix] != 0) {
                sheet.paintFrame(g, 3, x, slotOffset, 0);
                if (nums[ix] > 0) {
                    sheet.paintFrame(g, 9, x, slotOffset, 0);
                }
            }
            if (ix == slotB) {
                drawUpgradeCost(g, slotA, slotB);
                drawBuyButton(g, nums[slotB]);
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
                    sheet.paintFrame(g, markFrame - 5 + 39, selectedX, slotOffset, 0);
                } else {
                    sheet.paintFrame(g, markFrame, selectedX, slotOffset, 0);
                    sheet.paintFrame(g, 4, selectedX, slotOffset, 0);
                }
            } else if (nums[slotB] != 0) {
                if (cellHit) {
                    sheet.paintFrame(g, 43, selectedX, slotOffset, 0);
                } else {
                    sheet.paintFrame(g, 3, selectedX, slotOffset, 0);
                    sheet.paintFrame(g, 4, selectedX, slotOffset, 0);
                }
                if (nums[slotB] > 0) {
                    sheet.paintFrame(g, 9, selectedX, slotOffset, 0);
                }
            }
        }
    }

    /**
     * Steps soundOption through 0 to 2 with wrap-around in both directions, then applies the choice.
     */
    private static void cycleMenuIndex(boolean forward) {
        if (forward) {
            soundOption++;
            if (soundOption > 2) {
                soundOption = 0;
            }
        } else {
            soundOption--;
            if (soundOption < 0) {
                soundOption = 2;
            }
        }
        applyMenuChoice();
        saveSettings();
    }
	
	/**
	 * Tests the key mask that matches the current key layout.
	 */
	private static boolean testBits(long portraitBits, long landscapeBits) {
		return screenOrientation == 1 ? ((inputBits & landscapeBits) != 0) : ((inputBits & portraitBits) != 0);
	}
	
	private static short[] getLabelCodes(int id) {
		String xml = "";

		switch (id) {
			case 0: return getCodes(136);
			case 1: xml = getString(77); break;
			case 2: xml = getString(77); break;
			case 3: xml = getString(77); break;
			case 4: xml = getString(77); break;
			case 5: xml = getString(77); break;
			case 6: xml = getString(153); break;
			case 7: xml = getString(154); break;
			
			// Show the MIDlet version, and the Internal-Version if it exists
			case 8:
				xml = "";

				try {
					xml = app.getAppProperty("MIDlet-Version").trim();
				} catch (Exception ex) {}

				String buildNum = null;
				boolean buildNumExists = false;

				try {
					buildNum = app.getAppProperty("Internal-Version").trim();
					buildNumExists = true;
				} catch (Exception ex) {}

				// buildNum is non-null whenever buildNumExists is true.
				if (buildNumExists == true && buildNum.length() > 0) {
					xml = xml + ", " + buildNum;
				}

				break;
			case 10: xml=getString(77);break;
			case 11: xml=getString(77);break;
			case 12: xml=getString(77);break;
			case 13: xml = getString(155);break;
			case 14: xml = getString(77);break;
			case 15: xml = "";break;
			case 16: xml = getString(42);break;
			default: xml = "";
		}

		return encodeText(xml);
	}

	/**
	 * Computes the bottom y of the content area for the current scene.
	 */		
	private static int listAreaHeight() {
		// (60 - h) / 2 is a vertical margin. With h = 20 that is 20. Compact layouts and landscape
		// scenes where mapState is 0 drop the footer sprites from the sum.
		// They are read only otherwise: a flight frees them (sheets 5 and 7), and its menus
		// (pause, options, help) are compact.
		int offset_x;

		if (pauseMenuOpen || (screenWidth > screenHeight && mapState(currentScene) == 0)) {
			offset_x = (screenHeight - (60 - spriteSheets[2].frameHeights[6]) / 2 - 30);
		} else {
			offset_x = (screenHeight - ((60 - spriteSheets[2].frameHeights[6]) / 2 + spriteSheets[7].frameHeights[0]) - spriteSheets[5].frameHeights[1]) - 30;
		}

		// A nonzero last grid entry for this scene reserves 30 more pixels.
		return (sceneMenuActions[currentScene][currentMenuItems.length-1] != 0) ? offset_x - 30 : offset_x;
	}

	private static int acquireSoundPlayer(int trackId) {
		// audioPaused is raised before syncState so that pauseGame, which spins on audioPaused,
		// cannot release the players while a slot is being chosen or loaded.
		audioPaused = true;
		syncState();

		int slot;

		if (playersReleased) {
			audioPaused = false;
			slot = -1;
		} else {
			// Bits 13 and 14 of the id pick the path. 8195 (0x2003) gives 1 and 32769 (0x8001)
			// gives 0, so both load a player; a value of 2 or 3 returns 0 and loads nothing.
			if (((trackId >> 13) & 0x3) < 2) {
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
					else if (players[i].getState() != Player.STARTED && i != currentTrack) {
						if (slotSoundIds[i] == trackId) {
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
					audioPaused = false;
					return i;
				}

				// An empty slot is preferred; an idle loaded one is cleared only when all 12 slots
				// are occupied.
				if(newSlot_0 >= 0)
					slot = newSlot_0;
				else
					clearSlot(slot);

				// Load the requested sound into the chosen slot
				slotSoundIds[slot] = trackId;
				loadPlayer(slot);

				// A negative code left in the slot after loading makes the call return -1.
				if(slotSoundIds[slot] < 0) {
					slot = -1;
				}

				audioPaused = false;
				return slot;
			}

			audioPaused = false;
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
		lastPointerEvent = 0;
	}

	private static void selectFont(int panel) {
		selectFontWithSpacing(panel, fontMetrics[panel][1]);
	}

	private static void queueSound(int requestId, int requestRepeat) {
		syncState();

		if(playersReleased) {
			// While the players are released, only ids with bit 0x8000 are kept for later; any
			// other request is dropped.
			if((requestId & 0x8000) != 0) {
				deferredMusicId = requestId;
				pendingRepeat = requestRepeat;
			}
		} else {
			// Spins until the previous request has been taken and queuedSoundId is back to -1, so a
			// request still waiting is never overwritten.
			while(queuedSoundId >= 0) {
				try {
					Thread.sleep(1);
				} catch(Exception ex) {
				}
			}

			queuedSoundId = requestId;
			queuedRepeat = requestRepeat;
		}
	}


	/**
	 * Draws the heading of the current layout and the text or table below it.
	 */		
	private static void drawTextScreen(Graphics g) {
		int score, maxScore = 0, coinsY;

		g.setClip(0, 0, screenWidth, screenHeight);

		score =
			(60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight;

		selectFont(0);
		fontImages.loadFrame(1);
		drawTextLine(g, selectedItem, screenWidth / 2, score, 3);

		selectFont(1);
		fontImages.loadFrame(0);

		int offset_x = (60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2;
		int offset_y;

		if (currentMenuItems != sceneMenuItems[7])
		{
			offset_y = visibleTextRows * textFontHeight;

			if (currentMenuItems == sceneMenuItems[7])
			{
				if (textScrollMax > 0)
					offset_x += spriteSheets[2].frameHeights[6];
			}
			else if (textRowCount > visibleTextRows)
				offset_x += spriteSheets[2].frameHeights[6];

			coinsY = screenHeight - ((60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2) - 30;

			if (textRowCount > visibleTextRows)
				coinsY -= spriteSheets[2].frameHeights[6] * 2;

			// Centres a block of visibleTextRows rows of textFontHeight pixels between the top offset and
			// coinsY.
			offset_y = offset_x + (coinsY - offset_y) / 2;
		}
		else
		{
			maxScore = (60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2;
			offset_y = screenHeight - ((60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2) - 30;

			if (textScrollMax > 0)
			{
				offset_y -= (spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2) * 2;
				maxScore += spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2;
			}

			// Centres textViewHeight pixels of scrolling text between maxScore and the bottom limit.
			offset_y = maxScore + (offset_y - textViewHeight) / 2;
		}

		if (currentMenuItems == sceneMenuItems[7])
		{
			int offset_y_2 = screenWidth / 30;
			int nextX = textScrollY;

			short[] wordCodes = null;

			int index = 0, word = -1;

			// Skip the entries scrolled above the visible area
			for (; (index < lineCount && lineBottoms[index] < nextX); index++)
				;

			// Draws only entries whose end lies within textViewHeight of the scroll position; entries
			// past the visible height end the loop.
			for (; (index < lineCount && lineTops[index] - nextX < textViewHeight); index++) {

				g.setClip(offset_y_2, offset_y, textWrapWidth, textViewHeight);

				// If drawing a sprite
				if (lineStarts[index] == -1)
					helpIconSheet.paintFrame(g, lineEnds[index], offset_y_2 + lineIndents[index], lineBottoms[index] + offset_y - nextX, 0);

				else
				{
					// If a new string needs to be set up
					if (word != lineTextIds[index])
					{
						word = lineTextIds[index];
						wordCodes = getCodes(word);
					}

					drawGlyphRange(g, wordCodes, offset_y_2 + lineIndents[index], lineBottoms[index] + offset_y - nextX, lineStarts[index], lineEnds[index], 36);
				}
			}
		}
		else
		{
			drawTextPage(g, screenWidth / 30, offset_y, ((screenWidth - screenWidth / 30) - screenWidth / 30), visibleTextRows);
		}

	}

	/**
	 * Fills a box and draws its border with frames from sprite set 1.
	 */	
	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int right = x + w;
		int bottom = y + h;

		g.setColor(0x3A785E);
		g.fillRect(x, y, w, h);

		SpriteSheet sprite = spriteSheets[1];

		// Corners, then the edges.
		sprite.paintFrame(g, 8, x, y, 0);
		sprite.paintFrame(g, 9, right, y, 0);
		sprite.paintFrame(g, 13, x, bottom, 0);
		sprite.paintFrame(g, 14, right, bottom, 0);

		// Each edge is clipped to the box span so the last repeated tile cannot spill past the
		// corner. The top and left edges sit outside the box, above y and left of x.
		g.setClip(x, y - sprite.frameHeights[10], w, sprite.frameHeights[10]);

		for (int xOffset = x; xOffset < right; xOffset += sprite.frameWidths[10])
			sprite.paintFrame(g, 10, xOffset, y, 0);

		g.setClip(x, bottom, w, sprite.frameHeights[15]);

		for (int xOffset = x; xOffset < right; xOffset += sprite.frameWidths[15])
			sprite.paintFrame(g, 15, xOffset, bottom, 0);

		g.setClip(x - sprite.frameWidths[11], y, sprite.frameWidths[11], h);

		for (int yOffset = y; yOffset < bottom; yOffset += sprite.frameHeights[11])
			sprite.paintFrame(g, 11, x, yOffset, 0);

		g.setClip(right, y, sprite.frameWidths[12], h);

		for (int yOffset = y; yOffset < bottom; yOffset += sprite.frameHeights[12])
			sprite.paintFrame(g, 12, right, yOffset, 0);
	}

	/**
	 * Draws the three selection slots of a menu row
	 */		
	private static void drawUpgradeChoiceRow(Graphics g, int fallback, int currentLevel, int lineCount, int currentStage, int selIndex) {
		SpriteSheet sprite = spriteSheets[8];
		int offset = currentLevel;

		// The width less a 1/20 margin on each side, split three ways. At 240 wide: (240 - 12 -
		// 12) / 3 = 72, and the first slot centre is 12 + 36 = 48.
		int slotW = (((screenWidth) - screenWidth / 20) - screenWidth / 20) / 3;
		int y_offset = screenWidth / 20 + slotW / 2;
		int[] choices = upgradePrices[currentStage];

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

				drawUpgradeCost(g, currentStage, selIndex);
				drawBuyButton(g, choices[selIndex]);

			}

			y_offset += slotW;
		}
	}

	/**
	 * Runs one loading step chosen by nextStage per call; unlisted values do nothing. The result
	 * of advanceLoadStage is returned.
	 */
	private static boolean applyStage() {
		switch(nextStage) {
			case 0:
				stopAllSounds();
				releaseAllPlayers();
				spriteSheets[5] = null;
				spriteSheets[7] = null;
				spriteSheets[8] = null;
				spriteSheets[10] = null;
				shopIntro = null;
				spriteSheets[11] = null;
				selectFont(1);
				fontImages.frames[1] = null;
				layoutVariant = 0;
				System.gc();
				break;
			case 1:
				acquireSoundPlayer(32769);
				acquireSoundPlayer(32770);
				acquireSoundPlayer(8195);
				acquireSoundPlayer(8196);
				acquireSoundPlayer(8197);
				acquireSoundPlayer(8198);
				acquireSoundPlayer(8200);
				acquireSoundPlayer(8201);
			
				loadFont(4);
				loadFont(3);
				selectFont(3);
				selectResourceFiles("s", sheetChunkStarts);
				break;
			case 2:
				ensureSheet(13);
				break;
			case 3:
				ensureSheet(14);
				break;
			case 4:
				if (upgradeLevels[3] > 0)
					ensureSheet(upgradeLevels[3] + 15 - 1);
				
				ensureSheet(23 + 1);
				ensureSheet(23 + 2);
				break;
			case 5:
				ensureSheet(18);
				break;
			case 6:
				ensureSheet(19);
				break;
			case 7:
				ensureSheet(20);
				break;
			case 8:
				if (upgradeLevels[3] > 0)
					ensureSheet(20 + upgradeLevels[3]);
				break;
			case 9:
				if (upgradeLevels[4] > 0)
				{
					ensureSheet(25 + upgradeLevels[4]);
					ensureSheet(29);
				}
				break;
			case 10:
				ensureSheet(30);

				for (int u = 0; u < 3; u++)
				{
					if (pendingPopups[u])
					{
						ensureSheet(32);
						break;
					}
				}
				break;
			case 11:
				closeResourceFile();
				selectResourceFiles("i", imageChunkStarts);
				break;
			case 12:
				loadSpriteData(13, 13);
				break;
			case 13:
				if (upgradeLevels[3] > 0)
				{
					loadSpriteData(upgradeLevels[3] + 20, upgradeLevels[3] + 20);
					planeOverlaySheet = spriteSheets[upgradeLevels[3] + 20];
				}
				else
					planeOverlaySheet = null;
				break;
			case 14:
				if (upgradeLevels[4] > 0)
				{
					loadSpriteData(upgradeLevels[4] + 25, upgradeLevels[4] + 25);
					boosterSheet = spriteSheets[upgradeLevels[4] + 25];
				}
				else
					boosterSheet = null;
				break; 
			case 15:
				if (upgradeLevels[4] > 0)
					loadSpriteData(29, 29);
				else
					boosterFlame = null;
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
					if (pendingPopups[u])
					{
						loadSpriteData(31 + 1, 31 + 1);
						break;
					}
				}
				break;
			case 19:
				if (upgradeLevels[3] > 0)
					loadSpriteData(upgradeLevels[3] + 15 - 1, upgradeLevels[3] + 15 - 1);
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
				closeResourceFile();
				break;
			case 23:
			{
				waterStrip = new Sprite(2, spriteSheets[3]);
				
				if (screenWidth < screenHeight)
					curtainWidth = screenHeight;
				else
					curtainWidth = screenWidth;

				curtainWidth *= 5;

				// Randomly scatter tiles over the grid, densest at both ends
				scatteredTiles = new byte[screenHeight/spriteSheets[24].frameWidths[2]][curtainWidth/spriteSheets[24].frameWidths[2]];

				for (int xOffset = 0; xOffset < curtainWidth/spriteSheets[24].frameWidths[2]; xOffset++)
				{
					for (int yOffset = 0; yOffset < screenHeight/spriteSheets[24].frameWidths[2]; yOffset++)
					{
						if (xOffset <= (curtainWidth/spriteSheets[24].frameWidths[2]) / 2)
						{
							// Cells with xOffset + yOffset up to the row count are always left
							// empty in the left half.
							if ((xOffset + yOffset) < (screenHeight/spriteSheets[24].frameWidths[2]) + 1) {
								continue;
							}
							else if (((random.nextInt() & 0x7fffffff) % (((curtainWidth/spriteSheets[24].frameWidths[2]) / 2) - xOffset + 1)) + 0 != 0) {
								continue;
							}
							else if (yOffset == 0 || xOffset == 0 || scatteredTiles[yOffset][xOffset-1] != 0 || scatteredTiles[yOffset-1][xOffset] != 0 || scatteredTiles[yOffset-1][xOffset-1] != 0) {
								continue;
							}

							scatteredTiles[yOffset][xOffset] = (byte)(((random.nextInt() & 0x7fffffff) % 3) + 1);
						}
						else
						{
							// Mirrors the left half: 1 in (xOffset - half + 1), thinning toward
							// the last column.
							if (((random.nextInt() & 0x7fffffff) % (xOffset - (curtainWidth/spriteSheets[24].frameWidths[2]) / 2 + 1)) + 0 != 0) {
								continue;
							}
							else if(yOffset == 0 || xOffset == 0 || scatteredTiles[yOffset][xOffset-1] != 0 || scatteredTiles[yOffset-1][xOffset] != 0 || scatteredTiles[yOffset-1][xOffset-1] != 0) {
								continue;
							}

							scatteredTiles[yOffset][xOffset] = (byte)(((random.nextInt() & 0x7fffffff) % 3) + 1);
						}
					}
				}

				break;
			}

			case 24:
			{
				sprites = new Sprite[6];

				for (int i = 0; i < sprites.length; i++) 
				{
					sprites[i] = new Sprite(0, spriteSheets[14]);
				}

				break;
			}
			case 25:
				plane = new Sprite(1, spriteSheets[13]);
				break;
			case 26: 
				boosterFlame = new Sprite(8, spriteSheets[29]);

				splashEffect = new Sprite(7, spriteSheets[30]);
				// The effects start at x = -1000, well off screen, until they are positioned.
				splashEffect.setPosition(-1000, 0);

				crashEffectA = new Sprite(7, spriteSheets[30]);
				crashEffectA.setPosition(-1000, 0);

				crashEffectB = new Sprite(7, spriteSheets[30]);
				crashEffectB.setPosition(-1000, 0);
				break;
			case 39: initLevel(); break;
			default: break;
		}

		return advanceLoadStage();
	}

	/**
	 * Returns airTime clamped to the range 10 to 30.
	 */	
	private static int clampFrameD()
	{
		return airTime <= 10 ? 10 : airTime <= 30 ? airTime : 30;
	}


	private static int sine(int degrees) {
		int result = 0;

		// trig range has 360 divs
		degrees %= 360;

		if(degrees < 0)
			degrees += 360;

		// the table covers one of the 4 quadrants
		if(degrees < 90)
			result = cosineTable[degrees / 2];
		else if(degrees < 180) {
			// use second quadrant values
			degrees = 90 - (degrees - 90);
			result = -cosineTable[degrees / 2];
		} else if(degrees < 270) {
			// use third quadrant values
			degrees -= 180;
			result = -cosineTable[degrees / 2];
		} else {
			// use fourth quadrant values
			degrees = 90 - (degrees - 270);
			result = cosineTable[degrees / 2];
		}

		return result;
	}

	
	/**
	 * Releases the sound players and remembers what was playing.
	 */
	public static void pauseGame() {
		resetInputState();

		tapConfirmTimer = -1;
		
		// Bit 2 of runFlags is set at once, so the release runs only once until that bit is
		// cleared elsewhere.
		if ((runFlags & 4) == 4 && textPackLoaded && (runFlags & 1) == 1 && (runFlags & 2) != 2 && (runFlags & 8) != 8) {
			runFlags |= 2;

			// Wait until no sound slot is being looked up or loaded.
			while (audioPaused) {
				try {
					Thread.sleep(1);
				}

				catch (Exception ex) {
				}
			}

			syncState();

			if (!playersReleased) {
				playersReleased = true;

				lockLoop();

				queuedSoundId = -1;

				if (currentTrack >= 0) {
					savedPlaysLeft = slotPlaysLeft[currentTrack];

					// Stores the active slot's level one lower, never below 0, together with its
					// sound id.
					if (savedPlaysLeft > 0)
						savedPlaysLeft--;

					pausedMusicId = slotSoundIds[currentTrack];
				}

				for (int i = 0; i < 12; i++) {
					closePlayer(i);
				}
			}
		}
	}

	private static void unloadFont(int idx) {
		fontGlyphBytes[idx] = null;
		fontLinkTargets[idx] = null;
		fontGlyphSrc[idx] = null;
		fontMetrics[idx] = null;
		fontFirstLinks[idx] = null;
		fontImageSets[idx] = null;

		System.gc();

		// If this group is the cached one
		if (currentFontId == idx) {
			glyphWidths = null;
			glyphHeights = null;
			glyphTopOffsets = null;
			glyphSrcX = null;
			glyphSrcY = null;
			glyphFirstLink = null;
			glyphLinkTargets = null;
			glyphLinkDx = null;
			glyphLinkDy = null;
			fontImages = null;
		}
		System.gc();
	}

	private static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// 0 for portrait, 1 for landscape or square.
		if (screenWidth - screenHeight < 0) {
			screenOrientation = 0;
		} else {
			screenOrientation = 1;
		}
		// Layout values are refreshed before the screen-specific sprites below are repositioned
		// from them.
		GameCanvas.computeLimits();

		if (shopIntro != null) {
			shopIntro.setPosition((screenWidth / 2), (screenHeight - 30));
		}

		if (finaleMarker != null) {
			finaleMarker.setPosition(screenWidth, (screenHeight / 2));
		}

		if (dialog != null) {
			dialog = null;
		}
		switch (gameState) {
		case 10:
		case 20:
		case 40:
			if (introAnimation != null) {
				introAnimation.setPosition((screenWidth >> 1),
						(screenHeight >> 1));
			}
			break;
		case 50:
			if (introAnimation != null) {
				introAnimation.setPosition((screenWidth >> 1),
						(screenHeight >> 1));
			}
			GameCanvas.layoutItems();

			if (pauseMenuOpen || mapState(currentScene) == 8
					|| mapState(currentScene) == 6
					|| mapState(currentScene) == 7) {
				GameCanvas.updateCamera();
			} else {
				if (mapState(currentScene) == 4) {
					shopRow = 0;
					itemIndex = 0;
				}
			}
			break;
		case 60:
			GameCanvas.updateCamera();
			break;
		case 65:
			GameCanvas.layoutFlightButtons();
			GameCanvas.updateCamera();
			if (flightPhase > 0) {
				GameCanvas.openPauseMenu();
			}
			break;
		case 75:
			GameCanvas.updateCamera();
			break;
		default:
			break;
		}
		// Any value not above 0 stops the selected-row blink in drawItemList.
		tapConfirmTimer = -1;
	}

	private static void drawItemList(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		GameCanvas.selectFont(0);

		// screenWidth / 30 is the side margin used throughout. With itemTextAnchor 1, itemTextX is the
		// centre of the content area, or of its right half in landscape. Example: width 320 gives
		// margin 10, content 300, itemTextX 10 + 150 + 75 = 235.
		if (sceneMenuItems[currentScene].length > 3) {
			if (itemTextAnchor == 4) {
				itemTextX = screenWidth / 30;
			} else {
				if (itemTextAnchor == 1) {
					if (screenWidth > screenHeight && !pauseMenuOpen) {
						itemTextX = screenWidth / 30
								+ (screenWidth - screenWidth / 30 - screenWidth / 30) / 2
								+ ((screenWidth - screenWidth / 30 - screenWidth / 30) / 2 >> 1);
					} else {
						itemTextX = screenWidth / 30
								+ (screenWidth - screenWidth / 30 - screenWidth / 30 >> 1);
					}
				}
			}
			int j = GameCanvas.currentMenuItems[0];
			// menuFontHeight cancels out, so rows are always 60 apart. This is the block height less
			// the trailing gap. Example: 3 columns with menuFontHeight 40 give 180 - 20 = 160.
			int k = visibleRowCount * (menuFontHeight + (60 - menuFontHeight)) - (60 - menuFontHeight);

			int i = GameCanvas.listAreaHeight();

			if (itemCount > pageSize) {
				if (GameCanvas.sceneMenuActions[currentScene][currentMenuItems.length - 1] != 0) {
					i += 30;
				}
			}

			// Top of the header area
			int headerTop;
			if (!pauseMenuOpen) {
				headerTop = j != 77
						? (60 - spriteSheets[2].frameHeights[6]) / 2 + spriteSheets[7].frameHeights[0]
								+ spriteSheets[5].frameHeights[1] - spriteSheets[5].frameHeights[1]
						: (60 - spriteSheets[2].frameHeights[6]) / 2 + spriteSheets[7].frameHeights[0]
								+ spriteSheets[5].frameHeights[1];
				if (screenWidth > screenHeight) {
					headerTop = (60 - spriteSheets[2].frameHeights[6]) / 2;
				}
			} else {
				headerTop = (60 - spriteSheets[2].frameHeights[6]) / 2;
			}
			headerTextY = headerTop;

			// When items[0] is 77, no header sprite is drawn and headerTextHeight is zeroed.
			if (j != 77) {
				if (!pauseMenuOpen) {
					if (screenWidth > screenHeight) {
						headerTextY += (i - (itemCount > pageSize
								? j == 77 && screenWidth <= screenHeight && (j != 77 || !pauseMenuOpen)
								? spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2
								: (spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2) * 2 : 0) - k
								- headerTextHeight) / 2 / 2;
					} else {
						headerTextY += (spriteSheets[5].frameHeights[1] + i - (itemCount > pageSize
								? j == 77 && screenWidth <= screenHeight && (j != 77 || !pauseMenuOpen)
								? spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2
								: (spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2) * 2 : 0) - k
								- headerTextHeight) / 2 / 2;
					}
				} else {
					headerTextY += (i - (itemCount > pageSize
							? j == 77 && screenWidth <= screenHeight && (j != 77 || !pauseMenuOpen)
							? spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2
							: (spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2) * 2 : 0) - k
							- headerTextHeight) / 2 / 2;
				}
			} else {
				headerTextHeight = 0;
			}

			if (j != 77) {
				GameCanvas.selectFont(0);
				GameCanvas.fontImages.loadFrame(0);

				if (screenWidth > screenHeight && !pauseMenuOpen) {
					int left = screenWidth / 30;
					drawTextById(graphics, j,
							(screenWidth - screenWidth / 30 - screenWidth / 30) / 2 + left,
							headerTextY,
							(screenWidth - screenWidth / 30 - screenWidth / 30) / 2,
							screenHeight, 0, 17);
				} else {
					drawTextById(graphics, j, screenWidth / 30, headerTextY,
							screenWidth - screenWidth / 30 - screenWidth / 30,
							screenHeight, 0, 17);
				}
			}

			int y;
			if (!pauseMenuOpen && screenWidth <= screenHeight) {
				y = headerTextY + headerTextHeight
						+ ((j != 77 ? spriteSheets[5].frameHeights[1] : (short) 0) + i
								- (itemCount > pageSize && j == 77
										? spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2 : 0)
								- k - (headerTextY - headerTop) - headerTextHeight) / 2;
			} else {
				y = headerTextY + headerTextHeight + (i - k - (headerTextY - headerTop) - headerTextHeight) / 2;
			}

			GameCanvas.rowTopY = y - (60 - menuFontHeight) / 2
					- (60 - spriteSheets[2].frameHeights[6]) / 2;

			GameCanvas.computeScroll();

			// Draw items
			i = GameCanvas.scrollPos;
			k = 0;
			// The last two entries are never drawn as rows. Entries with bit 0x1000 set are hidden
			// and do not count toward pageSize.
			for (; i < GameCanvas.currentMenuItems.length - 2 && k < pageSize; i++) {
				if ((GameCanvas.currentMenuItems[i] & 0x1000) == 0) {
					k = (byte) (k + 1);

					j = GameCanvas.itemTextX;
					if (i == GameCanvas.cursorIndex) {
						GameCanvas.fontImages.loadFrame(1);
						// With tapConfirmTimer above 0, the highlight alternates with its parity and so
						// blinks while the countdown runs.
						if (GameCanvas.tapConfirmTimer > 0) {
							// Blink the selected row
							if (GameCanvas.tapConfirmTimer % 2 == 0) {
								GameCanvas.drawFrame(graphics, y, false);
							} else {
								GameCanvas.drawFrame(graphics, y, true);
							}
						} else if (GameCanvas.lastPointerEvent != 1 && GameCanvas.lastPointerEvent != 2
								|| GameCanvas.pressedIndex != GameCanvas.cursorIndex) {
							GameCanvas.fontImages.loadFrame(0);
							GameCanvas.drawFrame(graphics, y, false);
						} else {
							GameCanvas.fontImages.loadFrame(1);
							GameCanvas.drawFrame(graphics, y, true);
						}
					} else {
						GameCanvas.fontImages.loadFrame(0);
						GameCanvas.drawFrame(graphics, y, false);
					}

					if (GameCanvas.currentMenuItems[i] == 25) {
						drawText(graphics, new StringBuffer()
								.append(getString(GameCanvas.currentMenuItems[i]))
								.append(": ").append(
										getString(GameCanvas.soundValueTextId)).
								toString(), j, y, itemTextAnchor);

						if (i == GameCanvas.cursorIndex) {
							GameCanvas.drawValueArrows(graphics, y);
						}
					} else if (GameCanvas.currentMenuItems[i] == 26) {
						drawText(graphics,
								new StringBuffer().append(
										getString(GameCanvas.currentMenuItems[i])).append(
										": ").append(
										getString(GameCanvas.audioPlaying ? 46 : 47)).
								toString(), j, y, itemTextAnchor);
						if (i == GameCanvas.cursorIndex) {
							GameCanvas.drawValueArrows(graphics, y);
						}
					} else if (currentScene == 0
							&& GameCanvas.currentMenuItems[i] == 77) {
						// Reads languageIds[i - 1], so this row cannot be the first entry.
						drawGlyphs(graphics,
								GameCanvas.languageNameCodes[GameCanvas.languageIds[i - 1]], j, y,
								itemTextAnchor);
					} else {
						drawTextLine(graphics, GameCanvas.currentMenuItems[i], j, y, itemTextAnchor);
					}
					y += menuFontHeight + (60 - menuFontHeight);
				}
			}
			// Bottom edge of the last drawn row.
			GameCanvas.rowBottomY = y - (60 - menuFontHeight) / 2
					+ (60 - spriteSheets[2].frameHeights[6]) / 2;
		}
	}

	private static void drawInfoPanel(Graphics graphics, int width, int height, int x, int y) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		SpriteSheet sprite = spriteSheets[32];

		int rows;
		// Landscape reserves two text lines for the top section and portrait three. The icon frame
		// is used instead if it is taller.
		if (screenWidth > screenHeight) {
			rows = 2;
		} else
			rows = 3;

		short iconWidth = sprite.frameWidths[5];
		// Text drawing offset
		int textX = x + iconWidth + 5;
		int textWidth = width - (iconWidth + 5);

		selectFontWithSpacing(2, 0);

		int topHeight = rows * lineHeight;
		if (sprite.frameHeights[2] >= topHeight) {
			topHeight = sprite.frameHeights[2];
		}
		int middleHeight = (sprite.frameHeights[8] >= lineHeight ? sprite.frameHeights[8] : lineHeight) + lineHeight * 2;
		// The bottom section takes what is left, so it shrinks, even below zero, when height is
		// small.
		int bottomHeight = height - topHeight - middleHeight;

		short frameHeight = sprite.frameHeights[6];
		sprite.paintFrame(graphics, 6, x + (iconWidth - sprite.frameWidths[6] >> 1),
				y + (topHeight - frameHeight >> 1), 0);
		frameHeight = sprite.frameHeights[2];
		sprite.paintFrame(graphics, 2, x + (iconWidth - sprite.frameWidths[2] >> 1),
				y + topHeight + (middleHeight - frameHeight >> 1), 0);
		frameHeight = sprite.frameHeights[5];
		sprite.paintFrame(graphics, 5, x + (iconWidth - sprite.frameWidths[5] >> 1),
				topHeight + middleHeight + y + (bottomHeight - frameHeight >> 1), 0);

		int textHeight = wrappedLineCount(117, textWidth) * lineHeight;
		drawTextById(graphics, 117, textX, y + (topHeight - textHeight >> 1),
				textWidth, textHeight, 0, 6);

		short glyphHeight = sprite.frameHeights[8];
		int rowY = y + topHeight
				+ (middleHeight - ((lineHeight >= glyphHeight ? lineHeight : glyphHeight) + lineHeight * 2) >> 1);
		drawTextById(graphics, 118, textX, rowY, width, glyphHeight, 0, 6);
		// Label 118 is followed by frames 8, 11 and 7, each with a 1 px gap. j tracks the running
		// x.
		int nextIconX = textX + textWidth(getCodes(118));
		sprite.paintFrame(graphics, 8, nextIconX, rowY, 0);
		nextIconX += sprite.frameWidths[8] + 1;
		sprite.paintFrame(graphics, 11, nextIconX, rowY + (glyphHeight - sprite.frameHeights[11] >> 1), 0);
		nextIconX += sprite.frameWidths[11] + 1;
		sprite.paintFrame(graphics, 7, nextIconX, rowY, 0);
		nextIconX = sprite.frameWidths[7] + 1 + nextIconX;

		if (width - (nextIconX - x) >= textWidth(getCodes(120))) {// 比较宽度
			drawTextLine(graphics, 120, nextIconX, rowY, 4);
			drawTextById(graphics, 121, textX,
					rowY + (lineHeight >= glyphHeight ? lineHeight : glyphHeight),
					textWidth, lineHeight * 2, 0, 20);
		} else {
			// Text 120 does not fit beside the icons, so 120 and 121 are joined with a space and
			// wrapped below the row instead.
			String text = new StringBuffer().append(
					decodeChars(getCodes(120))).append(" ").append(
					decodeChars(getCodes(121))).toString();
			int textY = rowY + (lineHeight >= glyphHeight ? lineHeight : glyphHeight);
			drawWrappedCodes(graphics, encodeText(text), textX, textY, textWidth,
					lineHeight * 2, 20);
		}

		textHeight = wrappedLineCount(122, textWidth) * lineHeight;
		drawTextById(graphics, 122, textX,
				y + topHeight + middleHeight + (bottomHeight - textHeight >> 1),
				textWidth, textHeight, 0, 20);
	}

	private static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int length) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, length);
	}

	private static boolean advanceLoadStage() {
		// The counter is never reset here, so this is true only on the one call where it reaches
		// 15 (gameState 10 before initialisation) or 41 (otherwise).
		nextStage++;
		if (gameState == 10 && !initialized) {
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

	private static int planeScreenTop() {
		SpriteSheet sprite = plane.sheet;
		if (planeOverlaySheet != null) {
			sprite = planeOverlaySheet;
		}
		// Positions are fixed point with 10 fraction bits; the sum is shifted back to pixels.
		int planeScreenY = (screenHeight << 10) - plane.y + scrollY >> 10;
		int sheetOffsetY = sprite.frameOffsetY(0);
		return sprite.getStepY(0, 0) + -sheetOffsetY + planeScreenY;
	}

	// Integer square root; -1 for values above 2^30
	private static int intSqrt(int value) {
		int root = 0;
		if (value > 0x40000000) {
			return -1;
		}
		int bitValue = 4;
		do {
			bitValue <<= 2;
		} while (value > bitValue);
		// Settles one result bit per pass from the top down. Example: i = 10 gives k = 16, 4, 1,
		// and j ends as 3.
		do {
			int trial = root + bitValue;
			root >>= 1;
			if (trial <= value) {
				value -= trial;
				root |= bitValue;
			}
			bitValue >>= 2;
		} while (bitValue > 0);
		return root;
	}

	public static void clearDrawFlags() {
		// Only bit 0 triggers the clear, but all flags are then cleared together.
		if ((GameCanvas.runFlags & 1) == 1) {
			if (soundLoopRunning) {
				releaseAllPlayers();
			}
			GameCanvas.runFlags = 0;
		}
	}

	private static void resetFontPalette(int i) {
		fontImages.loadFrame(0);
	}

	private static void layoutTextPage(int entryId, int wrapWidth) {
		GameCanvas.pageTextIds[0] = entryId;
		int entries[] = GameCanvas.pageTextIds;
		if (mapState(currentScene) == 3) {
			GameCanvas.selectFont(0);
		} else {
			GameCanvas.selectFont(1);
		}

		if (currentMenuItems != sceneMenuItems[7]) {
			textScrollRow = 0;
			textRowCount = 0;
			for (int k = 0; k < entries.length; k++) {
				// An entry with no lines still takes one slot. Each slot records the entry id and
				// its line number.
				int l = wrappedLineCount(entries[k], wrapWidth);
				if (l == 0) {
					l = 1;
				}
				for (int i1 = 0; i1 < l; i1++) {
					wrappedLineRefs[textRowCount + i1][0] = entries[k];
					wrappedLineRefs[textRowCount + i1][1] = i1;
				}
				textRowCount = l + textRowCount;
			}

			if (mapState(currentScene) == 3) {
				visibleTextRows = textRowCount;
			} else {
				maxTextRows = (screenHeight
						- ((60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2) - 30) / rowHeight;
				// Too many lines for the space shrinks the page by two arrow rows, matching the
				// page-arrow height used in drawItemList.
				if (textRowCount > maxTextRows) {
					maxTextRows = (screenHeight
							- ((60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2) - 30
							- spriteSheets[2].frameHeights[6] * 2) / rowHeight;
				}
				visibleTextRows = textRowCount > maxTextRows ? maxTextRows : textRowCount;
			}
		} else {
			// Rounded down to whole rows. Example: 190 px with rowHeight 20 gives 180.
			int l = (screenHeight
					- ((60 - spriteSheets[2].frameHeights[6]) / 2 + menuFontHeight * 2) - 30)
					/ rowHeight
					* rowHeight;
			layoutText(iconHelpCodes, spriteSheets[4], screenWidth
					- screenWidth / 30 - screenWidth / 30, l);
			if (textScrollMax > 0) {
				int m = (l - (spriteSheets[2].frameHeights[6] + (60 - spriteSheets[2].frameHeights[6]) / 2) * 2)
						/ rowHeight * rowHeight;
				layoutText(iconHelpCodes, spriteSheets[4], screenWidth
						- screenWidth / 30
						- screenWidth / 30, m);
			}
		}
	}

	private static void drawScreenBorder(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Fills the margins around the list: a top band, side strips of width/30 and a 30 px
		// bottom strip.
		int topThreshold = (60 - spriteSheets[2].frameHeights[6]) / 2;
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

		int rightX;
		int topY;
		int leftX;
		int tilePos;
		int bottomY;
		SpriteSheet sheet = spriteSheets[1];
		leftX = screenWidth / 30
				- spriteSheets[1].frameWidths[6];
		rightX = screenWidth - screenWidth / 30;
		topY = (60 - spriteSheets[2].frameHeights[6]) / 2
				- spriteSheets[1].frameHeights[4];
		bottomY = screenHeight - 30;

		// Edges are tiled under a clip, so the last tile is cut where the corner frame starts.
		// Corners are painted after the clip is reset so they cover the tile ends.
		graphics
				.setClip(spriteSheets[1].frameWidths[0] + leftX, topY,
						rightX - (spriteSheets[1].frameWidths[0] + leftX), spriteSheets[1].frameHeights[4]);
		for (tilePos = spriteSheets[1].frameWidths[0] + leftX; tilePos < rightX;) {
			sheet.paintFrame(graphics, 4, tilePos, topY, 20);
			tilePos += spriteSheets[1].frameWidths[4];
		}

		graphics.setClip(spriteSheets[1].frameWidths[2] + leftX, bottomY, rightX
				- (spriteSheets[1].frameWidths[2] + leftX), spriteSheets[1].frameHeights[5]);
		for (tilePos = spriteSheets[1].frameWidths[2] + leftX; tilePos < rightX;) {
			sheet.paintFrame(graphics, 5, tilePos, bottomY, 20);
			tilePos += spriteSheets[1].frameWidths[5];
		}

		graphics.setClip(leftX, spriteSheets[1].frameHeights[0] + topY, spriteSheets[1].frameWidths[6],
				bottomY - (spriteSheets[1].frameHeights[0] + topY));
		for (tilePos = spriteSheets[1].frameHeights[0] + topY; tilePos < bottomY;) {
			sheet.paintFrame(graphics, 6, leftX, tilePos, 20);
			tilePos += spriteSheets[1].frameHeights[6];
		}

		graphics.setClip(rightX, spriteSheets[1].frameHeights[1] + topY, spriteSheets[1].frameWidths[7],
				bottomY - (spriteSheets[1].frameHeights[0] + topY));
		for (tilePos = spriteSheets[1].frameHeights[1] + topY; tilePos < bottomY;) {
			sheet.paintFrame(graphics, 7, rightX, tilePos, 20);
			tilePos += spriteSheets[1].frameHeights[7];
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		sheet.paintFrame(graphics, 0, leftX, (topY), 20);
		sheet.paintFrame(graphics, 2, leftX, (bottomY), 20);
		sheet.paintFrame(graphics, 1, rightX, (topY), 20);
		sheet.paintFrame(graphics, 3, rightX, (bottomY), 20);
	}

	private static int mapState(int sceneId) {
		int step = 0;

		// Scenes 5-10 map to 1; 11-14 and 23 to 3; 18-22 to 4-8; all others to 0.
		if (sceneId >= 5 && sceneId <= 10) {
			step = 1;
		} else if (sceneId == 11 || sceneId == 12 || sceneId == 13 || sceneId == 14 || sceneId == 23) {
			step = 3;
		} else if (sceneId == 18) {
			step = 4;
		} else if (sceneId == 19) {
			step = 5;
		} else if (sceneId == 20) {
			step = 6;
		} else if (sceneId == 21) {
			step = 7;
		} else if (sceneId == 22) {
			step = 8;
		}
		return step;
	}

	static void startCurtain() {
		curtainActive = true;
		curtainX = screenWidth;
		curtainStep = spriteSheets[24].frameWidths[2];
	}

	private static void clearCachedLine(int cacheSlot) {
		if (cacheSlot >= 0 && cacheSlot < 5 && wrappedLineCache[cacheSlot] != null) {
			// Moves the round-robin slot on, wrapping at the five cache entries, so the next write
			// does not target the slot just freed. Out-of-range or already empty slots are
			// ignored.
			if (nextSlot == cacheSlot) {
				nextSlot = (byte) ((nextSlot + 1) % 5);
			}
			wrappedLineCache[cacheSlot] = null;
		}
	}

	// Pays for the entries of a price group up to the given index while gold lasts
	private static void buyUpgradeSteps(int group, int index) {
		if (upgradePrices[group][index] > 0) {
			int pos = upgradeLevels[group];
			boolean chg = false;

			for (; pos <= index; pos++) {
				// Paid entries are set to 0, so reaching one (or any non-positive price) ends the
				// whole call without the sound.
				if (upgradePrices[group][pos] <= 0) {
					return;
				}
				if (gold >= upgradePrices[group][pos]) {
					if (3 == group
							&& upgradePrices[group][0] != 0) {
						pendingPopups[1] = true;
					}
					if (4 == group
							&& upgradePrices[group][0] != 0) {
						pendingPopups[2] = true;
					}
					gold -= upgradePrices[group][pos];
					upgradeLevels[group] = pos + 1;
					upgradePrices[group][pos] = 0;
					itemIndex = upgradeLevels[group];
					if (itemIndex >= upgradePrices[group].length) {
						itemIndex = upgradePrices[shopRow].length - 1;
					}
					chg = true;
				}
			}
			// The sound plays once per call, however many entries were paid.
			if (chg) {
				playEffect(8199, 1);
				saveSettings();
			}
		}
	}

    private static void drawNewGoals(Graphics g)
    {
        selectFontWithSpacing(2, 0);
        SpriteSheet sheet = spriteSheets[20];
        int maxLabelWidth = 0;
        int goalCount = currentTab != 4 ? 4 : 5;
        for(int k1 = 0; k1 < goalCount; k1++)
        {
            String goalText;
            switch(k1)
            {
            // The default case covers item 0 and, on tab 4, the fifth item (index 4).
            default:
                goalText = (new StringBuffer()).append(getString(54)).append(" ").append(goalThresholds[(currentTab << 2) + k1]).append(" ").append(getString(58)).toString();
                break;

            case 1:
                goalText = (new StringBuffer()).append(getString(55)).append(" ").append(goalThresholds[(currentTab << 2) + k1]).append(" ").append(getString(58)).toString();
                break;

            case 2:
                goalText = (new StringBuffer()).append(getString(56)).append(" ").append(goalThresholds[(currentTab << 2) + k1]).append(" ").append(getString(59)).toString();
                break;

            case 3:
                goalText = (new StringBuffer()).append(getString(57)).append(" ").append(goalThresholds[(currentTab << 2) + k1]).append(" ").append(getString(60)).toString();
                break;
            }
            int labelWidth = stringWidth(goalText);
            if(labelWidth > maxLabelWidth)
                maxLabelWidth = labelWidth;
        }

        int panelWidth;
        // The panel width starts at three quarters of the screen, for example 180 on a 240-pixel
        // screen. It is raised to fit code 73 or the widest icon-plus-label row, each with margins
        // on both sides, and then capped at the screen minus the margins.
        if(screenWidth - (screenWidth << 1) / 8 >= textWidthOf(73) + (spriteSheets[1].frameWidths[8] << 1))
            panelWidth = screenWidth - (screenWidth << 1) / 8;
        else
            panelWidth = textWidthOf(73) + (spriteSheets[1].frameWidths[8] << 1);
        if(panelWidth < sheet.frameWidths[0] * 3 + maxLabelWidth + (spriteSheets[1].frameWidths[8] << 1))
            panelWidth = sheet.frameWidths[0] * 3 + maxLabelWidth + (spriteSheets[1].frameWidths[8] << 1);
        // An even width keeps (screenWidth - j) / 2 centred evenly. The cap that follows can make
        // it odd again.
        if(panelWidth % 2 != 0)
            panelWidth++;
        if(panelWidth > screenWidth - (spriteSheets[1].frameWidths[8] << 1))
            panelWidth = screenWidth - (spriteSheets[1].frameWidths[8] << 1);
        int panelX = (screenWidth - panelWidth) / 2;
        int reachedCount = 0;
        for(int i2 = 0; i2 < (currentTab != 4 ? 4 : 5); i2++)
            if(goalsMetThisRun[i2])
                reachedCount++;

        // Two lines for each selected item plus two for the title, since + binds before <<. For
        // example, 3 selected items give 8 lines.
        int rows = reachedCount + 1 << 1;
        selectFont(0);
        // Measured under selectFont(0), the same state used when code 74 is drawn.
        int titleHeight = wrappedLineCount(74, panelWidth) * menuFontHeight;
        selectFontWithSpacing(2, 0);
        int footerHeight = wrappedLineCount(73, panelWidth) * lineHeight;
        int panelHeight;
        if(screenHeight - (screenHeight << 1) / 8 >= titleHeight + footerHeight + lineHeight * rows + (spriteSheets[1].frameHeights[10] << 1))
            panelHeight = screenHeight - (screenHeight << 1) / 8;
        else
            panelHeight = rows * lineHeight + (titleHeight + footerHeight) + (spriteSheets[1].frameHeights[10] << 1);
        if(panelHeight > screenHeight - (spriteSheets[1].frameHeights[10] << 1))
            panelHeight = screenHeight - (spriteSheets[1].frameHeights[10] << 1);
        int rowY = (screenHeight - panelHeight) / 2;
        drawFrame(g, panelX, rowY, panelWidth, panelHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        selectFont(0);
        fontImages.loadFrame(0);
        drawTextById(g, 74, panelX, rowY, panelWidth, panelHeight, 0, 17);
        // Spreads the free height evenly into newGoals + 1 gaps around the icon rows.
        int rowGap = ((panelHeight - newGoals * sheet.frameHeights[0]) - titleHeight) / (newGoals + 1);
        rowY += titleHeight + rowGap;
        selectFontWithSpacing(2, 0);
        int iconX = panelX + (panelWidth - (sheet.frameWidths[0] << 1) - maxLabelWidth) / 2;
        // Keeps the icons at least half an icon width from the screen's left edge.
        if(iconX < sheet.frameWidths[0] / 2)
            iconX = sheet.frameWidths[0] / 2;
        int labelX = iconX + (sheet.frameWidths[0] << 1);
        for(int k4 = 0; k4 < (currentTab != 4 ? 4 : 5); k4++)
        {
            if(!goalsMetThisRun[k4])
                continue;
            String rowText;
            switch(k4)
            {
            default:
                rowText = (new StringBuffer()).append(getString(54)).append(" ").append(goalThresholds[(currentTab << 2) + k4]).append(" ").append(getString(58)).toString();
                break;

            case 1:
                rowText = (new StringBuffer()).append(getString(55)).append(" ").append(goalThresholds[(currentTab << 2) + k4]).append(" ").append(getString(58)).toString();
                break;

            case 2:
                rowText = (new StringBuffer()).append(getString(56)).append(" ").append(goalThresholds[(currentTab << 2) + k4]).append(" ").append(getString(59)).toString();
                break;

            case 3:
                rowText = (new StringBuffer()).append(getString(57)).append(" ").append(goalThresholds[(currentTab << 2) + k4]).append(" ").append(getString(60)).toString();
                break;
            }
            sheet.paintFrame(g, k4, iconX, rowY, 0);
            drawText(g, rowText, labelX, rowY + 3, 36);
            drawText(g, (new StringBuffer()).append(getString(72)).append(" ").append(goalRewards[currentTab]).append("$").toString(), labelX, rowY, 20);
            rowY += sheet.frameHeights[0] + rowGap;
        }

        // The bottom edge is recomputed here because k3 has been moved down past the rows. Footer
        // text longer than one line is drawn as a block. A single line is drawn 1 pixel above the
        // frame's bottom.
        if(footerHeight > lineHeight)
            drawTextById(g, 73, (screenWidth - panelWidth) / 2, (screenHeight - (screenHeight - panelHeight) / 2) - footerHeight, panelWidth, footerHeight, 0, 17);
        else
            drawTextLine(g, 73, screenWidth / 2, screenHeight - (screenHeight - panelHeight) / 2 - 1, 33);
    }

    // Advances along the path until the covered length (fixed point, 10 fraction bits) reaches the target.
    public static void advancePath()
    {
        int dx;
        int dy;
        // Worked example: a segment of 3 by 4 units gives dx = 3072 and dy = 4096. The squares
        // shifted by 10 are 9216 and 16384, and their sum shifted by 10 is 25, the squared length
        // in whole units. intSqrt's result is shifted back up by 10 to add to i. The long casts
        // keep dx * dx from overflowing int once a coordinate step exceeds about 45 units. Because
        // of &&, segmentIndex is only incremented after the length test passes. It can end equal
        // to rampPathX.length, and it must start at 0 or more so that segmentIndex - 1 stays in range.
        // The target is recomputed on every pass from the current segmentIndex. velocityX /
        // rampPointCount is integer division and throws if rampPointCount is 0.
        for(int i = 0; i < (segmentIndex + 1) * (velocityX / rampPointCount) && ++segmentIndex < rampPathX.length; i += intSqrt((int)((long)dx * dx >> 10) + (int)((long)dy * dy >> 10) >> 10) << 10)
        {
            dx = rampPathX[segmentIndex] - rampPathX[segmentIndex - 1] << 10;
            dy = rampPathDepth[segmentIndex] - rampPathDepth[segmentIndex - 1] << 10;
        }
    }

    private static void switchLanguage(int packId)
    {
        languageId = (byte)packId;
        templateTextCount = 0;
        // templateTextIds must hold at least 19 entries, and expandedTexts and placeholderTexts at least 19 and 17.
        for(int j = 0; j < 19; j++)
            templateTextIds[j] = -1;

        // Only scratch[0] is checked.
        for(int k = 0; k <= 0; k++)
            if(loadedPackInfo[k] != -1)
                clearPackTexts();

        for(int l = 0; l < 5; l++)
            wrappedLineCache[l] = null;

        if(expandedTexts != null)
        {
            for(int i1 = 0; i1 < 19; i1++)
                expandedTexts[i1] = null;

        }
        if(placeholderTexts != null)
        {
            for(int j1 = 0; j1 < 17; j1++)
                placeholderTexts[j1] = null;

        }
    }

    private static void scrollBy(int deltaX, int deltaY)
    {
        cameraX += deltaX;
        // Lower bound for scrollY in 10-bit fixed point. For example, screenHeight 320 and
        // cameraMarginY 40 give -(200 << 10) = -204800. cameraX has no bound.
        if((scrollY += deltaY) < -(screenHeight / 2 + cameraMarginY << 10))
            scrollY = -(screenHeight / 2 + cameraMarginY << 10);
    }

    private static void drawPopup(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        selectFontWithSpacing(2, 0);
        int layoutId;
        int titleId;
        // The first unlocked flag picks the layout and title code. When none is set, layout 0 is
        // used with code 0.
        if(pendingPopups[0])
        {
            layoutId = 0;
            titleId = 116;
        } else
        if(pendingPopups[1])
        {
            layoutId = 1;
            titleId = 114;
        } else
        if(pendingPopups[2])
        {
            layoutId = 2;
            titleId = 123;
        } else
        {
            layoutId = 0;
            titleId = 0;
        }
        // The layout is computed only while dialog is null. Later calls reuse the stored sizes: x
        // is the width, y the height, frame the title lines and h the footer lines. A change in
        // screen size is not picked up until dialog is cleared.
        if(dialog == null)
        {
            dialog = new DialogLayout(spriteSheets[32]);
            if(dialog != null)
            {
                SpriteSheet sheet = dialog.sheet;
                boolean landscape = screenWidth > screenHeight;
                int marginX = spriteSheets[1].frameWidths[8] << 1;
                int marginY = spriteSheets[1].frameHeights[8] << 1;
                int maxWidth = screenWidth - marginX;
                int maxHeight = screenHeight - marginY;
                dialog.width = maxWidth - screenWidth / 2;
                selectFont(0);
                int titleLines;
                // widen until the title fits on one line
                for(titleLines = wrappedLineCount(titleId, dialog.width); titleLines != 1 && dialog.width != maxWidth; titleLines = wrappedLineCount(titleId, dialog.width))
                {
                    dialog.width += screenWidth / 20;
                    if(dialog.width > maxWidth)
                        dialog.width = maxWidth;
                }

                dialog.titleLines = titleLines;
                int panelHeight = dialog.titleLines * menuFontHeight;
                selectFontWithSpacing(2, 0);
                switch(layoutId)
                {
                case 0:
                    {
                        int maxLines = landscape ? 2 : 3;
                        int minBlock = lineHeight * maxLines;
                        panelHeight = panelHeight + (sheet.frameHeights[2] >= minBlock ? sheet.frameHeights[2] : minBlock)
                                + ((lineHeight >= sheet.frameHeights[8] ? lineHeight : sheet.frameHeights[8]) + lineHeight * 2)
                                + (sheet.frameHeights[2] >= lineHeight * maxLines ? sheet.frameHeights[2] : lineHeight * maxLines);
                        int iconWidth = sheet.frameWidths[5];
                        int available = dialog.width - (iconWidth + 5);
                        int rowWidth = textWidth(getCodes(118)) + sheet.frameWidths[8] + 1 + sheet.frameWidths[11] + 1;
                        int textWidth = sheet.frameWidths[7] + rowWidth;
                        if(available >= textWidth)
                            textWidth = available;
                        int limit = maxWidth - (iconWidth + 5);
                        // Widens the text column in limit / 20 steps until the text fits in
                        // maxLines lines or reaches limit. The extra pixel after each pass widens
                        // it once more unless it is already at limit.
                        for(int lines = wrappedLineCount(122, textWidth); lines > maxLines && textWidth < limit; lines = wrappedLineCount(122, textWidth))
                        {
                            textWidth = limit / 20 + textWidth;
                            if(textWidth > limit)
                                textWidth = limit;
                        }

                        if(textWidth != limit)
                            textWidth++;
                        for(int lines = wrappedLineCount(122, textWidth); lines > maxLines && textWidth < limit; lines = wrappedLineCount(122, textWidth))
                        {
                            textWidth = limit / 20 + textWidth;
                            if(textWidth > limit)
                                textWidth = limit;
                        }

                        if(textWidth != limit)
                            textWidth++;
                        for(int lines = wrappedLineCount(117, textWidth); lines > maxLines && textWidth < limit; lines = wrappedLineCount(117, textWidth))
                        {
                            textWidth = limit / 20 + textWidth;
                            if(textWidth > limit)
                                textWidth = limit;
                        }

                        int finalWidth = textWidth != limit ? textWidth + 1 : textWidth;
                        int oldWidth = dialog.width;
                        iconWidth += 5;
                        // This simplifies to finalWidth + iconWidth + 5, the text column plus the
                        // icon column. For example, finalWidth 150 with iconWidth 20 gives 175.
                        dialog.width = finalWidth - (oldWidth - iconWidth) + oldWidth;
                        break;
                    }

                case 1:
                    {
                        panelHeight = ((sheet.frameHeights[0] >= sheet.frameHeights[1] ? sheet.frameHeights[0] : sheet.frameHeights[1]) << 1) + panelHeight;
                        int iconsWidth = sheet.frameWidths[0] + 5;
                        int minWidth = sheet.frameWidths[1] + iconsWidth;
                        if(dialog.width < minWidth)
                            dialog.width = minWidth;
                        break;
                    }

                case 2:
                    {
                        int iconRowWidth = textWidth(getCodes(124)) + 1 + sheet.frameWidths[9] + sheet.frameWidths[10] + 2 + sheet.frameWidths[12] + 1 + textWidth(getCodes(125));
                        int noteWidth = textWidth(getCodes(126));
                        int buttonWidth;
                        if((textWidth(getCodes(128)) >= textWidth(getCodes(129)) ? textWidth(getCodes(128)) : textWidth(getCodes(129))) >= sheet.frameWidths[4])
                        {
                            if(textWidth(getCodes(128)) >= textWidth(getCodes(129)))
                                buttonWidth = textWidth(getCodes(128));
                            else
                                buttonWidth = textWidth(getCodes(129));
                        } else
                        {
                            buttonWidth = sheet.frameWidths[4];
                        }
                        int titleWidth = dialog.width;
                        // The width is at least the widest of the two text rows, at least two
                        // copies of the wider of codes 128/129 or frame 4 plus spaceWidth, and
                        // never narrower than the title width.
                        dialog.width = (iconRowWidth >= noteWidth ? iconRowWidth : noteWidth) >= (buttonWidth << 1) + spaceWidth ? iconRowWidth >= noteWidth ? iconRowWidth : noteWidth : (buttonWidth << 1) + spaceWidth;
                        dialog.width = dialog.width >= titleWidth ? dialog.width : titleWidth;
                        boolean noteWraps;
                        // When row 126 cannot fit even at maxWidth, its width is left out and one
                        // extra line is allowed for it in the height.
                        if(noteWidth > maxWidth)
                        {
                            dialog.width = iconRowWidth < (buttonWidth << 1) + spaceWidth ? (buttonWidth << 1) + spaceWidth : iconRowWidth;
                            noteWraps = true;
                        } else
                        {
                            noteWraps = false;
                        }
                        int rowsHeight = panelHeight + ((lineHeight >= sheet.frameWidths[12] ? lineHeight : sheet.frameWidths[12]) + lineHeight);
                        int totalHeight = noteWraps ? lineHeight + rowsHeight : rowsHeight;
                        panelHeight = sheet.frameHeights[4] + lineHeight + totalHeight + wrappedLineCount(130, dialog.width) * lineHeight;
                        break;
                    }

                default:
                    break;
                }
                // Measured one pixel narrower because the footer is drawn starting at x + 1.
                dialog.footerLines = wrappedLineCount(73, dialog.width - 1);
                dialog.height = panelHeight + dialog.footerLines * lineHeight;
                // If the content overflows, the dialog takes the whole area inside the margins,
                // and the footer line count is measured again at that width.
                if(dialog.height > maxHeight)
                {
                    dialog.width = maxWidth;
                    dialog.height = maxHeight;
                    dialog.footerLines = wrappedLineCount(73, dialog.width);
                }
            }
        }
        int x = screenWidth - dialog.width >> 1;
        int y = screenHeight - dialog.height >> 1;
        drawFrame(g, x, y, dialog.width, dialog.height);
        g.setClip(0, 0, screenWidth, screenHeight);
        selectFont(0);
        fontImages.loadFrame(0);
        int titleLineCount = dialog.titleLines;
        int titleBlockHeight = menuFontHeight * titleLineCount;
        drawTextById(g, titleId, x, y, dialog.width, titleBlockHeight, 0, 1);
        selectFontWithSpacing(2, 0);
        int footerHeight = dialog.footerLines * lineHeight;
        drawTextById(g, 73, x + 1, (dialog.height + y) - footerHeight, dialog.width, footerHeight, 0, 3);
        dialog.contentX = x;
        dialog.contentY = y + titleBlockHeight;
        int contentHeight = dialog.height - footerHeight - titleBlockHeight;
        switch(layoutId)
        {
        case 0:
            drawInfoPanel(g, dialog.width, contentHeight, dialog.contentX, dialog.contentY);
            break;

        case 1:
            {
                int boxWidth = dialog.width;
                int boxLeft = dialog.contentX;
                int boxTop = dialog.contentY;
                g.setClip(0, 0, screenWidth, screenHeight);
                selectFontWithSpacing(2, 0);
                SpriteSheet sprite2_1 = spriteSheets[32];
                int iconPairWidth = sprite2_1.frameWidths[0] + 5 + sprite2_1.frameWidths[1];
                int iconHeight = sprite2_1.frameHeights[1];
                int blockHeight = wrappedLineCount(115, boxWidth) * lineHeight + iconHeight;
                int padTop;
                // Centres the icon row and text vertically, shifted up one pixel when there is
                // slack. With no room, the block starts at the top.
                if(blockHeight < contentHeight)
                {
                    padTop = contentHeight - blockHeight >> 1;
                    if(padTop > 0)
                        padTop--;
                } else
                {
                    padTop = 0;
                }
                int left = boxLeft + (boxWidth - iconPairWidth >> 1);
                // Bottom-aligns icon 0 with icon 1, whose height sets the row height.
                sprite2_1.paintFrame(g, 0, left, boxTop + padTop + (iconHeight - sprite2_1.frameHeights[0]), 0);
                int right = left + (sprite2_1.frameWidths[0] + 5);
                int top = boxTop + padTop;
                sprite2_1.paintFrame(g, 1, right, top, 0);
                drawTextById(g, 115, boxLeft, top + iconHeight, boxWidth, contentHeight - iconHeight, 0, 17);
                break;
            }

        case 2:
            drawBoosterNotice(g, dialog.width, dialog.contentX, dialog.contentY);
            break;

        default:
            break;
        }
    }

    private static void closeResourceFile()
    {
        chunkEntryOffsets = null;
        chunkEntrySizes = null;
        try
        {
            // A null inputStream throws NullPointerException here, which is caught, so this is
            // safe to call when nothing is open.
            inputStream.close();
        }
        catch(Exception _ex) { }
        inputStream = null;
        System.gc();
        // -1 marks that no chunk is loaded.
        chunkIndex = -1;
    }

    private static void clearSlot(int playerSlot)
    {
        slotSoundIds[playerSlot] = -1;
        playerMimeIndexes[playerSlot] = -1;
        closePlayer(playerSlot);
        slotPlaysLeft[playerSlot] = 0;
        // Drops the active-slot marker so nothing refers to the cleared slot.
        if(playerSlot == currentTrack)
            currentTrack = -1;
    }

    private static void loadSpriteData(int resourceId, int spriteIndex)
    {
        // Loads only once per sprite. It does nothing when the slot is empty or already has an
        // atlas.
        if(spriteSheets[spriteIndex] != null && spriteSheets[spriteIndex].atlas == null)
        {
            byte atlasData[] = loadBytes(resourceId);
            spriteSheets[spriteIndex].atlas = null;
            spriteSheets[spriteIndex].atlas = new FrameSet();
            spriteSheets[spriteIndex].atlas.load(atlasData, 0);
        }
    }

    private static void drawShopIntro(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x999999);
        if(spriteSheets[5] != null)
        {
            spriteSheets[5].paintFrame(g, 0, screenWidth / 2, spriteSheets[7].frameHeights[0] + (60 - spriteSheets[2].frameHeights[6]) / 2, 0);
        }
        SpriteSheet sheet = shopIntro.sheet;
        switch(shopIntro.stepIndex)
        {
        default:
            break;

        // Frames 10 to 15 fill the window area with sky colour and draw code 78 in panel 1 there.
        // shopIntro is drawn last so it overlays the fill.
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            {
                int windowX = sheet.stepFrameWidth(0, 10) - 168 + (screenWidth >> 1) - sheet.frameWidths[53] + (sheet.cellWidths[31] >> 1);
                int windowY = (screenHeight - 30 - sheet.stepFrameHeight(0, 10)) + (sheet.cellHeights[31] >> 1);
                int windowWidth = sheet.frameWidths[53] - sheet.cellWidths[31];
                int windowHeight = sheet.frameHeights[53] - sheet.cellHeights[35] - (sheet.cellHeights[32] >> 1);
                g.setColor(0x9edef6);
                g.fillRect(windowX, windowY, windowWidth, windowHeight);
                selectFont(1);
                drawTextById(g, 78, windowX, windowY, windowWidth, windowHeight, 0, 3);
                break;
            }

        case 9:
            {
                int paneX = (screenWidth >> 1) + 21 + (sheet.cellWidths[31] >> 1);
                int paneY = (screenHeight - 30 - sheet.stepFrameHeight(0, 9)) + (sheet.cellHeights[31] >> 2);
                int paneWidth = sheet.frameWidths[52] - sheet.cellWidths[31];
                int paneHeight = sheet.frameHeights[52] - sheet.cellHeights[31] / 3 - 1;
                g.setColor(0x9edef6);
                g.fillRect(paneX, paneY, paneWidth, paneHeight);
                break;
            }
        }
        shopIntro.draw(g);
    }

    private static void initArrays()
    {
        loadCharTable();
        fontGlyphBytes = new byte[6][5][];
        fontLinkTargets = new short[6][1][];
        fontGlyphSrc = new byte[6][2][];
        fontMetrics = new int[6][6];
        fontFirstLinks = new short[6][];
        fontImageSets = new FrameSet[6];
        // -1 means nothing is cached, so the next lookup reloads.
        currentFontId = -1;
    }

    private static void closePlayer(int playerIndex)
    {
        try
        {
            // If close throws, the Throwable is swallowed and players[i] and streams[i] are kept.
            if(players[playerIndex] != null)
            {
                players[playerIndex].close();
                players[playerIndex] = null;
                streams[playerIndex] = null;
            }
        }
        catch(Throwable _ex) { }
    }

    // render scene
    private static void drawFinale(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (finaleStep) {
            case 0: {
                g.setClip(0, 0, screenWidth, screenHeight);
                fillColorRect(g, 16777215, 0, 0, screenWidth, screenHeight);
                selectFont(0);
                fontImages.loadFrame(1);
                drawTextLine(g, 131, screenWidth / 2, (screenHeight - menuFontHeight) / 2, 1);
                stateTimer -= 10L;
                int textWidth = textWidth(getCodes(131));
                int boxHeight = menuFontHeight;
                // Subtraction binds tighter than the shift, so this is (W - textWidth) / 2, which
                // centres the text box. The same precedence applies to the other "a - b >> n"
                // expressions here.
                int boxX = screenWidth - textWidth >> 1;
                int boxY = screenHeight - boxHeight >> 1;
                // the overlay fades in and out every 300 ticks
                int fadingIn = (stateTimer / 300L & 1L) == 0L ? 1 : 0;
                int alpha = (int) stateTimer % 300;
                if (fadingIn != 0) {
                    alpha = 300 - alpha;
                }
                // Alpha is capped at 254 and placed in the top byte above the white RGB. The two
                // parts do not overlap, so the addition acts as an OR; alpha 254 gives 0xFEFFFFFF.
                int color = 16777215 + ((alpha > 254 ? 254 : alpha) << 24);
                g.setClip(0, 0, screenWidth, screenHeight);
                boxHeight++;
                fillTiledRect(g, boxX, boxY, textWidth + 1, boxHeight, color);
                break;
            }
            case 1: {
                g.setClip(0, 0, screenWidth, screenHeight);
                fillColorRect(g, 16777215, 0, 0, screenWidth, screenHeight);
                selectFont(0);
                fontImages.loadFrame(1);
                drawTextLine(g, 132, screenWidth / 2, (screenHeight - menuFontHeight) / 2, 1);
                stateTimer -= 10L;
                int textWidth = textWidth(getCodes(132));
                int boxHeight = menuFontHeight;
                int boxX = screenWidth - textWidth >> 1;
                int boxY = screenHeight - boxHeight >> 1;
                // This is the same fade as in state 0; only the string id differs.
                int fadingIn = (stateTimer / 300L & 1L) == 0L ? 1 : 0;
                int alpha = (int) stateTimer % 300;
                if (fadingIn != 0) {
                    alpha = 300 - alpha;
                }
                int color = 16777215 + ((alpha > 254 ? 254 : alpha) << 24);
                g.setClip(0, 0, screenWidth, screenHeight);
                boxHeight++;
                fillTiledRect(g, boxX, boxY, textWidth + 1, boxHeight, color);
                break;
            }
            case 2:
                spriteSheets[5].paintFrame(g, 0, screenWidth / 2, screenHeight / 2, 0);
                // In this state stateTimer holds a wall-clock time in milliseconds, not a
                // countdown. The marker appears 1.5 s after that time.
                if (System.currentTimeMillis() - stateTimer > 1500L) {
                    finaleMarker.draw(g);
                }
                break;
            case 3:
                drawSky(g);
                drawFloor(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                plane.drawAt(g, cameraX, scrollY);
                drawWaterStrip(g);
                paintTerrain(g);
                drawTileGrid(g);
                break;
            case 4:
                drawSky(g);
                drawFloor(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                plane.drawAt(g, cameraX, scrollY);
                drawWaterStrip(g);
                paintTerrain(g);
                // Positions are fixed point with 10 fraction bits, so >> 10 converts to pixels.
                // The marker is shown only once the player has reached the middle of the screen.
                if (plane.x >> 10 >= (cameraX >> 10) + screenWidth / 2) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if ((short) finaleMarker.mode == 1) {
                        // This centres the marker on the player. The sprite width is shifted into
                        // fixed point before halving.
                        finaleMarker.x = plane.x - (spriteSheets[13].frameWidths[11] << 10) / 2;
                        finaleMarker.y = plane.y;
                        finaleMarker.drawAt(g, cameraX, scrollY);
                        break;
                    }
                    finaleMarker.draw(g);
                }
                break;
            case 5: {
                drawSky(g);
                drawFloor(g);
                drawWaterStrip(g);
                paintTerrain(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(9559029);
                // The finish strip is drawn while it is still less than one sprite width past the
                // camera. Otherwise a full-width strip is pinned to the right edge.
                if (cameraX - finishStripX >> 10 < spriteSheets[12].frameWidths[0]) {
                    g.fillRect(screenWidth + (finishStripX - cameraX >> 10) + 1, 0, spriteSheets[12].frameWidths[0], screenHeight);
                    SpriteSheet finish = spriteSheets[12];
                    int edgeX = screenWidth + spriteSheets[12].frameWidths[0];
                    finish.paintFrame(g, 0, (finishStripX - cameraX >> 10) + edgeX, screenHeight / 2, 0);
                } else {
                    g.fillRect(screenWidth - spriteSheets[12].frameWidths[0] + 1, 0, spriteSheets[12].frameWidths[0], screenHeight);
                    finaleMarker.draw(g);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                int groundY = screenHeight + (scrollY >> 10);
                int right = screenWidth;
                fillTiledRect(g, (finishStripX - cameraX >> 10) + right, groundY, spriteSheets[12].frameWidths[0], screenHeight - groundY, -1156548188);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The table is built only once. The resource holds a 2-byte count followed by that many 2-byte
     * character codes. The resource is released after reading.
     */
    private static void loadCharTable() {
        if (glyphChars == null) {
            selectResourceFiles("fn", fontChunkStarts);
            byte localData[] = loadBytes(0);
            int NO_FNT = readUnsignedShort(localData, 0);
            glyphChars = new char[NO_FNT];
            int spos = 0 + 2;
            for (int i = 0; i < NO_FNT; i++) {
                glyphChars[i] = (char) readUnsignedShort(localData, spos);
                spos += 2;
            }
            closeResourceFile();
        }
    }

    /**
     * Any failure is swallowed, including a player that was never created, so a missing sound just
     * stays silent.
     */
    private static void startPlayer(int id) {
        try {
            players[id].start();
        } catch (Throwable th) {
        }
    }

    // shop screen
    private static void drawGoalsScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        SpriteSheet background = spriteSheets[10];
        selectFont(1);
        int headerHeight = background.frameHeights[20] + screenHeight / 20;
        fillColorRect(g, 1462659, screenWidth / 30, (60 - spriteSheets[2].frameHeights[6]) / 2, screenWidth, headerHeight);
        fillColorRect(g, 5548005, screenWidth / 30, (60 - spriteSheets[2].frameHeights[6]) / 2 + headerHeight, screenWidth,
                screenHeight - (60 - spriteSheets[2].frameHeights[6]) / 2 - headerHeight - screenHeight / 20 - 30);
        int pictureX = screenWidth - screenWidth / 30;
        int bottom = screenHeight - 30;
        // This evaluates to the larger of the picture's bottom edge and bottom, because bottom +
        // (sum - bottom) equals sum.
        int pictureY = (60 - spriteSheets[2].frameHeights[6]) / 2 + headerHeight + spriteSheets[10].frameHeights[30] > bottom
                ? bottom + ((60 - spriteSheets[2].frameHeights[6]) / 2 + headerHeight + spriteSheets[10].frameHeights[30] - bottom) : bottom;
        spriteSheets[10].paintFrame(g, currentTab + 26, pictureX, pictureY, 0);
        drawScreenBorder(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        int tabY = (60 - spriteSheets[2].frameHeights[6]) / 2 + (headerHeight >> 1);
        int left = screenWidth / 30;
        fontImages.loadFrame(0);
        int labelWidth;
        // The wider of the two label strings sets the column width, so both lines share one
        // centre.
        if (textWidth(getCodes(159)) >= textWidth(getCodes(160))) {
            labelWidth = textWidth(getCodes(159));
        } else {
            labelWidth = textWidth(getCodes(160));
        }
        drawTextLine(g, 159, screenWidth / 80 + left + labelWidth / 2, tabY, 33);
        drawTextLine(g, 160, left + screenWidth / 80 + labelWidth / 2, tabY, 17);
        // After the margins, the label and one tab width, the remaining space is split into the
        // four gaps between five tabs. The gap is never less than a tab width, so tabs do not
        // overlap.
        int tabStep = (screenWidth - screenWidth / 30 - screenWidth / 30 - screenWidth / 80 * 3 - labelWidth - background.frameWidths[10]) / 4;
        int tabX = labelWidth + (screenWidth / 30 + screenWidth / 80 * 2) + background.frameWidths[10] / 2;
        if (tabStep < background.frameWidths[10]) {
            tabStep = background.frameWidths[10];
        }

        // category tabs
        int tab = 0;
        while (tab < 5) {
            // Frames 10-14 are the selected tab, 0-4 a locked tab (price -1) and 5-9 an unlocked
            // one, each offset by the tab number.
            background.paintFrame(g, (tab == currentTab ? 10 : tabProgress[tab] == -1 ? 0 : 5) + tab, tabX, tabY, 0);
            tab++;
            tabX += tabStep;
        }

        // bottom bar
        int barX = screenWidth / 30;
        int barY = screenHeight - 30 - screenHeight / 20;
        g.setClip(barX, barY - spriteSheets[3].frameHeights[0], screenWidth - screenWidth / 30 - screenWidth / 30, screenHeight / 20 + 30);
        short tileWidth = spriteSheets[3].frameWidths[0];
        for (int x = barX; x < screenWidth - screenWidth / 30; x += tileWidth) {
            spriteSheets[3].paintFrame(g, 0, x, barY, 32);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(1079716);
        g.fillRect(barX, barY, screenWidth - barX - screenWidth / 30, screenHeight / 20);

        // items of an unlocked category
        if (tabProgress[currentTab] != -1) {
            // Category 4 has five rows and the others four. Items are indexed as category * 4 +
            // row, so category 4's fifth row uses index 20.
            int rowHeight = (screenHeight - (60 - spriteSheets[2].frameHeights[6]) / 2 - headerHeight - 30 - screenHeight / 60 * 2) / (currentTab == 4 ? 5 : 4);
            short iconWidth = background.frameWidths[17];
            int rowX = screenWidth / 30 + screenWidth / 40;
            int rowY = (60 - spriteSheets[2].frameHeights[6]) / 2 + headerHeight + screenHeight / 60 + rowHeight / 2;
            int row = 0;
            while (row < (currentTab == 4 ? 5 : 4)) {
                fontImages.loadFrame(0);
                if (goalsCompleted[(currentTab << 2) + row]) {
                    background.paintFrame(g, row + 15, rowX, rowY, 0);
                } else {
                    background.paintFrame(g, row + 21, rowX, rowY, 0);
                }
                String description;
                switch (row) {
                    case 1:
                        description = getString(55) + " " + goalThresholds[(currentTab << 2) + row] + " " + getString(58);
                        break;
                    case 2:
                        description = getString(56) + " " + goalThresholds[(currentTab << 2) + row] + " " + getString(59);
                        break;
                    case 3:
                        description = getString(57) + " " + goalThresholds[(currentTab << 2) + row] + " " + getString(60);
                        break;
                    default:
                        description = getString(54) + " " + goalThresholds[(currentTab << 2) + row] + " " + getString(58);
                        break;
                }
                if (goalsCompleted[(currentTab << 2) + row]) {
                    // Row 4 exists only in category 4, and its text differs from the other rows.
                    if (row == 4) {
                        fontImages.loadFrame(1);
                        drawText(g, getString(61), rowX + iconWidth + screenWidth / 40, rowY, 2);
                    } else {
                        drawText(g, description, rowX + iconWidth + screenWidth / 40, rowY, 32);
                        fontImages.loadFrame(1);
                        drawText(g, getString(62), rowX + iconWidth + screenWidth / 40, rowY, 16);
                    }
                } else {
                    drawText(g, description, rowX + iconWidth + screenWidth / 40, rowY, 32);
                    fontImages.loadFrame(0);
                    if (row == 4) {
                        drawText(g, "( ? )", rowX + iconWidth + screenWidth / 40, rowY, 16);
                    } else {
                        drawText(g, "( " + goalRewards[currentTab] + "$ )", rowX + iconWidth + screenWidth / 40, rowY, 16);
                    }
                }
                row++;
                rowY += rowHeight;
            }
        }

        // locked category: tell how many more purchases are needed
        if (tabProgress[currentTab] == -1) {
            int lockedY = (60 - spriteSheets[2].frameHeights[6]) / 2 + headerHeight;
            int lockedX = screenWidth / 30;
            int lockedHeight = screenHeight - lockedY - 30;
            int lockedWidth = screenWidth - lockedX - screenWidth / 30;
            g.setClip(0, 0, screenWidth, screenHeight);
            fillTiledRect(g, lockedX, lockedY, lockedWidth, lockedHeight, -1156759697);
            int textHeight = lockedHeight - screenHeight / 20;
            int owned = 0;
            // The last five entries of purchased are not counted toward unlocking.
            for (int i = 0; i < goalsCompleted.length - 5; i++) {
                if (goalsCompleted[i]) {
                    owned++;
                }
            }
            int required = 0;
            // Categories unlock after 2, 6, 10 and 16 purchases.
            switch (currentTab) {
                case 1:
                    required = 2;
                    break;
                case 2:
                    required = 6;
                    break;
                case 3:
                    required = 10;
                    break;
                case 4:
                    required = 16;
                    break;
                default:
                    break;
            }
            fontImages.loadFrame(0);
            // A different word is chosen when exactly one purchase remains.
            drawWrappedCodes(g, encodeText(getString(63) + " " + (required - owned) + " "
                    + (required - owned == 1 ? getString(65) : getString(64))), lockedX + 5, lockedY, lockedWidth - 10, textHeight, 3);
        }
    }

    private static void initTextCaches() {
        loadCharTable();
        plainTexts = new short[176][];
        // This loop runs exactly once.
        for (int i = 0; i <= 0; i++) {
            loadedPackInfo[0] = -1;
        }
        expandedTexts = new short[19][];
        templateTexts = new short[19][];
        templateTextIds = new short[19];
        templateTextCount = 0;
        for (int i = 0; i < 19; i++) {
            templateTextIds[i] = -1;
        }
        placeholderTexts = new short[17][];
    }

    private static void loadPlayer(int id) {
        try {
            // The low 9 bits of the id name the resource, and bits 13-14 pick the MIME type. For
            // example, 0x2005 loads "a5" with type 1.
            streams[id] = openResource("a" + (slotSoundIds[id] & 511));
            playerMimeIndexes[id] = (slotSoundIds[id] >> 13) & 3;
            players[id] = Manager.createPlayer(streams[id], mimeTypes[playerMimeIndexes[id]]);
            players[id].prefetch();
        } catch (Throwable e) {
            // -1 marks a sound whose player could not be created.
            slotSoundIds[id] = -1;
        }
    }

    // upgrade board with gold and day
    private static void drawUpgradeShop(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        SpriteSheet background = spriteSheets[8];
        bottomHeight = 60;
        boardTopY = (60 - spriteSheets[2].frameHeights[6]) / 2;
        // spread the free space evenly between the rows
        int freeSpace = screenHeight - boardTopY - bottomHeight - (spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37]) - lineHeight - visibleRowCount * 60;
        int remainder = freeSpace % (visibleRowCount + 1);
        boardTopY += remainder >> 1;
        bottomHeight = remainder - (remainder >> 1) + bottomHeight;
        int gap = freeSpace / (visibleRowCount + 1);
        g.setColor(868207);
        g.fillRect(0, 0, screenWidth, boardTopY);
        g.fillRect(0, boardTopY, screenWidth / 20, screenHeight - bottomHeight);
        g.fillRect(screenWidth - screenWidth / 20, boardTopY, screenWidth / 20, screenHeight - bottomHeight);
        fillColorRect(g, 868207, 0, screenHeight - bottomHeight, screenWidth, bottomHeight);
        drawFrame(g, screenWidth / 20, boardTopY, screenWidth - screenWidth / 20 - screenWidth / 20, screenHeight - bottomHeight - boardTopY);
        g.setClip(0, 0, screenWidth, screenHeight);

        // header dividers
        int headerHeight = spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37];
        short dividerHeight = background.frameHeights[38];
        // If the header height is not a multiple of the divider height, one extra divider is drawn
        // bottom-aligned so the column reaches the header line.
        if (headerHeight % dividerHeight != 0) {
            int dividerY = boardTopY + (spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37]) - dividerHeight;
            int dividerX = screenWidth / 20 + screenWidth * 35 / 100;
            background.paintFrame(g, 38, dividerX, dividerY, 0);
            background.paintFrame(g, 38, dividerX + screenWidth / 3, dividerY, 0);
        }
        int dividerY = boardTopY;
        int dividerCount = headerHeight / dividerHeight;
        int n = 0;
        while (n < dividerCount) {
            int dividerX = screenWidth / 20 + screenWidth * 35 / 100;
            background.paintFrame(g, 38, dividerX, dividerY, 0);
            background.paintFrame(g, 38, dividerX + screenWidth / 3, dividerY, 0);
            n++;
            dividerY += dividerHeight;
        }

        // line under the header
        int lineY = boardTopY + (spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37]);
        int lineWidth = screenWidth - screenWidth / 20 - screenWidth / 20;
        short tileWidth = background.frameWidths[37];
        // Likewise, a partial line is covered by one tile aligned to the right edge.
        if (lineWidth % tileWidth != 0) {
            background.paintFrame(g, 37, screenWidth - screenWidth / 20 - tileWidth, lineY, 0);
        }
        int tileX = screenWidth / 20;
        int tileCount = lineWidth / tileWidth;
        int t = 0;
        while (t < tileCount) {
            background.paintFrame(g, 37, tileX, lineY, 0);
            t++;
            tileX += tileWidth;
        }

        // header icons
        int iconX = screenWidth / 20 + 1;
        int posY = boardTopY + (spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37] - background.frameHeights[37]) / 2;
        background.paintFrame(g, 10, iconX, posY, 0);
        int levelIconX = iconX + screenWidth * 35 / 100;
        background.paintFrame(g, 11, levelIconX, posY, 0);
        background.paintFrame(g, 12, levelIconX + screenWidth / 3, posY, 0);

        // options
        if (compact && layoutVariant == 0 || !compact) {
            int rowY = boardTopY + (spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37]) + gap + 30;
            // Only the option whose index matches shopRow receives itemIndex as its highlight; the
            // others get -1.
            drawUpgradeStepRow(g, 14, 5, rowY, 0, shopRow == 0 ? itemIndex : -1);
            int nextY = rowY + (gap + 60);
            drawUpgradeStepRow(g, 16, 6, nextY, 1, shopRow == 1 ? itemIndex : -1);
            // posY now holds the third row's y, and the non-compact layout continues from it.
            posY = nextY + (gap + 60);
            drawUpgradeStepRow(g, 15, 7, posY, 2, shopRow == 2 ? itemIndex : -1);
        }
        int rowY;
        if (compact) {
            // On the second compact page the first toggle row takes the top row position.
            rowY = boardTopY + (spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37]) + gap + 30;
        } else {
            rowY = posY + (gap + 60);
        }
        if (compact && layoutVariant == 1 || !compact) {
            drawUpgradeChoiceRow(g, 17, 20, rowY, 3, shopRow == 3 ? itemIndex : -1);
            int nextY = rowY + (gap + 60);
            drawUpgradeChoiceRow(g, 23, 26, nextY, 4, shopRow == 4 ? itemIndex : -1);
            drawUpgradeStepRow(g, 13, 8, nextY + (gap + 60), 5, shopRow == 5 ? itemIndex : -1);
        }

        selectFontWithSpacing(2, 0);
        int labelY = screenHeight - bottomHeight;
        g.setColor(16777215);
        int labelX = screenWidth / 2;
        selectFontWithSpacing(2, 0);
        drawTextLine(g, upgradeLabelIds[shopRow], labelX, labelY, 33);
        short goldIconWidth = background.frameWidths[10];
        // The gold text fills the space between its icon and the first divider.
        int goldWidth = screenWidth * 35 / 100 - goldIconWidth - background.frameWidths[38] - 1;
        int goldX = screenWidth / 20 + 1 + goldIconWidth;
        drawWrappedCodes(g, encodeText("" + gold), goldX, boardTopY, goldWidth,
                spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37], 40);
        short levelIconWidth = background.frameWidths[12];
        int levelWidth = screenWidth - screenWidth * 35 / 100 - screenWidth / 3 - screenWidth / 20 - screenWidth / 20 - levelIconWidth - 1;
        int levelX = screenWidth - screenWidth / 20 - levelWidth;
        // The day is shown 1-based.
        drawWrappedCodes(g, encodeText("" + (dayIndex + 1)), levelX, boardTopY, levelWidth,
                spriteSheets[8].frameHeights[10] + spriteSheets[8].frameHeights[37], 40);
        if (compact) {
            // This is the page indicator, "1/2" or "2/2", right-aligned above the bottom bar.
            drawGlyphs(g, encodeText("" + (layoutVariant + 1) + "/2"),
                    screenWidth - screenWidth / 20 - textWidth(encodeText("" + (layoutVariant + 1) + "/2")),
                    screenHeight - bottomHeight, 32);
        }
    }

   private static void loadLanguageList() {
      try {
         // First pass reads the language names, second pass records the indices of available languages
         DataInputStream stream = openResource("I");
         // The first byte is the language count. The second is the highest language id, so languageNameCodes can
         // be indexed directly by id.
         byte levelCount = stream.readByte();
         languageNameCodes = new short[stream.readByte() + 1][];
         languageIds = new int[levelCount];
         int validCount = 0;

         for (int i = 0; i < levelCount; i++) {
            languageIds[i] = stream.readByte();
            if (packExists(languageIds[i])) {
               languageNameCodes[languageIds[i]] = encodeText(readUtfString(stream));
               validCount++;
            } else {
               readUtfString(stream);
            }
         }

         stream.close();
         // The valid count is only known after the first pass, so the resource is reopened and
         // read again.
         availableLanguageIndexes = new int[validCount];
         stream = openResource("I");
         levelCount = stream.readByte();
         // Skips the highest-id byte already used above.
         stream.readByte();

         for (int valid = 0, i = 0; i < levelCount; i++) {
            languageIds[i] = stream.readByte();
            readUtfString(stream);
            if (packExists(languageIds[i])) {
               // Stores the position in languageIds, not the language id itself.
               availableLanguageIndexes[valid] = i;
               valid++;
            }
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   private static void stopPlayer(int index) {
      try {
         players[index].stop();
      } catch (Throwable e) {
      }

      // The state is reset even if stop() threw.
      slotPlaysLeft[index] = 0;
      // A pending request for this player's id is dropped.
      if (deferredMusicId == slotSoundIds[index]) {
         deferredMusicId = -1;
      }
   }

   private static void drawLayers(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      plane.drawAt(graphics, cameraX, scrollY);
      // The effect is drawn only while it is not ready and the plane is not in mode 6.
      if (!splashEffect.isReady() && plane.mode != 6) {
         splashEffect.drawAt(graphics, cameraX, scrollY);
      }
   }

   private static void loadPack() {
      // loadedPackInfo[0] records the languageId whose pack is loaded; loading the same one again is
      // skipped.
      if (loadedPackInfo[0] != languageId) {
         try {
            DataInputStream stream = openResource(new StringBuffer().append("PACK").append(languageId).toString());
            stream.skip(0L);
            // The leading unsigned short gives the length of a block that is skipped.
            stream.skip(stream.readUnsignedShort());
            short first = 0;
            short count;

            try {
               first = stream.readShort();
               count = stream.readShort();
            } catch (Exception e) {
               // A pack without a range header loads no entries but is still marked as loaded.
               count = 0;
            }

            loadedPackInfo[1] = first;
            loadedPackInfo[2] = count;

            for (int i = 0; i < count; i++) {
               int entry = first + i;
               plainTexts[entry] = readShortArray(stream);
               int pos = 0;

               boolean hasMarker;
               while (true) {
                  if (pos >= plainTexts[entry].length) {
                     hasMarker = false;
                     break;
                  }

                  // The mask compares the short as unsigned, so a marker is any element equal to
                  // -1.
                  if ((plainTexts[entry][pos] & 65535) == 65535) {
                     hasMarker = true;
                     break;
                  }

                  pos++;
               }

               // Entries containing a 0xFFFF marker are moved into the slot buffers
               if (hasMarker) {
                  int slot = -1;

                  // When several slots hold the same entry id, the last match is reused.
                  for (int j = 0; j < templateTextCount; j++) {
                     if (templateTextIds[j] == entry) {
                        slot = j;
                     }
                  }

                  if (slot == -1) {
                     templateTexts[templateTextCount] = plainTexts[entry];
                     templateTextIds[templateTextCount++] = (short)entry;
                  } else {
                     templateTexts[slot] = plainTexts[entry];
                     templateTextIds[slot] = (short)entry;
                  }

                  // Marked entries then live only in templateTexts.
                  plainTexts[entry] = null;
               }
            }

            stream.close();
            System.gc();
            // Set only after a full read. On an exception the old languageId stays, so the next call
            // retries.
            loadedPackInfo[0] = (short)languageId;
            if (!textPackLoaded) {
               textPackLoaded = true;
            }
         } catch (Exception e) {
         }
      }
   }

   private static void requestSoundStop(int request) {
      if (deferredMusicId == request) {
         deferredMusicId = -1;
      }

      // While dirty, only the pausedMusicId request is accepted.
      if (!playersReleased || request == pausedMusicId) {
         if (stopNowRequest != request) {
            // Spins until the other thread consumes the previous request and sets stopNowRequest
            // negative. The caller blocks until then.
            while (stopNowRequest >= 0) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }

            stopNowRequest = request;
         }
      }
   }

   private static void drawTileGrid(Graphics graphics) {
      if (curtainActive) {
         graphics.setClip(0, 0, screenWidth, screenHeight);

         for (int col = 0; col < curtainWidth / spriteSheets[24].frameWidths[2]; col++) {
            for (int row = 0; row < screenHeight / spriteSheets[24].frameWidths[2]; row++) {
               // Rows or columns outside scatteredTiles are skipped, so the grid may be smaller than the
               // screen.
               if (row < scatteredTiles.length && col < scatteredTiles[row].length && scatteredTiles[row][col] != 0) {
                  int x = curtainX + spriteSheets[24].frameWidths[2] * col;
                  int y = row * spriteSheets[24].frameWidths[2];
                  if (x >= 0 && x < screenWidth && y >= 0 && y < screenHeight) {
                     // Tile value 0 is empty, and frame numbers are the value minus 1.
                     spriteSheets[24].paintFrame(graphics, scatteredTiles[row][col] - 1, x, y, 0);
                  }
               }
            }
         }
      }
   }

   private static void lockLoop() {
      locked = true;

      // After setting locked, waits for the play loop thread to acknowledge by setting inPlayLoop.
      while (!inPlayLoop) {
         try {
            Thread.sleep(1L);
         } catch (Exception e) {
         }
      }
   }

   private static void vibrate(int duration) {
      if (audioPlaying) {
         long millis = duration;

         try {
            // Vibrates at intensity 50. Throwable is caught so devices without this API keep
            // running.
            DeviceControl.startVibra(50, millis);
         } catch (Throwable e) {
         }
      }
   }

   private static void drawSpeedLines(Graphics graphics) {
      if (plane.mode == 2) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // Rescales sine's result from a base of 1000 to a base of 1024; for example 500
         // becomes 512.
         int stepY = (sine(90 - pitchAngle) << 10) / 1000;
         int stepX = (sine(pitchAngle) << 10) / 1000;
         graphics.setColor(9627387);
         if (boosterFiring) {
            for (int n = 0; n < 8; n++) {
               // Masking with 2147483647 clears the sign bit so the modulo is never negative.
               // Length falls in [width/6, width/3], so a width of 240 gives 40..80.
               int length = screenWidth / 6 + (random.nextInt() & 2147483647) % (screenWidth / 3 - screenWidth / 6 + 1);
               int x = (random.nextInt() & 2147483647) % (screenWidth + 1);
               int y = (random.nextInt() & 2147483647) % (screenHeight + 1);
               // length << 10 times a 1024-based step, shifted right 10 and then 10 again, yields
               // a whole pixel offset.
               graphics.drawLine(x, y, x - ((int)((long)(length << 10) * stepX >> 10) >> 10),
                     ((int)((long)(length << 10) * stepY >> 10) >> 10) + y);
            }
         } else {
            // One streak per 40 units of speed; below 40 no streaks are drawn.
            int count = speed / 40;
            int length = screenWidth >> 2;
            // When not climbing, the streaks are drawn straight down (step 1024 equals 1.0).
            if (velocityX <= 0) {
               stepY = 1024;
               stepX = 0;
            }

            for (int n = 0; n < count; n++) {
               int x = (random.nextInt() & 2147483647) % (screenWidth + 1);
               int y = (random.nextInt() & 2147483647) % (screenHeight + 1);
               graphics.drawLine(x, y, x - ((int)((long)(length << 10) * stepX >> 10) >> 10),
                     ((int)((long)(length << 10) * stepY >> 10) >> 10) + y);
            }
         }
      }
   }

   private static void waitBusy() {
      while (audioPaused) {
         try {
            Thread.sleep(1L);
         } catch (Exception e) {
         }
      }
   }

   private static void clearInputBit(int index) {
      long mask = actionMask(index);
      // A zero mask means the index has no input bit, so nothing is cleared.
      if (mask != 0L) {
         inputBits = ~mask & inputBits;
      }
   }

   private static void drawHorizon(Graphics graphics) {
      drawSky(graphics);
      paintActors(graphics);
      if (cameraX < launchX) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // curtainX is below launchX here, so the modulo leaves curtainX unchanged. The >> 10 drops
         // its 10 fractional bits.
         int startX = -(cameraX % launchX >> 10);
         int baseY = screenHeight - selectedSlotWidth() - startBonus + (scrollY >> 10);
         int x = startX;

         // Draws currentTab + 6 columns, repeating frame 19 in the middle. With currentTab 2 the
         // frames are 17, 18, 19, 19, 19, 20, 21, 22.
         for (int n = 0; n < currentTab + 6; n++) {
            int frame = n + 17;
            if (currentTab > 0) {
               if (n >= 2) {
                  frame = 19;
               }

               if (n > currentTab + 2) {
                  frame = n + 17 - currentTab;
               }
            }

            int y = spriteSheets[19].cellOffsetY(currentTab + 24, n) + baseY;
            graphics.setColor(11662331);
            // Each column is filled from its top edge to the bottom of the screen before the strip
            // sprite is drawn over it.
            graphics.fillRect(x, y + spriteSheets[19].frameHeights[frame], spriteSheets[19].frameWidths[frame], screenHeight);
            x += spriteSheets[19].frameWidths[frame];
         }

         spriteSheets[19].paintFrame(graphics, currentTab + 24, startX, baseY, 0);
      }

      drawFloor(graphics);
   }

   private static void releaseAllPlayers() {
      deferredMusicId = -1;
      // Waits for any busy player work before taking the lock.
      waitBusy();
      if (!playersReleased) {
         lockLoop();

         for (int i = 0; i < 12; i++) {
            if (players[i] != null) {
               clearSlot(i);
            }
         }

         currentTrack = -1;
         pausedMusicId = -1;
         locked = false;
         System.gc();
      }
   }

   private static void requestState(int state) {
      // A request for the state already in gameState is ignored.
      if (state != gameState) {
         nextState = state;
      }
   }

   private static void drawSky(Graphics graphics) {
      // scrollY carries 10 fractional bits. The band is clamped to 0..5, so skyBandColors needs six
      // entries.
      int band = scrollY / 1666 >> 10;
      if (band <= 0) {
         band = 0;
      } else if (band >= 6) {
         band = 5;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(skyBandColors[band]);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   private static void stopAllSounds() {
      if (!playersReleased) {
         lockLoop();

         for (int i = 0; i < 12; i++) {
            if (slotSoundIds[i] >= 0) {
               // 400 is Player.STARTED. Only started players are stopped; the others just have
               // their state cleared.
               if (players[i].getState() == 400) {
                  stopPlayer(i);
               } else {
                  slotPlaysLeft[i] = 0;
               }
            }
         }

         currentTrack = -1;
         pausedMusicId = -1;
         locked = false;
      }
   }

   private static void selectMenu(int action) {
      while (true) {
         switch (action) {
            case 1:
               switch (currentScene) {
                  case 1:
                     soundOption = cursorIndex - 1;
                     applyMenuChoice();
                     saveSettings();
                     requestState(20);
                     break;
                  case 18:
                     if (compact) {
                        if (layoutVariant == 0) {
                           shopRow = 3;
                           itemIndex = upgradeLevels[shopRow];
                           if (itemIndex >= upgradePrices[shopRow].length) {
                              itemIndex = upgradePrices[shopRow].length - 1;
                           }

                           layoutVariant = 1;
                           layoutMenuTouchAreas();
                           break;
                        }

                        goToMenu(19, true);
                        break;
                     }

                     goToMenu(19, true);
                     break;
                  case 19:
                     requestState(60);
                     break;
                  case 20:
                     updateScore();
                     break;
                  case 21:
                     requestState(45);
                     break;
                  case 22:
                     if (!pendingPopups[0] && !pendingPopups[1] && !pendingPopups[2]) {
                        requestState(65);
                     }
                     break;
                  default:
                     // Run the action mapped to the selected entry of this scene
                     action = sceneMenuActions[currentScene][cursorIndex];
                     continue;
               }
               break;
            case 2:
               switch (currentScene) {
                  case 18: {
                     if (!compact || layoutVariant != 1) {
                        int scoreA = shiftQueue(sceneHistory);
                        int scoreB = shiftQueue(cursorHistory);
                        int scoreC = shiftQueue(visibleRowsHistory);
                        // The three queued values are taken before switching, so the queues
                        // advance together.
                        switchScene(scoreA, scoreB, false);
                        if (scoreC != visibleRowCount) {
                           scrollOffsetHistory[0] = 0;
                           if (cursorIndex > visibleRowCount) {
                              int flagged = 0;

                              for (int i = 1; i <= cursorIndex; i++) {
                                 if ((currentMenuItems[i] & 4096) != 0) {
                                    flagged++;
                                 }
                              }

                              // Items flagged with bit 4096 among entries 1..cursorIndex are
                              // excluded. With cursorIndex 7, visibleRowCount 3 and one flagged item,
                              // the result is 3.
                              scrollOffsetHistory[0] = cursorIndex - visibleRowCount - flagged;
                           }
                        }

                        menuScrollRows = shiftQueue(scrollOffsetHistory);
                        break;
                     }

                     shopRow = 0;
                     layoutVariant = 0;
                     itemIndex = upgradeLevels[shopRow];
                     if (itemIndex >= upgradePrices[shopRow].length) {
                        itemIndex = upgradePrices[shopRow].length - 1;
                     }

                     layoutMenuTouchAreas();
                     break;
                  }
                  case 19:
                     shiftQueue(sceneHistory);
                     shiftQueue(cursorHistory);
                     shiftQueue(visibleRowsHistory);
                     shiftQueue(scrollOffsetHistory);
                     goToMenu(18, false);
                     if (compact) {
                        layoutVariant = 1;
                        shopRow = 3;
                        itemIndex = upgradeLevels[shopRow];
                        if (itemIndex >= upgradePrices[shopRow].length) {
                           itemIndex = upgradePrices[shopRow].length - 1;
                        }

                        layoutMenuTouchAreas();
                     }
                     break;
                  default: {
                     int scoreA = shiftQueue(sceneHistory);
                     int scoreB = shiftQueue(cursorHistory);
                     int scoreC = shiftQueue(visibleRowsHistory);
                     switchScene(scoreA, scoreB, false);
                     if (scoreC != visibleRowCount) {
                        scrollOffsetHistory[0] = 0;
                        if (cursorIndex > visibleRowCount) {
                           int flagged = 0;

                           for (int i = 1; i <= cursorIndex; i++) {
                              if ((currentMenuItems[i] & 4096) != 0) {
                                 flagged++;
                              }
                           }

                           scrollOffsetHistory[0] = cursorIndex - visibleRowCount - flagged;
                        }
                     }

                     menuScrollRows = shiftQueue(scrollOffsetHistory);
                     break;
                  }
               }
               break;
            case 3:
               switch (currentScene) {
                  case 11:
                     requestState(100);
                     break;
                  case 12:
                     pauseMenuOpen = false;
                     requestState(45);
                     break;
                  case 13:
                     resetProgress();
                     shopIntroSeen = false;
                     resetInputState();
                     goToMenu(2, true);
                     break;
                  case 14:
                     pauseMenuOpen = false;
                     newGoals = 0;

                     for (int i = 0; i <= 4; i++) {
                        if (goalsMetThisRun[i]) {
                           goalsMetThisRun[i] = false;
                        }
                     }

                     requestState(65);
                     initLevel();
                     break;
                  case 23:
                     firstRun = false;
                     saveSettings();
                     handleBack();
                     break;
                  default:
                     break;
               }
               break;
            case 4:
               switch (currentScene) {
                  case 23:
                     requestState(100);
                     break;
                  default:
                     // Outside scene 23 this action behaves like action 2.
                     action = 2;
                     continue;
               }
               break;
            case 5:
               cycleMenuIndex(true);
               break;
            case 6:
               toggleOption();
               break;
            case 7:
               if (currentScene == 15) {
                  goToMenu(16, true);
               } else {
                  goToMenu(3, true);
               }
               break;
            case 8:
               if (currentScene == 15) {
                  goToMenu(17, true);
               } else {
                  goToMenu(4, true);
               }
               break;
            case 9:
               goToMenu(5, true);
               break;
            case 10:
               goToMenu(7, true);
               break;
            case 11:
               goToMenu(8, true);
               break;
            case 12:
               goToMenu(6, true);
               break;
            case 13:
               goToMenu(9, true);
               break;
            case 14:
               goToMenu(10, true);
               break;
            case 15:
               goToMenu(11, true);
               break;
            case 16:
               musicRestartPending = true;
               stopAllSounds();
               if (hasInfoUrl) {
                  pendingUrlRequest = infoUrl;
               }
               break;
            case 17:
               switchScene(0, selectedLanguage + 1, true);
               break;
            case 18: {
               // Menu entry 0 is not a language, so cursor position 1 maps to languageIds[0].
               int languageIndex = cursorIndex - 1;
               selectedLanguage = languageIndex;
               // If a return target is queued and this language's pack is already the loaded one, go
               // back without reloading.
               if (sceneHistory[0] != -1 && languageId == languageIds[languageIndex]) {
                  selectMenu(2);
                  break;
               }

               // Release the entries of the previously loaded pack
               for (int pass = 0; pass <= 0; pass++) {
                  if (loadedPackInfo[0] != -1) {
                     short start = loadedPackInfo[1];
                     short count = loadedPackInfo[2];
                     int entry = start;

                     for (int i = 0; i < count; i++) {
                        plainTexts[entry] = null;
                        int cached = indexOfLoaded(entry);
                        if (cached > 0) {
                           expandedTexts[cached] = null;
                        }

                        clearCachedLine(findSlot(entry, false));
                        entry++;
                     }

                     // Setting loadedPackInfo[0] to -1 forces the next loadPack to read the pack even
                     // when languageId has not changed.
                     loadedPackInfo[0] = -1;
                  }
               }

               switchLanguage(languageIds[languageIndex]);
               loadPack();
               if (sceneHistory[0] != -1) {
                  saveSettings();
                  selectMenu(2);
               } else if (firstRun) {
                  goToMenu(23, false);
               } else {
                  saveSettings();
                  returnToMenu();
               }

               resetInputState();
               frameDelta();
               break;
            }
            case 19:
               goToMenu(12, true);
               break;
            case 20:
               if (dayIndex == 0) {
                  pendingPopups[0] = true;
               }

               if (dayIndex == 0 && !shopIntroSeen) {
                  requestState(55);
                  break;
               }

               goToMenu(18, true);
               break;
            case 21:
               goToMenu(13, true);
               break;
            case 22:
               layoutFlightButtons();
               pauseMenuOpen = false;
               if (plane.mode != 6 && flightPhase == 2) {
                  playEffect(32769, -1);
               }

               requestState(65);
               break;
            case 23:
               goToMenu(14, true);
               break;
            default:
               break;
         }

         // Only one action is handled per call; continue is used just to re-dispatch.
         return;
      }
   }

   private static void drawWaterStrip(Graphics graphics) {
      int y = screenHeight + (scrollY >> 10);
      if (y <= screenHeight) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // x starts in (-waterTileWidth, 0] so the tiles cover the left edge. With a scroll of 250 and
         // waterTileWidth 100, x is -50.
         int x = -((cameraX >> 10) % waterTileWidth);

         while (x < screenWidth) {
            waterStrip.setPosition(x, y);
            waterStrip.draw(graphics);
            x += waterTileWidth;
         }
      }
   }

   private static void resetCheats() {
      keySequenceMod = 1;
      cheatFlags = 0;
      keySequence = 0;

      for (int i = 0; i < 8; i++) {
         // Makes keySequenceMod 10^8, which fits in an int.
         keySequenceMod = keySequenceMod * 10;
      }
   }

   private static void selectIndex(int index) {
      soundOption = index;
      applyMenuChoice();
   }

   private static void drawFloor(Graphics graphics) {
      // The floor shows only while scrollY is zero or negative. The second clip limits drawing to
      // the area below y.
      int y = screenHeight + (scrollY >> 10);
      if (y <= screenHeight) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(1079716);
         graphics.setClip(0, y, screenWidth, screenHeight - y);
         graphics.fillRect(0, y, screenWidth, screenHeight - y);
      }
   }

   private static void resetFlags() {
      flagBits = 0L;
      accumulatedInput = 0L;
      // Only flow step 3 is reset; other steps are kept.
      if (lastPointerEvent == 3) {
         lastPointerEvent = 0;
      }

      for (int i = 0; i < 32; i++) {
         if (0L != 0L) {
            for (int j = 0; j < actionKeyCodes[i].length; j++) {
               clearInputBit(actionKeyCodes[i][j]);
            }
         }
      }
   }

   private static void markAffordableSteps(int slot) {
      int total = 0;
      int[] counts = upgradePrices[slot];

      // Entries before upgradeLevels[slot] are neither counted nor changed.
      for (int i = upgradeLevels[slot]; i < counts.length; i++) {
         int count;
         if (counts[i] > 0) {
            count = counts[i];
         } else {
            count = -counts[i];
         }

         // Entries past the limit are marked by a negative count
         if (total + count > gold) {
            counts[i] = -count;
         } else {
            counts[i] = count;
            total += count;
         }
      }
   }

    // Positions are fixed point with 10 fractional bits.
    private static void paintTerrain(Graphics graphics) {
        // Shift binds looser than addition, so this is ((screenHeight << 10) + scrollY) >> 10;
        // with screenHeight 320 and scrollY 2048 it gives (327680 + 2048) >> 10 = 322.
        int screenBottom = (screenHeight << 10) + scrollY >> 10;
        SpriteSheet sheet;
        if (planeOverlaySheet != null) {
            sheet = planeOverlaySheet;
        } else {
            sheet = plane.sheet;
        }
        int extent = sheet.stepFrameHeight(plane.animId, plane.stepIndex);
        int baseY = (screenHeight << 10) - plane.y + scrollY >> 10;
        short tile = sheet.stepFrames[plane.animId][plane.stepIndex];
        int tileOffset = sheet.frameOffsetY(tile);
        int top = sheet.getStepY(plane.animId, plane.stepIndex) + -tileOffset + baseY;
        // Clip the span to start no higher than screenBottom, and shrink the extent by the same
        // amount so its lower edge stays where it was.
        if (screenBottom > top) {
            extent -= screenBottom - top;
            top = screenBottom;
        }
        if (planeOverlaySheet != null) {
            int otherExtent = plane.sheet.stepFrameHeight(plane.animId, plane.stepIndex);
            int otherTop = ((screenHeight << 10) - plane.y + scrollY >> 10)
                    + (-plane.sheet.frameOffsetY(tile) + plane.sheet.getStepY(plane.animId, plane.stepIndex));
            // Widen the span downward when the player's own sheet reaches lower than the terrain
            // sheet; the top is never moved here.
            if (otherTop + otherExtent > top + extent) {
                extent = otherTop + otherExtent - top;
            }
        }
        if (boosterSheet != null) {
            int otherExtent = boosterSheet.stepFrameHeight(plane.animId, plane.stepIndex);
            int otherBase = (screenHeight << 10) - plane.y + scrollY >> 10;
            int otherTop = -boosterSheet.frameOffsetY(tile)
                    + boosterSheet.getStepY(plane.animId, plane.stepIndex) + otherBase;
            // A far layer starting above the current span pulls the top up, but never above
            // screenBottom; the extent grows by the same amount so the lower edge is kept.
            if (otherTop < top) {
                if (otherTop < screenBottom) {
                    otherTop = screenBottom;
                }
                extent += top - otherTop;
                top = otherTop;
            } else if (otherTop + otherExtent > top + extent) {
                extent = otherTop + otherExtent - top;
            }
        }
        // Nothing is painted unless the merged span reaches screenBottom.
        if (extent + top >= screenBottom) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int height = screenHeight;
            int fillTop = (scrollY >> 10) + height;
            fillTiledRect(graphics, 0, fillTop, screenWidth, screenHeight - fillTop, -1156548188);
            // The three effect sprites are drawn only in mode 6, after the fill, in the order
            // bottom, mid, top, so later ones overlap earlier ones.
            if (plane.mode == 6) {
                splashEffect.drawAt(graphics, cameraX, scrollY);
                crashEffectA.drawAt(graphics, cameraX, scrollY);
                crashEffectB.drawAt(graphics, cameraX, scrollY);
            }
        }
    }

    /**
     * Resources are released before notifyDestroyed; any exception is ignored, and one thrown by
     * shutdown means notifyDestroyed is not reached.
     */
    private static void quit() {
        try {
            shutdown();
            app.notifyDestroyed();
        } catch (Exception exception) {
        }
    }

    private static void startLoading(int newState) {
        // Progress is reset before clearInputBeforeLoad so the bar starts empty for every new load.
        nextStage = 0;
        clearInputBeforeLoad(newState);
    }

    private static void paintActors(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Exactly six actor slots are walked, so actors must hold at least six non-null entries;
        // dead ones are skipped.
        for (int i = 0; i < 6; i++) {
            if (!sprites[i].dead) {
                sprites[i].drawAt(graphics, cameraX, scrollY);
            }
        }
    }

    private static void applyPendingState() {
        // Runs only when the requested state differs; state is assigned before the switch, so a
        // repeat request for the same state does nothing.
        if (nextState != gameState) {
            switch (gameState = nextState) {
                case 10:
                    startLoading(10);
                    break;
                case 45:
                    startLoading(45);
                    break;
                case 60:
                    startLoading(60);
                    break;
                case 70:
                    startLoading(70);
                    break;
                case 75:
                    // After more than one launch the start time is the clock time; otherwise it is
                    // set to the constant 595 rather than a clock time.
                    if (finaleStep > 1) {
                        stateTimer = System.currentTimeMillis();
                        break;
                    }
                    stateTimer = 595L;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each sheet is loaded at most once; later calls for a slot that is already set do nothing.
     */
    private static void ensureSheet(int index) {
        if (spriteSheets[index] == null) {
            byte[] data = loadBytes(index);
            spriteSheets[index] = new SpriteSheet();
            spriteSheets[index].load(data, 0);
        }
    }

    // Draws the instrument panel chosen in options[3].
    private static void paintInstruments(Graphics graphics) {
        SpriteSheet panel = null;
        // Zero means no panel; values 1..3 pick sheets[15]..sheets[17] (options[3] 2 gives
        // sheets[16]), and those sheets must already be loaded. Higher values fetch a sheet but
        // draw nothing.
        if (upgradeLevels[3] > 0) {
            panel = spriteSheets[upgradeLevels[3] + 15 - 1];
        }
        switch (upgradeLevels[3]) {
            case 1: {
                int panelWidth = panel.getFrameWidth(0);
                int panelHeight = panel.getFrameHeight(0);
                int markOffset = panel.frameOffsetY(14);
                graphics.setClip(screenWidth - panelWidth, screenHeight - panelHeight, panelWidth, panelHeight);
                // Division binds tighter than the shift, so the fixed-point y is divided by 20 and
                // then loses its 10 fraction bits; y = 1024000 gives 51200 >> 10 = 50.
                int altitude = plane.y / 20 >> 10;
                if (plane.mode == 6) {
                    altitude = 0;
                }
                // Java's % keeps the sign of the dividend, so a negative altitude is moved into
                // 0..4; altitude -3 gives -3 % 5 = -3, then 2, and base -5.
                int remainder = altitude % 5;
                if (remainder < 0) {
                    remainder += 5;
                }
                int base = altitude - remainder;
                // Base is rounded down to a multiple of 10 and the remainder becomes 0..9;
                // altitude 27 gives remainder 2 and base 25, then base 20, remainder 7, and shift
                // 7 * 14 / 10 = 9 pixels.
                if (base % 10 != 0) {
                    base -= 5;
                    remainder += 5;
                }
                // Labels sit 14 pixels apart per 10 units, so the shift scrolls the scale by 1.4
                // pixels per unit.
                int shift = remainder * 14 / 10;
                int steps = (base << 1) / 10;
                int half = panel.getFrameHeight(14) / 2;
                int markHalf = half <= 0 ? 1 : half;
                steps += 2;
                int barY = steps * 7 + (screenHeight - markOffset) + markHalf + shift;
                graphics.setColor(1213845);
                graphics.fillRect(screenWidth - panelWidth / 3, screenHeight - panelHeight, panelWidth >> 1, panelHeight);
                graphics.setColor(287090);
                // When barY lies more than twice the panel height above the bottom, the whole
                // column is filled; otherwise the fill starts at barY.
                if (barY < screenHeight - (panelHeight << 1)) {
                    graphics.fillRect(screenWidth - panelWidth / 3, screenHeight - panelHeight, panelWidth / 3, panelHeight);
                } else {
                    graphics.fillRect(screenWidth - panelWidth / 3, barY, panelWidth / 3, panelHeight << 1);
                }
                selectFont(3);
                int labelOffset = panel.getFrameWidth(14) * 3 / 2;
                panel.paintFrame(graphics, 15, screenWidth, screenHeight - 28 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight - 28 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base + 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset - 28 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight - 14 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight - 14 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base + 20).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset - 14 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base + 10).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + shift, 10);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 14 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 14 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + 14 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 28 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base - 10).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 28 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + 28 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 42 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base - 20).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 42 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + 42 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 56 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base - 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 56 + shift, 10);
                graphics.setColor(2643312);
                graphics.fillRect(screenWidth - panel.frameOffsetX(17),
                        screenHeight - panel.frameOffsetY(17), panel.getFrameWidth(17),
                        panel.getFrameHeight(17));
                if (boosterFuel > boosterFuelMax * 2 / 3) {
                    graphics.setColor(8439303);
                } else if (boosterFuel > boosterFuelMax / 3) {
                    graphics.setColor(16772382);
                } else {
                    graphics.setColor(15415040);
                }
                // The guard keeps the division off when boosterFuelMax is 0; the fill is proportional, so
                // width 30, fuel 50 and boosterFuelMax 100 give 15 pixels.
                if (boosterFuelMax != 0) {
                    int fill = panel.getFrameWidth(17) * boosterFuel / boosterFuelMax;
                    graphics.fillRect(screenWidth - panel.frameOffsetX(17),
                            screenHeight - panel.frameOffsetY(17), fill,
                            panel.getFrameHeight(17));
                }
                panel.paintFrame(graphics, 0, screenWidth, screenHeight, 0);
                int needle;
                // Before launchX the shown speed is scaled by how far the camera has come toward
                // launchX; past it the raw speed is used. Frames run 2..12, and speed 50 already
                // gives 50 / 5 + 2 = 12.
                if (cameraX < launchX) {
                    needle = (cameraX >> 10) * speed / (launchX >> 10) / 5 + 2;
                    if (needle > 12) {
                        needle = 12;
                    }
                } else {
                    needle = speed / 5 + 2;
                    if (needle > 12) {
                        needle = 12;
                    }
                }
                panel.paintFrame(graphics, needle, screenWidth, screenHeight, 0);
                panel.paintFrame(graphics, 1, screenWidth, screenHeight, 0);
                break;
            }
            case 2: {
                int panelWidth = panel.getFrameWidth(0);
                int markOffset = panel.frameOffsetY(10);
                graphics.setClip(screenWidth - panelWidth, screenHeight - panel.getFrameHeight(0), panelWidth,
                        panel.getFrameHeight(0));
                int altitude = plane.y / 20 >> 10;
                if (plane.mode == 6) {
                    altitude = 0;
                }
                // Distance counts from launchX in units of 95 and is clamped to 0 before the
                // launch point.
                int rawDistance = (plane.x - launchX) / 95 >> 10;
                int distance = rawDistance < 0 ? 0 : rawDistance;
                int panelHeight = panel.getFrameHeight(0);
                int remainder = altitude % 10;
                if (remainder < 0) {
                    remainder += 15;
                }
                // Base is rounded down to a multiple of 30 and the excess moves into the
                // remainder; altitude 47 gives remainder 7, base 40, then base 30, remainder 17,
                // and shift 17 / 2 * 14 / 10 = 11 pixels.
                int base = altitude - remainder;
                int excess = base % 30;
                if (excess != 0) {
                    base -= excess;
                    remainder += excess;
                }
                int shift = remainder / 2 * 14 / 10;
                int steps = base * 3 / 30;
                int half = panel.getFrameHeight(10) / 2;
                int markHalf = half <= 0 ? 1 : half;
                steps += 3;
                int barY = steps * 7 + (screenHeight - markOffset) + markHalf + shift;
                graphics.setColor(1213845);
                graphics.fillRect(screenWidth - panelWidth / 3, screenHeight - panelHeight, panelWidth / 3, panelHeight);
                graphics.setColor(287090);
                if (barY < screenHeight - (panelHeight << 1)) {
                    graphics.fillRect(screenWidth - panelWidth / 3, screenHeight - panelHeight, panelWidth / 3, panelHeight);
                } else {
                    graphics.fillRect(screenWidth - panelWidth / 3, barY, panelWidth / 3, panelHeight << 1);
                }
                selectFont(3);
                int labelOffset = panel.getFrameWidth(10);
                int topLabelY = screenHeight - markOffset - 21 + shift - 7;
                int panelTop = screenHeight - panel.getFrameHeight(0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight - 42 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight - 28 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight - 21 + shift, 0);
                int topValue = base + 60;
                // The top label is drawn only when it falls below the top of the panel.
                if (topLabelY > panelTop) {
                    panel.paintFrame(graphics, 10, screenWidth, screenHeight - 21 + shift, 0);
                    drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(topValue).toString()),
                            screenWidth - labelOffset, topLabelY + 7, 10);
                }
                panel.paintFrame(graphics, 11, screenWidth, screenHeight - 7 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base + 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + shift, 10);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 21 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 21 + shift, 10);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 21 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 14 + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 42 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base - 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 42 + shift, 10);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 42 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 35 + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 63 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base - 60).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 63 + shift, 10);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 63 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 56 + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 84 + shift, 0);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(base - 90).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 84 + shift, 10);
                graphics.setColor(1782851);
                graphics.fillRect(screenWidth - panel.frameOffsetX(14),
                        screenHeight - panel.frameOffsetY(14), panel.getFrameWidth(14),
                        panel.getFrameHeight(14));
                if (boosterFuel > boosterFuelMax * 2 / 3) {
                    graphics.setColor(8439303);
                } else if (boosterFuel > boosterFuelMax / 3) {
                    graphics.setColor(16772382);
                } else {
                    graphics.setColor(15415040);
                }
                if (boosterFuelMax != 0) {
                    int fill = panel.getFrameWidth(14) * boosterFuel / boosterFuelMax;
                    graphics.fillRect(screenWidth - panel.frameOffsetX(14),
                            screenHeight - panel.frameOffsetY(14), fill,
                            panel.getFrameHeight(14));
                }
                panel.paintFrame(graphics, 0, screenWidth, screenHeight, 0);
                int needle;
                // This panel uses needle frames 2..9, with one step per 14 units of speed.
                if (cameraX < launchX) {
                    needle = (cameraX >> 10) * speed / (launchX >> 10) / 14 + 2;
                    if (needle > 9) {
                        needle = 9;
                    }
                } else {
                    needle = speed / 14 + 2;
                    if (needle > 9) {
                        needle = 9;
                    }
                }
                int distanceX = screenWidth - panel.frameOffsetX(12) + panel.getFrameWidth(12) - 5;
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(distance).toString()), distanceX,
                        screenHeight - panel.frameOffsetY(12) + panel.getFrameHeight(12) - panel.getFrameHeight(15), 40);
                drawTextLine(graphics, 161, screenWidth - panel.frameOffsetX(12) - 1,
                        screenHeight - panel.frameOffsetY(12) + panel.getFrameHeight(12) - panel.getFrameHeight(15), 40);
                panel.paintFrame(graphics, needle, screenWidth, screenHeight, 0);
                panel.paintFrame(graphics, 1, screenWidth, screenHeight, 0);
                break;
            }
            case 3: {
                int panelWidth = panel.getFrameWidth(0);
                graphics.setClip(screenWidth - panelWidth, screenHeight - panel.getFrameHeight(0), panelWidth,
                        panel.getFrameHeight(0));
                int rawAltitude = plane.y / 20 >> 10;
                int altitude = plane.mode == 6 ? 0 : rawAltitude;
                int rawDistance = (plane.x - launchX) / 95 >> 10;
                int distance = rawDistance < 0 ? 0 : rawDistance;
                graphics.setColor(2179414);
                graphics.fillRect(screenWidth - panel.frameOffsetX(19),
                        screenHeight - panel.frameOffsetY(19), panel.getFrameWidth(19),
                        panel.getFrameHeight(19));
                if (boosterFuelMax != 0) {
                    if (boosterFuel > boosterFuelMax * 2 / 3) {
                        graphics.setColor(8439303);
                    } else if (boosterFuel > boosterFuelMax / 3) {
                        graphics.setColor(16772382);
                    } else {
                        graphics.setColor(15415040);
                    }
                    int fill = panel.getFrameWidth(19) * boosterFuel / boosterFuelMax;
                    graphics.fillRect(screenWidth - panel.frameOffsetX(19),
                            screenHeight - panel.frameOffsetY(19), fill,
                            panel.getFrameHeight(19));
                }
                panel.paintFrame(graphics, 0, screenWidth, screenHeight, 0);
                int needle;
                if (cameraX < launchX) {
                    // Frame 0 is the panel itself, so the needle is drawn only for values 1..16.
                    needle = (cameraX >> 10) * speed / (launchX >> 10) / 14;
                    if (needle > 16) {
                        needle = 16;
                    }
                } else {
                    needle = speed / 14;
                    if (needle > 16) {
                        needle = 16;
                    }
                }
                selectFont(3);
                // Pitch shows as |pitchAngle| / 5 + 1 when it is zero or above and as 0 when
                // negative; pitchAngle 12 gives 3 and pitchAngle 0 gives 1.
                int pitchValue = (pitchAngle > 0 ? pitchAngle : -pitchAngle) / 5 + 1;
                int shownPitch = pitchAngle < 0 ? 0 : pitchValue;
                int valueOffset = panel.frameOffsetX(17);
                int valueWidth = panel.getFrameWidth(17);
                int rowY = screenHeight - panel.frameOffsetY(17) + (panel.getFrameHeight(17) - 1);
                // Rows are one pixel taller than frame 17 and hold, top to bottom, speed,
                // altitude, distance and pitch.
                int rowHeight = panel.getFrameHeight(17) + 1;
                int valueX = screenWidth - valueOffset + valueWidth - 5;
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(speed).toString()), valueX, rowY, 40);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(altitude).toString()), valueX,
                        rowY + rowHeight, 40);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(distance).toString()), valueX,
                        (rowHeight << 1) + rowY, 40);
                drawGlyphs(graphics, encodeText(new StringBuffer().append("").append(shownPitch).toString()), valueX,
                        rowHeight * 3 + rowY, 40);
                if (needle > 0) {
                    panel.paintFrame(graphics, needle, screenWidth, screenHeight, 0);
                }
                int iconX = valueX - (valueWidth - 5) - 1;
                drawTextLine(graphics, 162, iconX, rowY, 40);
                drawTextLine(graphics, 163, iconX, rowY + rowHeight, 40);
                drawTextLine(graphics, 161, iconX, (rowHeight << 1) + rowY, 40);
                drawTextLine(graphics, 164, iconX, rowHeight * 3 + rowY, 40);
                break;
            }
            default:
                break;
        }
    }

    private static void handleBack() {
        // A selectedLanguage of -1 means there is no menu to return to, so menu 0 is opened instead.
        if (selectedLanguage == -1) {
            goToMenu(0, true);
        } else {
            returnToMenu();
        }
    }

    // Loading screen: optional text with animated dots and a tiled progress bar.
    private static void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillColorRect(graphics, 9627387, 0, 0, screenWidth, screenHeight);
        // Bar height and tile width are read from sheets[0] once it exists and kept; a zero frame
        // offset makes this read repeat on every paint.
        if (loadBarHeight == 0 && spriteSheets != null && spriteSheets[0] != null) {
            loadBarHeight = spriteSheets[0].frameOffsetY(1);
            tileStep = spriteSheets[0].frameWidths[0];
        }
        if (textPackLoaded && fontImageSets != null && fontImageSets[1] != null) {
            selectFont(1);
            fontImages.loadFrame(0);
            // Room for three dots is reserved to the right of the text, so the text stays put
            // while 0..3 dots, set by nextStage % 4, appear.
            int textX = screenWidth - 1 - (textWidth(getCodes(50)) + textWidth(getCodes(51)) * 3);
            drawTextLine(graphics, 50, textX, screenHeight, 36);
            int dotX = textX + textWidth(getCodes(50));
            for (int dot = 0; dot < nextStage % 4; dot++) {
                drawTextLine(graphics, 51, dotX, screenHeight, 36);
                dotX += textWidth(getCodes(51));
            }
        }
        if (spriteSheets != null && spriteSheets[0] != null) {
            // nextStage runs 0..40. With screenWidth 180 and tile width 16 there are 11 tiles,
            // x starts at 4 / 2 = 2, and each tile stands for 40 / 11 = 3 steps, so progress 20
            // shows 6 tiles.
            int tileCount = screenWidth / tileStep;
            int x = screenWidth % tileStep >> 1;
            int perTile = 40 / tileCount;
            // When more than 40 tiles fit, perTile is 0 and 1 is used instead, so the division
            // below never divides by zero.
            int progressPerTile = perTile == 0 ? 1 : perTile;
            int filled = nextStage / progressPerTile;
            // The bar shows every tile only at exactly 40; below that it stops one tile short even
            // when the division says full.
            int shown = nextStage == 40 ? tileCount : filled >= tileCount ? tileCount - 1 : filled;
            for (int tile = 0; tile < shown; tile++) {
                // Even tiles draw frame 0 and odd tiles draw frame 1 at the same x, then x moves
                // by two tile widths, so each pair shares one position.
                if ((tile & 1) == 0) {
                    spriteSheets[0].paintFrame(graphics, 0, x, screenHeight - textFontHeight, 0);
                } else {
                    spriteSheets[0].paintFrame(graphics, 1, x, screenHeight - textFontHeight, 0);
                    x = (spriteSheets[0].frameWidths[0] << 1) + x;
                }
            }
        }
    }

    private static void returnToMenu() {
        // Reopens menu 1 with the third-from-last entry selected.
        switchScene(1, sceneMenuItems[1].length - 3, true);
    }

    /**
     * Each button is painted twice: first a background frame (1 when pressed, 0 otherwise), then
     * an icon frame on top of it. Buttons are centred half a frame size in from the screen edges.
     */
    private static void drawFlightButtons(Graphics g) {
        SpriteSheet sheet = spriteSheets[25];
        g.setClip(0, 0, screenWidth, screenHeight);

        sheet.paintFrame(g, menuButtonPressed ? 1 : 0, screenWidth - spriteSheets[25].frameHeights[1] / 2, spriteSheets[25].frameHeights[1] / 2, 0);
        sheet.paintFrame(g, menuButtonPressed ? 5 : 4, screenWidth - spriteSheets[25].frameHeights[1] / 2, spriteSheets[25].frameHeights[1] / 2, 0);

        // The left, right and bottom-left buttons are drawn only in gui 2 and only while
        // plane.mode is not 6.
        if (flightPhase == 2 && plane.mode != 6) {
            sheet.paintFrame(g, leftArrowPressed ? 1 : 0, spriteSheets[25].frameHeights[1] / 2, screenHeight / 2, 0);
            sheet.paintFrame(g, leftArrowPressed ? 9 : 8, spriteSheets[25].frameHeights[1] / 2, screenHeight / 2, 0);
            sheet.paintFrame(g, rightArrowPressed ? 1 : 0, screenWidth - spriteSheets[25].frameHeights[1] / 2, screenHeight / 2, 0);
            sheet.paintFrame(g, rightArrowPressed ? 6 : 7, screenWidth - spriteSheets[25].frameHeights[1] / 2, screenHeight / 2, 0);
            // The bottom-left button needs both upgradePrices[4][0] == 0 and boosterFuel above zero.
            if (upgradePrices[4][0] == 0 && boosterFuel > 0) {
                sheet.paintFrame(g, boosterFiring ? 1 : 0, spriteSheets[25].frameHeights[1] / 2, screenHeight - spriteSheets[25].frameHeights[1] / 2, 0);
                sheet.paintFrame(g, boosterFiring ? 3 : 2, spriteSheets[25].frameHeights[1] / 2, screenHeight - spriteSheets[25].frameHeights[1] / 2, 0);
            }
        }
    }

    /**
     * cnt drops on every call, and input is handled only once it is zero or below. Each scene runs
     * an else-if chain, so at most one key action fires per call; the tests higher up win.
     */
    private static void updateInput() {
        tapConfirmTimer--;
        if (tapConfirmTimer <= 0) {
            if (currentScene == 19) {
                if (testFlag(65536L, 65536L)) {
                    // Tabs clamp at 0 and 4 and do not wrap. A tab whose lock is -1 sets hiddenSoftKeys bit
                    // 2. That hides the left soft key when painting and stops selection below.
                    if (++currentTab > 4) {
                        currentTab = 4;
                    }
                    if (tabProgress[currentTab] == -1) {
                        // -3 is ~2, so only bit 2 is cleared.
                        hiddenSoftKeys |= 2;
                    }
                    else
                        hiddenSoftKeys &= -3;
                }
                else
                    if (testFlag(32768L, 32768L)) {
                        if (--currentTab < 0) {
                            currentTab = 0;
                        }
                        if (tabProgress[currentTab] == -1) {
                            hiddenSoftKeys |= 2;
                        }
                        else
                            hiddenSoftKeys &= -3;
                    }
                    else
                        if (testFlag(4096L, 4096L)) {
                            if (tabProgress[currentTab] != -1) {
                                // Pressing the left soft key runs the action stored at the left
                                // soft-key slot, currentMenuItems.length - 2.
                                selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                            }
                        }
                        else
                            if (testFlag(8192L, 8192L)) {
                                selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 1]);
                            }
                            else
                                if (testFlag(20480L, 20480L) && tabProgress[currentTab] != -1) {
                                    selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                                }
            }
            else
                if (currentScene == 18) {
                    if (testFlag(4096L, 4096L)) {
                        resetInputState();
                        selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                    }
                    else
                        if (testFlag(8192L, 8192L)) {
                            resetInputState();
                            selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 1]);
                        }
                        else
                            if (testFlag(20480L, 20480L)) {
                                buyUpgradeSteps(shopRow, itemIndex);
                                refreshAffordableSteps();
                            }
                            else
                                if (testFlag(131072L, 131072L)) {
                                    // In a compact layout only half the columns can be reached:
                                    // variant 1 keeps shopRow at 3 or more, and variant 0 keeps it
                                    // at 2 or less.
                                    shopRow--;
                                    if (compact && layoutVariant == 1 && shopRow < 3) {
                                        shopRow = 3;
                                    }
                                    else
                                        if (shopRow < 0) {
                                            shopRow = 0;
                                        }
                                        else if ((itemIndex = upgradeLevels[shopRow]) >= upgradePrices[shopRow].length) {
                                            itemIndex = upgradePrices[shopRow].length - 1;
                                        }
                                }
                                else
                                    if (testFlag(262144L, 262144L)) {
                                        shopRow++;
                                        if (compact && layoutVariant == 0 && shopRow > 2) {
                                            shopRow = 2;
                                        }
                                        else
                                            if (shopRow > upgradeLevels.length - 1) {
                                                shopRow = upgradeLevels.length - 1;
                                            }
                                            else if ((itemIndex = upgradeLevels[shopRow]) >= upgradePrices[shopRow].length) {
                                                itemIndex = upgradePrices[shopRow].length - 1;
                                            }
                                    }
                                    else
                                        if (testFlag(32768L, 32768L)) {
                                            // Moving up wraps from the first item to the last.
                                            // Every column in upgradePrices must be non-empty,
                                            // otherwise this sets -1 and the modulo below divides
                                            // by zero.
                                            if (--itemIndex < 0) {
                                                itemIndex = upgradePrices[shopRow].length - 1;
                                            }
                                        }
                                        else if (testFlag(65536L, 65536L)) {
                                            itemIndex = ++itemIndex % upgradePrices[shopRow].length;
                                        }
                }
                else
                    if (currentScene == 20) {
                        // gh is 3 after a pointer release, so in scenes 20 to 22 a tap confirms
                        // the dialog.
                        if (lastPointerEvent == 3) {
                            selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                        }
                        updateDialog();
                    }
                    else
                        if (currentScene == 21) {
                            if (lastPointerEvent == 3) {
                                selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                            }
                            updateDialog();
                        }
                        else
                            if (currentScene == 22) {
                                if (lastPointerEvent == 3) {
                                    // Only the first set toggle among indices 0 to 2 is cleared.
                                    // The tiles are rebuilt and the dialog dropped before leaving.
                                    for (int i = 0; i < 3; ++i) {
                                        if (pendingPopups[i]) {
                                            pendingPopups[i] = false;
                                            break;
                                        }
                                    }
                                    saveSettings();

                                    layoutFlightButtons();
                                    dialog = null;
                                    selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                                }
                                updateDialog();
                            }
                            else {

                                // This is a reference comparison, so the test is true only when
                                // currentMenuItems is that exact table.
                                if (currentMenuItems == sceneMenuItems[7]) {

                                    if ((testBits(262144L, 262144L) || testFlag(262144L, 262144L)) && textScrollMax > 0) {
                                        // textScrollY moves in steps of rowHeight and stays within
                                        // 0..textScrollMax. For example, with rowHeight 5, textScrollMax
                                        // 12 and textScrollY 10, one step up gives 15, clamped to
                                        // 12.
                                        if ((textScrollY += rowHeight) > textScrollMax) {
                                            textScrollY = textScrollMax;
                                        }
                                    }
                                    if (testBits(131072L, 131072L) || testFlag(131072L, 131072L)) {
                                        if ((textScrollY -= rowHeight) < 0) {
                                            textScrollY = 0;
                                        }
                                    }
                                }

                                // entries flagged with 4096 cannot be selected and are skipped
                                if (testFlag(131072L, 131072L) && mapState(currentScene) == 0) {

                                    do {
                                        // The cursor stops at 1, so entry 1 must not carry bit
                                        // 4096, or this loop never ends.
                                        if (--cursorIndex <= 0) {
                                            cursorIndex = 1;
                                        }

                                    } while ((currentMenuItems[cursorIndex] & 4096) != 0);

                                    measureItem();
                                    // menuScrollRows counts the selectable rows scrolled off the top.
                                    // Moving onto or above the first visible row scrolls up by
                                    // one.
                                    if (cursorIndex <= menuScrollRows) {
                                        menuScrollRows--;
                                    }
                                }
                                else
                                    if (testFlag(262144L, 262144L) && mapState(currentScene) == 0) {
                                        do {
                                            // The lowest selectable row is length-3 because the
                                            // last two entries are soft keys. That row must not
                                            // carry bit 4096, or the loop never ends.
                                            if (++cursorIndex > currentMenuItems.length - 3) {
                                                cursorIndex = currentMenuItems.length - 3;
                                            }

                                            // When the cursor moves past the visible window of
                                            // visibleRowCount rows, the scroll is set so the cursor is
                                            // the last visible row. Flagged entries do not count
                                            // as rows. Example: cursor 7, visibleRowCount 5 and one
                                            // flagged entry in 1..7 give menuScrollRows = 1.
                                            if (cursorIndex > visibleRowCount && cursorIndex - visibleRowCount > menuScrollRows) {
                                                int i = 0;

                                                for (int j = 1; j <= cursorIndex; ++j) {
                                                    if ((currentMenuItems[j] & 4096) != 0) ++i;
                                                }

                                                menuScrollRows = cursorIndex - visibleRowCount - i;
                                            }
                                        } while ((currentMenuItems[cursorIndex] & 4096) != 0);

                                        measureItem();
                                    }
                                    else
                                        if (testFlag(32768L, 32768L)) {
                                            // Left and right change values only in scenes 1, 3 and
                                            // 16, and only on rows whose action is 5 (cycle) or 6
                                            // (toggle).
                                            switch (currentScene) {
                                                case 1:
                                                case 3:
                                                case 16:
                                                    if (sceneMenuActions[currentScene][cursorIndex] == 5) {
                                                        cycleMenuIndex(false);
                                                    }
                                                    if (sceneMenuActions[currentScene][cursorIndex] == 6) {
                                                        toggleOption();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        else
                                            if (testFlag(65536L, 65536L)) {
                                                switch (currentScene) {
                                                    case 1:
                                                    case 3:
                                                    case 16:
                                                        if (sceneMenuActions[currentScene][cursorIndex] == 5) {
                                                            cycleMenuIndex(true);
                                                        }
                                                        if (sceneMenuActions[currentScene][cursorIndex] == 6) {
                                                            toggleOption();
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            else
                                                if (testFlag(4096L, 4096L)) {
                                                    // Bit 4096 alone selects only in non-list states.
                                                    // The combined 20480 test selects in every state.
                                                    if (mapState(currentScene) != 0) {
                                                        selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                                                    }
                                                }
                                                else
                                                    if (testFlag(8192L, 8192L)) {
                                                        selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 1]);
                                                    }
                                                    else if (testFlag(20480L, 20480L)) {
                                                        selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
                                                    }

                                // This runs on top of the chain above. textScrollRow stays within
                                // 0..textRowCount - visibleTextRows and moves only when there are more
                                // entries than visible rows.
                                if (textRowCount > visibleTextRows) {
                                    if (testBits(131072L, 131072L) || testFlag(131072L, 131072L)) {

                                        if (textScrollRow > 0) --textScrollRow;
                                    }

                                    else if ((testBits(262144L, 262144L) || testFlag(262144L, 262144L)) && textScrollRow < textRowCount - visibleTextRows) {
                                        ++textScrollRow;
                                    }
                                }
                            }
        }
    }

    /**
     * Turns menuScrollRows, a count of selectable rows, back into a currentMenuItems index. Each flagged
     * entry passed adds one to the index. Example: with entry 3 flagged and menuScrollRows = 2, the
     * start at 1 gives 3, then the flag pushes it to 4.
     */
    private static void computeScroll() {
        scrollPos = 1;

        if (itemCount > pageSize) {
            int i = 1;

            while ((currentMenuItems[i] & 4096) != 0) ++i;

            // Start from the first unflagged entry. If every entry is flagged, this walks off the
            // end of the array.
            scrollPos = i + menuScrollRows;

            for (; i < scrollPos; ++i) {
                if ((currentMenuItems[i] & 4096) != 0) ++scrollPos;
            }

            // Step back so the result never lands on a flagged entry.
            while ((currentMenuItems[scrollPos] & 4096) != 0) {
                --scrollPos;
            }
        }

        else {
            // When every item fits on one page, the scroll position is the fixed defaultScroll.
            scrollPos = defaultScroll;
        }
    }

    /**
     * Items 25 and 26 are drawn as "label: value", so their width includes the label and ": ". In
     * scene 0 the width comes only from languageNameCodes and replaces any prefix.
     */
    private static void measureItem() {
        if (currentMenuItems[cursorIndex] == 25) {
            itemWidth = textWidth(getCodes(soundValueTextId));
            itemWidth += textWidth(encodeText(": "));
        }
        else if (currentMenuItems[cursorIndex] == 26) {
            itemWidth = textWidth(getCodes(audioPlaying ? 46 : 47));
            itemWidth += textWidth(encodeText(": "));
        }
        else {
            itemWidth = 0;
        }

        if (currentScene == 0) {
            itemWidth = textWidth(languageNameCodes[languageIds[cursorIndex - 1]]);
        }
        else {
            itemWidth += textWidth(getCodes(currentMenuItems[cursorIndex]));
        }
    }

    public final void hideNotify() {

        // The game pauses on hide only when idleTimeout is zero or less.
        if (idleTimeout <= 0) pauseGame();
    }

    public final void keyPressed(int keyCode) {
        long bit;
        // actionMask returning 0 marks a key with no mapping; such keys are ignored completely.
        if (keyCode == 0 || (bit = actionMask(keyCode)) == 0L) {
            return;
        }
        if (cheatEnabled) {
            // Only masks from 1 to 512 feed the sequence. The digit is the bit's index counted
            // from bit 1, so it runs 0 to 9.
            if (bit >= 1 && bit <= 512) {

                // The multiply, add and modulo keep only the newest digits. Example: with
                // keySequenceMod 1000, sequence 123 and digit 4, the result is 1234 % 1000 = 234.
                keySequence *= 10;

                keySequence += actionIndex(bit) - actionIndex(1L);

                keySequence %= keySequenceMod;

                switch (keySequence) {
                    case 61363848:
                        cheatFlags |= 2;
                        // Clearing the sequence after a match stops the same digits from matching
                        // again.
                        keySequence = 0;
                        break;
                    case 84836316:
                        cheatFlags |= 1;
                        keySequence = 0;
                        break;
                }
            }

        }

        // The bit is recorded in both the held set and the latched set.
        inputBits |= bit;
        keysLatched |= bit;
    }

    public final void keyReleased(int keyCode) {
        clearInputBit(keyCode);
    }

    public final void paint(Graphics g) {

        // A nonzero phase replaces the whole frame with the error text and skips all other
        // drawing.
        if (saveErrorPhase != 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("error saving message", 10, 10, 0);
            return;
        }

        if ((runFlags & 2) == 2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);

            // With fl bit 2 set, a backdrop is picked by cls(): a flat colour for 60, 45, 70 and
            // 10, then sprites[5] if it is loaded, then the menu or playfield chosen by gui.
            if (getCounter() == 60 || getCounter() == 45 || getCounter() == 70 || getCounter() == 10) {

                fillColorRect(g, 9627387, 0, 0, screenWidth, screenHeight);

            }
            else
                if (spriteSheets[5] != null) {
                    g.setColor(9559547);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    spriteSheets[5].paintFrame(g, 0, screenWidth / 2, screenHeight / 2, 0);
                }
                else
                    if (flightPhase == 0) {

                        drawRunUpScene(g, true);
                        drawScreenBorder(g);
                    }
                    else {
                        drawHorizon(g);
                        drawWaterStrip(g);
                        drawScreenBorder(g);
                    }

            selectFont(1);
            resetFontPalette(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            int clipWidth = screenWidth;
            int clipHeight = screenHeight;
            int f1 = mapState(currentScene);

            int offX = 0;
            int offY = 0;

            // && binds tighter than ||, so cls() 65 always insets the area. cls() 50 insets only
            // with pauseMenuOpen or map state 6, 7 or 8.
            if (getCounter() == 65 || getCounter() == 50 && (pauseMenuOpen || f1 == 8 || f1 == 6 || f1 == 7)) {

                // The inset is screenWidth/30 on each side. At 240 wide that is 8 per side, giving
                // a width of 224.
                clipWidth = clipWidth - (screenWidth / 30 + screenWidth / 30);
                clipHeight -= (60 - spriteSheets[2].getFrameHeight(6)) / 2 + 30;
                offY = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                offX = screenWidth / 30;
            }

            drawTextById(g, 1, offX, offY, clipWidth, clipHeight, 0, 3);

        }
        else {
            switch (gameState) {
                case 0:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;

                case 10:
                    paintLoading(g);
                    break;
                case 20: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    spriteSheets[31].paintStep(g, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);

                    int logoHeight = spriteSheets[31].stepFrameHeight(0, 0);
                    int logoWidth = spriteSheets[31].stepFrameWidth(0, 0);

                    // fade the overlay alpha up and down every 300 ticks
                    boolean a = (animTick / 300 & 1) == 0;
                    // lp runs 0..299 and is reversed on even cycles, so the alpha rises and falls
                    // in turns.
                    int lp = animTick % 300;

                    if (a) lp = 300 - lp;

                    // Capped at 254 so the value fits in the alpha byte. An even cycle at lp 0
                    // would otherwise give 300.
                    if (lp > 254) lp = 254;

                    int overlayColor = 16777215;

                    // White with lp as alpha in bits 24 to 31. Example: animTick 450 is in odd
                    // cycle 1, so lp is 150 and the alpha is 150.
                    overlayColor += lp << 24;

                    int x = (screenWidth - logoWidth) >> 1,
                            y = (screenHeight - logoHeight) >> 1,

                            dx = x + logoWidth,
                            dy = y + logoHeight;

                    fillTiledRect(g, x, y, dx - x + 1, dy - y + 1, overlayColor);

                    break;
                }

                case 40:
                    selectFont(1);
                    resetFontPalette(0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(10066329);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (spriteSheets[5] != null) {
                        SpriteSheet sheet = spriteSheets[5];
                        int frm = 0;
                        int x = screenWidth / 2;
                        int y = (60 - spriteSheets[2].getFrameHeight(6)) / 2 + spriteSheets[7].getFrameHeight(frm);

                        sheet.paintFrame(g, frm, x, y, 0);
                    }
                    if (introAnimation != null) {
                        introAnimation.draw(g);
                    }
                    break;
                case 45:
                    paintLoading(g);
                    break;
                case 50:
                    g.setClip(0, 0, screenWidth, screenHeight);

                    paintScene(g);

                    switch (mapState(currentScene)) {
                        case 0:
                            drawItemList(g);
                            drawScrollArrows(g);
                            break;
                        case 1:
                            drawTextScreen(g);
                            drawScrollArrows(g);

                            break;
                        case 2:
                            drawTextScreen(g);

                            break;
                        case 3: {
                            int totalH = visibleTextRows * menuFontHeight;
                            int dy;
                            if (pauseMenuOpen) {

                                int dy1 = (60 - spriteSheets[2].getFrameHeight(6)) / 2;
                                // Centres the table of height totalH between the header offset and
                                // a 30-pixel bottom strip. Example: height 320, header offset 20
                                // and totalH 200 give (270 - 200) / 2 + 20 = 55.
                                dy = (screenHeight - (60 - spriteSheets[2].getFrameHeight(6)) / 2 - 30 - totalH) / 2 + dy1;
                            }
                            else {

                                int dy1 = (60 - spriteSheets[2].getFrameHeight(6)) / 2 + spriteSheets[7].getFrameHeight(0)
                                        + spriteSheets[5].getFrameHeight(1) - spriteSheets[5].getFrameHeight(1);
                                dy = (screenHeight - ((60 - spriteSheets[2].getFrameHeight(6)) / 2 + spriteSheets[7].getFrameHeight(0)
                                        + spriteSheets[5].getFrameHeight(1)) - 30 + spriteSheets[5].getFrameHeight(1) - totalH) / 2 + dy1;
                            }

                            drawTextPage(g, screenWidth / 30, dy,
                                    screenWidth - screenWidth / 30 - screenWidth / 30, visibleTextRows);

                            break;
                        }
                        case 4:
                            drawUpgradeShop(g);

                            break;
                        case 5:
                            drawGoalsScreen(g);
                            break;
                        case 6: {
                            g.setClip(0, 0, screenWidth, screenHeight);

                            selectFontWithSpacing(2, 0);
                            int h = screenHeight,

                                    cx = screenWidth / 2,

                                    x,
                                    y = h / 8,
                                    bx = screenWidth - screenWidth * 2 / 8,
                                    by = h - h * 2 / 8;

                            // The frame is three quarters of the screen wide, widened to fit text
                            // 73 plus two frame widths. The upper clamp runs second, so it wins on
                            // narrow screens.
                            if (bx < (textWidthOf(73) + spriteSheets[1].getFrameWidth(8) * 2)) {
                                bx = textWidthOf(73) + spriteSheets[1].getFrameWidth(8) * 2;
                            }
                            if (bx > (screenWidth - spriteSheets[1].getFrameWidth(8) * 2)) {
                                bx = (screenWidth - spriteSheets[1].getFrameWidth(8) * 2);
                            }
                            x = (screenWidth - bx) / 2;
                            // The space left after the title and five lines is split into 7 gaps.
                            int offset = (by - menuFontHeight - lineHeight * 5) / 7;
                            drawFrame(g, x, y, bx, by);

                            g.setClip(0, 0, screenWidth, screenHeight);

                            String str = getString(168);

                            selectFont(0);
                            resetFontPalette(0);
                            drawText(g, str, cx, y, 1);

                            y += offset << 1;
                            y += menuFontHeight;
                            selectFontWithSpacing(2, 0);

                            // The rank is kept in tenths: 15 shows as "X1.5".
                            int p1 = clampFrameD(), dx;

                            for (int idx = 0; idx < 3; ++idx) {
                                String m = getString(66) + " " + getString(idx + 67);
                                String v = "";
                                switch (idx) {
                                    case 0:
                                        v = "$" + distance;
                                        break;
                                    case 1:
                                        v = "$" + peakHeight;
                                        break;
                                    case 2:
                                        v = "X" + p1 / 10 + "." + p1 % 10;
                                        break;
                                }
                                drawText(g, m, x + screenWidth / 24, y, 20);
                                drawText(g, v, x + bx - screenWidth / 24, y, 24);
                                y += offset + lineHeight;
                            }

                            drawTextLine(g, 70, x + screenWidth / 24, y, 20);

                            // The total is the sum times the rank in tenths, with truncating
                            // division. Example: (100 + 50) * 15 / 10 = 225.
                            p1 = (distance + peakHeight) * p1 / 10;
                            drawText(g, "$" + p1, x + bx - screenWidth / 24, y, 24);

                            // Text 73 is drawn as a block whose bottom sits halfway into the
                            // bottom margin, or as a single line anchored at that point.
                            if ((dx = wrappedLineCount(73, bx) * lineHeight) > 2) {
                                drawTextById(g, 73, x, h - (h - by) / 2 - dx, bx, dx, 0, 17);
                            }
                            else drawTextLine(g, 73, cx, h - (h - by) / 2, 33);
                            break;
                        }
                        case 7:
                            drawNewGoals(g);
                            break;
                        case 8:
                            drawPopup(g);
                            break;
                    }

                    // The left soft key is hidden by hiddenSoftKeys bit 2 and in list state 0. The right
                    // soft key is hidden by hiddenSoftKeys bit 1.
                    if ((hiddenSoftKeys & 2) == 0 && mapState(currentScene) != 0) {
                        drawSoftKeyIcon(g, 0, currentMenuItems[currentMenuItems.length - 2]);
                    }

                    if ((hiddenSoftKeys & 1) == 0) {
                        drawSoftKeyIcon(g, 2, currentMenuItems[currentMenuItems.length - 1]);
                    }
                    break;
                case 55:
                    drawShopIntro(g);
                    break;
                case 60:
                    paintLoading(g);
                    break;
                case 65:
                    switch (flightPhase) {
                        case 0:
                            drawRunUpScene(g, false);
                            break;
                        case 1:
                            g.setClip(0, 0, screenWidth, screenHeight);

                            drawHorizon(g);
                            drawLayers(g);
                            drawWaterStrip(g);
                            paintInstruments(g);
                            drawFlightButtons(g);
                            drawTileGrid(g);
                            break;
                        // Layers are painted back to front. In gui 2 the timer bar comes before
                        // the menu, so the menu covers it.
                        case 2:
                            g.setClip(0, 0, screenWidth, screenHeight);

                            drawHorizon(g);
                            drawLayers(g);

                            drawTileGrid(g);

                            drawWaterStrip(g);

                            drawSpeedLines(g);

                            paintTerrain(g);
                            paintInstruments(g);
                            drawFlightButtons(g);
                            break;
                    }
                    break;
                case 70:
                    paintLoading(g);
                    break;
                case 75:
                    drawFinale(g);
                    break;
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        // gh records the last pointer event: 1 for press, 2 for drag, 3 for release.
        lastPointerEvent = 2;
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        lastPointerEvent = 1;
    }

    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        lastPointerEvent = 3;
    }

    @Override
	// ======================================循环主体
    public final void run() {
        // Clearing bit 1 ends the thread after the current pass, and no further repaint is issued.
        while ((runFlags & 1) == 1) {
            try {
                int width = getWidth();
                int height = getHeight();
                // Polled every pass as well as in sizeChanged, so a size change is applied even if
                // that callback is never delivered.
                if (screenWidth != width || screenHeight != height) {
                    setScreenSize(width, height);
                }
                // Suspended branch: it only repaints every 100 ms and skips timing, input and the
                // game tick through continue. An exception here falls through to a normal frame.
                if ((runFlags & 2) == 2) {
                    Thread.sleep(100L);
                    if (lastPointerEvent == 3) {
                        // Bit 2 is checked again because it can be cleared while sleeping.
                        if ((runFlags & 2) == 2) {
                            resetInputState();
                            System.gc();
                            // Slot reload runs under audioPaused. Only the 12 slots with an id of 0
                            // or more are reloaded, because -1 marks an empty slot.
                            if (playersReleased) {
                                audioPaused = true;
                                playersReleased = false;
                                for (int i = 0; i < 12; i++) {
                                    if (slotSoundIds[i] >= 0) {
                                        loadPlayer(i);
                                    }
                                }
                                // The active slot is resumed only when pausedMusicId is not negative
                                // and a nonzero value is pending. The stored value is written
                                // after startPlayer.
                                if (pausedMusicId >= 0 && savedPlaysLeft != 0) {
                                    startPlayer(currentTrack);
                                    slotPlaysLeft[currentTrack] = savedPlaysLeft;
                                }
                                locked = false;
                                audioPaused = false;
                                // The deferred slot action runs only after locked and audioPaused
                                // are cleared. -1 means nothing is pending.
                                if (deferredMusicId >= 0) {
                                    queueSound(deferredMusicId, pendingRepeat);
                                    deferredMusicId = -1;
                                }
                            }
                            System.gc();
                            if (pauseMenuOpen) {
                                silencePauseMenu();
                            }
                            if (musicRestartPending) {
                                // Sent once per musicRestartPending request, since the flag is cleared
                                // straight after.
                                playEffect(32768, -1);
                                musicRestartPending = false;
                            }
                            runFlags = 1;
                            // The final value is 5, which sets bits 1 and 4 and clears bit 2, so
                            // the next pass runs a normal frame with the idle timeout armed.
                            runFlags = 5;
                            frameDelta();
                        }
                        frameDelta();
                    }
                    // 重绘
                    repaint();
                    // 刷新屏幕
                    serviceRepaints();
                    continue;
                }
            } catch (Exception e) {
            }
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
            // 系统当前时间
            currentTime = System.currentTimeMillis();
            if (lastFrameTime == 0L) {
                lastFrameTime = currentTime;
            }
            // Milliseconds since the previous frame. The first frame sees 0 because lastFrameTime
            // is seeded above.
            long elapsed = currentTime - lastFrameTime;
            if (idleTimeout > 0 && (runFlags & 4) == 4 && elapsed > idleTimeout) {
                pauseGame();
            }
            // Pads a slow frame to at least 65 ms. If the sleep appears to take 2000 ms or more,
            // currentTime keeps its pre-sleep value, so a clock jump does not count as elapsed
            // frame time.
            if (limitFrameRate && elapsed < 65L) {
                try {
                    Thread.sleep(65L - elapsed);
                } catch (Exception e) {
                }
                long newTime = System.currentTimeMillis();
                if (newTime - currentTime < 2000L) {
                    currentTime = newTime;
                }
            }
            // Input bits are folded in whenever a key is latched, and otherwise at most once every
            // 300 ms.
            if (keysLatched != 0L || System.currentTimeMillis() - lastInputTime > 300L) {
                accumulatedInput |= inputBits;
                lastInputTime = System.currentTimeMillis();
            }
            // While the cooldown counts down, all input is discarded each frame. resetInputState
            // runs on the frame it reaches 0.
            if (cooldown > 0) {
                cooldown--;
                inputBits = keysLatched = 0L;
                if (cooldown == 0)
                    resetInputState();
            }
            lastFrameTime = currentTime;
            if (saveErrorPhase != 0) {
                // Phase 1 becomes 2 in the same frame. In phase 2 the game tick is skipped, and
                // only these two flag tests either quit or return to phase 0.
                if (saveErrorPhase == 1) {
                    saveErrorPhase = 2;
                }
                if (saveErrorPhase == 2) {
                    // The tick below is skipped in this phase, so the latched keys are taken here.
                    flagBits = keysLatched;
                    keysLatched = 0L;
                    if (testFlag(532480L, 532480L))
                        quit();
                    else if (testFlag(20512L, 20512L))
                        saveErrorPhase = 0;
                }
            } else if ((runFlags & 2) != 2) {
                // Latched keys are copied into flagBits and then cleared, so each press is seen by
                // exactly one tick.
                flagBits = keysLatched;
                keysLatched = 0L;
                // 游戏主体
                try {
                    handleTouch();
                    // The argument passed to requestState in each case matches another case label
                    // here.
                    switch (gameState) {
                    case 0:
                        requestState(10);
                        break;
                    case 10:
                    	if (spriteSheets == null) {
                            // 33 entries, because indices up to 32 are used below.
                            spriteSheets = new SpriteSheet[33];
                        }
                        if (initialized && runStage())
                        	handleBack();
                        // 初始化
                        if (!initialized) {
                        	// Loading is spread over frames, with one nextStage case per tick.
                        	// Stages not listed, such as 5 and 13, do nothing. The introAnimation in
                        	// stage 9 needs sprites[6], which stage 4 loads.
                        	switch (nextStage) {
                        	case 0:
                        		soundLoopRunning = true;
                                // -1 marks every slot empty before anything is loaded. The reload
                                // loop in the suspended branch depends on this.
                                for (int i = 0; i < 12; i++) {
                                	slotSoundIds[i] = -1;
                                }
                                soundTask = new Starter();
                                new Thread(soundTask).start();
                                // Each "s" message is set before menu sprites load, and each "i"
                                // message is set before sprite data loads.
                                selectResourceFiles("s", sheetChunkStarts);
                                ensureSheet(0);
                                closeResourceFile();
                                selectResourceFiles("i", imageChunkStarts);
                                loadSpriteData(0, 0);
                                closeResourceFile();
                                initArrays();
                                loadFont(1);
                                selectFont(1);
                                textFontHeight = rowHeight;
                                break;
                        	case 1:
                        		loadFont(0);
                                selectFont(0);
                                menuFontHeight = rowHeight;
                                fontImages.loadFrame(1);
                                loadFont(2);
                                selectFont(2);
                                lineHeight = rowHeight;
                        		break;
                        	case 2:
                        		loadSettings();
                                initTextCaches();
                                loadLanguageList();
                                if (selectedLanguage != -1) {
                                    int index = selectedLanguage;
                                    // The value is reached through availableLanguageIndexes, so selectedLanguage is a
                                    // availableLanguageIndexes index and not a languageIds index. -1 skips this.
                                    switchLanguage(languageIds[availableLanguageIndexes[index]]);
                                    loadPack();
                                }
                                selectResourceFiles("s", sheetChunkStarts);
                        		break;
                        	case 3:
                        		ensureSheet(1);
                                ensureSheet(2);
                                ensureSheet(3);
                                ensureSheet(4);
                                ensureSheet(5);
                        		break;
                        	case 4:
                        		if (spriteSheets[7] == null) {
                                    ensureSheet(7);
                                }
                                ensureSheet(6);
                        		break;
                        	case 6:
                        		closeResourceFile();
                                selectResourceFiles("i", imageChunkStarts);
                        		break;
                        	case 7:
                        		loadSpriteData(1, 1);
                                loadSpriteData(2, 2);
                                loadSpriteData(3, 3);
                                loadSpriteData(4, 4);
                        		break;
                        	case 8:
                        		loadSpriteData(5, 5);
                        		break;
                        	case 9:
                        		// Sprite 7 and its atlas are loaded only when absent, so anything
                        		// already loaded is kept.
                        		if (spriteSheets[7].atlas == null) {
                                    loadSpriteData(7, 7);
                                }
                                loadSpriteData(6, 6);
                                introAnimation = new Sprite(4, spriteSheets[6]);
                        		break;
                        	case 10:
                        		closeResourceFile();
                        		break;
                        	case 11:
                        		selectResourceFiles("s", sheetChunkStarts);
                        		ensureSheet(31);
                        		closeResourceFile();
                        		selectResourceFiles("i", imageChunkStarts);
                        		loadSpriteData(31, 31);
                        		closeResourceFile();
                        		break;
                        	case 12:
                        		try {
                                    // getAppProperty returns null when the attribute is missing.
                                    // The resulting exception from trim() lands in the catch,
                                    // which leaves hasInfoUrl false.
                                    if ((infoUrl = app.getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
                                        hasInfoUrl = true;
                                    }
                        		} catch (Exception e) {
                                    hasInfoUrl = false;
                                }
                        		break;
                        	case 14:
                        		System.gc();
                        		break;
                        	}
                        	if (advanceLoadStage()) {
                        		initialized = true;
                        	}
                        }
                        break;
                    case 20:
                    	// Counts down by 10 per tick. For example, animTick = 100 is freed on the
                    	// 11th tick, when it reaches -10. The data released here was loaded in
                    	// stage 11.
                    	if ((animTick -= 10) < 0) {
                            spriteSheets[31] = null;
                            tileFillPixels = null;
                            requestState(30);
                        }
                        break;
                    case 30:
                    	requestState(40);
                        break;
                    case 40:
                    	if (introAnimation != null) {
                            introAnimation.update();
                        }
                        if (introAnimation != null && introAnimation.isReady()) {
                            // Once the introAnimation reports ready it stays up for 4000 ms, timed from
                            // the first ready frame. After that the introAnimation and sprites[6] are
                            // released.
                            if (introReadyTime == 0L) {
                            	introReadyTime = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - introReadyTime > 4000L) {
                                introAnimation = null;
                                spriteSheets[6] = null;
                                goToMenu(2, true);
                            }
                        }
                        break;
                    case 45:
                    	if (runStage()) {
                    		// After a crash, scene 18 is entered on top of scene 2, and the flag
                    		// is cleared so this happens only once.
                    		if (flightEnded) {
                                goToMenu(2, true);
                                goToMenu(18, true);
                                flightEnded = false;
                            } else {
                                goToMenu(2, true);
                            }
                        }
                        break;
                    case 50:
                    	updateInput();
                        break;
                    case 55:
                    	shopIntro.update();
                        if (shopIntro.isReady()) {
                            goToMenu(18, true);
                            shopIntroSeen = true;
                            saveSettings();
                            shopIntro.reset();
                        }
                        break;
                    case 60:
                    	if (applyStage())
                    		requestState(65);
                        break;
                    case 65:
                    	switch (flightPhase) {
                    	case 0:
                    		// The mode 0 update runs only when none of the first three blocked
                    		// entries is set. Otherwise scene 22 takes over.
                    		if (!pendingPopups[0] && !pendingPopups[1] && !pendingPopups[2]) {
                                updatePlaneSprite();
                                updateSprites();
                                moveCurtain();
                            } else {
                                goToMenu(22, true);
                            }
                    		break;
                    	case 1:
                    		if (testFlag(8192L, 8192L)) {
                                openPauseMenu();
                            } else {
                                updateSprites();
                                // Positions are fixed point with 10 fraction bits. The camera only
                                // moves forward and keeps the plane at most one third across. For
                                // example, width 240 gives 245760 / 3 = 81920 (80 px), so a
                                // relative x of 90000 advances cameraX by 8080.
                                if (plane.x - cameraX >= (screenWidth << 10) / 3) {
                                	cameraX += plane.x - cameraX - (screenWidth << 10) / 3;
                                }
                                // The vertical scroll only moves up: when the plane is in the
                                // upper half, scrollY is pulled back so the plane sits at half
                                // height. It runs after updateSprites and before updateScenery,
                                // which then sees the new scroll.
                                if (plane.y - scrollY <= (screenHeight << 10) / 2) {
                                    scrollY -= (screenHeight << 10) / 2 - (plane.y - scrollY);
                                }
                                updateScenery();
                                moveCurtain();
                                updatePlaneSprite();
                            }
                            break;
                        case 2:
                        	updateFlight();
                        	break;
                    	}
                    	break;
                    case 70:
                    	switch (nextStage) {
                    	case 0:
                    		// Stage 0 releases the gameplay sprites and effects before the help
                    		// screen assets are loaded in later stages.
                    		releaseAllPlayers();
                    		unloadFont(4);
                    		unloadFont(3);
                    		spriteSheets[15] = null;
                    		spriteSheets[16] = null;
                    		spriteSheets[17] = null;
                    		spriteSheets[20] = null;
                    		spriteSheets[19] = null;
                    		spriteSheets[30] = null;
                    		splashEffect = null;
                    		crashEffectA = null;
                    		crashEffectB = null;
                    		spriteSheets[25] = null;
                    		spriteSheets[18] = null;
                    		spriteSheets[32] = null;
                    		spriteSheets[2] = null;
                    		spriteSheets[1] = null;
                    		spriteSheets[4] = null;
                    		selectResourceFiles("s", sheetChunkStarts);
                    		System.gc();
                    		break;
                    	case 1:
                    		ensureSheet(12);
                            if (spriteSheets[5] == null) {
                                ensureSheet(5);
                            }
                    		break;
                    	case 2:
                    		closeResourceFile();
                            acquireSoundPlayer(0x8001);
                            acquireSoundPlayer(0x2009);
                            acquireSoundPlayer(0x200A);
                            selectResourceFiles("i", imageChunkStarts);
                    		break;
                    	case 3:
                    		loadSpriteData(12, 12);
                            if (spriteSheets[5].atlas == null) {
                                loadSpriteData(5, 5);
                            }
                    		break;
                    	case 4:
                    		closeResourceFile();
                            finaleMarker = new Sprite(6, spriteSheets[12]);
                            finaleMarker.setAnimation(0);
                            // Placed at the right screen edge, centred vertically.
                            finaleMarker.setPosition(screenWidth, screenHeight / 2);
                    		break;
                    	}
                    	if (advanceLoadStage()) {
                    		requestState(75);
                    	}
                    	break;
                    case 75:
                    	updateFinale();
                    	break;
                    case 100:
                    	quit();
                    	break;
                    }
                    // Runs after every tick, whichever case ran.
                    applyPendingState();
                } catch (Exception e) {
                }
            }
            // Runs every pass, including phase 1 and 2 frames where the tick is skipped.
            resetFlags();
            if ((runFlags & 8) == 8) {
                // With bit 8 set, the loop spins in 1 ms sleeps until bit 2 is set.
                while ((runFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
            }
            if (pendingUrlRequest != null){
            	// The request is cleared before the call, so it is issued once even if
            	// platformRequest throws.
            	String request = pendingUrlRequest;
            	pendingUrlRequest = null;
            	try {
                    app.platformRequest(request);
                    Thread.sleep(500L);
                } catch (Exception e) {
                    // swallow
                }
            }
            if ((runFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    @Override
    protected final void sizeChanged(int newWidth, int newHeight) {
        setScreenSize(newWidth, newHeight);
    }

    /**
     * Refreshes which upgrade steps can be bought with the current gold. In each of the shop's
     * price rows, the unbought steps from upgradeLevels[row] on are made positive while their running sum
     * stays within gold, and negative past it, so that setPosition buys only affordable steps.
     */
    private static void refreshAffordableSteps() {
        for (int row = 0; row < upgradePrices.length; row++) {
            markAffordableSteps(row);
        }
    }

    /**
     * Applies the sound option soundOption: 0 plays music and effects, 1 only effects, 2 nothing.
     * Running players are stopped first, and soundValueTextId becomes the option's text (48, 49 or 47),
     * which the options rows show as the value of the sound item.
     */
    private static void applyMenuChoice() {
        switch (soundOption) {
            case 0:
                setSoundOptions(true, true, true);
                soundValueTextId = 48;
                break;
            case 1:
                setSoundOptions(false, true, true);
                soundValueTextId = 49;
                break;
            default:
                setSoundOptions(false, false, true);
                soundValueTextId = 47;
                break;
        }
    }

    /**
     * Scatters the six clouds over the visible sky at the start of a flight. Each one gets a
     * random group of its sheet, a screen x from 0 to screenWidth and a height in the upper two
     * thirds of the view, the same band that updateSprites uses when it respawns a cloud.
     */
    private static void initClouds() {
        for (int i = 0; i < 6; i++) {
            Sprite cloud = sprites[i];
            int x = (random.nextInt() & 0x7fffffff) % (screenWidth + 1) + (cameraX >> 10);
            int y = (random.nextInt() & 0x7fffffff) % (screenHeight - screenHeight / 3 + 1)
                    + screenHeight / 3 + (scrollY >> 10);
            cloud.setAnimation((random.nextInt() & 0x7fffffff) % cloud.sheet.animCount);
            setCloudSpeed(cloud);
            cloud.distance = (x << 10) - cameraX;
            cloud.setPosition(x, y);
            cloud.dead = false;
        }
    }

    /**
     * Arms the ground check of the flight that starts now: until the plane is shown within
     * cameraMarginY of the top, movePlane pans the view down toward the water.
     */
    private static void resetGroundCheck() {
        groundChecked = false;
    }

    /**
     * Sync point with the sound thread, passed before the players-released flag is read. Taking
     * the class lock makes the flags that the other thread wrote before its own sync point
     * visible here, and the yield lets a thread that is between two steps finish them first.
     */
    private static synchronized void syncState() {
        Thread.yield();
    }

    /**
     * Frees the entries of the loaded text pack (first entry loadedPackInfo[1], count loadedPackInfo[2]): the
     * entries themselves, their expanded texts and their wrapped lines. loadedPackInfo[0] = -1 then marks
     * that no pack is loaded, so the next loadPack reads one even for the same language.
     */
    private static void clearPackTexts() {
        short start = loadedPackInfo[1];
        short count = loadedPackInfo[2];
        int entry = start;

        for (int i = 0; i < count; i++) {
            plainTexts[entry] = null;
            int cached = indexOfLoaded(entry);
            if (cached > 0) {
                expandedTexts[cached] = null;
            }

            clearCachedLine(findSlot(entry, false));
            entry++;
        }

        loadedPackInfo[0] = -1;
    }

    /**
     * Sets progress back to its first-start values: no gold, the first day, no upgrade bought and
     * the original prices, no goal reached, only the first stage tab open, no popup waiting and
     * the story not seen. The language and the sound and vibration choices stay as they are. Then
     * it saves.
     */
    private static void resetProgress() {
        int[][] firstPrices = {{-10, -30, -50, -90, -175, -300, -600, -1000, -2000, -4000},
                {-15, -45, -80, -150, -400, -750, -1500, -3500, -6000, -10000},
                {-10, -30, -50, -100, -175, -375, -800, -2000, -4000, -6500}, {-50, -1000, -5000},
                {-250, -2000, -10000}, {-50, -100, -150, -300, -600, -1000, -2000, -3500, -6000, -10000}};
        gold = 0;
        dayIndex = 0;
        // The rows are refilled in place, so rampUpgradePrices, dragUpgradePrices and tableA..tableD keep the same arrays.
        for (int row = 0; row < upgradePrices.length; row++) {
            upgradeLevels[row] = 0;
            System.arraycopy(firstPrices[row], 0, upgradePrices[row], 0, firstPrices[row].length);
        }
        for (int i = 0; i < goalsCompleted.length; i++) {
            goalsCompleted[i] = false;
        }
        // Tab 0 is open; the others stay locked (-1) until updateScore counts enough goals.
        tabProgress[0] = 0;
        for (int i = 1; i < tabProgress.length; i++) {
            tabProgress[i] = -1;
        }
        for (int i = 0; i < pendingPopups.length; i++) {
            pendingPopups[i] = false;
        }
        shopIntroSeen = false;
        saveSettings();
    }

    /**
     * Switches vibration on or off. The options row 26 shows the flag as On (46) or Off (47).
     */
    private static void toggleOption() {
        setVibration(!audioPlaying);
        saveSettings();
    }

    /**
     * Starts a load (states 10, 45, 60 and 70) with no input left over from the screen that asked
     * for it, such as the OK that started a flight or the tap that closed a result, so that it
     * cannot act again in the screen that the load leads to.
     */
    private static void clearInputBeforeLoad(int newState) {
        resetInputState();
    }

    /**
     * Lets a key close the dialogs of scenes 20 to 22 (result, new goals, popup before a flight) as
     * a tap does; their footer text 73 asks for any key. A tap in the same tick has already been
     * handled by updateInput, so it is not taken twice. In scene 22 the first set popup flag is
     * cleared, the flight buttons are rebuilt and the popup layout dropped before leaving.
     */
    private static void updateDialog() {
        if (lastPointerEvent == 3 || flagBits == 0L) {
            return;
        }

        if (currentScene == 22) {
            for (int i = 0; i < 3; ++i) {
                if (pendingPopups[i]) {
                    pendingPopups[i] = false;
                    break;
                }
            }
            saveSettings();

            layoutFlightButtons();
            dialog = null;
        }

        selectMenu(sceneMenuActions[currentScene][currentMenuItems.length - 2]);
    }

    /**
     * Opens the in-game menu (scene 15) over the frozen flight. The game sounds stop, and
     * pauseMenuOpen keeps the flight picture behind the menus until Continue (action 22), Restart
     * or Main menu clears it; Continue starts the engine loop again.
     */
    private static void openPauseMenu() {
        stopAllSounds();
        pauseMenuOpen = true;
        goToMenu(15, true);
    }

    /**
     * Keeps the in-game menu silent after a system resume: the resume restarts the music slot
     * that was active when the game was suspended (the flight's engine loop), so the sounds are
     * stopped again, as openPauseMenu stopped them when the menu opened.
     */
    private static void silencePauseMenu() {
        stopAllSounds();
    }

    /**
     * Reads the settings and the progress back from record 1 (layout in saveSettings). Without a
     * saved record this is the first start: firstRun is set and every stage tab but the first is
     * locked. The sound choice is applied either way.
     */
    private static void loadSettings() {
        ByteArrayInputStream record = openSaveStream();
        if (record == null) {
            firstRun = true;
            tabProgress[0] = 0;
            for (int i = 1; i < tabProgress.length; i++) {
                tabProgress[i] = -1;
            }
        } else {
            try {
                DataInputStream in = new DataInputStream(record);
                selectedLanguage = in.readInt();
                soundOption = in.readInt();
                audioPlaying = in.readBoolean();
                gold = in.readInt();
                dayIndex = in.readInt();
                shopIntroSeen = in.readBoolean();
                firstRun = in.readBoolean();
                for (int i = 0; i < upgradeLevels.length; i++) {
                    upgradeLevels[i] = in.readInt();
                }
                for (int row = 0; row < upgradePrices.length; row++) {
                    for (int i = 0; i < upgradePrices[row].length; i++) {
                        upgradePrices[row][i] = in.readInt();
                    }
                }
                for (int i = 0; i < goalsCompleted.length; i++) {
                    goalsCompleted[i] = in.readBoolean();
                }
                for (int i = 0; i < tabProgress.length; i++) {
                    tabProgress[i] = in.readInt();
                }
                for (int i = 0; i < pendingPopups.length; i++) {
                    pendingPopups[i] = in.readBoolean();
                }
                in.close();
            } catch (IOException e) {
            }
        }
        selectIndex(soundOption);
    }

    /**
     * Writes the settings and the progress to record 1 of "ProjectNameRMS": selectedLanguage, soundOption,
     * vibration, gold, dayIndex, shopIntroSeen, firstRun, upgradeLevels, every price of upgradePrices, goalsCompleted,
     * tabProgress and pendingPopups, in this order.
     */
    private static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(selectedLanguage);
            out.writeInt(soundOption);
            out.writeBoolean(audioPlaying);
            out.writeInt(gold);
            out.writeInt(dayIndex);
            out.writeBoolean(shopIntroSeen);
            out.writeBoolean(firstRun);
            for (int i = 0; i < upgradeLevels.length; i++) {
                out.writeInt(upgradeLevels[i]);
            }
            for (int row = 0; row < upgradePrices.length; row++) {
                for (int i = 0; i < upgradePrices[row].length; i++) {
                    out.writeInt(upgradePrices[row][i]);
                }
            }
            for (int i = 0; i < goalsCompleted.length; i++) {
                out.writeBoolean(goalsCompleted[i]);
            }
            for (int i = 0; i < tabProgress.length; i++) {
                out.writeInt(tabProgress[i]);
            }
            for (int i = 0; i < pendingPopups.length; i++) {
                out.writeBoolean(pendingPopups[i]);
            }
            out.close();
            writeSaveRecord(bytes);
        } catch (IOException e) {
        }
    }

    /**
     * Ends the game for good: clearDrawFlags stops the run loop and releases the players, then
     * the sound thread leaves playerLoop.
     */
    public static void shutdown() {
        clearDrawFlags();
        soundLoopRunning = false;
    }

    /**
     * Sets up a new flight, as the last loading step and on a restart: the plane's figures from
     * the purchases in upgradeLevels (row 0 take-off speed and ramp height, 1 drag, 2 lift, 4 booster
     * strength and limit, 5 booster fuel), the launch path along the ramp that drawHorizon draws,
     * the camera, the run's counters and effects, then the run-up (setFlightPhase(0), which also places
     * the clouds) and the flight buttons.
     */
    private static void initLevel() {
        // The ramp columns as drawHorizon lays them out: each column's centre and the depth of its
        // top below the ramp's top (cellOffsetY of the ramp frame).
        SpriteSheet ramp = spriteSheets[19];
        int columns = currentTab + 6;
        int[] centreX = new int[columns];
        int[] depth = new int[columns];
        int x = 0;
        for (int n = 0; n < columns; n++) {
            int frame = n + 17;
            if (currentTab > 0) {
                if (n >= 2) {
                    frame = 19;
                }
                if (n > currentTab + 2) {
                    frame = n + 17 - currentTab;
                }
            }
            centreX[n] = x + ramp.frameWidths[frame] / 2;
            depth[n] = ramp.cellOffsetY(currentTab + 24, n);
            x += ramp.frameWidths[frame];
        }
        // The ramp is drawn while the camera is left of its end, where the distance starts.
        launchX = x << 10;

        // The pitch of each stretch between two column centres: the smallest angle whose tangent
        // reaches rise / run (sine() is the cosine table, so sine(90 - a) is the sine of a).
        int[] pitch = new int[columns];
        for (int n = 0; n < columns - 1; n++) {
            int run = centreX[n + 1] - centreX[n];
            int rise = depth[n] - depth[n + 1];
            int a = 0;
            while (a < 90 && run * sine(90 - a) < Math.abs(rise) * sine(a)) {
                a++;
            }
            pitch[n] = rise < 0 ? -a : a;
        }

        // One path point every 4 px from the first column centre to the last: x, depth below the
        // ramp's top, and the plane frame of that pitch (the mapping Sprite uses in flight).
        // advancePath moves velocityX / rampPointCount further per point, so the plane speeds up
        // down the ramp.
        int count = (centreX[columns - 1] - centreX[0]) / 4 + 2;
        rampPathX = new int[count];
        rampPathDepth = new int[count];
        rampPathFrame = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            int px = centreX[0] + i * 4;
            if (px > centreX[columns - 1]) {
                px = centreX[columns - 1];
            }
            while (n < columns - 2 && px > centreX[n + 1]) {
                n++;
            }
            int span = centreX[n + 1] - centreX[n];
            rampPathX[i] = px;
            rampPathDepth[i] = depth[n] + (span == 0 ? 0 : (depth[n + 1] - depth[n]) * (px - centreX[n]) / span);
            rampPathFrame[i] = 22 - (pitch[n] + 90) * 23 / 180;
        }
        rampPointCount = count;

        // The plane leaves the ramp along its last stretch, rounded to the 5-degree steps of the
        // pitch keys, at the take-off speed in pixels per tick.
        pitchAngle = (pitch[columns - 2] >= 0 ? pitch[columns - 2] + 2 : pitch[columns - 2] - 2) / 5 * 5;
        prevAngle = pitchAngle;
        pitchTarget = pitchAngle;
        speed = 32 + 2 * currentTab + 5 * upgradeLevels[0];
        velocityX = (speed << 10) * sine(pitchAngle) / 1000;
        velocityY = (speed << 10) * sine(90 - pitchAngle) / 1000;
        startBonus = 16 * upgradeLevels[0];
        baseDrag = 12288 - 1024 * upgradeLevels[1];
        // Lift stays below gravity (1024), since it does not fall with speed.
        liftForce = 700 + 30 * upgradeLevels[2];
        boostAcceleration = upgradeLevels[4] << 10;
        boostSpeedLimit = 80 * (upgradeLevels[4] + 1) << 10;
        boosterFuelMax = upgradeLevels[4] > 0 ? 50 * (upgradeLevels[5] + 1) : 0;
        boosterFuel = boosterFuelMax;
        // A touch on the water skips at 30 px per tick forward and a pitch of -20 to 10 (a lower
        // speed lets steady skips go on for ever, as each one returns 110 % of the fall); the
        // horizontal lift is cut with the nose straight down.
        minSkipSpeed = 30 << 10;
        landAngleMin = -20;
        landAngleMax = 10;
        noseDownAngle = -90;

        cameraX = 0;
        scrollY = 0;
        moveX = 0;
        moveY = 0;
        frameCounter = 0;
        distance = 0;
        peakHeight = 0;
        topSpeed = 0;
        airTime = 0;
        crashTimer = 0;
        segmentIndex = 0;
        lastRunUpStepTime = 0L;
        boosterFiring = false;
        justSkipped = false;
        groundChecked = false;
        hardImpact = false;
        flightEnded = false;

        // The water strip tiles by the width of its frame and animates group 0; the splash effects
        // start unset and off screen, as loading left them.
        waterTileWidth = spriteSheets[3].frameWidths[0];
        waterStrip.setAnimation(0);
        Sprite[] effects = {splashEffect, crashEffectA, crashEffectB};
        for (int i = 0; i < effects.length; i++) {
            effects[i].setAnimation(-1);
            effects[i].setPosition(-1000, 0);
        }

        setFlightPhase(0);
        layoutFlightButtons();
    }

    /**
     * Called by Sprite.setState(2) whenever the plane enters free flight, at take-off and after a
     * skip on the water: the pitch the keys steer toward starts from the plane's own pitch.
     */
    static void resetPitchTarget() {
        pitchTarget = pitchAngle;
    }

    /**
     * One tick of free flight (flightPhase 2). The right soft key or the top-right button opens
     * the in-game menu. While the plane flies (mode 2), Left and Right or the middle touch buttons
     * turn the pitch target up and down by 5 degrees, and OK or the bottom-left button fires the
     * booster while one is bought and fuel remains, one unit a tick. The pitch follows its target
     * in flight and afloat, movePlane moves the plane, then the camera, the plane sprite,
     * clouds, scenery, curtain and goals follow. A floating plane stops the engine loop, and 45
     * ticks later the flight ends: the day advances and the result opens, or the finale (state 70)
     * once the long-distance goal was reached.
     */
    private static void updateFlight() {
        if (testFlag(8192L, 8192L)) {
            openPauseMenu();
            return;
        }

        boolean boosting = false;
        if (plane.mode == 2) {
            if (testBits(32768L, 32768L) || testFlag(32768L, 32768L)) {
                pitchTarget += 5;
            } else if (testBits(65536L, 65536L) || testFlag(65536L, 65536L)) {
                pitchTarget -= 5;
            }
            if (pitchTarget > 90) {
                pitchTarget = 90;
            } else if (pitchTarget < -90) {
                pitchTarget = -90;
            }
            boosting = upgradePrices[4][0] == 0 && boosterFuel > 0 && (testBits(16384L, 16384L) || testFlag(16384L, 16384L));
        }
        if (boosting) {
            boosterFuel--;
            boosterFlame.update();
            if (!isBoosterSoundPlaying()) {
                playEffect(8201, 1);
            }
        } else if (boosterFiring) {
            requestSoundStop(8201);
        }
        boosterFiring = boosting;

        if (plane.mode == 2 || plane.mode == 6) {
            if (pitchAngle < pitchTarget - 5) {
                pitchAngle += 5;
            } else if (pitchAngle > pitchTarget + 5) {
                pitchAngle -= 5;
            } else {
                pitchAngle = pitchTarget;
            }
        }

        movePlane();
        updateCamera();
        updatePlaneSprite();
        updateSprites();
        updateScenery();
        moveCurtain();
        checkAchievements();

        if (plane.mode == 6) {
            if (crashTimer == 0) {
                requestSoundStop(32769);
                playEffect(32770, 1);
            }
            if (++crashTimer == 45) {
                dayIndex++;
                flightEnded = true;
                if (distanceReached) {
                    velocityX = 0;
                    finaleStep = 0;
                    requestState(70);
                } else {
                    goToMenu(20, true);
                }
            }
        }
    }

    /**
     * Fits the camera to the plane, every flight tick and after a size change. On the run-up the
     * plane stands in screen coordinates, so it is put back on the ground strip; in the finale it
     * keeps the middle height over water at three quarters of the screen. Otherwise the camera
     * keeps the plane no further right than a third (ramp) or a quarter (flight) of the width and
     * between cameraMarginY from the top and from the bottom, no lower than scrollBy allows.
     */
    private static void updateCamera() {
        if (plane == null) {
            return;
        }
        if (gameState == 75) {
            scrollY = -(screenHeight << 8);
            plane.y = screenHeight << 8;
            return;
        }
        if (flightPhase == 0) {
            if (plane.mode == 0) {
                plane.y = screenHeight - (spriteSheets[18].frameHeights[10] >> 1) << 10;
            }
            return;
        }
        int marginX = (flightPhase == 1 ? screenWidth / 3 : quarterWidth) << 10;
        if (plane.x - cameraX > marginX) {
            cameraX = plane.x - marginX;
        }
        if (plane.y - scrollY > screenHeight - cameraMarginY << 10) {
            scrollY = plane.y - (screenHeight - cameraMarginY << 10);
        } else if (plane.y - scrollY < cameraMarginY << 10) {
            scrollY = plane.y - (cameraMarginY << 10);
        }
        scrollBy(0, 0);
    }

    /**
     * Moves the plane sprite: the run-up steps (mode 0), the ride along the launch path (mode 1)
     * that ends in take-off, and in flight the frame of its pitch.
     */
    private static void updatePlaneSprite() {
        plane.update();
    }

    /**
     * Moves the curtain of tiles that covers the change from the run-up to the ramp (started by
     * startCurtain): one tile width to the left per tick, until the whole grid has passed the left
     * edge and is hidden.
     */
    private static void moveCurtain() {
        if (curtainActive) {
            curtainX -= curtainStep;
            if (curtainX + curtainWidth < 0) {
                curtainActive = false;
            }
        }
    }

    /**
     * Animates the scenery drawn against the camera: the water strip, whose steps also rock a
     * floating plane, and the three splash effects.
     */
    private static void updateScenery() {
        waterStrip.update();
        splashEffect.update();
        crashEffectA.update();
        crashEffectB.update();
    }

    /**
     * Runs the finale (state 75) that drawFinale paints by finaleStep: the captions 131 and 132
     * fade in and out (0, 1); the logo shows and the marker appears (2); the plane flies in at
     * mid height with its booster (3); past the middle the marker waits at the right edge and
     * joins the plane when it gets there (4); the camera then moves on to the finish strip at
     * finishStripX, where the marker stays (5). 45 ticks later the flight is paid (updateScore changes no
     * scene while distanceReached is set), the goal is done with and the menus are reloaded.
     */
    private static void updateFinale() {
        updateSprites();
        switch (finaleStep) {
            case 0:
            case 1:
                // drawFinale counts stateTimer down by 10 a frame.
                if (stateTimer < 0L) {
                    stateTimer = ++finaleStep == 1 ? 595L : System.currentTimeMillis();
                }
                break;
            case 2:
                finaleMarker.update();
                if (System.currentTimeMillis() - stateTimer > 4000L) {
                    finaleStep = 3;
                    pitchAngle = 0;
                    plane.setState(2);
                    plane.x = cameraX - (spriteSheets[13].frameWidths[11] << 10);
                    updateCamera();
                    velocityX = (screenWidth << 10) / 40;
                    boosterFiring = upgradeLevels[4] > 0;
                    playEffect(32769, -1);
                }
                break;
            case 3:
            case 4: {
                plane.x += velocityX;
                plane.update();
                if (boosterFiring) {
                    boosterFlame.update();
                    if (!isBoosterSoundPlaying()) {
                        playEffect(8201, 1);
                    }
                }
                int screenX = plane.x - cameraX;
                if (finaleStep == 3) {
                    if (screenX >= screenWidth << 9) {
                        finaleStep = 4;
                    }
                    break;
                }
                finaleMarker.update();
                if (finaleMarker.mode != 1 && screenX + (spriteSheets[13].frameWidths[11] << 9) >= finaleMarker.x) {
                    finaleMarker.mode = 1;
                    playEffect(8202, 1);
                }
                if (screenX > screenWidth + spriteSheets[13].frameWidths[11] << 10) {
                    finaleStep = 5;
                    finishStripX = cameraX;
                    finaleMarker.mode = 0;
                    finaleMarker.setPosition(screenWidth, screenHeight / 2);
                    boosterFiring = false;
                    crashTimer = 0;
                }
                break;
            }
            default:
                finaleMarker.update();
                if (cameraX - finishStripX < spriteSheets[12].frameWidths[0] << 10) {
                    cameraX += velocityX;
                } else if (++crashTimer == 45) {
                    stopAllSounds();
                    updateScore();
                    distanceReached = false;
                    finaleStep = 0;
                    requestState(45);
                }
                break;
        }
    }


}
