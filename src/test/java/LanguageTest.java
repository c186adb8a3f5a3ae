/*
 * Picks the second language in the options and waits through the reload screen. It then checks
 * that the texts come back in German and that index 1 is written to the playla record store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class LanguageTest {
    @Test
    public void languageOptionReloadsTheTextsAndIsSaved() throws Exception {
        Game.toMainMenu();
        Game.choose(36);
        Game.choose(25);
        Game.waitScreen(119, 2000);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitScreen(121, 2000);
        Game.waitScreen(119, 10000);
        assertEquals("de", Game.get("languageCode"));
        assertEquals("Optionen", Game.text(5));
        RecordStore store = RecordStore.openRecordStore("playla", false);
        assertEquals(1, store.getRecord(1)[0]);
        // a later start reads the saved choice and skips the list
        Game.set("languageIndex", new Integer(-1));
        Game.call("loadRecord", new Class[] {String.class}, new Object[] {"playla"});
        assertEquals(1, Game.intOf("languageIndex"));
        assertEquals(Boolean.FALSE, Game.call("checkCondition", new Class[] {int.class}, new Object[] {new Integer(23)}));
    }
}
