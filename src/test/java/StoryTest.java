import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    @Test
    public void anActionScoresByTheCharactersRequirementsAndLessWhenRepeated() throws Exception {
        Game game = DayTest.newGame();
        try {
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
            long due = (Long) game.get("clock") + 2 * 60000;
            game.call("scheduleEvent", 32, due, new short[] {-1, -1});
            for (int i = 0; i < 1000 && (Integer) game.call("countIdle") == 0; i++)
                Thread.sleep(5);
            assertTrue((Long) game.get("clock") >= due);
            short[][] history = (short[][]) game.get("cmdData");
            assertEquals((short) 3932174, history[(Integer) game.get("cmdCount") - 1][0]);
            assertEquals("listed unread", 1, game.call("countIdle"));
            game.waitForScene(17);
            assertEquals("opened from the message list", 14, ((int[]) game.get("screenStack"))[(Integer) game.get("stackTop") - 1]);
            assertEquals("read", 0, game.call("countIdle"));
        } finally {
            game.stop();
        }
    }

    @Test
    public void answeringTheStageQuestionMovesTheStoryToTheChosenGoal() throws Exception {
        Game game = DayTest.newGame();
        try {
            game.waitForScene(9);
            game.set("playerLevel", (byte) 1);
            game.call("scheduleEvent", 9, (Long) game.get("clock"), new short[] {-1, -1});
            game.waitForScene(17);
            for (int page = 0; page < 10 && (Integer) game.get("pendingCount") != -1; page++)
                game.press(Game.DOWN);
            game.waitFor("editingMode", true);
            game.press(Game.RIGHT);
            game.press(Game.FIRE);
            short[][] history = (short[][]) game.get("cmdData");
            for (int i = 0; i < 500 && history[(Integer) game.get("cmdCount") - 1][0] != (short) 3932190; i++)
                Thread.sleep(10);
            history = (short[][]) game.get("cmdData");
            assertEquals("the goal text of answer B", (short) 3932190, history[(Integer) game.get("cmdCount") - 1][0]);
        } finally {
            game.stop();
        }
    }
}
