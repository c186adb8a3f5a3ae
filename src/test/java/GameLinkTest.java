import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class GameLinkTest {
    @Test
    public void gameLinkOpensItsAddress() throws Exception {
        Game.toMainMenu("extras.jad");
        // the descriptor's escape at the name's start is read as its letter, and the rest is kept
        assertEquals("\u00c9lite games", Game.get("gameLinkName"));
        Game.choose(36);
        Game.waitScreen(1, 2000);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            Game.choose(29);
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().indexOf("http://localhost/games") >= 0);
    }
}
