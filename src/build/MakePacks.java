/*
 * Builds the game's binary resources from the text sources. Each generator method fills numbered
 * entries of named packs through put, or adds whole files, and both are held in two static maps
 * until main writes them once every generator has run. Sheet collects a sprite image as colour
 * indexes plus its frames, and toBytes turns it into the layout Sprite.load reads. array builds
 * the tagged short or int objects, and Bytes writes little-endian numbers for packs, sprites and
 * strings and big-endian ones for MIDI. The string file is read first because the font takes its
 * character set from it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Makes the game's resource packs out of the readable sources in src/main/data; the Maven build
 * runs it before packaging: java src/build/MakePacks.java src/main/data target/packs
 *
 * A pack is a little-endian u16 entry count, two reserved u16, count + 1 u32 offsets from the
 * start of the file, then the entries, each led by one byte that the game passes over. The sprite
 * bytes are the ones Sprite.load describes.
 */
public class MakePacks {
    /**
     * Pack name to its entries by index; as a TreeMap it writes packs in name order.
     */
    static final Map<String, List<byte[]>> packs = new TreeMap<>();
    /**
     * Whole files, written under their names with no pack header.
     */
    static final Map<String, byte[]> files = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        String strings = new String(Files.readAllBytes(data.resolve("strings.txt")), StandardCharsets.UTF_8);
        sineTable();
        font(strings);
        music();
        sprites(Files.readAllLines(data.resolve("sprites.txt"), StandardCharsets.UTF_8));
        for (int level = 0; level < 6; level++) {
            // Level files level0 to level5 go into packs 8 to 13.
            level(8 + level, Files.readAllLines(data.resolve("level" + level + ".txt"), StandardCharsets.UTF_8));
        }
        strings(strings);
        Files.createDirectories(out);
        for (Map.Entry<String, List<byte[]>> pack : packs.entrySet()) {
            Files.write(out.resolve(pack.getKey()), pack(pack.getValue()));
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(out.resolve(file.getKey()), file.getValue());
        }
    }

    /**
     * Pads the list with nulls up to the entry, so entries can be put in any order. Putting the
     * same entry twice keeps the later bytes, and a gap left null makes pack fail.
     */
    static void put(String pack, int entry, byte[] bytes) {
        List<byte[]> entries = packs.computeIfAbsent(pack, k -> new ArrayList<>());
        while (entries.size() <= entry) {
            entries.add(null);
        }
        entries.set(entry, bytes);
    }

    static byte[] pack(List<byte[]> entries) {
        Bytes b = new Bytes();
        b.u16(entries.size()).u16(0).u16(0);
        // The first entry starts after the 6-byte header and the count + 1 offsets, and each entry
        // then takes its lead byte plus its bytes. Two entries of 3 and 5 bytes give offsets 18,
        // 22 and 28, the last being the file length.
        int offset = 6 + 4 * (entries.size() + 1);
        for (int i = 0; i <= entries.size(); i++) {
            b.u32(offset);
            if (i < entries.size()) {
                if (entries.get(i) == null) {
                    throw new IllegalStateException("pack entry " + i + " missing");
                }
                offset += 1 + entries.get(i).length;
            }
        }
        for (byte[] entry : entries) {
            b.u8(0).bytes(entry);
        }
        return b.toByteArray();
    }

    /** An object as GameCanvas.readObject reads it: shorts (kind 1) or ints (kind 2). */
    static byte[] array(int kind, int[] values) {
        Bytes b = new Bytes();
        // Tag byte: 0x11 for shorts, 0x22 for ints, with 8 added when the count needs a u16. For
        // example, 300 ints give 0x2A, then 300 as two bytes.
        b.u8((kind == 1 ? 0x10 : 0x20) | kind | (values.length > 255 ? 8 : 0));
        if (values.length > 255) {
            b.u16(values.length);
        } else {
            b.u8(values.length);
        }
        for (int v : values) {
            if (kind == 1) {
                b.u16(v);
            } else {
                b.u32(v);
            }
        }
        return b.toByteArray();
    }

    static void sineTable() {
        // A quarter sine wave in 65 steps, scaled by 256: i = 32 gives round(256 * sin(pi / 4)) =
        // 181, and i = 64 gives 256.
        int[] sine = new int[65];
        for (int i = 0; i <= 64; i++) {
            sine[i] = (int) Math.round(256 * Math.sin(i * Math.PI / 128));
        }
        put("1", 0, array(2, sine));
    }

    /** Eight one-note MIDI files, one a track. */
    static void music() {
        for (int track = 0; track < 8; track++) {
            // Notes 60, 62 and so on up to 74, one a track.
            int note = 60 + track * 2;
            // Delta 0, note on at velocity 64, then delta 0x83 0x00, a variable-length 3 * 128 =
            // 384 ticks, then note off and the end-of-track meta event.
            byte[] events = {0, (byte) 0x90, (byte) note, 64, (byte) 0x83, 0, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
            Bytes b = new Bytes();
            // Format 0 header with one track at 96 ticks a quarter note, so each note lasts four
            // quarter notes.
            b.ascii("MThd").be32(6).be16(0).be16(1).be16(96).ascii("MTrk").be32(events.length).bytes(events);
            put("3", track, b.toByteArray());
        }
    }

    /** The font: SansSerif drawn at build time, a frame a character, in two palettes. */
    static void font(String strings) {
        // The TreeSet keeps the characters sorted and unique, so charMap ascends and frame i draws
        // its i-th character. Control characters from the string file, such as line feeds, stay
        // out.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 32; c < 127; c++) {
            chars.add(c);
        }
        for (char c : "áčďéěíňóřšťúůýžÁČĎÉĚÍŇÓŘŠŤÚŮÝŽ".toCharArray()) {
            chars.add(c);
        }
        for (char c : strings.toCharArray()) {
            if (c >= 32) {
                chars.add(c);
            }
        }
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // Two rows below the ascent; every glyph frame has this height, which Sprite.getLineHeight
        // reads from frame 0.
        int height = metrics.getAscent() + 2;
        Sheet sheet = new Sheet();
        int[] charMap = new int[chars.size()];
        int i = 0;
        for (char c : chars) {
            // The glyph is cut to its ink and a column of space after it.
            BufferedImage glyph = new BufferedImage(metrics.charWidth(c) + 4, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            // Drawn 2 pixels in from the left, so ink reaching left of the origin still lands
            // inside the image.
            g.drawString(String.valueOf(c), 2, metrics.getAscent());
            int left = glyph.getWidth();
            int right = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < glyph.getWidth(); x++) {
                    // Alpha over 128 counts as ink; right ends one past the last inked column.
                    if ((glyph.getRGB(x, y) >>> 24) > 128) {
                        left = Math.min(left, x);
                        right = Math.max(right, x + 1);
                    }
                }
            }
            // With no ink, as for a space, the frame is charWidth(c) blank columns wide, the
            // advance width.
            if (right == 0) {
                left = 0;
                right = metrics.charWidth(c) - 1;
            }
            // Ink in columns 3 to 6 gives left 3, right 7 and a 5-pixel-wide frame.
            int[] frame = sheet.frame(right - left + 1, height, 0, 0);
            for (int y = 0; y < height; y++) {
                for (int x = left; x < right; x++) {
                    if ((glyph.getRGB(x, y) >>> 24) > 128) {
                        sheet.pixel(frame[0] + x - left, frame[1] + y, 1);
                    }
                }
            }
            charMap[i++] = c;
        }
        put("2", 0, array(1, charMap));
        // Colour 0 is see-through in both palettes; palette 0 draws ink white, and palette 1 in
        // its second colour.
        put("2", 1, sheet.toBytes(new int[][] {{0, 0xFFFFFFFF}, {0, 0xFFFFC040}}, new ArrayList<>()));
    }

    /**
     * sprites.txt: "sprite PACK ENTRY" starts a sprite, "colours" lists its colours (index 1 on),
     * "frame W H DX DY COLOUR [triangle]" adds a box, "anim INDEX FRAME:DURATION ..." an
     * animation (missing indexes show frame 0); "tiles PACK ENTRY COLOURS..." makes a tile set of
     * one 10 x 10 box a colour, "types SPRITE:HEIGHT ..." the actor types from 0, and
     * "png NAME W H COLOUR" or "png PACK ENTRY W H COLOUR" a PNG of one colour.
     */
    static void sprites(List<String> lines) throws IOException {
        // State of the sprite being read; a sprite is written when the next sprite line starts, or
        // after the last line.
        Sheet sheet = null;
        String pack = null;
        int entry = 0;
        int[] colours = null;
        List<int[]> anims = new ArrayList<>();
        for (String line : lines) {
            // Text after # is dropped; a blank line gives an empty first word and falls to
            // default.
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (w[0]) {
                case "sprite":
                    if (sheet != null) {
                        // Colours are not reset here, so a sprite without its own colours line
                        // takes the previous sprite's.
                        put(pack, entry, sheet.toBytes(new int[][] {colours}, anims));
                    }
                    sheet = new Sheet();
                    pack = w[1];
                    entry = Integer.parseInt(w[2]);
                    anims = new ArrayList<>();
                    break;
                case "colours":
                    // Index 0 stays 0, see-through: "colours ff0000 00ff00" gives {0, 0xFFFF0000,
                    // 0xFF00FF00}.
                    colours = new int[w.length];
                    for (int i = 1; i < w.length; i++) {
                        colours[i] = 0xFF000000 | Integer.parseInt(w[i], 16);
                    }
                    break;
                case "frame": {
                    int width = Integer.parseInt(w[1]);
                    int height = Integer.parseInt(w[2]);
                    int[] f = sheet.frame(width, height, Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    // Any seventh word makes the box a triangle.
                    boolean triangle = w.length > 6;
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // The allowed distance from the centre shrinks by 2 * width / height a
                            // row. For 4 x 4, row 0 fills all four columns, row 1 fills columns 1
                            // and 2, and rows 2 and 3 stay empty.
                            if (!triangle || Math.abs(2 * x + 1 - width) <= width - 2 * y * width / height) {
                                sheet.pixel(f[0] + x, f[1] + y, Integer.parseInt(w[5]));
                            }
                        }
                    }
                    break;
                }
                case "anim": {
                    // The index, then frame and duration pairs: "anim 2 0:5 1:5" gives {2, 0, 5,
                    // 1, 5}.
                    int[] anim = new int[2 * w.length - 3];
                    anim[0] = Integer.parseInt(w[1]);
                    for (int i = 2; i < w.length; i++) {
                        String[] fd = w[i].split(":");
                        anim[2 * i - 3] = Integer.parseInt(fd[0]);
                        anim[2 * i - 2] = Integer.parseInt(fd[1]);
                    }
                    anims.add(anim);
                    break;
                }
                case "tiles": {
                    Sheet tiles = new Sheet();
                    // Index 0 stays see-through and tile k takes colour k + 1. Two colours make
                    // one row of two tiles, 20 x 10, with no frames.
                    int[] tileColours = new int[w.length - 2];
                    for (int i = 3; i < w.length; i++) {
                        tileColours[i - 2] = 0xFF000000 | Integer.parseInt(w[i], 16);
                        int[] f = tiles.tile(i - 3);
                        for (int y = 0; y < 10; y++) {
                            for (int x = 0; x < 10; x++) {
                                tiles.pixel(f[0] + x, f[1] + y, i - 2);
                            }
                        }
                    }
                    put(w[1], Integer.parseInt(w[2]), tiles.toBytes(new int[][] {tileColours}, new ArrayList<>()));
                    break;
                }
                case "types": {
                    // Pairs of shorts in order, actor type t's at 2t and 2t + 1: "types 4:12 5:8"
                    // gives {4, 12, 5, 8}.
                    int[] types = new int[2 * (w.length - 1)];
                    for (int i = 1; i < w.length; i++) {
                        String[] sh = w[i].split(":");
                        types[2 * i - 2] = Integer.parseInt(sh[0]);
                        types[2 * i - 1] = Integer.parseInt(sh[1]);
                    }
                    put("6", 0, array(1, types));
                    break;
                }
                case "png": {
                    // n is 0 for the four-argument form, which writes a file of that name, and 1
                    // when a pack and entry are given; the later words shift by n.
                    int n = w.length - 5;
                    BufferedImage image = new BufferedImage(Integer.parseInt(w[2 + n]), Integer.parseInt(w[3 + n]), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = image.createGraphics();
                    // The colour is read as hex RGB, and the image has no alpha.
                    g.setColor(new Color(Integer.parseInt(w[4 + n], 16)));
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    if (n == 0) {
                        files.put(w[1], png.toByteArray());
                    } else {
                        put(w[1], Integer.parseInt(w[2]), png.toByteArray());
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Writes the last sprite. A frame line before any sprite line, or a file with no sprite
        // line, fails on the null sheet.
        put(pack, entry, sheet.toBytes(new int[][] {colours}, anims));
    }

    /**
     * A level file: "map" then rows of the legend's characters up to an empty line (. floor, # wall,
     * ~ water, g exit, c checkpoint, d door, , path, s sign), and "actor" lines, each the
     * actor's shorts: type, id, x, y, flags and the fields its type reads.
     */
    static final String LEGEND = ".#~gcd,s";
    /**
     * Code per legend character, by index: 16 for wall, 17 for water, 0 for the rest.
     */
    static final int[] CODES = {0, 16, 17, 0, 0, 0, 0, 0};

    static void level(int pack, List<String> lines) {
        List<String> rows = new ArrayList<>();
        Bytes script = new Bytes();
        boolean inMap = false;
        for (String line : lines) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            // The map marker must be the whole line as read.
            if (line.equals("map")) {
                inMap = true;
            } else if (w[0].equals("actor")) {
                inMap = false;
                // An actor is its value count as one byte, then each value as a u16: "actor 8 1 40
                // 60 0" gives 5, then five shorts.
                script.u8(w.length - 1);
                for (int i = 1; i < w.length; i++) {
                    script.u16(Integer.parseInt(w[i]));
                }
            } else if (inMap) {
                // Rows come from the raw line, as # is a wall here and the comment strip would cut
                // it; an empty line ends the map.
                inMap = !line.isEmpty();
                if (inMap) {
                    rows.add(line);
                }
            }
        }
        // The first row sets the width, and the map needs at least one row. A row of another
        // length, or one with a character outside the legend, stops the build, naming the level
        // from 0.
        int width = rows.get(0).length();
        byte[] codes = new byte[width * rows.size()];
        byte[] tiles = new byte[codes.length];
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < width; x++) {
                int kind = rows.get(y).length() == width ? LEGEND.indexOf(rows.get(y).charAt(x)) : -1;
                if (kind < 0) {
                    throw new IllegalArgumentException("level " + (pack - 8) + " row " + y + ": " + rows.get(y));
                }
                codes[y * width + x] = (byte) CODES[kind];
                // The tile number is the legend index: . is 0, # is 1, ~ is 2, and so on up to s
                // as 7.
                tiles[y * width + x] = (byte) kind;
            }
        }
        // Width and height as u16; the same array goes into entries 2 and 5, and entries 3 and 6
        // are zero-filled layers of the map's size.
        byte[] header = new Bytes().u16(width).u16(rows.size()).toByteArray();
        String name = String.valueOf(pack);
        put(name, 0, script.toByteArray());
        put(name, 1, codes);
        put(name, 2, header);
        put(name, 3, new byte[codes.length]);
        put(name, 4, tiles);
        put(name, 5, header);
        put(name, 6, new byte[codes.length]);
    }

    /**
     * strings.txt: "[N]" starts entry N of /CZ, then "ID text" lines; entry 1 holds ids 0 to 193
     * and each level's entry goes on from 194.
     */
    static void strings(String text) {
        List<List<String>> entries = new ArrayList<>();
        List<String> current = null;
        int next = 0;
        for (String line : text.split("\n")) {
            if (line.startsWith("[")) {
                current = new ArrayList<>();
                entries.add(current);
                // The bracketed number is not read, so entries are numbered by the order of their
                // [ lines. The first two entries start their ids at 0, and the third on at 194.
                next = entries.size() > 2 ? 194 : 0;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                // Ids must run 0, 1, 2 and on in each entry with no gap or repeat; the text is
                // everything after the first space.
                if (Integer.parseInt(line.substring(0, space)) != next++) {
                    throw new IllegalArgumentException("string out of order: " + line);
                }
                current.add(line.substring(space + 1));
            }
        }
        if (entries.get(1).size() != 194) {
            throw new IllegalArgumentException("entry 1 holds " + entries.get(1).size() + " strings, not 194");
        }
        for (int e = 0; e < entries.size(); e++) {
            Bytes data = new Bytes();
            // An entry is its count, then each string's end offset in the UTF-8 data, then the
            // data: "Hi" and "Yes" give 2, 2, 5, "HiYes". Each string starts where the one before
            // ends, the first at 0.
            Bytes b = new Bytes().u32(entries.get(e).size());
            for (String s : entries.get(e)) {
                data.bytes(s.getBytes(StandardCharsets.UTF_8));
                b.u32(data.size());
            }
            put("CZ", e, b.bytes(data.toByteArray()).toByteArray());
        }
    }

    /** The image and frames of one sprite, packed in rows 128 pixels wide. */
    static class Sheet {
        /**
         * Each frame is x, y, w, h, dx and dy, the six shorts Sprite.load reads.
         */
        final List<int[]> frames = new ArrayList<>();
        /**
         * Colour index keyed by py * 4096 + px; pixels never set come out as 0.
         */
        final Map<Integer, Integer> pixels = new TreeMap<>();
        int x;
        int y;
        int rowHeight;
        /**
         * The size covers every frame or tile, starting at 1 x 1 so an empty sheet still has one
         * pixel.
         */
        int width = 1;
        int height = 1;

        int[] frame(int w, int h, int dx, int dy) {
            // A frame that would pass column 128 starts a new row under the tallest frame of the
            // current row. Frames of 100 x 20, then 40 x 8, put the second at (0, 20).
            if (x + w > 128) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            int[] f = {x, y, w, h, dx, dy};
            frames.add(f);
            x += w;
            rowHeight = Math.max(rowHeight, h);
            width = Math.max(width, x);
            height = Math.max(height, y + h);
            return f;
        }

        /**
         * Tiles lie in one row of 10 x 10 cells, and each call sets the size from its index, so
         * tiles must come in rising order.
         */
        int[] tile(int i) {
            width = 10 * (i + 1);
            height = 10;
            return new int[] {10 * i, 0};
        }

        void pixel(int px, int py, int colour) {
            pixels.put(py * 4096 + px, colour);
        }

        byte[] toBytes(int[][] palettes, List<int[]> anims) {
            // The colour count comes from the first palette, so every palette must have that
            // length.
            Bytes b = new Bytes().u16(width).u16(height).u8(palettes.length).u8(palettes[0].length);
            for (int[] palette : palettes) {
                for (int colour : palette) {
                    b.u32(colour);
                }
            }
            for (int py = 0; py < height; py++) {
                for (int px = 0; px < width; px++) {
                    b.u8(pixels.getOrDefault(py * 4096 + px, 0));
                }
            }
            b.u16(frames.size());
            for (int[] f : frames) {
                for (int v : f) {
                    // Negative dx or dy go out as their low 16 bits, which Sprite.load reads back
                    // as signed shorts.
                    b.u16(v);
                }
            }
            // The animation count is the highest index + 1. An index with no anim line gets one
            // pair, frame 0 for 1 game frame, and where two lines share an index the later wins.
            int count = 0;
            for (int[] a : anims) {
                count = Math.max(count, a[0] + 1);
            }
            b.u16(count);
            for (int i = 0; i < count; i++) {
                int[] anim = {i, 0, 1};
                for (int[] a : anims) {
                    if (a[0] == i) {
                        anim = a;
                    }
                }
                // The pair count, then the pairs, skipping the index held at anim[0].
                b.u16(anim.length / 2);
                for (int k = 1; k < anim.length; k++) {
                    b.u16(anim[k]);
                }
            }
            return b.toByteArray();
        }
    }

    /**
     * write keeps only the low 8 bits, so u32(0x12345678) writes 78 56 34 12 and be32 writes 12 34
     * 56 78; each writer returns this for chaining.
     */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes ascii(String s) {
            return bytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        Bytes bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
