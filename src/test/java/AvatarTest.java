/*
 * Walks a player from the options menu through naming itself and choosing an avatar variant, then
 * checks that the choice reaches the in-memory parts, the packed slot and the playgd record store,
 * and that it survives a reload from that record.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class AvatarTest {
    /**
     * Reads one part of a packed avatar slot through the game's packedField, which the helper
     * calls while holding the game's lock.
     */
    static int part(int slot, int part) throws Exception {
        return ((Integer) Game.call("packedField", new Class[] {int.class, int.class},
                new Object[] {new Integer(slot), new Integer(part)})).intValue();
    }

    @Test
    public void thePlayerNamesItselfAndAChosenVariantIsKeptAndSaved() throws Exception {
        Game.toMainMenu();
        Game.choose(36);
        Game.choose(26);
        Game.waitScreen(39, 2000);
        // the key that leaves the notice is not typed into the name
        Game.key('2');
        Game.waitScreen(36, 5000);
        assertEquals(Game.text(252), Game.get("inputText"));
        // By multi-tap, 5, 2 and 66 spell JAN, as the next assertion expects.
        PartyTest.name("5266");
        assertEquals("JAN", ((String[]) Game.get("playerNames"))[0]);
        Game.key(Game.RIGHT);
        assertEquals(1, Game.intOf("outfitPart"));
        Game.key(Game.FIRE);
        Game.waitScreen(37, 2000);
        int before = part(0, 0);
        Game.key(Game.RIGHT);
        // a locked variant is named so
        assertEquals(Game.text(152), Game.call("getSlotLabel", new Class[] {int.class}, new Object[] {new Integer(2)}));
        Game.key(Game.FIRE);
        Game.waitScreen(19, 2000);
        // Fire keeps the locked variant anyway, so avatarParts holds the part one past its earlier
        // value.
        assertEquals(before + 1, ((byte[]) Game.get("avatarParts"))[0]);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(1, 5000);
        assertEquals(before + 1, part(0, 0));
        byte[] record = RecordStore.openRecordStore("playgd", false).getRecord(1);
        // Clearing the packed slots before loading shows that the value read next comes from the
        // record.
        Game.set("packedAvatars", new long[7]);
        Game.call("loadRecord", new Class[] {String.class}, new Object[] {"playgd"});
        assertEquals(before + 1, part(0, 0));
        assertEquals(true, record.length > 0);
    }
}
