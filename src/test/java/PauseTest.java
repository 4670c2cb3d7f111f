/*
 * Checks suspend and resume, the idle timeout and the in-game menu with the music switched on
 * first, so that musicPlays can tell whether a track's Player really runs. suspendedThenTap is the
 * shared check after any suspend: runFlags 7, every player closed, a key ignored, and a tap
 * bringing runFlags back to 5. The tests run in name order on one game, each leaving it on the
 * main menu. The last test walks a flight into the pause menu and out through each of its rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** System pause and resume, the idle timeout, and the in-game menu (scenes 15, 14, 16, 17, 12). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void toMainMenuWithMusic() throws Exception {
        Game.toMainMenu();
        Game.choose(2); // Options
        Game.choose(1); // the sound row: off -> music and effects
        // -7, the right soft key, backs out of Options.
        Game.key(-7);
        assertTrue(Game.waitFor("currentScene", 2, 5000));
    }

    static boolean musicPlays() throws Exception {
        // The half second lets the sound thread start or stop a track before its state is read.
        Thread.sleep(500);
        int track = Game.intValue("currentTrack");
        // A currentTrack below 0, or a null slot in players, both count as silence. Player.STARTED
        // is the state of a playing JSR-135 player.
        Player player = track < 0 ? null : ((Player[]) Game.get("players"))[track];
        return player != null && player.getState() == Player.STARTED;
    }

    static void suspendedThenTap() throws Exception {
        assertEquals("suspended", 7, Game.intValue("runFlags"));
        for (Object player : (Object[]) Game.get("players")) {
            assertEquals("players closed", null, player);
        }
        // The left soft key must not resume. Only the tap that follows does.
        Game.key(-6);
        assertEquals("a key does not resume", 7, Game.intValue("runFlags"));
        Game.tap(100, 100);
        assertTrue("a tap resumes", Game.waitFor("runFlags", 5, 2000));
    }

    @Test
    public void aHideNotifyAndPauseAppSuspendAndATapResumesWithTheMusic() throws Exception {
        assertTrue("menu music", musicPlays());
        Game.call("hideNotify");
        suspendedThenTap();
        assertTrue("the music is back", musicPlays());
        ((Learn2Fly) Game.get("app")).pauseApp();
        suspendedThenTap();
        assertTrue(musicPlays());
    }

    @Test
    public void bWithAnIdleTimeoutOnlyAFrameGapSuspends() throws Exception {
        // idleTimeout is a short, so the value is boxed as Short. Field.set would not narrow an
        // Integer.
        Game.set("idleTimeout", (short) 300);
        Game.call("hideNotify");
        Thread.sleep(300);
        // Unlike in the first test, hideNotify with an idle timeout leaves runFlags at 5.
        assertEquals("hideNotify does not pause", 5, Game.intValue("runFlags"));
        Game.choose(4); // the info link: the game thread waits 500 ms after platformRequest
        assertTrue("the frame gap suspends", Game.waitFor("runFlags", 7, 3000));
        suspendedThenTap();
        assertTrue(musicPlays());
        // Set to -1 so that the next test runs without the timeout.
        Game.set("idleTimeout", (short) -1);
    }

    @Test
    public void cInGameMenuContinuesRestartsOpensOptionsAndHelpAndLeaves() throws Exception {
        Game.choose(1); // Play: the story, then the shop
        assertTrue(Game.waitFor("currentScene", 18, 30000));
        // The first left soft key leaves the shop for the stage tabs.
        Game.key(-6);
        Game.key(-6); // the stage tabs start the flight
        assertTrue("the popup", Game.waitFor("currentScene", 22, 20000));
        Game.tap(180, 320);
        assertTrue(Game.waitFor("flightPhase", 2, 20000));
        Game.tap(355, 5); // the top-right button
        assertTrue("menu opened", Game.waitFor("currentScene", 15, 2000));
        assertTrue(Game.waitFor("gameState", 50, 2000));
        // Opening the menu stops the flight sounds, and resuming from the suspend below keeps them
        // stopped.
        assertFalse("flight sounds stopped", musicPlays());
        Game.call("hideNotify");
        suspendedThenTap();
        assertEquals("still the menu", 15, Game.intValue("currentScene"));
        assertFalse("and silent", musicPlays());

        Game.choose(1); // Continue
        assertTrue(Game.waitFor("gameState", 65, 2000));
        assertEquals(2, Game.intValue("flightPhase"));
        // A sizeChanged call, even to the same 360x640 size, opens the pause menu during a flight.
        Game.call("sizeChanged", 360, 640);
        assertTrue("a resize opens it", Game.waitFor("currentScene", 15, 2000));
        int gold = Game.intValue("gold");
        // Restart asks in scene 14, and -6 confirms. The flight starts over at the run-up without
        // paying.
        Game.choose(2); // Restart
        assertTrue(Game.waitFor("currentScene", 14, 2000));
        Game.key(-6);
        assertTrue(Game.waitFor("gameState", 65, 2000));
        assertEquals("the run-up again", 0, Game.intValue("flightPhase"));
        assertEquals("nothing paid", gold, Game.intValue("gold"));

        // Waits until the run-up ends, at flightPhase 1 or more, before the right soft key opens
        // the menu.
        assertTrue(Game.waitAtLeast("flightPhase", 1, 20000));
        Game.key(-7);
        assertTrue(Game.waitFor("currentScene", 15, 2000));
        Game.choose(3);
        assertTrue("options", Game.waitFor("currentScene", 16, 2000));
        Game.key(-7);
        assertTrue(Game.waitFor("currentScene", 15, 2000));
        // Rows 3 and 4 open scenes 16 and 17, each closed with -7. Row 5 asks in scene 12, and -6
        // leaves to the main menu.
        Game.choose(4);
        assertTrue("help", Game.waitFor("currentScene", 17, 2000));
        Game.key(-7);
        assertTrue(Game.waitFor("currentScene", 15, 2000));
        Game.choose(5);
        assertTrue(Game.waitFor("currentScene", 12, 2000));
        Game.key(-6);
        assertTrue("main menu", Game.waitFor("currentScene", 2, 20000));
        assertEquals(Boolean.FALSE, Game.get("pauseMenuOpen"));
    }
}
