/*
 * Plays the built game through Phone's headless emulator by sending key codes, then checks the
 * game's state by reading GameCanvas statics and actor fields through reflection. JUnit makes a
 * new instance for each test, so the field initializer relaunches the MIDlet with empty record
 * stores, and the @After method ends it before the next test. The private helpers turn goals into
 * key presses: choose scrolls a menu to a string id, walk holds one direction until the hero
 * arrives or stalls, and fight and strike face a creature and hit it until its state reads -2.
 * Positions come from posX and posY, whose low 8 bits are a fraction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * One test for each thing the game offers, played through the phone's keys on the built suite.
 */
public class PlayThroughTest {
    private final Phone phone = new Phone();

    /**
     * Phone.quit also waits for the MIDlet's threads to end, so the next test's Phone starts with
     * no game still running.
     */
    @After
    public void quit() throws Exception {
        phone.quit();
    }

    /**
     * The menu on screen is an array of string ids, and the cursor field indexes it, so entries
     * are compared as ids such as 24 or 33.
     */
    private byte[] menu() {
        return (byte[]) phone.get("GameCanvas", "currentMenu");
    }

    /** Picks a menu entry by its string id. */
    private void choose(int entry) {
        // Each DOWN press moves the cursor one entry; the id must be in the current menu for the
        // loop to stop.
        while (menu()[(Integer) phone.get("GameCanvas", "cursor")] != entry) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /**
     * Keeps only the whole pixels of the 8-bit fixed-point position, e.g. 38500 >> 8 = 150.
     */
    private int x(Object actor) {
        return (Integer) Phone.get(actor, "posX") >> 8;
    }

    private int y(Object actor) {
        return (Integer) Phone.get(actor, "posY") >> 8;
    }

    /** Walks the hero along one axis until it gets there or stops moving. */
    private void walk(int key, int to) {
        // LEFT and RIGHT are measured on x, UP and DOWN on y; the key is never reversed, so the
        // caller picks the one that heads toward the target.
        boolean across = key == Phone.LEFT || key == Phone.RIGHT;
        int at = across ? x(phone.hero()) : y(phone.hero());
        // Stops within 2 pixels of the target, or after 5 one-frame holds in a row with no
        // movement, as against a wall; any step resets the stall count.
        for (int stalls = 0; Math.abs(at - to) > 2 && stalls < 5; ) {
            phone.hold(key, 1);
            int now = across ? x(phone.hero()) : y(phone.hero());
            stalls = now == at ? stalls + 1 : 0;
            at = now;
        }
    }

    /** Turns to the creature and strikes until it is gone. */
    private void fight(Object creature) {
        // At most 200 strikes; the loop ends as soon as the creature's state field reads -2, the
        // value StateTable gives for removing an actor, and it does not fail by itself if that
        // never comes.
        for (int i = 0; i < 200 && (Integer) Phone.get(creature, "state") != -2; i++) {
            strike(creature);
        }
    }

    /** Faces the creature, stepping toward it unless already beside it, and strikes once. */
    private void strike(Object creature) {
        int dx = x(creature) - x(phone.hero());
        int dy = y(creature) - y(phone.hero());
        // The larger distance picks the axis, and ties go vertical; headings are degrees with 0
        // right, 90 down, 180 left and 270 up.
        boolean across = Math.abs(dx) > Math.abs(dy);
        int heading = across ? (dx > 0 ? 0 : 180) : (dy > 0 ? 90 : 270);
        // Steps one frame toward the creature when it is more than 12 pixels away on either axis
        // or the hero faces elsewhere; e.g. dx -20 and dy 5 give heading 180, and since 20 > 12,
        // LEFT is held before FIRE.
        if (Math.max(Math.abs(dx), Math.abs(dy)) > 12 || !Phone.get(phone.hero(), "heading").equals(heading)) {
            phone.hold(across ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP), 1);
        }
        phone.press(Phone.FIRE);
    }

    /**
     * Looks an actor up in the running level by its id; ids such as 20 or 30 come from the level
     * data.
     */
    private Object actor(int id) throws Exception {
        return phone.call("GameCanvas", "findActorById", id);
    }

    @Test
    public void startsThroughTheSoundQuestionToTheMenu() {
        // On screen 23, UP then FIRE turns the sound on, while toMenu presses FIRE alone and
        // leaves it off.
        phone.waitForScreen(23);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(true, phone.get("GameCanvas", "soundOn"));
        phone.waitForScreen(18);
        phone.press(Phone.FIRE);
        phone.waitForScreen(2);
        assertEquals("[24, 28, 31, 35, 32, 33]", java.util.Arrays.toString(menu()));
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        phone.toMenu();
        // Entry 28 opens screen 30, and SOFT_RIGHT backs out of each screen to the menu, screen 2.
        choose(28);
        phone.waitForScreen(30);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2);

        choose(31);
        phone.waitForScreen(3);
        // On screen 3, FIRE acts on the row under the cursor: sound, then vibration after DOWN,
        // then a third row that opens a dialog, which FIRE closes.
        phone.press(Phone.FIRE);
        assertEquals(true, phone.get("GameCanvas", "soundOn"));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(true, phone.get("GameCanvas", "vibrateOn"));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(true, phone.get("GameCanvas", "dialogOpen"));
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("GameCanvas", "dialogOpen"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2);

        choose(35);
        phone.waitForScreen(5);
        // Screen 5 wraps: three RIGHTs from 0 come back to 0, and LEFT from 0 goes to 2.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(0, phone.get("GameCanvas", "cursor"));
        phone.press(Phone.LEFT);
        assertEquals(2, phone.get("GameCanvas", "cursor"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2);

        choose(32);
        phone.waitForScreen(6);
        for (int page = 1; page < 10; page++) {
            phone.press(Phone.RIGHT);
            // Each page moves listTop by 11, e.g. page 1 gives 68 and page 9 gives 156; the tenth
            // RIGHT wraps pageIndex back to 0.
            assertEquals(57 + 11 * page, phone.get("GameCanvas", "listTop"));
        }
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.get("GameCanvas", "pageIndex"));
        // getString hands string 60 back with its %V marker still in it.
        assertTrue(phone.text(60).contains("%V"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2);

        choose(33);
        // Entry 33 asks first, with string 22 as the title; UP then FIRE confirms, and screenState
        // drops to -1, which Phone.frames also treats as the game having ended.
        assertEquals(22, phone.get("GameCanvas", "titleTextId"));
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor("the MIDlet to end", () -> phone.screen() == -1);
    }

    @Test
    public void newGameTellsTheStoryAndStartsTheFirstLevel() {
        phone.toMenu();
        choose(24);
        phone.waitForScreen(13);
        // Once the story on screen 13 passes its first line, it is held 60 frames before each
        // FIRE; the first FIRE moves textIndex to 1, and the second reaches the loading screen for
        // level 0.
        phone.waitFor("the first page", () -> (Integer) phone.get("GameCanvas", "lineIndex") > 1);
        phone.frames(60);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.get("GameCanvas", "textIndex"));
        phone.frames(60);
        phone.press(Phone.FIRE);
        phone.waitForScreen(9);
        assertEquals(0, phone.level());
        phone.enterLevel();
        // The hero starts the first level at x 25.
        assertEquals(25, x(phone.hero()));
    }

    @Test
    public void theHeroPicksUpAndFights() throws Exception {
        phone.toMenu();
        phone.play(0);
        walk(Phone.RIGHT, 150);
        // The walk to x 150 passes pickups worth 4 points.
        assertEquals(4, phone.get("GameCanvas", "score"));
        // Waits for health to fall below 120, the ceiling that the healing check below also uses.
        phone.waitFor("the creature to hit", () -> phone.health() < 120);
        fight(actor(20));
        assertEquals(1, phone.get("GameCanvas", "stars"));
        int hurt = phone.health();
        walk(Phone.RIGHT, 175);
        walk(Phone.DOWN, 135);
        // The spot at 175, 135 heals 50 up to 120: e.g. health 90 ends at 120, and health 60 ends
        // at 110.
        assertEquals(Math.min(120, hurt + 50), phone.health());
    }

    @Test
    public void theExitLeadsToTheResultsAndTheNextLevel() throws Exception {
        phone.toMenu();
        phone.play(0);
        walk(Phone.RIGHT, 150);
        fight(actor(20));
        walk(Phone.RIGHT, 250);
        fight(actor(21));
        // walk never reverses, so the direction toward y 80 is chosen from wherever the fights
        // left the hero.
        walk(y(phone.hero()) < 80 ? Phone.DOWN : Phone.UP, 80);
        walk(Phone.RIGHT, 365);
        // Reaching x 365 ends the level: screen 15 shows the results, levelIndex already reads 1,
        // and totalCoins counts 8.
        phone.waitForScreen(15);
        assertEquals(1, phone.level());
        assertEquals(8, phone.get("GameCanvas", "totalCoins"));
        phone.press(Phone.FIRE);
        phone.enterLevel();
        // The second level starts the hero at x 35.
        assertEquals(35, x(phone.hero()));
    }

    @Test
    public void aBeatenHeroRetriesFromTheCheckpointOrGoesToTheMenu() throws Exception {
        phone.toMenu();
        phone.play(0);
        walk(Phone.RIGHT, 169);
        walk(Phone.DOWN, 95);
        // The walk to 169, 95 sets bit 0x20000 in actor 4's flags, and the hero then falls to 0
        // health and reaches screen 12 with no further keys.
        assertEquals(0x20000, (Integer) Phone.get(actor(4), "flags") & 0x20000);
        phone.waitForScreen(12);
        assertEquals(0, phone.health());
        // Holding SOFT_LEFT for three frames retries from the checkpoint near x 169 with one life
        // left; when screen 12 comes again, SOFT_RIGHT goes back to the menu.
        phone.hold(Phone.SOFT_LEFT, 3);
        phone.waitForScreen(8);
        assertEquals(169, x(phone.hero()), 4);
        assertEquals(1, phone.get("GameCanvas", "lives"));
        phone.waitForScreen(12);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2);
    }

    @Test
    public void thePauseMenuResumesRestartsAndLeaves() throws Exception {
        phone.toMenu();
        phone.play(0);
        walk(Phone.RIGHT, 80);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(14);
        // SOFT_LEFT in play opens the pause menu, screen 14, with these six ids; SOFT_RIGHT
        // resumes where the hero stood, within 4 pixels.
        assertEquals("[26, 25, 31, 35, 34, 33]", java.util.Arrays.toString(menu()));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(8);
        assertEquals(80, x(phone.hero()), 4);

        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(14);
        choose(25);
        // Restart asks first under string 179 and, once confirmed, puts the hero back at the
        // starting x 25.
        assertEquals(179, phone.get("GameCanvas", "titleTextId"));
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForScreen(8);
        assertEquals(25, x(phone.hero()));

        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(14);
        // Entry 34, once confirmed, leaves play for the main menu.
        choose(34);
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForScreen(2);
    }

    @Test
    public void theFurthestLevelIsKeptAcrossARestart() throws Exception {
        phone.toMenu();
        choose(24);
        phone.waitForScreen(13);
        // SOFT_RIGHT skips the story, and the secret keys in play jump straight to the results;
        // the relaunch below finds level 1 stored.
        phone.press(Phone.SOFT_RIGHT);
        phone.enterLevel();
        phone.press('0', '7', '1', '7');
        phone.waitForScreen(15);
        phone.quit();

        // launch without a new Phone keeps the record stores, so the saved progress survives the
        // restart; the record's fourth byte holds the furthest level.
        phone.launch();
        RecordStore store = RecordStore.openRecordStore("/natm_level.sav", false);
        assertEquals(1, store.getRecord(1)[3]);
        store.closeRecordStore();
        phone.toMenu();
        // With progress saved, the cursor starts on entry 27, and its level list starts on level
        // 1, with DOWN bringing the cursor back to 0.
        assertEquals(27, menu()[(Integer) phone.get("GameCanvas", "cursor")]);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16);
        assertEquals(1, phone.get("GameCanvas", "cursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("GameCanvas", "cursor"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2);
        choose(24);
        // A new game over saved progress asks first under string 162, and confirming sets
        // maxLevelReached back to 0.
        assertEquals(162, phone.get("GameCanvas", "titleTextId"));
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForScreen(13);
        assertEquals(0, phone.get("GameCanvas", "maxLevelReached"));
    }

    @Test
    public void theHostPausesAndResumesIntoThePauseMenu() throws Exception {
        phone.toMenu();
        phone.play(0);
        // pauseApp stops the loop: paused is set, no music player is left and frameCount stands
        // still for 100 ms; startApp then lands on the pause menu, not in play.
        phone.host().pauseApp();
        assertEquals(true, phone.get("GameCanvas", "paused"));
        assertNull(phone.get("GameCanvas", "musicPlayer"));
        int frame = (Integer) phone.get("GameCanvas", "frameCount");
        Thread.sleep(100);
        assertEquals(frame, phone.get("GameCanvas", "frameCount"));
        phone.host().startApp();
        assertEquals(14, phone.screen());

        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(8);
        Object canvas = phone.get("GloftNATM", "engine");
        // The canvas's hideNotify and showNotify have the same effect as the host's pause and
        // start.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(true, phone.get("GameCanvas", "paused"));
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertEquals(14, phone.screen());
    }

    @Test
    public void theSecretKeysOpenEveryLevelAndSkipToTheResults() {
        phone.toMenu();
        // On the menu, the four digit keys set godMode and put the cursor on entry 27; its list
        // then reaches level 5 with five DOWNs, and the same keys in play jump to the results with
        // levelIndex 6.
        phone.press('0', '7', '1', '7');
        assertEquals(true, phone.get("GameCanvas", "godMode"));
        assertEquals(27, menu()[(Integer) phone.get("GameCanvas", "cursor")]);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(5, phone.get("GameCanvas", "cursor"));
        phone.press(Phone.FIRE);
        phone.enterLevel();
        phone.press('0', '7', '1', '7');
        phone.waitForScreen(15);
        assertEquals(6, phone.level());
    }

    @Test
    public void theRiverIsCrossedByDoorRopeAndLift() throws Exception {
        phone.toMenu();
        phone.play(2);
        walk(Phone.RIGHT, 150);
        walk(Phone.DOWN, 110);
        // Waits for the door to leave the hero at x 225 with effectType back at 0.
        phone.waitFor("the door", () -> x(phone.hero()) == 225 && (Integer) phone.get("GameCanvas", "effectType") == 0);
        walk(Phone.RIGHT, 265);
        // State 134 is the rope row in StateTable's hero table; the wait ends once the hero is
        // past x 330 and off the rope.
        phone.waitFor("the rope's end", () -> x(phone.hero()) > 330 && (Integer) Phone.get(phone.hero(), "state") != 134);
        fight(actor(32));
        walk(Phone.DOWN, 125);
        walk(Phone.RIGHT, 395);
        // Lift actor 8 runs on its own: the test waits for it to move down (negative velocity) and
        // settle in state 103, then the hero steps on and rides it until state 103 returns with
        // trackPos above 0, where eight frames of LEFT leave the hero at y 49.
        Object lift = actor(8);
        phone.waitFor("the lift going down", () -> (Integer) Phone.get(lift, "velocity") < 0);
        phone.waitFor("the lift down", () -> (Integer) Phone.get(lift, "state") == 103);
        walk(Phone.UP, 100);
        phone.waitFor("the lift up", () -> (Integer) Phone.get(lift, "state") == 103 && (Integer) Phone.get(lift, "trackPos") > 0);
        phone.hold(Phone.LEFT, 8);
        assertEquals(49, y(phone.hero()));
        walk(Phone.RIGHT, 400);
        walk(Phone.UP, 30);
        phone.waitForScreen(15);
    }

    @Test
    public void theLastLevelsEndByShardsInscriptionAndBoss() throws Exception {
        phone.toMenu();
        phone.play(3);
        for (int id = 10; id <= 12; id++) {
            Object shard = actor(id);
            // Copying the shard's fixed-point position onto the hero puts it on the shard without
            // walking; effectType 13 follows, and FIRE moves on.
            Phone.set(phone.hero(), "posX", Phone.get(shard, "posX"));
            Phone.set(phone.hero(), "posY", Phone.get(shard, "posY"));
            phone.waitFor("the shard", () -> (Integer) phone.get("GameCanvas", "effectType") == 13);
            phone.press(Phone.FIRE);
        }
        // After the third shard the hero ends up at 700, 177; the hall's texts are done when
        // actionId is 211 and scrollOffset is 40, and '0' then ends the level.
        phone.waitFor("the hidden hall", () -> x(phone.hero()) == 700 && y(phone.hero()) == 177);
        phone.waitFor("the hall's texts", () -> (Integer) phone.get("GameCanvas", "actionId") == 211
                && (Integer) phone.get("GameCanvas", "scrollOffset") == 40);
        phone.press('0');
        phone.waitForScreen(15);
        assertEquals(4, phone.level());

        phone.press(Phone.FIRE);
        phone.enterLevel();
        // Places the hero in fixed point, lets one frame pass for the game to take it, then waits
        // for viewX to reach targetX before walking.
        Phone.set(phone.hero(), "posX", 320 << 8);
        Phone.set(phone.hero(), "posY", 75 << 8);
        phone.frames(1);
        phone.waitFor("the camera to follow", () -> phone.get("GameCanvas", "viewX").equals(phone.get("GameCanvas", "targetX")));
        walk(Phone.UP, 50);
        phone.waitFor("the inscription", () -> (Integer) phone.get("GameCanvas", "actionId") == 201);
        // FIRE advances the inscription's texts until the level ends and play, screen 8, is left.
        while (phone.screen() == 8) {
            phone.press(Phone.FIRE);
        }
        phone.waitForScreen(15);
        assertEquals(5, phone.level());

        phone.press(Phone.FIRE);
        phone.enterLevel();
        Object boss = actor(30);
        assertEquals(240, Phone.get(boss, "health"));
        // effectType 6 is answered with FIRE; strikes are made only in states 222, 223, 227 and
        // 229, which StateTable lists as the boss waiting, attacking, appearing and in its final
        // attack, and other states are waited out one frame at a time.
        while (phone.screen() == 8) {
            int state = (Integer) Phone.get(boss, "state");
            if ((Integer) phone.get("GameCanvas", "effectType") == 6) {
                phone.press(Phone.FIRE);
            } else if (state == 222 || state == 223 || state == 227 || state == 229) {
                strike(boss);
            } else {
                phone.frames(1);
            }
        }
        phone.waitForScreen(15);
        assertEquals(6, phone.level());
        // After the last level's results, FIRE leads through screens 28, 6, 31 and 30.
        phone.press(Phone.FIRE);
        phone.waitForScreen(28);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(31);
        phone.press(Phone.FIRE);
        phone.waitForScreen(30);
    }
}
