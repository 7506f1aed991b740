/*
 * Tests the story logic on a running new game: action scoring, scheduled messages, stage
 * questions, where characters stand, dates and the ending. Some tests call GameCanvas methods
 * directly by reflection, or write fields such as storyStage and the affection array in place, and
 * then follow the results through keys and scenes. Outcomes are read from cmdData, whose row
 * cmdCount - 1 is the newest command, and from loadSaveInfo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void anActionScoresByTheCharactersRequirementsAndLessWhenRepeated() throws Exception {
        Game game = DayTest.newGame();
        try {
            // The same arguments are scored three times; only the third call must fall below the
            // first.
            int first = (Integer) game.call("scoreMove", 1, 0);
            assertTrue("a liked action with its requirements met gains", first > 0);
            assertTrue("an action above the requirements loses", (Integer) game.call("scoreMove", 1, 8) < 0);
            game.call("scoreMove", 1, 0);
            assertTrue("the third use in a day scores less", (Integer) game.call("scoreMove", 1, 0) < first);
        } finally {
            game.stop();
        }
    }

    @Test
    public void aScheduledMessageArrivesAtItsTimeUnreadAndTheInboxOpensIt() throws Exception {
        Game game = DayTest.newGame();
        try {
            game.waitForScene(9);
            // Event 32 falls due two game minutes ahead; the poll waits up to 5 s for it to arrive
            // as an unread message.
            long due = (Long) game.get("clock") + 2 * 60000;
            game.call("scheduleEvent", 32, due, new short[] {-1, -1});
            for (int i = 0; i < 1000 && (Integer) game.call("countUnreadMessages") == 0; i++)
                Thread.sleep(5);
            assertTrue((Long) game.get("clock") >= due);
            short[][] history = (short[][]) game.get("cmdData");
            assertEquals((short) 3932174, history[(Integer) game.get("cmdCount") - 1][0]);
            assertEquals("listed unread", 1, game.call("countUnreadMessages"));
            game.waitForScene(17);
            // The entry below the top is scene 14, so scene 17 was opened from the message list,
            // and opening it marks the message read.
            assertEquals("opened from the message list", 14, ((int[]) game.get("screenStack"))[(Integer) game.get("stackTop") - 1]);
            assertEquals("read", 0, game.call("countUnreadMessages"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void answeringTheStageQuestionMovesTheStoryToTheChosenGoal() throws Exception {
        Game game = DayTest.newGame();
        try {
            game.waitForScene(9);
            // With storyStage 1 and event 9 due now, the stage question opens at once in scene 17.
            game.set("storyStage", (byte) 1);
            game.call("scheduleEvent", 9, (Long) game.get("clock"), new short[] {-1, -1});
            game.waitForScene(17);
            // Pages down until pendingCount is -1, after which editingMode lets RIGHT move to
            // answer B.
            for (int page = 0; page < 10 && (Integer) game.get("pendingCount") != -1; page++)
                game.press(Game.DOWN);
            game.waitFor("editingMode", true);
            game.press(Game.RIGHT);
            game.press(Game.FIRE);
            short[][] history = (short[][]) game.get("cmdData");
            // Waits up to 5 s for answer B's goal to be the newest command; cmdData is read again
            // afterwards in case the array was replaced.
            for (int i = 0; i < 500 && history[(Integer) game.get("cmdCount") - 1][0] != (short) 3932190; i++)
                Thread.sleep(10);
            history = (short[][]) game.get("cmdData");
            assertEquals("the goal text of answer B", (short) 3932190, history[(Integer) game.get("cmdCount") - 1][0]);
        } finally {
            game.stop();
        }
    }

    /** At place 2, walks up to character 5, talks and pages through the texts to the action menu. */
    private static void talkToCharacter5(Game game) throws Exception {
        // Four RIGHTs and an UP leave the player facing character 5, the third byte of
        // currentTarget.
        for (int i = 0; i < 4; i++)
            game.press(Game.RIGHT);
        game.press(Game.UP);
        assertEquals(5, ((byte[]) game.get("currentTarget"))[2]);
        game.press(Game.FIRE);
        game.waitForScene(12);
        // Up to 80 presses: FIRE through the talk texts, and LEFT_SOFT out of scene 16, until
        // scene 12 reaches talkStep 3.
        for (int i = 0; i < 80 && !(game.scene() == 12 && (Integer) game.get("talkStep") == 3); i++) {
            game.press(game.scene() == 16 ? Game.LEFT_SOFT : Game.FIRE);
            Thread.sleep(100);
        }
        game.waitFor("talkStep", 3);
    }

    @Test
    public void aCharacterIsOfferedOnlyInThePlaceWhereItStands() throws Exception {
        Game game = DayTest.newGame();
        try {
            DayTest.travel(game, 2, 2);
            DayTest.travel(game, -1, 6);
            for (int i = 0; i < 4; i++)
                game.press(Game.RIGHT);
            game.press(Game.UP);
            assertEquals("character 5 stood beside this spot at place 2 only", null, game.get("currentTarget"));
            game.press(Game.LEFT);
            assertEquals("place 6's own character", 8, ((byte[]) game.get("currentTarget"))[2]);
        } finally {
            game.stop();
        }
    }

    /** Picks an item of the action menu, and one of its submenu. */
    private static void choose(Game game, int menu, int item) throws Exception {
        // DOWN counts pick the menu row, and then the submenu row.
        for (int i = 0; i < menu; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
        for (int i = 0; i < item; i++)
            game.press(Game.DOWN);
        game.press(Game.FIRE);
    }

    @Test
    public void aLikedInvitationStartsADateThatCostsTwiceAndTakesItsTime() throws Exception {
        Game game = DayTest.newGame();
        try {
            DayTest.travel(game, 2, 2);
            // affection is the game's live array, so writing meter[5] sets character 5's meter,
            // and later reads see the game's changes.
            byte[] meter = (byte[]) game.get("affection");
            meter[5] = 80;
            // All stats at 80, so the invitation's requirements are met.
            java.util.Arrays.fill((short[]) game.get("stats"), (short) 80);
            talkToCharacter5(game);
            short money = (Short) game.get("money");
            // Menu 5, item 1 is the invitation, and the FIRE after it confirms.
            choose(game, 5, 1);
            game.press(Game.FIRE);
            game.waitFor("onDate", true);
            assertTrue("the invitation was liked", meter[5] > 80);
            long start = DayTest.minutes(game);
            game.waitFor("currentActivity", (byte) 9);
            // Waits up to 30 s for money to drop; the date costs 20 in all, and at least 90 game
            // minutes pass.
            for (int i = 0; i < 3000 && (Short) game.get("money") == money; i++)
                Thread.sleep(10);
            assertEquals("the date pays for two", money - 20, (short) (Short) game.get("money"));
            assertTrue(DayTest.minutes(game) - start >= 90);
        } finally {
            game.stop();
        }
    }

    @Test
    public void theLastActionAtAFullMeterEndsTheStoryAndTheAnsweredEndingIsSaved() throws Exception {
        Game game = DayTest.newGame();
        try {
            DayTest.travel(game, 2, 2);
            ((byte[]) game.get("unlocks"))[2] = 1;
            ((byte[]) game.get("affection"))[5] = 125;
            // With unlocks[2] at 1 and affection 125 set above, stats at 125 meet the last
            // action's conditions.
            java.util.Arrays.fill((short[]) game.get("stats"), (short) 125);
            talkToCharacter5(game);
            // Menu 6, item 3 is the last action; talkStep 10 and then finished mark the ending.
            choose(game, 6, 3);
            game.waitFor("talkStep", 10);
            for (int i = 0; i < 4000 && !(Boolean) game.get("finished"); i++)
                Thread.sleep(10);
            int[] pixel = new int[1];
            // Reads pixel (2, 100) of the back buffer until it is 0x303030, trying up to 50 times.
            for (int i = 0; i < 50 && (pixel[0] & 0xFFFFFF) != 0x303030; i++) {
                Thread.sleep(10);
                ((javax.microedition.lcdui.Image) game.get("backBuffer")).getRGB(pixel, 0, 1, 2, 100, 1, 1);
            }
            assertEquals("the ending's text box stays drawn", 0x303030, pixel[0] & 0xFFFFFF);
            // RIGHT_SOFT leaves the ending with endingReached set, and the answer question opens
            // in scene 17.
            game.press(Game.RIGHT_SOFT);
            assertEquals(true, game.get("endingReached"));
            game.waitForScene(17);
            for (int page = 0; page < 10 && (Integer) game.get("pendingCount") != -1; page++)
                game.press(Game.DOWN);
            assertEquals("nothing saved before the answer", null, game.call("loadSaveInfo"));
            game.press(Game.FIRE);
            // loadSaveInfo stays null until the save is written, so the poll waits up to 5 s after
            // the answer.
            for (int i = 0; i < 500 && game.call("loadSaveInfo") == null; i++)
                Thread.sleep(10);
            assertEquals("the save holds the ending", 1L, ((long[]) game.call("loadSaveInfo"))[1]);
        } finally {
            game.stop();
        }
    }
}
