import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    private static Driver game;

    @BeforeClass
    public static void start() throws Exception {
        game = new Driver();
        game.toMainMenu();
    }

    @Test
    public void textWrapsAtTheWidthAndBreaksAtDollar() {
        assertArrayEquals(new short[] {0, 3}, GameCanvas2.splitText("abc", 120));
        assertArrayEquals(new short[] {0, 4, 5, 9}, GameCanvas2.splitText("aaaa bbbb cccc", 60));
        assertArrayEquals(new short[] {0, 4, 5, 3}, GameCanvas2.splitText("one $two", 120));
    }

    @Test
    public void menusHideRowsSkipDisabledOnesAndWrap() throws Exception {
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

    @Test
    public void recordsHaveTheirLayouts() throws Exception {
        PlatformGame.setSavedLevel((byte) 2);
        PlatformGame.maxLevel = 3;
        PlatformGame.savedLives = 1;
        game.canvas.saveRecords(false, -1);
        assertArrayEquals(new byte[] {2, 3, 1, 0}, GameScreen.readRecord(0));
        game.canvas.saveRecords(true, -1);
        assertEquals("five scores and names", 40, GameScreen.readRecord(1).length);
        game.canvas.saveRecords(true, 0);
        assertEquals("three scores, names and the level's start score", 28, GameScreen.readRecord(2).length);
    }

    @Test
    public void wallsBlockAndPickupsScore() throws Exception {
        game.canvas.setKeyState(100, false);
        game.toPlay();
        PlatformGame level = GameCanvas2.platformGame;
        Class<?>[] box = {int.class, int.class, int.class, int.class, int.class, int.class, int.class};
        assertFalse("the wall", (Boolean) Driver.call(level, "isBlocked", box, 20, 144, -6, -28, 12, 28, 0));
        assertTrue("open ground", (Boolean) Driver.call(level, "isBlocked", box, 100, 144, -6, -28, 12, 28, 0));
        assertFalse("the floor", (Boolean) Driver.call(level, "isBlocked", box, 100, 144, -6, -28, 12, 28, 3));
        PlatformGame.coins = 0;
        level.timeLeft = 10;
        level.enemyTable[0][0] = 23;
        Driver.call(level, "collectPickup", new Class<?>[] {int.class}, 0);
        assertEquals("full energy", 100, level.timeLeft);
        level.enemyTable[1][0] = 11;
        Driver.call(level, "collectPickup", new Class<?>[] {int.class}, 1);
        assertEquals(1500, PlatformGame.coins);
        assertEquals(0, level.enemyTable[1][3]);
        Driver.call(level, "addProgress", new Class<?>[] {int.class}, -2000);
        assertEquals("the score stays at zero", 0, PlatformGame.coins);
    }
}
