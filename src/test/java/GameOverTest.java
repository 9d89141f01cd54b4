/*
 * Starts a game through action 7 with one life, 700 points and 10 energy. It places the player 40
 * left of the second enemy so that its shot ends the game in state 8. The record screen then takes
 * a name by keys. The canvas's private tables and stored record 1 are read to check the name and
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void theLastLifeLostEndsTheGameAndANewRecordTakesAName() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        game.canvas.runAction(7, false);
        game.toPlay();
        PlatformGame level = GameCanvas2.platformGame;
        PlatformGame.lives = 1;
        PlatformGame.score = 700;
        level.energy = 10;
        PlatformGame.actorSlots[0].x = (short) (level.enemies[1].x - 40);
        assertTrue("the last energy of the last life lost: game over", game.until(() -> PlatformGame.state == 8, 200));
        game.press(Driver.FIRE);
        assertTrue("a new record", game.until(() -> game.canvas.screenMode == 24, 100));
        game.frames(2);
        // From UP, RIGHT, UP, UP the test expects the name BCAA.
        game.press(Driver.UP);
        game.press(Driver.RIGHT);
        game.press(Driver.UP);
        game.press(Driver.UP);
        game.press(Driver.FIRE);
        byte[][] names = (byte[][]) Driver.get(game.canvas, "recordNames");
        assertEquals("BCAA", new String(names[0], 0, 4));
        assertEquals(700, ((int[][]) Driver.get(game.canvas, "recordValues"))[0][0]);
        game.press(Driver.FIRE);
        assertTrue("back to the menu", game.until(() -> GameCanvas2.state == 5, 100));
        byte[] table = GameScreen.readRecord(1);
        // The score sits big-endian in bytes 2 and 3 of the record: 700 is 2 × 256 + 188.
        assertEquals("the table is saved", 700, (table[2] & 255) << 8 | table[3] & 255);
    }
}
