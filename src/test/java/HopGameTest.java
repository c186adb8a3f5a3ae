/*
 * Plays the hopping game, mode 1, moves the figure one row and then waits for the loss.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HopGameTest {
    @Test
    public void theFigureHopsBetweenRowsAndFallsInTheWater() throws Exception {
        Game.toMainMenu();
        Game.play(1);
        Thread.sleep(5000);
        int row = Game.intOf("beatY");
        // The key is picked by the current row, so that from row 0 the figure moves down.
        Game.key(row == 0 ? Game.DOWN : Game.UP);
        assertTrue(Game.intOf("beatY") != row);
        // standing still, the platform carries the figure off the board
        Game.waitResults(60000);
        String path = Game.screens.toString();
        assertTrue(path, path.matches(".*\\b48, 128\\b.*"));
    }
}
