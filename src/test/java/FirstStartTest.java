/*
 * Starts the game fresh, checks the language list and its names, and picks the second language. It
 * then checks that the first-run question uses that language and that answering No ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A first start: the language list, then No on the first-run question. */
public class FirstStartTest {

    /**
     * Calls a static one-argument GameCanvas method by name and casts its result to String; this
     * throws if the method is absent or returns another type.
     */
    static String run(String method, Class type, Object arg) throws Exception {
        Method m = Class.forName("GameCanvas").getDeclaredMethod(method, type);
        m.setAccessible(true);
        return (String) m.invoke(null, arg);
    }

    static String decode(short[] codes) throws Exception {
        return run("decodeChars", short[].class, codes);
    }

    @Test
    public void theChosenLanguageLeadsToTheQuestionWhoseNoQuits() throws Exception {
        Game.start();
        assertTrue("the language list opens", Game.waitFor("currentScene", 0, 20000));
        short[][] names = (short[][]) Game.get("languageNameCodes");
        int[] rows = (int[]) Game.get("currentMenuItems");
        // The list has three rows besides the languages, so two languages here.
        assertEquals("one row per language", 2, rows.length - 3);
        assertEquals("no Back at the first start", 77, rows[rows.length - 1]);
        assertEquals("English", decode(names[0]));
        assertEquals("Deutsch", decode(names[1]));
        Game.key(-2);
        Game.key(-20);
        assertEquals(23, Game.intValue("currentScene"));
        // Index 1 is the second entry, Deutsch, so the next string comes out in German.
        assertEquals(1, Game.intValue("languageId"));
        assertEquals("Nein", run("getString", int.class, 14));
        Game.key(-7);
        assertTrue("No quits", Game.waitFor("runFlags", 0, 3000));
        // Once No is taken, the running MIDlet is no longer a Learn2Fly.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Learn2Fly);
    }
}
