import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that reads keys and pointer events and paints every screen. All of its state is static,
 * so every instance shares one set of fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static byte layoutVariant;
    private static int keySequence;
    private static int keySequenceMod;
    private static int cheatFlags;
    private static int screenState;
    private static int itemCount;
    private static int scrollX;
    private static int itemIndex;
    private static int ammo;
    private static int gui;
    private static int defaultScroll;
    private static int pageSize;
    private static int columnCount;
    private static int scrollPos;
    private static int keyCode;
    private static int itemWidth;
    private static int extraCountA;
    private static int extraLimit;
    private static int listCursor;
    private static int currentTab;
    private static int distance;
    private static int frameB;
    private static int cashValue;
    private static int bonusCount;
    private static int bonusCount2;
    private static int rowHeight;
    static Sprite plane;
    private static Sprite overlay;
    public static short idleTimeout;
    private static boolean leftArrowAlt;
    private static boolean rightArrowAlt;
    private static boolean tab0Pressed;
    static boolean airborne;
    private static boolean compactLayout;
    private static boolean compact;
    /**
     * In scene 0, rowIndices[cursorIndex - 1] picks the textTable entry for the cursor row. The -1
     * is there because menu rows start at index 1.
     */
    private static int[] rowIndices;
    /**
     * The last two entries are the soft-key items: length-2 is the left one and length-1 the right
     * one. Index 0 is never a selectable row.
     */
    private static int[] menuItems;
    public static Sprite2[] sprites;
    private static short[][] textTable;
    private static byte phase = 0;
    private static boolean altLabel;
    private static long inputBits;
    private static long keysLatched;
    private static boolean cheatEnabled;
    private static int gx;
    private static int gy;
    private static int gh;
    private static int fl;
    public static int screenWidth;
    public static int screenHeight;
    private static int animTick;
    private static int[][] menuTables;
    private static byte[][] menuActions;
    /**
     * Bit 2 hides the left soft key and blocks its action in scene 19. Bit 1 hides the right soft
     * key.
     */
    private static int flags;
    private static int currentScene;
    private static int cursorIndex;
    private static int footerOffset;
    private static int lineHeight;
    private static ActorData dialog;
    private static int[] tabLocks;
    private static int[][] tabItems;
    private static int[] tabCursors;
    private static boolean[] toggles;
    private static int cnt;

    /**
     * Each button is painted twice: first a background frame (1 when pressed, 0 otherwise), then
     * an icon frame on top of it. Buttons are centred half a frame size in from the screen edges.
     */
    private static void drawSideArrows(Graphics g) {
        Sprite2 dsp2 = sprites[25];
        g.setClip(0, 0, screenWidth, screenHeight);

        dsp2.paintFrame(g, tab0Pressed ? 1 : 0, screenWidth - sprites[25].sizes[1] / 2, sprites[25].sizes[1] / 2, 0);
        dsp2.paintFrame(g, tab0Pressed ? 5 : 4, screenWidth - sprites[25].sizes[1] / 2, sprites[25].sizes[1] / 2, 0);

        // The left, right and bottom-left buttons are drawn only in gui 2 and only while
        // plane.mode is not 6.
        if (gui == 2 && plane.mode != 6) {
            dsp2.paintFrame(g, leftArrowAlt ? 1 : 0, sprites[25].sizes[1] / 2, screenHeight / 2, 0);
            dsp2.paintFrame(g, leftArrowAlt ? 9 : 8, sprites[25].sizes[1] / 2, screenHeight / 2, 0);
            dsp2.paintFrame(g, rightArrowAlt ? 1 : 0, screenWidth - sprites[25].sizes[1] / 2, screenHeight / 2, 0);
            dsp2.paintFrame(g, rightArrowAlt ? 6 : 7, screenWidth - sprites[25].sizes[1] / 2, screenHeight / 2, 0);
            // The bottom-left button needs both tabItems[4][0] == 0 and ammo above zero.
            if (tabItems[4][0] == 0 && ammo > 0) {
                dsp2.paintFrame(g, airborne ? 1 : 0, sprites[25].sizes[1] / 2, screenHeight - sprites[25].sizes[1] / 2, 0);
                dsp2.paintFrame(g, airborne ? 3 : 2, sprites[25].sizes[1] / 2, screenHeight - sprites[25].sizes[1] / 2, 0);
            }
        }
    }

    /**
     * cnt drops on every call, and input is handled only once it is zero or below. Each scene runs
     * an else-if chain, so at most one key action fires per call; the tests higher up win.
     */
    private static void updateInput() {
        cnt--;
        if (cnt <= 0) {
            if (currentScene == 19) {
                if (testFlag(65536L, 65536L)) {
                    // Tabs clamp at 0 and 4 and do not wrap. A tab whose lock is -1 sets flags bit
                    // 2. That hides the left soft key when painting and stops selection below.
                    if (++currentTab > 4) {
                        currentTab = 4;
                    }
                    if (tabLocks[currentTab] == -1) {
                        // -3 is ~2, so only bit 2 is cleared.
                        flags |= 2;
                    }
                    else
                        flags &= -3;
                }
                else
                    if (testFlag(32768L, 32768L)) {
                        if (--currentTab < 0) {
                            currentTab = 0;
                        }
                        if (tabLocks[currentTab] == -1) {
                            flags |= 2;
                        }
                        else
                            flags &= -3;
                    }
                    else
                        if (testFlag(4096L, 4096L)) {
                            if (tabLocks[currentTab] != -1) {
                                // Pressing the left soft key runs the action stored at the left
                                // soft-key slot, menuItems.length - 2.
                                selectMenu(menuActions[currentScene][menuItems.length - 2]);
                            }
                        }
                        else
                            if (testFlag(8192L, 8192L)) {
                                selectMenu(menuActions[currentScene][menuItems.length - 1]);
                            }
                            else
                                if (testFlag(20480L, 20480L) && tabLocks[currentTab] != -1) {
                                    selectMenu(menuActions[currentScene][menuItems.length - 2]);
                                }
            }
            else
                if (currentScene == 18) {
                    if (testFlag(4096L, 4096L)) {
                        resetState();
                        selectMenu(menuActions[currentScene][menuItems.length - 2]);
                    }
                    else
                        if (testFlag(8192L, 8192L)) {
                            resetState();
                            selectMenu(menuActions[currentScene][menuItems.length - 1]);
                        }
                        else
                            if (testFlag(20480L, 20480L)) {
                                setPosition(scrollX, itemIndex);
                                clearStats();
                            }
                            else
                                if (testFlag(131072L, 131072L)) {
                                    // In a compact layout only half the columns can be reached:
                                    // variant 1 keeps scrollX at 3 or more, and variant 0 keeps it
                                    // at 2 or less.
                                    scrollX--;
                                    if (compact && layoutVariant == 1 && scrollX < 3) {
                                        scrollX = 3;
                                    }
                                    else
                                        if (scrollX < 0) {
                                            scrollX = 0;
                                        }
                                        else if ((itemIndex = tabCursors[scrollX]) >= tabItems[scrollX].length) {
                                            itemIndex = tabItems[scrollX].length - 1;
                                        }
                                }
                                else
                                    if (testFlag(262144L, 262144L)) {
                                        scrollX++;
                                        if (compact && layoutVariant == 0 && scrollX > 2) {
                                            scrollX = 2;
                                        }
                                        else
                                            if (scrollX > tabCursors.length - 1) {
                                                scrollX = tabCursors.length - 1;
                                            }
                                            else if ((itemIndex = tabCursors[scrollX]) >= tabItems[scrollX].length) {
                                                itemIndex = tabItems[scrollX].length - 1;
                                            }
                                    }
                                    else
                                        if (testFlag(32768L, 32768L)) {
                                            // Moving up wraps from the first item to the last.
                                            // Every column in tabItems must be non-empty,
                                            // otherwise this sets -1 and the modulo below divides
                                            // by zero.
                                            if (--itemIndex < 0) {
                                                itemIndex = tabItems[scrollX].length - 1;
                                            }
                                        }
                                        else if (testFlag(65536L, 65536L)) {
                                            itemIndex = ++itemIndex % tabItems[scrollX].length;
                                        }
                }
                else
                    if (currentScene == 20) {
                        // gh is 3 after a pointer release, so in scenes 20 to 22 a tap confirms
                        // the dialog.
                        if (gh == 3) {
                            selectMenu(menuActions[currentScene][menuItems.length - 2]);
                        }
                        updateDialog();
                    }
                    else
                        if (currentScene == 21) {
                            if (gh == 3) {
                                selectMenu(menuActions[currentScene][menuItems.length - 2]);
                            }
                            updateDialog();
                        }
                        else
                            if (currentScene == 22) {
                                if (gh == 3) {
                                    // Only the first set toggle among indices 0 to 2 is cleared.
                                    // The tiles are rebuilt and the dialog dropped before leaving.
                                    for (int i = 0; i < 3; ++i) {
                                        if (toggles[i]) {
                                            toggles[i] = false;
                                            break;
                                        }
                                    }

                                    buildMenuTiles();
                                    dialog = null;
                                    selectMenu(menuActions[currentScene][menuItems.length - 2]);
                                }
                                updateDialog();
                            }
                            else {

                                // This is a reference comparison, so the test is true only when
                                // menuItems is that exact table.
                                if (menuItems == menuTables[7]) {

                                    if ((isHeld(262144L, 262144L) || testFlag(262144L, 262144L)) && bonusCount > 0) {
                                        // cashValue moves in steps of rowHeight and stays within
                                        // 0..bonusCount. For example, with rowHeight 5, bonusCount
                                        // 12 and cashValue 10, one step up gives 15, clamped to
                                        // 12.
                                        if ((cashValue += rowHeight) > bonusCount) {
                                            cashValue = bonusCount;
                                        }
                                    }
                                    if (isHeld(131072L, 131072L) || testFlag(131072L, 131072L)) {
                                        if ((cashValue -= rowHeight) < 0) {
                                            cashValue = 0;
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

                                    } while ((menuItems[cursorIndex] & 4096) != 0);

                                    measureItem();
                                    // bonusCount2 counts the selectable rows scrolled off the top.
                                    // Moving onto or above the first visible row scrolls up by
                                    // one.
                                    if (cursorIndex <= bonusCount2) {
                                        bonusCount2--;
                                    }
                                }
                                else
                                    if (testFlag(262144L, 262144L) && mapState(currentScene) == 0) {
                                        do {
                                            // The lowest selectable row is length-3 because the
                                            // last two entries are soft keys. That row must not
                                            // carry bit 4096, or the loop never ends.
                                            if (++cursorIndex > menuItems.length - 3) {
                                                cursorIndex = menuItems.length - 3;
                                            }

                                            // When the cursor moves past the visible window of
                                            // columnCount rows, the scroll is set so the cursor is
                                            // the last visible row. Flagged entries do not count
                                            // as rows. Example: cursor 7, columnCount 5 and one
                                            // flagged entry in 1..7 give bonusCount2 = 1.
                                            if (cursorIndex > columnCount && cursorIndex - columnCount > bonusCount2) {
                                                int i = 0;

                                                for (int j = 1; j <= cursorIndex; ++j) {
                                                    if ((menuItems[j] & 4096) != 0) ++i;
                                                }

                                                bonusCount2 = cursorIndex - columnCount - i;
                                            }
                                        } while ((menuItems[cursorIndex] & 4096) != 0);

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
                                                    if (menuActions[currentScene][cursorIndex] == 5) {
                                                        cycleMenuIndex(false);
                                                    }
                                                    if (menuActions[currentScene][cursorIndex] == 6) {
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
                                                        if (menuActions[currentScene][cursorIndex] == 5) {
                                                            cycleMenuIndex(true);
                                                        }
                                                        if (menuActions[currentScene][cursorIndex] == 6) {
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
                                                        selectMenu(menuActions[currentScene][menuItems.length - 2]);
                                                    }
                                                }
                                                else
                                                    if (testFlag(8192L, 8192L)) {
                                                        selectMenu(menuActions[currentScene][menuItems.length - 1]);
                                                    }
                                                    else if (testFlag(20480L, 20480L)) {
                                                        selectMenu(menuActions[currentScene][menuItems.length - 2]);
                                                    }

                                // This runs on top of the chain above. listCursor stays within
                                // 0..extraCountA - extraLimit and moves only when there are more
                                // entries than visible rows.
                                if (extraCountA > extraLimit) {
                                    if (isHeld(131072L, 131072L) || testFlag(131072L, 131072L)) {

                                        if (listCursor > 0) --listCursor;
                                    }

                                    else if ((isHeld(262144L, 262144L) || testFlag(262144L, 262144L)) && listCursor < extraCountA - extraLimit) {
                                        ++listCursor;
                                    }
                                }
                            }
        }
    }

    /**
     * Turns bonusCount2, a count of selectable rows, back into a menuItems index. Each flagged
     * entry passed adds one to the index. Example: with entry 3 flagged and bonusCount2 = 2, the
     * start at 1 gives 3, then the flag pushes it to 4.
     */
    private static void computeScroll() {
        scrollPos = 1;

        if (itemCount > pageSize) {
            int i = 1;

            while ((menuItems[i] & 4096) != 0) ++i;

            // Start from the first unflagged entry. If every entry is flagged, this walks off the
            // end of the array.
            scrollPos = i + bonusCount2;

            for (; i < scrollPos; ++i) {
                if ((menuItems[i] & 4096) != 0) ++scrollPos;
            }

            // Step back so the result never lands on a flagged entry.
            while ((menuItems[scrollPos] & 4096) != 0) {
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
     * scene 0 the width comes only from textTable and replaces any prefix.
     */
    private static void measureItem() {
        if (menuItems[cursorIndex] == 25) {
            itemWidth = measureWidth(getCodes(keyCode));
            itemWidth += measureWidth(encodeText(": "));
        }
        else if (menuItems[cursorIndex] == 26) {
            itemWidth = measureWidth(getCodes(altLabel ? 46 : 47));
            itemWidth += measureWidth(encodeText(": "));
        }
        else {
            itemWidth = 0;
        }

        if (currentScene == 0) {
            itemWidth = measureWidth(textTable[rowIndices[cursorIndex - 1]]);
        }
        else {
            itemWidth += measureWidth(getCodes(menuItems[cursorIndex]));
        }
    }

    public final void hideNotify() {

        // The game pauses on hide only when idleTimeout is zero or less.
        if (idleTimeout <= 0) pauseGame();
    }

    public final void keyPressed(int keyCode) {
        long bit;
        // maskOf returning 0 marks a key with no mapping; such keys are ignored completely.
        if (keyCode == 0 || (bit = maskOf(keyCode)) == 0L) {
            return;
        }
        if (cheatEnabled) {
            // Only masks from 1 to 512 feed the sequence. The digit is the bit's index counted
            // from bit 1, so it runs 0 to 9.
            if (bit >= 1 && bit <= 512) {

                // The multiply, add and modulo keep only the newest digits. Example: with
                // keySequenceMod 1000, sequence 123 and digit 4, the result is 1234 % 1000 = 234.
                keySequence *= 10;

                keySequence += bitIndex(bit) - bitIndex(1L);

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
        releaseKey(keyCode);
    }

    public final void paint(Graphics g) {

        // A nonzero phase replaces the whole frame with the error text and skips all other
        // drawing.
        if (phase != 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("error saving message", 10, 10, 0);
            return;
        }

        if ((fl & 2) == 2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);

            // With fl bit 2 set, a backdrop is picked by cls(): a flat colour for 60, 45, 70 and
            // 10, then sprites[5] if it is loaded, then the menu or playfield chosen by gui.
            if (cls() == 60 || cls() == 45 || cls() == 70 || cls() == 10) {

                drawSolidRect(g, 9627387, 0, 0, screenWidth, screenHeight);

            }
            else
                if (sprites[5] != null) {
                    g.setColor(9559547);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    sprites[5].paintFrame(g, 0, screenWidth / 2, screenHeight / 2, 0);
                }
                else
                    if (gui == 0) {

                        drawMenu(g, true);
                        drawInfoPanel(g);
                    }
                    else {
                        drawPlayfield(g);
                        drawMenu2(g);
                        drawInfoPanel(g);
                    }

            setCurrentPanel(1);
            setAltPanel(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            int clipWidth = screenWidth;
            int clipHeight = screenHeight;
            int f1 = mapState(currentScene);

            int offX = 0;
            int offY = 0;

            // && binds tighter than ||, so cls() 65 always insets the area. cls() 50 insets only
            // with compactLayout or map state 6, 7 or 8.
            if (cls() == 65 || cls() == 50 && (compactLayout || f1 == 8 || f1 == 6 || f1 == 7)) {

                // The inset is screenWidth/30 on each side. At 240 wide that is 8 per side, giving
                // a width of 224.
                clipWidth = clipWidth - (screenWidth / 30 + screenWidth / 30);
                clipHeight -= (60 - sprites[2].getFrameHeight(6)) / 2 + 30;
                offY = (60 - sprites[2].getFrameHeight(6)) / 2;
                offX = screenWidth / 30;
            }

            drawSprite(g, 1, offX, offY, clipWidth, clipHeight, 0, 3);

        }
        else {
            switch (screenState) {
                case 0:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;

                case 10:
                    paintScene2(g);
                    break;
                case 20: {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    sprites[31].paintLayer(g, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);

                    int b1 = sprites[31].tileHeightAt(0, 0);
                    int a1 = sprites[31].tileWidthAt(0, 0);

                    // fade the overlay alpha up and down every 300 ticks
                    boolean a = (animTick / 300 & 1) == 0;
                    // lp runs 0..299 and is reversed on even cycles, so the alpha rises and falls
                    // in turns.
                    int lp = animTick % 300;

                    if (a) lp = 300 - lp;

                    // Capped at 254 so the value fits in the alpha byte. An even cycle at lp 0
                    // would otherwise give 300.
                    if (lp > 254) lp = 254;

                    int c = 16777215;

                    // White with lp as alpha in bits 24 to 31. Example: animTick 450 is in odd
                    // cycle 1, so lp is 150 and the alpha is 150.
                    c += lp << 24;

                    int x = (screenWidth - a1) >> 1,
                            y = (screenHeight - b1) >> 1,

                            dx = x + a1,
                            dy = y + b1;

                    fillTiledRect(g, x, y, dx - x + 1, dy - y + 1, c);

                    break;
                }

                case 40:
                    setCurrentPanel(1);
                    setAltPanel(0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(10066329);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (sprites[5] != null) {
                        Sprite2 dsp2 = sprites[5];
                        int frm = 0;
                        int x = screenWidth / 2;
                        int y = (60 - sprites[2].getFrameHeight(6)) / 2 + sprites[7].getFrameHeight(frm);

                        dsp2.paintFrame(g, frm, x, y, 0);
                    }
                    if (overlay != null) {
                        overlay.draw(g);
                    }
                    break;
                case 45:
                    paintScene2(g);
                    break;
                case 50:
                    g.setClip(0, 0, screenWidth, screenHeight);

                    paintScene(g);

                    switch (mapState(currentScene)) {
                        case 0:
                            drawMenuItems(g);
                            drawStatusIcons(g);
                            break;
                        case 1:
                            drawCorners(g);
                            drawStatusIcons(g);

                            break;
                        case 2:
                            drawCorners(g);

                            break;
                        case 3: {
                            int totalH = extraLimit * footerOffset;
                            int dy;
                            if (compactLayout) {

                                int dy1 = (60 - sprites[2].getFrameHeight(6)) / 2;
                                // Centres the table of height totalH between the header offset and
                                // a 30-pixel bottom strip. Example: height 320, header offset 20
                                // and totalH 200 give (270 - 200) / 2 + 20 = 55.
                                dy = (screenHeight - (60 - sprites[2].getFrameHeight(6)) / 2 - 30 - totalH) / 2 + dy1;
                            }
                            else {

                                int dy1 = (60 - sprites[2].getFrameHeight(6)) / 2 + sprites[7].getFrameHeight(0)
                                        + sprites[5].getFrameHeight(1) - sprites[5].getFrameHeight(1);
                                dy = (screenHeight - ((60 - sprites[2].getFrameHeight(6)) / 2 + sprites[7].getFrameHeight(0)
                                        + sprites[5].getFrameHeight(1)) - 30 + sprites[5].getFrameHeight(1) - totalH) / 2 + dy1;
                            }

                            drawScoreTable(g, screenWidth / 30, dy,
                                    screenWidth - screenWidth / 30 - screenWidth / 30, extraLimit);

                            break;
                        }
                        case 4:
                            drawBoard(g);

                            break;
                        case 5:
                            drawListPanel(g);
                            break;
                        case 6: {
                            g.setClip(0, 0, screenWidth, screenHeight);

                            switchLevel(2, 0);
                            int h = screenHeight,

                                    cx = screenWidth / 2,

                                    x,
                                    y = h / 8,
                                    bx = screenWidth - screenWidth * 2 / 8,
                                    by = h - h * 2 / 8;

                            // The frame is three quarters of the screen wide, widened to fit text
                            // 73 plus two frame widths. The upper clamp runs second, so it wins on
                            // narrow screens.
                            if (bx < (getCodeLength(73) + sprites[1].getFrameWidth(8) * 2)) {
                                bx = getCodeLength(73) + sprites[1].getFrameWidth(8) * 2;
                            }
                            if (bx > (screenWidth - sprites[1].getFrameWidth(8) * 2)) {
                                bx = (screenWidth - sprites[1].getFrameWidth(8) * 2);
                            }
                            x = (screenWidth - bx) / 2;
                            // The space left after the title and five lines is split into 7 gaps.
                            int offset = (by - footerOffset - lineHeight * 5) / 7;
                            drawFrame(g, x, y, bx, by);

                            g.setClip(0, 0, screenWidth, screenHeight);

                            String str = decodeString(168);

                            setCurrentPanel(0);
                            setAltPanel(0);
                            drawText(g, str, cx, y, 1);

                            y += offset << 1;
                            y += footerOffset;
                            switchLevel(2, 0);

                            // The rank is kept in tenths: 15 shows as "X1.5".
                            int p1 = getRank(), dx;

                            for (int idx = 0; idx < 3; ++idx) {
                                String m = decodeString(66) + " " + decodeString(idx + 67);
                                String v = "";
                                switch (idx) {
                                    case 0:
                                        v = "$" + distance;
                                        break;
                                    case 1:
                                        v = "$" + frameB;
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
                            p1 = (distance + frameB) * p1 / 10;
                            drawText(g, "$" + p1, x + bx - screenWidth / 24, y, 24);

                            // Text 73 is drawn as a block whose bottom sits halfway into the
                            // bottom margin, or as a single line anchored at that point.
                            if ((dx = countItems(73, bx) * lineHeight) > 2) {
                                drawSprite(g, 73, x, h - (h - by) / 2 - dx, bx, dx, 0, 17);
                            }
                            else drawTextLine(g, 73, cx, h - (h - by) / 2, 33);
                            break;
                        }
                        case 7:
                            drawHud(g);
                            break;
                        case 8:
                            drawPopup(g);
                            break;
                    }

                    // The left soft key is hidden by flags bit 2 and in list state 0. The right
                    // soft key is hidden by flags bit 1.
                    if ((flags & 2) == 0 && mapState(currentScene) != 0) {
                        paintSideBar(g, 0, menuItems[menuItems.length - 2]);
                    }

                    if ((flags & 1) == 0) {
                        paintSideBar(g, 2, menuItems[menuItems.length - 1]);
                    }
                    break;
                case 55:
                    drawGauge(g);
                    break;
                case 60:
                    paintScene2(g);
                    break;
                case 65:
                    switch (gui) {
                        case 0:
                            drawMenu(g, false);
                            break;
                        case 1:
                            g.setClip(0, 0, screenWidth, screenHeight);

                            drawPlayfield(g);
                            drawBackdrop(g);
                            drawMenu2(g);
                            drawSideInfo(g);
                            drawSideArrows(g);
                            drawTimerBar(g);
                            break;
                        // Layers are painted back to front. In gui 2 the timer bar comes before
                        // the menu, so the menu covers it.
                        case 2:
                            g.setClip(0, 0, screenWidth, screenHeight);

                            drawPlayfield(g);
                            drawBackdrop(g);

                            drawTimerBar(g);

                            drawMenu2(g);

                            drawOverlayInfo(g);

                            paintGround(g);
                            drawSideInfo(g);
                            drawSideArrows(g);
                            break;
                    }
                    break;
                case 70:
                    paintScene2(g);
                    break;
                case 75:
                    renderState(g);
                    break;
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
        gx = x;
        gy = y;
        // gh records the last pointer event: 1 for press, 2 for drag, 3 for release.
        gh = 2;
    }

    protected final void pointerPressed(int x, int y) {
        gx = x;
        gy = y;
        gh = 1;
    }

    protected final void pointerReleased(int x, int y) {
        gx = x;
        gy = y;
        gh = 3;
    }


}
