/*
 * Plays world 0 alone through one run of combat. A melee attack kills the first enemy, and a shot
 * from the second enemy takes the last energy and a life. The player then respawns at the level's
 * spawn, picks up ammo, switches to the gun and shoots that second enemy. Lives, energy and
 * positions are written straight into the static and level state to force each case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {
    @Test
    public void attacksAndShotsKillEnemiesAndTheLastEnergyLostCostsALife() throws Exception {
        Driver game = new Driver();
        PlatformGame level = game.playLevel(0);
        Actor player = PlatformGame.actorSlots[0];
        Actor enemy = level.enemies[0];
        // Two units left of the enemy and facing right puts it within the attack's reach.
        player.x = (short) (enemy.x - 2);
        player.flipped = false;
        game.press(Driver.FIRE);
        assertTrue("the enemy dies", game.until(() -> enemy.health <= 0 && enemy.state >= 7, 100));
        Actor shooter = level.enemies[1];
        // With 3 lives and energy 10, the shooter's shot is expected to empty the energy and reach
        // state 13, leaving 2 lives after the respawn.
        PlatformGame.lives = 3;
        level.energy = 10;
        player.x = (short) (shooter.x - 40);
        assertTrue("its shot takes the last energy and a life", game.until(() -> PlatformGame.state == 13, 200));
        game.toPlay();
        assertEquals(2, PlatformGame.lives);
        assertEquals(level.spawnPos[0], player.x);
        game.canvas.keyPressed(Driver.RIGHT);
        game.until(() -> level.ammo > 0, 100);
        game.canvas.keyReleased(Driver.RIGHT);
        assertEquals("the ammo item fills the gun", 20, level.ammo);
        game.press('0');
        assertEquals("the gun", 1, level.weapon);
        player.x = (short) (shooter.x - 60);
        player.flipped = false;
        game.until(() -> shooter.onScreen, 50);
        game.press(Driver.FIRE);
        // Each shot costs one round, so the full 20 becomes 19.
        assertEquals("a shot uses ammo", 19, level.ammo);
        assertTrue("and kills the walking shooter", game.until(() -> shooter.health <= 0, 50));
    }
}
