/*
 * Two DOWNs and fire open the score screen (mode 24) on the overall table, whose labels 3 and 4
 * default to HERO and 40. RIGHT turns to the first level's table, with 2000 in label 4. The right
 * soft key leaves to action 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void theOverallTableThenOnePerLevelWithTheDefaults() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.press(Driver.DOWN);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals(24, game.canvas.screenMode);
        assertEquals("Best scores", GameCanvas2.menuLabels[0]);
        assertEquals("HERO", GameCanvas2.menuLabels[3]);
        assertEquals("40", GameCanvas2.menuLabels[4]);
        game.press(Driver.RIGHT);
        assertEquals("Green Hills", GameCanvas2.menuLabels[0]);
        assertEquals("2000", GameCanvas2.menuLabels[4]);
        game.press(Driver.SOFT_RIGHT);
        assertEquals(1, ItemSelector.lastAction);
    }
}
