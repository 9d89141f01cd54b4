/*
 * Opens the save menu (state 7) from the second row of the main menu and takes both exits. The
 * second row confirms and, after some frames, returns to the main menu. The first row leaves
 * isConfirmed false and passes a URL to Host.requestedUrl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveMenuTest {
    @Test
    public void theSaveMenuReturnsToTheMenuOrHandsTheAddressToTheHostAndQuits() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals(7, GameCanvas2.state);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertTrue(SaveMenu.isConfirmed());
        // The return to the menu takes several frames, so it is polled for up to 100 tries.
        assertTrue(game.until(() -> GameCanvas2.state == 5 && ItemSelector.lastAction == 1, 100));
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals(7, GameCanvas2.state);
        game.press(Driver.FIRE);
        assertFalse(SaveMenu.isConfirmed());
        assertEquals("http://localhost/full-game", Host.requestedUrl);
    }
}
