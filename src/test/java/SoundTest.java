/*
 * Checks that the menu tune follows the sound setting and that loading one tune replaces the
 * other. The players array is read from the GameScene once. Later asserts see slots become null,
 * which shows the scene changes that same array in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theMusicFollowsTheSoundSettingAndTheLevel() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        GameScene sound = (GameScene) Driver.get(game.canvas, "soundPlayer");
        Player[] players = (Player[]) Driver.get(sound, "players");
        assertTrue(game.canvas.sound == sound);
        // The Driver path to the main menu answered No to the sound question, so the menu tune is
        // not playing yet.
        assertNotEquals("No leaves the menu tune silent", Player.STARTED, players[0].getState());
        game.canvas.runAction(9, false);
        assertEquals(Player.STARTED, players[0].getState());
        // Action 20 toggles sound: the first call stops the tune and the second starts it again.
        game.canvas.runAction(20, false);
        assertNotEquals(Player.STARTED, players[0].getState());
        game.canvas.runAction(20, false);
        assertEquals(Player.STARTED, players[0].getState());
        game.canvas.loadSound(1);
        game.canvas.playSound(1);
        // Loading and playing tune 1 leaves slot 0 empty, so only one tune is held at a time.
        assertNull(players[0]);
        assertEquals("the game tune", Player.STARTED, players[1].getState());
        game.canvas.unloadSound();
        assertNull(players[1]);
        game.canvas.loadSound(0);
        // destroy releases a tune loaded but never played, leaving slot 0 null.
        sound.destroy();
        assertNull(players[0]);
    }
}
