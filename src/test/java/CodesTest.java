/*
 * Types keypad codes on the main menu of the extras build and checks their effects. One adds 5000
 * banked points and sets cheatUsed. The other two each switch something on and off, so each is
 * typed twice, and the field is checked after each typing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodesTest {
    @Test
    public void typedCodesActWhereTheyAreTaken() throws Exception {
        Game.toMainMenu("extras.jad");
        int points = Game.intOf("bankedPoints");
        Game.type("*6464#");
        assertEquals(points + 5000, Game.intOf("bankedPoints"));
        assertTrue(((Boolean) Game.get("cheatUsed")).booleanValue());
        // *878# switches the test buffer on and off
        Game.type("*878#");
        assertNotNull(Game.get("testData"));
        Game.type("*878#");
        assertNull(Game.get("testData"));
        // *787# checks the texts against /$check and reports
        Game.type("*787#");
        assertNotNull(Game.get("checkReport"));
        Game.type("*787#");
        assertNull(Game.get("checkReport"));
    }
}
