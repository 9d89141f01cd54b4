/*
 * Plays world 0 through a full ending: it kills each enemy in melee, collects every item still
 * flagged 1, reaches the exit, and steps through the results and tally. The 30-second bonus stage
 * and its record screen must follow before world 1. In world 1 it kills the shooter and collects
 * only kind 3 items, so others remain. World 2 must then begin with no bonus stage. Each wait is
 * bounded by Driver.until's frame limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void theExitLeadsThroughTheResultsAndTheBonusStageToTheNextWorld() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.canvas.runAction(7, false);
        game.toPlay();
        PlatformGame level = GameCanvas2.platformGame;
        Actor player = PlatformGame.actorSlots[0];
        for (Actor enemy : level.enemies) {
            player.x = enemy.x;
            // The player first stands on the enemy until it counts as on screen, then two units to
            // its left facing right for the attack.
            game.until(() -> enemy.onScreen, 50);
            player.x = (short) (enemy.x - 2);
            player.flipped = false;
            game.press(Driver.FIRE);
            assertTrue("the enemy dies and drops its item", game.until(() -> enemy.state >= 7, 100));
        }
        for (short[] item : level.itemTable) {
            // item[3] is 1 while the item lies in the level and 0 once collected; the player is
            // put 8 below the item's y to touch it.
            if (item[3] == 1) {
                player.x = item[1];
                player.y = (short) (item[2] + 8);
                assertTrue("every item is collected", game.until(() -> item[3] == 0, 50));
            }
        }
        player.x = level.exitX;
        player.y = level.exitY;
        assertTrue("level complete", game.until(() -> PlatformGame.state == 10, 20));
        game.press(Driver.FIRE);
        assertEquals("the results", 6, PlatformGame.state);
        // scoreIndex is private and read by reflection; the tally is pressed on only after it
        // reaches 4.
        assertTrue(game.until(() -> (Integer) Driver.get(PlatformGame.class, "scoreIndex") == 4, 100));
        game.press(Driver.FIRE);
        assertTrue("the tally runs to its end", game.until(() -> ItemSelector.lastAction == 12, 200));
        game.press(Driver.FIRE);
        game.toPlay();
        assertTrue("every item collected: the bonus stage", level.inBonusStage);
        assertEquals(64, PlatformGame.actorSlots[0].x);
        // At 100 ms per Driver frame, 310 frames are 31 s, just past the bonus stage's 30 s.
        game.frames(310);
        assertEquals("it ends after 30 s", 10, PlatformGame.state);
        game.press(Driver.FIRE);
        assertTrue("the level's new record", game.until(() -> game.canvas.screenMode == 24, 50));
        game.frames(2);
        game.press(Driver.FIRE);
        game.press(Driver.FIRE);
        game.toPlay();
        assertEquals("the next world", 1, PlatformGame.worldIndex);
        assertEquals("progress saved", 1, GameScreen.readRecord(0)[0]);
        player = PlatformGame.actorSlots[level.playerIndex];
        Actor shooter = level.enemies[1];
        player.x = (short) (shooter.x - 40);
        // Health 0 kills the shooter without a fight, so its item drops.
        shooter.health = 0;
        assertTrue("the shooter dies and drops its item", game.until(() -> shooter.state >= 7, 100));
        for (short[] item : level.itemTable) {
            // item[0] is the kind; only kind 3 is collected, so other kinds stay in the level.
            if (item[3] == 1 && item[0] == 3) {
                player.x = item[1];
                player.y = (short) (item[2] + 8);
                assertTrue("only the last kind is collected", game.until(() -> item[3] == 0, 50));
            }
        }
        player.x = level.exitX;
        player.y = level.exitY;
        assertTrue(game.until(() -> PlatformGame.state == 10, 20));
        game.press(Driver.FIRE);
        game.press(Driver.FIRE);
        game.press(Driver.FIRE);
        assertTrue(game.until(() -> PlatformGame.state == 14 && !game.canvas.sliding, 200));
        game.press(Driver.FIRE);
        game.toPlay();
        assertFalse("other kinds left: no bonus stage", level.inBonusStage);
        assertEquals(2, PlatformGame.worldIndex);
    }
}
