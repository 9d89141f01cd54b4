import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuRulesTest {
    @Test
    public void menusHideRowsSkipDisabledOnesAndWrap() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        ItemSelector menu = new ItemSelector(game.canvas);
        menu.open(1, new int[] {21, -1}, -1);
        assertEquals("the demo row hidden", 6 * 4, ((byte[]) Driver.get(menu, "entries")).length);
        menu.open(1, new int[] {-1, -1}, 2);
        menu.selected = 1;
        menu.handleKey(1);
        assertEquals("high scores disabled", 3, menu.selected);
        menu.open(3, null, -1);
        assertEquals("Yes preselected", 1, menu.selected);
        menu.handleKey(0);
        assertEquals("the title is skipped, up wraps to No", 2, menu.selected);
        menu.handleKey(1);
        assertEquals("down wraps past the title to Yes", 1, menu.selected);
    }
}
