import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet JAR in MicroEmulator headless, loaded by the emulator's own MIDlet class
 * loader, and reaches into the running game through that loader: fields of GameCanvas and Actor,
 * key presses through the canvas.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -202, SOFT_RIGHT = -203;

    static ClassLoader loader;
    static Object canvas;

    /** Starts the MIDlet; rms is "memory", or "file" for stores kept under user.home. */
    static void start(String rms) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclasspath", System.getProperty("game.jar"),
            "--propertiesjad", System.getProperty("game.jad"), "GloftASC2"});
        waitFor(() -> {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != null && midlet != before && midlet.getClass().getName().equals("GloftASC2")
                && get(midlet.getClass(), "view") != null;
        }, 10000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("GloftASC2", "view");
    }

    static void start() throws Exception {
        start("memory");
    }

    /** Ends the game loop (the quit state) and waits for the MIDlet to be destroyed. */
    static void stop() throws Exception {
        if (loader != null && isRunning()) {
            set("GameCanvas", "state", 11);
            waitFor(() -> !isRunning(), 5000);
        }
        loader = null;
    }

    static boolean isRunning() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getClassLoader() == loader;
    }

    /** From the first screens to the main menu, with sound off, skipping the timed waits. */
    static void toMenu() throws Exception {
        waitFor(() -> state() == 21, 10000);
        set("GameCanvas", "stateTicks", 24);
        waitFor(() -> state() == 19, 5000);
        press(SOFT_LEFT);
        waitFor(() -> state() == 20, 3000);
        press('5');
        waitFor(() -> state() == 2, 5000);
        frames(2);
    }

    /** From the main menu: New game, a difficulty, through the intro into play of level 1. */
    static void newGame(int difficulty) throws Exception {
        set("GameCanvas", "menuCursor", 0);
        press(SOFT_LEFT);
        waitFor(() -> (Integer) get("GameCanvas", "menuScreen") == 5, 3000);
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        waitFor(() -> state() == 22, 3000);
        while (state() == 22) {
            press(SOFT_LEFT);
        }
        waitForPlay();
    }

    /** Waits out the level loading screen and the opening fade. */
    static void waitForPlay() throws Exception {
        waitFor(() -> state() == 8, 10000);
        waitFor(() -> (Integer) get("GameCanvas", "fadeHeight") == 0, 5000);
    }

    /** Loads level index (0 to 5) from the main menu as Select level does. */
    static void playLevel(int index) throws Exception {
        set("GameCanvas", "levelIndex", index);
        call("GameCanvas", "setState", 9);
        waitForPlay();
    }

    static int state() {
        return (Integer) get("GameCanvas", "state");
    }

    static Object hero() {
        return get("GameCanvas", "player");
    }

    static int heroInt(String field) {
        return (Integer) get(hero(), field);
    }

    /** A key pressed for two frames and released, as a person taps it. */
    static void press(int code) throws Exception {
        hold(code);
        frames(2);
        release(code);
        frames(1);
    }

    static void hold(int code) throws Exception {
        key("keyPressed", code);
    }

    static void release(int code) throws Exception {
        key("keyReleased", code);
    }

    private static void key(String name, int code) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(70L * count);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + (loader == null ? "-" : state() + (hero() == null ? ""
                    : ", hero at " + heroInt("posX") + "," + heroInt("posY") + " in state " + heroInt("state"))));
            }
            Thread.sleep(20);
        }
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class, or a field of a game object. */
    static Object get(Object owner, String name) {
        try {
            if (owner instanceof String) {
                return field(type((String) owner), name).get(null);
            }
            if (owner instanceof Class) {
                return field((Class<?>) owner, name).get(null);
            }
            return field(owner.getClass(), name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) {
            field(type((String) owner), name).set(null, value);
        } else {
            field(owner.getClass(), name).set(owner, value);
        }
    }

    static int at(Object owner, String name, int index) {
        return ((Number) Array.get(get(owner, name), index)).intValue();
    }

    /** Calls a static method of a game class, or a method of a game object, by name. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The first level actor of a type (and state, or -1 for any). */
    static Object actor(int type, int state) {
        Object[] actors = (Object[]) get("GameCanvas", "actors");
        for (Object a : actors) {
            if (a != null && (Integer) get(a, "type") == type && (state < 0 || (Integer) get(a, "state") == state)) {
                return a;
            }
        }
        return null;
    }

    /** Puts the hero's feet at (x, y) and snaps the camera to it, as a restart does. */
    static void placeHero(int x, int y) throws Exception {
        Object hero = hero();
        set(hero, "posX", x);
        set(hero, "posY", y);
        call("GameCanvas", "updateCamera", get("GameCanvas", "MODE_RESET"));
    }
}
