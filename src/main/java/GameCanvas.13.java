import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one canvas's values exist at any time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int state;
    private static int nextState;
    private static int fuelMax;
    private static int fuel;
    private static int speed;
    private static int launchX;
    private static int launchCount;
    static int cameraX;
    static int cameraY;
    static int pitchAngle;
    private static Learn2Fly midlet;
    static Sprite player;
    private static Sprite effectSprite;
    private static Sprite effectSpriteMid;
    private static Sprite effectSpriteTop;
    private static FrameSet frameSet;
    static Sprite2 terrainSheet;
    static Sprite2 farTerrainSheet;
    private static boolean loadingTextVisible;
    private static Sprite[] actors;
    private static FrameSet[] frameSets;
    public static Sprite2[] sheets;
    public static int screenWidth;
    public static int screenHeight;
    private static int[][] menus;
    private static int returnMenu;
    private static int loadingBarOffset;
    private static long stateStartTime;
    private static int[] options;
    private static int loadProgress;
    private static int loadingBarHeight;
    private static int loadingTileWidth;

    // Positions are fixed point with 10 fractional bits.
    private static void paintTerrain(Graphics graphics) {
        // Shift binds looser than addition, so this is ((screenHeight << 10) + cameraY) >> 10;
        // with screenHeight 320 and cameraY 2048 it gives (327680 + 2048) >> 10 = 322.
        int screenBottom = (screenHeight << 10) + cameraY >> 10;
        Sprite2 sheet;
        if (terrainSheet != null) {
            sheet = terrainSheet;
        } else {
            sheet = player.sheet;
        }
        int extent = sheet.tileHeightAt(player.frame, player.frameIndex);
        int baseY = (screenHeight << 10) - player.y + cameraY >> 10;
        short tile = sheet.tiles[player.frame][player.frameIndex];
        int tileOffset = sheet.frameOffsetY(tile);
        int top = sheet.tileOffsetAt(player.frame, player.frameIndex) + -tileOffset + baseY;
        // Clip the span to start no higher than screenBottom, and shrink the extent by the same
        // amount so its lower edge stays where it was.
        if (screenBottom > top) {
            extent -= screenBottom - top;
            top = screenBottom;
        }
        if (terrainSheet != null) {
            int otherExtent = player.sheet.tileHeightAt(player.frame, player.frameIndex);
            int otherTop = ((screenHeight << 10) - player.y + cameraY >> 10)
                    + (-player.sheet.frameOffsetY(tile) + player.sheet.tileOffsetAt(player.frame, player.frameIndex));
            // Widen the span downward when the player's own sheet reaches lower than the terrain
            // sheet; the top is never moved here.
            if (otherTop + otherExtent > top + extent) {
                extent = otherTop + otherExtent - top;
            }
        }
        if (farTerrainSheet != null) {
            int otherExtent = farTerrainSheet.tileHeightAt(player.frame, player.frameIndex);
            int otherBase = (screenHeight << 10) - player.y + cameraY >> 10;
            int otherTop = -farTerrainSheet.frameOffsetY(tile)
                    + farTerrainSheet.tileOffsetAt(player.frame, player.frameIndex) + otherBase;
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
            int fillTop = (cameraY >> 10) + height;
            paintTerrainFill(graphics, 0, fillTop, screenWidth, screenHeight - fillTop, -1156548188);
            // The three effect sprites are drawn only in mode 6, after the fill, in the order
            // bottom, mid, top, so later ones overlap earlier ones.
            if (player.mode == 6) {
                effectSprite.paint(graphics, cameraX, cameraY);
                effectSpriteMid.paint(graphics, cameraX, cameraY);
                effectSpriteTop.paint(graphics, cameraX, cameraY);
            }
        }
    }

    /**
     * Resources are released before notifyDestroyed; any exception is ignored, and one thrown by
     * releaseResources means notifyDestroyed is not reached.
     */
    private static void quit() {
        try {
            releaseResources();
            midlet.notifyDestroyed();
        } catch (Exception exception) {
        }
    }

    private static void startLoading(int newState) {
        // Progress is reset before loadState so the bar starts empty for every new load.
        loadProgress = 0;
        loadState(newState);
    }

    private static void paintActors(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Exactly six actor slots are walked, so actors must hold at least six non-null entries;
        // dead ones are skipped.
        for (int i = 0; i < 6; i++) {
            if (!actors[i].dead) {
                actors[i].paint(graphics, cameraX, cameraY);
            }
        }
    }

    private static void applyPendingState() {
        // Runs only when the requested state differs; state is assigned before the switch, so a
        // repeat request for the same state does nothing.
        if (nextState != state) {
            switch (state = nextState) {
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
                    if (launchCount > 1) {
                        stateStartTime = System.currentTimeMillis();
                        break;
                    }
                    stateStartTime = 595L;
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
        if (sheets[index] == null) {
            byte[] data = readSheetData(index);
            sheets[index] = new Sprite2();
            sheets[index].load(data, 0);
        }
    }

    // Draws the instrument panel chosen in options[3].
    private static void paintInstruments(Graphics graphics) {
        Sprite2 panel = null;
        // Zero means no panel; values 1..3 pick sheets[15]..sheets[17] (options[3] 2 gives
        // sheets[16]), and those sheets must already be loaded. Higher values fetch a sheet but
        // draw nothing.
        if (options[3] > 0) {
            panel = sheets[options[3] + 15 - 1];
        }
        switch (options[3]) {
            case 1: {
                int panelWidth = panel.getFrameWidth(0);
                int panelHeight = panel.getFrameHeight(0);
                int markOffset = panel.frameOffsetY(14);
                graphics.setClip(screenWidth - panelWidth, screenHeight - panelHeight, panelWidth, panelHeight);
                // Division binds tighter than the shift, so the fixed-point y is divided by 20 and
                // then loses its 10 fraction bits; y = 1024000 gives 51200 >> 10 = 50.
                int altitude = player.y / 20 >> 10;
                if (player.mode == 6) {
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
                drawText(graphics, encodeText(new StringBuffer().append("").append(base + 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset - 28 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight - 14 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight - 14 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base + 20).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset - 14 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base + 10).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + shift, 10);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 14 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 14 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + 14 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 28 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base - 10).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 28 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + 28 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 42 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base - 20).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 42 + shift, 10);
                panel.paintFrame(graphics, 15, screenWidth, screenHeight + 42 + shift, 0);
                panel.paintFrame(graphics, 14, screenWidth, screenHeight + 56 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base - 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 56 + shift, 10);
                graphics.setColor(2643312);
                graphics.fillRect(screenWidth - panel.frameOffsetX(17),
                        screenHeight - panel.frameOffsetY(17), panel.getFrameWidth(17),
                        panel.getFrameHeight(17));
                if (fuel > fuelMax * 2 / 3) {
                    graphics.setColor(8439303);
                } else if (fuel > fuelMax / 3) {
                    graphics.setColor(16772382);
                } else {
                    graphics.setColor(15415040);
                }
                // The guard keeps the division off when fuelMax is 0; the fill is proportional, so
                // width 30, fuel 50 and fuelMax 100 give 15 pixels.
                if (fuelMax != 0) {
                    int fill = panel.getFrameWidth(17) * fuel / fuelMax;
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
                int altitude = player.y / 20 >> 10;
                if (player.mode == 6) {
                    altitude = 0;
                }
                // Distance counts from launchX in units of 95 and is clamped to 0 before the
                // launch point.
                int rawDistance = (player.x - launchX) / 95 >> 10;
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
                    drawText(graphics, encodeText(new StringBuffer().append("").append(topValue).toString()),
                            screenWidth - labelOffset, topLabelY + 7, 10);
                }
                panel.paintFrame(graphics, 11, screenWidth, screenHeight - 7 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base + 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + shift, 10);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 21 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 21 + shift, 10);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 21 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 14 + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 42 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base - 30).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 42 + shift, 10);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 42 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 35 + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 63 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base - 60).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 63 + shift, 10);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 63 + shift, 0);
                panel.paintFrame(graphics, 11, screenWidth, screenHeight + 56 + shift, 0);
                panel.paintFrame(graphics, 10, screenWidth, screenHeight + 84 + shift, 0);
                drawText(graphics, encodeText(new StringBuffer().append("").append(base - 90).toString()),
                        screenWidth - labelOffset, screenHeight - markOffset + 84 + shift, 10);
                graphics.setColor(1782851);
                graphics.fillRect(screenWidth - panel.frameOffsetX(14),
                        screenHeight - panel.frameOffsetY(14), panel.getFrameWidth(14),
                        panel.getFrameHeight(14));
                if (fuel > fuelMax * 2 / 3) {
                    graphics.setColor(8439303);
                } else if (fuel > fuelMax / 3) {
                    graphics.setColor(16772382);
                } else {
                    graphics.setColor(15415040);
                }
                if (fuelMax != 0) {
                    int fill = panel.getFrameWidth(14) * fuel / fuelMax;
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
                drawText(graphics, encodeText(new StringBuffer().append("").append(distance).toString()), distanceX,
                        screenHeight - panel.frameOffsetY(12) + panel.getFrameHeight(12) - panel.getFrameHeight(15), 40);
                drawStringById(graphics, 161, screenWidth - panel.frameOffsetX(12) - 1,
                        screenHeight - panel.frameOffsetY(12) + panel.getFrameHeight(12) - panel.getFrameHeight(15), 40);
                panel.paintFrame(graphics, needle, screenWidth, screenHeight, 0);
                panel.paintFrame(graphics, 1, screenWidth, screenHeight, 0);
                break;
            }
            case 3: {
                int panelWidth = panel.getFrameWidth(0);
                graphics.setClip(screenWidth - panelWidth, screenHeight - panel.getFrameHeight(0), panelWidth,
                        panel.getFrameHeight(0));
                int rawAltitude = player.y / 20 >> 10;
                int altitude = player.mode == 6 ? 0 : rawAltitude;
                int rawDistance = (player.x - launchX) / 95 >> 10;
                int distance = rawDistance < 0 ? 0 : rawDistance;
                graphics.setColor(2179414);
                graphics.fillRect(screenWidth - panel.frameOffsetX(19),
                        screenHeight - panel.frameOffsetY(19), panel.getFrameWidth(19),
                        panel.getFrameHeight(19));
                if (fuelMax != 0) {
                    if (fuel > fuelMax * 2 / 3) {
                        graphics.setColor(8439303);
                    } else if (fuel > fuelMax / 3) {
                        graphics.setColor(16772382);
                    } else {
                        graphics.setColor(15415040);
                    }
                    int fill = panel.getFrameWidth(19) * fuel / fuelMax;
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
                drawText(graphics, encodeText(new StringBuffer().append("").append(speed).toString()), valueX, rowY, 40);
                drawText(graphics, encodeText(new StringBuffer().append("").append(altitude).toString()), valueX,
                        rowY + rowHeight, 40);
                drawText(graphics, encodeText(new StringBuffer().append("").append(distance).toString()), valueX,
                        (rowHeight << 1) + rowY, 40);
                drawText(graphics, encodeText(new StringBuffer().append("").append(shownPitch).toString()), valueX,
                        rowHeight * 3 + rowY, 40);
                if (needle > 0) {
                    panel.paintFrame(graphics, needle, screenWidth, screenHeight, 0);
                }
                int iconX = valueX - (valueWidth - 5) - 1;
                drawStringById(graphics, 162, iconX, rowY, 40);
                drawStringById(graphics, 163, iconX, rowY + rowHeight, 40);
                drawStringById(graphics, 161, iconX, (rowHeight << 1) + rowY, 40);
                drawStringById(graphics, 164, iconX, rowHeight * 3 + rowY, 40);
                break;
            }
            default:
                break;
        }
    }

    private static void handleBack() {
        // A returnMenu of -1 means there is no menu to return to, so menu 0 is opened instead.
        if (returnMenu == -1) {
            openMenu(0, true);
        } else {
            returnToMenu();
        }
    }

    // Loading screen: optional text with animated dots and a tiled progress bar.
    private static void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillColor(graphics, 9627387, 0, 0, screenWidth, screenHeight);
        // Bar height and tile width are read from sheets[0] once it exists and kept; a zero frame
        // offset makes this read repeat on every paint.
        if (loadingBarHeight == 0 && sheets != null && sheets[0] != null) {
            loadingBarHeight = sheets[0].frameOffsetY(1);
            loadingTileWidth = sheets[0].tileWidths[0];
        }
        if (loadingTextVisible && frameSets != null && frameSets[1] != null) {
            selectFont(1);
            frameSet.loadFrame(0);
            // Room for three dots is reserved to the right of the text, so the text stays put
            // while 0..3 dots, set by loadProgress % 4, appear.
            int textX = screenWidth - 1 - (textWidth(getText(50)) + textWidth(getText(51)) * 3);
            drawStringById(graphics, 50, textX, screenHeight, 36);
            int dotX = textX + textWidth(getText(50));
            for (int dot = 0; dot < loadProgress % 4; dot++) {
                drawStringById(graphics, 51, dotX, screenHeight, 36);
                dotX += textWidth(getText(51));
            }
        }
        if (sheets != null && sheets[0] != null) {
            // loadProgress runs 0..40. With screenWidth 180 and tile width 16 there are 11 tiles,
            // x starts at 4 / 2 = 2, and each tile stands for 40 / 11 = 3 steps, so progress 20
            // shows 6 tiles.
            int tileCount = screenWidth / loadingTileWidth;
            int x = screenWidth % loadingTileWidth >> 1;
            int perTile = 40 / tileCount;
            // When more than 40 tiles fit, perTile is 0 and 1 is used instead, so the division
            // below never divides by zero.
            int progressPerTile = perTile == 0 ? 1 : perTile;
            int filled = loadProgress / progressPerTile;
            // The bar shows every tile only at exactly 40; below that it stops one tile short even
            // when the division says full.
            int shown = loadProgress == 40 ? tileCount : filled >= tileCount ? tileCount - 1 : filled;
            for (int tile = 0; tile < shown; tile++) {
                // Even tiles draw frame 0 and odd tiles draw frame 1 at the same x, then x moves
                // by two tile widths, so each pair shares one position.
                if ((tile & 1) == 0) {
                    sheets[0].paintFrame(graphics, 0, x, screenHeight - loadingBarOffset, 0);
                } else {
                    sheets[0].paintFrame(graphics, 1, x, screenHeight - loadingBarOffset, 0);
                    x = (sheets[0].tileWidths[0] << 1) + x;
                }
            }
        }
    }

    private static void returnToMenu() {
        // Reopens menu 1 with the third-from-last entry selected.
        openMenuAt(1, menus[1].length - 3, true);
    }
}
