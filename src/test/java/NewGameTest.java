/*
 * Tests character setup for a new game through the emulator. toSetup reaches setup step 2 in scene
 * 2. Each test then drives the steps with arrow, digit and soft keys, and checks the result in
 * GameCanvas and Actor fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    /** Sound question, title, New game, and yes to setting up the character. */
    private static Game toSetup() throws Exception {
        Game game = Game.toMainMenu(true);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.waitForScene(2);
        game.waitFor("setupStep", 2);
        return game;
    }

    @Test
    public void setupEndsInTheFirstLocationWithTheChosenNameLookAndStats() throws Exception {
        Game game = toSetup();
        try {
            // RIGHT_SOFT confirms each step; the four LEFTs empty the name field, and '2' then '3'
            // type the name checked below as "AD".
            game.press(Game.RIGHT);
            game.press(Game.RIGHT_SOFT);
            for (int i = 0; i < 4; i++)
                game.press(Game.LEFT);
            game.press('2');
            game.press('3');
            game.press(Game.RIGHT_SOFT);
            game.press(Game.RIGHT);
            game.press(Game.RIGHT_SOFT);
            game.press(Game.RIGHT);
            game.press(Game.RIGHT_SOFT);
            // These arrow presses set the values the stats checks below expect, 15 and 5, before
            // RIGHT_SOFT and two FIREs finish setup and start play in scene 9.
            for (int i = 0; i < 15; i++)
                game.press(Game.RIGHT);
            game.press(Game.DOWN);
            for (int i = 0; i < 5; i++)
                game.press(Game.RIGHT);
            game.press(Game.RIGHT_SOFT);
            game.press(Game.FIRE);
            game.press(Game.FIRE);
            game.waitForScene(9);
            assertEquals("AD", game.get("Actor.mapName"));
            assertEquals(1, game.get("Actor.mapIndex"));
            // The second set starts with parts {4, 4, 0} of five and colours {4, 1, 1, 2}: the first
            // part wrapped to 0 and the first colour went to 5.
            assertArrayEquals(new byte[] {0, 4, 0}, (byte[]) game.get("Actor.slots"));
            assertArrayEquals(new byte[] {5, 1, 2}, (byte[]) game.get("Actor.tags"));
            short[] stats = (short[]) game.get("stats");
            assertEquals(15, stats[0]);
            assertEquals(5, stats[1]);
            assertEquals((short) 150, game.get("money"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void anEmptyNameFallsBackToTheDefaultName() throws Exception {
        Game game = toSetup();
        try {
            game.press(Game.RIGHT_SOFT);
            for (int i = 0; i < 4; i++)
                game.press(Game.LEFT);
            // Four LEFTs leave inputBuffer empty, and confirming then takes firstSetName from the
            // game's string table through getString.
            assertEquals("", game.get("inputBuffer").toString());
            game.press(Game.RIGHT_SOFT);
            assertEquals(game.call("getString", 3866624), game.get("firstSetName"));
        } finally {
            game.stop();
        }
    }
}
