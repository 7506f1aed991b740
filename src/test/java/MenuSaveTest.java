/*
 * Tests saving and restoring a game, keeping options over a restart, the options' code entry and
 * the exit question, all through the emulator. The helpers walk the in-game menu by counting DOWN
 * presses, and MiniGameTest uses them too. The restart tests rely on Game.restart keeping the
 * emulator's memory record stores, so what the first run wrote is still there for the second.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuSaveTest {
    /** Opens the in-game menu and picks its item: messages, tasks, characters, options, help, about, save, exit. */
    static void menuItem(Game game, int item) throws Exception {
        // From the play scene 9, '*' opens the in-game menu, scene 13; from any other scene the
        // menu must already be open.
        if (game.scene() == 9)
            game.press('*');
        game.waitForScene(13);
        for (int i = 0; i < item; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
    }

    /** Types a code into the options' code entry and sends it with the right soft key. */
    static void enterCode(Game game, String keys) throws Exception {
        // After an earlier code the entry (scene 18) is still open, so typing starts at once;
        // otherwise the path goes through options, item 3, to the fourth entry down.
        if (game.scene() != 18) {
            menuItem(game, 3);
            game.waitForScene(3);
            for (int i = 0; i < 3; i++)
                game.press(Game.DOWN);
            game.press(Game.FIRE);
            game.waitForScene(18);
        }
        for (char key : keys.toCharArray())
            game.press(key);
        game.press(Game.RIGHT_SOFT);
    }

    /** Saves the game from the in-game menu and ends the MIDlet through the exit question. */
    static void saveAndExit(Game game) throws Exception {
        menuItem(game, 6);
        game.waitForScene(27);
        // Scene 27 shows while saving; waits up to three seconds for it to close before opening
        // the menu again.
        for (int i = 0; i < 300 && game.scene() == 27; i++)
            Thread.sleep(10);
        menuItem(game, 7);
        game.waitForScene(33);
        // UP moves from the default answer, which returns to the menu, to the one that quits;
        // running turning false shows the game loop ended.
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitFor("running", false);
    }

    @Test
    public void saveExitAndContinueRestoreTheGame() throws Exception {
        Game game = DayTest.newGame();
        DayTest.useActivity5(game);
        // The values the save must bring back; stats is cloned so that later changes to the live
        // array cannot alter the expected values.
        long clock = (Long) game.get("clock");
        short money = (Short) game.get("money");
        short[] stats = ((short[]) game.get("stats")).clone();
        String name = (String) game.get("Actor.mapName");
        byte[] look = (byte[]) game.get("Actor.slots");
        saveAndExit(game);

        game = game.restart();
        try {
            game.waitForScene(31);
            game.press(Game.FIRE);
            game.waitForScene(1);
            // The main menu's continue entry must end with the saved clock's short date, formatted
            // by the game's own method.
            String date = (String) game.call("formatShortDate", clock);
            game.press(Game.FIRE);
            game.waitFor("mainMenuState", 2);
            assertTrue(((String[]) game.get("menuItemLabels"))[1].endsWith(date));
            game.press(Game.FIRE);
            game.waitForScene(9);
            // The clock is compared in whole minutes with a delta of 2, allowing for time that
            // passes between saving and checking.
            assertEquals(clock / 60000, (Long) game.get("clock") / 60000, 2);
            assertEquals(money, game.get("money"));
            assertArrayEquals(stats, (short[]) game.get("stats"));
            assertEquals(name, game.get("Actor.mapName"));
            assertArrayEquals(look, (byte[]) game.get("Actor.slots"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void optionsAreKeptForTheNextStart() throws Exception {
        Game game = Game.toMainMenu(true);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForScene(3);
        // FIRE on the first options entry turns locationMusic off.
        game.press(Game.FIRE);
        assertEquals(false, game.get("locationMusic"));
        game.press(Game.LEFT_SOFT);
        game.waitForScene(1);
        game.stop();
        game = game.restart();
        try {
            game.waitForScene(31);
            assertEquals("read back before the sound question", false, game.get("locationMusic"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void aSecretCodeIsAppliedAndABadlyFormedOneRefused() throws Exception {
        Game game = DayTest.newGame();
        try {
            short before = ((short[]) game.get("stats"))[1];
            // A well-formed code gives inputStatus 1 and adds 15 to stats[1]; the two malformed
            // ones give status 2 and leave the stat at before + 15.
            enterCode(game, "#*#100215#");
            assertEquals(1, game.get("inputStatus"));
            assertEquals(before + 15, ((short[]) game.get("stats"))[1]);
            enterCode(game, "#*#10*215#");
            assertEquals(2, game.get("inputStatus"));
            enterCode(game, "#*#1002151");
            assertEquals(2, game.get("inputStatus"));
            assertEquals(before + 15, ((short[]) game.get("stats"))[1]);
        } finally {
            game.stop();
        }
    }

    @Test
    public void exitNoReturnsAndYesEndsTheMidlet() throws Exception {
        Game game = Game.toMainMenu(true);
        // Four moves down reach exit. FIRE on the question's default returns to scene 1, while UP
        // and then FIRE ends the MIDlet.
        for (int i = 0; i < 4; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForScene(33);
        game.press(Game.FIRE);
        game.waitForScene(1);
        game.press(Game.FIRE);
        game.waitForScene(33);
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitFor("running", false);
        assertNull("notifyDestroyed ended the MIDlet",
                org.microemu.MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) game.midlet));
    }
}
