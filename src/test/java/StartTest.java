/*
 * Checks the start-up path through the recorded screen numbers, the English language code and
 * title, the label of the chosen menu entry and a painted backdrop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashLanguageListAndLoadingToMainMenu() throws Exception {
        Game.toMainMenu();
        String path = Game.screens.toString();
        // The word boundaries stop a number matching inside a larger one, so 194 cannot pass for
        // 94.
        assertTrue(path, path.matches(".*\\b94, 86, 118, 9, 43, 12, 49\\b.*"));
        assertEquals("en", Game.get("languageCode"));
        assertEquals("Four Games", Game.text(0));
        // the menu's entries and soft keys are labelled
        assertEquals(Game.text(117), Game.call("getCommandLabel", new Class[] {int.class}, new Object[] {new Integer(Game.chosenItem())}));
        // the menu's backdrop is painted from the start
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) Game.get("backgroundImage")).getRGB(pixel, 0, 1, 64, 40, 1, 1);
        // Masking off alpha compares colour only; a pure white pixel at (64, 40) fails with its
        // hex value.
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0xffffff);
    }
}
