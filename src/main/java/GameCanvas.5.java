import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth;
    public static int screenHeight;

    private static int keyInputMode;
    private static int state;
    private static int MT;
    private static int ST;
    private static int currentMode;
    private static int throttle;
    private static int scrollOffset;
    private static int selectedMenuIndex;
    private static int loadVariableSet;
    private static int selectedScriptIndex;
    private static int menuItemsCount;
    private static int footerHeight;

    static Sprite plane;
    private static FrameSet animation;
    public static Sprite2[] sprites;

    private static byte[] byteTableA;
    private static byte[] byteTableB;
    private static byte[] byteTableC;
    private static byte[] byteTableD;
    private static byte[] byteTableE;
    private static byte[] byteTableF;
    private static byte[] byteTableG;

    private static char[] charTable;

    private static short[] shortTableA;
    private static short[] shortTableB;

    private static int[] colorCache;
    private static int cachedColor;

    private static int[] flashItems;

    private static Player[] sounds;
    private static int[] soundPriorities;
    private static int[] soundChannels;
    private static int[] clipIDs;
    private static int[] loopCounts;
    private static byte[] soundCounts;

    private static byte musicPlayerIndex;
    private static int pendingSoundId;
    private static int pendingSoundLoops;
    private static int stopSoundId;
    private static int endLoopSoundId;
    private static int deferredSoundId;
    private static int deferredSoundLoops;

    private static boolean musicOn;
    private static boolean sfxOn;
    private static boolean pendingRequest;
    private static boolean isPlayerThreadAlive;
    private static boolean playerWaiting;
    private static boolean playerLock;

    private static boolean hasInfoUrl;
    private static boolean isSmallDisplay;
    private static boolean isPaused;

    private static int flags;
    private static int currentScene;
    private static int menuIndex0;

    private static int[][] menuItems;
    private static byte[][] menuFlags;
    private static int[] currentRow;

    private static int[] menuIndices;
    private static int[] sceneHistory;
    private static int[] scriptEntries;
    private static int[] scrollPositions;
    private static int[] scrollStates;

    private static long keyState2;

    private static String messageText;
    private static int[] messageTextLength;
    private static int messageTextIndex;

    /**
     * Returns null instead of throwing when the read fails for any reason, including reaching the
     * end of the stream.
     */
    private static String readUtfString(DataInputStream datainputstream)
    {
        String s = null;
        try
        {
            s = datainputstream.readUTF();
        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Each code is an unsigned index into charTable, and 0xFFFE becomes a line break. A null array
     * gives an empty string. For example, codes {3, -2} give charTable[3] followed by '\n'.
     */
    private static String decodeChars(short codes[])
    {
        String s;
        if(codes == null)
        {
            s = "";
        } else
        {
            int i = codes.length;
            StringBuffer stringbuffer = new StringBuffer();
            for(int j = 0; j < i; j++)
            {
                // Masking turns negative shorts into 0..65535, so a stored -2 matches 0xFFFE and
                // large indices stay positive.
                int k = codes[j] & 0xffff;
                if(k == 0xFFFE)
                    stringbuffer.append('\n');
                else
                    stringbuffer.append(charTable[k]);
            }

            s = stringbuffer.toString();
        }
        return s;
    }

    /**
     * Opens the record store whose name matches exactly, or creates it. Every failure is
     * swallowed, so the result can be null.
     */
    private static RecordStore openOrCreateStore(String s)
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
            int i = 0;
            store = null;
            try
            {
                do
                {
                    if(i >= names.length)
                        break;
                    if(names[i].compareTo(s) == 0)
                    {
                        store = RecordStore.openRecordStore(s, false);
                        break;
                    }
                    i++;
                } while(true);
                // The scan ran past the last name without a match, so the store is created.
                if(i == names.length)
                    store = RecordStore.openRecordStore(s, true);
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
                store = RecordStore.openRecordStore(s, true);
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
    static short readUnsignedByte(byte bytes[], int i)
    {
        return (short)(bytes[i] & 0xff);
    }

    // Sound thread: handles queued stop, end-of-loop and play requests, then restarts looping players.
    public static void playerLoop()
    {
        isPlayerThreadAlive = true;
        do
        {
            // State 400 is Player.STARTED. A started player is stopped, while any other player
            // only loses its remaining repeats.
            if(stopSoundId >= 0)
            {
                int id = stopSoundId;
                for(int j = 0; j < 12; j++)
                {
                    if(clipIDs[j] != id)
                        continue;

                    if(sounds[j].getState() == 400)
                        stopPlayer(j);
                    else
                        loopCounts[j] = 0;
                }

                // Dropping a pending request for the same id keeps a just-stopped sound from
                // starting again in this pass.
                if(stopSoundId == pendingSoundId)
                    pendingSoundId = -1;
                stopSoundId = -1;
            }

            if(endLoopSoundId >= 0)
            {
                int id = endLoopSoundId;
                for(int j = 0; j < 12; j++)
                {
                    if(clipIDs[j] != id)
                        continue;

                    // A started player finishes its current pass: count 1 drops to 0 at the
                    // restart check below, so it is not restarted.
                    if(sounds[j].getState() == 400)
                        loopCounts[j] = 1;
                    else
                        loopCounts[j] = 0;
                }

                if(endLoopSoundId == pendingSoundId)
                    pendingSoundId = -1;
                endLoopSoundId = -1;
            }

            label0:
            {
                if(pendingSoundId >= 0)
                {
                    int id = pendingSoundId;
                    pendingSoundId = -1;
                    int loops = pendingSoundLoops;
                    // While pendingRequest is set, only music requests (bit 15) are kept in the
                    // deferred fields. Effect requests are dropped.
                    if(pendingRequest)
                    {
                        if((id & 0x8000) != 0)
                        {
                            deferredSoundId = id;
                            deferredSoundLoops = loops;
                        }
                    } else
                    if((id >> 13 & 3) < 2)
                    {
                        // Recounts started players per channel. soundCounts has two entries, so
                        // soundChannels values must be 0 or 1.
                        for(int j = 0; j < 2; j++)
                            soundCounts[j] = 0;

                        for(int k = 0; k < 12; k++)
                            if(sounds[k] != null)
                            {
                                if(sounds[k].getState() == 400)
                                    soundCounts[soundChannels[k]]++;
                            } else
                            {
                                clipIDs[k] = -1;
                            }

                        // Bit 15 marks music. Music plays only with musicOn and effects only with
                        // sfxOn. 32769 (0x8001) is music with priority index 1.
                        boolean isMusic = (id & 0x8000) != 0;
                        if((!isMusic || musicOn) && (isMusic || sfxOn))
                        {
                            int playing;
                            for(playing = 0; playing < 12 && (sounds[playing] == null || sounds[playing].getState() != 400); playing++);
                            if(playing != 12)
                            {
                                // An effect never interrupts a started player. Music replaces it
                                // only with strictly higher priority, and the low 9 bits of each
                                // id index soundPriorities.
                                if(!isMusic)
                                    break label0;
                                int playingId = clipIDs[playing];
                                if(soundPriorities[playingId & 0x1ff] >= soundPriorities[id & 0x1ff])
                                    break label0;
                                stopPlayer(playing);
                            }

                            int slot = getStateValue(id);
                            // A negative slot means nothing is played for this id.
                            if(slot >= 0)
                            {
                                if(isMusic)
                                    musicPlayerIndex = (byte)slot;
                                loopCounts[slot] = loops;
                                try
                                {
                                    sounds[slot].setMediaTime(0L);
                                }
                                catch(Throwable _ex) { }
                                startPlayer(slot);
                            }
                        }
                    }
                }
            }

            // loopCounts holds the total passes left. A count of n plays n times, and -1 keeps
            // decreasing without reaching zero in practice, so it repeats.
            for(int j = 0; j < 12; j++)
                if(sounds[j] != null && sounds[j].getState() != 400 && loopCounts[j] != 0)
                {
                    loopCounts[j]--;
                    if(loopCounts[j] != 0)
                    {
                        try
                        {
                            sounds[j].setMediaTime(0L);
                        }
                        catch(Throwable _ex) { }
                        try
                        {
                            sounds[j].setMediaTime(0L);
                        }
                        catch(Throwable _ex) { }
                        startPlayer(j);
                    }
                }

            if(musicPlayerIndex >= 0 && sounds[musicPlayerIndex] != null)
                sounds[musicPlayerIndex].getState();

            // playerWaiting is true while the thread sleeps. It keeps sleeping in 20 ms steps as
            // long as playerLock is set, and the outer loop ends only after isPlayerThreadAlive
            // turns false.
            playerWaiting = true;
            do
            {
                try
                {
                    Thread.sleep(20L);
                }
                catch(Exception _ex) { }
            } while(playerLock);
            playerWaiting = false;
        } while(isPlayerThreadAlive);
    }

    /**
     * Only modes 0-2 change sounds and the plane. Any other value only sets currentMode.
     */
    static void setScene(int i)
    {
        currentMode = i;
        switch(currentMode)
        {
        case 0:
            stopSounds();
            plane.setState(0);
            initClouds();
            isPaused = false;
            break;

        case 1:
            stopSounds();
            playEffect(8196, 1);
            plane.setState(1);
            break;

        case 2:
            stopSounds();
            clearEffect(8196);
            playEffect(8197, 1);
            // Starts 32769 with -1 loops, so it repeats until stopped.
            playEffect(32769, -1);
            plane.setState(2);
            updateGrounds();
            break;
        }
    }

    /**
     * Only drops the request when both switches are off or the id is -1. The per-kind on/off check
     * happens in playerLoop.
     */
    public static void playEffect(int i, int j)
    {
        if(!sfxOn && !musicOn)
            return;
        if(i == -1)
            return;
        setTileGroup(i, j);
    }

    private static void switchScene(int i, int j, boolean flag)
    {
        flags = 0;
        switch(getMenuState(i))
        {
        case 0:
            setCurrentPanel(0);
            switch(i)
            {
            case 0:
                // Builds row 0 only once, with length flashItems.length + 3. For example, 2 flash
                // items give {77, 77, 77, 23, last}, where the last entry is set below on every
                // call.
                if(menuItems[0].length == 0)
                {
                    int k = flashItems.length;
                    menuItems[0] = new int[k + 1 + 2];
                    menuItems[0][0] = 77;
                    menuFlags[0] = new byte[k + 1 + 2];
                    menuFlags[0][0] = 0;
                    menuItems[0][k + 1] = 23;
                    menuFlags[0][k + 1] = 18;
                    for(int i1 = 0; i1 < k; i1++)
                    {
                        menuItems[0][i1 + 1] = 77;
                        menuFlags[0][i1 + 1] = 18;
                    }

                }
                // The last entry becomes 24 with flag 2 when there is history, otherwise 77 with
                // flag 0.
                menuFlags[0][menuFlags[0].length - 1] = (byte)(sceneHistory[0] != -1 ? 2 : 0);
                menuItems[0][menuFlags[0].length - 1] = sceneHistory[0] == -1 ? 77 : 24;
                break;

            case 2:
                if(hasInfoUrl)
                    menuItems[2][4] &= 0xffffefff;
                else
                    menuItems[2][4] |= 0x1000;
                break;
            }
            break;

        case 1:
            setCurrentPanel(1);
            animation.drawFrame(0);
            selectedMenuIndex = currentRow[menuIndex0];
            break;

        case 3:
            setCurrentPanel(0);
            animation.drawFrame(0);
            break;

        case 4:
            setCurrentPanel(1);
            animation.drawFrame(0);
            MT = 0;
            ST = 0;
            clearStats();
            break;

        case 5:
            setCurrentPanel(1);
            if(scriptEntries[selectedScriptIndex] == -1)
                flags |= 2;
            else
                flags &= -3;
            break;

        case 8:
            flags |= 3;
            break;
        }
        // The pushes must run before currentScene and menuIndex0 are overwritten, so the history
        // records the scene being left.
        if(flag)
            pushHistory(currentScene, sceneHistory);

        if(flag)
        {
            pushHistory(menuItemsCount, scrollPositions);
            pushHistory(scrollOffset, scrollStates);
        }
        menuItemsCount = 0;

        currentScene = i;
        if(flag)
            pushHistory(menuIndex0, menuIndices);

        menuIndex0 = j;
        // currentRow shares the array, so later edits to menuItems[currentScene] show through it.
        currentRow = menuItems[currentScene];
        updateMenuItems();

        switch(getMenuState(currentScene))
        {
        case 0:
            loadVariableSet = 1;
            measureItem();
            break;

        case 1:
            loadVariableSet = 4;
            break;

        case 3:
            loadVariableSet = 1;
            break;
        }
        playSound(50);
        if(currentScene == 2)
            playEffect(32768, -1);
    }

    private static void goToMenu(int i, boolean flag)
    {
        // Menus in state 0 start at row 1, all others at row 0.
        if(getMenuState(i) == 0)
            switchScene(i, 1, flag);
        else
            switchScene(i, 0, flag);
    }

    /**
     * Shifts every entry right and drops the oldest. For example, pushing x onto {a, b, c} gives
     * {x, a, b}. A zero-length array throws at history[0].
     */
    private static void pushHistory(int i, int history[])
    {
        for(int j = history.length - 1; j > 0; j--)
            history[j] = history[j - 1];

        history[0] = i;
    }

    /**
     * Only ORs bits in and never clears them. keyInputMode 1 selects the second mask.
     */
    private static void setFlags(long l, long l1)
    {
        if(keyInputMode == 1)
            keyState2 |= l1;
        else
            keyState2 |= l;
    }

    /**
     * Speed is 0 when throttle is 0 in state 75, and 2048 for any other non-positive throttle. A
     * positive throttle gives throttle*4/10 with a floor of 2048, and plane modes 0, 4, 5 and 6
     * always get 2048. For example, 10000 gives 4000, and 3000 gives 1200, which is raised to
     * 2048.
     */
    private static void applySoundLevel(Sprite sprite)
    {
        if(sprite == null)
            return;
        if(throttle == 0 && state == 75)
            sprite.speed = 0;
        else
            if(throttle <= 0)
            {
                sprite.speed = 2048;
            } else
            {
                sprite.speed = ((throttle <= 0 ? -throttle : throttle) * 4) / 10;
                if(sprite.speed < 2048 || plane.mode == 0 || plane.mode == 6 || plane.mode == 4 || plane.mode == 5)
                    sprite.speed = 2048;
            }
    }

    private static void setMessage(String s, int lengths[])
    {
        messageText = s;
        // The lengths array is kept by reference, not copied.
        messageTextLength = lengths;
        messageTextIndex = -1;
    }

    private static void paintScene(Graphics g)
    {
        // Any exception while painting is swallowed, so the frame is left partly drawn.
        try
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            switch(getMenuState(currentScene))
            {
            case 0:
            case 3:
                if(!isSmallDisplay)
                {
                    if(sprites[5] != null)
                        if(screenWidth > screenHeight && getMenuState(currentScene) == 0)
                            sprites[5].paintFrame(g, 0, screenWidth / 2, (60 - sprites[2].sizes[6]) / 2 + (((screenHeight - (60 - sprites[2].sizes[6]) / 2) - 30) / 3), 0);
                        else
                            sprites[5].paintFrame(g, 0, screenWidth / 2, (60 - sprites[2].sizes[6]) / 2 + sprites[7].sizes[0], 0);
                    drawScoreBoard(g);
                    // Resets the clip so sprite 7 is drawn against the full screen whatever
                    // drawScoreBoard left.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if(sprites[7] != null)
                        if(screenWidth > screenHeight && getMenuState(currentScene) == 0)
                        {
                            sprites[7].paintFrame(g, 0, screenWidth / 30 + (((screenWidth - screenWidth / 30) - screenWidth / 30) / 4), ((60 - sprites[2].sizes[6]) / 2 + (((screenHeight - (60 - sprites[2].sizes[6]) / 2) - 30) / 2)) - sprites[7].sizes[0] / 2, 0);
                        } else
                        {
                            sprites[7].paintFrame(g, 0, screenWidth / 2, (60 - sprites[2].sizes[6]) / 2, 0);
                        }
                }
                else
                {
                    drawStrip(g);
                    drawMenu2(g);
                    drawScoreBoard(g);
                }
                break;

            case 1:
                if(!isSmallDisplay)
                {
                    if(sprites[5] != null)
                        sprites[5].paintFrame(g, 0, screenWidth / 2, (60 - sprites[2].sizes[6]) / 2 + sprites[7].sizes[0], 0);
                    drawScoreBoard(g);
                }
                else
                {
                    drawStrip(g);
                    drawMenu2(g);
                    drawScoreBoard(g);
                }
                break;

            case 4:
            case 5:
                break;

            case 6:
            case 7:
                drawStrip(g);
                paintGround(g);
                drawMenu2(g);
                break;

            case 8:
                drawMenu(g, false);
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
    private static void paintFooter(Graphics g, int i)
    {
        int yOffset = i + footerHeight / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        int sideMargin = screenWidth / 30;
        int leftSoftKeyX = sideMargin;
        int rightSoftKeyX = screenWidth - sideMargin;

        if(screenWidth > screenHeight)
        {
            if(!isSmallDisplay)
                leftSoftKeyX = screenWidth / 30 + ((screenWidth - screenWidth / 30) - screenWidth / 30) / 2;
            else
                leftSoftKeyX = screenWidth / 30 + (((screenWidth - screenWidth / 30) - screenWidth / 30) - ((screenWidth - screenWidth / 30) - screenWidth / 30) / 2) / 2;
        }

        leftSoftKeyX += sprites[9].widths[6]; // Add padding

        if(screenWidth > screenHeight && isSmallDisplay)
        {
            // Measured from the already padded left key, so the two keys are half the inner width
            // apart.
            rightSoftKeyX = leftSoftKeyX + ((screenWidth - screenWidth / 30) - screenWidth / 30) / 2;
        }

        rightSoftKeyX -= sprites[9].widths[6]; // Add padding

        // Draw left key
        sprites[2].paintFrame(g, 3, leftSoftKeyX, yOffset, 0);
        // Draw right key
        sprites[2].paintFrame(g, 4, rightSoftKeyX, yOffset, 0);
    }

    private static void paintSideBar(Graphics g, int i, int j)
    {
        // Nothing is drawn for item 77 or in scenes 20 and 21.
        if(j == 77 || currentScene == 20 || currentScene == 21)
            return;

        g.setClip(0, 0, screenWidth, screenHeight);
        int l = screenHeight;
        // i 0 gives x 0, i 1 gives (w-1)/2 and i 2 gives w-1. At width 240, i 1 gives 119.
        int i1 = ((screenWidth - 1) * i) >> 1;

        if(sprites[2] != null)
        {
            int j1 = 1;
            if(i == 0)
            {
                if(getMenuState(currentScene) == 4 || getMenuState(currentScene) == 5)
                    j1 = 7;
                else
                    j1 = 1;
            } else
            {
                j1 = 0;
            }

            sprites[2].paintFrame(g, j1, i1, l, 0);
        }
    }

    /**
     * Walks the tables recursively. Each child list ends at a -1 in shortTableA, then the leaf at
     * index i is drawn. Nesting depth follows the table data.
     */
    private static void drawGlyphRun(Graphics g, int i, int j, int k)
    {
        while(shortTableA[i] != -1)
        {
            int l = shortTableA[i];
            int i1;
            int k1;
            // A negative second byte moves the child by its negation without advancing the running
            // x.
            if(byteTableF[l + 1] < 0)
            {
                i1 = -byteTableF[l + 1];
                k1 = 0;
            } else
            {
                int j1 = byteTableF[l];
                i1 = j1;
                k1 = byteTableF[l + 1];
            }
            drawGlyphRun(g, shortTableB[l], j + i1, k + byteTableG[l]);
            int next = shortTableB[l + 1];
            j += k1;
            k += byteTableG[l + 1];
            i = next;
        }

        int i2 = k - byteTableC[i];
        int j2 = byteTableA[i];
        int k2 = byteTableB[i];
        int l2 = byteTableD[i] & 0xff;
        int i3 = byteTableE[i] & 0xff;
        // Skips rectangles that are fully off screen or have zero width or height.
        if(j <= screenWidth && i2 <= screenHeight && j + j2 >= 0 && i2 + k2 >= 0 && j2 != 0 && k2 != 0)
        {
            int j3 = g.getClipX();
            int k3 = g.getClipY();
            int l3 = g.getClipWidth();
            int i4 = g.getClipHeight();
            boolean flag = false;
            int j4;
            // Intersects the rectangle with the current clip. flag marks an empty intersection.
            if(j <= j3 && j3 < j + j2)
                j4 = j3;
            else
            if(j3 >= j + j2)
            {
                flag = true;
                j4 = j;
            } else
            {
                j4 = j;
            }
            int k4;
            if(i2 <= k3 && k3 < i2 + k2)
                k4 = k3;
            else
            if(k3 >= i2 + k2)
            {
                flag = true;
                k4 = i2;
            } else
            {
                k4 = i2;
            }
            int l4;
            if(j + j2 <= j3 + l3)
                l4 = (j + j2) - j4;
            else
                l4 = (j3 + l3) - j4;
            int i5;
            if(i2 + k2 <= k3 + i4)
                i5 = (i2 + k2) - k4;
            else
                i5 = (k3 + i4) - k4;
            if(j3 + l3 < j || k3 + i4 < i2)
                flag = true;
            if(!flag)
            {
                // Narrows the clip so only this cell of the frame image shows, drawn with anchor
                // 20 (TOP|LEFT). The old clip is restored afterwards so later drawing is
                // unaffected.
                g.setClip(j4, k4, l4, i5);
                g.drawImage(animation.images[animation.currentFrame], j - l2, i2 - i3, 20);
                g.setClip(j3, k3, l3, i4);
            }
        }
    }

    private static void drawTextLine(Graphics g, int i, int j, int k,
                                     int l)
    {
        short codes[] = getCodes(i);
        // The last index of codes is passed, not the length.
        drawGlyphsAligned(g, codes, codes.length - 1, j, k, l);
    }

    /**
     * Fills the rectangle with 64x64 tiles drawn from a 4096-int buffer, which is refilled only
     * when the color changes.
     */
    private static void fillTiledRect(Graphics g, int i, int j, int k, int l,
                                      int i1)
    {
        if(colorCache == null)
        {
            colorCache = new int[4096];
            cachedColor = -1;
        }
        if(cachedColor != i1)
        {
            for(int j1 = 0; j1 < 4096; j1++)
                colorCache[j1] = i1;

            cachedColor = i1;
        }
        // The last column and row are trimmed. For example, a width of 150 gives 3 columns of
        // widths 64, 64 and 22.
        int columns = k / 64 + 1;
        int rows = l / 64 + 1;
        int tileWidth = 64;
        int x = i;
        for(int column = 0; column < columns; column++)
        {
            if(i + k < x + tileWidth)
                tileWidth = (i + k) - x;
            int tileHeight = 64;
            int y = j;
            for(int row = 0; row < rows; row++)
            {
                if(j + l < y + tileHeight)
                    tileHeight = (j + l) - y;
                // A scan length of 64 matches the buffer row width, and true enables alpha
                // processing.
                g.drawRGB(colorCache, 0, 64, x, y, tileWidth, tileHeight, true);
                y += 64;
            }

            x += 64;
        }

    }

}
