import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {
    @Test
    public void pointsAreCountedABestScoreGetsItsTrophyAndBothAreSaved() throws Exception {
        Game.toMainMenu("extras.jad");
        Game.play(1);
        Thread.sleep(5000);
        // the score code of the game screen
        Game.type("*1234#");
        assertTrue(Game.intOf("score") >= 1000);
        long end = System.currentTimeMillis() + 60000;
        while (Game.screen() == 48 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        int score = Game.intOf("score");
        Game.waitScreen(128, 10000);
        // the count slides in over the screen's time
        Thread.sleep(300);
        assertTrue(((Integer) Game.call("interpolate", new Class[] {int.class, int.class}, new Object[] {new Integer(0), new Integer(17)})).intValue() > 0);
        Game.waitScreen(179, 20000);
        assertEquals("Hop trophy", Game.text(337));
        Game.key(Game.SOFT_LEFT);
        Game.waitScreen(131, 10000);
        assertEquals(score, Game.intOf("bankedPoints"));
        assertEquals(score, ((int[]) Game.get("bestScores"))[1]);
        // a later start reads both back
        Game.set("bankedPoints", new Integer(0));
        Game.set("bestScores", new int[4]);
        Game.call("loadRecords");
        assertEquals(score, Game.intOf("bankedPoints"));
        assertEquals(score, ((int[]) Game.get("bestScores"))[1]);
        // right shows back to the menu, left play again, which starts on a fresh clock
        Game.key(Game.RIGHT);
        assertEquals(137, Game.screen());
        Game.key(Game.LEFT);
        assertEquals(131, Game.screen());
        Game.key(Game.FIRE);
        Game.waitScreen(48, 10000);
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Game.get("countdownActive"));
    }
}
