/*
 * Starts the demo build, which opens on a notice screen rather than the title. Then, from the
 * options menu, it checks that the challenges entry leads to the same offer screen instead of a
 * game list, and that only difficulty 0 is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest {
    @Test
    public void demoShowsItsNoticeAndKeepsItsLocks() throws Exception {
        Game.toTitle("demo.jad");
        Game.waitScreen(88, 1000);
        ScrollingText notice = (ScrollingText) Game.get("activeText");
        assertTrue(notice != null);
        assertEquals("Get the full game at http://localhost/full", Game.call("screenText", new Class[] {int.class}, new Object[] {new Integer(2 << 16)}));
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(12, 2000);
        // Key 1 picks the first entry of the language list, which leads on to the main menu.
        Game.key('1');
        Game.waitScreen(49, 2000);
        Game.choose(36);
        Game.waitScreen(1, 2000);
        // The demo build gives text 311 its own wording.
        assertEquals("Demo menu", Game.text(311));
        // the challenges entry is locked: choosing it offers the full game
        Game.choose(27);
        Game.waitScreen(92, 2000);
        assertEquals("Get the full game at http://localhost/full", Game.call("screenText", new Class[] {int.class}, new Object[] {new Integer(2 << 16)}));
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(1, 2000);
        // only the first difficulty can be played
        assertEquals(Boolean.FALSE, Game.call("isUnlocked", new Class[] {int.class}, new Object[] {new Integer(1)}));
        assertEquals(Boolean.TRUE, Game.call("isUnlocked", new Class[] {int.class}, new Object[] {new Integer(0)}));
    }
}
