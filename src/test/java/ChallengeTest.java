import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void aBoughtChallengeWonUnlocksItsReward() throws Exception {
        Game.toTitle("extras.jad");
        Game.key('1');
        Game.waitScreen(49, 2000);
        Game.choose(31);
        Game.waitScreen(42, 2000);
        Game.type("*6464#");
        int points = Game.intOf("bankedPoints");
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitScreen(99, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(3, 2000);
        Game.choose(41);
        // the goal, then the cost paid from the banked points
        Game.waitScreen(161, 15000);
        assertTrue(((String) Game.call("screenText", new Class[] {int.class}, new Object[] {new Integer(4 << 16)})).startsWith("Take"));
        Game.key(Game.FIRE);
        Game.waitScreen(48, 10000);
        byte[][] board = (byte[][]) Game.get("challengeBoard");
        assertEquals(1, board[3][0]);
        assertEquals(points - 0, Game.intOf("bankedPoints"));
        // the challenge success code of the game screen
        Thread.sleep(5000);
        Game.type("*8426#");
        Game.waitResults(20000);
        assertEquals(2, board[3][0]);
        byte[][] variants = (byte[][]) Game.get("unlockedVariants");
        // the first reward of game 4 at the first difficulty, table 11 column 18: part 10, variant 2
        assertEquals(1, variants[9][2]);
        assertEquals(0, Game.intOf("activeChallenge"));
    }
}
