/*
 * Checks that level select lists only the unlocked levels and that a level picked there is played
 * alone, then goes back to the main menu. With maxLevel 1, the list has a title and two levels:
 * three entries of 4 bytes each. The second row starts world 1 with singleLevelPlay set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectLevelTest {
    @Test
    public void onlyUnlockedLevelsAreOfferedAndOneIsPlayedAlone() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        PlatformGame.maxLevel = 1;
        game.press(Driver.FIRE);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals(4, ItemSelector.lastAction);
        ItemSelector menu = (ItemSelector) Driver.get(game.canvas, "menu");
        assertEquals("title and two levels", 3 * 4, ((byte[]) Driver.get(menu, "entries")).length);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        game.toPlay();
        assertTrue(GameCanvas2.singleLevelPlay);
        assertEquals(1, PlatformGame.worldIndex);
        PlatformGame level = GameCanvas2.platformGame;
        Actor player = PlatformGame.actorSlots[level.playerIndex];
        // Putting the player on the exit coordinates ends the level without walking it; state 10
        // must follow within 20 tries.
        player.x = level.exitX;
        player.y = level.exitY;
        assertTrue("level complete", game.until(() -> PlatformGame.state == 10, 20));
        // Each poll presses FIRE whenever state 10 or 6, or screenMode 24 with state 9, is waiting
        // for input. It stops once the canvas is back at state 5, within 300 tries.
        assertTrue("back to the main menu", game.until(() -> {
            if (PlatformGame.state == 10 || PlatformGame.state == 6) {
                game.press(Driver.FIRE);
            }
            if (game.canvas.screenMode == 24 && PlatformGame.state == 9) {
                game.press(Driver.FIRE);
            }
            return GameCanvas2.state == 5;
        }, 300));
    }
}
