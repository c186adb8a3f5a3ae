import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void menusOpenWithFireAndGoBackWithTheRightSoftKey() throws Exception {
        Game.toMainMenu();
        Game.choose(36);
        Game.waitScreen(1, 2000);
        Game.key(Game.RIGHT);
        assertEquals(25, Game.chosenItem());
        // the game list of the challenges goes back to the options
        Game.choose(27);
        Game.waitScreen(42, 2000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(1, 2000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(49, 2000);
        // the main menu keeps its place
        assertEquals(36, Game.chosenItem());
    }

    @Test
    public void helpPagesScrollAndPageOn() throws Exception {
        Game.toMainMenu();
        Game.choose(37);
        Game.waitScreen(154, 2000);
        Game.key(Game.RIGHT);
        assertEquals(1, Game.intOf("helpTopic"));
        Game.key(Game.FIRE);
        Game.waitScreen(157, 2000);
        ScrollingText text = (ScrollingText) Game.get("activeText");
        assertTrue(ScrollingText.isActive());
        // the More key pages on
        assertEquals(11, ((int[]) Game.get("slotItems"))[0]);
        Game.key(Game.SOFT_LEFT);
        assertTrue(ScrollingText.hasMore());
        Game.key(Game.UP);
        Thread.sleep(900);
        Game.key(Game.UP);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(154, 2000);
        assertTrue(text == Game.get("activeText") || Game.get("activeText") == null);
        // after a line that is full at the first of two spaces, the next starts at the next word
        Integer width = (Integer) Game.call("measureText", new Class[] {int.class, String.class},
                new Object[] {new Integer(0), "Go "});
        Integer length = (Integer) Game.call("findLineBreak", new Class[] {int.class, int.class, String.class, int.class},
                new Object[] {new Integer(0), width, "Go  on", new Integer(0)});
        assertEquals(4, length.intValue());
        // the last field of a list is found when it is one letter
        assertEquals("b", Game.call("getToken", new Class[] {String.class, int.class, char.class},
                new Object[] {"a,b", new Integer(1), new Character(',')}));
    }
}
