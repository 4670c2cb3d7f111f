import com.me4android.me4android.Me4Android;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    // ==================== Text Layout ====================
    private static byte lineBreakWidth;
    private static byte nextEvictSlot;
    private static byte layoutVariant;
    private static int counter;
    private static int itemCount;
    private static int scrollX;
    private static int itemIndex;
    private static int touchMode;
    private static int totalRowCount;
    private static int listSize;
    private static int listVisibleSize;
    private static int selectedSlot;
    private static int wrapWidth;
    private static int textLineCount;
    private static int listScroll;
    private static int scrollOffset;
    private static int selectedItem;
    private static int pressedItem;
    private static int lineHeight;
    private static int charSpacing;

    // ==================== Timing ====================
    private static long currentTime;
    private static long dragStartTime;

    // ==================== Flags & Toggles ====================
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firstCellPressed;
    private static boolean bottomHit;
    private static boolean cellHit;
    private static boolean compact; // flag for compact vs full layout

    private static byte[] charWidths;
    private static int[] lineIndents;
    private static int[] lineBottoms;
    private static int[] lineTops;
    private static int[] lineTextIds;
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int[] menuItems;
    private static Cell[] cells;
    public static SpriteSheet[] sprites;
    private static short[] loadedIds;
    private static int loadedCount = 0;
    private static short[][] slots = new short[5][];
    private static boolean storageDisabled = false;
    private static final int[][] actionKeys;

    // ==================== Input & Coordinate State ====================
    private static int pointerX;
    private static int pointerY;
    private static int flowStep;
    private static long lastFrameTime;
    public static int screenWidth;
    private static int[][] menuLists;
    private static int stateFlags;
    private static int gameState;
    private static int focusedItem;
    private static int[] slotValues;
    private static int cooldown2;

    // Handles a pointer release on the current screen
    private static void tick() {
        if (cooldown2 <= 0) {
            switch (counter) {
                case 50:
                    switch (mapState(gameState)) {
                        case 0:
                            // Only a cooldown of exactly 0 applies the pending selectedItem and
                            // skips hit testing; a negative value falls through to the checks
                            // below.
                            if (cooldown2 == 0) {
                                switch (selectedItem) {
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
                            if (flowStep == 3) {
                                for (int i = 0; i < cells.length; i++) {
                                    if (pointerY >= cells[i].y && pointerY <= cells[i].y + cells[i].height
                                            && pointerX >= cells[i].x
                                            && pointerX <= cells[i].x + cells[i].width) {
                                        // The last cell is the exit control; when there are more
                                        // items than rows, the two cells before it are the scroll
                                        // arrows. Only cells before these map to items.
                                        if (i < (itemCount > totalRowCount ? cells.length - 3 : cells.length - 1)) {
                                            int cols = 0;
                                            // Entries carrying bit 0x1000 take no cell, so each
                                            // one counted up to this row shifts the item index.
                                            // For example, scrollOffset 2, i 1 and one flagged
                                            // entry in menuItems[1..4] give item 5. menuItems[0]
                                            // is never an item.
                                            for (int k = 1; k <= scrollOffset + i + 1; k++) {
                                                if ((menuItems[k] & 0x1000) != 0) {
                                                    cols++;
                                                }
                                            }
                                            // A release only confirms when it lands on the item
                                            // the press already focused. The confirmed choice is
                                            // applied by the cooldown2 == 0 branch above when
                                            // cooldown2 is next 0, not here.
                                            if (focusedItem == cols + scrollOffset + i + 1) {
                                                if (menuItems[focusedItem] != 25 && menuItems[focusedItem] != 26) {
                                                    cooldown2 = 5;
                                                    selectedItem = 0;
                                                    break;
                                                }
                                                // Items 25 and 26 are split in two: a release right
                                                // of the cell's midpoint gives choice 2, otherwise
                                                // 1. Every other item gives choice 0.
                                                if (pointerX > cells[focusedItem - 1].x + cells[focusedItem - 1].width / 2) {
                                                    selectedItem = 2;
                                                } else {
                                                    selectedItem = 1;
                                                }
                                                cooldown2 = 5;
                                                break;
                                            }
                                        } else if (i >= cells.length - 1) {
                                            setFlags(8192L, 8192L);
                                            break;
                                        }
                                    }
                                }
                                // Clearing the stamp makes the next arrow press scroll immediately
                                // instead of waiting out the repeat delay.
                                dragStartTime = 0L;
                                break;
                            }
                            if (flowStep != 1 && flowStep != 2) {
                                break;
                            }
                            // A press that hits no item leaves pressedItem at 0.
                            pressedItem = 0;
                            for (int i = 0; i < cells.length; i++) {
                                if (pointerY >= cells[i].y && pointerY <= cells[i].y + cells[i].height
                                        && pointerX >= cells[i].x && pointerX <= cells[i].x + cells[i].width) {
                                    if (i < (itemCount > totalRowCount ? cells.length - 3 : cells.length - 1)) {
                                        int cols = 0;
                                        for (int k = 1; k <= scrollOffset + i + 1; k++) {
                                            if ((menuItems[k] & 0x1000) != 0) {
                                                cols++;
                                            }
                                        }
                                        pressedItem = focusedItem = i + (scrollOffset + cols) + 1;
                                        break;
                                    }
                                    if (itemCount > totalRowCount && i >= cells.length - 3 && i < cells.length - 1) {
                                        // The first press on an arrow scrolls at once and stamps
                                        // the time. Holding it scrolls again each time more than
                                        // 1000 ms has passed. scrollOffset stays within
                                        // 0..itemCount - totalRowCount.
                                        if (dragStartTime == 0L) {
                                            if (i == cells.length - 3) {
                                                if (scrollOffset > 0) {
                                                    scrollOffset--;
                                                }
                                            } else if (scrollOffset + totalRowCount < itemCount) {
                                                scrollOffset++;
                                            }
                                            dragStartTime = System.currentTimeMillis();
                                            break;
                                        }
                                        if (System.currentTimeMillis() - dragStartTime > 1000L) {
                                            if (i == cells.length - 3) {
                                                if (scrollOffset > 0) {
                                                    scrollOffset--;
                                                }
                                            } else if (scrollOffset + totalRowCount < itemCount) {
                                                scrollOffset++;
                                            }
                                            dragStartTime = System.currentTimeMillis();
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (flowStep == 3) {
                                if (pointerY >= cells[0].y && pointerY <= cells[0].y + cells[0].height
                                        && pointerX >= cells[0].x && pointerX <= cells[0].x + cells[0].width) {
                                    setFlags(8192L, 8192L);
                                }
                                break;
                            }
                            // The arrows respond only on a press (flowStep 1 or 2). For
                            // menuLists[7] there must be something scrolled (listScroll > 0); for
                            // other lists there must be more entries than are visible.
                            if (flowStep != 1 && flowStep != 2 || (menuItems == menuLists[7] || listSize <= listVisibleSize)
                                    && (menuItems != menuLists[7] || listScroll <= 0)) {
                                break;
                            }
                            // The last two cells are the arrows: the second-to-last sets 131072
                            // and the last sets 262144.
                            for (int i = cells.length - 2; i < cells.length; i++) {
                                if (pointerY >= cells[i].y && pointerY <= cells[i].y + cells[i].height
                                        && pointerX >= cells[i].x && pointerX <= cells[i].x + cells[i].width) {
                                    if (i == cells.length - 2) {
                                        setFlags(131072L, 131072L);
                                        break;
                                    }
                                    setFlags(262144L, 262144L);
                                    break;
                                }
                            }
                            break;
                        case 3:
                            if (flowStep == 3) {
                                for (int i = 0; i <= 1; i++) {
                                    if (pointerY >= cells[i].y && pointerY <= cells[i].y + cells[i].height
                                            && pointerX >= cells[i].x
                                            && pointerX <= cells[i].x + cells[i].width) {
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
                                if (flowStep != 1 && flowStep != 2) {
                                    if (flowStep == 3) {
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
                                                if (pointerY >= cells[i].y
                                                        && pointerY <= cells[i].y + cells[i].height
                                                        && pointerX >= cells[i].x
                                                        && pointerX <= cells[i].x + cells[i].width) {
                                                    if (compact) {
                                                        scrollX = i / 3 + 3;
                                                    } else {
                                                        scrollX = i / 3 + 2;
                                                    }
                                                    itemIndex = i % 3;
                                                    break;
                                                }
                                            }
                                        }
                                        // Releasing on this cell commits the row and column chosen
                                        // by the most recent hit.
                                        int bottomRowStart = cells.length - 3;
                                        if (pointerY >= cells[bottomRowStart].y
                                                && pointerY <= cells[bottomRowStart].y + cells[bottomRowStart].height
                                                && pointerX >= cells[bottomRowStart].x) {
                                            int x = pointerX;
                                            int left = cells[bottomRowStart].x;
                                            if (x <= cells[bottomRowStart].width + left) {
                                                bottomHit = false;
                                                setPosition(scrollX, itemIndex);
                                                commitSelection();
                                            }
                                        }
                                        for (int i = cells.length - 2; i < cells.length; i++) {
                                            if (pointerY >= cells[i].y
                                                    && pointerY <= cells[i].y + cells[i].height
                                                    && pointerX >= cells[i].x
                                                    && pointerX <= cells[i].x + cells[i].width) {
                                                if (i == cells.length - 2) {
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
                                        if (pointerY >= cells[i].y && pointerY <= cells[i].y + cells[i].height
                                                && pointerX >= cells[i].x
                                                && pointerX <= cells[i].x + cells[i].width) {
                                            int iconWidth = sprites[8].getFrameWidth(15);
                                            // Step per slot is gap plus frame 3's width, over ten
                                            // slots. For example, screenWidth 240, icon 16 and
                                            // frame 3 width 15: (240 - 12 - 12 - 20) / 10 = 19, so
                                            // gap is 4 and the step is 19. A press 40 px into the
                                            // row gives itemIndex 2.
                                            int gap = (screenWidth - screenWidth / 20 - screenWidth / 20
                                                    - (iconWidth + (iconWidth >> 2))) / 10
                                                    - sprites[8].getFrameWidth(3);
                                            cellHit = true;
                                            scrollX = i;
                                            itemIndex = (pointerX - cells[i].x) / (gap + sprites[8].getFrameWidth(3));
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
                                    if (pointerY >= cells[row].y && pointerY <= cells[row].y + cells[row].height
                                            && pointerX >= cells[row].x
                                            && pointerX <= cells[row].x + cells[row].width) {
                                        int iconWidth = sprites[8].getFrameWidth(15);
                                        int gap = (screenWidth - screenWidth / 20 - screenWidth / 20
                                                - (iconWidth + (iconWidth >> 2))) / 10
                                                - sprites[8].getFrameWidth(3);
                                        cellHit = true;
                                        scrollX = 5;
                                        itemIndex = (pointerX - cells[row].x) / (gap + sprites[8].getFrameWidth(3));
                                        if (itemIndex > 9) {
                                            itemIndex = 9;
                                        }
                                    }
                                }
                                // A press on the confirm cell only marks bottomHit. The commit
                                // happens on the flowStep 3 path.
                                int bottomRowStart = cells.length - 3;
                                if (pointerY >= cells[bottomRowStart].y
                                        && pointerY <= cells[bottomRowStart].y + cells[bottomRowStart].height
                                        && pointerX >= cells[bottomRowStart].x) {
                                    int x = pointerX;
                                    int left = cells[bottomRowStart].x;
                                    if (x <= cells[bottomRowStart].width + left) {
                                        bottomHit = true;
                                    }
                                }
                                break;
                            }
                        case 5:
                            if (flowStep == 3) {
                                for (int i = 0; i < cells.length; i++) {
                                    if (pointerY >= cells[i].y && pointerY <= cells[i].y + cells[i].height
                                            && pointerX >= cells[i].x
                                            && pointerX <= cells[i].x + cells[i].width) {
                                        if (i >= cells.length - 2) {
                                            if (i == cells.length - 2) {
                                                setFlags(4096L, 4096L);
                                                break;
                                            }
                                            setFlags(8192L, 8192L);
                                            break;
                                        }
                                        // Bit 2 of stateFlags tracks whether the tapped slot's
                                        // value is -1. The loop keeps going, so a later
                                        // overlapping cell would replace the choice.
                                        selectedSlot = i;
                                        if (slotValues[selectedSlot] == -1) {
                                            stateFlags |= 2;
                                        } else {
                                            stateFlags &= ~2;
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
                    // With touchMode 0 these controls ignore the pointer. The pressed flags are
                    // reset on every call, so only the cell hit now stays marked.
                    if (touchMode != 0) {
                        rightPressed = false;
                        leftPressed = false;
                        firstCellPressed = false;
                        if (flowStep == 3) {
                            if (pointerY >= cells[0].y && pointerY <= cells[0].y + cells[0].height
                                    && pointerX >= cells[0].x && pointerX <= cells[0].x + cells[0].width) {
                                setFlags(8192L, 8192L);
                            }
                            break;
                        }
                        if (flowStep != 1 && flowStep != 2) {
                            break;
                        }
                        for (int i = 0; i < cells.length; i++) {
                            if (pointerY >= cells[i].y && pointerY <= cells[i].y + cells[i].height
                                    && pointerX >= cells[i].x && pointerX <= cells[i].x + cells[i].width) {
                                // Cell 0 only sets firstCellPressed. Cells 1 and 2 set their flag
                                // bits as well as the left or right pressed state; any other cell
                                // sets 16384.
                                if (i == 0) {
                                    firstCellPressed = true;
                                    break;
                                }
                                if (i == 1) {
                                    setFlags(32768L, 32768L);
                                    leftPressed = true;
                                    break;
                                }
                                if (i == 2) {
                                    setFlags(65536L, 65536L);
                                    rightPressed = true;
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
        SpriteSheet sheet = sprites[19];
        // Frames for the slots start at 24 in sheet 19, so slot 2 uses frame 26.
        int i = selectedSlot + 24;
        return sheet.frameWidths[i];
    }

    /**
     * Only the first loadedCount ids are searched. Returns -1 when the id is absent.
     */
    private static int indexOfLoaded(int id) {
        int i;
        for (i = 0; i < loadedCount; i++) {
            if (loadedIds[i] == id) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    private static int wrappedLineCount(int id, int width) {
        // Four leading entries, then two per line: a length of 10 gives 3 lines.
        return (getWrappedText(id, width).length - 4) / 2;
    }

    // Finds the slot holding the given id; optionally takes a free or evicted slot
    private static int findSlot(int id, boolean allocate) {
        int i = 0;
        int free = -1;
        for (; i < 5; i++) {
            if (slots[i] == null) {
                if (allocate && free < 0) {
                    free = i;
                }
            } else if (slots[i][0] == id) {
                return i;
            }
        }
        if (free >= 0) {
            i = free;
        } else if (allocate) {
            i = nextEvictSlot;
            resetSlot(nextEvictSlot);
        } else {
            i = -1;
        }
        return i;
    }

    private static int actionIndex(long action) {
        int i;
        for (i = 0; i < actionKeys.length; i++) {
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

    private static int stringWidth(String s) {
        return textWidth(encodeText(s));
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
        short[] text = getText(textId);
        int offset;
        // An indent pulls the first lines up above top and wraps them narrower, at wrapWidth -
        // indent. At most maxHeight / lineHeight lines are placed this way. For example,
        // lineHeight 12, three indented lines and maxHeight 30 leave two, and top moves up 24. The
        // rest of the text is copied and wrapped at full width from where top returns to.
        if (indent > 0) {
            short[] wrapped = wrapText(text, wrapWidth - indent);
            int lines = (wrapped.length - 4) / 2;
            if (lineHeight * lines > maxHeight) {
                lines = maxHeight / lineHeight;
            }
            top -= lineHeight * lines;
            offset = 0;
            int pos = 4;
            for (int line = 0; line < lines; line++) {
                // The parallel line arrays have no bounds check; they must have room for every
                // line laid out.
                lineTextIds[textLineCount] = textId;
                lineIndents[textLineCount] = indent;
                lineTops[textLineCount] = top;
                lineBottoms[textLineCount] = lineHeight + top;
                lineStarts[textLineCount] = offset;
                short end = wrapped[pos];
                lineEnds[textLineCount] = end;
                // The next line starts one past the recorded end, so the break character is not
                // drawn.
                offset = end + 1;
                top += lineHeight;
                textLineCount++;
                pos += 2;
            }
            short[] full = getText(textId);
            text = new short[full.length - offset];
            for (int i = 0; i < text.length; i++) {
                text[i] = full[offset + i];
            }
        } else {
            offset = 0;
        }
        short[] wrapped = wrapText(text, wrapWidth);
        int lines = (wrapped.length - 4) / 2;
        int pos = 4;
        int start = 0;
        for (int line = 0; line < lines; line++) {
            lineTextIds[textLineCount] = textId;
            lineIndents[textLineCount] = 0;
            lineTops[textLineCount] = top;
            lineBottoms[textLineCount] = lineHeight + top;
            // Starts and ends are stored relative to the full text, so the offset of the text
            // consumed by the indented part is added back.
            lineStarts[textLineCount] = start + offset;
            short end = wrapped[pos];
            lineEnds[textLineCount] = offset + end;
            start = end + 1;
            top += lineHeight;
            textLineCount++;
            pos += 2;
        }
        // Returns the y just below the last line placed.
        return top;
    }

    private static int layoutIconLine(int[] items, SpriteSheet sheet, int index, int top) {
        int frame = items[index] & 0xffffff;
        lineIndents[textLineCount] = 0;
        lineTops[textLineCount] = top;
        lineBottoms[textLineCount] = sheet.frameWidths[frame] + top;
        // A start of -1 marks an icon line. Its end holds the frame number, and the frame's width
        // is used as the line height.
        lineStarts[textLineCount] = -1;
        lineEnds[textLineCount] = frame;
        textLineCount++;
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
                        width += (text[from] & 0xffff) == 65534 ? (int) lineBreakWidth
                                : charWidths[text[from] & 0xffff] + charSpacing;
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
        for (int i = 0; i < actionKeys.length; i++) {
            for (int j = 0; j < actionKeys[i].length; j++) {
                if (actionKeys[i][j] == key) {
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
        if (storageDisabled) {
            stream = null;
        } else {
            RecordStore store = openRecordStore("ProjectNameRMS");
            stream = null;
            try {
                byte[] record = store.getRecord(1);
                if (record != null) {
                    stream = new ByteArrayInputStream(record);
                } else {
                    stream = null;
                }
                store.closeRecordStore();
            } catch (Exception e) {}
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
        return decodeText(getText(id));
    }
}
