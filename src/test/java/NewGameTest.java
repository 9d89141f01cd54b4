/*
 * Checks that starting a new game over saved progress first asks for confirmation. Accepting
 * resets both the in-memory saved level and record 0 to zero and starts world 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameOverASaveAsksFirstAndStartsWorldOne() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        PlatformGame.setSavedLevel((byte) 3);
        // Writes the save to the record store so the menu sees progress to lose and the later
        // reset can be read back from record 0.
        game.canvas.saveRecords(false, -1);
        game.press(Driver.FIRE);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals("progress will be lost?", 2, ItemSelector.lastAction);
        game.press(Driver.UP);
        game.press(Driver.FIRE);
        // The game needs frames to load, so Driver.until polls until PlatformGame.state reaches 3,
        // giving up after 100 tries.
        assertTrue(game.until(() -> PlatformGame.state == 3, 100));
        assertEquals(0, PlatformGame.worldIndex);
        assertEquals(0, PlatformGame.getSavedLevel());
        assertEquals(0, GameScreen.readRecord(0)[0]);
    }
}
