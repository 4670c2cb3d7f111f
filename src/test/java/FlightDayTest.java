/*
 * Each test leaves the game where the next one expects it, so a failing step usually makes the
 * later ones fail too. The plane is read and written through reflection on its declared fields.
 * waitFor and waitForPlane poll up to a time limit instead of sleeping a fixed time. The last test
 * pauses the game and calls movePlane by hand to pin down exact physics outcomes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import com.nokia.mid.ui.DeviceControl;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first day played as a user does, one step per test (they run in name order on one game):
 * Play, the stage tabs, the popups, the launch, the flight, the crash and the result; then the
 * rules of the landing window, the booster limit and the gold cap.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightDayTest {

    /**
     * Reads an int field declared on the plane's class; a name that does not exist throws
     * NoSuchFieldException.
     */
    private static int plane(String member) throws Exception {
        Object plane = Game.get("plane");
        Field field = plane.getClass().getDeclaredField(member);
        field.setAccessible(true);
        return field.getInt(plane);
    }

    private static void setPlane(String member, int value) throws Exception {
        Object plane = Game.get("plane");
        Field field = plane.getClass().getDeclaredField(member);
        field.setAccessible(true);
        field.setInt(plane, value);
    }

    /**
     * Polls every 5 ms and returns false once millis has passed without the mode.
     */
    private static boolean waitForPlane(int mode, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (plane("mode") == mode) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** Holds a key down for the given time, as a user keeps it pressed. */
    private static void hold(int code, long millis) throws Exception {
        Game.call("keyPressed", code);
        Thread.sleep(millis);
        Game.call("keyReleased", code);
    }

    private static boolean flag(String name, int i) throws Exception {
        return ((boolean[]) Game.get(name))[i];
    }

    @Test
    public void a_playShowsTheStoryOnTheFirstDayThenTheShop() throws Exception {
        Game.toMainMenu();
        // Set before Play so the booster can be bought below.
        Game.set("gold", 1000);
        Game.key(-20);
        assertTrue("the story plays", Game.waitFor("gameState", 55, 3000));
        assertTrue("then the shop opens", Game.waitFor("currentScene", 18, 20000));
        assertTrue("the controls popup waits for the first flight", flag("pendingPopups", 0));
        // The booster (shop row 4) is bought with the gold given above, for the later steps.
        for (int i = 0; i < 4; i++) {
            Game.key(-2);
        }
        Game.key(-20);
        // 1000 less 250, the booster's price as this step sees it.
        assertEquals(750, Game.intValue("gold"));
        assertTrue("the booster popup waits too", flag("pendingPopups", 2));
    }

    @Test
    public void b_stageTabsStartTheFlightOnAnOpenTabOnly() throws Exception {
        Game.key(-6);
        assertEquals(19, Game.intValue("currentScene"));
        // Moves to tab 1, which is still locked at this point.
        Game.key(-4);
        assertEquals(1, Game.intValue("currentTab"));
        Game.key(-6);
        Game.key(-20);
        assertEquals("a locked tab does not start", 50, Game.intValue("gameState"));
        Game.key(-3);
        assertEquals(0, Game.intValue("currentTab"));
        Game.key(-20);
        assertTrue("the flight loads", Game.waitFor("gameState", 60, 2000));
        assertTrue("the flight state opens its popups", Game.waitFor("currentScene", 22, 20000));
    }

    @Test
    public void c_eachPopupIsClosedByAKeyThenTheFlightGoesOn() throws Exception {
        // Keys close the popups in order: first the controls popup in slot 0, then the booster
        // popup in slot 2.
        Game.key(-2);
        assertFalse(flag("pendingPopups", 0));
        assertEquals("the booster popup follows", 50, Game.intValue("gameState"));
        Game.key(-2);
        assertFalse(flag("pendingPopups", 2));
        assertTrue(Game.waitFor("gameState", 65, 2000));
    }

    @Test
    public void d_theLaunchRunsUpRidesTheRampAndTakesOff() throws Exception {
        assertEquals(0, Game.intValue("flightPhase"));
        int start = plane("x");
        Thread.sleep(1000);
        assertTrue("the run-up steps forward", plane("x") > start);
        // Long limits, because the ramp and the takeoff run in real time.
        assertTrue("the ramp is next", Game.waitFor("flightPhase", 1, 20000));
        int[] pathX = (int[]) Game.get("rampPathX");
        assertTrue("the ramp path is filled", pathX.length > 10);
        assertTrue("the flight begins", Game.waitFor("flightPhase", 2, 10000));
        assertEquals(2, plane("mode"));
        assertTrue("the camera followed the plane", Game.intValue("cameraX") > 0);
    }

    @Test
    public void e_keysAndButtonsSteerAndAFlatFastTouchSkips() throws Exception {
        // A dive gains speed; levelled out near the water, the plane skips.
        Game.call("keyPressed", -4);
        while (Game.intValue("pitchTarget") > -40) {
            Thread.sleep(2);
        }
        Game.call("keyReleased", -4);
        // Plane y is compared scaled by 1024, so the loop ends once y is 150 or below.
        while (plane("y") > 150 << 10) {
            Thread.sleep(2);
        }
        // Pitching back up until pitchTarget reaches 0 levels the plane just before it meets the
        // water.
        Game.call("keyPressed", -3);
        while (Game.intValue("pitchTarget") < 0) {
            Thread.sleep(2);
        }
        Game.call("keyReleased", -3);
        assertTrue("the plane skips", waitForPlane(3, 5000));
        assertTrue("and flies on", waitForPlane(2, 500));
        int pitch = Game.intValue("pitchTarget");
        hold(-3, 200);
        assertTrue("Left lifts the nose", Game.intValue("pitchTarget") > pitch);
        pitch = Game.intValue("pitchTarget");
        // A tap near the left edge at height 320 acts like the Left key.
        Game.call("pointerPressed", 10, 320);
        Thread.sleep(200);
        Game.call("pointerReleased", 10, 320);
        assertTrue("so does the middle-left button", Game.intValue("pitchTarget") > pitch);
        // audioPlaying is still false here; test g sets it before expecting 300 ms of vibration.
        assertEquals("no vibration while it is off", 0L, DeviceControl.vibraMillis);
    }

    @Test
    public void f_theBoosterBurnsItsFuelAndTheRightSoftKeyPauses() throws Exception {
        int fuel = Game.intValue("boosterFuel");
        // The booster bought in test a starts with 50 fuel.
        assertEquals(50, fuel);
        Game.call("keyPressed", -20);
        Thread.sleep(300);
        assertTrue("OK fires the booster", (Boolean) Game.get("boosterFiring"));
        assertTrue("it burns fuel", Game.intValue("boosterFuel") < fuel);
        // With the first 300 ms, 3.8 seconds of holding empties the tank, and firing stops with
        // it.
        Thread.sleep(3500);
        assertEquals(0, Game.intValue("boosterFuel"));
        assertFalse("no fuel, no boost", (Boolean) Game.get("boosterFiring"));
        Game.call("keyReleased", -20);
        Game.key(-7);
        assertEquals("the right soft key pauses", 15, Game.intValue("currentScene"));
        assertEquals(50, Game.intValue("gameState"));
        Game.key(-20);
        assertTrue("Continue goes on", Game.waitFor("gameState", 65, 2000));
    }

    @Test
    public void g_aCrashSinksFloatsAndOpensTheResult() throws Exception {
        // Turns on the flag that the vibration check below depends on.
        Game.set("audioPlaying", true);
        // Holding the key that lowered pitchTarget in test e keeps the nose down until the plane
        // dives.
        hold(-4, 1500);
        assertTrue("the plane dives", waitForPlane(4, 20000));
        assertEquals("vibration is on", 300L, DeviceControl.vibraMillis);
        assertTrue("it sinks", waitForPlane(5, 3000));
        assertTrue("it floats", waitForPlane(6, 5000));
        assertTrue(Game.waitFor("currentScene", 20, 8000));
        assertEquals("the day is over", 1, Game.intValue("dayIndex"));
    }

    @Test
    public void h_theResultPaysOutThenGoalsOrTheShop() throws Exception {
        int gold = Game.intValue("gold");
        // Example: distance 200, peak height 40 and air time 5 give multiplier 10 and 240 gold;
        // air time 45 is capped at 30, giving 720.
        int mult = Math.min(30, Math.max(10, Game.intValue("airTime")));
        int earned = (Game.intValue("distance") + Game.intValue("peakHeight")) * mult / 10;
        ((boolean[]) Game.get("goalsMetThisRun"))[1] = true; // the height goal of tab 0 (reward 25)
        Game.key(-2);
        // 25 is the reward of the goal marked above, counted once per newly met goal.
        assertEquals(gold + earned + 25 * Game.intValue("newGoals"), Game.intValue("gold"));
        assertEquals("the new goal is shown", 21, Game.intValue("currentScene"));
        Game.key(-2);
        assertTrue("the menus reload to the shop", Game.waitFor("currentScene", 18, 20000));
        Game.key(-7);
        assertEquals(2, Game.intValue("currentScene"));
        Game.key(-20);
        assertEquals("later days go straight to the shop", 18, Game.intValue("currentScene"));
    }

    @Test
    public void i_landingWindowBoosterLimitAndGoldCap() throws Exception {
        // Starts another flight, waits for free flight, then pauses it so that movePlane runs only
        // when called here.
        Game.key(-6);
        Game.key(-20);
        assertTrue(Game.waitFor("gameState", 65, 20000) && Game.waitFor("flightPhase", 2, 20000));
        Game.key(-7);
        assertEquals(50, Game.intValue("gameState"));
        // Paused: the physics step is driven by hand. {speed, pitch, plane mode after touching}
        int[][] touches = {{30, 10, 3}, {30, -20, 3}, {40, 15, 4}, {40, -25, 4}, {29, 0, 4}, {40, 0, 3}};
        // Each touch starts from the same state: flying at y 0, not just skipped, falling at 5
        // units, with the speed and pitch from the table.
        for (int[] t : touches) {
            setPlane("mode", 2);
            setPlane("y", 0);
            Game.set("justSkipped", false);
            Game.set("velocityX", t[0] << 10);
            Game.set("velocityY", -(5 << 10));
            Game.set("pitchAngle", t[1]);
            Game.call("movePlane");
            // At speed 30, pitches 10 and -20 skip; at 40, pitches 15 and -25 dive; level flight
            // dives at 29 but skips at 40.
            assertEquals("speed " + t[0] + ", pitch " + t[1], t[2], plane("mode"));
        }
        // One more step after the last touch, which was a skip.
        Game.call("movePlane");
        assertEquals("a skip bounces back to flight", 2, plane("mode"));
        assertTrue("upwards", Game.intValue("velocityY") > 0);

        // Scaled by 1024 like the velocities, so limit >> 10 is in the same units as speed.
        int limit = Game.intValue("boostSpeedLimit");
        setPlane("y", 400 << 10);
        Game.set("pitchAngle", 0);
        // Starts two units below the limit with a strong boost, so the speed would go past the
        // limit if nothing held it.
        Game.set("velocityX", limit - 2048);
        Game.set("velocityY", 0);
        Game.set("speed", (limit >> 10) - 2);
        Game.set("boostAcceleration", 8 << 10);
        Game.set("boosterFiring", true);
        int top = 0;
        for (int i = 0; i < 10; i++) {
            Game.call("movePlane");
            top = Math.max(top, Game.intValue("speed"));
        }
        // Since the highest speed in ten steps is exactly limit >> 10, the speed reaches the limit
        // and never exceeds it.
        assertEquals("the booster stops at its limit", limit >> 10, top);

        Game.set("gold", 99990);
        Game.set("distance", 100);
        Game.call("updateScore");
        // 99990 plus this run's earnings is held at 99999.
        assertEquals(99999, Game.intValue("gold"));
    }
}
