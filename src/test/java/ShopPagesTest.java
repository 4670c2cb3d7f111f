import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Headless;

/** On a 240x320 screen the shop shows its rows on two pages, each with its own touch cells. */
public class ShopPagesTest {

    /** Starts the MIDlet on a small screen and hands its canvas to Game's driver. */
    static void startSmall() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "240", "320", "Learn2Fly", "--propertiesjad",
                        "Learn2Fly.jad"});
            }
        });
        host.setDaemon(true);
        host.start();
        Object canvas = null;
        for (int i = 0; i < 200 && (canvas = Game.get("canvas")) == null; i++) {
            Thread.sleep(50);
        }
        Field field = Game.class.getDeclaredField("canvas");
        field.setAccessible(true);
        field.set(null, canvas);
    }

    static int cells() throws Exception {
        Object[] bounds = (Object[]) Game.get("bounds");
        return bounds == null ? 0 : bounds.length;
    }

    @Test
    public void switchingShopPagesBuildsTheShopCells() throws Exception {
        startSmall();
        Game.toMainMenu();
        Game.key(-20);
        assertTrue("the shop opens", Game.waitFor("currentScene", 18, 20000));
        assertTrue("two pages", (Boolean) Game.get("compact"));
        assertEquals("page 1: three rows, buy and the soft keys", 6, cells());
        Game.key(-6);
        assertEquals(1, Game.intValue("layoutVariant"));
        assertEquals("page 2: six buttons, one row, buy and the soft keys", 10, cells());
        ShopTest.tapCell(4);
        assertEquals("a tap on page 2 picks row 4, step 1", 4, Game.intValue("scrollX"));
        assertEquals(1, Game.intValue("itemIndex"));
        Game.key(-7);
        assertEquals(0, Game.intValue("layoutVariant"));
        assertEquals(6, cells());
        Game.key(-6);
        Game.key(-6);
        assertTrue("stage tabs", Game.waitFor("currentScene", 19, 5000));
        Game.key(-7);
        assertTrue(Game.waitFor("currentScene", 18, 5000));
        assertEquals("back from the tabs on page 2", 1, Game.intValue("layoutVariant"));
        assertEquals(10, cells());
    }
}
