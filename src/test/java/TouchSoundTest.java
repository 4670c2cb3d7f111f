/*
 * Drives one running game through the Game and Device helpers: digit key sequences, row presses
 * and half-row taps in the menus, the sound option, a purchase and a flight. Only the first test
 * starts the game. The others must run in name order, because each begins on the scene the one
 * before it left. Waits poll named game fields with a timeout, and taps are followed by sleeps so
 * the game thread can react before a field is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DeviceControl;

/** Digit sequences, taps, sound and vibration on the 360x640 screen, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchSoundTest {

    /**
     * Taps the left or right half of a cell at a quarter or three quarters of its width, at
     * mid-height; a cell at x 0 that is 360 wide gets x 90 or 270.
     */
    private static void tapHalf(int cell, boolean right) throws Exception {
        int[] box = Device.cell(cell);
        Game.tap(box[0] + (right ? box[2] * 3 / 4 : box[2] / 4), box[1] + box[3] / 2);
        Thread.sleep(600);
    }

    private static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // 'u' is sent as key code -1 rather than a character, so a sequence can carry a key
            // that is no digit.
            Game.key(c == 'u' ? -1 : c);
        }
    }

    @Test
    public void a_theTwoDigitSequencesSetTheirFlags() throws Exception {
        Game.start();
        assertTrue(Game.waitFor("currentScene", 0, 20000));
        // Only the newest eight digits count, and a key that is no digit does not break in.
        type("9613u63848");
        // The flags add up: the second sequence adds 1 to the 2 already set, giving 3.
        assertEquals(2, Game.intValue("cheatFlags"));
        type("84836316");
        assertEquals(3, Game.intValue("cheatFlags"));
    }

    @Test
    public void b_aTapChoosesTheRowItsPressFocusedAndOptionRowsTakeEitherHalf() throws Exception {
        // The scene numbers awaited are where these keys lead; each wait fails the test once its
        // timeout runs out.
        Game.key(-20);
        assertTrue(Game.waitFor("currentScene", 23, 5000));
        Game.key(-6);
        assertTrue(Game.waitFor("currentScene", 1, 5000));
        Thread.sleep(300);
        // The press alone only moves the focus; the release decides whether the row is chosen.
        Device.press(100, 330);
        assertEquals("a press focuses the row", 1, Game.intValue("cursorIndex"));
        Device.release(100, 390);
        Thread.sleep(500);
        assertEquals("a release on another row chooses nothing", 1, Game.intValue("currentScene"));
        Game.tap(100, 330);
        assertTrue("the row is chosen after its blink", Game.waitFor("currentScene", 2, 30000));
        assertEquals("music and effects", 0, Game.intValue("soundOption"));
        tapHalf(1, false);
        assertEquals("main menu row 2 opens the options", 3, Game.intValue("currentScene"));
        // In the options, the right half of row 1 turns playback on and the left half turns it
        // off.
        tapHalf(1, true);
        assertEquals(true, Game.get("audioPlaying"));
        tapHalf(1, false);
        assertEquals(false, Game.get("audioPlaying"));
        tapHalf(1, true);
        assertEquals(true, Game.get("audioPlaying"));
    }

    @Test
    public void c_theMenuMusicLoopsWhileMusicIsOnAndStopsWhenItIsSwitchedOff() throws Exception {
        // Finds the player slot of resource 32768; 400 is the state the message calls started, and
        // -1 plays left means it loops without end.
        int slot = Device.slotOf(32768);
        assertTrue(slot >= 0);
        assertEquals("started", 400, Device.stateOf(slot));
        assertEquals("endless", -1, ((int[]) Game.get("slotPlaysLeft"))[slot]);
        assertEquals(slot, Game.intValue("currentTrack"));
        tapHalf(0, true);
        assertEquals("effects only", 1, Game.intValue("soundOption"));
        assertFalse(Device.stateOf(slot) == 400);
        // A tap near the bottom-right corner returns to the main menu (scene 2).
        Game.tap(330, 610);
        assertTrue(Game.waitFor("currentScene", 2, 3000));
        Thread.sleep(500);
        assertFalse("the main menu does not start it again", Device.stateOf(slot) == 400);
    }

    @Test
    public void d_aFlightWithoutPlayersFliesSilentlyAndTheImpactVibrates() throws Exception {
        // Writes into the array that Game.get returns. With both entries set to "audio/none", the
        // slot lookups below give -1.
        String[] types = (String[]) Game.get("mimeTypes");
        types[0] = "audio/none";
        types[1] = "audio/none";
        // 1000 gold is enough for the level-1 purchase checked below.
        Game.set("gold", 1000);
        tapHalf(0, false);
        assertTrue(Game.waitFor("currentScene", 18, 20000));
        int[] step = Device.cell(0);
        int[] buy = Device.cell(10);
        Device.press(step[0] + 2, step[1] + 2);
        Device.release(step[0] + 2, step[1] + 2);
        Game.tap(buy[0] + 2, buy[1] + 2);
        assertEquals("a step pressed, then Buy", 1, ((int[]) Game.get("upgradeLevels"))[0]);
        Game.key(-6);
        int[] tab = Device.cell(1);
        Game.tap(tab[0] + 2, tab[1] + 2);
        assertEquals("a locked tab", 1, Game.intValue("currentTab"));
        tab = Device.cell(0);
        Game.tap(tab[0] + 2, tab[1] + 2);
        assertEquals(0, Game.intValue("currentTab"));
        Device.fly();
        assertEquals("the flight goes on", 2, Game.intValue("flightPhase"));
        int pitch = Game.intValue("pitchTarget");
        // Presses at the left edge, at the height of cell 1; the release lands elsewhere.
        Device.press(1, Device.cell(1)[1] + 2);
        Device.release(1, 1);
        assertTrue("the middle-left button pitches up", Game.intValue("pitchTarget") > pitch);
        assertEquals(-1, Device.slotOf(32769));
        assertEquals(-1, Device.slotOf(8197));
        assertEquals(0L, DeviceControl.vibraMillis);
        // Polls for up to 400 × 50 ms = 20 s until a vibration is asked for.
        for (int i = 0; i < 400 && DeviceControl.vibraMillis == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(300L, DeviceControl.vibraMillis);
        assertTrue("on the water", Device.planeMode() >= 3);
    }
}
