/*
 * Seeds the record store before the game starts and checks that the game reads it, then that
 * saving writes the same bytes back. Record 0 holds four progress bytes. Record 4 is built with
 * DataOutputStream as three big-endian ints (900, 800, 700), twelve name bytes and one more int
 * (1234), 28 bytes in all. After loading, those values appear in recordValues[3], recordNames[3]
 * and levelScores[2].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void theGameStartsFromItsRecordsAndSavesThemInTheSameLayout() throws Exception {
        // The host must be running before writeRecordStore, and the Driver is created afterwards
        // so that start-up loads the seeded records.
        Host.start();
        byte[] progress = {2, 4, 1, 1};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream levelTable = new DataOutputStream(bytes);
        for (int score : new int[] {900, 800, 700}) {
            levelTable.writeInt(score);
        }
        levelTable.writeBytes("ABCDEFGHIJKL");
        levelTable.writeInt(1234);
        GameScreen.writeRecordStore(0, progress);
        GameScreen.writeRecordStore(4, bytes.toByteArray());
        Driver game = new Driver();
        // Three frames give the start-up code time to read the records.
        game.frames(3);
        assertEquals("saved level", 2, PlatformGame.getSavedLevel());
        assertEquals("unlocked levels", 4, PlatformGame.maxLevel);
        assertEquals("lives", 1, PlatformGame.savedLives);
        // The seeded progress also selects the German text bank, so string 6 comes back as the
        // German word for Play.
        assertEquals("the language", "Spielen", game.canvas.getString((short) 6));
        assertArrayEquals(new int[] {900, 800, 700}, ((int[][]) Driver.get(game.canvas, "recordValues"))[3]);
        assertArrayEquals("ABCDEFGHIJKL".getBytes(), ((byte[][]) Driver.get(game.canvas, "recordNames"))[3]);
        assertEquals(1234, PlatformGame.levelScores[2]);
        game.canvas.saveRecords(false, -1);
        // Both save paths run before the comparison, so records 0 and 4 must match the seeded
        // bytes exactly, showing that save and load agree on the layout.
        game.canvas.saveRecords(true, 2);
        assertArrayEquals(progress, GameScreen.readRecord(0));
        assertArrayEquals(bytes.toByteArray(), GameScreen.readRecord(4));
        game.canvas.saveRecords(true, -1);
        // Record 1 holds five score-and-name entries in 40 bytes, so each entry takes 8 bytes.
        assertEquals("five scores and names", 40, GameScreen.readRecord(1).length);
    }
}
