import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void firstStartGoesThroughLanguageSoundAndIntroToTheMainMenu() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        assertEquals(5, GameCanvas2.state);
        assertEquals(1, ItemSelector.lastAction);
        ItemSelector menu = (ItemSelector) Driver.get(game.canvas, "menu");
        assertEquals(0, menu.selected);
        game.press(Driver.DOWN);
        assertEquals(1, menu.selected);
        game.press(Driver.UP);
        game.press(Driver.UP);
        assertEquals("up from the top wraps to Exit", 6, menu.selected);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals("Play opens its sub-menu", 11, ItemSelector.lastAction);
        game.press(Driver.SOFT_RIGHT);
        assertEquals(1, ItemSelector.lastAction);
    }
}
