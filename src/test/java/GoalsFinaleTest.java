/*
 * Plays two whole flights with a goal threshold lowered to 1 m, so that any flight meets the goal,
 * then checks the payout and the scenes that follow. Both tests share one game start, because fly
 * walks the first start only once. The threshold arrays are changed in place through the reference
 * that get returns, and each test sets its entry back to the normal value at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Goals met in a flight, and the finale after the long-distance goal. */
public class GoalsFinaleTest {

    /**
     * Static, so that the second test skips the first start. JUnit makes a new instance per test,
     * but the JVM and the game stay the same.
     */
    private static boolean started;

    /** From the shop (or the first start) through the stage tabs into a flight. */
    static void fly() throws Exception {
        if (!started) {
            Game.toMainMenu();
            // OK on the main menu opens the shop, scene 18.
            Game.key(-20);
            started = true;
        }
        assertTrue("the shop", Game.waitFor("currentScene", 18, 20000));
        // -6, the left soft key, leads from the shop to the stage tabs and then into the flight.
        Game.key(-6);
        assertTrue("stage tabs", Game.waitFor("currentScene", 19, 5000));
        Game.key(-6);
        assertTrue("the flight loads", Game.waitFor("gameState", 65, 20000));
        long end = System.currentTimeMillis() + 20000;
        // Loops until flightPhase is 2 or 20 s pass. When gameState 50 and scene 22 show together,
        // it taps the centre of the default 360x640 screen.
        while (Game.intValue("flightPhase") != 2 && System.currentTimeMillis() < end) {
            if (Game.intValue("gameState") == 50 && Game.intValue("currentScene") == 22) {
                Game.tap(180, 320); // the popup before the first flight
            }
            Thread.sleep(20);
        }
        assertEquals("free flight", 2, Game.intValue("flightPhase"));
    }

    @Test
    public void aGoalMetInAFlightIsPaidAndListed() throws Exception {
        int[] thresholds = (int[]) Game.get("goalThresholds");
        thresholds[0] = 1; // tab 0: fly 1 m instead of 40 m
        fly();
        assertTrue("the result", Game.waitFor("currentScene", 20, 40000));
        boolean[] met = (boolean[]) Game.get("goalsMetThisRun");
        assertTrue("the distance goal is met", met[0]);
        // Gold is read before the tap that pays.
        int gold = Game.intValue("gold");
        // The expected score clamps air time to 10..30. For example, distance 30, peak 12 and
        // airTime 45 give times 30 and a score of 42 * 30 / 10 = 126.
        int times = Math.max(10, Math.min(30, Game.intValue("airTime")));
        int score = (Game.intValue("distance") + Game.intValue("peakHeight")) * times / 10;
        Game.tap(180, 320);
        assertTrue("new goals are listed", Game.waitFor("currentScene", 21, 5000));
        assertTrue(((boolean[]) Game.get("goalsCompleted"))[0]);
        int goals = Game.intValue("newGoals");
        assertTrue(goals >= 1);
        // Each new goal adds 25 on top of the score.
        assertEquals("the score and 25 a new goal", gold + score + 25 * goals,
                Game.intValue("gold"));
        Game.tap(180, 320);
        assertTrue("back to the shop", Game.waitFor("currentScene", 18, 20000));
        thresholds[0] = 40;
    }

    @Test
    public void theLongDistanceLeadsThroughTheFinaleBackToTheMenus() throws Exception {
        int[] thresholds = (int[]) Game.get("goalThresholds");
        thresholds[20] = 1; // the long-distance goal at 1 m instead of 6000 m
        fly();
        assertTrue("the finale loads", Game.waitFor("gameState", 70, 40000));
        assertTrue((Boolean) Game.get("distanceReached"));
        int gold = Game.intValue("gold");
        assertTrue("the finale runs", Game.waitFor("gameState", 75, 10000));
        // waitFor asks for equality, so each finale step from 1 to 5 must be held for at least one
        // 20 ms poll.
        for (int state = 1; state <= 5; state++) {
            assertTrue("finale step " + state, Game.waitFor("finaleStep", state, 10000));
        }
        assertTrue("the menus reload", Game.waitFor("gameState", 45, 10000));
        assertTrue("the shop over the main menu", Game.waitFor("currentScene", 18, 20000));
        // After the finale, distanceReached is back to false and goal 20 is recorded as completed.
        assertFalse((Boolean) Game.get("distanceReached"));
        assertTrue(((boolean[]) Game.get("goalsCompleted"))[20]);
        assertTrue("the flight is paid", Game.intValue("gold") > gold);
        thresholds[20] = 6000;
    }
}
