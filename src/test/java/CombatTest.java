import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {
    @Test
    public void attacksKillEnemiesShotsUseAmmoAndALostLifeRespawns() throws Exception {
        Driver game = new Driver();
        PlatformGame level = game.playLevel(0);
        Actor player = PlatformGame.actorSlots[0];
        Actor enemy = level.enemies[0];
        player.x = (short) (enemy.x - 2);
        player.flipped = false;
        game.press(Driver.FIRE);
        assertTrue("the enemy dies", game.until(() -> enemy.health <= 0 && enemy.state >= 7, 100));
        player.x = 136;
        game.frames(10);
        assertEquals("the ammo item fills the gun", 20, level.ammo);
        game.press('0');
        assertEquals("the gun", 1, level.doorMode);
        game.frames(20);
        game.press(Driver.FIRE);
        assertEquals("a shot uses ammo", 19, level.ammo);
        PlatformGame.lives = 3;
        player.x = 300;
        Driver.call(level, "respawnPlayer", new Class<?>[0]);
        assertEquals("life lost", 13, PlatformGame.state);
        game.toPlay();
        assertEquals(2, PlatformGame.lives);
        assertEquals(level.spawnPos[0], player.x);
    }
}
