/*
 * Plays worlds 2 and 3, where the player in actor slot 3 moves forward without input. Holding UP
 * for four frames must move the player right and up, with ghostX ahead of the player. Each pass
 * then quits through the pause menu back to the main menu before the next world starts.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RiderAndFlyerTest {
    @Test
    public void theRiderRunsAndJumpsAndTheFlyerRisesWithTheGhostAhead() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        // Both worlds must be unlocked before runAction can start them.
        PlatformGame.maxLevel = 3;
        for (int world = 2; world <= 3; world++) {
            // Action 102 starts world 2 and action 103 starts world 3.
            game.canvas.runAction(100 + world, false);
            game.toPlay();
            PlatformGame level = GameCanvas2.platformGame;
            Actor player = PlatformGame.actorSlots[3];
            // Position is saved before UP is held, so the comparisons measure only those four
            // frames.
            short x = player.x;
            short y = player.y;
            game.canvas.keyPressed(Driver.UP);
            game.frames(4);
            game.canvas.keyReleased(Driver.UP);
            assertTrue("world " + world + " runs on by itself", player.x > x);
            assertTrue("world " + world + " up lifts the player", player.y < y);
            assertTrue("world " + world + " the ghost is ahead", level.ghostX > player.x);
            game.press(Driver.SOFT_RIGHT);
            for (int i = 0; i < 3; i++) {
                game.press(Driver.DOWN);
            }
            game.press(Driver.FIRE);
            game.press(Driver.UP);
            game.press(Driver.FIRE);
            // Waiting for the menu to stop sliding lets the next pass start from a settled main
            // menu. The result is not asserted.
            game.until(() -> GameCanvas2.state == 5 && !game.canvas.sliding, 100);
        }
    }
}
