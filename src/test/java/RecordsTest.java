import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void savedProgressAndScoreTablesAreReadBackFromTheRecordStore() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        PlatformGame.setSavedLevel((byte) 2);
        PlatformGame.maxLevel = 4;
        PlatformGame.savedLives = 1;
        game.canvas.saveRecords(false, -1);
        int[][] values = (int[][]) Driver.get(game.canvas, "recordValues");
        byte[][] names = (byte[][]) Driver.get(game.canvas, "recordNames");
        values[3] = new int[] {900, 800, 700};
        names[3] = "ABCDEFGHIJKL".getBytes();
        PlatformGame.levelScores[2] = 1234;
        game.canvas.saveRecords(true, 2);
        PlatformGame.setSavedLevel((byte) 0);
        PlatformGame.maxLevel = 0;
        PlatformGame.savedLives = 0;
        values[3] = new int[3];
        names[3] = new byte[12];
        PlatformGame.levelScores[2] = 0;
        Driver.call(game.canvas, "loadRecords", new Class<?>[] {boolean.class, int.class}, false, -1);
        Driver.call(game.canvas, "loadRecords", new Class<?>[] {boolean.class, int.class}, true, 3);
        assertEquals(2, PlatformGame.getSavedLevel());
        assertEquals(4, PlatformGame.maxLevel);
        assertEquals(1, PlatformGame.savedLives);
        assertArrayEquals(new int[] {900, 800, 700}, values[3]);
        assertArrayEquals("ABCDEFGHIJKL".getBytes(), names[3]);
        assertEquals(1234, PlatformGame.levelScores[2]);
    }
}
