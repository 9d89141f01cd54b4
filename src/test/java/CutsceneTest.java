import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        assertTrue("world 0's cutscene", game.until(() -> {
            if (PlatformGame.state == 3) {
                game.press(Driver.SOFT_LEFT);
            }
            return PlatformGame.state == 4;
        }, 600));
        assertNotNull(PlatformGame.activeScript);
        Actor hero = PlatformGame.actorSlots[0];
        short startX = hero.x;
        assertTrue("the script runs to its end", game.until(() -> {
            if (game.canvas.transitioning) {
                game.press(Driver.FIRE);
            }
            return PlatformGame.state != 4;
        }, 2000));
        assertTrue("the hero walked", hero.x > startX);
        assertTrue("the level starts", game.until(() -> {
            if (PlatformGame.state == 1) {
                game.press(Driver.FIRE);
            }
            return PlatformGame.state == 5;
        }, 300));
        assertEquals(0, PlatformGame.worldIndex);
    }
}
