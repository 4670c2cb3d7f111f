import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    // page shown when the board is split in two
    private static byte layoutVariant;
    private static int gold;
    private static int scrollX;
    private static int itemIndex;
    private static int columnCount;
    private static int state;
    private static int menuButton;
    private static int infoY;
    private static int bottomHeight;
    static int cameraX;
    static int cameraY;
    static Actor player;
    private static Actor marker;
    private static FrameSet animation;
    private static boolean compact;

    // text and cached images
    private static char[] charTable;
    public static Sprite2[] image;
    private static short[] operatorTable;
    private static short[][] cachedImg2;
    private static short[][] cachedIcons;
    private static short[][] cachedImage;
    private static short[][] cachedMenu;
    private static int[] initialData = new int[]{0, 11};
    private static int iconCount = 0;
    private static short[] layoutData = new short[3];

    // sound
    private static Player[] players;
    private static InputStream[] streams;
    private static int[] playerTypes;
    private static int[] resourceIds;
    private static String[] mimeTypes;

    public static int W;
    public static int H;
    private static int level;
    private static int fontHeight;
    private static int offsetY;
    private static long stateTimer;
    private static int finishX;

    // shop
    private static int[] itemPrices;
    private static boolean[] purchased;
    private static int[] upgradeCosts;
    private static int[] itemCounts;
    private static int[] itemLabels;

    // render scene
    private static void drawScene(Graphics g) {
        g.setClip(0, 0, W, H);
        switch (state) {
            case 0: {
                g.setClip(0, 0, W, H);
                fillBox(g, 16777215, 0, 0, W, H);
                setCurrentPanel(0);
                animation.loadFrame(1);
                drawStringId(g, 131, W / 2, (H - fontHeight) / 2, 1);
                stateTimer -= 10L;
                int textWidth = measureWidth(getCodes(131));
                int boxHeight = fontHeight;
                // Subtraction binds tighter than the shift, so this is (W - textWidth) / 2, which
                // centres the text box. The same precedence applies to the other "a - b >> n"
                // expressions here.
                int boxX = W - textWidth >> 1;
                int boxY = H - boxHeight >> 1;
                // the overlay fades in and out every 300 ticks
                int fadingIn = (stateTimer / 300L & 1L) == 0L ? 1 : 0;
                int alpha = (int) stateTimer % 300;
                if (fadingIn != 0) {
                    alpha = 300 - alpha;
                }
                // Alpha is capped at 254 and placed in the top byte above the white RGB. The two
                // parts do not overlap, so the addition acts as an OR; alpha 254 gives 0xFEFFFFFF.
                int color = 16777215 + ((alpha > 254 ? 254 : alpha) << 24);
                g.setClip(0, 0, W, H);
                boxHeight++;
                fillTranslucent(g, boxX, boxY, textWidth + 1, boxHeight, color);
                break;
            }
            case 1: {
                g.setClip(0, 0, W, H);
                fillBox(g, 16777215, 0, 0, W, H);
                setCurrentPanel(0);
                animation.loadFrame(1);
                drawStringId(g, 132, W / 2, (H - fontHeight) / 2, 1);
                stateTimer -= 10L;
                int textWidth = measureWidth(getCodes(132));
                int boxHeight = fontHeight;
                int boxX = W - textWidth >> 1;
                int boxY = H - boxHeight >> 1;
                // This is the same fade as in state 0; only the string id differs.
                int fadingIn = (stateTimer / 300L & 1L) == 0L ? 1 : 0;
                int alpha = (int) stateTimer % 300;
                if (fadingIn != 0) {
                    alpha = 300 - alpha;
                }
                int color = 16777215 + ((alpha > 254 ? 254 : alpha) << 24);
                g.setClip(0, 0, W, H);
                boxHeight++;
                fillTranslucent(g, boxX, boxY, textWidth + 1, boxHeight, color);
                break;
            }
            case 2:
                image[5].drawRegion(g, 0, W / 2, H / 2, 0);
                // In this state stateTimer holds a wall-clock time in milliseconds, not a
                // countdown. The marker appears 1.5 s after that time.
                if (System.currentTimeMillis() - stateTimer > 1500L) {
                    marker.drawOnScreen(g);
                }
                break;
            case 3:
                drawBackground(g);
                drawTerrain(g);
                g.setClip(0, 0, W, H);
                player.drawInWorld(g, cameraX, cameraY);
                drawForeground(g);
                drawEffects(g);
                drawHud(g);
                break;
            case 4:
                drawBackground(g);
                drawTerrain(g);
                g.setClip(0, 0, W, H);
                player.drawInWorld(g, cameraX, cameraY);
                drawForeground(g);
                drawEffects(g);
                // Positions are fixed point with 10 fraction bits, so >> 10 converts to pixels.
                // The marker is shown only once the player has reached the middle of the screen.
                if (player.x >> 10 >= (cameraX >> 10) + W / 2) {
                    g.setClip(0, 0, W, H);
                    if ((short) marker.mode == 1) {
                        // This centres the marker on the player. The sprite width is shifted into
                        // fixed point before halving.
                        marker.x = player.x - (image[13].widths_[11] << 10) / 2;
                        marker.y = player.y;
                        marker.drawInWorld(g, cameraX, cameraY);
                        break;
                    }
                    marker.drawOnScreen(g);
                }
                break;
            case 5: {
                drawBackground(g);
                drawTerrain(g);
                drawForeground(g);
                drawEffects(g);
                g.setClip(0, 0, W, H);
                g.setColor(9559029);
                // The finish strip is drawn while it is still less than one sprite width past the
                // camera. Otherwise a full-width strip is pinned to the right edge.
                if (cameraX - finishX >> 10 < image[12].widths_[0]) {
                    g.fillRect(W + (finishX - cameraX >> 10) + 1, 0, image[12].widths_[0], H);
                    Sprite2 finish = image[12];
                    int edgeX = W + image[12].widths_[0];
                    finish.drawRegion(g, 0, (finishX - cameraX >> 10) + edgeX, H / 2, 0);
                } else {
                    g.fillRect(W - image[12].widths_[0] + 1, 0, image[12].widths_[0], H);
                    marker.drawOnScreen(g);
                }
                g.setClip(0, 0, W, H);
                int groundY = H + (cameraY >> 10);
                int right = W;
                fillTranslucent(g, (finishX - cameraX >> 10) + right, groundY, image[12].widths_[0], H - groundY, -1156548188);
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
        if (charTable == null) {
            setMessage("fn", initialData);
            byte localData[] = loadBytes(0);
            int NO_FNT = readShort(localData, 0);
            charTable = new char[NO_FNT];
            int spos = 0 + 2;
            for (int i = 0; i < NO_FNT; i++) {
                charTable[i] = (char) readShort(localData, spos);
                spos += 2;
            }
            releaseResource();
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
    private static void drawShop(Graphics g) {
        g.setClip(0, 0, W, H);
        Sprite2 background = image[10];
        setCurrentPanel(1);
        int headerHeight = background.heights_[20] + H / 20;
        fillBox(g, 1462659, W / 30, (60 - image[2].heights_[6]) / 2, W, headerHeight);
        fillBox(g, 5548005, W / 30, (60 - image[2].heights_[6]) / 2 + headerHeight, W,
                H - (60 - image[2].heights_[6]) / 2 - headerHeight - H / 20 - 30);
        int pictureX = W - W / 30;
        int bottom = H - 30;
        // This evaluates to the larger of the picture's bottom edge and bottom, because bottom +
        // (sum - bottom) equals sum.
        int pictureY = (60 - image[2].heights_[6]) / 2 + headerHeight + image[10].heights_[30] > bottom
                ? bottom + ((60 - image[2].heights_[6]) / 2 + headerHeight + image[10].heights_[30] - bottom) : bottom;
        image[10].drawRegion(g, menuButton + 26, pictureX, pictureY, 0);
        drawPanelDecor(g);
        g.setClip(0, 0, W, H);
        int tabY = (60 - image[2].heights_[6]) / 2 + (headerHeight >> 1);
        int left = W / 30;
        animation.loadFrame(0);
        int labelWidth;
        // The wider of the two label strings sets the column width, so both lines share one
        // centre.
        if (measureWidth(getCodes(159)) >= measureWidth(getCodes(160))) {
            labelWidth = measureWidth(getCodes(159));
        } else {
            labelWidth = measureWidth(getCodes(160));
        }
        drawStringId(g, 159, W / 80 + left + labelWidth / 2, tabY, 33);
        drawStringId(g, 160, left + W / 80 + labelWidth / 2, tabY, 17);
        // After the margins, the label and one tab width, the remaining space is split into the
        // four gaps between five tabs. The gap is never less than a tab width, so tabs do not
        // overlap.
        int tabStep = (W - W / 30 - W / 30 - W / 80 * 3 - labelWidth - background.widths_[10]) / 4;
        int tabX = labelWidth + (W / 30 + W / 80 * 2) + background.widths_[10] / 2;
        if (tabStep < background.widths_[10]) {
            tabStep = background.widths_[10];
        }

        // category tabs
        int tab = 0;
        while (tab < 5) {
            // Frames 10-14 are the selected tab, 0-4 a locked tab (price -1) and 5-9 an unlocked
            // one, each offset by the tab number.
            background.drawRegion(g, (tab == menuButton ? 10 : itemPrices[tab] == -1 ? 0 : 5) + tab, tabX, tabY, 0);
            tab++;
            tabX += tabStep;
        }

        // bottom bar
        int barX = W / 30;
        int barY = H - 30 - H / 20;
        g.setClip(barX, barY - image[3].heights_[0], W - W / 30 - W / 30, H / 20 + 30);
        short tileWidth = image[3].widths_[0];
        for (int x = barX; x < W - W / 30; x += tileWidth) {
            image[3].drawRegion(g, 0, x, barY, 32);
        }
        g.setClip(0, 0, W, H);
        g.setColor(1079716);
        g.fillRect(barX, barY, W - barX - W / 30, H / 20);

        // items of an unlocked category
        if (itemPrices[menuButton] != -1) {
            // Category 4 has five rows and the others four. Items are indexed as category * 4 +
            // row, so category 4's fifth row uses index 20.
            int rowHeight = (H - (60 - image[2].heights_[6]) / 2 - headerHeight - 30 - H / 60 * 2) / (menuButton == 4 ? 5 : 4);
            short iconWidth = background.widths_[17];
            int rowX = W / 30 + W / 40;
            int rowY = (60 - image[2].heights_[6]) / 2 + headerHeight + H / 60 + rowHeight / 2;
            int row = 0;
            while (row < (menuButton == 4 ? 5 : 4)) {
                animation.loadFrame(0);
                if (purchased[(menuButton << 2) + row]) {
                    background.drawRegion(g, row + 15, rowX, rowY, 0);
                } else {
                    background.drawRegion(g, row + 21, rowX, rowY, 0);
                }
                String description;
                switch (row) {
                    case 1:
                        description = decodeString(55) + " " + itemCounts[(menuButton << 2) + row] + " " + decodeString(58);
                        break;
                    case 2:
                        description = decodeString(56) + " " + itemCounts[(menuButton << 2) + row] + " " + decodeString(59);
                        break;
                    case 3:
                        description = decodeString(57) + " " + itemCounts[(menuButton << 2) + row] + " " + decodeString(60);
                        break;
                    default:
                        description = decodeString(54) + " " + itemCounts[(menuButton << 2) + row] + " " + decodeString(58);
                        break;
                }
                if (purchased[(menuButton << 2) + row]) {
                    // Row 4 exists only in category 4, and its text differs from the other rows.
                    if (row == 4) {
                        animation.loadFrame(1);
                        drawLabel(g, decodeString(61), rowX + iconWidth + W / 40, rowY, 2);
                    } else {
                        drawLabel(g, description, rowX + iconWidth + W / 40, rowY, 32);
                        animation.loadFrame(1);
                        drawLabel(g, decodeString(62), rowX + iconWidth + W / 40, rowY, 16);
                    }
                } else {
                    drawLabel(g, description, rowX + iconWidth + W / 40, rowY, 32);
                    animation.loadFrame(0);
                    if (row == 4) {
                        drawLabel(g, "( ? )", rowX + iconWidth + W / 40, rowY, 16);
                    } else {
                        drawLabel(g, "( " + upgradeCosts[menuButton] + "$ )", rowX + iconWidth + W / 40, rowY, 16);
                    }
                }
                row++;
                rowY += rowHeight;
            }
        }

        // locked category: tell how many more purchases are needed
        if (itemPrices[menuButton] == -1) {
            int lockedY = (60 - image[2].heights_[6]) / 2 + headerHeight;
            int lockedX = W / 30;
            int lockedHeight = H - lockedY - 30;
            int lockedWidth = W - lockedX - W / 30;
            g.setClip(0, 0, W, H);
            fillTranslucent(g, lockedX, lockedY, lockedWidth, lockedHeight, -1156759697);
            int textHeight = lockedHeight - H / 20;
            int owned = 0;
            // The last five entries of purchased are not counted toward unlocking.
            for (int i = 0; i < purchased.length - 5; i++) {
                if (purchased[i]) {
                    owned++;
                }
            }
            int required = 0;
            // Categories unlock after 2, 6, 10 and 16 purchases.
            switch (menuButton) {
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
            animation.loadFrame(0);
            // A different word is chosen when exactly one purchase remains.
            drawText(g, encodeText(decodeString(63) + " " + (required - owned) + " "
                    + (required - owned == 1 ? decodeString(65) : decodeString(64))), lockedX + 5, lockedY, lockedWidth - 10, textHeight, 3);
        }
    }

    private static void initArrays2() {
        loadCharTable();
        cachedMenu = new short[176][];
        // This loop runs exactly once.
        for (int i = 0; i <= 0; i++) {
            layoutData[0] = -1;
        }
        cachedIcons = new short[19][];
        cachedImg2 = new short[19][];
        operatorTable = new short[19];
        iconCount = 0;
        for (int i = 0; i < 19; i++) {
            operatorTable[i] = -1;
        }
        cachedImage = new short[17][];
    }

    private static void loadPlayer(int id) {
        try {
            // The low 9 bits of the id name the resource, and bits 13-14 pick the MIME type. For
            // example, 0x2005 loads "a5" with type 1.
            streams[id] = openResource("a" + (resourceIds[id] & 511));
            playerTypes[id] = (resourceIds[id] >> 13) & 3;
            players[id] = Manager.createPlayer(streams[id], mimeTypes[playerTypes[id]]);
            players[id].prefetch();
        } catch (Throwable e) {
            // -1 marks a sound whose player could not be created.
            resourceIds[id] = -1;
        }
    }

    // upgrade board with gold and level
    private static void drawBoard(Graphics g) {
        g.setClip(0, 0, W, H);
        Sprite2 background = image[8];
        bottomHeight = 60;
        infoY = (60 - image[2].heights_[6]) / 2;
        // spread the free space evenly between the rows
        int freeSpace = H - infoY - bottomHeight - (image[8].heights_[10] + image[8].heights_[37]) - offsetY - columnCount * 60;
        int remainder = freeSpace % (columnCount + 1);
        infoY += remainder >> 1;
        bottomHeight = remainder - (remainder >> 1) + bottomHeight;
        int gap = freeSpace / (columnCount + 1);
        g.setColor(868207);
        g.fillRect(0, 0, W, infoY);
        g.fillRect(0, infoY, W / 20, H - bottomHeight);
        g.fillRect(W - W / 20, infoY, W / 20, H - bottomHeight);
        fillBox(g, 868207, 0, H - bottomHeight, W, bottomHeight);
        drawFrame(g, W / 20, infoY, W - W / 20 - W / 20, H - bottomHeight - infoY);
        g.setClip(0, 0, W, H);

        // header dividers
        int headerHeight = image[8].heights_[10] + image[8].heights_[37];
        short dividerHeight = background.heights_[38];
        // If the header height is not a multiple of the divider height, one extra divider is drawn
        // bottom-aligned so the column reaches the header line.
        if (headerHeight % dividerHeight != 0) {
            int dividerY = infoY + (image[8].heights_[10] + image[8].heights_[37]) - dividerHeight;
            int dividerX = W / 20 + W * 35 / 100;
            background.drawRegion(g, 38, dividerX, dividerY, 0);
            background.drawRegion(g, 38, dividerX + W / 3, dividerY, 0);
        }
        int dividerY = infoY;
        int dividerCount = headerHeight / dividerHeight;
        int n = 0;
        while (n < dividerCount) {
            int dividerX = W / 20 + W * 35 / 100;
            background.drawRegion(g, 38, dividerX, dividerY, 0);
            background.drawRegion(g, 38, dividerX + W / 3, dividerY, 0);
            n++;
            dividerY += dividerHeight;
        }

        // line under the header
        int lineY = infoY + (image[8].heights_[10] + image[8].heights_[37]);
        int lineWidth = W - W / 20 - W / 20;
        short tileWidth = background.widths_[37];
        // Likewise, a partial line is covered by one tile aligned to the right edge.
        if (lineWidth % tileWidth != 0) {
            background.drawRegion(g, 37, W - W / 20 - tileWidth, lineY, 0);
        }
        int tileX = W / 20;
        int tileCount = lineWidth / tileWidth;
        int t = 0;
        while (t < tileCount) {
            background.drawRegion(g, 37, tileX, lineY, 0);
            t++;
            tileX += tileWidth;
        }

        // header icons
        int iconX = W / 20 + 1;
        int posY = infoY + (image[8].heights_[10] + image[8].heights_[37] - background.heights_[37]) / 2;
        background.drawRegion(g, 10, iconX, posY, 0);
        int levelIconX = iconX + W * 35 / 100;
        background.drawRegion(g, 11, levelIconX, posY, 0);
        background.drawRegion(g, 12, levelIconX + W / 3, posY, 0);

        // options
        if (compact && layoutVariant == 0 || !compact) {
            int rowY = infoY + (image[8].heights_[10] + image[8].heights_[37]) + gap + 30;
            // Only the option whose index matches scrollX receives itemIndex as its highlight; the
            // others get -1.
            drawOption(g, 14, 5, rowY, 0, scrollX == 0 ? itemIndex : -1);
            int nextY = rowY + (gap + 60);
            drawOption(g, 16, 6, nextY, 1, scrollX == 1 ? itemIndex : -1);
            // posY now holds the third row's y, and the non-compact layout continues from it.
            posY = nextY + (gap + 60);
            drawOption(g, 15, 7, posY, 2, scrollX == 2 ? itemIndex : -1);
        }
        int rowY;
        if (compact) {
            // On the second compact page the first toggle row takes the top row position.
            rowY = infoY + (image[8].heights_[10] + image[8].heights_[37]) + gap + 30;
        } else {
            rowY = posY + (gap + 60);
        }
        if (compact && layoutVariant == 1 || !compact) {
            drawToggleOption(g, 17, 20, rowY, 3, scrollX == 3 ? itemIndex : -1);
            int nextY = rowY + (gap + 60);
            drawToggleOption(g, 23, 26, nextY, 4, scrollX == 4 ? itemIndex : -1);
            drawOption(g, 13, 8, nextY + (gap + 60), 5, scrollX == 5 ? itemIndex : -1);
        }

        switchLevel(2, 0);
        int labelY = H - bottomHeight;
        g.setColor(16777215);
        int labelX = W / 2;
        switchLevel(2, 0);
        drawStringId(g, itemLabels[scrollX], labelX, labelY, 33);
        short goldIconWidth = background.widths_[10];
        // The gold text fills the space between its icon and the first divider.
        int goldWidth = W * 35 / 100 - goldIconWidth - background.widths_[38] - 1;
        int goldX = W / 20 + 1 + goldIconWidth;
        drawText(g, encodeText("" + gold), goldX, infoY, goldWidth,
                image[8].heights_[10] + image[8].heights_[37], 40);
        short levelIconWidth = background.widths_[12];
        int levelWidth = W - W * 35 / 100 - W / 3 - W / 20 - W / 20 - levelIconWidth - 1;
        int levelX = W - W / 20 - levelWidth;
        // The level is shown 1-based.
        drawText(g, encodeText("" + (level + 1)), levelX, infoY, levelWidth,
                image[8].heights_[10] + image[8].heights_[37], 40);
        if (compact) {
            // This is the page indicator, "1/2" or "2/2", right-aligned above the bottom bar.
            drawGlyphs(g, encodeText("" + (layoutVariant + 1) + "/2"),
                    W - W / 20 - measureWidth(encodeText("" + (layoutVariant + 1) + "/2")),
                    H - bottomHeight, 32);
        }
    }
}
