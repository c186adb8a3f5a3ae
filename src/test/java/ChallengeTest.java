import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    /** From the main menu, opens the entries of the catch game at the first difficulty. */
    static void catchEntries() throws Exception {
        Game.toGameList();
        Game.key(Game.FIRE);
        Game.waitScreen(99, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(3, 2000);
    }

    /** Chooses the challenge entry: the next challenge's goal, then the game. */
    static void challenge(int item) throws Exception {
        Game.choose(item);
        Game.waitScreen(161, 15000);
        assertTrue(((String) Game.call("screenText", new Class[] {int.class}, new Object[] {new Integer(4 << 16)})).startsWith("Catch"));
        Game.key(Game.FIRE);
        Game.waitScreen(48, 10000);
    }

    /** From the results back to the main menu. */
    static void toMenu() throws Exception {
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.waitScreen(49, 5000);
    }

    @Test
    public void aBoughtChallengeIsPlayedUntilWonAndUnlocksItsReward() throws Exception {
        Game.toMainMenu("extras.jad");
        // the first challenge costs nothing
        catchEntries();
        challenge(41);
        byte[][] board = (byte[][]) Game.get("challengeBoard");
        assertEquals(1, board[0][0]);
        assertEquals(0, Game.intOf("bankedPoints"));
        // failed, it says so, and it is played again without a new purchase, though the points
        // are short for the next one
        Game.waitScreen(64, 60000);
        Game.key(Game.FIRE);
        Game.waitScreen(131, 15000);
        toMenu();
        catchEntries();
        challenge(42);
        assertEquals(1, board[0][0]);
        assertEquals(0, board[0][1]);
        // won with the challenge success code of the game screen: well done, then the reward
        Thread.sleep(2500);
        Game.type("*8426#");
        Game.waitScreen(145, 20000);
        Game.key(Game.FIRE);
        Game.waitScreen(51, 5000);
        assertEquals(2, board[0][0]);
        byte[][] variants = (byte[][]) Game.get("unlockedVariants");
        // the first reward of game 1 at the first difficulty, table 11 column 15: part 1, variant 2
        assertEquals(1, variants[0][2]);
        Game.screens.removeAllElements();
        Game.key(Game.FIRE);
        Game.waitResults(10000);
        assertEquals(0, Game.intOf("activeChallenge"));
        // the challenge's count of 10 balls is no score: no trophy, the best score stays
        assertTrue(Game.screens.toString(), Game.screens.indexOf(new Integer(179)) < 0);
        assertEquals(0, ((int[]) Game.get("bestScores"))[0]);
        // without the points for the next challenge, its entry tells the progress
        toMenu();
        catchEntries();
        Game.choose(42);
        Game.waitScreen(50, 2000);
        String progress = (String) Game.call("screenText", new Class[] {int.class}, new Object[] {new Integer(3 << 16)});
        assertTrue(progress, progress.indexOf(Game.text(129)) >= 0);
        Game.key(Game.FIRE);
        Game.waitScreen(3, 2000);
        // the next challenge after a win shows its goal and costs the next price; Back on the
        // goal pays it, leaves it bought, ends it and returns to the choice, and it is not paid again
        Game.type("*6464#");
        int points = Game.intOf("bankedPoints");
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(99, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(3, 2000);
        Game.choose(41);
        Game.waitScreen(161, 15000);
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(3, 2000);
        assertEquals(0, Game.intOf("activeChallenge"));
        assertEquals(1, board[0][1]);
        assertEquals(points - 100, Game.intOf("bankedPoints"));
        // Back on the choice goes on to the difficulty list, as before the goal
        Game.key(Game.SOFT_RIGHT);
        Game.waitScreen(99, 2000);
        Game.key(Game.FIRE);
        Game.waitScreen(3, 2000);
        challenge(41);
        assertEquals(0, board[0][2]);
        assertEquals(points - 100, Game.intOf("bankedPoints"));
    }
}
