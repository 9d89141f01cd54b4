/*
 * Builds every resource bank file from text files in a data directory and writes them to an output
 * directory. main runs the generators in a fixed order, and each one stores byte chunks through
 * put under an id whose upper bits pick the bank and whose low ten bits pick the slot. Sprite
 * sheets are only queued at first. After all plain chunks exist, writeSheet turns each queued
 * sheet into a frame table and appends its PNG, reusing identical pictures through the images map.
 * Each bank is then written as a header of chunk sizes followed by the chunks. readFont has to run
 * before any drawing of text.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource banks /RP1 ... /RP27 from the plain data files
 * in src/data: the string tables, the bitmap font, the level maps and the cutscene scripts.
 * Every other picture is a plain placeholder block of its frame's size.
 * Run by the Maven build: java src/build/BankGenerator.java src/data target/classes
 */
public final class BankGenerator {
    /**
     * Chunk lists keyed by bank number (id >> 10); the TreeMap writes banks in ascending order,
     * and a list index is the slot (id & 1023).
     */
    private static final Map<Integer, List<byte[]>> banks = new TreeMap<>();
    /**
     * Queued sheets as {Integer id, BufferedImage image, int[][] frames}; nothing reaches banks
     * until main's final loops call writeSheet.
     */
    private static final List<Object[]> sheets = new ArrayList<>();
    /**
     * Maps bank number plus PNG bytes to the id of the chunk that already holds that picture, so
     * sheets in one bank with byte-identical images share one image chunk.
     */
    private static final Map<String, Integer> images = new HashMap<>();
    private static File dataDir;
    /**
     * Glyph rows indexed by character code 0..255; each entry is 10 row bytes with the leftmost
     * pixel in bit 0x80, and null where the font file has no glyph.
     */
    private static int[][] glyphs = new int[256][];

    public static void main(String[] args) throws IOException {
        dataDir = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Must come first: fonts, menuArt and hud all draw through text(), which reads glyphs and
        // fails on a character whose entry is still null.
        readFont();
        strings();
        fonts();
        menuArt();
        characters();
        enemies();
        objects();
        tiles();
        scenes();
        levels();
        actorProps();
        // Two 256-byte all-zero chunks in bank 11, slots 1 and 2 (11265 = 11 * 1024 + 1).
        put(11265, new byte[256]);
        put(11266, new byte[256]);
        scripts();
        put(9222, midi(new int[] {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65}));
        put(9221, midi(new int[] {57, 60, 64, 60, 55, 59, 62, 59, 53, 57, 60, 57, 55, 59, 62, 67}));
        // Reserves every sheet's slot before any image is appended; writeSheet adds pictures at
        // chunks.size(), so without this an image could land in a slot that a later sheet's put
        // would then overwrite.
        for (Object[] sheet : sheets) {
            put((Integer) sheet[0], new byte[0]);
        }
        for (Object[] sheet : sheets) {
            writeSheet(sheet);
        }
        // Bank layout: byte 1, short chunk count, one int size per chunk, one zero byte per chunk,
        // int total size, then the chunks in slot order; two chunks of 3 and 5 bytes give 1 + 2 +
        // 8 + 2 + 4 + 8 = 25 bytes.
        for (Map.Entry<Integer, List<byte[]>> bank : banks.entrySet()) {
            List<byte[]> chunks = bank.getValue();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(1);
            data.writeShort(chunks.size());
            int total = 0;
            for (byte[] chunk : chunks) {
                data.writeInt(chunk.length);
                total += chunk.length;
            }
            for (int i = 0; i < chunks.size(); i++) {
                data.writeByte(0);
            }
            data.writeInt(total);
            for (byte[] chunk : chunks) {
                data.write(chunk);
            }
            // The file name is "RP" plus the bank number, for example bank 9 becomes RP9.
            try (FileOutputStream file = new FileOutputStream(new File(out, "RP" + bank.getKey()))) {
                file.write(bytes.toByteArray());
            }
        }
    }

    private static void put(int id, byte[] chunk) {
        // Example: id 9223 gives bank 9 (9223 >> 10) and slot 7 (9223 & 1023).
        List<byte[]> chunks = banks.computeIfAbsent(id >> 10, k -> new ArrayList<>());
        // Pads with empty chunks so every lower slot exists; a repeated id simply replaces the
        // earlier chunk.
        while (chunks.size() <= (id & 1023)) {
            chunks.add(new byte[0]);
        }
        chunks.set(id & 1023, chunk);
    }

    private static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            // Blank lines and lines whose very first character is '#' are dropped; a '#' after
            // leading spaces is kept.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    // ---- strings: en.txt is complete, the other tables fall back to it line by line

    private static void strings() throws IOException {
        String[] languages = {"en", "de", "es", "fr", "pt", "it"};
        // English is read first into 157 empty entries; an id outside 0..156 in any table throws.
        String[] english = readTable("en", new String[157]);
        for (int i = 0; i < languages.length; i++) {
            // Each language starts from a copy of English, so every id its file omits keeps the
            // English text.
            String[] table = readTable(languages[i], english.clone());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Table layout: short entry count, then per entry a short UTF-8 byte length and the
            // bytes; the six tables go to slots 9223..9228.
            data.writeShort(table.length);
            for (String text : table) {
                // An id that no file defines is still null here and is written as a single space.
                byte[] utf = (text == null ? " " : text).getBytes(StandardCharsets.UTF_8);
                data.writeShort(utf.length);
                data.write(utf);
            }
            put(9223 + i, bytes.toByteArray());
        }
    }

    private static String[] readTable(String language, String[] table) throws IOException {
        for (String line : lines("strings/" + language + ".txt")) {
            int space = line.indexOf(' ');
            // The id is everything before the first space; "12 Start game" sets entry 12 to "Start
            // game" with later spaces kept, and a bare "12" sets it to "".
            int id = Integer.parseInt(line.substring(0, space < 0 ? line.length() : space));
            table[id] = space < 0 ? "" : line.substring(space + 1);
        }
        return table;
    }

    // ---- images and sheets

    private static BufferedImage block(int width, int height, int color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The alpha byte of color is used as given, so callers pass 0xFF in the top byte for an
        // opaque block.
        g.setColor(new Color(color, true));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A sheet: frames are {xOffset, yOffset, srcX, srcY, width, height, code, initialY, advance, metric}. */
    private static void sheet(int id, BufferedImage image, int[][] frames) {
        // Only queues the sheet; its bytes are produced by writeSheet after all other chunks are
        // in place.
        sheets.add(new Object[] {id, image, frames});
    }

    /** A sheet of count frames that all show one plain block drawn at the given offset. */
    private static void blockSheet(int id, int count, int width, int height, int dx, int dy, int color) {
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            // Every frame shows the whole block from source (0, 0), so count only sets how many
            // identical frames the sheet has.
            frames[i] = new int[] {dx, dy, 0, 0, width, height, 0, 0, 0, 0};
        }
        sheet(id, block(width, height, 0xFF000000 | color), frames);
    }

    private static void writeSheet(Object[] sheet) throws IOException {
        int id = (Integer) sheet[0];
        int[][] frames = (int[][]) sheet[2];
        byte[] picture = png((BufferedImage) sheet[1]);
        // ISO_8859_1 maps each byte to one char, so distinct PNG byte arrays always give distinct
        // keys; the bank prefix keeps sharing inside one bank.
        String key = (id >> 10) + ":" + new String(picture, StandardCharsets.ISO_8859_1);
        Integer imageId = images.get(key);
        if (imageId == null) {
            List<byte[]> chunks = banks.computeIfAbsent(id >> 10, k -> new ArrayList<>());
            // A new picture takes the next free slot of the sheet's own bank; its id is bank << 10
            // | slot.
            imageId = (id >> 10) << 10 | chunks.size();
            chunks.add(picture);
            images.put(key, imageId);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(imageId);
        data.writeByte(0);
        // Byte count of what follows: two shorts plus ten shorts per frame, so three frames give 4
        // + 20 * 3 = 64.
        data.writeShort(4 + 20 * frames.length);
        data.writeShort(0);
        data.writeShort(frames.length);
        // Values are stored field by field, all xOffsets first, then all yOffsets and so on, not
        // frame by frame.
        for (int field = 0; field < 10; field++) {
            for (int[] frame : frames) {
                data.writeShort(frame[field]);
            }
        }
        put(id, bytes.toByteArray());
    }

    // ---- the bitmap font (src/data/font6x10.txt)

    private static void readFont() throws IOException {
        for (String line : lines("font6x10.txt")) {
            // Line format: hex code, one space, then 20 hex digits that form 10 row bytes; a code
            // above ff throws.
            String[] parts = line.split(" ");
            int[] rows = new int[10];
            for (int i = 0; i < 10; i++) {
                rows[i] = Integer.parseInt(parts[1].substring(i * 2, i * 2 + 2), 16);
            }
            glyphs[Integer.parseInt(parts[0], 16)] = rows;
        }
    }

    private static void text(BufferedImage image, String text, int x, int y, int color) {
        for (int i = 0; i < text.length(); i++) {
            // Every character drawn must have a glyph in the font file, otherwise rows is null
            // here.
            int[] rows = glyphs[text.charAt(i)];
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 6; col++) {
                    // >> binds tighter than &, so this tests bit 0x80 >> col, the six leftmost
                    // bits of the row; pixels past the right or bottom edge are skipped.
                    if ((rows[row] & 0x80 >> col) != 0 && x + i * 6 + col < image.getWidth() && y + row < image.getHeight()) {
                        image.setRGB(x + i * 6 + col, y + row, 0xFF000000 | color);
                    }
                }
            }
        }
    }

    private static void fonts() {
        // Three copies of the same glyph sheet, differing only in ink colour: 11268, 11270 (bank
        // 11) and 12296 (bank 12).
        font(11268, 0x202020);
        font(12296, 0xFFFFFF);
        font(11270, 0xFF9020);
    }

    /** A font sheet: one frame a glyph, sorted by code, codes stored as deltas (metric 255 on glyph 3). */
    private static void font(int id, int color) {
        List<Integer> codes = new ArrayList<>();
        for (int c = 0; c < 256; c++) {
            if (glyphs[c] != null) {
                codes.add(c);
            }
        }
        // A 16-glyph by 6x10 grid; the height rounds the row count up, so 95 glyphs give (95 + 15)
        // / 16 = 6 rows, 60 px.
        BufferedImage image = new BufferedImage(96, (codes.size() + 15) / 16 * 10, BufferedImage.TYPE_INT_ARGB);
        int[][] frames = new int[codes.size()][];
        int previous = 0;
        for (int i = 0; i < codes.size(); i++) {
            int code = codes.get(i);
            text(image, String.valueOf((char) code), i % 16 * 6, i / 16 * 10, color);
            int[] metrics = {11, 8, 6, 255};
            // The first two fields hold the high and low byte of the code's gap to the previous
            // glyph; codes ascend, so gaps are positive: codes 32 then 33 give {0, 32} and then
            // {0, 1}.
            frames[i] = new int[] {(code - previous) >> 8, (code - previous) & 255, i % 16 * 6, i / 16 * 10, 6, 10, 0, 0, 6,
                    i < 4 ? metrics[i] : 0};
            previous = code;
        }
        sheet(id, image, frames);
    }

    // ---- menus, HUD and soft keys

    private static void menuArt() {
        BufferedImage keys = new BufferedImage(112, 10, BufferedImage.TYPE_INT_ARGB);
        String[] labels = {"OK", "Back", "Menu", "Skip"};
        int[][] keyFrames = new int[4][];
        for (int i = 0; i < 4; i++) {
            // Label width is six pixels a character plus two, for example "Back" gives 26, which
            // fits the 28 px spacing.
            int width = labels[i].length() * 6 + 2;
            Graphics2D g = keys.createGraphics();
            g.setColor(new Color(0x401008));
            g.fillRect(i * 28, 0, width, 10);
            g.dispose();
            text(keys, labels[i], i * 28 + 1, 0, 0xFFFFFF);
            boolean right = i == 1 || i == 2;
            // Labels 1 and 2 get xOffset -width so they are placed by their right edge; every
            // label has yOffset -10, placing it by its bottom edge.
            keyFrames[i] = new int[] {right ? -width : 0, -10, i * 28, 0, width, 10, 0, 0, 0, 0};
        }
        sheet(9218, keys, keyFrames);
        BufferedImage bar = block(7, 12, 0xFFB04000);
        // Three slices of the 7 px bar: column 0, columns 1..3 and columns 4..6.
        sheet(10241, bar, new int[][] {{0, 0, 0, 0, 1, 12, 0, 0, 0, 0}, {0, 0, 1, 0, 3, 12, 0, 0, 0, 0},
                {0, 0, 4, 0, 3, 12, 0, 0, 0, 0}});
        BufferedImage arrows = new BufferedImage(24, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = arrows.createGraphics();
        g.setColor(Color.WHITE);
        // Three 8x8 triangles side by side: pointing right at x 0..8, up at 8..16 and down at
        // 16..24.
        g.fillPolygon(new int[] {0, 8, 0}, new int[] {0, 4, 8}, 3);
        g.fillPolygon(new int[] {8, 12, 16}, new int[] {8, 0, 8}, 3);
        g.fillPolygon(new int[] {16, 24, 20}, new int[] {0, 0, 8}, 3);
        g.dispose();
        int[] right = {0, -4, 0, 0, 8, 8, 0, 0, 0, 0};
        // Frames 0..4 reuse the right arrow centred vertically on the point; frame 5, the up
        // arrow, ends at the point and frame 6, the down arrow, starts there.
        sheet(10242, arrows, new int[][] {right, right, right, right, right, {-4, -8, 8, 0, 8, 8, 0, 0, 0, 0},
                {-4, 0, 16, 0, 8, 8, 0, 0, 0, 0}});
        anim(10240, 4, 0, 0, 8, 8);
        blockSheet(10243, 1, 64, 32, -32, -16, 0xC04020);
        blockSheet(11269, 2, 64, 32, -32, -16, 0x2050A0);
        BufferedImage bubble = block(8, 12, 0xFFFFFFFF);
        for (int x = 1; x < 7; x++) {
            // Draws a dark V under the box: x from 1 to 6 gives y 8, 9, 10, 10, 9, 8.
            bubble.setRGB(x, 8 + (x < 4 ? x - 1 : 6 - x), 0xFF202020);
        }
        // Frame 0 is the top 8x8 box; frame 1 is the V region, 6x3 from (1, 8), centred with
        // xOffset -3.
        sheet(11267, bubble, new int[][] {{0, 0, 0, 0, 8, 8, 0, 0, 0, 0}, {-3, 0, 1, 8, 6, 3, 0, 0, 0, 0}});
        hud();
    }

    private static void hud() {
        // Layout: a dark 42x6 bar at the origin, three 8x8 squares at x 44, 54 and 64, and digits
        // 0..9 along y 8.
        BufferedImage image = new BufferedImage(128, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x202020));
        g.fillRect(0, 0, 42, 6);
        g.setColor(new Color(0x3070FF));
        g.fillRect(44, 0, 8, 8);
        g.setColor(new Color(0xFFD020));
        g.fillRect(54, 0, 8, 8);
        g.setColor(new Color(0x40C040));
        g.fillRect(64, 0, 8, 8);
        g.dispose();
        for (int digit = 0; digit < 10; digit++) {
            text(image, String.valueOf(digit), digit * 6, 8, 0xFFFFFF);
        }
        int[][] frames = new int[31][];
        int[] bar = {0, 0, 0, 0, 42, 6, 0, 0, 0, 0};
        for (int i = 0; i < 31; i++) {
            // Frames left at zero size draw nothing, since GameHost.draw returns early when width
            // or height is 0; frames 0, 2 and 12 stay that way.
            frames[i] = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        frames[1] = bar;
        frames[3] = bar;
        frames[7] = bar;
        for (int i = 0; i < 3; i++) {
            frames[4 + i] = new int[] {0, 0, 44 + i * 10, 0, 8, 8, 0, 0, 0, 0};
        }
        for (int i = 0; i < 4; i++) {
            // Frames 8..11 show digits 0..3 and frames 13..22 show digits 0..9, both from the same
            // 6x10 cells.
            frames[8 + i] = new int[] {0, 0, i * 6, 8, 6, 10, 0, 0, 0, 0};
        }
        for (int i = 0; i < 10; i++) {
            frames[13 + i] = new int[] {0, 0, i * 6, 8, 6, 10, 0, 0, 0, 0};
        }
        int[][] positions = {{2, 2}, {12, 3}, {70, 2}, {12, 11}, {2, 20}, {12, 21}, {118, 150}};
        for (int i = 0; i < 7; i++) {
            // Frames 23..29 are 1x1 regions whose only content is one offset pair taken from
            // positions.
            frames[23 + i] = new int[] {positions[i][0], positions[i][1], 0, 0, 1, 1, 0, 0, 0, 0};
        }
        frames[30] = new int[] {0, 0, 0, 0, 6, 10, 0, 0, 0, 0};
        sheet(20480, image, frames);
    }

    // ---- animation sets (GameScreen.loadSprite): every animation 40 frames of one
    // definition (sheet frame 0 and one rectangle), looping, 100 ms a frame

    private static void anim(int id, int count, int rectX, int rectY, int rectW, int rectH) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Layout: byte 0, two-byte count, one byte 40 per animation, one byte 0xFF per animation,
        // 4 zero bytes per frame for 40 frames per animation, then the 16-byte tail.
        // ByteArrayOutputStream.write keeps the low 8 bits, so -1 becomes 0xFF. Five animations
        // give 3 + 5 + 5 + 800 + 16 = 829 bytes.
        bytes.write(0);
        bytes.write(count >> 8);
        bytes.write(count);
        for (int i = 0; i < count; i++) {
            bytes.write(40);
        }
        for (int i = 0; i < count; i++) {
            bytes.write(-1);
        }
        for (int i = 0; i < 4 * 40 * count; i++) {
            bytes.write(0);
        }
        // The rectangle values are cast to byte, so each must lie in -128..127.
        byte[] tail = {0, 1, 1, 0, 0, 0, 0, 1, (byte) rectX, (byte) rectY, (byte) rectW, (byte) rectH, 0, 0, 1, 100};
        bytes.write(tail, 0, tail.length);
        put(id, bytes.toByteArray());
    }

    private static void characters() {
        // Each set is {animation set id, sheet id, animation count, colour}.
        int[][] sets = {{9216, 9217, 25, 0x3060E0}, {2048, 2059, 10, 0x20A0A0}, {6144, 6145, 13, 0x8040C0},
                {8192, 8193, 11, 0x3060E0}, {11264, 18432, 5, 0xA08060}};
        for (int[] set : sets) {
            anim(set[0], set[2], -6, -28, 12, 28);
            // Bodies are 16x32 blocks anchored at their bottom centre; only sheet 9217 has more
            // than one frame, 85 identical ones.
            blockSheet(set[1], set[1] == 9217 ? 85 : 1, 16, 32, -8, -32, set[3]);
        }
        // The smaller sprites are 16x16 and anchored at their bottom centre; 3079 is a 16x4 strip.
        anim(3073, 22, -8, -16, 16, 16);
        anim(4097, 6, -8, -16, 16, 16);
        anim(4098, 1, -8, -16, 16, 16);
        anim(3074, 1, -8, -16, 16, 16);
        blockSheet(3078, 1, 16, 16, -8, -16, 0xE0E0F0);
        blockSheet(4102, 1, 16, 16, -8, -16, 0xE0E0F0);
        blockSheet(4103, 1, 16, 16, -8, -16, 0xFFFF80);
        blockSheet(3079, 1, 16, 4, -8, -4, 0x404040);
    }

    /** Enemies stand 24 px tall: the player's shot flies 19 px above his feet (PlatformGame, weapon mode 1). */
    private static void enemies() {
        // Pairs of {animation set id, sheet id}; every sheet is the same red 16x24 block anchored
        // at its bottom centre.
        int[][] sets = {{1024, 1033}, {1027, 1036}, {1028, 1037}, {1029, 1038}, {2050, 2061}, {2051, 2062},
                {2055, 2068}, {3072, 3075}, {12288, 12293}, {5120, 5123}, {5121, 5124}, {5122, 5125}, {4096, 4101}};
        for (int[] set : sets) {
            // Only 4096 gets six animations; every other enemy gets five.
            anim(set[0], set[0] == 4096 ? 6 : 5, -8, -24, 16, 24);
            blockSheet(set[1], 1, 16, 24, -8, -24, 0xD03030);
        }
    }

    private static void objects() {
        // The offsets pick an anchor: (-4, -4) and (-8, -8) centre the block, (-8, -32) sets its
        // bottom centre, and (0, 0) its top-left corner.
        anim(12291, 42, -4, -4, 8, 8);
        blockSheet(12297, 1, 8, 8, -4, -4, 0xFFD020);
        anim(12289, 2, -8, -8, 16, 16);
        blockSheet(12294, 1, 16, 16, -8, -8, 0x40C040);
        anim(12290, 1, -8, -32, 16, 32);
        blockSheet(12295, 1, 16, 32, -8, -32, 0xFFFFFF);
        anim(12292, 1, 0, 0, 16, 16);
        blockSheet(12298, 1, 16, 16, 0, 0, 0xC0C0C0);
        anim(2049, 2, 0, 0, 16, 16);
        blockSheet(2060, 1, 16, 16, 0, 0, 0xA040FF);
        anim(2056, 2, 0, 0, 16, 16);
        blockSheet(2069, 1, 16, 16, 0, 0, 0xFF40A0);
        anim(13312, 8, 0, 0, 16, 16);
        blockSheet(13313, 1, 16, 16, 0, 0, 0x60A060);
        // 2054 gets an animation set but no sheet of its own here.
        anim(2054, 2, 0, 0, 16, 16);
        BufferedImage parts = block(48, 16, 0xFF806040);
        int[][] frames = new int[17][];
        for (int i = 0; i < 17; i++) {
            frames[i] = new int[] {0, 0, 0, 0, 16, 16, 0, 0, 0, 0};
        }
        // Frames 0..12 show the brown left square; frame 13 shows the middle square, yellow above
        // and grey below.
        frames[13] = new int[] {0, 0, 16, 0, 16, 16, 0, 0, 0, 0};
        // Frame 14 is the grey lower half of the middle square, with initialY 8.
        frames[14] = new int[] {0, 0, 16, 8, 16, 8, 0, 8, 0, 0};
        frames[15] = new int[] {0, 0, 0, 8, 32, 8, 0, 0, 0, 0};
        // Frame 15 is the lower 32x8 strip across brown and grey; frame 16 is the upper 48x8 row
        // across all three squares.
        frames[16] = new int[] {0, 0, 0, 0, 48, 8, 0, 0, 0, 0};
        for (int x = 16; x < 32; x++) {
            for (int y = 0; y < 16; y++) {
                parts.setRGB(x, y, y < 8 ? 0xFFFFE000 : 0xFF606060);
            }
        }
        sheet(2067, parts, frames);
    }

    /** Tile sheets: layer 1 coloured by collision class, layer 0 all door-coloured. */
    private static void tiles() {
        // Each world is {layer 0 sheet, layer 1 sheet, a, b, c, d}, where a, b, c and d are the
        // tile numbers tested below; -1 never matches.
        int[][] worlds = {{1034, 1035, 6, 17, 46, 47}, {2063, 2064, 31, 33, -1, -1}, {2065, 2066, 13, 0, -1, -1},
                {3076, 3077, 11, 14, -1, -1}, {4104, 4105, 22, 27, 34, 35}};
        for (int w = 0; w < worlds.length; w++) {
            int[] world = worlds[w];
            blockSheet(world[0], 48, 16, 16, 0, 0, 0x6A4A2A);
            BufferedImage image = new BufferedImage(80, 16, BufferedImage.TYPE_INT_ARGB);
            int[] colors = {0xFF5A3A1A, 0xFF40A040, 0xFFE0C040, 0xFF8B5A2B, 0xFFE02020};
            for (int c = 0; c < 5; c++) {
                for (int x = 0; x < 16; x++) {
                    // Cell 1 is painted only in its top 5 rows and stays transparent below them.
                    for (int y = 0; y < (c == 1 ? 5 : 16); y++) {
                        image.setRGB(c * 16 + x, y, colors[c]);
                    }
                }
            }
            int[][] frames = new int[48][];
            for (int v = 0; v < 48; v++) {
                int kind = 3;
                // World 3 uses cell 4 for tiles 11..13 and cell 3 for the rest; world 2 uses cell
                // 3 for every tile.
                if (w == 3 && v >= world[2] && v < 14) {
                    kind = 4;
                } else if (w != 2 && w != 3) {
                    // For world 0, tile 6 gives cell 0, tile 17 cell 1, tile 18 cell 3 and tile 46
                    // cell 2, because the c and d match is tested first.
                    kind = v == world[4] || v == world[5] ? 2 : v <= world[2] ? 0 : v <= world[3] ? 1 : 3;
                }
                frames[v] = new int[] {0, 0, kind * 16, 0, 16, 16, 0, 0, 0, 0};
            }
            sheet(world[1], image, frames);
        }
    }

    private static void scenes() throws IOException {
        // Each set is {animation set id, sheet id, animation count, frame count}; the blocks are
        // 32x48 and anchored at their bottom centre.
        int[][] sets = {{21504, 21505, 2, 1}, {22528, 22529, 2, 1}, {23552, 23554, 2, 1}, {23553, 23555, 4, 18}};
        for (int[] set : sets) {
            anim(set[0], set[2], -16, -48, 32, 48);
            blockSheet(set[1], set[3], 32, 48, -16, -48, 0x6080A0);
        }
        int[] pictures = {21506, 22531, 23558, 24576, 27648, 27649};
        int[] colors = {0x182838, 0x281818, 0x101830, 0x202810, 0x301830, 0x000000};
        for (int i = 0; i < pictures.length; i++) {
            // Full-screen pictures are stored as bare PNG chunks, with no sheet frame table in
            // front of them.
            put(pictures[i], png(block(128, 160, 0xFF000000 | colors[i])));
        }
    }

    // ---- level maps (src/data/levels)

    private static final String[] MAPS = {"7168 world0", "1030 world1", "7169 world2", "7170 world3", "7171 world4",
        "7172 world5", "7173 cutscene0", "7174 cutscene1", "7175 cutscene2", "7176 bonus", "7177 bonus", "7178 bonus",
        "7179 bonus", "7180 bonus"};
    /**
     * A name's index here is the kind number written into the level; an object line must start
     * with one of these names or with "deco".
     */
    private static final String[] KINDS = {"char", "enemy", "item", "platform", "spring", "trigger", "door", "exit",
        "rope", "checkpoint"};

    private static void levels() throws IOException {
        for (String map : MAPS) {
            String[] parts = map.split(" ");
            // Each MAPS entry is "chunk id, file name"; the five bonus entries read the same
            // bonus.txt into five slots.
            put(Integer.parseInt(parts[0]), level(lines("levels/" + parts[1] + ".txt")));
        }
    }

    private static byte[] level(List<String> lines) throws IOException {
        Map<Character, Integer> legend = new HashMap<>();
        // '.' is mapped to -1, which is written as the byte 0xFF.
        legend.put('.', -1);
        List<String> rows = new ArrayList<>();
        List<List<int[]>> groups = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            groups.add(new ArrayList<>());
        }
        int background = 0;
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            // A row line keeps everything after '|', so leading spaces inside a row count as
            // cells.
            if (line.startsWith("|")) {
                rows.add(line.substring(1));
            } else if (words[0].equals("background")) {
                background = Integer.parseInt(words[1], 16);
            } else if (words[0].equals("tile")) {
                legend.put(words[1].charAt(0), Integer.parseInt(words[2]));
            } else {
                int kind = java.util.Arrays.asList(KINDS).indexOf(words[0]);
                if (words[0].equals("deco")) {
                    // "deco" is not in KINDS and is filed under kind 7, the same group as exit;
                    // the flag stored in values[0] tells the two apart.
                    kind = 7;
                }
                int[] values = new int[words.length];
                values[0] = words[0].equals("deco") ? 1 : 0;
                for (int i = 1; i < words.length; i++) {
                    values[i] = Integer.parseInt(words[i]);
                }
                groups.get(kind).add(values);
            }
        }
        // The width comes from the first row; every row must be at least that long and use only
        // '.' or characters defined by tile lines.
        int width = rows.get(0).length();
        int height = rows.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Header: int background, byte 2, short width, short height, then bytes 1, 0, 0; a 3x2 map
        // has 12 header bytes.
        data.writeInt(background);
        data.writeByte(2);
        data.writeShort(width);
        data.writeShort(height);
        data.writeByte(1);
        data.writeByte(0);
        data.writeByte(0);
        // A layer of width * height 0xFF bytes comes before the layer built from the rows.
        for (int i = 0; i < width * height; i++) {
            data.writeByte(-1);
        }
        data.writeByte(48);
        for (int i = 0; i < 48; i++) {
            // writeByte keeps the low 8 bits, so this writes 0, 0xFF, 0xFE and on down to 0xD1.
            data.writeByte(-i);
        }
        data.writeByte(0);
        // Tiles go out column by column: for width 3 and height 2 the order is (0,0), (0,1),
        // (1,0), (1,1), (2,0), (2,1).
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                data.writeByte(legend.get(rows.get(y).charAt(x)));
            }
        }
        data.writeByte(10);
        // All ten groups are written, each as a kind byte and an int record count, including empty
        // ones.
        for (int kind = 0; kind < 10; kind++) {
            data.writeByte(kind);
            data.writeInt(groups.get(kind).size());
            for (int[] v : groups.get(kind)) {
                record(data, kind, v);
            }
        }
        return bytes.toByteArray();
    }

    /** One object record; v[1..] are the numbers written after the object's name in the map file. */
    private static void record(DataOutputStream data, int kind, int[] v) throws IOException {
        // Too few numbers on a map line make v[i] throw; kind 6 needs five numbers and deco needs
        // three.
        switch (kind) {
            case 1:
            case 3:
            case 5:
                // Enemy, platform and trigger: a byte, two shorts, a count byte and then every
                // remaining number as a byte; "enemy 4 100 50 1 2" gives 04 0064 0032 02 01 02.
                data.writeByte(v[1]);
                data.writeShort(v[2]);
                data.writeShort(v[3]);
                data.writeByte(v.length - 4);
                for (int i = 4; i < v.length; i++) {
                    data.writeByte(v[i]);
                }
                break;
            case 6:
                data.writeByte(v[1]);
                data.writeShort(v[2]);
                data.writeShort(v[3]);
                data.writeByte(0);
                data.writeByte(v[4]);
                data.writeByte(v[5]);
                break;
            case 7:
                // Exit and deco both begin with the flag byte from values[0]; only deco adds a
                // trailing byte.
                data.writeByte(v[0]);
                data.writeShort(v[1]);
                data.writeShort(v[2]);
                data.writeByte(0);
                if (v[0] == 1) {
                    data.writeByte(v[3]);
                }
                break;
            case 0:
            case 2:
                data.writeByte(v[1]);
                data.writeShort(v[2]);
                data.writeShort(v[3]);
                data.writeByte(0);
                break;
            case 8:
                // Rope, spring and checkpoint records begin with a zero byte, so their first
                // number is the first short, not a leading byte.
                data.writeByte(0);
                data.writeShort(v[1]);
                data.writeShort(v[2]);
                data.writeByte(0);
                data.writeByte(v[3]);
                break;
            default:
                data.writeByte(0);
                data.writeShort(v[1]);
                data.writeShort(v[2]);
                data.writeByte(0);
                break;
        }
    }

    /** The enemy properties, one row a type (src/data/actors.txt). */
    private static void actorProps() throws IOException {
        List<String> rows = lines("actors.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Only the row count is stored; row lengths are not written, and every value goes out as
        // one short.
        data.writeShort(rows.size());
        for (String row : rows) {
            for (String value : row.trim().split("\\s+")) {
                data.writeShort(Integer.parseInt(value));
            }
        }
        put(1031, bytes.toByteArray());
    }

    // ---- cutscene scripts (src/data/scripts.txt), assembled to CutsceneScript's byte code

    private static void scripts() throws IOException {
        // An opcode is its index in this array, so "end" is 0 and "say" is 8; an unknown word
        // gives -1, which write() stores as 0xFF.
        String[] ops = {"end", "wait", "move", "anim", "show", "face", "order", "camera", "say"};
        ByteArrayOutputStream bytes = null;
        int id = 0;
        for (String line : lines("scripts.txt")) {
            String[] words = line.trim().split("\\s+");
            // A "script N" line starts a new buffer whose chunk id is N; an instruction line
            // before any script line finds bytes null.
            if (words[0].equals("script")) {
                bytes = new ByteArrayOutputStream();
                id = Integer.parseInt(words[1]);
                continue;
            }
            int op = java.util.Arrays.asList(ops).indexOf(words[0]);
            bytes.write(op);
            for (int i = 1; i < words.length; i++) {
                int value = Integer.parseInt(words[i]);
                // Only the last argument of wait, move and say takes two bytes, high byte first:
                // "move 2 300" gives 02 02 01 2C.
                boolean wide = i == words.length - 1 && (op == 1 || op == 2 || op == 8);
                if (wide) {
                    bytes.write(value >> 8);
                }
                bytes.write(value);
            }
            // A script is stored only when its "end" line is reached; text after its last end is
            // dropped.
            if (op == 0) {
                put(id, bytes.toByteArray());
            }
        }
    }

    // ---- music: a one-track MIDI file of eighth notes, looped by the player

    private static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, program change to 0 on channel 0.
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            // Each note is a note-on at velocity 80 and then, 48 ticks later, a note-off; at 96
            // ticks per quarter note that is an eighth note.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 48, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event; the track is 3 + 8 * notes + 4 bytes, so 12 notes give 103.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBytes("MThd");
        data.writeInt(6);
        // Format 0 with one track, timed at 96 ticks per quarter note.
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(96);
        data.writeBytes("MTrk");
        data.writeInt(track.size());
        data.write(track.toByteArray());
        return bytes.toByteArray();
    }
}
