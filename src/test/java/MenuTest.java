import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void firstStartGoesThroughLanguageSoundAndIntroToTheMainMenu() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        assertEquals(5, GameCanvas2.state);
        assertEquals(1, ItemSelector.lastAction);
        assertEquals("Play", game.canvas.getString((short) 6));
    }
}
