/*
 * End-to-end tests that drive a running Game with key presses and read or set its state by name.
 * Each test starts from newGame, which goes through the menus to the first location and closes its
 * opening notice. The tests then follow fixed key paths from the start cell and assert on clock
 * minutes, stats, money, calendar day and remaining days. Each test stops the game in finally, so
 * a failed assertion does not leave it running. useActivity5 and travel wrap the repeated key
 * sequences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DayTest {
    /** A new game with the default character, in the first location with its opening notice closed. */
    static Game newGame() throws Exception {
        // Fire, down, fire from the main menu, then a wait for setup step 7 of scene 2 and two
        // more fires before the location view (scene 9) opens.
        Game game = Game.toMainMenu(true);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitForScene(2);
        game.waitFor("setupStep", 7);
        game.press(Game.FIRE);
        game.press(Game.FIRE);
        game.waitForScene(9);
        // Waits up to about 3 s for the notice to appear, then a further 600 ms before closing it.
        for (int i = 0; i < 300 && !(Boolean) game.get("dialogVisible"); i++)
            Thread.sleep(10);
        Thread.sleep(600);
        game.press(Game.FIRE);
        game.waitFor("dialogVisible", false);
        return game;
    }

    static long minutes(Game game) throws Exception {
        // The clock is in milliseconds, and integer division gives whole minutes.
        return (Long) game.get("clock") / 60000;
    }

    /** Steps to the object of activity 5 beside the start, uses it and waits for the location view again. */
    static void useActivity5(Game game) throws Exception {
        // Down, right, up reaches the activity; the down, left, up at the end retrace those steps,
        // so each call starts from the same cell.
        game.press(Game.DOWN);
        game.press(Game.RIGHT);
        game.press(Game.UP);
        // The first byte of the picked target is the activity id.
        assertEquals(5, ((byte[]) game.get("currentTarget"))[0]);
        game.press(Game.FIRE);
        game.waitForScene(11);
        // Fire is pressed through the activity until the location view returns.
        game.pressUntil(Game.FIRE, 9);
        game.press(Game.DOWN);
        game.press(Game.LEFT);
        game.press(Game.UP);
    }

    /** Goes out to the city map, moves right on it (left for negative moves) and travels there. */
    static void travel(Game game, int moves, int level) throws Exception {
        game.press('#');
        game.waitForScene(11);
        // Fire is pressed until scene 29, the city map, is shown.
        game.pressUntil(Game.FIRE, 29);
        // The sign picks the direction and the magnitude the number of presses.
        for (int i = 0; i < Math.abs(moves); i++)
            game.press(moves < 0 ? Game.LEFT : Game.RIGHT);
        game.press(Game.FIRE);
        game.waitFor("currentLevel", level);
        game.waitForScene(9);
    }

    @Test
    public void anActivityTakesItsTimeAndGivesItsGainTwiceADay() throws Exception {
        Game game = newGame();
        try {
            short[] stats = (short[]) game.get("stats");
            int before = stats[0];
            long start = minutes(game);
            useActivity5(game);
            assertTrue(minutes(game) - start >= 45);
            // Each of the first two uses of the day adds 2 to stats[0].
            assertEquals(before + 2, stats[0]);
            useActivity5(game);
            assertEquals(before + 4, stats[0]);
            useActivity5(game);
            assertEquals("the third use of the day gains nothing", before + 4, stats[0]);
        } finally {
            game.stop();
        }
    }

    @Test
    public void travelOnTheCityMapTakesTheDistanceInTime() throws Exception {
        Game game = newGame();
        try {
            game.press('#');
            game.waitForScene(11);
            game.pressUntil(Game.FIRE, 29);
            game.press(Game.RIGHT);
            // One step right selects tile 6.
            assertEquals((byte) 6, game.get("selectedTile"));
            long start = minutes(game);
            game.press(Game.FIRE);
            game.waitForScene(9);
            game.waitFor("currentLevel", 6);
            // A delta of 1 allows one minute of rounding either way.
            assertEquals("40 px east at 4 px a minute", 10, minutes(game) - start, 1);

            // Activity 27 here costs 20: with no money it is refused and changes nothing.
            game.set("money", (short) 0);
            // A copy, so the comparison after the refused activity uses the values from before.
            short[] stats = ((short[]) game.get("stats")).clone();
            game.press(Game.UP);
            assertEquals(27, ((byte[]) game.get("currentTarget"))[0]);
            game.press(Game.FIRE);
            game.waitForScene(11);
            game.waitFor("failed", true);
            game.pressUntil(Game.FIRE, 9);
            assertEquals((short) 0, game.get("money"));
            org.junit.Assert.assertArrayEquals(stats, (short[]) game.get("stats"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void sleepingAfterMidnightWakesOnTheNextDayAtNoonWithTheSaveQuestion() throws Exception {
        Game game = newGame();
        try {
            // 23:58 is 1438 minutes; the loop waits up to about 10 s for the clock to pass
            // midnight and wrap below noon.
            game.call("setClockTime", (short) 23, (short) 58);
            // The day is read before midnight, so after sleeping the expected day is this plus
            // one.
            int day = (Integer) game.call("getCalendarField", 0L, java.util.Calendar.DAY_OF_YEAR);
            for (int i = 0; i < 1000 && (Integer) game.call("minutesOfDay") > 720; i++)
                Thread.sleep(10);
            byte daysLeft = (Byte) game.get("daysLeft");
            // Three steps up and four left from the start cell reach the bed.
            for (int i = 0; i < 3; i++)
                game.press(Game.UP);
            for (int i = 0; i < 4; i++)
                game.press(Game.LEFT);
            assertEquals("the bed: sleep", 2, ((byte[]) game.get("currentTarget"))[0]);
            game.press(Game.FIRE);
            game.waitForScene(27);
            assertEquals(day + 1, game.call("getCalendarField", 0L, java.util.Calendar.DAY_OF_YEAR));
            // Noon is 720 minutes.
            assertEquals(12 * 60, game.call("minutesOfDay"));
            assertEquals((byte) (daysLeft - 1), game.get("daysLeft"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void aNapInTheAfternoonTakesItsHoursAndStartsNoNewDay() throws Exception {
        Game game = newGame();
        try {
            int day = (Integer) game.call("getCalendarField", 0L, java.util.Calendar.DAY_OF_YEAR);
            byte daysLeft = (Byte) game.get("daysLeft");
            long start = minutes(game);
            for (int i = 0; i < 3; i++)
                game.press(Game.UP);
            for (int i = 0; i < 4; i++)
                game.press(Game.LEFT);
            game.press(Game.FIRE);
            // Waits up to about 30 s for 480 game minutes, i.e. eight hours.
            for (int i = 0; i < 3000 && minutes(game) - start < 480; i++)
                Thread.sleep(10);
            assertTrue(minutes(game) - start >= 480);
            assertEquals(day, game.call("getCalendarField", 0L, java.util.Calendar.DAY_OF_YEAR));
            assertEquals(daysLeft, game.get("daysLeft"));
            // Scene 27 is the save question that follows a night's sleep in the test above.
            assertTrue("no save question", game.scene() != 27);
        } finally {
            game.stop();
        }
    }
}
