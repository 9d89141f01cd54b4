import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void thePlayerWalksJumpsCollectsAndUsesTheLevelsObjects() throws Exception {
        Driver game = new Driver();
        PlatformGame level = game.playLevel(0);
        Actor player = PlatformGame.actorSlots[0];
        short x = player.x;
        game.canvas.keyPressed(Driver.RIGHT);
        game.frames(10);
        game.canvas.keyReleased(Driver.RIGHT);
        assertTrue("walks right", player.x > x);
        short y = player.y;
        game.canvas.keyPressed(Driver.UP);
        game.frames(3);
        game.canvas.keyReleased(Driver.UP);
        assertTrue("jumps", player.y < y);
        game.frames(40);
        assertEquals("lands", y, player.y);
        Actor enemy = level.enemies[0];
        short enemyX = enemy.x;
        player.x = 150;
        game.frames(10);
        assertTrue("the enemy in view patrols", enemy.x != enemyX);
        player.x = x;
        game.frames(10);
        player.x = 88;
        game.frames(5);
        assertTrue("an item scores", PlatformGame.coins > 0);
        level.timeLeft = 50;
        player.x = 120;
        player.y = y;
        game.frames(5);
        assertEquals("a heart gives energy", 70, level.timeLeft);
        player.x = 200;
        game.press(Driver.FIRE);
        assertEquals("the lever opens the door", 1, level.doorTable[0][5]);
        assertTrue("and it opens", game.until(() -> level.doorTable[0][5] == 2, 200));
        game.frames(60);
        game.toPlay();
        player.x = 296;
        player.y = y;
        game.frames(10);
        assertEquals("the checkpoint is the new start", 296, level.spawnPos[0]);
        player.x = 328;
        game.press(Driver.FIRE);
        assertEquals("the trigger lets the rope down", 1, level.ladderTable[0][4]);
        assertTrue(game.until(() -> level.playerVisible, 300));
        player.x = 56;
        player.y = y;
        game.frames(10);
        game.press(Driver.FIRE);
        assertEquals("the teleporter opens", 2, level.triggerTable[2][3]);
        game.frames(10);
        game.press(Driver.FIRE);
        assertEquals("and takes the player to its pair", level.triggerTable[3][1] + 16, player.x);
        assertTrue(game.until(() -> level.playerVisible, 300));
        player.x = 232;
        player.y = (short) (y - 4);
        game.frames(3);
        assertTrue("the spring launches", player.y < y - 16);
        short platformX = level.platformPos[0][0];
        game.frames(10);
        assertTrue("the platform moves", level.platformPos[0][0] != platformX);
    }
}
