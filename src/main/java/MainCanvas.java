import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static MainCanvas instance;
    public static int frameCounter;
    public static int screenState;
    private static long lastTickTime;
    private static int[] slotValues = new int[5];
    public static long startTime = 0L;
    public static final boolean[] defaultFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, true, false, false, true, true};
    private static int[] screenStack = new int[8];
    private static int screenDepth = 0;
    /**
     * The stage tables are indexed by stage, 0 to 3.
     */
    public static byte[] stageGoals = {0, 30, 65, 125};
    public static byte[] stageThresholds = {0, 30, 65, 125};
    public static byte[] stageStartMilestones = {0, 0, 1, 2};
    public static byte[] stageEndMilestones = {0, 3, 4, 5};
    public static String[] characterNames = new String[9];
    public static int[][][] animationFrames;
    public static String[] menuLabels;
    public static byte[][] mapRows;
    public static byte[] tileTypes;
    private static byte[] characterStat;
    private static String[] dialogLines;
    private static byte[] levelSteps;
    private static String[] hintTexts;
    public static boolean soundEnabled;
    private static Image backgroundImage;
    private static String argPlaceholder = "#(abc)";
    public static short[] itemCounts;
    public static short[][] itemTable;
    public static byte locationId;
    public static byte stage;
    private static String statusText;
    private static boolean[] keyFlags = new boolean[8];
    private static String saveName;
    private static boolean vibrationEnabled;
    public Image offscreen;
    private static Panel dialogPanel;
    public static byte menuState;
    public static boolean hintsEnabled;
    private static Panel activePanel;
    private static int panelMode;
    private static int panelSpeaker;
    private static String titleText;
    private static char inputChar;
    private static boolean blinkOn;
    private static short scrollOffset;
    private static byte[] readBuffer;
    public static boolean bonusAvailable;
    public static boolean roundWon;
    private static boolean eventsSuspended = false;
    private static int alertTimer;
    private static boolean alertActive;
    private static boolean endingChosen = false;
    public static Actor[] actors;
    public static byte[] roundScores;
    public static int currentTarget;
    public static long gameTime;
    // scheduled events: [type, params...] and the time each becomes due
    private static short[][] events = new short[80][];
    private static long[] eventTimes = new long[80];
    private static int eventCount;
    private static byte[] milestones = new byte[42];
    private static short[] stats = new short[5];
    private static short money;
    private static byte[] unlocks = new byte[4];
    private static byte[] affection = new byte[9];
    private static byte[] introduced = new byte[9];
    private static byte partnerId;
    // pending on-screen messages
    public static short[] messageSpeakers = new short[40];
    public static short[] messageTextIds = new short[40];
    public static short[][] messageArgs = new short[40][];
    public static int messageCount = 0;
    public static boolean levelUpPending;
    public static byte chosenPartner;
    public static byte attempts;
    public static byte round;
    // dialog history: [text id, speaker, args...] and [state, detail text id, chosen answer, task]
    public static short[][] dialogTexts = new short[30][];
    public static short[][] dialogStates = new short[30][4];
    public static long[] dialogTimes = new long[30];
    public static int dialogCount;

    /**
     * Layout is [type, params...], so params[0] and params[1] land in event[1] and event[2] and
     * params[2] in event[3]. Every event must carry at least two params, or reading event[2]
     * throws and processEvents logs it.
     */
    public static void processEvent(int index) {
        if (eventCount == 0) {
            return;
        }
        short[] event = events[index];
        short type = event[0];
        short arg1 = event[1];
        short arg2 = event[2];
        // An event stays in the list until its time is reached. Most handlers remove themselves
        // only once their condition holds and otherwise retry on every tick.
        if (gameTime < eventTimes[index]) {
            return;
        }
        // only these event types still run while events are suspended
        switch (type) {
            case 0:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                break;
            default:
                if (eventsSuspended) {
                    return;
                }
                break;
        }
        switch (type) {
            case 0:
                {
                    short step = event[3];
                    byte required = levelSteps[step];
                    if (affection[arg2] >= required && stats[characterStat[arg2]] >= required && isCharacterAvailable(arg2)) {
                        removeEvent(index);
                        showMessage(step, arg2);
                        if (step < levelSteps.length - 1) {
                            // The next level step is queued for immediate checking. The chain
                            // stops at the last entry of levelSteps.
                            scheduleEvent(0, gameTime, new short[]{-2, arg2, (short) (step + 1)});
                        }
                    }
                    break;
                }
            case 2:
                if (openWindowCount() == 0) {
                    removeEvent(index);
                    milestones[0] = 1;
                    if (arg1 != -1) {
                        // & 0xffff turns a negative short into its unsigned 16-bit value.
                        showNotice(arg1 & 0xffff);
                    }
                }
                break;
            case 3:
                if (openWindowCount() == 0) {
                    removeEvent(index);
                    short[] args = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                    // Text that needs two or more lines at width 92 is stored with itself as its
                    // detail text.
                    if (instance.countLines(getText(arg1), 92) >= 2) {
                        addDialog(arg1, partnerId, arg1, -1, args);
                    } else {
                        addDialogWithArgs(arg1, partnerId, args);
                    }
                    // Queues the following text in the sequence until id 216 has been shown.
                    if (arg1 < 216) {
                        scheduleEvent(3, gameTime, new short[]{(short) (arg1 + 1), partnerId});
                    }
                }
                break;
            case 5:
                if (openWindowCount() == 0) {
                    unlocks[2] = 1;
                    for (int character = 1; character < 9; character++) {
                        setAffection(character, affection[character] + 1);
                    }
                }
                break;
            case 6:
                removeEvent(index);
                addDialogPlain(arg1, arg2);
                break;
            case 7:
                removeEvent(index);
                resetScene(true);
                showMessage(arg1, arg2);
                roundScores = new byte[]{0, 0, 0};
                Actor.instances[Actor.current].setState(3);
                break;
            // The event is never removed. event[3] is a threshold kept in place, raised past
            // stats[4] each time it is reached. Threshold 36 with stats[4] at 50 goes 36, 48, 60.
            // With stats[4] at 100 it climbs by 14. With stats[4] between 110 and 124 it jumps
            // straight to 125.
            case 8:
                if (stats[4] >= event[3]) {
                    levelUpPending = true;
                    while (stats[4] - event[3] >= 0) {
                        if (stats[4] >= 96 && stats[4] < 107) {
                            event[3] += 14;
                            continue;
                        }
                        if (stats[4] >= 110 && stats[4] < 125) {
                            event[3] = 125;
                            continue;
                        }
                        event[3] += 12;
                    }
                }
                break;
            case 9:
                removeEvent(index);
                addDialog(3932186 + stage - 1, partnerId, 3932188, -1, null);
                // Stores the index of the dialog just added so event 10 can wait for its answer.
                // An answer of -1 means none chosen yet.
                scheduleEvent(10, gameTime, new short[]{-2, -1, (short) (dialogCount - 1)});
                break;
            case 10:
                {
                    short choice = dialogStates[event[3]][2];
                    if (choice != -1) {
                        removeEvent(index);
                        scheduleEvent(11, gameTime, new short[]{-1, -1, choice});
                    }
                    break;
                }
            case 11:
                {
                    short choice = event[3];
                    characterForChoice(choice);
                    removeEvent(index);
                    short milestone = stageStartMilestones[stage];
                    int textId;
                    if (stage == 3) {
                        // The addition happens before the mask, since + binds tighter than &. The
                        // text id is trimmed to 16 bits like every id stored in the history.
                        textId = 3932193 + choice & 0xffff;
                    } else {
                        textId = 3932189 + choice & 0xffff;
                    }
                    addDialogWithTask(textId, partnerId, milestone, new short[]{stageGoals[stage]});
                    alertActive = true;
                    alertTimer = 0;
                    scheduleEvent(12, gameTime, new short[]{-1, -1, choice});
                    // Reminders come every half day for three days and only show while the stage's
                    // milestone is still unset. The type 31 event on day 4 clears bonusAvailable
                    // if it is still unset then.
                    scheduleEvent(30, timeOnDay(0, 12, 0), new short[]{37, -1, milestone, choice, stageGoals[stage]});
                    scheduleEvent(30, timeOnDay(1, 0, 0), new short[]{37, -1, milestone, choice, stageGoals[stage]});
                    scheduleEvent(30, timeOnDay(1, 12, 0), new short[]{38, -1, milestone, choice, stageGoals[stage]});
                    scheduleEvent(30, timeOnDay(2, 0, 0), new short[]{38, -1, milestone, choice, stageGoals[stage]});
                    scheduleEvent(30, timeOnDay(2, 12, 0), new short[]{39, -1, milestone, choice, stageGoals[stage]});
                    scheduleEvent(30, timeOnDay(3, 0, 0), new short[]{39, -1, milestone, choice, stageGoals[stage]});
                    scheduleEvent(31, timeOnDay(4, 0, 0), new short[]{43, -1, milestone});
                    break;
                }
            case 12:
                {
                    short choice = event[3];
                    // choice is used both as a stats index and to pick the partner.
                    if (stats[choice] >= stageThresholds[stage]) {
                        removeEvent(index);
                        short partner = characterForChoice(choice);
                        chosenPartner = (byte) partner;
                        milestones[stageStartMilestones[stage]] = 1;
                        if (3932200 + stage - 1 != -1) {
                            showNotice(3932200 + stage - 1 & 0xffff);
                        }
                        if (introduced[partner] != 1) {
                            introduced[partner] = 1;
                            showMessage(3932322 + partner - 1, chosenPartner);
                            showMessage(3932347, chosenPartner);
                        }
                        short milestone = stageEndMilestones[stage];
                        addDialogWithTask(3932204 + stage - 1, partnerId, milestone, new short[]{partner, partner, partner, stageThresholds[stage], partner});
                        scheduleEvent(14, gameTime, new short[]{-1, -1, partner});
                        scheduleEvent(30, timeOnDay(0, 12, 0), new short[]{47, -1, milestone, partner, stageThresholds[stage]});
                        scheduleEvent(30, timeOnDay(1, 0, 0), new short[]{47, -1, milestone, partner, stageThresholds[stage]});
                        scheduleEvent(30, timeOnDay(1, 12, 0), new short[]{48, -1, milestone, partner, stageThresholds[stage]});
                        scheduleEvent(30, timeOnDay(2, 0, 0), new short[]{48, -1, milestone, partner, stageThresholds[stage]});
                        scheduleEvent(30, timeOnDay(2, 12, 0), new short[]{49, -1, milestone, partner, stageThresholds[stage]});
                        scheduleEvent(30, timeOnDay(3, 0, 0), new short[]{49, -1, milestone, partner, stageThresholds[stage]});
                        scheduleEvent(31, timeOnDay(4, 0, 0), new short[]{51, -1, milestone});
                    }
                    break;
                }
            case 14:
                {
                    short partner = event[3];
                    if (affection[partner] >= stageThresholds[stage] && openWindowCount() == 0) {
                        removeEvent(index);
                        short milestone = stageEndMilestones[stage];
                        milestones[milestone] = 1;
                        showNotice(50);
                        attempts = 0;
                        round = 0;
                        // The next round start is queued only before the final stage (3).
                        if (stage < 3) {
                            scheduleEvent(26, timeOnDay(0, 0, 2), new short[]{-1, -1});
                        }
                    }
                    break;
                }
            case 17:
                removeEvent(index);
                addDialogWithTask(3932213, arg2, 6, null);
                scheduleEvent(18, gameTime, new short[]{-1, -1});
                break;
            case 18:
                // Every one of stats[0] to stats[3] must reach 45 before the stage advances.
                if (stats[1] >= 45 && stats[3] >= 45 && stats[2] >= 45 && stats[0] >= 45 && openWindowCount() == 0) {
                    removeEvent(index);
                    milestones[6] = 1;
                    showNotice(54);
                    unlocks[1] = 1;
                    stage++;
                    scheduleEvent(9, timeOnDay(0, 0, 10), new short[]{-1, -1});
                }
                break;
            case 19:
                removeEvent(index);
                addDialogWithTask(3932215, arg2, 7, null);
                scheduleEvent(20, gameTime, new short[]{-1, -1});
                break;
            case 20:
                {
                    boolean allReady = true;
                    // Characters are numbered 1 to 8; index 0 is never checked.
                    for (int character = 1; character < 9; character++) {
                        if (affection[character] < 48) {
                            allReady = false;
                            break;
                        }
                    }
                    if (allReady && openWindowCount() == 0) {
                        removeEvent(index);
                        milestones[7] = 1;
                        showNotice(56);
                        unlocks[2] = 1;
                        stage++;
                        scheduleEvent(9, timeOnDay(0, 0, 10), new short[]{-1, -1});
                    }
                    break;
                }
            case 21:
                removeEvent(index);
                addDialog((stage == 1 ? 3932274 : 3932298) + chosenPartner - 1, chosenPartner, 3932281, -1, null);
                scheduleEvent(22, gameTime, new short[]{-2, -1, (short) (dialogCount - 1)});
                break;
            case 22:
                {
                    short choice = dialogStates[event[3]][2];
                    if (choice != -1) {
                        removeEvent(index);
                        int textId;
                        switch (stage) {
                            case 1:
                                textId = choice == 0 ? 3932282 : 3932290;
                                break;
                            default:
                                textId = choice == 0 ? 3932306 : 3932314;
                                break;
                        }
                        addDialogPlain(textId + chosenPartner - 1, chosenPartner);
                        // Either answer costs the partner 20 affection.
                        setAffection(chosenPartner, affection[chosenPartner] - 20);
                        if (stage == 1) {
                            scheduleEvent(17, gameTime, new short[]{-1, chosenPartner});
                            break;
                        }
                        if (stage == 2) {
                            scheduleEvent(19, gameTime, new short[]{-1, chosenPartner});
                        }
                    }
                    break;
                }
            case 23:
                removeEvent(index);
                // Shows the reminder text (base +1) with the required stat value, event[8].
                addDialogWithArgs(event[3] + 1, chosenPartner, new short[]{event[8]});
                break;
            case 24:
                // Fields of a 24 event: event[3] is the base text id, event[4] the stat index,
                // event[5] the task, event[6] the target, event[7] a shown value and event[8] the
                // stat needed to succeed.
                if (currentTarget == event[6]) {
                    Actor.instances[chosenPartner].setFlag(256, true);
                }
                // Two timeouts run in order. After the short one the outcome is shown at once if
                // interaction is ready (text +5). After the long one it only goes into the history
                // (text +4). Either way it counts as an attempt.
                if (gameTime > eventTimes[index] + duration(0, 0, 30) && isInteractionReady()) {
                    removeEvent(index);
                    // Two failed attempts move play to the next round unless this is round 2, the
                    // last one, which keeps retrying.
                    if (++attempts >= 2 && round != 2) {
                        round++;
                        attempts = 0;
                        scheduleEvent(26, timeFromNow(0, 1), new short[]{-1, -1});
                        break;
                    }
                    // The next 18:00 time is passed as four 16-bit parts, highest first, and
                    // rebuilds as (a<<48)|(b<<32)|(c<<16)|d. 0x0000000100020003 becomes {0, 1, 2,
                    // 3}. Each retry asks for the stat at its current value plus 10.
                    announceDialogWithTask(event[3] + 5, chosenPartner, event[5],
                            new short[]{(short) (nextClockTime(1, 18, 0) >>> 48 & 0xffffL),
                            (short) (nextClockTime(1, 18, 0) >>> 32 & 0xffffL), (short) (nextClockTime(1, 18, 0) >>> 16 & 0xffffL),
                            (short) (nextClockTime(1, 18, 0) & 0xffffL), (short) (stats[event[4]] + 10), currentMarker()});
                    scheduleEvent(25, gameTime, new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], (short) (stats[event[4]] + 10)});
                    break;
                }
                if (gameTime > eventTimes[index] + duration(0, 5, 0)) {
                    removeEvent(index);
                    if (++attempts >= 2 && round != 2) {
                        round++;
                        attempts = 0;
                        scheduleEvent(26, timeFromNow(0, 1), new short[]{-1, -1});
                        break;
                    }
                    addDialogWithTask(event[3] + 4, chosenPartner, event[5],
                            new short[]{(short) (nextClockTime(1, 18, 0) >>> 48 & 0xffffL),
                            (short) (nextClockTime(1, 18, 0) >>> 32 & 0xffffL), (short) (nextClockTime(1, 18, 0) >>> 16 & 0xffffL),
                            (short) (nextClockTime(1, 18, 0) & 0xffffL), (short) (stats[event[4]] + 10), currentMarker()});
                    scheduleEvent(25, gameTime, new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], (short) (stats[event[4]] + 10)});
                    break;
                }
                if (currentTarget == event[6] && isInteractionReady()) {
                    removeEvent(index);
                    // Reaching the target with enough of the stat wins the round. Winning after
                    // round 2 leads to event 21 and clears the round timing.
                    if (stats[event[4]] >= event[8]) {
                        milestones[event[5]] = 1;
                        showMessage(event[3] + 2, chosenPartner);
                        queueMessage(3932217, chosenPartner, new short[]{event[7]});
                        scheduleEvent(27, timeOnDay(0, 0, 15), new short[]{(short) (event[3] + 6), -1});
                        roundWon = true;
                        if (stage == 1 && round == 0) {
                            scheduleEvent(6, timeFromNow(0, 30), new short[]{52, chosenPartner});
                        }
                        if (++round > 2) {
                            scheduleEvent(21, timeFromNow(0, 30), new short[]{-1, -1});
                            Actor.roundStartTime = 0L;
                            Actor.roundEndTime = 0L;
                            break;
                        }
                        attempts = 0;
                        scheduleEvent(26, timeFromNow(0, 1), new short[]{-1, -1});
                        break;
                    }
                    if (++attempts >= 2 && round != 2) {
                        // Drops the newest history entry that carries a task before moving to the
                        // next round.
                        for (int slot = dialogCount - 1; slot >= 0; slot--) {
                            if (dialogStates[slot][3] != -1) {
                                removeDialog(slot);
                                break;
                            }
                        }
                        round++;
                        attempts = 0;
                        scheduleEvent(26, timeFromNow(0, 1), new short[]{-1, -1});
                        break;
                    }
                    announceDialogWithTask(event[3] + 3, chosenPartner, event[5],
                            new short[]{(short) (nextClockTime(1, 18, 0) >>> 48 & 0xffffL),
                            (short) (nextClockTime(1, 18, 0) >>> 32 & 0xffffL), (short) (nextClockTime(1, 18, 0) >>> 16 & 0xffffL),
                            (short) (nextClockTime(1, 18, 0) & 0xffffL), (short) (stats[event[4]] + 10), currentMarker()});
                    scheduleEvent(25, gameTime, new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], (short) (stats[event[4]] + 10)});
                }
                break;
            case 25:
                removeEvent(index);
                // A retry comes back as event 24 at the next 18:00, preceded by a reminder (event
                // 23) at 14:00.
                scheduleEvent(24, nextClockTime(1, 18, 0), new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], event[8]});
                scheduleEvent(23, nextClockTime(1, 14, 0), new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], event[8]});
                refreshSchedule();
                break;
            case 26:
                removeEvent(index);
                startNextRound();
                break;
            case 27:
                // The follow-up is shown at once if interaction is ready. Otherwise, after the
                // timeout, it only goes into the history. Both paths give +10 affection.
                if (isInteractionReady()) {
                    removeEvent(index);
                    showMessage(arg1, chosenPartner);
                    setAffection(chosenPartner, affection[chosenPartner] + 10);
                    break;
                }
                if (gameTime > eventTimes[index] + duration(0, 2, 0)) {
                    removeEvent(index);
                    addDialogPlain(arg1, chosenPartner);
                    setAffection(chosenPartner, affection[chosenPartner] + 10);
                }
                break;
            case 30:
                {
                    short milestone = event[3];
                    // Reminders stay queued while screen 12 is on top.
                    if (screenStack[screenDepth] != 12) {
                        removeEvent(index);
                        if (milestones[milestone] == 0) {
                            // Copies everything after the milestone as text arguments. Params {37,
                            // -1, m, choice, goal} give args {choice, goal}.
                            short[] args = new short[event.length - 4];
                            System.arraycopy(event, 4, args, 0, args.length);
                            addDialogWithArgs(arg1, partnerId, args);
                        }
                    }
                    break;
                }
            case 31:
                {
                    short milestone = event[3];
                    removeEvent(index);
                    if (milestones[milestone] == 0) {
                        bonusAvailable = false;
                    }
                    break;
                }
            case 32:
                removeEvent(index);
                addDialogWithTask(3932174, partnerId, 12, null);
                scheduleEvent(33, gameTime, new short[]{-1, -1});
                scheduleEvent(30, nextClockTime(1, 12, 0), new short[]{15, -1, 12});
                break;
            case 33:
                if (Actor.instances[partnerId].isAt(currentTarget)) {
                    removeEvent(index);
                    milestones[12] = 1;
                    showNotice(16);
                }
                break;
            case 34:
                if (affection[partnerId] >= 28) {
                    removeEvent(index);
                    showMessage(21, partnerId);
                    milestones[13] = 1;
                    showNotice(20);
                    unlocks[0] = 1;
                    scheduleEvent(35, gameTime, new short[]{-1, -1});
                }
                break;
            case 35:
                if (screenStack[screenDepth] == 11 && menuState == 13) {
                    removeEvent(index);
                    scheduleEvent(9, gameTime, new short[]{-1, -1});
                }
                break;
            case 39:
                if (isCharacterAvailable(partnerId)) {
                    removeEvent(index);
                    showMessage(locationId == 40 ? 3932177 : 3932178, partnerId);
                    showMessage(3932347, partnerId);
                }
                break;
            case 40:
                if (money < 50) {
                    removeEvent(index);
                    showMessage(3932183, 0);
                    if (affection[partnerId] <= 28) {
                        showMessage(3932185, 0);
                    }
                }
                break;
            case 41:
                if (isCharacterAvailable(partnerId) && panelMode == 6 && activePanel.contentId == 40) {
                    removeEvent(index);
                    announceDialogWithTask(3932179, partnerId, 13, null);
                    scheduleEvent(34, gameTime, new short[]{-1, -1});
                }
                break;
            case 42:
                if (panelMode == 6 && activePanel.contentId == 41) {
                    removeEvent(index);
                    showMessage(22, panelSpeaker);
                }
                break;
            case 43:
                if (screenStack[screenDepth] == 11 && menuState != 2 && menuState != 28 && menuState != 0 && menuState != 13 && menuState != 17 && menuState != 24 && menuState != 7
                        && menuState != 8 && menuState != 1 && hintsEnabled) {
                    removeEvent(index);
                    showMessage(3932173, 0);
                }
                break;
            case 44:
                {
                    short amount = event[3];
                    removeEvent(index);
                    addDialogPlain(arg1, partnerId);
                    money += amount;
                    // Money is capped at 9999.
                    if (money > 9999) {
                        money = 9999;
                    }
                    break;
                }
            case 45:
                if (stats[characterStat[arg2]] >= 30) {
                    removeEvent(index);
                    if (introduced[arg2] != 1) {
                        introduced[arg2] = 1;
                        showMessage(3932322 + arg2 - 1, arg2);
                        showMessage(3932347, arg2);
                    }
                }
                break;
            case 48:
                {
                    short choice = dialogStates[event[3]][2];
                    if (choice != -1) {
                        removeEvent(index);
                        if (choice == 1) {
                            endingChosen = true;
                        }
                        // Once the ending choice is made, pending reminders and the stage watchers
                        // (types 12 and 14) are dropped so none fire after the save.
                        cancelEvents(30);
                        cancelEvents(12);
                        cancelEvents(14);
                        for (int visible = visibleDialogCount(); visible > 0; visible--) {
                            if (dialogStates[visibleDialogIndex(visible)][3] != -1 && dialogStates[visibleDialogIndex(visible)][0] != 2) {
                                removeDialog(visible);
                            }
                        }
                        // A failed save is only logged; the choice still stands.
                        try {
                            saveGame(1);
                        } catch (Exception e1) {
                            System.out.println("recordstore save 2 exception");
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    public static void processEvents() {
        int index = eventCount;
        // Walks from the newest event down so that removeEvent, which moves the last event into
        // the freed slot, only ever moves in one already visited this tick. Events scheduled
        // during the walk land above the start index and first run on the next call.
        while (--index >= 0) {
            // Each event gets its own try block, so one that throws is logged and the rest still
            // run.
            try {
                processEvent(index);
            } catch (Exception e1) {
                e1.printStackTrace();
                System.out.println("error description:" + e1);
                System.out.println("ba p-a matii 1!");
            }
        }
    }

    public static void showMessage(int textId, int speaker) {
        queueMessage(textId, speaker, null);
    }

    public static void queueMessage(int textId, int speaker, short[] args) {
        // The queue holds at most 40 messages; further ones are dropped silently.
        if (messageCount >= 40) {
            return;
        }
        // The speaker goes through a byte, so values above 127 wrap: 200 is stored as -56.
        messageSpeakers[messageCount] = (short) (byte) speaker;
        messageTextIds[messageCount] = (short) textId;
        // Stores the caller's array itself, so later changes to it show in the message.
        messageArgs[messageCount] = args;
        messageCount++;
    }

    // shows the message and also records it in the dialog history, marked as already seen
    public static void announceDialogWithTask(int textId, int speaker, int task, short[] args) {
        queueMessage(textId, speaker, args);
        addDialogWithTask(textId, speaker, task, args);
        if (dialogStates[dialogCount - 1][0] == 0) {
            dialogStates[dialogCount - 1][0] = 1;
        }
    }

    /**
     * Returns the oldest pending message for the speaker, or -1 if none.
     */
    public static int findMessage(int speaker) {
        for (int slot = 0; slot < messageCount; slot++) {
            if (messageSpeakers[slot] == speaker) {
                return slot;
            }
        }
        return -1;
    }

    public static void removeMessage(int index) {
        // Shifts later messages down, so queue order is kept. The index must be below
        // messageCount.
        for (int slot = index + 1; slot < messageCount; slot++) {
            messageSpeakers[slot - 1] = messageSpeakers[slot];
            messageArgs[slot - 1] = messageArgs[slot];
            messageTextIds[slot - 1] = messageTextIds[slot];
        }
        messageCount--;
    }

    public static void scheduleEvent(int type, long time, short[] params) {
        // At 80 events new ones are dropped silently.
        if (eventCount >= 80) {
            return;
        }
        if (params != null) {
            // The type takes slot 0, so params[i] ends up at event[i + 1].
            events[eventCount] = new short[params.length + 1];
            System.arraycopy(params, 0, events[eventCount], 1, params.length);
        } else {
            events[eventCount] = new short[1];
        }
        events[eventCount][0] = (short) type;
        eventTimes[eventCount] = time;
        eventCount++;
    }

    public static void cancelEvents(int type) {
        int index = eventCount;
        // Walking down is what makes the swap-from-end safe: the event moved into the slot has
        // already been checked.
        while (--index >= 0) {
            if (events[index][0] == type) {
                events[index] = events[--eventCount];
                eventTimes[index] = eventTimes[eventCount];
            }
        }
    }

    // the last event takes the removed one's slot
    public static void removeEvent(int index) {
        // Slot order is not kept, so an index held from before a removal may now point at a
        // different event.
        events[index] = events[--eventCount];
        eventTimes[index] = eventTimes[eventCount];
    }

    public static void addDialogPlain(int textId, int speaker) {
        addDialog(textId, speaker, -1, -1, null);
    }

    public static void addDialogWithArgs(int textId, int speaker, short[] args) {
        addDialog(textId, speaker, -1, -1, args);
    }

    public static void addDialogWithTask(int textId, int speaker, int task, short[] args) {
        trackTask(task);
        addDialog(textId, speaker, -1, task, args);
    }

    public static void addDialog(int textId, int speaker, int detailTextId, int task, short[] args) {
        // A full history drops its oldest entry, slot 0, to make room.
        if (dialogCount >= 30) {
            removeDialog(0);
        }
        int slot = dialogCount;
        int argCount = args == null ? 0 : args.length;
        dialogTexts[slot] = new short[argCount + 2];
        if (argCount != 0) {
            System.arraycopy(args, 0, dialogTexts[slot], 2, argCount);
        }
        // Ids are kept as 16 bits; larger ids lose their upper bits.
        dialogTexts[slot][0] = (short) (textId & 0xffff);
        dialogTexts[slot][1] = (short) speaker;
        dialogStates[slot][0] = 0;
        dialogStates[slot][1] = (short) (detailTextId & 0xffff);
        // -1 means no answer chosen yet, the value the wait handlers poll for.
        dialogStates[slot][2] = -1;
        dialogStates[slot][3] = (short) task;
        dialogTimes[slot] = gameTime;
        dialogCount++;
    }
}
