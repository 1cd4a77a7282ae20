import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The built MIDlet suite in MicroEmulator with no window, set up as org.microemu.app.Headless
 * does: the test presses the phone's keys and reads the game's state through reflection, since
 * the suite runs in the emulator's own class loader.
 */
final class Phone {
    /**
     * Game key codes as the emulator sends them; digit keys are pressed by their character codes,
     * so '0' is 48.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** One emulator for the whole run, as on a phone; each Phone starts the MIDlet anew in it. */
    private static Common emulator;
    /**
     * Replaced on each launch, so the reflection below always reaches the newest instance and its
     * classes.
     */
    private MIDlet midlet;

    /** Starts the suite on a phone whose record stores are empty. */
    Phone() {
        // The emulator is built only once per JVM, so every later Phone reuses its display,
        // devices and parameters.
        if (emulator == null) {
            emulator = new Common(new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                // Resources come from the running MIDlet's class, because only the suite's own
                // class loader sees its jar.
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }

                // Every platform request is refused, so the game can never leave the emulator to
                // open a link.
                public boolean platformRequest(String url) {
                    return false;
                }
            });
            // Record stores are kept in memory, so nothing survives the JVM, and the MIDlet class
            // is loaded from the built jar.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "target/natm.jad",
                    "--appclasspath", "target/natm.jar", "GloftNATM")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // Stores are emptied before each new Phone, so no saved progress leaks from one test into
        // the next; a later launch() keeps them.
        emulator.getRecordStoreManager().deleteStores();
        launch();
    }

    /** Starts the MIDlet, a new instance with fresh classes, and lets frames pass quickly. */
    void launch() {
        // A new MIDlet instance from freshly loaded classes, so static game state starts over too.
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // screenState is negative before the loop starts and after it ends, so this waits for the
        // first screen.
        waitFor("the game loop", () -> screen() >= 0);
        set("GameCanvas", "frameDelayMs", 5);
    }

    /** Ends the MIDlet as the phone does when leaving it, and waits until it has ended. */
    void quit() throws Exception {
        // A MIDlet that has already ended, for example through the exit entry, is not destroyed a
        // second time.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            host().destroyApp(true);
        }
        // the game's thread hands the phone back to the launcher as it ends
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("MIDletThread")));
    }

    /** The MIDlet as its host, the phone, sees it. */
    MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private DisplayAccess keys() {
        return host().getDisplayAccess();
    }

    /**
     * Only this loader has the game's classes; loading them by name from the test's class path
     * would fail or give other classes.
     */
    Class<?> type(String name) {
        try {
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks in the class itself first, then in each superclass, so a field declared lower down
     * hides one of the same name above it.
     */
    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A static field of one of the game's classes. */
    Object get(String type, String name) {
        try {
            return field(type(type), name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void set(String type, String name, Object value) {
        try {
            field(type(type), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object of the game. */
    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches by name and argument count only; the first method found with that count is called,
     * and boxed arguments are unboxed by reflection.
     */
    private static Object invoke(Class<?> type, Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls a static method of one of the game's classes. */
    Object call(String type, String name, Object... args) throws Exception {
        return invoke(type(type), null, name, args);
    }

    /** Calls a method of an object of the game. */
    static Object invoke(Object owner, String name, Object... args) throws Exception {
        return invoke(owner.getClass(), owner, name, args);
    }

    int screen() {
        return (Integer) get("GameCanvas", "screenState");
    }

    int level() {
        return (Integer) get("GameCanvas", "levelIndex");
    }

    Object hero() {
        return get("GameCanvas", "player");
    }

    int health() {
        return (Integer) get(hero(), "health");
    }

    String text(int id) throws Exception {
        return (String) call("GameCanvas", "getString", id);
    }

    void press(int key) {
        hold(key, 2);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Holds a key down for some frames. */
    void hold(int key, int frames) {
        // Releasing and then waiting one frame lets the next press of the same key count as a new
        // press.
        keys().keyPressed(key);
        frames(frames);
        keys().keyReleased(key);
        frames(1);
    }

    /** Waits until the game has run some more frames; a new screen counts them from 0 again. */
    void frames(int count) {
        // The counter starts again at 0 on a new screen and stops when the MIDlet ends, so both
        // cases also end the wait.
        int start = (Integer) get("GameCanvas", "frameCount");
        waitFor(count + " frames", () -> {
            int now = (Integer) get("GameCanvas", "frameCount");
            return now >= start + count || now < start || screen() < 0;
        });
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) {
        // Sixty seconds; a timeout names the screen that was shown.
        long deadline = System.currentTimeMillis() + 60000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out waiting for " + what + " on screen " + screen());
                }
                Thread.sleep(2);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError("while waiting for " + what, e);
        }
    }

    void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    /** From the start to the main menu, with the sound left off. */
    void toMenu() {
        waitForScreen(23);
        press(FIRE);
        waitForScreen(18);
        press(FIRE);
        waitForScreen(2);
    }

    /** From the main menu into play on a level: the secret keys open every level to select. */
    void play(int level) {
        // Pressed on the main menu, these keys open every level in the selection.
        press('0', '7', '1', '7');
        press(FIRE);
        waitForScreen(16);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        enterLevel();
    }

    /** From a level's loading screen into play. */
    void enterLevel() {
        // FIRE counts only after the loading screen has run more than 40 frames.
        waitFor("the level to load", () -> screen() == 9 && (Integer) get("GameCanvas", "frameCount") > 40);
        press(FIRE);
        waitForScreen(8);
    }
}
