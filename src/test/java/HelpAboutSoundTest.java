/*
 * Drives the main menu through the emulator to check the help and about screens and the menu's
 * move sound. Menu items are reached by counting DOWN presses from the first entry, and each
 * screen is left with the left soft key, back to scene 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutSoundTest {
    @Test
    public void helpAndAboutShowTheirLinesScrollAndGoBack() throws Exception {
        Game game = Game.toMainMenu(true);
        try {
            // Two moves down reach help, which opens as scene 4; one move further on, about opens
            // as scene 5.
            game.press(Game.DOWN);
            game.press(Game.DOWN);
            game.press(Game.FIRE);
            game.waitForScene(4);
            assertTrue(((String) game.get("helpText")).startsWith("56#0"));
            game.press(Game.LEFT_SOFT);
            game.waitForScene(1);
            game.press(Game.DOWN);
            game.press(Game.FIRE);
            game.waitForScene(5);
            String about = (String) game.get("pageText");
            assertTrue(about.startsWith("54#0|"));
            assertTrue(about.contains("Version 1.0.0|"));
            // Pages down until nextOffset reports -1, with at most ten presses; textOffset must
            // then be past 0, and paging up brings it back to 0.
            for (int page = 0; page < 10 && (Integer) game.get("nextOffset") != -1; page++)
                game.press(Game.DOWN);
            assertEquals(-1, game.get("nextOffset"));
            assertTrue((Integer) game.get("textOffset") > 0);
            for (int page = 0; page < 10 && (Integer) game.get("textOffset") != 0; page++)
                game.press(Game.UP);
            assertEquals(0, game.get("textOffset"));
            game.press(Game.LEFT_SOFT);
            game.waitForScene(1);
        } finally {
            game.stop();
        }
    }

    @Test
    public void aMenuMoveStartsItsSoundOnlyWithSoundOn() throws Exception {
        Game game = Game.toMainMenu(true);
        try {
            game.press(Game.DOWN);
            // With sound on, previousSoundId 16 shows the move's sound was started, and a music
            // player exists.
            game.waitFor("previousSoundId", 16);
            assertNotNull(game.get("musicPlayer"));
        } finally {
            game.stop();
        }
        game = Game.toMainMenu(false);
        try {
            game.press(Game.DOWN);
            // With sound off, the cursor still moves to item 1, but no player is created.
            assertEquals(1, game.get("cursor"));
            assertNull(game.get("musicPlayer"));
        } finally {
            game.stop();
        }
    }
}
