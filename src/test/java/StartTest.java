import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theGameThreadRunsIntoItsLoadingStages() throws Exception {
        assertNotNull("the MIDlet put its canvas on the display", Game.start());
        assertTrue("the first state hands on to the boot loading", Game.waitFor("counter", 10, 5000));
        assertTrue("the game thread is still running", (Game.intValue("drawFlags") & 1) == 1);
    }
}
