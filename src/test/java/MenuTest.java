/*
 * Walks the menus after the first start in a fixed order. Each test starts where the last one left
 * the game, on the main menu (scene 2), since every test backs out at its end. NAME_ASCENDING
 * sorting orders the prefixes a1, a2, b and so on to z, so the exit test runs last. A
 * MicroEmulator message listener keeps the last word of each message, which h_ reads as the URL
 * the game requested. Results are checked through GameCanvas fields and its getString lookup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import com.nokia.mid.ui.DeviceControl;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The menus as a user walks them after the first start, in this order; the last test exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Key codes as the canvas handlers receive them.
     */
    private static final int OK = -20, LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * The listener appends one word and a space per message. h_ compares the whole content, so any
     * other message would show up there too.
     */
    private static final StringBuffer urls = new StringBuffer();

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                // With no space, lastIndexOf returns -1 and +1 keeps the whole text.
                urls.append(text.substring(text.lastIndexOf(' ') + 1)).append(' ');
            }
        });
        Game.toMainMenu();
    }

    static String text(int id) throws Exception {
        // Invoked with a null target, so getString must be a static method taking one int.
        Method getString = Class.forName("GameCanvas").getDeclaredMethod("getString", int.class);
        getString.setAccessible(true);
        return (String) getString.invoke(null, id);
    }

    static boolean on(String flag) throws Exception {
        return ((Boolean) Game.get(flag)).booleanValue();
    }

    /**
     * Checks soundOption against the text id of its value and the two audio flags. For example,
     * option 2 goes with label 47 and both flags false.
     */
    static void assertSound(int value, int label, boolean music, boolean effects) throws Exception {
        assertEquals(value, Game.intValue("soundOption"));
        assertEquals("the sound row's value text", label, Game.intValue("soundValueTextId"));
        assertEquals("music", music, on("audioEnabled"));
        assertEquals("effects", effects, on("audioAvailable"));
    }

    @Test
    public void a1_theSoundQuestionAppliesTheChosenRow() throws Exception {
        // Game.toMainMenu answered Yes on scene 23 and OK on the sound question's row 3, "Off".
        assertSound(2, 47, false, false);
    }

    @Test
    public void a2_digitKeysFeedTheCheatSequence() throws Exception {
        // A char passed to key widens to its character code, so '8' sends 56, MIDP's KEY_NUM8.
        for (char digit : "84836316".toCharArray()) {
            Game.key(digit);
        }
        assertEquals(1, Game.intValue("cheatFlags"));
    }

    @Test
    public void b_mainMenuRowsOpenTheirScreensAndSkipAHiddenInfoRow() throws Exception {
        // Rows 2, 3 and 5 open scenes 3, 4 and 11, and the right soft key returns to scene 2 each
        // time. Row 4 is the info link that h_ opens.
        int[] rows = {2, 3, 5}, scenes = {3, 4, 11};
        for (int i = 0; i < rows.length; i++) {
            Game.choose(rows[i]);
            assertEquals(scenes[i], Game.intValue("currentScene"));
            Game.key(RSK);
            assertEquals(2, Game.intValue("currentScene"));
        }
        // With hasInfoUrl false, the cursor goes from Options (row 2) to 3 and then to 5, past row
        // 4.
        Game.set("hasInfoUrl", Boolean.FALSE);
        Game.choose(2);
        Game.key(RSK);
        Game.key(DOWN);
        Game.key(DOWN);
        assertEquals("Down from Help skips the info row", 5, Game.intValue("cursorIndex"));
        Game.set("hasInfoUrl", Boolean.TRUE);
        // Puts the flag back, and leaves the cursor on row 2 of the main menu by opening Options
        // and backing out.
        Game.choose(2);
        Game.key(RSK);
    }

    @Test
    public void c_optionsCycleTheSoundAndToggleVibration() throws Exception {
        Game.choose(2);
        // Right steps soundOption from 2 to 0 to 1, wrapping past the end. Two Lefts then go from
        // 1 to 0 to 2.
        Game.key(RIGHT);
        assertSound(0, 48, true, true);
        Game.key(RIGHT);
        assertSound(1, 49, false, true);
        Game.key(LEFT);
        Game.key(LEFT);
        assertSound(2, 47, false, false);
        // Down moves to the vibration row, and Right switches it on, which shows in audioPlaying.
        Game.key(DOWN);
        Game.key(RIGHT);
        assertTrue(on("audioPlaying"));
        // While vibration is on, the 300 ms reaches DeviceControl. After OK switches it off,
        // vibraMillis is 0, and a later call leaves it at 0.
        Game.call("vibrate", 300);
        assertEquals(300, DeviceControl.vibraMillis);
        Game.key(OK);
        assertFalse(on("audioPlaying"));
        assertEquals("switching off stops the vibration", 0, DeviceControl.vibraMillis);
        Game.call("vibrate", 300);
        assertEquals(0, DeviceControl.vibraMillis);
    }

    @Test
    public void d_languageFromOptionsChangesTheTextsAndGoesBack() throws Exception {
        // Options row 3 opens the language list, scene 0. Row 2 loads languageId 1 and returns to
        // Options, and getString then gives that language's text. The last two choices go back to
        // row 1.
        Game.choose(3);
        assertEquals(0, Game.intValue("currentScene"));
        assertEquals("the cursor starts on the loaded language", 1, Game.intValue("cursorIndex"));
        Game.choose(2);
        assertEquals(3, Game.intValue("currentScene"));
        assertEquals(1, Game.intValue("languageId"));
        assertEquals("Optionen", text(18));
        Game.choose(3);
        Game.choose(1);
        assertEquals("Options", text(18));
    }

    @Test
    public void e_resetAsksThenRestoresTheFirstStartProgress() throws Exception {
        // Moves progress fields away from their first-start values so that the reset has something
        // to restore.
        Game.set("gold", 900);
        Game.set("dayIndex", 3);
        ((int[]) Game.get("upgradeLevels"))[1] = 2;
        ((int[][]) Game.get("upgradePrices"))[1][0] = 15;
        ((boolean[]) Game.get("goalsCompleted"))[4] = true;
        ((int[]) Game.get("tabProgress"))[1] = 0;
        // Options row 4 asks in scene 13. The right soft key answers No, and the left one resets
        // and goes to the main menu.
        Game.choose(4);
        assertEquals(13, Game.intValue("currentScene"));
        Game.key(RSK);
        assertEquals("No goes back", 3, Game.intValue("currentScene"));
        assertEquals(900, Game.intValue("gold"));
        Game.choose(4);
        Game.key(LSK);
        assertEquals(2, Game.intValue("currentScene"));
        assertEquals(0, Game.intValue("gold") + Game.intValue("dayIndex"));
        assertEquals(0, ((int[]) Game.get("upgradeLevels"))[1]);
        // After the reset, the price set to 15 reads -15, and tab 1 is back to -1 as on a first
        // start.
        assertEquals(-15, ((int[][]) Game.get("upgradePrices"))[1][0]);
        assertFalse(((boolean[]) Game.get("goalsCompleted"))[4]);
        assertEquals(-1, ((int[]) Game.get("tabProgress"))[1]);
    }

    @Test
    public void f_helpPagesOpenAndScrollWithinTheirRange() throws Exception {
        Game.choose(3);
        // Help rows 1 to 6 open scenes 5 to 10, each showing the text id listed at its place.
        for (int row = 1; row <= 6; row++) {
            Game.choose(row);
            assertEquals(row + 4, Game.intValue("currentScene"));
            assertEquals("its text", new int[] {39, 40, 41, 43, 44, 45}[row - 1],
                    ((int[]) Game.get("pageTextIds"))[0]);
            Game.key(RSK);
        }
        assertTrue("About shows both versions", text(45).endsWith("1.0.0, 100"));
        // A short screen, so that the texts no longer fit.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // A 360x160 screen, followed by sizeChanged so the canvas lays out its texts again.
        display.setDisplayRectangle(new Rectangle(0, 0, 360, 160));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Game.choose(1);
        // Twelve presses are more than the rows to scroll, so Down stops at the last row,
        // textRowCount minus visibleTextRows, and Up stops at 0. Help row 3 scrolls by textScrollY
        // instead, up to textScrollMax.
        scroll(DOWN);
        int last = Game.intValue("textRowCount") - Game.intValue("visibleTextRows");
        assertTrue(last > 0);
        assertEquals(last, Game.intValue("textScrollRow"));
        scroll(UP);
        assertEquals(0, Game.intValue("textScrollRow"));
        Game.key(RSK);
        Game.choose(3);
        scroll(DOWN);
        assertEquals(Game.intValue("textScrollMax"), Game.intValue("textScrollY"));
        scroll(UP);
        assertEquals(0, Game.intValue("textScrollY"));
        Game.key(RSK);
        display.setDisplayRectangle(new Rectangle(0, 0, 360, 640));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        // The last right soft key leaves Help for the main menu.
        Game.key(RSK);
    }

    static void scroll(int key) throws Exception {
        for (int i = 0; i < 12; i++) {
            Game.key(key);
        }
    }

    @Test
    public void h_infoLinkRequestsTheUrlOnceAndTheMusicComesBack() throws Exception {
        Game.choose(2);
        // Right on the sound row turns the music on, so a menu track runs before the link.
        Game.key(RIGHT);
        Game.key(RSK);
        assertTrue("menu music", Game.intValue("currentTrack") >= 0);
        Game.choose(4);
        // Main menu row 4 is the info link. The second of sleep gives the game thread time to make
        // the request, which the emulator reports as a message.
        Thread.sleep(1000);
        assertEquals("http://localhost/ ", urls.toString());
        assertEquals("the sounds stop for the browser", -1, Game.intValue("currentTrack"));
        // A phone hides the MIDlet while its browser shows; a tap on return resumes the game.
        Game.call("hideNotify");
        Game.tap(180, 320);
        // The tap brings runFlags back to 5, the running value that PauseTest also checks.
        assertTrue(Game.waitFor("runFlags", 5, 2000));
        Thread.sleep(300);
        assertTrue("menu music again", Game.intValue("currentTrack") >= 0);
        // The URL still appears once, so resuming does not repeat the request.
        assertEquals("http://localhost/ ", urls.toString());
    }

    @Test
    public void z_exitAsksThenEndsTheMidletAndItsThreads() throws Exception {
        // Main menu row 5 asks first. The right soft key stays in scene 2, and the left one ends
        // the MIDlet.
        Game.choose(5);
        Game.key(RSK);
        assertEquals(2, Game.intValue("currentScene"));
        Game.choose(5);
        Game.key(LSK);
        assertTrue(Game.waitFor("runFlags", 0, 3000));
        Thread.sleep(500);
        assertFalse(on("soundLoopRunning"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Learn2Fly);
        // getAllStackTraces covers every live thread, so any frame of GameCanvas means a game
        // thread outlived the exit.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse("a game thread still runs", frame.getClassName().equals("GameCanvas"));
            }
        }
    }
}
