import java.util.Random;

/**
 * Random numbers and the system time for the loader and the game.
 */
final class Utils {
    private static final Random random = new Random();

    static int next() {
        return random.nextInt();
    }

    static long millis() {
        return System.currentTimeMillis();
    }
}
