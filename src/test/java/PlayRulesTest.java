import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayRulesTest {
    @Test
    public void wallsBlockAndPickupsScore() throws Exception {
        Driver game = new Driver();
        PlatformGame level = game.playLevel(0);
        Class<?>[] box = {int.class, int.class, int.class, int.class, int.class, int.class, int.class};
        assertFalse("the wall", (Boolean) Driver.call(level, "isBlocked", box, 20, 144, -6, -28, 12, 28, 0));
        assertTrue("open ground", (Boolean) Driver.call(level, "isBlocked", box, 100, 144, -6, -28, 12, 28, 0));
        assertFalse("the floor", (Boolean) Driver.call(level, "isBlocked", box, 100, 144, -6, -28, 12, 28, 3));
        PlatformGame.coins = 0;
        level.timeLeft = 10;
        level.enemyTable[0][0] = 23;
        Driver.call(level, "collectPickup", new Class<?>[] {int.class}, 0);
        assertEquals("full energy", 100, level.timeLeft);
        level.enemyTable[1][0] = 11;
        Driver.call(level, "collectPickup", new Class<?>[] {int.class}, 1);
        assertEquals(1500, PlatformGame.coins);
        assertEquals(0, level.enemyTable[1][3]);
        Driver.call(level, "addProgress", new Class<?>[] {int.class}, -2000);
        assertEquals("the score stays at zero", 0, PlatformGame.coins);
    }
}
