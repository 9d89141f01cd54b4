/*
 * Starts a new game from the menu, then walks it through the first scene and the cutscene script
 * into the level. It then starts worlds 1 and 2 through menu actions and plays each of their
 * scripts. toCutscene skips scenes with the left soft key until state 4 begins. playScript
 * dismisses every speech bubble with fire and checks where each bubble sits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {
    @Test
    public void newGamePlaysTheScenesAndTheCutsceneScriptToTheLevel() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.press(Driver.FIRE);
        game.press(Driver.FIRE);
        assertTrue("the first scene", game.until(() -> PlatformGame.state == 3, 200));
        toCutscene(game);
        assertNotNull(PlatformGame.activeScript);
        Actor hero = PlatformGame.actorSlots[0];
        // The hero's x before the script; a larger x afterwards shows a move command ran.
        short startX = hero.x;
        playScript(game);
        assertTrue("the hero walked", hero.x > startX);
        assertTrue("the level starts", game.until(() -> {
            if (PlatformGame.state == 1) {
                game.press(Driver.FIRE);
            }
            return PlatformGame.state == 5;
        }, 300));
        assertEquals(0, PlatformGame.worldIndex);
        for (int world = 1; world <= 2; world++) {
            // Runs action 18 and waits for menu state 5 with no slide running, so that action 100
            // plus the world number starts that world from the menu.
            game.canvas.runAction(18, false);
            game.until(() -> GameCanvas2.state == 5 && !game.canvas.sliding, 100);
            game.canvas.runAction(100 + world, false);
            toCutscene(game);
            playScript(game);
        }
    }

    /**
     * Presses the left soft key whenever state 3 shows and waits up to 600 frames for state 4, the
     * cutscene.
     */
    private static void toCutscene(Driver game) throws Exception {
        assertTrue("the cutscene", game.until(() -> {
            if (PlatformGame.state == 3) {
                game.press(Driver.SOFT_LEFT);
            }
            return PlatformGame.state == 4;
        }, 600));
    }

    /** Runs the script to its end; each speaker stands where the whole bubble fits on the screen. */
    private static void playScript(Driver game) throws Exception {
        assertTrue("the script runs to its end", game.until(() -> {
            if (game.canvas.textShown) {
                int x = GameCanvas2.textBoxX;
                // The two accepted x bands, 30 to 48 and 76 to 94, are where the test takes a
                // whole bubble to fit on the 128-pixel-wide screen.
                assertTrue("a bubble at " + x, x >= 30 && x <= 48 || x >= 76 && x <= 94);
                game.press(Driver.FIRE);
            }
            return PlatformGame.state != 4;
        }, 2000));
    }
}
