/*
 * Checks single routines of the running game by calling them through reflection, with level 0
 * loaded and the game loop stopped. start launches one Phone for the whole class, plays into level
 * 0, sets paused and sleeps 100 ms, so no frame moves actors while the tests set fields and call
 * methods. The tests share the level, so the ones that change shared state put it back: the
 * creature's type, maxStars, and the hero and paused flag after the checkpoint test reloads the
 * level. Positions are given in whole pixels and stored shifted left by 8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, called in the running suite with the first level loaded and the
 * game loop held still.
 */
public class RulesTest {
    /**
     * Static, since one level serves every test; hero must be fetched again after startLevel, as
     * the checkpoint test does.
     */
    private static Phone phone;
    private static Object hero;

    @BeforeClass
    public static void start() {
        phone = new Phone();
        phone.toMenu();
        phone.play(0);
        phone.set("GameCanvas", "paused", true);
        // The sleep gives a frame already under way time to finish before the tests read state.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        hero = phone.hero();
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
    }

    private static Object call(String name, Object... args) throws Exception {
        return phone.call("GameCanvas", name, args);
    }

    private static void place(int x, int y) {
        // Whole pixels to 8-bit fixed point, e.g. 60 << 8 = 15360.
        Phone.set(hero, "posX", x << 8);
        Phone.set(hero, "posY", y << 8);
    }

    @Test
    public void packEntriesAndStringsAreReadWhereTheOffsetsSay() throws Exception {
        call("openResource", "/5");
        int[] offsets = (int[]) phone.get("GameCanvas", "resourceOffsets");
        // Entry n holds offsets[n+1] - offsets[n] - 1 bytes, e.g. offsets 100 and 140 give 39.
        for (int entry = 15; entry >= 0; entry--) {
            assertEquals(offsets[entry + 1] - offsets[entry] - 1, ((byte[]) call("readResource", entry)).length);
        }
        call("closeResource");

        // The texts carry Czech letters with diacritics, so they exercise the UTF-8 decoding.
        assertEquals(198, phone.get("GameCanvas", "stringCount"));
        assertEquals("Smazat veškerý postup?", phone.text(193));
        assertEquals("Údolí", phone.text(194));
        assertEquals("Žlutá plocha je východ z úrovně.", phone.text(197));

        byte[] text = "ž!".getBytes("UTF-8");
        // ž takes two bytes and ! takes one; a cut after the first byte, or a three-byte lead
        // followed by a byte that is not a continuation byte, gives an empty string, not a partial
        // one.
        assertEquals("ž!", call("decodeUtf8", text, 0, text.length));
        assertEquals("", call("decodeUtf8", text, 0, 1));
        assertEquals("", call("decodeUtf8", new byte[] {(byte) 0xE2, (byte) 0x82, 0x41}, 0, 3));
    }

    @Test
    public void aCheckpointBringsBackTheActorsAndTheScore() throws Exception {
        byte[] data = new byte[26];
        place(60, 75);
        Phone.set(hero, "heading", 180);
        // writeState fills all 26 bytes from offset 0 and returns 26; readState then restores the
        // position and heading, both changed in between.
        assertEquals(26, Phone.invoke(hero, "writeState", data, 0));
        place(90, 95);
        Phone.set(hero, "heading", 0);
        Phone.invoke(hero, "readState", data, 0);
        assertEquals(60 << 8, Phone.get(hero, "posX"));
        assertEquals(180, Phone.get(hero, "heading"));

        phone.set("GameCanvas", "score", 3);
        // storeProgress saves the checkpoint, and startLevel(true) reloads from it, bringing back
        // x 60 and the score 3 that were changed after saving.
        call("storeProgress", 0);
        place(200, 95);
        phone.set("GameCanvas", "score", 0);
        call("startLevel", true);
        // The hero is fetched anew after the reload, and paused is set again so the loop stays
        // still for the later tests.
        hero = phone.hero();
        assertEquals(60, (Integer) Phone.get(hero, "posX") >> 8);
        assertEquals(3, phone.get("GameCanvas", "score"));
        phone.set("GameCanvas", "paused", true);
    }

    @Test
    public void theCameraFollowsWithinTheMap() throws Exception {
        place(20, 20);
        // snapCamera moves the view at once; without it, one call moves viewX only 3 pixels toward
        // the hero. The view clamps to 0, 0 at the top left and to 400 - 128 across and 160 - 132
        // down at the far corner.
        phone.set("GameCanvas", "snapCamera", true);
        call("updateCamera");
        assertEquals(0, phone.get("GameCanvas", "viewX"));
        assertEquals(0, phone.get("GameCanvas", "viewY"));
        place(395, 155);
        call("updateCamera");
        assertEquals(3, phone.get("GameCanvas", "viewX"));
        phone.set("GameCanvas", "snapCamera", true);
        call("updateCamera");
        assertEquals(400 - 128, phone.get("GameCanvas", "viewX"));
        assertEquals(160 - 132, phone.get("GameCanvas", "viewY"));

        // two rows scrolled in at the bottom: the strip from the last row draws that row, a wall
        Image strip = Image.createImage(10, 10);
        phone.call("ActorState", "drawTiles", strip.getGraphics(), 1, 0, 15, 0, 1, 0, 0);
        int[] pixel = new int[1];
        strip.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        // Only the low 24 bits are compared, so alpha is left out.
        assertEquals(0x2F4F1F, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void tilesStopTheActorsTheyBlock() throws Exception {
        // prevTileType is a static field of MapActor, shared by every actor, so it is reset before
        // the checks.
        phone.set("MapActor", "prevTileType", 0);
        assertTrue((Boolean) Phone.invoke(hero, "isBlockedBy", (byte) 16));
        assertFalse((Boolean) Phone.invoke(hero, "isBlockedBy", (byte) 0));
        assertTrue((Boolean) Phone.invoke(hero, "isBlockedBy", (byte) 3));
        assertFalse((Boolean) Phone.invoke(hero, "isBlockedBy", (byte) 20));
        Object creature = phone.call("GameCanvas", "findActorById", 20);
        // A creature is blocked by tile 20, which the hero walks through; as type 2 it is also
        // blocked by 19 but not by 25, and type 9 is put back for the other tests.
        assertTrue((Boolean) Phone.invoke(creature, "isBlockedBy", (byte) 20));
        Phone.set(creature, "type", 2);
        assertTrue((Boolean) Phone.invoke(creature, "isBlockedBy", (byte) 19));
        assertFalse((Boolean) Phone.invoke(creature, "isBlockedBy", (byte) 25));
        Phone.set(creature, "type", 9);

        place(16, 75);
        // The position is saved before the move; pendingMove 1024 is 4 pixels in fixed point,
        // heading 180 points left, and the hero ends at 15 rather than 12, with blockedByWall set.
        Phone.invoke(hero, "saveLastPosition");
        Phone.set(hero, "heading", 180);
        Phone.set(hero, "pendingMove", 1024);
        Phone.invoke(hero, "move");
        Phone.invoke(hero, "moveAndCollide");
        assertEquals(15 << 8, Phone.get(hero, "posX"));
        assertEquals(true, Phone.get(hero, "blockedByWall"));
    }

    /** The rank drawn for the given run: the width of its mark, 24 for the best down to 8. */
    private static int rankMark(int score, int stars, int lives) throws Exception {
        // updateResults draws through the graphics field, here into a fresh 128 by 160 image; the
        // mark is read along row 135 from x 95 to 127, counting pixels that differ from the one at
        // x 90.
        Image image = Image.createImage(128, 160);
        phone.set("GameCanvas", "graphics", image.getGraphics());
        phone.set("GameCanvas", "score", score);
        phone.set("GameCanvas", "stars", stars);
        phone.set("GameCanvas", "lives", lives);
        call("updateResults");
        int[] row = new int[38];
        image.getRGB(row, 0, 38, 90, 135, 38, 1);
        int width = 0;
        for (int x = 5; x < 38; x++) {
            width += row[x] != row[0] ? 1 : 0;
        }
        return width;
    }

    @Test
    public void theBonusSetsTheRank() throws Exception {
        // Level 0 offers 8 coins and 2 stars; e.g. 4 coins, 2 stars and 1 life give a mark 20
        // wide, and with maxStars 0, all coins and no stars give 16.
        assertEquals(8, phone.get("GameCanvas", "totalCoins"));
        assertEquals(2, phone.get("GameCanvas", "maxStars"));
        assertEquals(24, rankMark(8, 2, 0));
        assertEquals(20, rankMark(4, 2, 1));
        assertEquals(12, rankMark(4, 1, 2));
        assertEquals(8, rankMark(0, 0, 4));
        phone.set("GameCanvas", "maxStars", 0);
        assertEquals(16, rankMark(8, 0, 0));
        phone.set("GameCanvas", "maxStars", 2);
    }

    @Test
    public void anglesAndSines() throws Exception {
        // sinFixed and cosFixed take degrees and return 256 for 1.0; e.g. 45 degrees gives 181,
        // about 256 times 0.7071.
        int[] degrees = {0, 45, 90, 135, 180, 270};
        int[] sines = {0, 181, 256, 181, 0, -256};
        int[] cosines = {256, 181, 0, -181, -256, 0};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(sines[i], call("sinFixed", degrees[i]));
            assertEquals(cosines[i], call("cosFixed", degrees[i]));
        }
        // atan2Fixed takes x then y and splits a turn into 256 steps: 32 is 45 degrees and 160 is
        // 225; degreesFromFixed turns 192 into 270 = 192 × 360 / 256.
        assertEquals(0, call("atan2Fixed", 10, 0));
        assertEquals(32, call("atan2Fixed", 10, 10));
        assertEquals(64, call("atan2Fixed", 0, 5));
        assertEquals(128, call("atan2Fixed", -5, 0));
        assertEquals(192, call("atan2Fixed", 0, -5));
        assertEquals(160, call("atan2Fixed", -7, -7));
        assertTrue((Integer) call("atan2Fixed", 10, 1) < 8);
        assertEquals(270, call("degreesFromFixed", 192));
    }

    @Test
    public void textWrapsAtSpacesLineFeedsAndLongWords() throws Exception {
        Object font = phone.get("GameCanvas", "textFont");
        // wrapText gives the line count at index 0 and the widest line's width at 2; measured
        // unwrapped, "aaa bbb" sets a width that pushes "ccc" onto a second line from index 8 to
        // 11, and the returned array is the one kept in Sprite.lastWrap.
        int width = ((short[]) Phone.invoke(font, "wrapText", "aaa bbb", 1000))[2];
        short[] lines = (short[]) Phone.invoke(font, "wrapText", "aaa bbb ccc", width);
        assertSame(lines, phone.get("Sprite", "lastWrap"));
        assertEquals(2, lines[0]);
        assertEquals(8, lines[1]);
        assertEquals(11, lines[3]);
        assertEquals(width, lines[2]);
        assertEquals("aaa bbb\nccc", Phone.invoke(font, "wrapString", "aaa bbb ccc", width));

        // A line feed breaks the line, and the next line starts after it at index 3; a word wider
        // than the limit is split so the widest line stays within 20.
        lines = (short[]) Phone.invoke(font, "wrapText", "ab\ncd", 1000);
        assertArrayEquals(new short[] {2, 3}, new short[] {lines[0], lines[1]});
        lines = (short[]) Phone.invoke(font, "wrapText", "mmmmmmmmmm", 20);
        assertTrue(lines[0] > 1);
        assertTrue(lines[2] <= 20);
    }
}
