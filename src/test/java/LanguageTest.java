/*
 * Three DOWNs and fire open options (action 15), and fire opens the language list (action 14). The
 * second language is then picked. String 6 must read Spielen, byte 3 of record 0 must store 1, and
 * the menu must come back at action 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void aLanguageChosenInOptionsIsShownAndKeptInTheSaveRecord() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        for (int i = 0; i < 3; i++) {
            game.press(Driver.DOWN);
        }
        game.press(Driver.FIRE);
        assertEquals(15, ItemSelector.lastAction);
        game.press(Driver.FIRE);
        assertEquals(14, ItemSelector.lastAction);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals("Spielen", game.canvas.getString((short) 6));
        assertEquals(1, GameScreen.readRecord(0)[3]);
        assertEquals(1, ItemSelector.lastAction);
    }
}
