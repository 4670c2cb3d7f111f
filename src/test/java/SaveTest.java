/*
 * Checks saving to ProjectNameRMS in the in-memory store the emulator was started with, from the
 * Options screen that the class setup opens. The first test changes settings through the menu,
 * puts the fields back to a fresh start's values, and calls loadSettings to show that the saved
 * values return. The second deletes record 1 so that the next save fails. It then checks how the
 * error screen answers each key, and that saveFailed keeps later saves from showing the error
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Progress and settings in record 1 of ProjectNameRMS, and a store that cannot be written. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void firstStart() throws Exception {
        Game.toMainMenu();
        Game.choose(2); // Options
        assertTrue(Game.waitFor("currentScene", 3, 2000));
    }

    @Test
    public void aSettingsAndProgressAreSavedAndASecondStartReadsThemBack() throws Exception {
        Game.set("gold", 777);
        Game.choose(1); // sound: off -> music and effects, saved
        Game.choose(2); // vibration on, saved
        // Read now to compare after the load, since the language is not changed here.
        int language = Game.intValue("selectedLanguage");
        // A second start's state before load stage 2.
        Game.set("gold", 0);
        Game.set("soundOption", 2);
        Game.set("audioPlaying", false);
        Game.set("selectedLanguage", -1);
        // loadSettings is called directly, with no second MIDlet start, so the values must come
        // from the store that the menu saves wrote.
        Game.call("loadSettings");
        assertEquals(777, Game.intValue("gold"));
        assertEquals("music and effects", 0, Game.intValue("soundOption"));
        assertEquals("and applied", Boolean.TRUE, Game.get("audioEnabled"));
        assertEquals("vibration", Boolean.TRUE, Game.get("audioPlaying"));
        assertEquals("language", language, Game.intValue("selectedLanguage"));
        assertEquals("first start answered", Boolean.FALSE, Game.get("firstRun"));
    }

    @Test
    public void bAFailingStoreShowsTheErrorOnceThenSavesAreSkipped() throws Exception {
        // false means the store must already exist, so it was created by the game's earlier saves.
        RecordStore store = RecordStore.openRecordStore("ProjectNameRMS", false);
        store.deleteRecord(1); // record 1 can no longer be set
        store.closeRecordStore();
        // Options row 2 toggles vibration, which saves and now fails.
        Game.choose(2);
        assertTrue("error screen", Game.waitFor("saveErrorPhase", 2, 2000));
        // -20, OK, dismisses the error.
        Game.key(-20);
        assertEquals("OK goes on", 0, Game.intValue("saveErrorPhase"));
        // With saveFailed set, this save is skipped and the scene stays on Options.
        Game.choose(2);
        assertEquals("no second error", 0, Game.intValue("saveErrorPhase"));
        assertEquals(3, Game.intValue("currentScene"));

        Game.set("saveFailed", false); // as a new start would
        Game.choose(2);
        assertTrue(Game.waitFor("saveErrorPhase", 2, 2000));
        // The left soft key also dismisses it, and the right soft key ends the game with runFlags
        // 0.
        Game.key(-6);
        assertEquals("the left soft key goes on", 0, Game.intValue("saveErrorPhase"));
        Game.set("saveFailed", false);
        Game.choose(2);
        assertTrue(Game.waitFor("saveErrorPhase", 2, 2000));
        Game.key(-7);
        assertTrue("the right soft key quits", Game.waitFor("runFlags", 0, 2000));
    }
}
