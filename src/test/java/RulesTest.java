/*
 * Checks single game rules on one running game by calling its methods and setting its fields by
 * name, starting from the main menu reached once before all tests. All tests share that one game,
 * so a test that changes a lasting setting, such as the difficulty, puts it back. Tests that run
 * commands and write input or progress fields hold the game's lock throughout, so nothing else
 * synchronizing on it runs between their steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked on the running game from its main menu.
 */
public class RulesTest {
    /**
     * Parameter types for a game method taking one int, shared by call and by the runCommand
     * calls.
     */
    static final Class[] INT = {int.class};

    /**
     * Boxes the value, invokes the named one-int method and returns its raw result, which callers
     * cast to Integer or Boolean or compare as is.
     */
    static Object call(String name, int value) throws Exception {
        return Game.call(name, INT, new Object[] {new Integer(value)});
    }

    /**
     * Runs once for the class, so each test starts from whatever state the tests before it left,
     * in an order JUnit does not fix.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void volumeZeroSwitchesMusicOffAndSwitchingOnBringsTheLastLevelBack() throws Exception {
        call("setVolume", 2);
        assertEquals(2, ((Integer) Game.call("getEffectiveVolume")).intValue());
        // Level 0 must switch music off, and a later nonzero level must be reported as the
        // effective volume again.
        call("setVolume", 0);
        assertFalse(((Boolean) Game.call("isMusicActive")).booleanValue());
        call("setVolume", 4);
        assertEquals(4, ((Integer) Game.call("getEffectiveVolume")).intValue());
        // Disabling audio makes the effective volume 0 while level 4 is kept, so enabling it again
        // reports 4, not a default.
        Game.call("setAudioEnabled", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
        assertEquals(0, ((Integer) Game.call("getEffectiveVolume")).intValue());
        Game.call("setAudioEnabled", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        assertEquals(4, ((Integer) Game.call("getEffectiveVolume")).intValue());
    }

    @Test
    public void conditionsNegateAboveHundredTwentySevenAndTablesKeepTheirSign() throws Exception {
        assertEquals(Boolean.TRUE, call("checkCondition", 1));
        // 129 is 1 plus 128, so it must give the opposite of condition 1.
        assertEquals(Boolean.FALSE, call("checkCondition", 129));
        assertEquals(Boolean.TRUE, call("checkCondition", 24));
        // table 1: item 9 of the options goes back to the main menu, item 51 is the back action
        assertEquals(-4, ((Integer) Game.call("tableValue", new Class[] {int.class, int.class, int.class},
                new Object[] {new Integer(1), new Integer(51), new Integer(1)})).intValue());
        // the list answers -1 past its end
        assertEquals(-1, ((Integer) call("getItemAt", 15)).intValue());
    }

    @Test
    public void aPendingEventRunsTheScreensBindingOnce() throws Exception {
        // Nothing is pending yet, so no binding runs and false comes back.
        assertEquals(Boolean.FALSE, Game.call("tryPendingAction"));
        Game.set("currentScreen", new Integer(12));
        Game.set("pendingEvent", new Integer(69));
        assertEquals(Boolean.TRUE, Game.call("tryPendingAction"));
        assertEquals(49, Game.screen());
        // Clearing the event to -1 is what keeps the binding from firing a second time.
        assertEquals(-1, Game.intOf("pendingEvent"));
        // an event the screen does not bind is dropped
        Game.set("pendingEvent", new Integer(68));
        // Its result is not checked, only that screen 49 stays.
        Game.call("tryPendingAction");
        assertEquals(49, Game.screen());
    }

    /**
     * The child is read only after ticking both clocks: after pause the child's time stays at its
     * paused value though 30 ms pass.
     */
    @Test
    public void aChildClockStandsWhileItsParentIsPaused() throws Exception {
        // A null parent makes this the top clock.
        Clock parent = new Clock(null);
        Clock child = new Clock(parent);
        child.start();
        Thread.sleep(30);
        parent.tick();
        child.tick();
        assertTrue(child.now() > 0);
        parent.pause();
        parent.tick();
        child.tick();
        int paused = child.now();
        Thread.sleep(30);
        parent.tick();
        child.tick();
        assertEquals(paused, child.now());
        // With the parent still paused, the tick after reset leaves the child at exactly 0.
        child.reset();
        child.tick();
        assertEquals(0, child.now());
    }

    @Test
    public void multiTapCyclesOnOneKeyAndStartsANewLetterAfterAPause() throws Exception {
        // The whole sequence runs under the lock, so field writes and calls stay in order.
        synchronized (Game.get("lock")) {
            Game.call("runCommand", INT, new Object[] {new Integer(13)});
            Game.set("inputText", "");
            Game.set("lastPressTime", new Integer(1000));
            call("cycleKey", 2);
            Game.set("lastPressTime", new Integer(1200));
            // Two presses of key 2, 200 ms apart, cycle A to B in place rather than adding a
            // letter.
            call("cycleKey", 2);
            assertEquals("B", Game.get("inputText"));
            // Moving the last press to 2000 counts as a pause, so the next press appends a fresh
            // A.
            Game.set("lastPressTime", new Integer(2000));
            call("cycleKey", 2);
            assertEquals("BA", Game.get("inputText"));
            Game.call("deleteLastChar");
            assertEquals("B", Game.get("inputText"));
            // a blank name becomes the default one
            Game.set("inputText", "  ");
            // Blank only means spaces here, and the stored name must equal text 252.
            Game.call("storePlayerName");
            assertEquals(Game.text(252), ((String[]) Game.get("playerNames"))[0]);
        }
    }

    @Test
    public void theHardestBoardUnlocksNoFurtherLevel() throws Exception {
        synchronized (Game.get("lock")) {
            Game.set("difficulty", new Integer(1));
            // From difficulty 1 the command moves to 2 and unlocks entry 2.
            Game.call("runCommand", INT, new Object[] {new Integer(75)});
            assertEquals(2, Game.intOf("difficulty"));
            assertEquals(1, ((byte[]) Game.get("unlockedDifficulties"))[2]);
            // Run again at 2, the hardest here, it must leave difficulty at 2.
            Game.call("runCommand", INT, new Object[] {new Integer(75)});
            assertEquals(2, Game.intOf("difficulty"));
            // Restored because the game is shared with the other tests.
            Game.set("difficulty", new Integer(0));
        }
    }

    @Test
    public void aHopAheadWrapsIntoTheRowEvenPastOneTurn() throws Exception {
        // Only row 0 gets a phase and speed, large enough per the test name to carry a hop past
        // one full turn.
        Game.set("rowPhase", new int[] {5000, 0, 0, 0});
        Game.set("rowVelocity", new int[] {200, 0, 0, 0});
        int column = ((Integer) Game.call("wrapOffset", new Class[] {int.class, int.class, boolean.class},
                new Object[] {new Integer(0), new Integer(0), Boolean.TRUE})).intValue();
        // Only the range 0 to 4 is checked, with the column in the failure message.
        assertTrue("column " + column, column >= 0 && column <= 4);
    }
}
