/*
 * Starts the MIDlet from scratch and checks the way to the main menu: FIRE on the sound question's
 * first answer enables sound, and the menu lists New game first among at least five entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsThroughIntroAndSoundQuestionToMainMenu() throws Exception {
        Game game = Game.start();
        try {
            game.waitForScene(31);
            game.press(Game.FIRE);
            game.waitForScene(1);
            assertEquals(true, game.get("soundEnabled"));
            String[] choices = (String[]) game.get("menuItemLabels");
            assertEquals("New game", choices[0]);
            byte[] items = (byte[]) game.get("mainMenuIds");
            assertTrue(items.length >= 5);
        } finally {
            game.stop();
        }
    }
}
