/*
 * Animates and draws one game object whose position is kept in fixed point with 10 fractional
 * bits, 1024 units per pixel. The constructor sets a kind that selects the per-tick behaviour in
 * update(). update first steps the current animation through the SpriteSheet's step durations,
 * then runs kind-specific logic. For kinds 1 to 3 that logic reads and writes static GameCanvas
 * state: camera, curtain, ramp path, pitch and flight phase. setState switches the flight mode and
 * sets up the matching position, animation and GameCanvas state. draw paints at screen pixels,
 * while drawAt maps from world coordinates with an upward Y axis.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    /**
     * Position in fixed point, 1024 units per pixel; setPosition takes pixels.
     */
    int x;
    int y;
    /**
     * Kind 0 only: offset from GameCanvas.cameraX, in the same fixed-point units, grown by -speed
     * on each update.
     */
    int distance;
    /**
     * Flight mode set by setState; update reads it for kinds 1 and 3.
     */
    int mode;
    int stepIndex;
    private int stepTimer;
    /**
     * Ticks since the animation last restarted or wrapped; together with finished it drives
     * isReady.
     */
    private int cycleTicks;
    boolean dead;
    private boolean finished;
    int animId;
    SpriteSheet sheet;
    private byte kind;
    /**
     * Passed to paintStep; bit 0x100 skips update entirely and bit 0x200 freezes animation
     * stepping.
     */
    private int flags;
    /**
     * Kind 0: a random -1024 or -2048, i.e. one or two pixels per update.
     */
    int speed;

    Sprite() {
        animId = -1;
    }

    /**
     * Kind 0 and unlisted kinds start with animation stepping frozen (0x200). Kind 4 starts
     * centred on screen and kind 5 centred 30 pixels above the bottom, both on animation 0.
     */
    Sprite(int opcode, SpriteSheet image) {
        animId = -1;
        sheet = image;
        kind = (byte) opcode;
        switch (kind) {
            case 0:
                flags = 512;
                speed = -((GameCanvas.random.nextInt() & 0x7fffffff) % 2 + 1 << 10);
                break;

            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
                break;

            case 4:
                setPosition(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
                setAnimation(0);
                break;

            case 5:
                setAnimation(0);
                setPosition(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 30);
                break;

            default:
                flags = 512;
                break;
        }
    }

    final void update() {
        if ((flags & 0x100) != 0) {
            return;
        }
        // A step of duration 0 holds forever and marks the animation finished. Otherwise the step
        // advances after duration ticks, and past animLengths the animation wraps to step 0, also
        // marking it finished; for example, durations {2,3} give 5 ticks per cycle.
        if ((flags & 0x200) == 0 && sheet != null && animId != -1) {
            short duration = sheet.stepDurations[animId][stepIndex];
            if (duration == 0) {
                cycleTicks = 0;
                finished = true;
            } else {
                cycleTicks++;
                stepTimer++;
                if (stepTimer >= duration) {
                    stepTimer = 0;
                    stepIndex++;
                    if (stepIndex >= sheet.animLengths[animId]) {
                        finished = true;
                        cycleTicks = 0;
                        stepIndex = 0;
                        stepTimer = 0;
                    }
                }
            }
        }
        switch (kind) {
            case 0:
                // Because speed is negative, each update raises distance by one or two pixels and
                // rebuilds x from the camera position; kind 0 then falls through to the shared
                // return.
                if (!dead) {
                    distance -= speed;
                    if (distance < 0) {
                        dead = true;
                        return;
                    }
                    x = GameCanvas.cameraX + distance;
                }

            case 5:
            default:
                return;

            case 1:
            case 3:
                switch (mode) {
                    case 0:
                        // Ends the run-up: once animation 25 is ready and the curtain is at least
                        // half its width from the screen width, flight phase 1 begins and the
                        // curtain moves to minus half its width.
                        if (isReady() && animId == 25
                                && (GameCanvas.curtainX - GameCanvas.screenWidth > 0 ? GameCanvas.curtainX - GameCanvas.screenWidth
                                        : -(GameCanvas.curtainX - GameCanvas.screenWidth)) >= GameCanvas.curtainWidth / 2) {
                            GameCanvas.setFlightPhase(1);
                            GameCanvas.curtainX = -GameCanvas.curtainWidth / 2;
                            return;
                        }
                        if (animId == 24) {
                            if (isReady()) {
                                GameCanvas.playEffect(8195, 1);
                                if (GameCanvas.lastRunUpStepTime == 0L) {
                                    GameCanvas.lastRunUpStepTime = System.currentTimeMillis();
                                }
                                // While animation 24 keeps cycling, the sprite steps forward by the
                                // last step's offset at most once per 50 ms.
                                if (System.currentTimeMillis() - GameCanvas.lastRunUpStepTime > 50L) {
                                    x += sheet.getStepX(animId, sheet.animLengths[animId] - 1) << 10;
                                    reset();
                                    GameCanvas.lastRunUpStepTime = System.currentTimeMillis();
                                }
                            }
                            // Once the offset point reaches the right margin, the sprite takes the
                            // offset of the frame just shown and switches to animation 25.
                            if ((x >> 10) - GameCanvas.spriteSheets[13].frameWidths[0] / 2 + sheet.getStepX(24, stepIndex) >= GameCanvas.screenWidth
                                    - GameCanvas.spriteSheets[13].frameWidths[11]) {
                                if (stepIndex > 0) {
                                    x += sheet.getStepX(24, stepIndex - 1) << 10;
                                } else {
                                    x += sheet.getStepX(24, stepIndex) << 10;
                                }
                                GameCanvas.playEffect(8195, 1);
                                GameCanvas.startCurtain();
                                setAnimation(25);
                                return;
                            }
                        }
                        break;

                    case 1:
                        // If advancePath moves segmentIndex past the path, the ramp ends and phase
                        // 2 begins. Otherwise the sprite takes that segment's frame and x, with
                        // its height lowered from the start height by the segment's depth.
                        GameCanvas.advancePath();
                        if (GameCanvas.segmentIndex >= GameCanvas.rampPathX.length) {
                            GameCanvas.setFlightPhase(2);
                            break;
                        }
                        setAnimation(GameCanvas.rampPathFrame[GameCanvas.segmentIndex]);
                        setPosition(GameCanvas.rampPathX[GameCanvas.segmentIndex], GameCanvas.selectedSlotWidth() + GameCanvas.startBonus - GameCanvas.rampPathDepth[GameCanvas.segmentIndex]);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // map the pitch angle onto one of 23 frames
                        int pitchFrame = 22;
                        // Example: pitchAngle 0 gives 22 - 90*23/180 = 22 - 11 = 11; -90 gives 22;
                        // 90 gives -1, clamped to 0. The booster flame is set to the same frame.
                        pitchFrame -= ((GameCanvas.pitchAngle + 90 > 0 ? GameCanvas.pitchAngle + 90 : -(GameCanvas.pitchAngle + 90)) * 23) / 180;
                        if (pitchFrame < 0) {
                            pitchFrame = 0;
                        }
                        if (pitchFrame > 22) {
                            pitchFrame = 22;
                        }
                        GameCanvas.boosterFlame.setAnimation(pitchFrame);
                        setAnimation(pitchFrame);
                        break;
                }
                break;

            case 2:
                // stepTimer is 0 right after a step change, so the plane moves once per
                // step. It gains 1024 (one pixel) on steps 0-1 and loses it on 2-3, netting zero
                // over the four.
                if (GameCanvas.plane.mode == 6 && stepTimer == 0) {
                    switch (stepIndex) {
                        case 0:
                        case 1:
                            GameCanvas.plane.y += 1024;
                            break;
                        case 2:
                        case 3:
                            GameCanvas.plane.y -= 1024;
                            break;
                    }
                }
                return;

            case 4:
                // playEffect is called on every update while step 18 is current, not only on
                // entering it.
                if (stepIndex == 18) {
                    GameCanvas.playEffect(8202, 1);
                }
                break;
        }
    }

    /**
     * Switches the flight mode and prepares sprite and GameCanvas state for it; the per-tick work
     * for each mode is in update.
     */
    final void setState(int state) {
        mode = state;
        switch (mode) {
            case 0:
                // Mode 0 starts two sheet-13 frame widths in from the right edge and half a
                // sheet-18 frame height above the bottom, playing run-up animation 24.
                setPosition(GameCanvas.screenWidth - (GameCanvas.spriteSheets[13].frameWidths[0] << 1), GameCanvas.screenHeight - (GameCanvas.spriteSheets[18].frameHeights[10] >> 1));
                setAnimation(24);
                break;
            case 1:
                // Starts the ramp at its first segment with the camera at 0; scrollY is computed
                // in pixels and then shifted into fixed point.
                GameCanvas.segmentIndex = 0;
                setAnimation(GameCanvas.rampPathFrame[GameCanvas.segmentIndex]);
                setPosition(GameCanvas.rampPathX[GameCanvas.segmentIndex], GameCanvas.selectedSlotWidth() + GameCanvas.startBonus);
                GameCanvas.cameraX = 0;
                GameCanvas.scrollY = GameCanvas.selectedSlotWidth() + GameCanvas.startBonus - GameCanvas.screenHeight + GameCanvas.spriteSheets[13].frameHeights[0];
                GameCanvas.scrollY = (GameCanvas.scrollY << 10);
                break;
            case 2:
                GameCanvas.resetPitchTarget();
                break;
            case 3:
                GameCanvas.playSplashEffects();
                break;
            // Mode 4 plays the splash effects, then falls through to mode 5, which adds nothing.
            case 4:
                GameCanvas.playSplashEffects();

            case 5:
                break;

            case 6:
                GameCanvas.pitchTarget = 45;
                break;
        }
    }

    /**
     * Converts pixel coordinates to fixed point; for example, (10, 20) stores 10240 and 20480.
     */
    final void setPosition(int newX, int newY) {
        x = newX << 10;
        y = newY << 10;
    }

    /**
     * Paints with the stored position taken directly as screen pixels; nothing is drawn when dead,
     * without a sheet or without an animation.
     */
    final void draw(Graphics g) {
        if (dead) {
            return;
        }
        if (sheet == null) {
            return;
        }
        if (animId == -1) {
            return;
        }
        // Kind 1 in mode 0 also paints the overlay sheets, using the current step's offset
        // and its frame as the overlay frame.
        sheet.paintStep(g, animId, stepIndex, x >> 10, y >> 10, flags);
        if (kind == 1 && mode == 0) {
            int dx = sheet.getStepX(animId, stepIndex);
            int dy = sheet.getStepY(animId, stepIndex);
            int modifier = sheet.getStepFrame(animId, stepIndex);
            if (GameCanvas.planeOverlaySheet != null) {
                GameCanvas.planeOverlaySheet.paintStep(g, modifier, 0, (x >> 10) + dx, (y >> 10) + dy, flags);
            }
            if (GameCanvas.boosterSheet != null) {
                GameCanvas.boosterSheet.paintStep(g, modifier, 0, (x >> 10) + dx, (y >> 10) + dy, flags);
            }
        }
    }

    /**
     * Both offsets are fixed-point. X is shifted by offsetX, and Y is flipped so that a larger y
     * sits higher on screen. Example: screenHeight 320, y of 100 pixels and offsetY 0 give screenY
     * 220.
     */
    final void drawAt(Graphics g, int offsetX, int offsetY) {
        if (dead) {
            return;
        }
        if (sheet == null) {
            return;
        }
        if (animId == -1) {
            return;
        }
        int screenX = x - offsetX;
        int screenY = (GameCanvas.screenHeight << 10) - y + offsetY;
        sheet.paintStep(g, animId, stepIndex, screenX >> 10, screenY >> 10, flags);
        // Unlike draw, the overlays reuse the sprite's own animation and step. The booster flame
        // is moved to the same pixel point and drawn only while boosterFiring is set.
        if (kind == 1) {
            if (GameCanvas.planeOverlaySheet != null) {
                GameCanvas.planeOverlaySheet.paintStep(g, animId, stepIndex, screenX >> 10, screenY >> 10, flags);
            }
            if (GameCanvas.boosterSheet != null) {
                GameCanvas.boosterSheet.paintStep(g, animId, stepIndex, screenX >> 10, screenY >> 10, flags);
            }
            if (GameCanvas.boosterFlame != null && GameCanvas.boosterFiring) {
                GameCanvas.boosterFlame.setPosition(screenX >> 10, screenY >> 10);
                GameCanvas.boosterFlame.draw(g);
            }
        }
    }

    /**
     * True right after a restart or wrap, or at any time after the animation has finished once
     * since the last reset.
     */
    final boolean isReady() {
        return cycleTicks == 0 || finished;
    }

    /**
     * This is the only place finished is cleared, so isReady stays true after a finish until reset
     * or a new animation.
     */
    final void reset() {
        cycleTicks = 0;
        stepIndex = 0;
        stepTimer = 0;
        finished = false;
    }

    /**
     * Only a change of animation restarts it, so calling this every update with the same
     * animation keeps it playing.
     */
    final void setAnimation(int newAnimation) {
        if (newAnimation != animId) {
            animId = newAnimation;
            reset();
        }
    }
}
