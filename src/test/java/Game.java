import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host (one start per test JVM) and
 * drives it through its canvas, as a phone's keypad would.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** Every screen the game passed, in order. */
    static final Vector screens = new Vector();
    private static boolean started;

    static void start() throws Exception {
        start(null);
    }

    /** Starts the game; a descriptor from the test resources gives its properties. */
    static synchronized void start(String jad) throws Exception {
        if (started) {
            return;
        }
        started = true;
        final String[] args = jad == null
                ? new String[] {"--rms", "memory", "--appclassloader", "system", "AppTHQplay"}
                : new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                    Game.class.getResource("/" + jad).getPath(), "AppTHQplay"};
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        Thread watch = new Thread() {
            public void run() {
                while (true) {
                    try {
                        note();
                        Thread.sleep(5);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
    }

    /** Starts the game and goes to the main menu, choosing English if the list is offered. */
    static void toMainMenu() throws Exception {
        toMainMenu(null);
    }

    /** Starts the game with a descriptor and goes to the main menu. */
    static void toMainMenu(String jad) throws Exception {
        toTitle(jad);
        if (screen() != 49) {
            key('1');
            waitScreen(49, 2000);
        }
    }

    /** Starts the game with a descriptor and goes to the title, or to the demo notice. */
    static void toTitle(String jad) throws Exception {
        start(jad);
        if (screen() == 49) {
            return;
        }
        long end = System.currentTimeMillis() + 30000;
        while (screen() != 118 && screen() != 12 && screen() != 88) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no title, screen " + screen());
            }
            Thread.sleep(50);
        }
        if (screen() == 118) {
            key(SOFT_LEFT);
        }
        while (screen() != 12 && screen() != 88) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no title, screen " + screen());
            }
            Thread.sleep(50);
        }
        Thread.sleep(150);
    }

    /** From the main menu, goes on with the saved progress to the game list. */
    static void toGameList() throws Exception {
        choose(31);
        waitScreen(105, 2000);
        key(FIRE);
        waitScreen(42, 2000);
    }

    /** From the main menu, starts free play of a game (0..3) at the first difficulty. */
    static void play(int mode) throws Exception {
        toGameList();
        for (int i = 0; i < mode; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitScreen(99, 2000);
        key(FIRE);
        waitScreen(3, 2000);
        choose(40);
        waitScreen(48, 15000);
    }

    /** Waits until the game is lost and its score counted, then for the results. */
    static void waitResults(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() == 48 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        end = System.currentTimeMillis() + 15000;
        while (screen() != 179 && screen() != 131 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // a new best score shows its trophy first
        if (screen() == 179) {
            Thread.sleep(300);
            key(SOFT_LEFT);
        }
        waitScreen(131, 15000);
    }

    /** Types a code on the keypad, such as "*6464#". */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /** Adds the current screen to the path if it is not its last entry. */
    static void note() throws Exception {
        synchronized (screens) {
            Integer current = new Integer(screen());
            if (screens.isEmpty() || !current.equals(screens.lastElement())) {
                screens.addElement(current);
            }
        }
    }

    static int screen() throws Exception {
        return intOf("currentScreen");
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

    static Object call(String name) throws Exception {
        return call(name, new Class[0], new Object[0]);
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = AppTHQplay.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        synchronized (get("lock")) {
            return m.invoke(null, args);
        }
    }

    static String text(int id) throws Exception {
        return (String) call("lookupString", new Class[] {int.class}, new Object[] {new Integer(id)});
    }

    /** Waits until the current screen is the given one; fails after the time. */
    static void waitScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + ", not " + screen);
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    /** Presses and releases a key on the canvas, then lets a few frames run. */
    static void key(int code) throws Exception {
        // a screen left at a key is in the path even if the watch thread was not run while it showed
        note();
        AppTHQplay.gameCanvas.keyPressed(code);
        Thread.sleep(120);
        AppTHQplay.gameCanvas.keyReleased(code);
        Thread.sleep(250);
    }

    /** The item at the chosen place of the current list. */
    static int chosenItem() throws Exception {
        int[] selection = (int[]) get("selectionIndex");
        return ((int[]) get("listItems"))[selection[screen()]];
    }

    /** Moves the list of the current screen to an item with right presses and selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 12 && chosenItem() != item; i++) {
            key(RIGHT);
        }
        if (chosenItem() != item) {
            throw new AssertionError("item " + item + " not in the list of screen " + screen());
        }
        key(FIRE);
    }
}
