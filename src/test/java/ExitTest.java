/*
 * Chooses exit from the main menu and answers the question twice: first with the choice that
 * returns to the menu, then with the one that quits. After quitting, the MIDlet's frame task must
 * be cleared.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstThenQuits() throws Exception {
        Game.toMainMenu();
        Game.choose(39);
        Game.waitScreen(113, 2000);
        Game.choose(51);
        Game.waitScreen(49, 2000);
        Game.choose(39);
        Game.waitScreen(113, 2000);
        Game.choose(50);
        Game.waitScreen(0, 5000);
        Object midlet = Game.get("instance");
        java.lang.reflect.Field taskField = AppTHQplay.class.getDeclaredField("frameTask");
        taskField.setAccessible(true);
        assertEquals(null, taskField.get(midlet));
    }
}
