import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean paused2 = false;
    public static GameCanvas instance;
    private Player musicPlayer = null;
    public static int[] counters2 = new int[16];

    private static long timer2;
    private static long[] crcTable;
    private static int[] levels = new int[5];
    private static boolean paused = false;

    public static int frameCount;


    private Graphics graphics;
    public static Random random = new Random();
    public static final boolean[] actionAllowed = {
        false, false, false, false, false, false, true, false, false, true,
        false, true, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, true, false, false, false
    };
    public static final boolean[] enabledFlags = {
        false, true, true, true, true, true, false, false, true, false,
        false, false, true, true, true, true, true, true, true, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, true, false, false, true, true
    };
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private boolean active = false;
    public static int[][][] layouts2;
    private static String[] descriptions;
    public static byte[] buffer3;
    private static byte[] glyphIndex;
    private static int cursor;
    private static Widget activeActor2;
    public static boolean needsRedraw2;
    private static Image backdrop;


    private static Widget iconSet;
    private static Widget defaultLayer;
    public static byte[] stageCounts;
    public static short[] durations;
    public static short[] speeds;
    public static byte[] costA;
    public static byte[] costB;
    public static byte[] costC;
    public static byte[] costD;
    public static short[][] extentA;
    public static short[][] altMoveDeltas;
    public static byte moveKind;
    private static boolean actionDone;
    private static int actionDelay;
    private static int actionTimeout;
    private static boolean failed;
    private static boolean cooldownFlag;
    private static boolean afternoonFlag;
    private static boolean isAnimatingStage;
    private static boolean pauseFlag;
    private static boolean frozen;
    public static byte currentStage;
    private static short keyCode;
    private static short hitCount;
    private static short[] bonuses;
    private static int minuteOfDay;
    private static int savedSlot;
    private static int savedHeight;
    private static Widget activeMenu;
    private static long deadlineTime;
    private static String message;
    private static Widget altLayer;
    private static byte[] expectedInputs;
    private static boolean isFull;
    public static boolean exitRequested;
    public static boolean canAct;
    public static boolean isActive;
    public static short gain;
    public static byte[] itemIds;
    private static byte positiveCount;
    private static Actor activeActor;
    private static Stack history = new Stack<>();
    private static String[] menuArgs;
    private static int[] depths = new int[4];
    private static int activeUnit;
    private static int iconIndex;
    public static boolean altMode;
    public static boolean isGameEnd;
    public static boolean confirmed2;
    public static Widget[] panels;
    public static int currentLevel;
    public static Calendar calendar = Calendar.getInstance();
    private static Widget textFont;


    private static short[] levelCounts = new short[5];
    private static short[] maxValues = new short[5];
    private static short gold;
    private static byte multiplier = 1;
    private static byte[] abilities = new byte[4];
    private static byte codeSeed;

    /**
     * Does anything only when keyCode is exactly 80; either way keyCode drops by one, so a second
     * call without a reset takes the false branch.
     */
    public boolean performAction(int key, int mode, int offset) {
        if (keyCode == 80) {
            // A key of -1 leaves the menu animation alone, which commitMove relies on.
            if (key != -1) {
                if (activeMenu.frames == null) {
                    activeMenu.loadFrames();
                }
                if (currentStage == 27) {
                    activeMenu.setFlag(32, true);
                }
                activeMenu.setAnimation(key);
            }
            Actor.actors[Actor.activeIndex].setMode(mode);
            Actor.actors[Actor.activeIndex].resource.x = extentA[currentStage][0];
            Actor.actors[Actor.activeIndex].resource.y = extentA[currentStage][1];
            // Saved here so refreshView2 can put slot and height back once the move ends.
            savedSlot = Actor.actors[Actor.activeIndex].slot;
            savedHeight = Actor.actors[Actor.activeIndex].height;
            Actor.actors[Actor.activeIndex].height = extentA[currentStage][0];
            Actor.actors[Actor.activeIndex].height = extentA[currentStage][1];

            if (currentStage == 17) {
                Actor.actors[Actor.activeIndex].resource.setFlag(32, true);
            }
            if (currentStage == 14) {
                refreshItems(true);
            }

            // Mode 2 on an actor without flag 16 uses the animation three frames on, e.g. offset
            // 22 becomes 25.
            if (!Actor.actors[Actor.activeIndex].hasFlag(16) && mode == 2) {
                offset += 3;
            }
            Actor.actors[Actor.activeIndex].resource.setAnimation(offset);

            isAnimatingStage = true;
            deadlineTime = gameTimeAt(0, 0, durations[currentStage]);
            // True only for minutes 721 to 1438 of the day, and only in stage 2.
            if (minuteOfDay < 1439 && minuteOfDay > 720 && currentStage == 2) {
                afternoonFlag = true;
            }
            keyCode--;

            Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
            if (altMode) {
                if (Actor.actors[Actor.activeIndex].resource == Actor.actors[Actor.activeIndex].primary2) {
                    altLayer = new Widget();
                    altLayer.init(0x3cfc, null, null, null, activeActor.actionAllowed);
                } else if (Actor.actors[Actor.activeIndex].resource == Actor.actors[Actor.activeIndex].secondary) {
                    final int[] colors = {
                        activeActor.hasFlag(16) ? 0x208388 : 0x208B4C,
                        0x407550, 0x205D14
                    };
                    altLayer = new Widget();
                    altLayer.init(0x3FC4, colors, null, null, activeActor.actionAllowed);
                } else {
                    altLayer = activeActor.createLayer();
                }

                altLayer.setFlag(1, false);
                altLayer.x = altMoveDeltas[currentStage][0];
                altLayer.y = altMoveDeltas[currentStage][1];

                switch (currentStage) {
                    case 4:
                    case 5:
                    case 11:
                    case 15:
                    case 16:
                    case 18:
                    {
                        altLayer.setFlag(32, true);
                        break;
                    }
                    default: {
                        // Only the first two parts of the array are compared, and with the same
                        // ones as the position written in the stage table just above.
                        break;
                    }
                }

                if (currentStage == 2) {
                    Actor.actors[Actor.activeIndex].resource.x += 2;
                    Actor.actors[Actor.activeIndex].resource.y -= 6;
                }

                // Moves the alt layer's offset back by three, or on by three, when the two actors
                // differ in flag 16, so it matches the alt actor rather than the active one.
                if (activeActor.hasFlag(16) && !Actor.actors[Actor.activeIndex].hasFlag(16) && mode == 2) {
                    offset -= 3;
                } else if (!activeActor.hasFlag(16) && Actor.actors[Actor.activeIndex].hasFlag(16) && mode == 2) {
                    offset += 3;
                }

                if (currentStage == 3) {
                    altLayer.setAnimation(7);
                } else {
                    altLayer.setAnimation(offset);
                }

                if (activeActor.getLevel() == currentLevel) {
                    activeActor.resource.setFlag(1, true);
                }
            }

            switch (currentStage) {
                case 2: {
                    playSound(28, true);
                    break;
                }
                case 3: {
                    playSound(5, true);
                    break;
                }
                case 18:
                case 20: {
                    playSound(6, true);
                    break;
                }
                case 25: {
                    playSound(27, true);
                    break;
                }
                default: {
                    break;
                }
            }
            // True means the stage started; false means keyCode was not 80.
            return true;
        }
        keyCode--;
        return false;
    }

    public final void finishMove() {
        exitRequested = true;
        refreshView2();
        failed = true;
        isAnimatingStage = false;
        pauseFlag = false;
        confirmed2 = false;
        message = " ";

        stageCounts[currentStage]++;

        if (!isGameEnd && !frozen) {
            // Alt mode pays double, e.g. speed 30 adds 60; the short total never rises past 9999.
            gold += (altMode ? 2 : 1) * speeds[currentStage];
            if (gold > 9999) {
                gold = 9999;
            }
        }

        if (currentStage == 13
                || currentStage == 17
                || currentStage == 24) {
            if (!canAct) {
                message = getString(3801096);
                gain = 0;
            }
            isFull = true;
        }

        if (currentStage == 14) {
            // Hides the item panels that performAction showed for stage 14.
            refreshItems(false);
        }

        actionDone = true;
        actionDelay = 50;
        actionTimeout = 2000;

        if (altMode) {
            // The alt layer lives only from a started move in alt mode until here; it is null
            // afterwards.
            altLayer.dispose();
            altLayer = null;
            if (activeActor.getLevel() == currentLevel) {
                activeActor.resource.setFlag(1, false);
            }
        }
    }

    public boolean checkCooldown(int index) {
        // The index must be 0 to 3, the size of abilities; a zero entry ends the turn as failed.
        if (abilities[index] == 0) {
            exitRequested = true;
            failed = true;
            message = getString(3801100);
            cooldownFlag = true;
            return true;
        }
        return false;
    }

    public boolean skipTurn() {
        // Same keyCode gate as performAction: at 80 it only counts down and reports true.
        if (keyCode == 80) {
            keyCode--;
            return true;
        }
        exitRequested = true;
        failed = true;
        message = "";

        stageCounts[currentStage]++;

        // Uses the raw gain left by the last calcBonus call, before the multiplier, and caps the
        // total at 9999.
        gold += gain;
        if (gold > 9999) {
            gold = 9999;
        }
        if (isActive) {
            // Splits the stage duration by 60, e.g. 135 gives 2 and 15.
            setGameTime(0, durations[currentStage] / 60, durations[currentStage] % 60);
        }

        // Left false on return even though it was set true above.
        failed = false;
        return false;
    }

    public void setMenuOpen(boolean enable) {
        Actor.actors[Actor.activeIndex].resource.setFlag(1, enable);
        if (altMode) {
            altLayer.setFlag(1, enable);
        }
        if (enable) {
            activeMenu.setAnimation(2);
        } else {
            alignLayer(Actor.actors[Actor.activeIndex], Actor.actors[Actor.activeIndex].resource);
            if (altMode) {
                alignLayer(activeActor, altLayer);
            }
            activeMenu.setAnimation(1);
        }
    }

    public void alignLayer(Actor target, Widget layer) {
        // Frame 1 for actors with flag 16, frame 4 for the rest.
        int offset = 1;
        if (!target.hasFlag(16)) {
            offset += 3;
        }
        layer.setAnimation(offset);
    }

    public void resetGame() {
        // Both fields end up pointing at the same default widget.
        Actor.actors[Actor.activeIndex].resource = Actor.actors[Actor.activeIndex].backWidget = defaultLayer;
        keyCode = 0;
        exitRequested = true;
        failed = true;
        Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
        Actor.actors[Actor.activeIndex].setMode(0);
        syncState();
        Actor.actors[Actor.activeIndex].builder.init(0x33EC, Actor.baseColors, null, Actor.defaultPalette, 0);
        refreshView2();
    }

    public void computeRanks() {
        // Bonus slots do not follow the cost order: A fills 1, B fills 0, C fills 3 and D fills 2.
        bonuses[1] = calcBonus(costA[currentStage], 1);
        bonuses[0] = calcBonus(costB[currentStage], 0);
        bonuses[3] = calcBonus(costC[currentStage], 3);
        bonuses[2] = calcBonus(costD[currentStage], 2);

        expectedInputs = new byte[4];
        positiveCount = 0;
        for (byte count = 0; count < 4; count++) {
            // The cast to byte drops any bonus bits above the low eight; positiveCount counts
            // every non-zero entry, negatives included.
            expectedInputs[count] = (byte) bonuses[count];
            if (expectedInputs[count] != 0) {
                positiveCount++;
            }
        }

        // Sort the bonuses in descending order
        for (byte count = 0; count < 3; count++) {
            for (byte remaining = (byte) (count + 1); remaining < 4; remaining++) {
                if (expectedInputs[count] < expectedInputs[remaining]) {
                    byte tempVal = expectedInputs[count];
                    expectedInputs[count] = expectedInputs[remaining];
                    expectedInputs[remaining] = tempVal;
                }
            }
        }
    }

    /**
     * Each positive step adds 2 while the level count plus gain stays below the maximum, then 1.
     * With count 8, max 10 and 3 steps: 2, then 3, then 4. Negative steps are added as they are.
     */
    public short calcBonus(byte steps, int index) {
        // This field keeps the raw gain after the call, before scaling, and is read by skipTurn.
        gain = 0;
        if (steps > 0) {
            for (int step = 0; step < steps; step++) {
                final int increment = levelCounts[index] + gain >= maxValues[index] ? 1 : 2;
                gain += increment;
            }
        } else if (steps < 0) {
            gain += steps;
        }
        // At game end the scaled bonus is always 0, though the raw gain stays set.
        if (!isGameEnd) {
            return (short) (gain * multiplier * (altMode ? 2 : 1));
        }
        return 0;
    }

    public void drawStatLine(String label, int index) {
        // Each call draws 15 pixels lower than the last; the icon frame is the slot index plus 2.
        iconSet.drawFrame(graphics, index + 2, 28, 62 + hitCount, 0);
        final String line;
        if (!canAct) {
            line = (new StringBuffer().append(label).append(": + 0")).toString();
        } else {
            // A zero bonus prints as "- 0".
            line = (new StringBuffer().append(label).append(bonuses[index] > 0 ? ": + " : ": - ").append(Math.abs(bonuses[index]))).toString();
        }
        textFont.drawString(graphics, line, 43, 62 + hitCount - 2, 12, 4);
        hitCount += 15;
    }

    public void commitMove() {
        // performAction moves the resource to the stage position, so the current position is kept
        // and restored right after.
        final int slotX = Actor.actors[Actor.activeIndex].resource.x;
        final int slotY = Actor.actors[Actor.activeIndex].resource.y;
        performAction(-1, 1, 22);
        Actor.actors[Actor.activeIndex].resource.setPosition(slotX, slotY);
        activeUnit = 0;
        iconIndex = codeSeed;
        instance.showScreen(12);
        frozen = true;
    }

    public void refreshView2() {
        // The menu keeps its animation while screen 13 is on top, or when the stage has no item id
        // (-1).
        if (screenStack[stackTop] != 13) {
            final byte itemId = itemIds[currentStage];
            if (itemId != -1) {
                activeMenu.setAnimation(itemId);
            }
        }

        Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
        Actor.actors[Actor.activeIndex].resource.setFlag(32, false);
        Actor.actors[Actor.activeIndex].setMode(0);
        final Widget layer = Actor.actors[Actor.activeIndex].backWidget;
        final Actor actor = Actor.actors[Actor.activeIndex];
        final int[] auxBytes = Actor.auxBytes;
        final Actor otherActor = Actor.actors[Actor.activeIndex];
        layer.init(0x40bc, auxBytes, null, Actor.defaultPalette, 0);
        Actor.actors[Actor.activeIndex].backWidget.apply(Actor.dataRecords);
        // Restores the values saved when the move began in performAction.
        Actor.actors[Actor.activeIndex].slot = savedSlot;
        Actor.actors[Actor.activeIndex].height = savedHeight;
    }

    public static void refreshItems(boolean enable) {
        for (byte count = 0; count < panels.length; count++) {
            // Only panels of kind 52 are shown or hidden.
            if (panels[count].kind == 52) {
                panels[count].setFlag(1, enable);
            }
        }
    }

    public void setMessages(String[] values) {
        menuArgs = values;
        // New menu arguments start with an empty state history.
        history.removeAllElements();
    }

    public void pushState(byte[] state) {
        // Depths holds four cursors, so only four states can be stacked; a fifth push runs past
        // the array.
        depths[history.size()] = cursor;
        cursor = 0;
        history.push(state);
    }

    public void popState() {
        if (!history.isEmpty()) {
            // Brings back the cursor saved when this state was pushed; an empty history leaves it
            // unchanged.
            cursor = depths[history.size() - 1];
            history.pop();
        }
    }
}
