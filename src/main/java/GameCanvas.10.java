import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
    implements Runnable
{

    private static byte breakWidth;
    private static byte mode;
    private static int climbRate;
    private static int obstacleCount;
    private static int currentTab;
    private static int groundLimit;
    public static int crashTimer;
    static int phase3;
    static int lastIndex;
    static int scrollX2;
    static int scrollY;
    static int segmentIndex;
    private static int chunkIndex;
    private static Sprite currentScreen;
    private static FrameSet animation;
    static Sprite2 fontSprites;
    private static InputStream inputStream;
    static int pathX[];
    static int pathY[];
    private static int cacheIndexes[];
    private static int cacheLengths[];
    private static FrameSet animations[];
    public static Sprite2 sprites[];
    private static short codeTable[];
    private static int levelGrid[][];
    private static short rowData[][];
    private static short labelRows[][];
    private static short hintRows[][];
    private static byte segmentData[][][];
    private static byte segmentExtra[][][];
    private static short segmentShorts[][][];
    private static int cacheKey = -1;
    private static int slotCount = 0;
    private static short scratch[] = new short[3];
    private static short tileRows[][] = new short[5][];
    private static Player players[];
    private static InputStream streams[];
    private static int slotIds[];
    private static int slotKeys[];
    private static int slotLevels[];
    private static byte activeSlot;
    public static int screenWidth;
    public static int screenHeight;
    private static int footerOffset;
    private static int lineHeight;
    private static byte achievementCount;
    private static ActorData dialog;
    private static int itemCosts[];
    private static int itemCounts[];
    private static boolean unlocked[];
    private static boolean selected[];

    private static void drawHud(Graphics g)
    {
        switchLevel(2, 0);
        Sprite2 sprite2 = sprites[20];
        int l = 0;
        int j1 = currentTab != 4 ? 4 : 5;
        for(int k1 = 0; k1 < j1; k1++)
        {
            String s;
            switch(k1)
            {
            // The default case covers item 0 and, on tab 4, the fifth item (index 4).
            default:
                s = (new StringBuffer()).append(decodeString(54)).append(" ").append(itemCounts[(currentTab << 2) + k1]).append(" ").append(decodeString(58)).toString();
                break;

            case 1:
                s = (new StringBuffer()).append(decodeString(55)).append(" ").append(itemCounts[(currentTab << 2) + k1]).append(" ").append(decodeString(58)).toString();
                break;

            case 2:
                s = (new StringBuffer()).append(decodeString(56)).append(" ").append(itemCounts[(currentTab << 2) + k1]).append(" ").append(decodeString(59)).toString();
                break;

            case 3:
                s = (new StringBuffer()).append(decodeString(57)).append(" ").append(itemCounts[(currentTab << 2) + k1]).append(" ").append(decodeString(60)).toString();
                break;
            }
            int i1 = measureWidth(s);
            if(i1 > l)
                l = i1;
        }

        int j;
        // The panel width starts at three quarters of the screen, for example 180 on a 240-pixel
        // screen. It is raised to fit code 73 or the widest icon-plus-label row, each with margins
        // on both sides, and then capped at the screen minus the margins.
        if(screenWidth - (screenWidth << 1) / 8 >= getCodeLength(73) + (sprites[1].widths[8] << 1))
            j = screenWidth - (screenWidth << 1) / 8;
        else
            j = getCodeLength(73) + (sprites[1].widths[8] << 1);
        if(j < sprite2.widths[0] * 3 + l + (sprites[1].widths[8] << 1))
            j = sprite2.widths[0] * 3 + l + (sprites[1].widths[8] << 1);
        // An even width keeps (screenWidth - j) / 2 centred evenly. The cap that follows can make
        // it odd again.
        if(j % 2 != 0)
            j++;
        if(j > screenWidth - (sprites[1].widths[8] << 1))
            j = screenWidth - (sprites[1].widths[8] << 1);
        int k = (screenWidth - j) / 2;
        int l1 = 0;
        for(int i2 = 0; i2 < (currentTab != 4 ? 4 : 5); i2++)
            if(selected[i2])
                l1++;

        // Two lines for each selected item plus two for the title, since + binds before <<. For
        // example, 3 selected items give 8 lines.
        int rows = l1 + 1 << 1;
        setCurrentPanel(0);
        // Measured under setCurrentPanel(0), the same state used when code 74 is drawn.
        int k2 = countItems(74, j) * footerOffset;
        switchLevel(2, 0);
        int l2 = countItems(73, j) * lineHeight;
        int j3;
        if(screenHeight - (screenHeight << 1) / 8 >= k2 + l2 + lineHeight * rows + (sprites[1].heights[10] << 1))
            j3 = screenHeight - (screenHeight << 1) / 8;
        else
            j3 = rows * lineHeight + (k2 + l2) + (sprites[1].heights[10] << 1);
        if(j3 > screenHeight - (sprites[1].heights[10] << 1))
            j3 = screenHeight - (sprites[1].heights[10] << 1);
        int k3 = (screenHeight - j3) / 2;
        drawFrame(g, k, k3, j, j3);
        g.setClip(0, 0, screenWidth, screenHeight);
        setCurrentPanel(0);
        animation.loadFrame(0);
        drawSprite(g, 74, k, k3, j, j3, 0, 17);
        // Spreads the free height evenly into achievementCount + 1 gaps around the icon rows.
        int l3 = ((j3 - achievementCount * sprite2.heights[0]) - k2) / (achievementCount + 1);
        k3 += k2 + l3;
        switchLevel(2, 0);
        int i4 = k + (j - (sprite2.widths[0] << 1) - l) / 2;
        // Keeps the icons at least half an icon width from the screen's left edge.
        if(i4 < sprite2.widths[0] / 2)
            i4 = sprite2.widths[0] / 2;
        int j4 = i4 + (sprite2.widths[0] << 1);
        for(int k4 = 0; k4 < (currentTab != 4 ? 4 : 5); k4++)
        {
            if(!selected[k4])
                continue;
            String s1;
            switch(k4)
            {
            default:
                s1 = (new StringBuffer()).append(decodeString(54)).append(" ").append(itemCounts[(currentTab << 2) + k4]).append(" ").append(decodeString(58)).toString();
                break;

            case 1:
                s1 = (new StringBuffer()).append(decodeString(55)).append(" ").append(itemCounts[(currentTab << 2) + k4]).append(" ").append(decodeString(58)).toString();
                break;

            case 2:
                s1 = (new StringBuffer()).append(decodeString(56)).append(" ").append(itemCounts[(currentTab << 2) + k4]).append(" ").append(decodeString(59)).toString();
                break;

            case 3:
                s1 = (new StringBuffer()).append(decodeString(57)).append(" ").append(itemCounts[(currentTab << 2) + k4]).append(" ").append(decodeString(60)).toString();
                break;
            }
            sprite2.paintFrame(g, k4, i4, k3, 0);
            drawText(g, s1, j4, k3 + 3, 36);
            drawText(g, (new StringBuffer()).append(decodeString(72)).append(" ").append(itemCosts[currentTab]).append("$").toString(), j4, k3, 20);
            k3 += sprite2.heights[0] + l3;
        }

        // The bottom edge is recomputed here because k3 has been moved down past the rows. Footer
        // text longer than one line is drawn as a block. A single line is drawn 1 pixel above the
        // frame's bottom.
        if(l2 > lineHeight)
            drawSprite(g, 73, (screenWidth - j) / 2, (screenHeight - (screenHeight - j3) / 2) - l2, j, l2, 0, 17);
        else
            drawTextLine(g, 73, screenWidth / 2, screenHeight - (screenHeight - j3) / 2 - 1, 33);
    }

    // Advances along the path until the covered length (fixed point, 10 fraction bits) reaches the target.
    public static void advancePath()
    {
        int dx;
        int dy;
        // Worked example: a segment of 3 by 4 units gives dx = 3072 and dy = 4096. The squares
        // shifted by 10 are 9216 and 16384, and their sum shifted by 10 is 25, the squared length
        // in whole units. getScoreAt's result is shifted back up by 10 to add to i. The long casts
        // keep dx * dx from overflowing int once a coordinate step exceeds about 45 units. Because
        // of &&, segmentIndex is only incremented after the length test passes. It can end equal
        // to pathX.length, and it must start at 0 or more so that segmentIndex - 1 stays in range.
        // The target is recomputed on every pass from the current segmentIndex. climbRate /
        // obstacleCount is integer division and throws if obstacleCount is 0.
        for(int i = 0; i < (segmentIndex + 1) * (climbRate / obstacleCount) && ++segmentIndex < pathX.length; i += getScoreAt((int)((long)dx * dx >> 10) + (int)((long)dy * dy >> 10) >> 10) << 10)
        {
            dx = pathX[segmentIndex] - pathX[segmentIndex - 1] << 10;
            dy = pathY[segmentIndex] - pathY[segmentIndex - 1] << 10;
        }
    }

    private static void resetAll(int i)
    {
        mode = (byte)i;
        slotCount = 0;
        // codeTable must hold at least 19 entries, and labelRows and hintRows at least 19 and 17.
        for(int j = 0; j < 19; j++)
            codeTable[j] = -1;

        // Only scratch[0] is checked.
        for(int k = 0; k <= 0; k++)
            if(scratch[k] != -1)
                clearScratch();

        for(int l = 0; l < 5; l++)
            tileRows[l] = null;

        if(labelRows != null)
        {
            for(int i1 = 0; i1 < 19; i1++)
                labelRows[i1] = null;

        }
        if(hintRows != null)
        {
            for(int j1 = 0; j1 < 17; j1++)
                hintRows[j1] = null;

        }
    }

    private static void scrollBy(int i, int j)
    {
        scrollX2 += i;
        // Lower bound for scrollY in 10-bit fixed point. For example, screenHeight 320 and
        // groundLimit 40 give -(200 << 10) = -204800. scrollX2 has no bound.
        if((scrollY += j) < -(screenHeight / 2 + groundLimit << 10))
            scrollY = -(screenHeight / 2 + groundLimit << 10);
    }

    private static void drawPopup(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        switchLevel(2, 0);
        int i;
        int j;
        // The first unlocked flag picks the layout and title code. When none is set, layout 0 is
        // used with code 0.
        if(unlocked[0])
        {
            i = 0;
            j = 116;
        } else
        if(unlocked[1])
        {
            i = 1;
            j = 114;
        } else
        if(unlocked[2])
        {
            i = 2;
            j = 123;
        } else
        {
            i = 0;
            j = 0;
        }
        // The layout is computed only while dialog is null. Later calls reuse the stored sizes: x
        // is the width, y the height, frame the title lines and h the footer lines. A change in
        // screen size is not picked up until dialog is cleared.
        if(dialog == null)
        {
            dialog = new ActorData(sprites[32]);
            if(dialog != null)
            {
                Sprite2 sprite2 = dialog.map;
                boolean flag = screenWidth > screenHeight;
                int marginX = sprites[1].widths[8] << 1;
                int marginY = sprites[1].heights[8] << 1;
                int maxWidth = screenWidth - marginX;
                int maxHeight = screenHeight - marginY;
                dialog.x = maxWidth - screenWidth / 2;
                setCurrentPanel(0);
                int titleLines;
                // widen until the title fits on one line
                for(titleLines = countItems(j, dialog.x); titleLines != 1 && dialog.x != maxWidth; titleLines = countItems(j, dialog.x))
                {
                    dialog.x += screenWidth / 20;
                    if(dialog.x > maxWidth)
                        dialog.x = maxWidth;
                }

                dialog.frame = titleLines;
                int panelHeight = dialog.frame * footerOffset;
                switchLevel(2, 0);
                switch(i)
                {
                case 0:
                    {
                        int maxLines = flag ? 2 : 3;
                        int minBlock = lineHeight * maxLines;
                        panelHeight = panelHeight + (sprite2.heights[2] >= minBlock ? sprite2.heights[2] : minBlock)
                                + ((lineHeight >= sprite2.heights[8] ? lineHeight : sprite2.heights[8]) + lineHeight * 2)
                                + (sprite2.heights[2] >= lineHeight * maxLines ? sprite2.heights[2] : lineHeight * maxLines);
                        int iconWidth = sprite2.widths[5];
                        int available = dialog.x - (iconWidth + 5);
                        int rowWidth = measureCodesWidth(getCodes(118)) + sprite2.widths[8] + 1 + sprite2.widths[11] + 1;
                        int textWidth = sprite2.widths[7] + rowWidth;
                        if(available >= textWidth)
                            textWidth = available;
                        int limit = maxWidth - (iconWidth + 5);
                        // Widens the text column in limit / 20 steps until the text fits in
                        // maxLines lines or reaches limit. The extra pixel after each pass widens
                        // it once more unless it is already at limit.
                        for(int lines = countItems(122, textWidth); lines > maxLines && textWidth < limit; lines = countItems(122, textWidth))
                        {
                            textWidth = limit / 20 + textWidth;
                            if(textWidth > limit)
                                textWidth = limit;
                        }

                        if(textWidth != limit)
                            textWidth++;
                        for(int lines = countItems(122, textWidth); lines > maxLines && textWidth < limit; lines = countItems(122, textWidth))
                        {
                            textWidth = limit / 20 + textWidth;
                            if(textWidth > limit)
                                textWidth = limit;
                        }

                        if(textWidth != limit)
                            textWidth++;
                        for(int lines = countItems(117, textWidth); lines > maxLines && textWidth < limit; lines = countItems(117, textWidth))
                        {
                            textWidth = limit / 20 + textWidth;
                            if(textWidth > limit)
                                textWidth = limit;
                        }

                        int finalWidth = textWidth != limit ? textWidth + 1 : textWidth;
                        int oldWidth = dialog.x;
                        iconWidth += 5;
                        // This simplifies to finalWidth + iconWidth + 5, the text column plus the
                        // icon column. For example, finalWidth 150 with iconWidth 20 gives 175.
                        dialog.x = finalWidth - (oldWidth - iconWidth) + oldWidth;
                        break;
                    }

                case 1:
                    {
                        panelHeight = ((sprite2.heights[0] >= sprite2.heights[1] ? sprite2.heights[0] : sprite2.heights[1]) << 1) + panelHeight;
                        int iconsWidth = sprite2.widths[0] + 5;
                        int minWidth = sprite2.widths[1] + iconsWidth;
                        if(dialog.x < minWidth)
                            dialog.x = minWidth;
                        break;
                    }

                case 2:
                    {
                        int j3 = measureCodesWidth(getCodes(124)) + 1 + sprite2.widths[9] + sprite2.widths[10] + 2 + sprite2.widths[12] + 1 + measureCodesWidth(getCodes(125));
                        int l3 = measureCodesWidth(getCodes(126));
                        int j4;
                        if((measureCodesWidth(getCodes(128)) >= measureCodesWidth(getCodes(129)) ? measureCodesWidth(getCodes(128)) : measureCodesWidth(getCodes(129))) >= sprite2.widths[4])
                        {
                            if(measureCodesWidth(getCodes(128)) >= measureCodesWidth(getCodes(129)))
                                j4 = measureCodesWidth(getCodes(128));
                            else
                                j4 = measureCodesWidth(getCodes(129));
                        } else
                        {
                            j4 = sprite2.widths[4];
                        }
                        int k5 = dialog.x;
                        // The width is at least the widest of the two text rows, at least two
                        // copies of the wider of codes 128/129 or frame 4 plus breakWidth, and
                        // never narrower than the title width.
                        dialog.x = (j3 >= l3 ? j3 : l3) >= (j4 << 1) + breakWidth ? j3 >= l3 ? j3 : l3 : (j4 << 1) + breakWidth;
                        dialog.x = dialog.x >= k5 ? dialog.x : k5;
                        boolean flag2;
                        // When row 126 cannot fit even at maxWidth, its width is left out and one
                        // extra line is allowed for it in the height.
                        if(l3 > maxWidth)
                        {
                            dialog.x = j3 < (j4 << 1) + breakWidth ? (j4 << 1) + breakWidth : j3;
                            flag2 = true;
                        } else
                        {
                            flag2 = false;
                        }
                        int rowsHeight = panelHeight + ((lineHeight >= sprite2.widths[12] ? lineHeight : sprite2.widths[12]) + lineHeight);
                        int totalHeight = flag2 ? lineHeight + rowsHeight : rowsHeight;
                        panelHeight = sprite2.heights[4] + lineHeight + totalHeight + countItems(130, dialog.x) * lineHeight;
                        break;
                    }

                default:
                    break;
                }
                // Measured one pixel narrower because the footer is drawn starting at x + 1.
                dialog.h = countItems(73, dialog.x - 1);
                dialog.y = panelHeight + dialog.h * lineHeight;
                // If the content overflows, the dialog takes the whole area inside the margins,
                // and the footer line count is measured again at that width.
                if(dialog.y > maxHeight)
                {
                    dialog.x = maxWidth;
                    dialog.y = maxHeight;
                    dialog.h = countItems(73, dialog.x);
                }
            }
        }
        int x = screenWidth - dialog.x >> 1;
        int y = screenHeight - dialog.y >> 1;
        drawFrame(g, x, y, dialog.x, dialog.y);
        g.setClip(0, 0, screenWidth, screenHeight);
        setCurrentPanel(0);
        animation.loadFrame(0);
        int k = dialog.frame;
        int i1 = footerOffset * k;
        drawSprite(g, j, x, y, dialog.x, i1, 0, 1);
        switchLevel(2, 0);
        int footerHeight = dialog.h * lineHeight;
        drawSprite(g, 73, x + 1, (dialog.y + y) - footerHeight, dialog.x, footerHeight, 0, 3);
        dialog.contentX = x;
        dialog.contentY = y + i1;
        int contentHeight = dialog.y - footerHeight - i1;
        switch(i)
        {
        case 0:
            drawPanelRows(g, dialog.x, contentHeight, dialog.contentX, dialog.contentY);
            break;

        case 1:
            {
                int x1 = dialog.x;
                int y1 = dialog.contentX;
                int z1 = dialog.contentY;
                g.setClip(0, 0, screenWidth, screenHeight);
                switchLevel(2, 0);
                Sprite2 sprite2_1 = sprites[32];
                int a1 = sprite2_1.widths[0] + 5 + sprite2_1.widths[1];
                int iconHeight = sprite2_1.heights[1];
                int b1 = countItems(115, x1) * lineHeight + iconHeight;
                int d1;
                // Centres the icon row and text vertically, shifted up one pixel when there is
                // slack. With no room, the block starts at the top.
                if(b1 < contentHeight)
                {
                    d1 = contentHeight - b1 >> 1;
                    if(d1 > 0)
                        d1--;
                } else
                {
                    d1 = 0;
                }
                int left = y1 + (x1 - a1 >> 1);
                // Bottom-aligns icon 0 with icon 1, whose height sets the row height.
                sprite2_1.paintFrame(g, 0, left, z1 + d1 + (iconHeight - sprite2_1.heights[0]), 0);
                int right = left + (sprite2_1.widths[0] + 5);
                int top = z1 + d1;
                sprite2_1.paintFrame(g, 1, right, top, 0);
                drawSprite(g, 115, y1, top + iconHeight, x1, contentHeight - iconHeight, 0, 17);
                break;
            }

        case 2:
            drawMainMenu(g, dialog.x, dialog.contentX, dialog.contentY);
            break;

        default:
            break;
        }
    }

    private static void refreshAllMenus()
    {
        cacheIndexes = null;
        cacheLengths = null;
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

    private static void clearSlot(int i)
    {
        slotKeys[i] = -1;
        slotIds[i] = -1;
        closePlayer(i);
        slotLevels[i] = 0;
        // Drops the active-slot marker so nothing refers to the cleared slot.
        if(i == activeSlot)
            activeSlot = -1;
    }

    private static void loadSpriteData(int i, int j)
    {
        // Loads only once per sprite. It does nothing when the slot is empty or already has an
        // atlas.
        if(sprites[j] != null && sprites[j].atlas == null)
        {
            byte abyte0[] = loadBytes(i);
            sprites[j].atlas = null;
            sprites[j].atlas = new FrameSet();
            sprites[j].atlas.load(abyte0, 0);
        }
    }

    private static void drawGauge(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x999999);
        if(sprites[5] != null)
        {
            sprites[5].paintFrame(g, 0, screenWidth / 2, sprites[7].heights[0] + (60 - sprites[2].heights[6]) / 2, 0);
        }
        Sprite2 sprite2 = currentScreen.sheet;
        switch(currentScreen.frameIndex)
        {
        default:
            break;

        // Frames 10 to 15 fill the window area with sky colour and draw code 78 in panel 1 there.
        // currentScreen is drawn last so it overlays the fill.
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
            {
                int i = sprite2.tileWidthAt(0, 10) - 168 + (screenWidth >> 1) - sprite2.widths[53] + (sprite2.offsetX[31] >> 1);
                int k = (screenHeight - 30 - sprite2.tileHeightAt(0, 10)) + (sprite2.offsetY[31] >> 1);
                int k1 = sprite2.widths[53] - sprite2.offsetX[31];
                int i2 = sprite2.heights[53] - sprite2.offsetY[35] - (sprite2.offsetY[32] >> 1);
                g.setColor(0x9edef6);
                g.fillRect(i, k, k1, i2);
                setCurrentPanel(1);
                drawSprite(g, 78, i, k, k1, i2, 0, 3);
                break;
            }

        case 9:
            {
                int j = (screenWidth >> 1) + 21 + (sprite2.offsetX[31] >> 1);
                int l = (screenHeight - 30 - sprite2.tileHeightAt(0, 9)) + (sprite2.offsetY[31] >> 2);
                int l1 = sprite2.widths[52] - sprite2.offsetX[31];
                int j2 = sprite2.heights[52] - sprite2.offsetY[31] / 3 - 1;
                g.setColor(0x9edef6);
                g.fillRect(j, l, l1, j2);
                break;
            }
        }
        currentScreen.draw(g);
    }

    private static void initArrays()
    {
        loadCharTable();
        segmentData = new byte[6][5][];
        segmentShorts = new short[6][1][];
        segmentExtra = new byte[6][2][];
        levelGrid = new int[6][6];
        rowData = new short[6][];
        animations = new FrameSet[6];
        // -1 means nothing is cached, so the next lookup reloads.
        cacheKey = -1;
    }

    private static void closePlayer(int i)
    {
        try
        {
            // If close throws, the Throwable is swallowed and players[i] and streams[i] are kept.
            if(players[i] != null)
            {
                players[i].close();
                players[i] = null;
                streams[i] = null;
            }
        }
        catch(Throwable _ex) { }
    }
}
