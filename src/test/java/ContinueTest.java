/*
 * Stores world 4 with 2 lives and 5000 points through saveRecords, then picks the menu's first
 * entry twice. Play must resume in that world with that score and those lives, not as a
 * single-level run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueResumesTheSavedWorldWithItsScoreAndLives() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        PlatformGame.setSavedLevel((byte) 4);
        PlatformGame.savedLives = 2;
        PlatformGame.levelScores[4] = 5000;
        game.canvas.saveRecords(false, -1);
        game.press(Driver.FIRE);
        game.press(Driver.FIRE);
        game.toPlay();
        assertEquals(4, PlatformGame.worldIndex);
        assertEquals(5000, PlatformGame.score);
        assertEquals(2, PlatformGame.lives);
        assertEquals(false, GameCanvas2.singleLevelPlay);
    }
}
