/*
 * Walks the in-level pause menu through resume, restart and quit-to-menu, and checks that hiding
 * the window opens the same menu. The rows are reached by pressing DOWN from the top: none for
 * resume, one for restart (lastAction 9), three for leaving (lastAction 10). UP then FIRE confirms
 * the choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseMenuResumesRestartsAndLeavesTheLevel() throws Exception {
        Driver game = new Driver();
        game.playLevel(0);
        game.press(Driver.SOFT_RIGHT);
        assertEquals(7, ItemSelector.lastAction);
        game.press(Driver.FIRE);
        assertFalse("resumed", (Boolean) Driver.get(game.canvas, "overlayActive"));
        // onAppState(1) stands for the window being hidden; it must reopen the pause menu
        // (lastAction 7) with the overlay active.
        game.canvas.onAppState(1);
        assertEquals("hiding the window pauses", 7, ItemSelector.lastAction);
        assertTrue((Boolean) Driver.get(game.canvas, "overlayActive"));
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals(9, ItemSelector.lastAction);
        // A nonzero score makes the restart observable: confirming must put it back to 0.
        PlatformGame.score = 500;
        game.press(Driver.UP);
        game.press(Driver.FIRE);
        assertEquals("the level restarts", 0, PlatformGame.score);
        game.toPlay();
        game.press(Driver.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            game.press(Driver.DOWN);
        }
        game.press(Driver.FIRE);
        assertEquals(10, ItemSelector.lastAction);
        game.press(Driver.UP);
        game.press(Driver.FIRE);
        // Leaving takes several frames, so the test polls until the main menu is back (state 5,
        // lastAction 1).
        assertTrue(game.until(() -> GameCanvas2.state == 5 && ItemSelector.lastAction == 1, 100));
    }
}
