/*
 * Plays the catching game, mode 0, turns the catcher with one left press and then waits for the
 * loss.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchGameTest {
    @Test
    public void theCatcherTurnsWithTheKeysAndAMissedBallEndsTheGame() throws Exception {
        Game.toMainMenu();
        Game.play(0);
        Thread.sleep(4800);
        AppTHQplay.gameCanvas.keyPressed(Game.LEFT);
        Thread.sleep(300);
        // A negative movingLane means the catcher is turning left.
        assertTrue(Game.intOf("movingLane") < 0);
        AppTHQplay.gameCanvas.keyReleased(Game.LEFT);
        Game.waitResults(60000);
        String path = Game.screens.toString();
        // the first visit loads with the game's hint
        assertTrue(path, path.matches(".*\\b3, 62, 48, 128\\b.*"));
    }
}
