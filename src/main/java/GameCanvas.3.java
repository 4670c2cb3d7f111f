import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    private static byte layoutVariant;
    private static int itemCount;
    private static int pageSize;
    private static int columnCount;
    private static int scrollPos;
    private static int baseOffsetY;
    private static int gapY;
    private static int extraCountA, extraLimit;
    private static int itemY;
    private static int rowBottomY;
    private static int infoY;
    private static int bottomHeight;
    private static int bonusCount;
    public static int crashTimer;
    static int phase3;
    private static boolean compactLayout;
    private static boolean compact;
    private static int[] levelData;
    private static Bounds[] tiles;
    public static Sprite2[] sprites;

    public static int screenWidth;
    public static int screenHeight;
    private static int[][] levelTable;
    private static byte[][] levelBonus;

    private static int currentScene;
    private static int footerOffset;
    private static int lineHeight;
    private static int[][] menuTable;

    // Lays out the touch areas for the current scene.
    private static void buildLevelTiles() {
        // Every case replaces tiles with a new array. A mapState value outside 0, 1, 3, 4 and 5
        // leaves tiles null.
        clearTiles();

        switch (mapState(currentScene)) {
            case 1: {
                // This test is repeated before tiles[1] and tiles[2] are filled. Both copies must
                // agree, or those writes fall outside a one-element array.
                if (levelData == levelTable[7] && bonusCount > 0
                        || levelData != levelTable[7] && extraCountA > extraLimit) {
                    tiles = new Bounds[3];
                } else {
                    tiles = new Bounds[1];
                }

                tiles[0] = new Bounds();
                // maxX and maxY receive the area's size (60), not its right or bottom edge. This
                // holds for every tile in this file.
                tiles[0].minX = screenWidth - 60;
                tiles[0].minY = screenHeight - 60;
                tiles[0].maxX = 60;
                tiles[0].maxY = 60;

                if (levelData == levelTable[7] && bonusCount > 0
                        || levelData != levelTable[7] && extraCountA > extraLimit) {

                    tiles[1] = new Bounds();
                    tiles[1].minX = screenWidth / 2 - 60 / 2;
                    // The two (60 - h) / 2 terms cancel exactly, so this is footerOffset * 2. For
                    // example, footerOffset 12 gives 24.
                    tiles[1].minY = (60 - sprites[2].getFrameHeight(6)) / 2 + footerOffset * 2 - (60 - sprites[2].getFrameHeight(6)) / 2;
                    tiles[1].maxX = 60;
                    tiles[1].maxY = 60;

                    tiles[2] = new Bounds();
                    tiles[2].minX = screenWidth / 2 - 60 / 2;
                    // With screenHeight 320 and a frame height of 20, this is 320 - 30 - 20 - 20 =
                    // 250.
                    tiles[2].minY = screenHeight - 30 - sprites[2].getFrameHeight(6) - (60 - sprites[2].getFrameHeight(6)) / 2;
                    tiles[2].maxX = 60;
                    tiles[2].maxY = 60;
                }
                break;
            }
            case 3: {
                tiles = new Bounds[2];
                tiles[0] = new Bounds();
                tiles[0].minX = 0;
                tiles[0].minY = screenHeight - 60;
                tiles[0].maxX = 60;
                tiles[0].maxY = 60;

                tiles[1] = new Bounds();
                tiles[1].minX = screenWidth - 60;
                tiles[1].minY = screenHeight - 60;
                tiles[1].maxX = 60;
                tiles[1].maxY = 60;
                break;
            }
            case 4: {
                // Tile counts: compact with variant 0 has three wide rows and three footer tiles
                // (6). Compact with variant 1 has two rows of three buttons, one wide row and the
                // footer (10). The full layout has all of them (13). The index arithmetic below
                // relies on these totals.
                if (compact == true) {
                    if (layoutVariant == 0) {
                        tiles = new Bounds[6 + 4 - 4];
                    } else {
                        tiles = new Bounds[10];
                    }
                } else {
                    tiles = new Bounds[10 + 3];
                }

                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = new Bounds();
                }

                int y = 0;
                bottomHeight = 60;
                infoY = (60 - sprites[2].getFrameHeight(6)) / 2;
                // Vertical space left for the gaps: the header, the 60-pixel footer, two title
                // frames and lineHeight are taken off. The rows are taken off next.
                int available = screenHeight - infoY - bottomHeight - (sprites[8].getFrameHeight(10) + sprites[8].getFrameHeight(9 + 28)) - lineHeight;

                if (compact == true) {
                    // Rows are 60 high: three in compact mode (180), six otherwise (360).
                    available -= 30 * 6;
                } else {
                    available -= 30 * 12;
                }

                // columnCount + 1 must not be zero. The remainder is split so the top gets the
                // smaller half: rem 5 adds 2 to infoY and 3 to bottomHeight.
                int rem = available % (columnCount + 1);
                y = rem >> 1;
                infoY += y;
                bottomHeight += rem - y;

                y = available / (columnCount + 1);

                int iconSize = sprites[8].getFrameWidth(15);
                // The padding is one and a quarter icons: an icon of 16 gives 20.
                int iconPadding = iconSize + (iconSize >> 2);
                int avilableWidth = screenWidth - screenWidth / 20 - screenWidth / 20;
                // Ten slots share the width inside 1/20 margins. With screenWidth 240: 240 - 12 -
                // 12 - 20 = 196, 196 / 10 = 19, minus the frame width.
                int widthBetween = (avilableWidth - iconPadding) / (8 + 2) - sprites[8].getFrameWidth(3);

                int x = screenWidth / 20;
                x += iconPadding;
                y = infoY + (sprites[8].getFrameHeight(10) + sprites[8].getFrameHeight(9 + 28)) + y;

                // The wide rows fill indices 0-2 here only in compact variant 0 and the full
                // layout. Compact variant 1 puts its buttons at 0-5 instead.
                if (compact == true && layoutVariant == 0 || compact == false) {
                    for (int i = 0; i < 3; i++) {
                        tiles[i].minX = x;
                        tiles[i].minY = y;
                        tiles[i].maxX = (sprites[8].getFrameWidth(3) + widthBetween) * (8 + 2);
                        tiles[i].maxY = 60;
                        y += (available / (columnCount + 1)) + 60;
                    }
                }

                if (compact == true) {
                    y = infoY + (sprites[8].getFrameHeight(10) + sprites[8].getFrameHeight(9 + 28)) + (available / (columnCount + 1));
                } else {
                    // The shift binds looser than the division, so this is the row gap times four
                    // plus three 60-pixel rows (30 * 6 = 180). That is where the first loop leaves
                    // y, and the button rows start there.
                    y = infoY + (sprites[8].getFrameHeight(10) + sprites[8].getFrameHeight(9 + 28)) + (available / (columnCount + 1) << 2) + 30 * 6;
                }

                // Each of three buttons sits centred in a third of the content width. Content 216
                // gives thirds of 72; with a 40-wide frame, wall is 32 and x runs 28, 100, 172.
                int wall = (screenWidth - screenWidth / 20 - screenWidth / 20) / 3 - sprites[8].getFrameWidth(0);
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
                        tiles[i].minX = x;
                        tiles[i].minY = y;
                        tiles[i].maxX = sprites[8].getFrameWidth(0);
                        tiles[i].maxY = sprites[8].getFrameHeight(0);
                        x += sprites[8].getFrameWidth(0) + wall;
                    }

                    start += 3;
                    end = start + 3;
                    y += (available / (columnCount + 1)) + 60;

                    x = screenWidth / 20 + wall / 2;

                    for (int i = start; i < end; i++) {
                        tiles[i].minX = x;
                        tiles[i].minY = y;
                        tiles[i].maxX = sprites[8].getFrameWidth(0);
                        tiles[i].maxY = sprites[8].getFrameHeight(0);
                        x += sprites[8].getFrameWidth(0) + wall;
                    }

                    start += 3;
                    widthBetween = (screenWidth - screenWidth / 20 - screenWidth / 20 - iconPadding) / (8 + 2) - sprites[8].getFrameWidth(3);
                    x = iconPadding + screenWidth / 20;

                    y += (available / (columnCount + 1)) + 60;
                    tiles[start].minX = x;
                    tiles[start].minY = y;
                    tiles[start].maxX = (sprites[8].getFrameWidth(3) + widthBetween) * (8 + 2);
                    tiles[start].maxY = 60;
                }

                // Centred on the screen middle. The width is getCodeLength(166) plus one frame-47
                // width on each side.
                tiles[tiles.length - 3].minX = screenWidth / 2 - getCodeLength(166) / 2 - sprites[8].getFrameWidth(47);
                tiles[tiles.length - 3].maxX = getCodeLength(166) + sprites[8].getFrameWidth(47) * 2;
                tiles[tiles.length - 3].minY = screenHeight - 60;
                tiles[tiles.length - 3].maxY = 60;

                // The last three slots always hold the footer tiles, whatever the variant.
                tiles[tiles.length - 2].minX = 0;
                tiles[tiles.length - 2].minY = screenHeight - 60;
                tiles[tiles.length - 2].maxX = 60;
                tiles[tiles.length - 2].maxY = 60;

                tiles[tiles.length - 1].minX = screenWidth - 60;
                tiles[tiles.length - 1].minY = screenHeight - 60;
                tiles[tiles.length - 1].maxX = 60;
                tiles[tiles.length - 1].maxY = 60;
                break;
            }
            case 5: {
                tiles = new Bounds[7];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = new Bounds();
                }

                Sprite2 sprite = sprites[10];
                int len;
                if (getCodeLength(159) >= getCodeLength(160)) {
                    len = getCodeLength(159);
                } else {
                    len = getCodeLength(160);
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
                int y = (60 - sprites[2].getFrameHeight(6)) / 2;
                // The shift binds looser than the minus, so this is half of (availableY - h): the
                // tiles are centred in the header band.
                y += availableY - sprite.getFrameHeight(10) >> 1;

                // The first five tiles form a row; the last two are the bottom corners.
                for (int i = 0; i < tiles.length - 2; i++) {
                    tiles[i].minX = x;
                    tiles[i].minY = y;
                    tiles[i].maxX = sprite.getFrameWidth(10);
                    tiles[i].maxY = sprite.getFrameHeight(10);
                    x += widthBetween;
                }

                tiles[tiles.length - 2].minX = 0;
                tiles[tiles.length - 2].minY = screenHeight - 60;
                tiles[tiles.length - 2].maxX = 60;
                tiles[tiles.length - 2].maxY = 60;

                tiles[tiles.length - 1].minX = screenWidth - 60;
                tiles[tiles.length - 1].minY = screenHeight - 60;
                tiles[tiles.length - 1].maxX = 60;
                tiles[tiles.length - 1].maxY = 60;
                break;
            }
            case 0: {

                if (itemCount > pageSize) {
                    // A list longer than pageSize gets two scroll arrows at length-3 and length-2.
                    // The last slot is always the bottom-right tile.
                    tiles = new Bounds[columnCount + 3];
                } else {
                    tiles = new Bounds[columnCount + 1];
                }

                int nameY;
                // The two footerOffset terms add to 60, so this is columnCount * 60 - (60 -
                // footerOffset). Four rows with footerOffset 20 give 240 - 40 = 200.
                int available = columnCount * (footerOffset + (60 - footerOffset)) - (60 - footerOffset);
                int type = levelData[0];
                int value = computeHash();

                // levelBonus[currentScene] must have at least levelData.length entries.
                if (itemCount > pageSize && levelBonus[currentScene][levelData.length - 1] != 0) {
                    value += 30;
                }

                // Top offset of the list before centring
                int y;
                if (compactLayout) {
                    y = (60 - sprites[2].getFrameHeight(6)) / 2;
                } else {
                    nameY = sprites[7].getFrameHeight(0);
                    y = (60 - sprites[2].getFrameHeight(6)) / 2;
                    y += nameY;
                    y += sprites[5].getFrameHeight(1);
                }

                if (type != 77) {
                    if (compactLayout) {
                        y = (60 - sprites[2].getFrameHeight(6)) / 2;
                    } else {
                        y -= sprites[5].getFrameHeight(1);
                    }
                }

                if (!compactLayout) {
                    if (screenWidth > screenHeight) {
                        y = (60 - sprites[2].getFrameHeight(6)) / 2;
                    }
                }
                baseOffsetY = y;

                if (type != 77) {
                    if (!compactLayout) {
                        if (screenWidth > screenHeight) {
                            // When the list scrolls, two arrow rows of ((60 - h) / 2 + h) are
                            // taken out of value. A quarter of the leftover space becomes the
                            // offset.
                            baseOffsetY += (value - ((itemCount > pageSize
                                    ? (type == 77 && screenWidth <= screenHeight && (type != 77 || !compactLayout))
                                    ? (60 - sprites[2].getFrameHeight(6)) / 2
                                    + sprites[2].getFrameHeight(6)
                                    : ((60 - sprites[2].getFrameHeight(6)) / 2
                                    + sprites[2].getFrameHeight(6)) * 2
                                    : 0)) - available - gapY) / 2 / 2;
                        } else {
                            baseOffsetY += (sprites[5].getFrameHeight(1) + value
                                    - ((itemCount > pageSize
                                    ? (type == 77 && screenWidth <= screenHeight && (type != 77 || !compactLayout))
                                    ? (60 - sprites[2].getFrameHeight(6)) / 2
                                    + sprites[2].getFrameHeight(6)
                                    : ((60 - sprites[2].getFrameHeight(6)) / 2
                                    + sprites[2].getFrameHeight(6)) * 2
                                    : 0)) - available - gapY) / 2 / 2;
                        }
                    } else {
                        baseOffsetY += (value - ((itemCount > pageSize
                                ? (type == 77 && screenWidth <= screenHeight && (type != 77 || !compactLayout))
                                ? (60 - sprites[2].getFrameHeight(6)) / 2
                                + sprites[2].getFrameHeight(6)
                                : ((60 - sprites[2].getFrameHeight(6)) / 2
                                + sprites[2].getFrameHeight(6)) * 2
                                : 0)) - available - gapY) / 2 / 2;
                    }
                } else {
                    gapY = 0;
                }

                if (compactLayout || screenWidth > screenHeight) {
                    // y still holds the top from before baseOffsetY was shifted, so baseOffsetY -
                    // y is that shift. This line must stay after the offset is computed.
                    y = baseOffsetY + gapY + (value - available - (baseOffsetY - y) - gapY) / 2;
                } else {
                    y = baseOffsetY + gapY + (value + ((type != 77) ? (sprites[5].getFrameHeight(1)) : 0) - ((itemCount > pageSize && type == 77) ? ((60 - sprites[2].getFrameHeight(6)) / 2 + sprites[2].getFrameHeight(6)) : 0) - available - (baseOffsetY - y) - gapY) / 2;
                }

                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = new Bounds();
                }

                if (itemCount > pageSize) {
                    for (int i = 0; i < tiles.length - 3; i++) {
                        if (screenWidth > screenHeight) {
                            if (!compactLayout) {
                                tiles[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                            } else {
                                // Compact landscape centres a half-width column. With screenWidth
                                // 300: margin 10, content 280, minX = 10 + (280 - 140) / 2 = 80.
                                // Non-compact landscape uses the right half (minX 150).
                                tiles[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30 - (screenWidth - screenWidth / 30 - screenWidth / 30) / 2) / 2;
                            }


                            tiles[i].maxX = (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                        } else {
                            tiles[i].minX = screenWidth / 30;

                            tiles[i].maxX = screenWidth - screenWidth / 30 - screenWidth / 30;
                        }

                        // Rows are 60 apart and 60 high, raised by half of (60 - footerOffset) so
                        // each row's touch area sits around its line.
                        tiles[i].minY = y - (60 - footerOffset) / 2 + i * 60;
                        tiles[i].maxY = 60;
                    }


                    itemY = y - (60 - footerOffset) / 2;

                    computeScroll();
                    // Only entries without bit 0x1000 count, for at most pageSize rows from
                    // scrollPos. rowBottomY therefore lands just below the last shown row.
                    for (int i = scrollPos, items = 0; i < levelData.length - 2 && items < pageSize; i++) {
                        if ((levelData[i] & 0x1000) == 0) {
                            items++;
                            items = (byte) items;
                            y += footerOffset + (60 - footerOffset);
                        }
                    }

                    rowBottomY = y - (60 - footerOffset) / 2;

                    if (!compactLayout && screenWidth > screenHeight) {
                        // Centres the arrow over the right-half column: margin, plus half, plus a
                        // quarter of the content width, minus 30.
                        tiles[tiles.length - 3].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 / 2 - 60 / 2;
                    } else {
                        tiles[tiles.length - 3].minX = screenWidth / 2 - 60 / 2;
                    }


                    // The up arrow sits one row above the first row; the down arrow sits at
                    // rowBottomY.
                    tiles[tiles.length - 3].minY = itemY - 60;

                    tiles[tiles.length - 3].maxX = 60;
                    tiles[tiles.length - 3].maxY = 60;

                    if (!compactLayout && screenWidth > screenHeight) {
                        tiles[tiles.length - 2].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2 / 2 - 60 / 2;
                    } else {
                        tiles[tiles.length - 2].minX = screenWidth / 2 - 60 / 2;
                    }

                    tiles[tiles.length - 2].minY = rowBottomY;

                    tiles[tiles.length - 2].maxX = 60;
                    tiles[tiles.length - 2].maxY = 60;
                } else {
                    for (int i = 0; i < tiles.length - 1; i++) {
                        if (screenWidth > screenHeight) {
                            if (!compactLayout) {
                                tiles[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                            } else {
                                tiles[i].minX = screenWidth / 30 + (screenWidth - screenWidth / 30 - screenWidth / 30 - (screenWidth - screenWidth / 30 - screenWidth / 30) / 2) / 2;
                            }


                            tiles[i].maxX = (screenWidth - screenWidth / 30 - screenWidth / 30) / 2;
                        } else {
                            tiles[i].minX = screenWidth / 30;

                            tiles[i].maxX = screenWidth - screenWidth / 30 - screenWidth / 30;
                        }

                        tiles[i].minY = y - (60 - footerOffset) / 2 + i * 60;
                        tiles[i].maxY = 60;
                    }
                }

                tiles[tiles.length - 1].minX = screenWidth - 60;
                tiles[tiles.length - 1].minY = screenHeight - 60;
                tiles[tiles.length - 1].maxX = 60;
                tiles[tiles.length - 1].maxY = 60;
                break;
            }
        }
    }


    private static void buildMenuTiles() {
        clearTiles();
        // This test is repeated before tiles[3] is filled; both copies must agree.
        if (menuTable[4][0 + 0] == 0) {
            tiles = new Bounds[3 + 1];
        } else {
            tiles = new Bounds[3];
        }
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Bounds();
        }

        // Square tiles sized sprites[25].sizes[1]: top-right, middle-left and middle-right, plus
        // bottom-left when the test holds.
        tiles[0].minX = screenWidth - sprites[25].sizes[1];
        tiles[0].minY = 0;
        tiles[0].maxX = sprites[25].sizes[1];
        tiles[0].maxY = sprites[25].sizes[1];

        tiles[1].minX = 0;
        tiles[1].minY = screenHeight / 2 - sprites[25].sizes[1] / 2;
        tiles[1].maxX = sprites[25].sizes[1];
        tiles[1].maxY = sprites[25].sizes[1];

        tiles[2].minX = screenWidth - sprites[25].sizes[1];
        tiles[2].minY = screenHeight / 2 - sprites[25].sizes[1] / 2;
        tiles[2].maxX = sprites[25].sizes[1];
        tiles[2].maxY = sprites[25].sizes[1];

        if (menuTable[4][0 + 0] == 0) {
            tiles[3].minX = 0;
            tiles[3].minY = screenHeight - sprites[25].sizes[1];
            tiles[3].maxX = sprites[25].sizes[1];
            tiles[3].maxY = sprites[25].sizes[1];
        }
    }

    private static void clearTiles() {
        // Entries are nulled before the array is dropped. Nothing is done when tiles is already
        // null.
        if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = null;
            }
        }
        tiles = null;
    }
}
