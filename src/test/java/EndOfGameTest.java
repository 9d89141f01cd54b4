/*
 * Continues from world 5, saved with 3 lives, and puts the player on the exit. Fire is pressed
 * through the results and tallies, and the left soft key through the scenes, until state 11 ends
 * the game. The saved level must then be reset to 0. Fire, plus record entry whenever screen mode
 * 24 shows, must lead back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndOfGameTest {
    @Test
    public void theLastWorldEndsTheGameWithItsScenesAndClearsTheSavedLevel() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        PlatformGame.setSavedLevel((byte) 5);
        PlatformGame.savedLives = 3;
        game.canvas.runAction(1, false);
        game.toPlay();
        assertEquals(5, PlatformGame.worldIndex);
        PlatformGame level = GameCanvas2.platformGame;
        // The player actor is read through playerIndex, as the level reports it.
        Actor player = PlatformGame.actorSlots[level.playerIndex];
        player.x = level.exitX;
        player.y = level.exitY;
        assertTrue("the game is complete", game.until(() -> {
            // States 10 and 6 and action 12 wait for fire; state 3 is passed with the left soft
            // key.
            if (PlatformGame.state == 10 || PlatformGame.state == 6 || ItemSelector.lastAction == 12) {
                game.press(Driver.FIRE);
            } else if (PlatformGame.state == 3) {
                game.press(Driver.SOFT_LEFT);
            }
            return PlatformGame.state == 11;
        }, 600));
        assertEquals(0, PlatformGame.getSavedLevel());
        game.press(Driver.FIRE);
        assertTrue("back to the menu", game.until(() -> {
            if (game.canvas.screenMode == 24) {
                game.press(Driver.FIRE);
            }
            return GameCanvas2.state == 5;
        }, 300));
    }
}
