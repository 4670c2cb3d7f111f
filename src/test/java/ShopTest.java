/*
 * Drives the upgrade shop with keys and taps and checks gold, bought levels and prices. It calls
 * updateScore directly to test when goals pay and when tabs open. openShop gives each test a shop
 * with a chosen amount of gold: it starts the game only for the first test, and afterwards reopens
 * the shop through the stage tabs. soundOfKey sets the locked flag while a key is pressed, so that
 * the queued sound id can be read before the flag is cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The upgrade shop (scene 18) and the goal rules that updateScore keeps. */
public class ShopTest {

    /**
     * Static across tests, so that only the first openShop walks the first start.
     */
    private static boolean started;

    /** Opens the shop with the given gold: Play on the first start, else out to 19 and back. */
    static void openShop(int gold) throws Exception {
        if (!started) {
            Game.toMainMenu();
            Game.set("gold", gold);
            Game.key(-20);
            started = true;
        } else {
            Game.set("gold", gold);
            // Later calls set the gold, then go to the stage tabs with -6 and back with -7.
            Game.key(-6);
            assertTrue("stage tabs", Game.waitFor("currentScene", 19, 5000));
            Game.key(-7);
        }
        assertTrue("the shop opens", Game.waitFor("currentScene", 18, 20000));
    }

    /** Presses a key while the sound thread is held, and returns the sound it was asked for. */
    static int soundOfKey(int key) throws Exception {
        Game.set("audioAvailable", true); // effects on: Game.toMainMenu answers the sound "Off"
        Game.set("locked", true);
        // Polls every 5 ms until inPlayLoop is true, so the key lands while locked is set.
        // queuedSoundId is read before locked is cleared.
        while (!(Boolean) Game.get("inPlayLoop")) {
            Thread.sleep(5);
        }
        Game.key(key);
        int id = Game.intValue("queuedSoundId");
        Game.set("locked", false);
        return id;
    }

    static void tapCell(int i) throws Exception {
        Bounds b = ((Bounds[]) Game.get("bounds"))[i];
        Game.tap(b.minX + 2, b.minY + b.maxY / 2);
    }

    static int bought(int row) throws Exception {
        return ((int[]) Game.get("upgradeLevels"))[row];
    }

    @Test
    public void rowsAndStepsMoveAndTheGoldBuysSteps() throws Exception {
        openShop(200);
        // The game's own array, so purchases show in it: step 0 costs 10, and after it is bought,
        // row0[1] reads 0.
        int[] row0 = ((int[][]) Game.get("upgradePrices"))[0];
        assertEquals("the affordable steps can be bought", 10, row0[0]);
        Game.key(-2);
        assertEquals("down moves a row", 1, Game.intValue("shopRow"));
        Game.key(-1);
        Game.key(-4);
        assertEquals("up and right", 0, Game.intValue("shopRow"));
        assertEquals(1, Game.intValue("itemIndex"));
        // From step 1, OK buys steps 0 and 1. Gold goes from 200 to 160, so the two cost 40, and
        // the level of row 0 becomes 2.
        assertEquals("OK buys steps 0 and 1 with their sound", 8199, soundOfKey(-20));
        assertEquals(160, Game.intValue("gold"));
        assertEquals(2, bought(0));
        assertEquals(0, row0[1]);

        tapCell(1);
        assertEquals("a tap picks row 1, step 0", 1, Game.intValue("shopRow"));
        assertEquals(0, Game.intValue("itemIndex"));
        // Cell 10 is the buy button. Row 1 step 0 costs 15, from 160 to 145.
        tapCell(10);
        assertEquals("the buy button buys it", 145, Game.intValue("gold"));
        assertEquals(1, bought(1));
    }

    @Test
    public void aStepIsRefusedWhenTheGoldFallsShortOrItIsBought() throws Exception {
        openShop(60);
        for (int i = 0; i < 5; i++) {
            Game.key(-2);
        }
        assertEquals(5, Game.intValue("shopRow"));
        // Right picks step 1 of row 5, which also needs step 0, so 150 is refused with 60 gold.
        // Left then buys step 0 for 50, leaving 10.
        Game.key(-4);
        Game.key(-20);
        assertEquals("50 + 100 is more than 60", 60, Game.intValue("gold"));
        assertEquals(0, bought(5));
        Game.key(-3);
        Game.key(-20);
        assertEquals(10, Game.intValue("gold"));
        Game.key(-3);
        assertEquals(0, Game.intValue("itemIndex"));
        // The bought step gives no sound, -1, and costs nothing.
        assertEquals("a bought step is not sold again", -1, soundOfKey(-20));
        assertEquals(10, Game.intValue("gold"));
        assertEquals(1, bought(5));
    }

    @Test
    public void aPriceTallerThanItsBoxShowsItsLastRow() throws Exception {
        openShop(0);
        // drawUpgradeCost's bottom-anchored price box, as a 176-wide screen sizes it: "180" breaks
        // after "18", and one and a half rows high, the box shows one row, the last.
        Class<?> game = Class.forName("GameCanvas");
        // Both are static methods invoked with a null target, and drawWrappedCodes' boolean result
        // comes back boxed.
        Method encode = game.getDeclaredMethod("encodeText", String.class);
        Method draw = game.getDeclaredMethod("drawWrappedCodes", Graphics.class, short[].class,
                int.class, int.class, int.class, int.class, int.class);
        encode.setAccessible(true);
        draw.setAccessible(true);
        int rowHeight = Game.intValue("rowHeight");
        // Two rows high and 40 wide, enough for the box drawn below.
        Graphics g = Image.createImage(40, 2 * rowHeight).getGraphics();
        assertEquals("the last row is drawn", Boolean.TRUE,
                draw.invoke(null, g, encode.invoke(null, "180"), 0, 0, 29, rowHeight * 3 / 2, 40));
    }

    @Test
    public void aGoalPaysOnceAndTabsOpenAtTwoSixTenAndSixteenGoals() throws Exception {
        openShop(0);
        boolean[] done = (boolean[]) Game.get("goalsCompleted");
        boolean[] met = (boolean[]) Game.get("goalsMetThisRun");
        int[] tabs = (int[]) Game.get("tabProgress");
        // The game's own array, later reset in place before each updateScore call.
        assertArrayEquals("a first start opens only tab 0", new int[] {0, -1, -1, -1, -1}, tabs);
        Game.key(-6);
        Game.key(-4);
        // The left soft key opens the tabs and Right moves to tab 1, but a second left soft key
        // starts nothing on a locked tab. Left and the right soft key then return to the shop.
        Game.key(-6);
        assertEquals("a locked tab starts no flight", 50, Game.intValue("gameState"));
        assertEquals(19, Game.intValue("currentScene"));
        Game.key(-3);
        Game.key(-7);
        // While distanceReached is set, updateScore pays without changing the scene.
        Game.set("distanceReached", true);
        Game.set("currentTab", 0);
        Arrays.fill(done, false);
        met[0] = true;
        // Both calls have met[0] set, but gold rises only from 0 to 25, because the first call
        // marks goalsCompleted[0].
        Game.call("updateScore");
        met[0] = true;
        Game.call("updateScore");
        assertEquals("goal 0 of tab 0 pays 25 once", 25, Game.intValue("gold"));
        assertTrue(done[0]);

        // Marks the first n goals complete for n from 0 to 16. updateScore opens tab t once n
        // reaches 2, 6, 10 or 16. For example, 9 goals open tabs 0 to 2 and leave tabs 3 and 4 at
        // -1.
        for (int goals = 0; goals <= 16; goals++) {
            Arrays.fill(done, false);
            Arrays.fill(done, 0, goals, true);
            int[] want = {0, goals < 2 ? -1 : 0, goals < 6 ? -1 : 0, goals < 10 ? -1 : 0,
                    goals < 16 ? -1 : 0};
            tabs[0] = 0;
            Arrays.fill(tabs, 1, 5, -1);
            Game.call("updateScore");
            int[] open = new int[5];
            for (int t = 0; t < 5; t++) {
                open[t] = tabs[t] == -1 ? -1 : 0; // 1, a tab with all its goals, is open too
            }
            assertArrayEquals("tabs open with " + goals + " goals", want, open);
        }
        // Cleared so that later updateScore calls change the scene again.
        Game.set("distanceReached", false);
    }
}
