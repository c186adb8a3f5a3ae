/*
 * Drives the menus by keys from the main menu, where track 0 plays. It steps right, at most six
 * times, to item 33, where the volume is 3 and fire toggles music. After saving the records at
 * level 3 it lowers the volume to 2, checks that entering Challenges and toggling music on screen
 * 95 keep 2, then quits to screen 0 and reads the saved byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SoundTest {
    @Test
    public void volumeAndMusicChangeAndAreKeptOnExit() throws Exception {
        Game.toMainMenu();
        // the menu plays its track
        assertEquals(0, Game.intOf("currentTrack"));
        assertNotNull(Game.get("player"));
        for (int i = 0; i < 6 && Game.chosenItem() != 33; i++) {
            Game.key(Game.RIGHT);
        }
        assertEquals(3, Game.intOf("musicVolume"));
        // choosing it turns the music off and on
        Game.key(Game.FIRE);
        assertFalse(((Boolean) Game.call("isMusicActive")).booleanValue());
        Game.key(Game.FIRE);
        assertTrue(((Boolean) Game.call("isMusicActive")).booleanValue());
        // with the records saved at level 3, entering Challenges keeps the level chosen since
        Game.call("saveRecord", new Class[] {String.class}, new Object[] {"playgd"});
        Game.key(Game.DOWN);
        assertEquals(2, Game.intOf("musicVolume"));
        Game.choose(36);
        Game.choose(27);
        Game.waitScreen(42, 2000);
        assertEquals(2, Game.intOf("musicVolume"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(1, 2000);
        Game.choose(24);
        Game.waitScreen(95, 2000);
        Game.choose(46);
        assertFalse(((Boolean) Game.call("isMusicActive")).booleanValue());
        Game.choose(44);
        assertTrue(((Boolean) Game.call("isMusicActive")).booleanValue());
        assertEquals(2, Game.intOf("musicVolume"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(1, 2000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(49, 2000);
        Game.choose(39);
        Game.waitScreen(113, 2000);
        Game.choose(50);
        Game.waitScreen(18, 2000);
        // quitting leaves screen 0
        Game.waitScreen(0, 5000);
        // Opening with false throws if quitting left no store named playgd.
        RecordStore store = RecordStore.openRecordStore("playgd", false);
        byte[] record = store.getRecord(1);
        // The volume is read from the record's last byte, so 2 shows the lowered level was saved
        // on exit.
        assertEquals(2, record[record.length - 1]);
    }
}
