import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    static boolean paused() throws Exception {
        return ((Boolean) Game.call("isPaused")).booleanValue();
    }

    @Test
    public void hidingPausesAndTheLeftSoftKeyResumes() throws Exception {
        Game.toMainMenu();
        int item = Game.chosenItem();
        AppTHQplay.gameCanvas.hideNotify();
        assertTrue(paused());
        AppTHQplay.gameCanvas.showNotify();
        assertTrue(paused());
        // keys are eaten while paused
        Game.key(Game.RIGHT);
        assertEquals(item, Game.chosenItem());
        Game.key(Game.SOFT_LEFT);
        assertFalse(paused());
        Game.key(Game.RIGHT);
        assertTrue(item != Game.chosenItem());
    }

    @Test
    public void thePauseOverlayStopsTheGameClock() throws Exception {
        Game.toMainMenu();
        Game.choose(31);
        Game.waitScreen(42, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(99, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(3, 2000);
        Game.choose(40);
        Game.waitScreen(48, 10000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(116, 2000);
        Clock clock = (Clock) Game.get("gameClock");
        int stopped = clock.now();
        Thread.sleep(500);
        assertEquals(stopped, clock.now());
        Game.key(Game.SOFT_LEFT);
        Game.waitScreen(48, 2000);
        Thread.sleep(300);
        assertTrue(clock.now() > stopped);
    }
}
