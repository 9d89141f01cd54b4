import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundFollowsTheSoundQuestionAndTheToggle() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        GameScene sound = (GameScene) Driver.get(game.canvas, "soundPlayer");
        assertTrue(game.canvas.stage == sound);
        assertFalse(sound.isEnabled());
        game.canvas.setKeyState(20, false);
        assertTrue(game.canvas.soundOn);
        assertTrue(sound.isEnabled());
        game.canvas.setKeyState(20, false);
        assertFalse(sound.isEnabled());
    }
}
