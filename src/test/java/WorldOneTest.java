/*
 * Plays world 1, which starts with character 0 or 1. After one entry of the trigger table is
 * cleared, the player is moved to x 150 and five frames run. FIRE must then pass control to the
 * other character, 1 - first: 0 becomes 1 and 1 becomes 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldOneTest {
    @Test
    public void theSwapBlockHandsPlayOverToTheOtherCharacter() throws Exception {
        Driver game = new Driver();
        PlatformGame level = game.playLevel(1);
        byte first = level.playerIndex;
        assertTrue("one of the two characters", first == 0 || first == 1);
        level.triggerTable[4][3] = 0;
        Actor player = PlatformGame.actorSlots[first];
        player.x = 150;
        game.frames(5);
        game.press(Driver.FIRE);
        assertEquals("the other character plays", 1 - first, level.playerIndex);
    }
}
