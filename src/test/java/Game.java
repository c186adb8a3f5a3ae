import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless host and drives
 * it through its canvas.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppTHQplay"});
            }
        };
        host.setDaemon(true);
        host.start();
        waitFor("gameCanvas", 10000);
    }

    static Object get(String name) throws Exception {
        Field f = AppTHQplay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int intOf(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = AppTHQplay.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = AppTHQplay.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static void waitFor(String field, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (get(field) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " never set");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the current screen is the given one; fails after the time. */
    static void waitScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (intOf("currentScreen") != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + intOf("currentScreen") + ", not " + screen);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key on the canvas, then lets a few frames run. */
    static void key(int code) throws Exception {
        AppTHQplay.gameCanvas.keyPressed(code);
        Thread.sleep(120);
        AppTHQplay.gameCanvas.keyReleased(code);
        Thread.sleep(250);
    }
}
