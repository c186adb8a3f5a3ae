import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PartyTest {
    /** Names the current player: clears the name, types the keys, and waits for the avatar. */
    static void name(String keys) throws Exception {
        Game.waitScreen(36, 5000);
        for (int i = 0; i < 9; i++) {
            Game.key(Game.SOFT_RIGHT);
        }
        for (int i = 0; i < keys.length(); i++) {
            char k = keys.charAt(i);
            if (k == ' ') {
                Thread.sleep(700);
            } else {
                Game.key(k);
            }
        }
        Game.key(Game.FIRE);
        Game.waitScreen(19, 5000);
    }

    @Test
    public void twoPlayersNameThemselvesPlayTheirRoundsAndAWinnerShows() throws Exception {
        Game.toMainMenu();
        // back from the party setup leaves party mode
        Game.choose(32);
        Game.waitScreen(162, 2000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(49, 2000);
        assertEquals(Boolean.FALSE, Game.get("partyMode"));
        Game.choose(32);
        Game.waitScreen(162, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(169, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(170, 2000);
        Game.key(Game.FIRE);
        // each player's avatar is kept as it is
        name("266 66");
        Game.key(Game.SOFT_RIGHT);
        name("");
        Game.key(Game.SOFT_RIGHT);
        String[] names = (String[]) Game.get("playerNames");
        assertEquals("ANN", names[1]);
        // a blank name becomes the default one
        assertEquals(Game.text(252), names[2]);
        // each player plays both rounds in turn
        for (int turn = 0; turn < 2; turn++) {
            Game.waitScreen(72, 10000);
            assertEquals(turn + 1, ((Integer) Game.call("currentSlot")).intValue());
            // the game before is left, so the turn screen draws its whole background
            assertEquals(0, Game.intOf("gamePhase"));
            Game.key(Game.SOFT_LEFT);
            for (int round = 0; round < 2; round++) {
                Game.waitScreen(48, 15000);
                assertEquals(round, Game.intOf("gameMode"));
                long end = System.currentTimeMillis() + 90000;
                while (Game.screen() == 48 && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
            }
        }
        Game.waitScreen(80, 10000);
        assertEquals(0, Game.intOf("gamePhase"));
        String message = (String) Game.get("statusMessage");
        assertTrue(message, message.equals(Game.text(158)) || message.endsWith("wins!"));
        Game.key(Game.SOFT_LEFT);
        Game.waitScreen(134, 5000);
        String ranking = (String) Game.call("buildLabelString");
        assertTrue(ranking, ranking.indexOf("ANN") >= 0 && ranking.indexOf(Game.text(252)) >= 0);
        Game.key(Game.SOFT_LEFT);
        Game.waitScreen(49, 5000);
    }
}
