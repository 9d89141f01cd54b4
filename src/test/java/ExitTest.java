/*
 * One UP from the menu's first entry and fire give action 5, the exit question. UP and fire there
 * must set the canvas's private exiting flag within 50 frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenTheMidletQuits() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.press(Driver.UP);
        game.press(Driver.FIRE);
        assertEquals(5, ItemSelector.lastAction);
        game.press(Driver.UP);
        game.press(Driver.FIRE);
        assertTrue(game.until(() -> (Boolean) Driver.get(game.canvas, "exiting"), 50));
    }
}
