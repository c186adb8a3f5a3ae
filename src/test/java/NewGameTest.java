/*
 * Banks points with a code, then starts a new game from the continue screen and confirms it, which
 * must zero the banked points. A value saved to the playgf record after that must come back from
 * loadRecords.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void aNewGameWipesTheSavedProgressAndIsSavedAgain() throws Exception {
        Game.toMainMenu("extras.jad");
        Game.toGameList();
        Game.type("*6464#");
        assertEquals(5000, Game.intOf("bankedPoints"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(105, 2000);
        // the second entry starts afresh, after a question
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitScreen(4, 2000);
        Game.key(Game.SOFT_LEFT);
        Game.waitScreen(49, 5000);
        assertEquals(0, Game.intOf("bankedPoints"));
        // the progress of the new game is kept again
        Game.set("bankedPoints", new Integer(777));
        // Saving 777 and zeroing the field before loading shows that loadRecords takes the value
        // from the record.
        Game.call("saveRecord", new Class[] {String.class}, new Object[] {"playgf"});
        Game.set("bankedPoints", new Integer(0));
        Game.call("loadRecords");
        assertEquals(777, Game.intOf("bankedPoints"));
    }
}
