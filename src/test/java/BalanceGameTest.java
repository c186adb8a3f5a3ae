/*
 * Plays the balance ride, mode 3, and checks that one left press sets the leaning direction to -1
 * and that, with no more keys, the ride ends in a loss, with screen 128 following the game screen
 * 48.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BalanceGameTest {
    @Test
    public void theRiderLeansWithTheKeysAndFallsWithoutThem() throws Exception {
        Game.toMainMenu();
        Game.play(3);
        assertEquals(3, Game.intOf("gameMode"));
        // after the countdown and the first message the ride steps on by itself
        Thread.sleep(6000);
        assertTrue(Game.intOf("elapsedTime") > 0);
        AppTHQplay.gameCanvas.keyPressed(Game.LEFT);
        Thread.sleep(300);
        assertEquals(-1, Game.intOf("currentDirection"));
        AppTHQplay.gameCanvas.keyReleased(Game.LEFT);
        Game.waitResults(60000);
        String path = Game.screens.toString();
        // The word boundaries keep the pair from matching inside longer screen numbers.
        assertTrue(path, path.matches(".*\\b48, 128\\b.*"));
    }
}
