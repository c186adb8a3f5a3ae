/*
 * Covers two pause paths. Hiding the canvas pauses the game, and the pause lasts after it is shown
 * again until the left soft key. The pause menu stops the game clock, and leaving it with Back
 * undoes a volume change made there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /**
     * Asks the game's isPaused through the helper, which holds the game's lock during the call.
     */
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
    public void thePauseMenuStopsTheGameClockAndBackRestoresTheVolume() throws Exception {
        Game.toMainMenu();
        Game.play(0);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(81, 2000);
        Clock clock = (Clock) Game.get("gameClock");
        // The clock is sampled twice 500 ms apart, and equal samples show it stood still while the
        // pause menu was open.
        int stopped = clock.now();
        Thread.sleep(500);
        assertEquals(stopped, clock.now());
        int volume = Game.intOf("musicVolume");
        assertEquals(33, Game.chosenItem());
        Game.key(Game.DOWN);
        // Down on the volume entry lowers musicVolume by one at once.
        assertEquals(volume - 1, Game.intOf("musicVolume"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(48, 2000);
        assertEquals(volume, Game.intOf("musicVolume"));
        Thread.sleep(300);
        // Once back on the game screen, the clock runs on from the value where it stopped.
        assertTrue(clock.now() > stopped);
        // quit asks first, then leaves for the results
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(81, 2000);
        Game.choose(48);
        Game.waitScreen(116, 2000);
        // Fire confirms quitting and leads to the results screen 131. From there, right and fire
        // return to the main menu.
        Game.key(Game.FIRE);
        Game.waitScreen(131, 10000);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitScreen(49, 5000);
    }
}
