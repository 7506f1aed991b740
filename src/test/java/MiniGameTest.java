/*
 * Tests the mini-games through the emulator, both from a job during play and from the main menu's
 * mini-game list. play pushes a scene straight onto the game's stack with freePlay set. unlocked
 * starts a new game and enters the unlocking code through MenuSaveTest's helpers. Scores are read
 * from the game's own fields, and payouts from money or gain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniGameTest {
    /** Opens the mini-game from the main menu as its list does (arcade mode) and picks level 1. */
    private static Game play(int scene) throws Exception {
        Game game = Game.toMainMenu(true);
        // freePlay is set as the list sets it; pushScene is then called with null as its second
        // argument, matched by name and argument count.
        game.set("freePlay", true);
        game.call("pushScene", scene, null);
        game.waitForScene(scene);
        game.press('1');
        return game;
    }

    private static int number(Game game, String field) throws Exception {
        // Number covers byte, short and int fields alike.
        return ((Number) game.get(field)).intValue();
    }

    /** A new game with the jobs and the main menu's mini-games list unlocked by the code the options take. */
    private static Game unlocked() throws Exception {
        Game game = DayTest.newGame();
        MenuSaveTest.enterCode(game, "#*#9999#");
        // LEFT_SOFT backs out of the code entry and the menu until play (scene 9) is on top.
        game.pressUntil(Game.LEFT_SOFT, 9);
        return game;
    }

    @Test
    public void theFirstJobPlaysMemoryAndPaysItsScore() throws Exception {
        Game game = unlocked();
        try {
            DayTest.travel(game, 2, 2);
            for (int i = 0; i < 4; i++)
                game.press(Game.UP);
            game.press(Game.RIGHT);
            game.press(Game.UP);
            // The walk ends with 13 in the first byte of currentTarget, the job taken with FIRE.
            assertEquals(13, ((byte[]) game.get("currentTarget"))[0]);
            short money = (Short) game.get("money");
            game.press(Game.FIRE);
            game.waitForScene(19);
            game.press(Game.FIRE);
            // Buttons indexed by sequence value: 0 is '1', 1 is '3', 2 is '7' and 3 is '9'.
            char[] buttons = {'1', '3', '7', '9'};
            game.waitFor("minigameState", 5);
            byte[] sequence = (byte[]) game.get("sequence");
            // Repeating the first three values of the shown sequence scores 25.
            for (int i = 0; i < 3; i++)
                game.press(buttons[sequence[i]]);
            game.waitFor("score", (short) 25);
            game.waitFor("minigameState", 5);
            // (sequence[0] + 1) % 4 is always a different button from the sequence's first, e.g. 3
            // gives index 0, '1'; the first wrong press leaves one life, and the second ends the
            // game (state 10).
            game.press(buttons[(sequence[0] + 1) % 4]);
            game.waitFor("livesLeft", 1);
            game.waitFor("minigameState", 5);
            game.press(buttons[(sequence[0] + 1) % 4]);
            game.waitFor("minigameState", 10);
            game.press(Game.RIGHT_SOFT);
            game.waitForScene(9);
            // The job pays exactly the 25 scored.
            assertEquals(money + 25, (short) (Short) game.get("money"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void arithmeticScoresARightAnswerAndNotAWrongOne() throws Exception {
        Game game = play(20);
        try {
            // Phase 3 waits for an answer; the short sleep lets the question settle before it is
            // read.
            game.waitFor("phase", (byte) 3);
            Thread.sleep(200);
            String answer = String.valueOf(game.get("expectedAnswer"));
            // Builds a wrong answer of the same length: one digit n becomes n % 9 + 1 (7 gives 8,
            // 9 gives 1), and two digits become n % 9 + 10 (12 gives 13).
            String wrong = String.valueOf(Integer.parseInt(answer) % 9 + 1 + (answer.length() > 1 ? 9 : 0));
            for (char digit : wrong.toCharArray())
                game.press(digit);
            // A wrong answer goes to phase 6 and scores nothing.
            assertEquals((byte) 6, game.get("phase"));
            assertEquals(0, number(game, "score"));
            game.waitFor("phase", (byte) 3);
            for (char digit : answer.toCharArray())
                game.press(digit);
            game.waitFor("phase", (byte) 3);
            // A right answer scores 5, and leaving to the main menu turns those 5 into gain.
            assertEquals(5, number(game, "score"));
            game.press(Game.LEFT_SOFT);
            game.waitForScene(1);
            assertEquals(5, number(game, "gain"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void ballGameFromTheMainMenuScoresAHitAndEndsAfterThreeMisses() throws Exception {
        Game game = unlocked();
        // Saves and restarts, so the unlocks are read back and the main menu lists the mini-games.
        MenuSaveTest.saveAndExit(game);
        game = game.restart();
        try {
            game.waitForScene(31);
            game.press(Game.FIRE);
            game.waitForScene(1);
            game.press(Game.FIRE);
            game.waitFor("mainMenuState", 2);
            for (int i = 0; i < 3; i++)
                game.press(Game.DOWN);
            game.press(Game.FIRE);
            // The list offers mini-game ids 7, 8 and 9.
            assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) game.get("choiceIds"));
            game.press(Game.FIRE);
            game.waitForScene(21);
            game.press('1');
            game.waitFor("phase", (byte) 3);
            byte[][] targets = (byte[][]) game.get("targetCells");
            int head = number(game, "targetHead");
            // Waits up to 2.5 s for the head target's first value to lie within 6 to 22, then
            // presses '5' if its second value is 0, otherwise '8'; the hit scores 8.
            for (int i = 0; i < 500 && (targets[head][0] > 22 || targets[head][0] < 6); i++)
                Thread.sleep(5);
            game.press(targets[head][1] == 0 ? '5' : '8');
            game.waitFor("score", (short) 8);
            // Each '0' misses, taking lives down from 2 to 0; phase 7 then ends the game, and the
            // 8 points become gain.
            for (int lives = 2; lives >= 0; lives--) {
                game.waitFor("phase", (byte) 3);
                game.press('0');
                game.waitFor("livesLeft", lives);
            }
            game.waitFor("phase", (byte) 7);
            game.press(Game.RIGHT_SOFT);
            game.waitForScene(1);
            assertEquals(8, number(game, "gain"));
        } finally {
            game.stop();
        }
    }
}
