/*
 * Starts the game on a 240x320 screen, so the first test here must be the first Game.start in its
 * JVM. It then checks the paged main menu and shop, the turn to landscape, and resizes during a
 * flight. The three tests run in name order on one game, using Device and ShopTest helpers to read
 * cell rectangles, resize the display and fly. planeOnScreen turns the plane's world position into
 * screen pixels relative to the camera.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.ui.DeviceControl;

/** A start on a 240x320 screen, a turn to landscape, and turns during a flight. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenSizeTest {

    /** The plane's place on the screen in pixels. */
    private static int[] planeOnScreen() throws Exception {
        Object plane = Game.get("plane");
        Field x = plane.getClass().getDeclaredField("x");
        Field y = plane.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        // Subtraction binds tighter than the shift, so the offset from the camera is taken first
        // and then divided by 1024. For example, x 51200 with cameraX 10240 gives 40 px.
        return new int[] {x.getInt(plane) - Game.intValue("cameraX") >> 10,
                y.getInt(plane) - Game.intValue("scrollY") >> 10};
    }

    @Test
    public void a_aSmallScreenPagesTheMenuAndTheShopAndTurnsToLandscape() throws Exception {
        Game.start(240, 320);
        Game.toMainMenu();
        assertEquals(240, Game.intValue("screenWidth"));
        assertEquals("three of the five rows, two arrows and Back", 3, Game.intValue("pageSize"));
        // Cells compare as x, y, width and height: cell 5 is a 60 px square at 180, 260.
        assertArrayEquals(new int[] {180, 260, 60, 60}, Device.cell(5));
        int[] down = Device.cell(4);
        // Taps the middle of cell 4, 30 px inside the 60 px square.
        Game.tap(down[0] + 30, down[1] + 30);
        assertEquals("the down arrow scrolls one row", 1, Game.intValue("menuScrollRows"));
        Game.key(-20);
        assertTrue(Game.waitFor("currentScene", 18, 20000));
        assertEquals("the shop's first page", true, Game.get("compact"));
        assertEquals(6, ((Object[]) Game.get("bounds")).length);
        // -6 on the shop's first page turns to its second page, with layoutVariant 1 and 10 bounds
        // instead of 6.
        Game.key(-6);
        assertEquals("its second page", 1, Game.intValue("layoutVariant"));
        assertEquals(10, ((Object[]) Game.get("bounds")).length);
        ShopTest.tapCell(4);
        assertEquals("a tap on page 2 picks row 4, step 1", 4, Game.intValue("shopRow"));
        assertEquals(1, Game.intValue("itemIndex"));
        Game.key(-6);
        assertEquals(19, Game.intValue("currentScene"));
        // Backing out of the stage tabs with -7 returns to page 2 of the shop, not page 1.
        Game.key(-7);
        assertTrue(Game.waitFor("currentScene", 18, 5000));
        assertEquals("back from the tabs on page 2", 1, Game.intValue("layoutVariant"));
        assertEquals(10, ((Object[]) Game.get("bounds")).length);
        Game.key(-6);
        assertEquals(19, Game.intValue("currentScene"));
        Device.resize(640, 360);
        assertTrue(Game.waitFor("screenWidth", 640, 2000));
        assertEquals("landscape", 1, Game.intValue("screenOrientation"));
        // In landscape, Back sits at 640 - 60 and 360 - 60.
        assertArrayEquals("Back at the new corner", new int[] {580, 300, 60, 60}, Device.cell(6));
    }

    @Test
    public void b_aTurnDuringTheFlightOpensThePauseMenuAndRefitsTheCamera() throws Exception {
        Device.fly();
        assertEquals(2, Game.intValue("flightPhase"));
        // Turning back to portrait in mid-flight opens the pause menu, scene 15.
        Device.resize(360, 640);
        assertTrue(Game.waitFor("currentScene", 15, 2000));
        assertTrue(Game.waitFor("gameState", 50, 2000));
        // The paused flight does not move the camera; only the refit of the resize does.
        Device.resize(240, 320);
        assertTrue(Game.waitFor("screenWidth", 240, 2000));
        int[] plane = planeOnScreen();
        // After refitting to 240x320, the plane must be inside the screen and within 60 px of its
        // left edge.
        assertTrue("x " + plane[0], plane[0] >= 0 && plane[0] <= 60);
        assertTrue("y " + plane[1], plane[1] >= 0 && plane[1] <= 320);
        int[] resume = Device.cell(0);
        Game.tap(resume[0] + 10, resume[1] + 10);
        assertTrue(Game.waitFor("gameState", 65, 2000));
        // The side is read from the cell's own width, so the check holds for any button size.
        int side = Device.cell(0)[2];
        assertArrayEquals("the pause button at the new corner", new int[] {240 - side, 0, side, side},
                Device.cell(0));
    }

    @Test
    public void c_withVibrationOffTheImpactDoesNotVibrate() throws Exception {
        // Polls up to 400 times 50 ms, 20 s, for planeMode 3 or more. No test here switches
        // vibration on, so vibraMillis must stay 0.
        for (int i = 0; i < 400 && Device.planeMode() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(Device.planeMode() >= 3);
        assertEquals(0L, DeviceControl.vibraMillis);
    }
}
