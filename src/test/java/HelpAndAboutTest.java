/*
 * Checks splitText's line ranges, then opens help (screen mode 22) four entries down and about
 * (mode 23) one entry lower. For those screens it checks paging, the version line, a scroll speed
 * change on fire, and the right soft key returning to action 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAndAboutTest {
    @Test
    public void textWrapsHelpScrollsItsPagesAndAboutScrollsTheCreditsWithTheVersion() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        // splitText returns start and length pairs: "abc" fits 120 as one line, (0, 3), while at
        // width 60 "aaaa bbbb cccc" breaks into (0, 4) and (5, 9).
        assertArrayEquals(new short[] {0, 3}, GameCanvas2.splitText("abc", 120));
        assertArrayEquals(new short[] {0, 4, 5, 9}, GameCanvas2.splitText("aaaa bbbb cccc", 60));
        // A $ forces a break and is itself skipped, so "one $two" gives (0, 4) and (5, 3).
        assertArrayEquals(new short[] {0, 4, 5, 3}, GameCanvas2.splitText("one $two", 120));
        for (int i = 0; i < 4; i++) {
            game.press(Driver.DOWN);
        }
        game.press(Driver.FIRE);
        assertEquals(22, game.canvas.screenMode);
        short pages = (Short) Driver.get(game.canvas, "pageCount");
        assertTrue("the help is longer than the screen", pages > 0);
        // One DOWN from the first page moves pageStart to the last page, pageCount minus one.
        game.press(Driver.DOWN);
        assertEquals(pages - 1, ((Short) Driver.get(game.canvas, "pageStart")).intValue());
        game.press(Driver.SOFT_RIGHT);
        assertEquals(1, ItemSelector.lastAction);
        game.press(Driver.DOWN);
        game.press(Driver.FIRE);
        assertEquals(23, game.canvas.screenMode);
        game.frames(2);
        // The second credits line carries the version attribute that Host puts in the descriptor.
        assertEquals("Version 1.0.0", game.canvas.scrollLines[1]);
        game.press(Driver.FIRE);
        assertEquals(2, ((Short) Driver.get(game.canvas, "scrollSpeedIdx")).intValue());
        game.press(Driver.SOFT_RIGHT);
        assertEquals(1, ItemSelector.lastAction);
    }
}
