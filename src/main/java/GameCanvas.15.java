import javax.microedition.lcdui.Canvas;

/**
 * Game canvas whose run() drives everything: drawFlags bit 1 keeps the loop alive, bit 2 suspends
 * the game tick, bit 4 enables the idle timeout, and bit 8 makes a frame wait until bit 2 is set.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// ======================================================================
	// *** CLASS FIELDS
	// ======================================================================
    private static int pendingValue;
    private static int pendingArg;
    private static int counter;
    private static int activeMode;
    static int scrollX2;
    static int scrollY;
    private static int rowHeight;
    // ======================================当前系统时间
    private static long currentTime;
    private static long popupStartTime;
    // ======================================主类
    private static Learn2Fly midlet;
    static Sprite plane;
    private static Sprite overlay;
    private static Sprite currentScreen;
    private static Sprite helpMenu;
    private static Sprite effectA;
    private static Sprite crashEffectA;
    private static Sprite crashEffectB;
    private static FrameSet animation;
    private static Starter loader;
    // ======================================URI地址
    private static String pendingRequest;
    private static String infoUrl;
    // ======================================闲置定时器
    public static short idleTimeout;
    private static boolean crashed;
    // ======================================URI地址是否为空?(非空为true)
    private static boolean hasInfoUrl;
    private static boolean initialized;
    private static boolean compactLayout;
    private static int[] menuMap;
    private static int[] menuValues;
    private static int[] spriteData;
    // ======================================全局精灵容器
    public static Sprite2[] sprites;
    private static int[] layoutS = {0, 6, 7, 13, 33};
    private static int[] layoutI = {0, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            27, 28, 29, 30, 30, 33};
    private static byte phase = 0;
    private static boolean dirty;
    private static boolean busy;
    private static int[] slotIds;
    private static int[] slotValues;
    private static byte activeSlot;
    private static int slotLimit;
    private static int pendingSlot;
    private static boolean locked;
    private static boolean loading;
    private static long inputBits;
    private static long keysLatched;
    private static long flagBits;
    private static long accumulatedInput;
    private static long lastInputTime;
    private static int cooldown;
    private static int flowStep;
    private static boolean slowFrame;
    // ======================================最后一次刷新时间
    private static long lastFrameTime;
    private static int drawFlags;
    // ======================================画布宽
    public static int screenWidth;
    // ======================================画布高
    public static int screenHeight;
    private static int animTick;
    private static boolean dialogShown;
    private static int lastLevel;
    private static int footerOffset;
    private static int hudOffset;
    private static int lineHeight;
    private static boolean needsRedraw;
    private static boolean[] blocked;
    private static int nextStage;

    @Override
	// ======================================循环主体
    public final void run() {
        // Clearing bit 1 ends the thread after the current pass, and no further repaint is issued.
        while ((drawFlags & 1) == 1) {
            try {
                int width = getWidth();
                int height = getHeight();
                // Polled every pass as well as in sizeChanged, so a size change is applied even if
                // that callback is never delivered.
                if (screenWidth != width || screenHeight != height) {
                    resize(width, height);
                }
                // Suspended branch: it only repaints every 100 ms and skips timing, input and the
                // game tick through continue. An exception here falls through to a normal frame.
                if ((drawFlags & 2) == 2) {
                    Thread.sleep(100L);
                    if (flowStep == 3) {
                        // Bit 2 is checked again because it can be cleared while sleeping.
                        if ((drawFlags & 2) == 2) {
                            resetState();
                            System.gc();
                            // Slot reload runs under busy. Only the 12 slots with an id of 0 or
                            // more are reloaded, because -1 marks an empty slot.
                            if (dirty) {
                                busy = true;
                                dirty = false;
                                for (int i = 0; i < 12; i++) {
                                    if (slotIds[i] >= 0) {
                                        reloadSlot(i);
                                    }
                                }
                                // The active slot is resumed only when slotLimit is not negative
                                // and a nonzero value is pending. The stored value is written
                                // after resumeSlot.
                                if (slotLimit >= 0 && pendingValue != 0) {
                                    resumeSlot(activeSlot);
                                    slotValues[activeSlot] = pendingValue;
                                }
                                locked = false;
                                busy = false;
                                // The deferred slot action runs only after locked and busy are
                                // cleared. -1 means nothing is pending.
                                if (pendingSlot >= 0) {
                                    processPending(pendingSlot, pendingArg);
                                    pendingSlot = -1;
                                }
                            }
                            System.gc();
                            if (compactLayout) {
                                applyCompactLayout();
                            }
                            if (needsRedraw) {
                                // Sent once per needsRedraw request, since the flag is cleared
                                // straight after.
                                notifyAction(32768, -1);
                                needsRedraw = false;
                            }
                            drawFlags = 1;
                            // The final value is 5, which sets bits 1 and 4 and clears bit 2, so
                            // the next pass runs a normal frame with the idle timeout armed.
                            drawFlags = 5;
                            updateClock();
                        }
                        updateClock();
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
            if (idleTimeout > 0 && (drawFlags & 4) == 4 && elapsed > idleTimeout) {
                handleIdle();
            }
            // Pads a slow frame to at least 65 ms. If the sleep appears to take 2000 ms or more,
            // currentTime keeps its pre-sleep value, so a clock jump does not count as elapsed
            // frame time.
            if (slowFrame && elapsed < 65L) {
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
            // While the cooldown counts down, all input is discarded each frame. resetState runs
            // on the frame it reaches 0.
            if (cooldown > 0) {
                cooldown--;
                inputBits = keysLatched = 0L;
                if (cooldown == 0)
                    resetState();
            }
            lastFrameTime = currentTime;
            if (phase != 0) {
                // Phase 1 becomes 2 in the same frame. In phase 2 the game tick is skipped, and
                // only these two flag tests either quit or return to phase 0.
                if (phase == 1) {
                    phase = 2;
                }
                if (phase == 2) {
                    if (testFlag(532480L, 532480L))
                        quit();
                    else if (testFlag(20512L, 20512L))
                        phase = 0;
                }
            } else if ((drawFlags & 2) != 2) {
                // Latched keys are copied into flagBits and then cleared, so each press is seen by
                // exactly one tick.
                flagBits = keysLatched;
                keysLatched = 0L;
                // 游戏主体
                try {
                    handleTouch();
                    // The argument passed to playSound in each case matches another case label
                    // here.
                    switch (counter) {
                    case 0:
                        playSound(10);
                        break;
                    case 10:
                    	if (sprites == null) {
                            // 33 entries, because indices up to 32 are used below.
                            sprites = new Sprite2[33];
                        }
                        if (initialized && runStage())
                        	restartLevel();
                        // 初始化
                        if (!initialized) {
                        	// Loading is spread over frames, with one nextStage case per tick.
                        	// Stages not listed, such as 5 and 13, do nothing. The overlay in
                        	// stage 9 needs sprites[6], which stage 4 loads.
                        	switch (nextStage) {
                        	case 0:
                        		loading = true;
                                // -1 marks every slot empty before anything is loaded. The reload
                                // loop in the suspended branch depends on this.
                                for (int i = 0; i < 12; i++) {
                                	slotIds[i] = -1;
                                }
                                loader = new Starter();
                                new Thread(loader).start();
                                // Each "s" message is set before menu sprites load, and each "i"
                                // message is set before sprite data loads.
                                setMessage("s", layoutS);
                                loadMenuSprite(0);
                                refreshAllMenus();
                                setMessage("i", layoutI);
                                loadSpriteData(0, 0);
                                refreshAllMenus();
                                initArrays();
                                loadLevel(1);
                                setCurrentPanel(1);
                                hudOffset = rowHeight;
                                break;
                        	case 1:
                        		loadLevel(0);
                                setCurrentPanel(0);
                                footerOffset = rowHeight;
                                animation.loadFrame(1);
                                loadLevel(2);
                                setCurrentPanel(2);
                                lineHeight = rowHeight;
                        		break;
                        	case 2:
                        		loadSettings();
                                initArrays2();
                                resetSlots();
                                if (lastLevel != -1) {
                                    int index = lastLevel;
                                    // The value is reached through menuMap, so lastLevel is a
                                    // menuMap index and not a menuValues index. -1 skips this.
                                    resetAll(menuValues[menuMap[index]]);
                                    refreshSlots();
                                }
                                setMessage("s", layoutS);
                        		break;
                        	case 3:
                        		loadMenuSprite(1);
                                loadMenuSprite(2);
                                loadMenuSprite(3);
                                loadMenuSprite(4);
                                loadMenuSprite(5);
                        		break;
                        	case 4:
                        		if (sprites[7] == null) {
                                    loadMenuSprite(7);
                                }
                                loadMenuSprite(6);
                        		break;
                        	case 6:
                        		refreshAllMenus();
                                setMessage("i", layoutI);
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
                        		if (sprites[7].atlas == null) {
                                    loadSpriteData(7, 7);
                                }
                                loadSpriteData(6, 6);
                                overlay = new Sprite(4, sprites[6]);
                        		break;
                        	case 10:
                        		refreshAllMenus();
                        		break;
                        	case 11:
                        		setMessage("s", layoutS);
                        		loadMenuSprite(31);
                        		refreshAllMenus();
                        		setMessage("i", layoutI);
                        		loadSpriteData(31, 31);
                        		refreshAllMenus();
                        		break;
                        	case 12:
                        		try {
                                    // getAppProperty returns null when the attribute is missing.
                                    // The resulting exception from trim() lands in the catch,
                                    // which leaves hasInfoUrl false.
                                    if ((infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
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
                        	if (hasPendingChange()) {
                        		initialized = true;
                        	}
                        }
                        break;
                    case 20:
                    	// Counts down by 10 per tick. For example, animTick = 100 is freed on the
                    	// 11th tick, when it reaches -10. The data released here was loaded in
                    	// stage 11.
                    	if ((animTick -= 10) < 0) {
                            sprites[31] = null;
                            spriteData = null;
                            playSound(30);
                        }
                        break;
                    case 30:
                    	playSound(40);
                        break;
                    case 40:
                    	if (overlay != null) {
                            overlay.update();
                        }
                        if (overlay != null && overlay.isReady()) {
                            // Once the overlay reports ready it stays up for 4000 ms, timed from
                            // the first ready frame. After that the overlay and sprites[6] are
                            // released.
                            if (popupStartTime == 0L) {
                            	popupStartTime = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - popupStartTime > 4000L) {
                                overlay = null;
                                sprites[6] = null;
                                enterScene(2, true);
                            }
                        }
                        break;
                    case 45:
                    	if (runStage()) {
                    		// After a crash, scene 18 is entered on top of scene 2, and the flag
                    		// is cleared so this happens only once.
                    		if (crashed) {
                                enterScene(2, true);
                                enterScene(18, true);
                                crashed = false;
                            } else {
                                enterScene(2, true);
                            }
                        }
                        break;
                    case 50:
                    	updateInput();
                        break;
                    case 55:
                    	currentScreen.update();
                        if (currentScreen.isReady()) {
                            enterScene(18, true);
                            dialogShown = true;
                            currentScreen.reset();
                        }
                        break;
                    case 60:
                    	if (checkReady())
                    		playSound(65);
                        break;
                    case 65:
                    	switch (activeMode) {
                    	case 0:
                    		// The mode 0 update runs only when none of the first three blocked
                    		// entries is set. Otherwise scene 22 takes over.
                    		if (!blocked[0] && !blocked[1] && !blocked[2]) {
                                updateCountdown();
                                updateSprites();
                                updateBars();
                            } else {
                                enterScene(22, true);
                            }
                    		break;
                    	case 1:
                    		if (testFlag(8192L, 8192L)) {
                                handleGameOver();
                            } else {
                                updateSprites();
                                // Positions are fixed point with 10 fraction bits. The camera only
                                // moves forward and keeps the plane at most one third across. For
                                // example, width 240 gives 245760 / 3 = 81920 (80 px), so a
                                // relative x of 90000 advances scrollX2 by 8080.
                                if (plane.x - scrollX2 >= (screenWidth << 10) / 3) {
                                	scrollX2 += plane.x - scrollX2 - (screenWidth << 10) / 3;
                                }
                                // The vertical scroll only moves up: when the plane is in the
                                // upper half, scrollY is pulled back so the plane sits at half
                                // height. It runs after updateSprites and before updateScenery,
                                // which then sees the new scroll.
                                if (plane.y - scrollY <= (screenHeight << 10) / 2) {
                                    scrollY -= (screenHeight << 10) / 2 - (plane.y - scrollY);
                                }
                                updateScenery();
                                updateBars();
                                updateCountdown();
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
                    		resetMenus();
                    		clearSpriteGroup(4);
                    		clearSpriteGroup(3);
                    		sprites[15] = null;
                    		sprites[16] = null;
                    		sprites[17] = null;
                    		sprites[20] = null;
                    		sprites[19] = null;
                    		sprites[30] = null;
                    		effectA = null;
                    		crashEffectA = null;
                    		crashEffectB = null;
                    		sprites[25] = null;
                    		sprites[18] = null;
                    		sprites[32] = null;
                    		sprites[2] = null;
                    		sprites[1] = null;
                    		sprites[4] = null;
                    		setMessage("s", layoutS);
                    		System.gc();
                    		break;
                    	case 1:
                    		loadMenuSprite(12);
                            if (sprites[5] == null) {
                                loadMenuSprite(5);
                            }
                    		break;
                    	case 2:
                    		refreshAllMenus();
                            getStateValue(0x8001);
                            getStateValue(0x2009);
                            getStateValue(0x200A);
                            setMessage("i", layoutI);
                    		break;
                    	case 3:
                    		loadSpriteData(12, 12);
                            if (sprites[5].atlas == null) {
                                loadSpriteData(5, 5);
                            }
                    		break;
                    	case 4:
                    		refreshAllMenus();
                            helpMenu = new Sprite(6, sprites[12]);
                            helpMenu.setFrame(0);
                            // Placed at the right screen edge, centred vertically.
                            helpMenu.setPosition(screenWidth, screenHeight / 2);
                    		break;
                    	}
                    	if (hasPendingChange()) {
                    		playSound(75);
                    	}
                    	break;
                    case 75:
                    	runStateMachine();
                    	break;
                    case 100:
                    	quit();
                    	break;
                    }
                    // Runs after every tick, whichever case ran.
                    unloadAll();
                } catch (Exception e) {
                }
            }
            // Runs every pass, including phase 1 and 2 frames where the tick is skipped.
            updateAnimation();
            if ((drawFlags & 8) == 8) {
                // With bit 8 set, the loop spins in 1 ms sleeps until bit 2 is set.
                while ((drawFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
            }
            if (pendingRequest != null){
            	// The request is cleared before the call, so it is issued once even if
            	// platformRequest throws.
            	String request = pendingRequest;
            	pendingRequest = null;
            	try {
                    midlet.platformRequest(request);
                    Thread.sleep(500L);
                } catch (Exception e) {
                    // swallow
                }
            }
            if ((drawFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    @Override
    protected final void sizeChanged(int newWidth, int newHeight) {
        resize(newWidth, newHeight);
    }
}
