/*
 * Checks the main menu's two key codes: the seven keys ending in 1 raise maxLevel to the last
 * level index, levelCount minus one, and the same keys ending in 3 set the invulnerable flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void theCodeThenOneUnlocksAllLevelsAndThreeMakesInvulnerable() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        for (int key : new int[] {'*', '1', '1', '1', '9', '1', '1'}) {
            game.press(key);
        }
        assertEquals(PlatformGame.levelCount - 1, PlatformGame.maxLevel);
        for (int key : new int[] {'*', '1', '1', '1', '9', '1', '3'}) {
            game.press(key);
        }
        assertTrue(PlatformGame.invulnerable);
    }
}
