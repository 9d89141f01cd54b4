/*
 * Drives the main menu through Driver and then builds menus directly to check how rows are laid
 * out and how the cursor moves. A fresh Driver is walked to the main menu (state 5, lastAction 1)
 * and checked with key presses. New ItemSelector instances opened with different row arguments
 * then show hidden rows, disabled rows and a title row that the cursor skips.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void firstStartGoesThroughLanguageSoundAndIntroToTheMainMenuWhoseRowsFollowTheRules() throws Exception {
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
        // Starting at row 0, DOWN goes to 1 and UP back to 0, so the second UP wraps to the last
        // row, 6.
        assertEquals("up from the top wraps to Exit", 6, menu.selected);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals("Play opens its sub-menu", 11, ItemSelector.lastAction);
        game.press(Driver.SOFT_RIGHT);
        assertEquals(1, ItemSelector.lastAction);
        // A fresh selector on the same canvas lets open() be called with hand-picked arguments,
        // without going through menu actions.
        menu = new ItemSelector(game.canvas);
        menu.open(1, new int[] {21, -1}, -1);
        assertEquals("the demo row hidden", 6 * 4, ((byte[]) Driver.get(menu, "entries")).length);
        // From row 1, handleKey(1) moves down. It lands on 3, so row 2 is skipped when high scores
        // are disabled.
        menu.open(1, new int[] {-1, -1}, 2);
        menu.selected = 1;
        menu.handleKey(1);
        assertEquals("high scores disabled", 3, menu.selected);
        menu.open(3, null, -1);
        assertEquals("Yes preselected", 1, menu.selected);
        // handleKey(0) moves up and handleKey(1) moves down, as the wraps from 1 to 2 and from 2
        // to 1 show.
        menu.handleKey(0);
        assertEquals("the title is skipped, up wraps to No", 2, menu.selected);
        menu.handleKey(1);
        assertEquals("down wraps past the title to Yes", 1, menu.selected);
    }
}
