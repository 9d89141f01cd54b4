/*
 * Checks that every resource id the game uses can be read by the game's own loaders, and that
 * every world's maps load. Sheets load through SpriteBank, animations through the canvas with a
 * nonzero frame count, and pictures through GameScreen.loadImage. Each text bank must have string
 * 156, and each of its one-line strings, measured with the glyph sheet set, must fit in 128. The
 * second test loads 15 maps: a level for each of six worlds, plus a bonus stage and a cutscene for
 * worlds 0 to 2 only.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesTest {
    private static final int[] SHEETS = {1033, 1034, 1035, 1036, 1037, 1038, 2059, 2060, 2061, 2062, 2063, 2064, 2065,
        2066, 2067, 2068, 2069, 3075, 3076, 3077, 3078, 3079, 4101, 4102, 4103, 4104, 4105, 5123, 5124, 5125, 6145,
        8193, 9217, 9218, 10241, 10242, 10243, 11267, 11268, 11269, 11270, 12293, 12294, 12295, 12296, 12297, 12298,
        13313, 18432, 20480, 21505, 22529, 23554, 23555};
    private static final int[] ANIMATIONS = {1024, 1027, 1028, 1029, 2048, 2049, 2050, 2051, 2054, 2055, 2056, 3072,
        3073, 3074, 4096, 4097, 4098, 5120, 5121, 5122, 6144, 8192, 9216, 10240, 11264, 12288, 12289, 12290, 12291,
        12292, 13312, 21504, 22528, 23552, 23553};
    /** Texts drawn as one line: menu rows and titles, the level's overlays and the end of the game. */
    private static final short[] ONE_LINE = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23,
        24, 25, 27, 28, 29, 30, 31, 32, 33, 37, 44, 54, 113, 149, 150, 151, 152, 153, 154, 155, 156};

    @Test
    public void everyBankTheCodeLoadsIsReadByTheGamesOwnReaders() throws Exception {
        Driver game = new Driver();
        for (int id : SHEETS) {
            assertNotNull("sheet " + id, SpriteBank.load(id));
        }
        for (int id : ANIMATIONS) {
            game.canvas.loadSprite(id);
            // Slot 1 is reused for every animation; initSprite must run before getFrameCount can
            // report that animation's frames.
            game.canvas.initSprite(1, id, 0);
            assertTrue("animation " + id, game.canvas.getFrameCount(1) > 0);
        }
        // stringWidth measures with the current glyphs, so a sheet must be set before the width
        // checks.
        game.canvas.setGlyphs(SpriteBank.load(12296));
        // The six text banks 9223 to 9228 are loaded in turn; each one replaces the strings
        // getString returns.
        for (int id = 9223; id <= 9228; id++) {
            game.canvas.loadText(id);
            assertNotNull("strings " + id, game.canvas.getString(156));
            for (short line : ONE_LINE) {
                String text = game.canvas.getString(line);
                assertTrue(id + ": " + text, game.canvas.stringWidth(text) <= 128);
            }
        }
        for (int id : new int[] {21506, 22531, 23558, 24576, 27648, 27649}) {
            assertNotNull("picture " + id, GameScreen.loadImage(id));
        }
    }

    @Test
    public void everyWorldLoadsItsLevelItsBonusStageAndItsCutscene() throws Exception {
        Driver game = new Driver();
        game.toMainMenu();
        for (int world = 0; world < 6; world++) {
            for (int map = 0; map < 3; map++) {
                // The cutscene map exists only for worlds 0 to 2, so worlds 3 to 5 load just their
                // level and bonus stage.
                if (map == 2 && world > 2) {
                    continue;
                }
                PlatformGame.setLevel((byte) world);
                game.canvas.setState(6);
                PlatformGame level = GameCanvas2.platformGame;
                // The previous map's resources are released before the mode flags change and
                // loading starts again on the same PlatformGame.
                Driver.call(level, "releaseResources", new Class<?>[0]);
                set(level, "inBonusStage", map == 1);
                set(level, "inCutscene", map == 2);
                level.sceneIndex = world;
                game.canvas.startGameLoading(0);
                assertTrue("world " + world + " map " + map,
                        game.until(() -> !(Boolean) Driver.get(game.canvas, "loading"), 50));
                assertTrue(level.mapWidth > 0);
            }
        }
    }

    /**
     * Sets a non-public boolean field that PlatformGame declares, through reflection with the
     * access check turned off.
     */
    private static void set(Object target, String name, boolean value) throws Exception {
        java.lang.reflect.Field field = PlatformGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
