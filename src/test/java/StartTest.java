/*
 * Boots the game through Game.start, waits for at least 15 boot stages within 20 seconds, moves on
 * to the main menu, and then reads back game fields.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theGameLoadsThroughTheQuestionsToTheMainMenu() throws Exception {
        assertNotNull("the MIDlet put its canvas on the display", Game.start());
        assertTrue("the boot loading runs its stages", Game.waitAtLeast("nextStage", 15, 20000));
        Game.toMainMenu();
        // Only the lowest bit of runFlags is tested, so other bits may be set.
        assertTrue("the game thread is still running", (Game.intValue("runFlags") & 1) == 1);
        assertTrue("a language pack was loaded", Game.intValue("selectedLanguage") == 0);
    }
}
