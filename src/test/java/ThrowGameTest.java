/*
 * Starts game 2, fires to throw and waits for results, expecting screen 48 followed by 128.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrowGameTest {
    @Test
    public void fireThrowsAndAFigureLeftStandingEndsTheGame() throws Exception {
        Game.toMainMenu();
        Game.play(2);
        Thread.sleep(4800);
        int before = Game.intOf("aimStartTick");
        Game.key(Game.FIRE);
        // Fire must restart the aim by changing its start tick.
        assertTrue(Game.intOf("aimStartTick") != before);
        Game.waitResults(60000);
        String path = Game.screens.toString();
        assertTrue(path, path.matches(".*\\b48, 128\\b.*"));
    }
}
