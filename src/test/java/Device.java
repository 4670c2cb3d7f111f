/*
 * Test helpers that drive a running MicroEmulator session and read the game's private state
 * through Game's lookups and reflection. The pointer helpers send an event, then sleep 200 ms so
 * the game reacts before the next check, and fly loops until flightPhase reaches 2. The other
 * helpers read plane mode, sound slot ids, player states and cell boxes by field name, so they
 * fail if those names change.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** What the tests of touch, screen size, sound and vibration need beyond Game. */
final class Device {

    /**
     * Holds static helpers only; no instances are made.
     */
    private Device() {
    }

    /** Resizes the device's screen as MicroEmulator's Resize dialog does. */
    static void resize(int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new Rectangle(0, 0, width, height));
        // The display is told its size changed only after the new rectangle is in place, so the
        // game reads the new width and height.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    static void press(int x, int y) throws Exception {
        Game.call("pointerPressed", x, y);
        Thread.sleep(200);
    }

    static void release(int x, int y) throws Exception {
        Game.call("pointerReleased", x, y);
        Thread.sleep(200);
    }

    /** From the stage choice, starts the flight and taps its popups away until the plane flies. */
    static void fly() throws Exception {
        Game.key(-6);
        // At most 300 polls of 50 ms, about 15 seconds; if flightPhase never reaches 2 the method
        // still returns normally, so callers check it themselves.
        for (int i = 0; i < 300 && Game.intValue("flightPhase") != 2; i++) {
            if (Game.intValue("currentScene") == 22 && Game.intValue("gameState") == 50) {
                Game.tap(1, 1);
            }
            Thread.sleep(50);
        }
    }

    static int planeMode() throws Exception {
        Object plane = Game.get("plane");
        // getDeclaredField finds only fields declared on the plane's own class, not inherited
        // ones.
        Field mode = plane.getClass().getDeclaredField("mode");
        mode.setAccessible(true);
        return mode.getInt(plane);
    }

    /** The player slot that holds the sound id, or -1. */
    static int slotOf(int id) throws Exception {
        int[] ids = (int[]) Game.get("slotSoundIds");
        // If an id occurs twice, the first matching slot is returned.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static int stateOf(int slot) throws Exception {
        return ((Player[]) Game.get("players"))[slot].getState();
    }

    static int[] cell(int index) throws Exception {
        // The box is returned in the order minX, minY, maxX, maxY.
        Object cell = ((Object[]) Game.get("bounds"))[index];
        int[] box = new int[4];
        String[] names = {"minX", "minY", "maxX", "maxY"};
        for (int i = 0; i < 4; i++) {
            Field field = cell.getClass().getDeclaredField(names[i]);
            field.setAccessible(true);
            box[i] = field.getInt(cell);
        }
        return box;
    }
}
