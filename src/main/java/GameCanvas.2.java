import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int activeMode;
    private static int frameCounter;
    private static int dragFactor;
    private static int thrust;
    private static int boostStep;
    private static int speed;
    private static int boostSpeedLimit;
    private static int horizontalVel;
    private static int verticalVel;
    private static int moveX;
    private static int moveY;
    private static int prevAngle;
    private static int minLandingSpeed;
    private static int landAngleMin;
    private static int landAngleMax;
    private static int noThrustAngle;
    private static int impactStrength;
    private static int startX;
    private static int level;
    private static int flightDistance;
    private static int maxHeight;
    private static int topSpeed;
    private static int airTime;
    private static int scrollMarginX;
    private static int scrollMarginY;
    static int scrollX;
    static int scrollY;
    static int pitchAngle;
    static Entity plane;
    private static Entity effectA;
    private static Entity crashEffectA;
    private static Entity crashEffectB;
    static SpriteSheet fontSprites;
    public static Random random;
    private static boolean impactRecorded;
    private static boolean distanceReached;
    private static boolean groundChecked;
    static boolean airborne;
    private static boolean justBounced;
    private static Entity[] sprites;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean[] unlockedFlags;
    private static int[] achievementThresholds;
    private static int[] stageFlags;
    private static boolean[] achievedFlags;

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
                    if ((verticalVel > 0 ? verticalVel : -verticalVel) > horizontalVel) {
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
                    x = rx + (scrollX + moveX >> 10);
                    y = ry + ((scrollY >> 10) + screenHeight);
                } else if (edge == 1) {
                    // moveX is clamped at 0 or above in updateFlight2, so range + 1 is at least 1.
                    int range = moveX >> 10;
                    int rx;
                    if (activeMode == 0) {
                        rx = (random.nextInt() & 0x7FFFFFFF) % (screenWidth + 1);
                    } else {
                        int r = random.nextInt() & 0x7FFFFFFF;
                        range++;
                        rx = r % range;
                    }
                    int ry = (random.nextInt() & 0x7FFFFFFF) % (screenHeight + 1);
                    if (activeMode == 0) {
                        x = rx + (scrollX >> 10) + screenWidth / 2;
                        y = ry + ((scrollY >> 10) + (moveY >> 10));
                    } else {
                        x = rx + ((scrollX >> 10) + screenWidth) + screenWidth / 2;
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
                    x = rx + ((scrollX >> 10) + (moveX >> 10));
                    y = (scrollY >> 10) - screenHeight - ry;
                }
                // Spawn points above a third of the screen height are rejected. The sprite stays
                // dead and is retried next frame.
                if (y >= screenHeight / 3) {
                    positionSprite(sprites[i]);
                    sprites[i].distance = (x << 10) - scrollX;
                    sprites[i].setPosition(x, y);
                    sprites[i].dead = false;
                }
            } else {
                // Live sprites are shifted by 70% of a vertical move larger than 1.5 px per frame.
                if (scrollY > 0 && moveY > 1536) {
                    sprites[i].y += moveY * 7 / 10;
                }
                positionSprite(sprites[i]);
            }
        }
    }

    // Speed is the length of the velocity vector (10-bit fixed point).
    private static void updateAirspeed() {
        // Each square is shifted back to 10-bit scale, and the sum is shifted again, so speed is
        // whole pixels per frame, not fixed point. Example: 3072 and 4096 give 9216 + 16384 =
        // 25600, then 25, so speed is 5. The long multiply keeps the squares from overflowing int.
        speed = intSqrt((int) ((long) horizontalVel * horizontalVel >> 10) + (int) ((long) verticalVel * verticalVel >> 10) >> 10);
    }

    private static void updateFlight2() {
        int x = plane.x;
        int y = plane.y;
        switch (plane.mode) {
            case 2: {
                int groundLine = (screenHeight << 10) + scrollY >> 10;
                int frameHeight = plane.sheet.getHeight(plane.frame, plane.frameIndex);
                int planeTop = (screenHeight << 10) - plane.y + scrollY >> 10;
                int frameIdx = plane.frameIndex;
                // The plane touches when the bottom of its current frame passes the ground line,
                // both in whole pixels.
                boolean touching = frameHeight + (planeTop + (-plane.sheet.getPivotY(frameIdx) + plane.sheet.getOffsetY(plane.frame, plane.frameIndex))) > groundLine;
                if (!touching) {
                    justBounced = false;
                }
                // justBounced is set by state 3. It blocks a second landing test until the plane
                // has left the ground.
                if (!justBounced && touching) {
                    x += moveX;
                    y += moveY;
                    // A landing needs enough horizontal speed and a pitch inside the inclusive
                    // landing range. Otherwise the plane goes to state 4.
                    if (horizontalVel >= minLandingSpeed && pitchAngle >= landAngleMin && pitchAngle <= landAngleMax) {
                        plane.setState(3);
                        effectA.setAnimation(1);
                        effectA.resetAnimation();
                        effectA.x = x;
                        effectA.y = 0;
                        if (fontSprites != null) {
                            groundChecked = false;
                        }
                        break;
                    }
                    plane.setState(4);
                    airborne = false;
                    effectA.setAnimation(1);
                    effectA.resetAnimation();
                    effectA.x = x;
                    effectA.y = 0;
                    break;
                }
                if (touching) {
                    justBounced = false;
                }
                frameCounter++;
                // The lookup values are divided by 1000 and rescaled to 1024. A lookup of 500
                // becomes 512.
                int cosV = (lookupTrig(90 - pitchAngle) << 10) / 1000;
                int sinV = (lookupTrig(pitchAngle) << 10) / 1000;
                int f00 = -(int) ((long) thrust * cosV >> 10);
                int f01 = (int) ((long) thrust * sinV >> 10);
                if (pitchAngle == noThrustAngle) {
                    f00 = 0;
                }
                // Thrust is cut entirely below 10 px per frame.
                if (speed < 10) {
                    f01 = 0;
                    f00 = 0;
                }
                // gravity
                f01 -= 1024;
                horizontalVel += f00;
                verticalVel += f01;
                int dm = dragFactor;
                if (pitchAngle == 0) {
                    // Drag is cut most at level pitch: 80% at 0°, 85% within ±5°, 90% within ±10°,
                    // 95% within ±15°.
                    dm = dm * 80 / 100;
                } else if (pitchAngle <= 5 && pitchAngle >= -5) {
                    dm = dm * 85 / 100;
                } else if (pitchAngle <= 10 && pitchAngle >= -10) {
                    dm = dm * 90 / 100;
                } else if (pitchAngle <= 15 && pitchAngle >= -15) {
                    dm = dm * 95 / 100;
                }
                int y3 = (int) ((long) horizontalVel * dm >> 10) / 1000;
                int y4 = (int) ((long) verticalVel * dm >> 10) / 1000;
                int magnetism = (pitchAngle == 0) ? 146 : 204;
                // A non-negative horizontal drag is raised to at least 146 at 0° pitch, or 204
                // otherwise. This gives a minimum slowdown per frame.
                int y5 = (y3 < 0 || y3 >= magnetism) ? y3 : magnetism;
                horizontalVel -= y5;
                verticalVel -= y4;
                boolean inStall = stageFlags[3] > 0 && horizontalVel >= 10240;
                // By precedence, this is (pitch changed and inStall) or (airborne and below the
                // boost limit). Either case rebuilds the velocity along the new pitch.
                if (pitchAngle != prevAngle && inStall || airborne && speed << 10 < boostSpeedLimit) {
                    // The magnitude is truncated to whole pixels before it is rescaled.
                    int tmp = intSqrt((int) ((long) horizontalVel * horizontalVel >> 10) + (int) ((long) verticalVel * verticalVel >> 10) >> 10) << 10;
                    if (airborne && tmp < boostSpeedLimit) {
                        tmp += boostStep;
                        // The boost never lifts speed past boostSpeedLimit.
                        if (tmp > boostSpeedLimit) {
                            tmp = boostSpeedLimit;
                        }
                    }
                    horizontalVel = (int) ((long) tmp * sinV >> 10);
                    verticalVel = (int) ((long) cosV * tmp >> 10);
                }
                prevAngle = pitchAngle;
                // Positive vertical velocity loses 1% to 7% per frame, more at steeper pitch. A
                // negative pitch with falling speed trades 0.1 px of vertical for 0.2 px of
                // horizontal.
                if (verticalVel > 0) {
                    int wm = 100;
                    if (pitchAngle >= 60) wm = 93;
                    else if (pitchAngle >= 50) wm = 94;
                    else if (pitchAngle >= 40) wm = 95;
                    else if (pitchAngle >= 30) wm = 97;
                    else if (pitchAngle >= 20) wm = 98;
                    else if (pitchAngle >= 15) wm = 99;
                    verticalVel = wm * verticalVel / 100;
                } else if (verticalVel < 0 && pitchAngle < 0) {
                    verticalVel -= 102;
                    horizontalVel += 204;
                }
                // Half of this frame's force is added on top of the updated velocity. moveX is
                // clamped so the plane never moves backwards.
                moveX = horizontalVel + f00 / 2;
                moveY = verticalVel + f01 / 2;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                // maxHeight counts units of 20 px.
                if (maxHeight < (y >> 10) / 20) maxHeight = (y >> 10) / 20;
                updateAirspeed();
                if (topSpeed < speed) topSpeed = speed;
                // Until groundChecked is set, the view scrolls 4 px per frame while the plane is
                // below scrollMarginY. The break skips setting the flag.
                if (!groundChecked && planeScreenY() > scrollMarginY) {
                    scrollBy(0, -4096);
                    break;
                }
                groundChecked = true;
                break;
            }
            case 3: {
                // Bounce: horizontal velocity is scaled to 80% (81920 / 1024 = 80, then / 100),
                // and vertical to 110% and made positive.
                horizontalVel = (int) (horizontalVel * 81920L >> 10) / 100;
                verticalVel = (int) (verticalVel * 112640L >> 10) / 100;
                verticalVel = (verticalVel > 0 ? verticalVel : -verticalVel);
                updateAirspeed();
                // After a bounce the pitch is made positive and raised by 10.
                pitchAngle = (pitchAngle > 0 ? pitchAngle : -pitchAngle);
                pitchAngle += 10;
                moveX = horizontalVel;
                moveY = verticalVel;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                effectA.x = x;
                effectA.y = 0;
                justBounced = true;
                plane.setState(2);
                break;
            }
            case 4: {
                // Impact strength is taken once, from a vertical speed past -70 px per frame. For
                // -140, 140 / 70 = 2, giving 20480. mv is then (20 + 25 << 10) / 10 = 4608, versus
                // a default of 2560.
                if (verticalVel >> 10 < -70 && !impactRecorded) {
                    impactStrength = (((verticalVel >> 10) / 70 > 0 ? (verticalVel >> 10) / 70 : -((verticalVel >> 10) / 70)) << 10) * 10;
                    impactRecorded = true;
                }
                int mv = impactRecorded ? ((impactStrength >> 10) + 25 << 10) / 10 : 2560;
                horizontalVel -= 2048;
                verticalVel += mv;
                if (horizontalVel < 0) horizontalVel = 0;
                // Once vertical velocity turns positive, the plane moves on to state 5.
                if (verticalVel > 0) {
                    verticalVel = 0;
                    plane.setState(5);
                }
                updateAirspeed();
                moveX = horizontalVel + 1024;
                moveY = mv / 2 + verticalVel;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                effectA.x = x;
                effectA.y = 0;
                break;
            }
            case 5: {
                // Pitch rises 5 per frame, capped at 90.
                if ((pitchAngle += 5) > 90) pitchAngle = 90;
                int my = impactRecorded ? ((impactStrength >> 10) + 10 << 10) / 20 : 512;
                horizontalVel /= 2;
                verticalVel += my;
                moveX = horizontalVel;
                moveY = my / 2 + verticalVel;
                if (moveX < 0) moveX = 0;
                x += moveX;
                y += moveY;
                // moveY is cleared after use so other code sees no vertical move in this state.
                moveY = 0;
                // On reaching y >= 0, all motion stops and state 6 begins.
                if (y >= 0) {
                    verticalVel = 0;
                    horizontalVel = 0;
                    speed = 0;
                    moveX = 0;
                    moveY = 0;
                    plane.setState(6);
                    effectA.setAnimation(0);
                    crashEffectA.setAnimation(0);
                    crashEffectB.setAnimation(0);
                    // scatter the three effects over the left, middle and right thirds of the screen
                    int ax = (random.nextInt() & 0x7FFFFFFF) % (screenWidth / 3 - 5 + 1) + 5;
                    int ay = (random.nextInt() & 0x7FFFFFFF) % (screenHeight / 4 + 1);
                    effectA.x = (ax << 10) + scrollX;
                    effectA.y = 0 - (ay << 10);
                    int bx = screenWidth / 3 + (random.nextInt() & 0x7FFFFFFF) % (screenWidth * 2 / 3 - screenWidth / 3 + 1);
                    int by = (random.nextInt() & 0x7FFFFFFF) % (screenHeight / 4 + 1);
                    crashEffectA.x = (bx << 10) + scrollX;
                    crashEffectA.y = 0 - (by << 10);
                    int cx = screenWidth * 2 / 3 + (random.nextInt() & 0x7FFFFFFF) % (screenWidth - screenWidth * 2 / 3 + 1);
                    int cy = (random.nextInt() & 0x7FFFFFFF) % (screenHeight / 4 + 1);
                    crashEffectB.x = (cx << 10) + scrollX;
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
        int i = maxHeight;
        // airTime counts blocks of 15 frames.
        airTime = frameCounter / 15;
        // Distance is measured in units of 95 px from startX, and shifted down to whole pixels
        // after the division.
        flightDistance = (plane.x - startX) / 95;
        flightDistance >>= 10;
        // Each level has four thresholds: distance, height, speed and air time. level * 4 + 3 must
        // stay inside achievementThresholds.
        if (flightDistance >= achievementThresholds[level << 2]) {
            achievedFlags[0] = true;
        }
        if (i >= achievementThresholds[(level << 2) + 1]) {
            achievedFlags[1] = true;
        }
        if (topSpeed >= achievementThresholds[(level << 2) + 2]) {
            achievedFlags[2] = true;
        }
        if (airTime >= achievementThresholds[(level << 2) + 3]) {
            achievedFlags[3] = true;
        }
        // Index 20 is a level-independent distance goal. It sets distanceReached only the first
        // time.
        if (flightDistance >= achievementThresholds[20] && !unlockedFlags[20]) {
            unlockedFlags[20] = true;
            distanceReached = true;
        }
    }

    private static void computeLimits() {
        // Scroll margins are a quarter of the width and a sixth of the height.
        scrollMarginX = screenWidth >> 2;
        scrollMarginY = screenHeight / 6;
    }
}
