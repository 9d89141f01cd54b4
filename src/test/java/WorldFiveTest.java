/*
 * Plays world 5, where control starts on character 2. Pulling the lever at x 136 opens the cell,
 * making doorTable[0][5] equal to 1, and passes control to character 0. After his speech is
 * dismissed, he walks to 216 and uses the teleporter, which puts him 16 to the right of
 * triggerTable[3][1]. Holding RIGHT then reaches the exit (state 10).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldFiveTest {
    @Test
    public void theLeverFreesTheHeroWhoTakesTheTeleporterToTheExit() throws Exception {
        Driver game = new Driver();
        PlatformGame level = game.playLevel(5);
        assertEquals("the third character starts", 2, level.playerIndex);
        walkRightTo(game, level, 136);
        game.press(Driver.FIRE);
        assertEquals("the lever opens the cell", 1, level.doorTable[0][5]);
        assertEquals("and hands control to the hero", 0, level.playerIndex);
        assertTrue("who speaks when he comes into view", game.until(() -> game.canvas.textShown, 100));
        game.press(Driver.FIRE);
        walkRightTo(game, level, 216);
        game.press(Driver.FIRE);
        // Ten frames pass between the two FIRE presses before the position is compared.
        game.frames(10);
        game.press(Driver.FIRE);
        assertEquals("the teleporter takes him to its pair", level.triggerTable[3][1] + 16, PlatformGame.actorSlots[0].x);
        game.canvas.keyPressed(Driver.RIGHT);
        assertTrue("he reaches the exit", game.until(() -> PlatformGame.state == 10, 300));
    }

    /**
     * Holds RIGHT until the current player's x reaches the target, within 200 tries, then releases
     * and runs three more frames. The wait's result is not checked; the following asserts show
     * whether the walk arrived.
     */
    private static void walkRightTo(Driver game, PlatformGame level, int x) throws Exception {
        game.canvas.keyPressed(Driver.RIGHT);
        game.until(() -> PlatformGame.actorSlots[level.playerIndex].x >= x, 200);
        game.canvas.keyReleased(Driver.RIGHT);
        game.frames(3);
    }
}
