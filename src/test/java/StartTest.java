import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndLanguageListToMainMenu() throws Exception {
        Game.start();
        Game.waitScreen(86, 5000);
        Game.waitScreen(118, 15000);
        Game.key(Game.SOFT_LEFT);
        Game.waitScreen(12, 10000);
        Game.key('1');
        Game.waitScreen(49, 3000);
        assertEquals("en", Game.get("languageCode"));
    }
}
