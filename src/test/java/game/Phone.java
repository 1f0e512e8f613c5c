package game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts the packaged game in MicroEmulator headless, as the phone does, and reaches the
 * running Game through the MIDlet's class loader by reflection.
 */
public final class Phone {
    /**
     * Resolved against the working directory, so tests must run from the project root after the
     * JAR has been packaged.
     */
    public static final String JAR = new File("target/dog.jar").getAbsolutePath();
    /**
     * The headless emulator is launched only once per JVM. Later starts reuse it and go through
     * its launcher.
     */
    private static boolean booted;

    public final Object midlet;
    public final ClassLoader loader;
    public final Object game;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        // The game's classes come from this loader, not the test's, so they are reached by
        // reflection and loaded with type().
        loader = midlet.getClass().getClassLoader();
        // This reads a static field once. If the MIDlet later assigns a new game, this Phone keeps
        // the old object.
        game = midlet.getClass().getField("game").get(null);
    }

    /** Starts the game from a JAR or JAD; keepStore leaves the phone's record stores as they are. */
    public static Phone start(String url, boolean keepStore) throws Exception {
        // The wait below returns only a MIDlet other than this one, so a game left running from a
        // previous start is not mistaken for the new one.
        Object old = MIDletBridge.getCurrentMIDlet();
        if (!booted) {
            booted = true;
            // the device options of the README's start: the phone at the game's own screen size
            Headless.main(new String[] {"--resizableDevice", "176", "208", url});
        } else {
            if (!keepStore) {
                // Stores are cleared before the suite opens, so the game sees a first start.
                // ProgressTest passes keepStore to read its save back.
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            // Here url must be a file path, since it becomes a file URI.
            Common.openMIDletUrlSafe(new File(url).toURI().toString());
            // the phone lists the suite's MIDlets: launch DOG from its launcher
            long end = System.currentTimeMillis() + 20000;
            // Waits until the launcher is current and its list exists; commandAction needs both.
            while (!(MIDletBridge.getCurrentMIDlet() instanceof Launcher) || get(MIDletBridge.getCurrentMIDlet(), "menuList") == null) {
                assertTrue("the launcher lists DOG", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
            // From here the wait below only has to skip the launcher.
            old = launcher;
            // This does what choosing Launch on the phone's list does.
            launcher.commandAction((Command) get(launcher, "CMD_LAUNCH"), (Displayable) get(launcher, "menuList"));
        }
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Object m = MIDletBridge.getCurrentMIDlet();
            // The check goes by class name, which holds whichever loader defined the class.
            if (m != null && m != old && m.getClass().getName().equals("game.DOGMIDlet")) {
                return new Phone(m);
            }
            assertTrue("the MIDlet starts", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    public static Phone start() throws Exception {
        return start(JAR, false);
    }

    /** Starts and turns the sound on at the question: the main menu, ready for keys. */
    public static Phone atMenu() throws Exception {
        return atMenu(start());
    }

    public static Phone atMenu(Phone p) {
        // The left soft key answers the sound question with yes (see StartTest).
        p.waitFor(() -> p.state() == 96, "the sound question");
        p.key(6);
        p.menuReady();
        return p;
    }

    /** Waits for the main menu with its title bar in place, where it takes keys */
    public void menuReady() {
        // State 101 alone is not enough. Keys are pressed only once logoY is within 50 of screenH.
        waitFor(() -> state() == 101 && i("logoY") <= i("screenH") - 50, "the main menu");
    }

    /** The colour at (x, y) of a frame that the game paints now, on an image of the phone's canvas size */
    public int pixel(int x, int y) {
        // The frame is painted off-screen, so the result does not wait on the emulator's repaint.
        Image screen = Image.createImage((Integer) call("getWidth"), (Integer) call("getHeight"));
        call("paint", screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha is dropped so results compare with plain 0xRRGGBB values such as 0xffd700.
        return rgb[0] & 0xffffff;
    }

    /** Record 1 of the phone's record store "DOG" */
    public static byte[] savedRecord() throws Exception {
        // With false the store is not created, so this throws if the game never saved. MIDP record
        // ids start at 1.
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("DOG", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** A number field of a sprite or other object of the game */
    public static int n(Object target, String field) {
        return ((Number) get(target, field)).intValue();
    }

    /** Starts, unlocks all levels on the menu ('*' five times) and plays the level to its first move or dialog */
    public static Phone inLevel(int level) throws Exception {
        Phone p = atMenu();
        // Level 1 is always open, so the unlock keys are sent only for later levels.
        for (int i = 0; level > 1 && i < 5; i++) {
            p.key(42);
        }
        p.key(5);
        p.waitFor(() -> p.state() == 110, "the level select");
        // This moves down from the first entry, one press per level.
        for (int i = 1; i < level; i++) {
            p.key(2);
        }
        p.key(5);
        p.waitFor(() -> p.state() == 109 && p.get("introLines") != null, "the level intro");
        p.key(5);
        // && binds tighter than ||, so state 14 (a dialog) is enough. State 11 also needs loading
        // phase 5 and unlocked input.
        p.waitFor(() -> p.state() == 14 || p.state() == 11 && p.i("loadPhase") == 5 && !p.is("inputLocked"), "the level");
        return p;
    }

    public int musicState() {
        return (Integer) call(get(get("music"), "player"), "getState");
    }

    public Object player() {
        return get("playerSprite");
    }

    public Object sprite(int index) {
        return ((Object[]) get("sprites"))[index];
    }

    /** Opens the pause menu, where nothing moves, calls the game there and comes back to play */
    public Object paused(String method, Object... args) {
        pause();
        Object result = call(method, args);
        key(7);
        return result;
    }

    /** The left soft key in play: the pause menu with its five items */
    public void pause() {
        key(6);
        // This waits for the five items to be filled in, not just for the state change.
        waitFor(() -> state() == 18 && ((String[]) get("menuItems")).length == 5, "the pause menu");
    }

    public int state() {
        return ((Number) get("state")).intValue();
    }

    public int i(String name) {
        return ((Number) get(name)).intValue();
    }

    public boolean is(String name) {
        return (Boolean) get(name);
    }

    public Object get(String name) {
        return get(game, name);
    }

    public void set(String name, Object value) {
        try {
            field(game.getClass(), name).set(game, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public Object call(String name, Object... args) {
        return call(game, name, args);
    }

    public static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the target (a Class for static methods) by name and argument count. */
    public static Object call(Object target, String name, Object... args) {
        // A Class target means a static method, which is invoked with a null receiver.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and argument count are matched, so the first such overload found
                // wins. Boxed arguments are unboxed by invoke.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The game's own exception is unwrapped so the failure shows its cause.
                        throw new AssertionError(e.getCause());
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Superclass fields are found too. A subclass field with the same name hides them.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public Class<?> type(String name) {
        try {
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key as the phone does (abs key codes: 1-5 arrows and fire, 6/7 soft keys, 48-57 digits) */
    public void press(int code) {
        // The phone sends negative codes. This returns only after the game thread has taken the
        // key, so successive keys do not merge.
        call("keyPressed", -code);
        waitFor(() -> !is("keyPending"), "key " + code + " taken");
    }

    public void release(int code) {
        call("keyReleased", -code);
        waitFor(() -> !is("releasePending"), "release of " + code + " taken");
    }

    public void key(int code) {
        press(code);
        release(code);
    }

    /** Holds a key down for a number of frames */
    public void hold(int code, int frames) {
        press(code);
        frames(frames);
        release(code);
    }

    public void frames(int n) {
        try {
            // The long cast keeps the product from overflowing. For example, 30 frames at a
            // frameDelay of 60 sleep 1820 ms.
            Thread.sleep(n * (long) i("frameDelay") + 20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public void waitFor(BooleanSupplier condition, String what) {
        // Each wait has its own 15 s limit and polls every 20 ms on the test thread.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
