import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game canvas: scene dispatch, per-frame input handling and rendering.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused2 = false;
    public byte[][] resourceData;
    private Player player = null;
    public static int prevKeys;
    public static int keys;
    public static int[] slotValues = new int[16];
    private static long lastTick;
    private static int[] auxValues = new int[5];
    public static int frameDelta = 0;
    public static int counter;
    private Graphics g;
    public static Random random = new Random();
    public static long elapsedMillis = 0L;
    public static final boolean[] enabledFlags;
    private static int[] sceneStates = new int[8];
    private static int stackTop = 0;
    public static byte[] levelCost = {0, 30, 65, 125};
    public static String[] itemNames;
    public static String[] textTable;
    public static int[][][] layouts;
    public static String[] nameTable;
    private static byte[] flagBytes;
    private static byte[] levelIndex;
    private static String[] descriptions;
    public static byte[] stageBytes;
    private static byte[] auxBytes;
    private static byte[] extraBytes;
    public static long timer;
    private static Widget overlay;
    private static byte[] cacheBytes;
    private static Image image;
    private static byte[] tileBytes;
    private static boolean atEdge;
    private static String charSetLower;
    private static String charSetUpper;
    private static int[] offsets;
    private static Widget defaultLayer;
    private static int attackCount;
    private static int attackTimer;
    public static byte[] buffer;
    public static short[] durations;
    public static short[] speeds;
    public static byte[] costA;
    public static byte[] costB;
    public static byte[] costC;
    public static byte[] costD;
    public static byte currentIndex;
    public static byte playerLevel;
    private static int score;
    public Image backImage;
    private static boolean animating;
    private static boolean introPending;
    private static boolean actionDone;
    private static boolean flashVisible;
    public static boolean enabled;
    public static boolean newDay;
    public static boolean cheatMode;
    public static boolean busy;
    public static boolean forceTick;
    public static int actionPoints;
    public static int hpValue;
    public static int mpValue;
    private static int speedLevel = 2;
    private static boolean failed;
    private static boolean isRunning;
    private static boolean cooldownFlag;
    private static boolean isShooting;
    private static boolean eventStarted;
    private static boolean isAnimatingStage;
    private static boolean pauseFlag;
    private static boolean notified;
    private static boolean isWaiting;
    private static boolean hasPending;
    private static boolean isBlank;
    private static boolean showHud;
    private static boolean isNewGame;
    private static boolean frozen;
    public static byte currentStage;
    private static byte barFill;
    private static byte hitCount;
    private static short keyCode;
    private static short actionTimer;
    private static short brightness;
    private static short frameTimer;
    private static short phase3;
    private static short comboCount;
    private static short[] savedStats;
    private static short[] bonuses;
    private static int minuteOfDay;
    private static int highlightedStat = -1;
    private static Widget activeMenu;
    private static long deadlineTime;
    private static String message;
    private static Widget altLayer;
    private static byte[] expectedInputs;
    private static boolean isFull;
    public static boolean isPaused;
    public static boolean exitRequested;
    public static boolean canAct;
    public static boolean isActive;
    public static short gain;
    public static byte[] keyCodes;
    public static byte[] requiredItems;
    public static byte[] itemIds;
    public static byte[] specialIds;
    private static Actor activeActor;
    private static boolean soundPlayed;
    private static Stack history = new Stack<>();
    private static int activeUnit;
    private static byte[][] board = new byte[9][38];
    private static int scrollPos;
    public static boolean gameOver;
    public static boolean quitRequested;
    public static boolean altMode;
    public static boolean isGameEnd;
    public static Widget[] panels;
    public static byte[] buffer2;
    public static boolean hasConfig;
    public static Calendar calendar = Calendar.getInstance();
    public static long clock;
    private static Widget textRenderer;
    private static short[] levelCounts = new short[5];
    private static short gold;
    private static byte[] doneFlags = new byte[9];
    public static byte currentSlot;


    // event: 0 = update, 1 = paint, 2 = enter, 3 = leave
    private void dispatchState(int event, int sceneId, int[] params) {

        // Scene ids are 1-based; sceneStates has 8 entries, so sceneId must be 1..8. Every scene
        // on the stack is dispatched, but only the top one reaches the stage logic below.
        if (event == 0) {
            dispatchScene(sceneId - 1, sceneStates[sceneId - 1], 0, params);
            markActors(true);

            // The clock advances only while the stage is running, not cooling down, paused or
            // frozen, and the deadline has not been reached. Stages 6, 12, 18, 20 and 25 run at
            // half rate.
            if (!exitRequested && isRunning && !cooldownFlag && !isPaused && !frozen && clock < deadlineTime) {
                switch (currentStage) {
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        speedLevel = 1;
                        break;
                    default:
                        speedLevel = 2;
                        break;
                }

                // Integer arithmetic: the third argument is whole multiples of 70, and the fourth
                // is the remainder scaled by 60/70. For example, with durations 150 and speedLevel
                // 2, the third is 2*2 = 4 and the fourth is 2*(10*60)/70 = 1200/70 = 17.
                advanceClock(0, 0, speedLevel * (durations[currentStage] / 70), speedLevel * (durations[currentStage] % 70 * 60) / 70);
            }

            // Lower scenes only keep their clock and actors updated; input and stage handling
            // belong to the top scene.
            if (sceneId != stackTop) {
                return;
            }

            if (exitRequested) {
                // Exit order matters. A frozen stage is finished first. While failed is set the
                // scene stays on the stack, so the paint path can show and then retract the
                // message bar. Once that clears failed, a later update pops the scene.
                if (frozen) {
                    finishMove();
                    message = "";
                    frozen = false;
                } else if (failed) {
                    return;
                } else if (findPending(0) != -1) {
                    activeUnit = 0;
                    pushScene(12, params);
                } else {
                    popScene(true);
                }

                return;
            }

            animating = true;

            // canStart runs once per entry, because notified is reset on enter.
            if (!notified) {
                isRunning = canStart();
                notified = true;
            }

            if (!isRunning || cooldownFlag) {
                return;
            }

            byte finalTolerated;
            byte currentSlotTmp;

            switch (currentStage) {
                case 0:
                    // playerLevel indexes levelCost and must be 0..3. levelIndex maps a slot to a
                    // levelCounts index, which must be 0..4.
                    finalTolerated = levelCost[playerLevel];
                    currentSlotTmp = levelIndex[currentSlot];

                    // The command is queued only for the slot named in buffer2[2], when that
                    // slot's count is below the level's cost and its done flag is 1. Otherwise
                    // that slot is handled in scene 12.
                    if (buffer2[2] == currentSlot && levelCounts[currentSlotTmp] < finalTolerated && doneFlags[currentSlot] == 1) {
                        queueCommand(3932348 + currentSlotTmp, 0);
                        commitMove();
                    } else {
                        activeUnit = buffer2[2];
                        pushScene(12, params);
                    }

                    break;
                case 1:
                    actionPoints = buffer2[3];
                    // Masking reads the byte as unsigned 0..255, so a stored -56 gives 200.
                    // actionPoints is not masked and keeps the sign.
                    hpValue = buffer2[4] & 0xFF;
                    mpValue = buffer2[5] & 0xFF;
                    hasConfig = true;
                    exitRequested = true;
                    gameOver = false;
                    break;
                case 2:
                    int x = 3;
                    int y = 1;
                    if (altMode) {
                        x = 1;
                        y = 12;
                    }

                    if (!performAction(-1, x, y)) {
                        if (!eventStarted) {
                            busy = true;

                            if (altMode && keyCode == 72) {
                                isBlank = true;
                            }

                            eventTimer2(0, 0, 9);

                            // The combined value is first*60 + second. Reaching 720 (12*60) pins
                            // the clock at 12, 0 and starts a new day through scene 27.
                            if (gameHour(0L, 11) * 60 + gameHour(0L, 12) >= 720) {
                                setClockTime((short) 12, (short) 0);
                                finishMove();
                                message = "";
                                introPending = true;
                                isBlank = false;
                                Actor.dirty = false;
                                newDay = true;
                                cheatMode = true;
                                clearStatus();
                                board = new byte[9][38];
                                currentIndex--;
                                Actor.actors[Actor.current].locked = false;
                                pushScene(27, new int[]{1, 0});
                            }
                        } else {
                            if (altMode && keyCode == 72) {
                                isBlank = true;
                            }

                            if (clock >= deadlineTime) {
                                finishMove();
                                isBlank = false;
                                message = "";
                            }
                        }
                    }
                    break;
                case 3:
                case 7:
                case 9:
                case 10:
                case 11:
                case 14:
                case 16:
                case 18:
                case 20:
                case 21:
                case 25:
                    if (!isBlocked() && clock >= deadlineTime) {
                        finishMove();
                    }
                    break;
                case 4:
                case 5:
                case 15:
                case 19:
                    cheatMode = false;
                    Actor.actors[Actor.current].repaint = false;
                    if (!isBlocked() && clock >= deadlineTime) {
                        finishMove();
                    }
                    break;
                case 6:
                    if (isBlocked()) {
                        return;
                    }

                    switch (keyCode) {
                        case 10:
                            // Menu entry and layer selection depend on keyCode. An actor without
                            // flag 16 gets layer entry 4 instead of 1.
                            activeMenu.select(0);
                            Actor.actors[Actor.current].layer.setFlag(1, false);
                            x = 1;
                            if (!Actor.actors[Actor.current].hasFlag(16)) {
                                x += 3;
                            }

                            Actor.actors[Actor.current].layer.select(x);
                            break;
                        case 18:
                            activeMenu.select(3);
                            break;
                        case 64:
                            activeMenu.select(2);
                            break;
                        case 72:
                            activeMenu.select(1);
                            Actor.actors[Actor.current].layer.setFlag(1, true);
                            break;
                        default:
                            // A keyCode of zero or below ends the stage.
                            if (keyCode <= 0) {
                                finishMove();
                            }
                    }
                    break;
                case 8:
                    // Unlike the other stages, stage 8 only sets up when isBlocked() returns true.
                    if (!isBlocked()) {
                        return;
                    }

                    if (currentStage == 8) {
                        Actor.actors[Actor.current].layer.setFlag(1, true);
                    }

                    isAnimatingStage = true;
                    message = "";
                    attackCount = 0;
                    attackTimer = 0;
                    isShooting = false;
                    // This counts entries into stage 8. checkInputs refuses once the count passes
                    // 2.
                    buffer[currentStage]++;
                    defaultLayer.delay = 50;
                    defaultLayer.keyValue = 97;
                    defaultLayer.select(7);
                    break;
                case 12:
                    if (!isBlocked()) {
                        pauseFlag = true;
                        if (keyCode == 72) {
                            setMenuOpen(true);
                        } else if (keyCode == 18) {
                            setMenuOpen(false);
                        }

                        if (clock >= deadlineTime) {
                            finishMove();
                        }
                    } else if (!altMode) {
                        pauseFlag = true;
                    }
                    break;
                case 13:
                    if (!checkCooldown(0) && skipTurn()) {
                        pushScene(19, params);
                    }
                    break;
                case 17:
                    if (!checkCooldown(1)) {
                        boolean changed = false;

                        // Every one of the first four counts below 45 gets a command. Only if none
                        // was queued does the turn skip to scene 20.
                        for (x = 0; x < 4; x++) {
                            if (levelCounts[x] < 45) {
                                queueCommand(3932352 + x, 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            commitMove();
                        } else if (skipTurn()) {
                            pushScene(20, params);
                        }
                    }
                    break;
                case 22:
                    if (isBlocked()) {
                        return;
                    }

                    switch (keyCode) {
                        case 8:
                            activeMenu.select(0);
                            Actor.actors[Actor.current].layer.setFlag(1, false);
                            break;
                        case 72:
                            activeMenu.select(1);
                            Actor.actors[Actor.current].layer.setFlag(1, true);
                            break;
                        default:
                            if (keyCode <= 0) {
                                finishMove();
                            }
                    }
                    break;
                case 23:
                    if (!isBlocked() && keyCode == 44) {
                        Actor.actors[Actor.current].layer.select(12);
                        x = itemIds[currentStage];
                        if (x != -1) {
                            activeMenu.select(x);
                        }
                    }

                    if (clock >= deadlineTime) {
                        finishMove();
                    }
                    break;
                case 24:
                    if (!checkCooldown(2) && skipTurn()) {
                        pushScene(21, params);
                    }
                    break;
                case 26:
                case 27:
                    if (!isBlocked()) {
                        if (keyCode == 72) {
                            Actor.actors[Actor.current].layer.setFlag(1, true);
                            if (altMode) {
                                altLayer.setFlag(1, true);
                            }

                            // Stage 27 uses menu entries 2 and 3; stage 26 uses 0 and 1.
                            activeMenu.select(currentStage == 27 ? 2 : 0);
                        } else if (keyCode == 50) {
                            activeMenu.select(currentStage == 27 ? 3 : 1);
                        } else if (clock >= deadlineTime) {
                            Actor.actors[Actor.current].layer.setFlag(1, false);
                            if (altMode) {
                                altLayer.setFlag(1, false);
                            }

                            finishMove();
                            return;
                        }
                    } else {
                        pauseFlag = true;
                    }
                    break;
                case 28:
                    quitRequested = true;
                    exitRequested = true;
            }
        } else if (event == 1) {
            dispatchScene(sceneId - 1, sceneStates[sceneId - 1], 1, params);

            if (isBlank) {
                // 0xFF000000 as ARGB, so the fill is opaque black.
                g.setColor(-16777216);
                g.fillRect(0, 0, 130, 130);
                textRenderer.drawText(g, ". . .", 57, 65, 0, 20);
            } else if (isAnimatingStage) {
                // Counts down by frame time and refreshes the actor layer once per period:
                // 12000/(30*2) = 200 at speedLevel 2, 400 at speedLevel 1. speedLevel is only ever
                // 1 or 2, so the divisor is never zero.
                frameTimer = (short)(frameTimer - frameDelta);
                if (frameTimer <= 0) {
                    frameTimer = (short)(12000 / (30 * speedLevel));
                    Actor.actors[Actor.current].layer.update();
                }

                if (altMode) {
                    altLayer.update();
                    altLayer.paint(g);
                    if (currentStage == 11) {
                        for(byte i = 0; i < panels.length; ++i) {
                            if (panels[i].kind == 23) {
                                panels[i].paint(g);
                            }
                        }
                    }
                }

                if (currentStage == 3) {
                    for(byte i = 0; i < panels.length; ++i) {
                        if (panels[i].kind == 11) {
                            panels[i].paint(g);
                            break;
                        }
                    }
                }
            }

            if (sceneId != stackTop) {
                return;
            }

            switch (currentStage) {
                case 8:
                    paused2 = true;
                    paintOptionRows(isShooting, !isShooting);
                    drawSelector();
                    if (!isShooting) {
                        handleSelectionInput();
                        // keys & ~prevKeys keeps only keys newly pressed this frame, so holding a
                        // key does not repeat the action.
                        if ((keys & ~prevKeys & 32768) != 0 || (keys & ~prevKeys & 32) != 0 || ((keys & ~prevKeys & 1048832) != 0 && attackCount == 2 && atEdge)) {
                            isShooting = true;
                        } else if ((keys & ~prevKeys & 16384) != 0) {
                            resetGame();
                        }
                    } else {
                        processKeys();
                        if ((keys & ~prevKeys & 16384) != 0) {
                            isShooting = false;
                        } else if ((keys & ~prevKeys & 2129952) != 0) {
                            resetGame();
                        } else if ((keys & ~prevKeys & 32768) != 0 && isShooting || ((keys & ~prevKeys & 131076) != 0 && attackTimer == 0 && atEdge)) {
                            isShooting = false;
                        }
                    }

                    // defaultLayer advances once every 100 units of frame time.
                    timer -= frameDelta;
                    if (timer <= 0L) {
                        defaultLayer.update();
                        timer = 100L;
                    }

                    enabled = true;
                    break;
                default:
                    break;
            }

            if (!failed) {
                return;
            }

            // Any new key press, or an empty message or game end, can dismiss the bar. It is
            // dismissed only when the stat steps are done, the stage is not running, it is cooling
            // down, or there is nothing to show.
            if ((keys & ~prevKeys) != 0 || message == "" || isGameEnd) {
                if (phase3 == 4 || !isRunning || cooldownFlag || message == "" || isGameEnd) {
                    isWaiting = false;
                    brightness = 100;
                }
            }

            if (isWaiting) {
                // The bar slides in by 14 every 100 units, clamped at 23: 0, 14, 23. The offset
                // passed goes from -23 to 0, and the message is drawn only when fully in.
                brightness -= frameDelta;
                if (brightness <= 0) {
                    barFill = (byte)Math.min(barFill + 14, 23);
                    brightness = 100;
                }

                drawSlotBar(-23 + barFill);
                if (barFill >= 23) {
                    drawMessage();
                }
            } else {
                if (barFill > 0) {
                    // Sliding out steps by 14 without clamping, e.g. 23, 9, -5. The loop stops at
                    // zero or below and then clears failed.
                    brightness -= frameDelta;
                    if (brightness <= 0) {
                        barFill -= 14;
                        brightness = 100;
                    }

                    drawSlotBar(-23 + barFill);
                    return;
                }

                failed = false;
            }
        } else if (event == 2) {
            // Resets all per-entry state. The key code starts at 80, and every countdown starts at
            // 100.
            canAct = true;
            isWaiting = true;
            isActive = true;
            exitRequested = false;
            eventStarted = false;
            hasPending = false;
            notified = false;
            cooldownFlag = false;
            isPaused = false;
            frozen = false;
            attackCount = 0;
            attackTimer = 0;
            comboCount = 0;
            phase3 = 0;
            showHud = true;
            isNewGame = true;
            keyCode = 80;
            timer = 100L;
            brightness = 100;
            actionTimer = 100;
            deadlineTime = 0L;
            hitCount = 0;
            gain = 0;
            message = "";
            frameTimer = (short)(12000 / (30 * speedLevel));
            savedStats = new short[4];
            bonuses = new short[4];

            // Snapshot of the first four counts at entry.
            for(byte idx = 0; idx < 4; ++idx) {
                savedStats[idx] = levelCounts[idx];
            }

            // buffer2 layout used here: [0] stage, [1] whether [2] names a panel, [2] panel or
            // slot index, [3..5] config stats.
            currentStage = buffer2[0];
            if (buffer2[1] == 1) {
                activeMenu = panels[buffer2[2]];
            }

            // Stage 3 always uses the first panel of kind 11, overriding buffer2.
            if (currentStage == 3) {
                for(byte idx = 0; idx < panels.length; ++idx) {
                    if (panels[idx].kind == 11) {
                        activeMenu = panels[idx];
                        break;
                    }
                }
            }

            if (currentStage == 3 || currentStage == 27) {
                // nextInt() % 2 is -1, 0 or 1, and abs makes it 0 or 1. Each branch sets either
                // the costC or the costD entry for stages 3 and 27, never both.
                if ((byte)Math.abs(random.nextInt() % 2) == 0) {
                    costC[3] = 5;
                    costD[3] = 0;
                    costC[27] = 9;
                    costD[27] = 0;
                } else {
                    costC[3] = 0;
                    costD[3] = 6;
                    costC[27] = 0;
                    costD[27] = 8;
                }
            }

            actionDone = false;
            enabled = true;
            flashVisible = true;
            isFull = false;
            // Compared on leave to detect crossing minute 360 during the stage.
            minuteOfDay = minutesOfDay();
            soundPlayed = false;
        } else if (event == 3) {
            // releaseResources runs only when leaving without an exit request.
            if (!exitRequested) {
                releaseResources();
            }

            Actor.actors[Actor.current].setActive(false);
            animating = false;
            Actor.actors[Actor.current].layer.setFlag(1, false);
            markActors(false);
            activeMenu = null;
            savedStats = null;
            Actor.actors[Actor.current].reset();
            enabled = false;
            busy = false;
            // Leaving alt mode sets bit 256 on the actor, except for stage 2, which ends with the
            // bit cleared.
            if (altMode) {
                activeActor.setFlagBit(256, true);
                altMode = false;
                if (currentStage != 0) {
                    isGameEnd = false;
                }

                if (currentStage == 2) {
                    activeActor.setFlagBit(256, false);
                }

                activeActor = null;
            }

            deadlineTime = minutesOfDay();
            // Actor.dirty is set only when the stage started at a nonzero value below 360 and
            // ended at 360 or more, and only for stages other than 2.
            if (deadlineTime >= 360L && minuteOfDay < 360 && minuteOfDay != 0 && currentStage != 2) {
                Actor.dirty = true;
            } else {
                Actor.dirty = false;
            }

            closeScene();
            // Forces a tick after the scene closes.
            forceTick = true;
        }

    }

    public boolean checkInputs() {
        // Returns false and shows a message once stage entries exceed 2, unless isFull. Setting
        // phase3 to 4 stops updateTimer. Stage 19 marks the actor finished from its second entry.
        comboCount = 0;
        if (currentStage == 19 && buffer[currentStage] >= 2) {
            Actor.actors[Actor.current].finished = true;
        }

        if (buffer[currentStage] > 2 && !isFull) {
            message = getString(3801101);
            phase3 = 4;
            return false;
        } else if (isGameEnd) {
            return false;
        } else {
            boolean flagA = false;
            boolean flagB = false;
            boolean flagC = false;
            boolean flagD = false;

            // For each expected input, the first matching bonus slot draws its stat line. The
            // flags keep each line to one draw per call, and only for stages with a nonzero cost
            // in that column: costA is column 1, costB 0, costC 3 and costD 2.
            for(byte keyIdx = 0; keyIdx < 4; ++keyIdx) {
                for(byte btnIdx = 0; btnIdx < 4; ++btnIdx) {
                    if (bonuses[btnIdx] == expectedInputs[keyIdx]) {
                        if (costA[currentStage] != 0 && btnIdx == 1 && !flagA) {
                            drawStatLine(descriptions[1], 1);
                            flagA = true;
                            break;
                        }

                        if (costB[currentStage] != 0 && btnIdx == 0 && !flagB) {
                            drawStatLine(descriptions[0], 0);
                            flagB = true;
                            break;
                        }

                        if (costC[currentStage] != 0 && btnIdx == 3 && !flagC) {
                            drawStatLine(descriptions[3], 3);
                            flagC = true;
                            break;
                        }

                        if (costD[currentStage] != 0 && btnIdx == 2 && !flagD) {
                            drawStatLine(descriptions[2], 2);
                            flagD = true;
                            break;
                        }
                    }
                }
            }

            return true;
        }
    }

    public void drawMessage() {
        // The message box is skipped while message holds the empty literal.
        if (message == "") {
            return;
        }

        fillRoundedRect(8, 45, 114, 36, 18568, 6724044);
        textRenderer.drawWrapped(g, message, 65, 49, 110, 50, 9, 1);

        if (isRunning && !cooldownFlag) {
            // Ranks are computed once per entry; isNewGame is reset on enter.
            if (isNewGame) {
                computeRanks();
                isNewGame = false;
            }

            if (checkInputs()) {
                updateTimer();
            }
        } else if (!soundPlayed) {
            playSound(29, true);
            soundPlayed = true;
        }
    }

    public void updateTimer() {
        // Steps phase3 through bonuses 0..3, one stat change per 100 units of frame time. With
        // bonuses[0] = 3, three ticks add 1 each and the fourth moves on to bonuses[1]. phase3 = 4
        // means done.
        actionTimer -= frameDelta;
        // Cleared every frame, so a stat is highlighted only on the frame it changes.
        highlightedStat = -10;

        if (phase3 == 4) {
            return;
        }

        short target = bonuses[phase3];

        if (actionTimer <= 0) {
            if (hitCount < target && canAct) {
                adjustStat(1);
            } else if (hitCount > target && canAct) {
                adjustStat(-1);
            } else if (phase3 < 4) {
                ++phase3;
                hitCount = 0;
            }

            actionTimer = 100;
        }
    }

    public void adjustStat(int delta) {
        // hitCount tracks the net change to the current stat and is reset when phase3 advances.
        setLevel(phase3, levelCounts[phase3] + delta);
        hitCount += delta;
        highlightedStat = phase3;

        // Only the first increase per entry plays a sound, with id phase3 + 1 (1..4); hasPending
        // is reset on enter.
        if (!hasPending && delta > 0) {
            playSound(phase3 + 1, true);
            hasPending = true;
        }
    }

    public boolean canStart() {
        // At game end the gold check is skipped.
        if (isGameEnd) {
            return true;
        }

        short speed = speeds[currentStage];
        // Fails when gold would go negative: gold 10 with speed -15 gives -5. Setting
        // exitRequested and failed keeps the scene open to show the message, then lets it pop.
        if (gold + speed < 0) {
            message = getString(3801099);
            exitRequested = true;
            failed = true;
            return false;
        }

        return true;
    }

    public boolean isBlocked() {
        // The stage's entries from the required-item, special-id and key-code tables are passed to
        // performAction.
        return performAction(requiredItems[currentStage], specialIds[currentStage], keyCodes[currentStage]);
    }

    static {
        charSetLower = "#(abc)";
        charSetUpper = "#(ABC)";
        // 38 entries, fixed at class load.
        enabledFlags = new boolean[]{false, true, true, true, true, true, false, false, true, false, false, false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, true, true};
    }
}
