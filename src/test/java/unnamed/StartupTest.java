package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game2.HG;

import org.junit.Test;

public class StartupTest extends GameHarness {
    @Test
    public void splashGivesWayToSoundQuestionThenNoLeadsToMainMenu() throws Exception {
        assertEquals(39, table());
        press(DOWN, FIRE);
        assertTrue(waitForTable(38));
        assertEquals(1, HG.getSaveByte(0));
        assertEquals(0, HG.getSaveByte(2));
    }
}
