/*
 * Drives the game from tests. start launches MicroEmulator's headless host on a daemon thread with
 * an in-memory record store, then polls GameCanvas's static canvas field until it is set. Every
 * other helper reaches into GameCanvas by reflection: get, intValue and set read and write static
 * fields, while key and tap call the canvas's own handlers through call, which needs the canvas
 * that start stored. The wait helpers poll a field until a deadline, so tests wait for a game
 * state rather than sleeping a fixed time. toMainMenu and choose build on these to walk the scenes
 * with a user's keys.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Learn2Fly in MicroEmulator's headless host, the way a user's start does, and
 * reads the game's state. GameCanvas keeps its state in static fields, so each test class runs in
 * a JVM of its own (see the surefire settings in pom.xml).
 */
final class Game {

    /**
     * The canvas that start found. It stays null until the first start, and call invokes handlers
     * on it, so start must run before key or tap.
     */
    private static Canvas canvas;

    private Game() {
    }

    /** Starts the MIDlet once and waits until its canvas is on the display. */
    static Canvas start() throws Exception {
        return start(360, 640);
    }

    /** Starts the MIDlet once on a screen of the given size. */
    static synchronized Canvas start(final int width, final int height) throws Exception {
        // Only the first call launches the host. Later calls, even with another size, return the
        // canvas already found, so a test class that needs a size must make the first start.
        if (canvas == null) {
            // Set before the host creates any AWT class, so no window is needed.
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "" + width, "" + height, "Learn2Fly", "--propertiesjad",
                            "Learn2Fly.jad"});
                }
            });
            // A daemon thread, so the emulator's thread does not keep the JVM alive once the tests
            // end.
            host.setDaemon(true);
            host.start();
            // Up to 200 polls of 50 ms, about 10 s. If the field is still null, canvas stays null
            // and null is returned.
            for (int i = 0; i < 200 && (canvas = (Canvas) get("canvas")) == null; i++) {
                Thread.sleep(50);
            }
        }
        return canvas;
    }

    /** The value of a static field of GameCanvas. */
    static Object get(String name) throws Exception {
        // getDeclaredField also finds private fields, and setAccessible lets the read pass access
        // checks. A null instance works only because the field is static.
        Field field = Class.forName("GameCanvas").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int intValue(String name) throws Exception {
        // Field.get boxes a primitive, and the cast through Number lets byte, short and int fields
        // all read as int. A field that is not a number throws ClassCastException.
        return ((Number) get(name)).intValue();
    }

    /** Waits up to the given time for a static int field of GameCanvas to hold the value. */
    static boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The value is checked before the first sleep, so a field that already holds it returns at
        // once. A millis of 0 or less never checks and returns false.
        while (System.currentTimeMillis() < end) {
            if (intValue(name) == value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits up to the given time for a static int field of GameCanvas to reach at least the value. */
    static boolean waitAtLeast(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Uses at least rather than equals, for a field that may step past the value between
            // two 20 ms polls.
            if (intValue(name) >= value) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the game and answers the first start's questions, up to the main menu (scene 2). */
    static void toMainMenu() throws Exception {
        start();
        // Each step waits for its scene before the next key, because a key pressed earlier would
        // land on the previous scene.
        if (!waitFor("currentScene", 0, 20000)) {
            throw new AssertionError("the language list did not open");
        }
        // -20 is OK, as MenuTest names it, and picks the row under the cursor.
        key(-20);
        if (!waitFor("currentScene", 23, 5000)) {
            throw new AssertionError("the first-run question did not open");
        }
        // -6 is the left soft key. MenuTest reads this answer as Yes.
        key(-6);
        if (!waitFor("currentScene", 1, 5000)) {
            throw new AssertionError("the sound question did not open");
        }
        // OK on the sound question's current row. MenuTest's first test finds the sound Off after
        // it.
        key(-20);
        if (!waitFor("currentScene", 2, 30000)) {
            throw new AssertionError("the main menu did not open");
        }
    }

    /** Moves the cursor of a list scene to the row with Up/Down and presses OK. */
    static void choose(int row) throws Exception {
        // Steps one row per key and re-reads cursorIndex each time, so a row the game skips is
        // stepped over. For example, cursor 0 and row 2 take two Down (-2) presses, then OK. The
        // row must be reachable for the loop to end.
        while (intValue("cursorIndex") != row) {
            key(intValue("cursorIndex") < row ? -2 : -1);
        }
        key(-20);
    }

    /** Presses and releases a key through the canvas's own key handlers. */
    static void key(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        // The 150 ms pauses give the game thread time to react between the press and the release,
        // and before the next key.
        Thread.sleep(150);
        call("keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** Taps the screen: a press and, a moment later, a release at the same point. */
    static void tap(int x, int y) throws Exception {
        call("pointerPressed", x, y);
        Thread.sleep(150);
        call("pointerReleased", x, y);
        Thread.sleep(150);
    }

    /** Sets a static field of GameCanvas. */
    static void set(String name, Object value) throws Exception {
        Field field = Class.forName("GameCanvas").getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void call(String method, int... args) throws Exception {
        // The signature is built only of int parameters, so only handlers that take ints, or none,
        // can be found.
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        // getDeclaredMethod searches GameCanvas alone, not its superclasses, so each handler must
        // be declared there. For a static method, invoke ignores the canvas argument.
        Method handler = Class.forName("GameCanvas").getDeclaredMethod(method, types);
        handler.setAccessible(true);
        handler.invoke(canvas, values);
    }
}
