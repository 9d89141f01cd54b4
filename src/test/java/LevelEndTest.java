import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void theExitLeadsThroughTheResultsAndTheBonusStageToTheNextWorld() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.canvas.setKeyState(7, false);
        game.toPlay();
        PlatformGame level = GameCanvas2.platformGame;
        for (int i = 0; i < PlatformGame.pickupTargets.length; i++) {
            PlatformGame.pickupCounts[i] = PlatformGame.pickupTargets[i];
        }
        Actor player = PlatformGame.actorSlots[0];
        player.x = level.exitX;
        player.y = level.exitY;
        assertTrue("level complete", game.until(() -> PlatformGame.state == 10, 20));
        game.press(Driver.FIRE);
        assertEquals("the results", 6, PlatformGame.state);
        assertTrue(game.until(() -> (Integer) Driver.get(PlatformGame.class, "scoreIndex") == 4, 100));
        game.press(Driver.FIRE);
        assertTrue("the tally runs to its end", game.until(() -> ItemSelector.lastAction == 12, 200));
        game.press(Driver.FIRE);
        game.toPlay();
        assertTrue("every item collected: the bonus stage", level.inBossFight);
        assertEquals(64, PlatformGame.actorSlots[0].x);
        game.frames(310);
        assertEquals("it ends after 30 s", 10, PlatformGame.state);
        game.press(Driver.FIRE);
        game.toPlay();
        assertEquals("the next world", 1, PlatformGame.worldIndex);
        assertEquals("progress saved", 1, GameScreen.readRecord(0)[0]);
    }
}
