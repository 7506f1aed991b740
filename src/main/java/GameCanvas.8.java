import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean paused2 = false;
    private Player musicPlayer = null;
    public static int prevKeys;
    public static int keys;
    private static StringBuffer inputBuffer;
    private static long timer2;
    public static int frameDelta = 0;
    private Graphics graphics;
    public static long elapsedMillis = 0L;
    public static final boolean[] enabledFlags = {false, true, true, true, true, true, false, false, true, false, false, false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, true, true};
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private boolean active = false;
    public static String[] labels = new String[9];
    public static byte[][] encodedStrings;
    public static String[] labels2;
    private static byte[] costs;
    private static byte[] powers;
    private static byte[] levelIndex;
    private static String[] descriptions;
    public static byte[] buffer3;
    private static byte[] auxBytes;
    private static String[] hints;
    private static byte[] glyphIndex;
    private static int cursor;
    private static String menuPrompt;
    private static byte[] byteBuffer;
    private static Image backdrop;
    private static boolean needsRedraw;
    private static int phase2;
    private static Widget iconSet;
    public static short[] speeds;
    public static byte currentIndex;
    private static int targetIndex;
    private static byte[] flagsA = new byte[8];
    private static String currentDescription;
    public Image backImage;
    private static Widget iconSheet;
    private static Widget bigFont;
    private static boolean animating;
    private static boolean linked;
    public static boolean enabled;
    public static int actionPoints;
    public static boolean exitRequested;
    private static Actor activeActor;
    private static Stack history = new Stack();
    private static String[] menuArgs;
    private static int[] depths = new int[4];
    private static int idleTicks = 0;
    private static byte[] actionMenu;
    private static byte[] firstMoves;
    private static byte[] secondMoves;
    private static byte[] thirdMoves;
    private static byte[] fourthMoves;
    private static byte[] fifthMoves;
    private static byte[] keyC;
    private static byte[] seventhMoves;
    private static byte[][] keyD;
    private static Widget titleWidget;
    private static Widget actionState;
    private static int savedX;
    private static int savedY;
    private static int stage;
    private static byte[] currentMoves;
    private static int activeUnit;
    private static int delay;
    private static int animTimer;
    private static int animFrame;
    private static int cooldown;
    private static boolean blink2;
    private static boolean finished;
    private static short damage;
    private static int pendingIndex;
    private static byte[][] board = new byte[9][38];
    private static String currentText;
    private static String hintText;
    private static String dialogText;
    private static int selectedIndex;
    private static int boardCycle;
    private static short[] undoStack;
    private static short undoDepth;
    private static boolean backRequested2;
    private static int iconIndex;
    private static boolean repaintText;
    private static boolean dirty3;
    private static int lastSelection2 = 0;
    private static String hoverText;
    private static boolean firstFrame = true;
    private static byte[] bufferG;

    public static boolean altMode;
    public static boolean exitSent;
    private static boolean blocked = false;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int currentLevel;
    public static long clock;
    private static int cursorDraw = 0;
    private static Widget fontBlack;
    private static Widget textRenderer;
    private static short[] levelCounts = new short[5];
    private static short gold;
    private static byte multiplier = 1;
    private static byte[] abilities = new byte[4];
    private static byte[] counters = new byte[9];
    private static byte[] loyalty = new byte[9];
    private static byte[] doneFlags = new byte[9];

    private static byte codeSeed;

    private static byte[] palette;
    private static boolean changed;
    public static int cmdCount;
    private void onEvent(int event, int index, int[] args) {
        if (event == 0) {
            // The scene below this one is updated first. Only the top scene (index == stackTop)
            // reads keys and advances this state machine.
            dispatchScene(index - 1, screenStack[index - 1], 0, args);
            if (index == stackTop) {
                if (!(((keys & ~prevKeys) & 0x800) == 0) && screenStack[stackTop] != 37) {
                    idleTicks = 40;
                    dirty3 = true;
                    pushScene(13, args);
                }
                delay -= frameDelta;

                // Stages 1, 3 and 10 set needsRedraw themselves. Every other stage repaints on
                // every update.
                if (stage != 3 && stage != 1 && stage != 10) {
                    needsRedraw = true;
                }

                switch (stage) {
                    case 0:
                        idleTicks = 40;
                        if (activeUnit != 0 && doneFlags[activeUnit] != 1) {
                            queueCommand(3932339 + activeUnit - 1, activeUnit);
                        }
                        currentText = ((Actor) Actor.actors[activeUnit]).nextText();
                        if (currentText == null) {
                            if (activeUnit == 0) {
                                exitRequested = true;
                                popScene(true);
                            } else {
                                stage = 3;
                                dirty3 = true;
                            }
                            break;
                        } else if (currentText.startsWith(">>>")) {
                            // A text starting with ">>>" carries a decimal index after the marker.
                            // Anything else there makes parseInt throw.
                            pendingIndex = Integer
                                    .parseInt(currentText.substring(3));
                            actionPoints = currentLevel;
                            stage = 11;
                            break;
                        } else {
                            if (currentText.startsWith("@")) {
                                currentText = currentText.substring(1,
                                        currentText.length());
                                backRequested2 = true;
                            } else if (currentText.startsWith("#")) {
                                targetIndex = activeUnit - 1;
                                flagsA[targetIndex] = 1;
                                needsRedraw = true;
                                // Returns at once, so none of the stage handling below runs this
                                // frame.
                                pushScene(16, args);
                                return;
                            }
                            updateHint();
                            undoDepth = 0;
                            selectedIndex = 0;
                            delay = 50;
                            stage = 1;
                            break;
                        }
                    case 1:
                        if (delay <= 0) {
                            // The mask picks keys newly pressed this frame (set now, not last
                            // frame). Input is ignored until the 50 ms delay set on each page
                            // change runs out, so one press cannot skip several pages.
                            if (!(((keys & ~prevKeys) & 0x388160) == 0)) {
                                idleTicks = 40;
                                repaintText = true;
                                // boardCycle is the text offset returned by the last stage-1
                                // paint, and -1 means the text ended on the page shown. At the
                                // end, a text marked with "@" closes the scene, and any other text
                                // goes back to stage 0 to fetch the next one.
                                if (boardCycle == -1) {
                                    if (backRequested2) {
                                        backRequested2 = false;
                                        exitRequested = true;
                                        popScene(true);
                                        active = false;
                                        break;
                                    }
                                    stage--;
                                } else {
                                    // Saves the current page start so the back keys can return to
                                    // it. The depth is held at 10, the size of undoStack: past
                                    // nine pages, each new push overwrites the top entry, and the
                                    // oldest entries stay.
                                    undoStack[undoDepth++] = (short) selectedIndex;
                                    if (undoDepth == 10) {
                                        undoDepth--;
                                    }

                                    selectedIndex = boardCycle;
                                    delay = 50;
                                }
                                needsRedraw = true;
                            } else if (!(((keys & ~prevKeys) & 0x64014) == 0)) {
                                idleTicks = 40;
                                repaintText = true;
                                if (undoDepth - 1 >= 0) {
                                    selectedIndex = undoStack[--undoDepth];
                                    delay = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        break;
                    case 3:
                        // Fields 11 and 12 combine as hour * 60 + minute, so from 06:00 to 11:59
                        // (360 to 719) the menu closes itself. No break follows, so the rest of
                        // this frame still runs.
                        int minutes = getCalendarField(0L, 11) * 60
                                + getCalendarField(0L, 12);
                        if (minutes >= 360 && minutes < 720) {
                            exitRequested = true;
                            popScene(true);
                        }

                        int oldCursor = cursor;
                        int hitIndex = pollMenuSelection(((byte[]) history.peek()).length);
                        lastSelection2 = cursor;
                        if (oldCursor != cursor) {
                            needsRedraw = true;
                            idleTicks = 40;
                        }

                        // Breaking out of this block skips the default "perform action" path
                        // below. Only items that open a submenu, go back, or go to stage 9 leave
                        // it early.
                        lookup: {
                            if (hitIndex >= 0) {
                                idleTicks = 40;
                                if (!isBlocked(cursor)) {
                                    cursorDraw = 0;
                                    // Hover text: items 58 to 64 show their own label, and items
                                    // 28 to 33 share labels2[63]. Items 0 to 56 keep the previous
                                    // text, and any other item (57) clears it.
                                    if (((byte[]) history.peek())[cursor] >= 58
                                            && ((byte[]) history.peek())[cursor] <= 64) {
                                        hoverText = labels2[((byte[]) history
                                                .peek())[cursor]];
                                    } else {
                                        if (((byte[]) history.peek())[cursor] >= 28
                                                && ((byte[]) history
                                                        .peek())[cursor] <= 33) {
                                            hoverText = labels2[63];
                                        } else if (((byte[]) history
                                                .peek())[cursor] >= 0
                                                && ((byte[]) history
                                                        .peek())[cursor] <= 56) {
                                        } else {
                                            hoverText = "";
                                        }
                                    }
                                    switch (((byte[]) history
                                            .peek())[cursor]) {
                                        case 28:
                                        case 29:
                                        case 30:
                                        case 31:
                                        case 32:
                                        case 33:
                                            currentMoves = keyD[((byte[]) history
                                                    .peek())[cursor] - 28];
                                            stage++;
                                            break lookup;

                                        case 57:
                                            currentMoves = null;
                                            stage++;
                                            break lookup;

                                        case 58:
                                            currentMoves = firstMoves;
                                            stage++;
                                            break lookup;

                                        case 59:
                                            currentMoves = secondMoves;
                                            stage++;
                                            break lookup;

                                        case 60:
                                            currentMoves = thirdMoves;
                                            stage++;
                                            break lookup;

                                        case 61:
                                            currentMoves = fourthMoves;
                                            stage++;
                                            break lookup;

                                        case 62:
                                            currentMoves = fifthMoves;
                                            stage++;
                                            break lookup;

                                        case 63:
                                            currentMoves = keyC;
                                            stage++;
                                            break lookup;

                                        case 64:
                                            currentMoves = seventhMoves;
                                            stage++;
                                            break lookup;

                                        // Item 37 goes to stage 9 only when both the unit's
                                        // counter and its level count reach 125. Below that, it
                                        // falls through and is scored like an ordinary action.
                                        case 37:
                                            if (counters[activeUnit] >= 125
                                                    && levelCounts[levelIndex[activeUnit]] >= 125) {
                                                stage = 9;
                                                break lookup;
                                            }
                                    }

                                    // Ordinary actions play the icon for 2000 ms in stage 5 before
                                    // being scored.
                                    delay = 2000;
                                    iconSheet.setFrame(glyphIndex[((byte[]) history
                                            .peek())[cursor]]);
                                    stage = 5;
                                    playSound(18, true);
                                }
                            } else if (!(((keys & ~prevKeys)
                                    & 0x4000) == 0)) {
                                idleTicks = 40;
                                currentMoves = null;
                                hoverText = "";
                                dirty3 = true;
                                stage++;
                            }
                        }

                        iconSheet.setFrame(glyphIndex[((byte[]) history
                                .peek())[cursor]]);

                        iconSheet.update();
                        titleWidget.update();
                        needsRedraw = true;
                        break;
                    case 4:
                        if (currentMoves != null) {
                            pushState(currentMoves);
                            stage = 3;
                        } else {
                            // With only the root menu on the history, backing out leaves the scene
                            // instead of popping.
                            if ((history.size() <= 1)) {
                                exitRequested = true;
                                popScene(true);
                                active = false;
                            } else {
                                popState();
                                stage = 3;
                            }
                        }

                        needsRedraw = true;
                        dirty3 = true;
                        break;
                    case 5:
                        iconSheet.update();
                        if (delay <= 0) {
                            int result = scoreMove(activeUnit,
                                    ((byte[]) history
                                            .peek())[cursor]);

                            if (result == -100) {
                                actionState.setFrame(43);
                                playSound(21, true);
                            } else if (result > 0) {
                                actionState.setFrame(40);
                                playSound(19, true);
                            } else if (result < 0) {
                                actionState.setFrame(41);
                                playSound(20, true);
                            } else {
                                actionState.setFrame(42);
                                playSound(21, true);
                            }

                            delay = 2000;
                            stage++;
                        }
                        break;
                    case 6:
                        actionState.update();
                        cooldown -= frameDelta;
                        // While the pending value differs from the stored counter, the header
                        // blinks every 250 ms.
                        if (cooldown <= 0
                                && damage != counters[activeUnit]) {
                            blink2 = !blink2;
                            cooldown = 250;
                        }

                        if (delay <= 0) {
                            // The threshold count is taken before and after setStat, so the menu
                            // reset below can tell whether this action dropped the unit below a
                            // threshold.
                            int before = countThresholds(activeUnit);
                            // Without ability 2 the counter stops at 94. A command is queued only
                            // when the cap is applied.
                            if (damage > 94 && abilities[2] == 0) {
                                damage = 94;
                                queueCommand(3932368, activeUnit);
                            }

                            setStat(activeUnit, damage);
                            updateHint();
                            blink2 = true;

                            // Only a gaining result (frame 40) on an action from 38 to 56 leads to
                            // stage 8. Its index from 0 is passed on in pendingIndex.
                            if ((((byte[]) history.peek())[cursor] >= 38)
                                    && (((byte[]) history.peek())[cursor] < 57)
                                    && (actionState.index == 40)) {
                                pendingIndex = ((byte[]) history
                                        .peek())[cursor] - 38;
                                actionPoints = currentSlot();
                                stage = 8;
                            } else {
                                stage = 0;
                            }

                            int after = countThresholds(activeUnit);

                            short levelCap = levelCounts[levelIndex[activeUnit]];

                            // The depth stored for the current history level picks a root menu
                            // entry. Entries 58 to 64 minus 58 index auxBytes 0 to 6.
                            byte minCost = auxBytes[actionMenu[depths[history
                                    .size() - 1]] - 58];
                            // If the unit fell below a threshold and can no longer afford the
                            // chosen branch, or its level is below that cost, the history is
                            // cleared back to the root menu.
                            if (((after < before && counters[activeUnit] < minCost) || levelCounts[levelIndex[activeUnit]] < minCost)) {

                                history.removeAllElements();
                                pushState(actionMenu);
                            }
                        }
                        break;

                    case 8:
                    case 11:
                        // Tiles are released before this scene is popped and scene 10 replaces it.
                        releaseTiles();
                        exitRequested = true;
                        popScene(true);
                        replaceScene(10, true, args);
                        altMode = true;
                        activeActor = (Actor) Actor.actors[activeUnit];
                        break;

                    case 9: {
                        firstFrame = true;
                        Actor.actors[Actor.activeIndex].portrait.setPos(
                                65, 85);
                        ((Actor) Actor.actors[Actor.activeIndex]).portrait
                                .setFrame(19);
                        // The sprite position is saved here because stage 10 moves the sprite and
                        // restores it on exit.
                        savedX = ((Actor) Actor.actors[activeUnit]).sprite.x;
                        savedY = ((Actor) Actor.actors[activeUnit]).sprite.y;
                        ((Actor) Actor.actors[activeUnit]).sprite.setPos(
                                65, 83);

                        if (Actor.actors[activeUnit].sprite
                                .hasFlag(32)) {
                            ((Actor) Actor.actors[activeUnit]).sprite
                                    .setFlag(32, false);
                        }

                        Actor actor = (Actor) Actor.actors[activeUnit];
                        Actor.paused = true;
                        // The long 20000 ms wait runs only the first time. Once changed or
                        // exitSent is set, the delay is 0, and the next stage-10 paint sets
                        // finished at once.
                        delay = !changed && !exitSent ? 20000 : 0;
                        linked = true;
                        dialogText = formatText(
                                getStringResource(3932369 + activeUnit - 1),
                                0, null, 0);
                        animTimer = 300;
                        animFrame = 120;
                        showMessage(null, dialogText);
                        stage++;
                        break;
                    }

                    case 10: {
                        adjustUndo();
                        // Every 300 ms animFrame steps down by 2. The sound plays once, on the
                        // third step (120, 118, 116, 114), about 900 ms in.
                        animTimer -= frameDelta;
                        if (animTimer <= 0) {
                            animFrame -= 2;
                            animTimer = 300;
                            if (animFrame == 120 - 6) {
                                playSound(0, true);
                            }
                        }

                        // The exit keys work only after a stage-10 paint has seen the delay run
                        // out and set finished.
                        if (finished
                                && !((keys & ~prevKeys & 0xc020) == 0)) {
                            idleTicks = 40;
                            // The commands are queued only on the first exit. changed then stays
                            // set, which also shortens later delays in stage 9.
                            if (!changed && !exitSent) {
                                changed = true;
                                currentIndex = 0;
                                addCommand(3932379, codeSeed,
                                        3932379, -1, new short[] { 0 });
                                enqueueCommand(48, clock,
                                        new short[] {
                                                -2,
                                                -1,
                                                (short) (cmdCount - 1)
                                        });
                            }

                            Actor.actors[activeUnit].sprite.x = savedX;
                            Actor.actors[activeUnit].sprite.y = savedY;
                            Actor actor = (Actor) Actor.actors[activeUnit];
                            Actor.paused = false;
                            linked = false;
                            releaseTiles();
                            exitRequested = true;
                            popScene(true);
                            replaceScene(10, true, args);
                        }
                        break;
                    }
                }
            }
        } else if (event == 4) {
            needsRedraw = true;
            cursor = 0;
            firstFrame = true;
        } else if (event == 1) {
            // Paint is skipped unless something asked for it. Stage 10 animates, so it is painted
            // every frame.
            if (!needsRedraw && stage != 10) {
                return;
            }
            dispatchScene(index - 1, screenStack[index - 1], 1, args);

            if (activeUnit != 0) {
                graphics.setColor(4812199);
                graphics.fillRect(1, 1, 129, 23);
                graphics.setColor(0xffffff);
                graphics.drawRect(0, 0, 129, 24);
                textRenderer.drawText(graphics, labels[activeUnit], 22, 9,
                        0, 4);
                iconSheet.drawIcon(graphics, 88 + activeUnit - 1,
                        11, 13, 0);
                if (blink2) {
                    graphics.setColor(0xffffff);
                    drawPercentBar(counters[activeUnit], 125, null, 22, 11);
                    textRenderer.drawText(graphics, counters[activeUnit] + "/"
                            + 125 + " " + hintText, 22, 23, 0, 4);
                }
            }

            switch (stage) {
                case 0:
                case 8:
                case 11:
                    break;
                case 5:
                case 6:
                    Actor actor2 = stage == 5 ? ((Actor) Actor.actors[Actor.activeIndex])
                            : (Actor) Actor.actors[activeUnit];
                    Widget panel = stage == 5 ? iconSheet : actionState;
                    int startX = actor2.sprite.x;
                    // Clamping writes back into the sprite, so its x stays inside 20 to 110 after
                    // this paint.
                    actor2.sprite.x = Math.max(20,
                            Math.min(actor2.sprite.x, 110));
                    // The panel is kept within 16 to 114 using the x from before the clamp: x = 5
                    // draws at 16, and x = 120 draws at 114.
                    int padded = startX + (startX < 16 ? 16 - startX : 0);
                    int shifted = padded
                            - (padded > 114 ? padded - 130 + 16
                                    : 0);
                    int rowY = actor2.sprite.y
                            - 50 + 10;
                    if (currentMoves == thirdMoves && stage == 5) {
                        rowY -= 2;
                    }
                    iconSheet.drawIcon(graphics, 80, shifted, rowY, 0);
                    panel.x = shifted;
                    panel.y = actor2.sprite.y - 50;
                    panel.draw(graphics);
                    break;
                case 1:
                    repaintText = false;
                    int width = 125;
                    int left = 0;
                    graphics.setColor(0xffffff);
                    graphics.fillRoundRect(left + 1, 118 - 46, width + 3, 46,
                            12, 12);
                    graphics.setColor(0);
                    graphics.drawRoundRect(left, 118 - 46, width + 3 + 2,
                            45, 12, 12);

                    if (iconIndex > 0) {
                        iconSheet.drawIcon(graphics,
                                88 + iconIndex - 1, left + 14, 118 - 32, 0);
                        left += 22;
                        width -= 22;
                    }

                    // The offset where the next page starts, or -1 when the text ends on this
                    // page. Stage 1 reads it on the next key press.
                    boardCycle = fontBlack.drawWrappedText(graphics, currentText,
                            selectedIndex, currentText.length(), left + 4,
                            118 - 46 + 2, width - 2, 41, 10, 0);
                    if (boardCycle != -1) {
                        iconSheet.drawIcon(graphics, 101, 68, 118 + 10, 0);
                    }
                    if (selectedIndex > 0) {
                        iconSheet.drawIcon(graphics, 102, 80, 118 + 10, 0);
                    }
                    break;

                default:
                    byte[] top = (byte[]) history.peek();
                    // Items are spaced evenly around a circle. The start angle puts the selected
                    // item at 90 degrees, the top. Eight items give 45-degree steps.
                    int slice = 360 / top.length;
                    int angle = 90 + cursor * slice;
                    int slot = 0;
                    titleWidget.draw(graphics);

                    try {
                        for (int n = 0; n < top.length; angle -= slice, ++n, ++slot) {
                            Widget icon = iconSheet;
                            if (isBlocked(slot)) {
                                icon = bigFont;
                                icon.index = iconSheet.index;
                            }

                            // Radius 37 around (65, 75). The trig results are shifted right by 14,
                            // so cosDegrees and sinDegrees are scaled by 2^14. y is subtracted
                            // because screen y grows downward.
                            icon.setPos(
                                    65 + (37 * cosDegrees(angle) >> 14),
                                    45 + 30
                                            - (37 * sinDegrees(angle) >> 14));
                            icon.index = glyphIndex[top[slot]];
                            if (n != cursor) {
                                icon.alpha = 0;
                            }

                            icon.draw(graphics);
                        }
                    } catch (Exception e) {
                    }

                    // The label stays up while idleTicks is positive. Input resets it to 40, and
                    // it counts down only on painted frames.
                    --idleTicks;
                    if (idleTicks > 0) {
                        drawTitleBar(menuArgs[top[cursor]], 10,
                                -1, 15);
                    }
                    break;

                case 10:
                    graphics.setClip(0, 0, 130, 130);
                    graphics.setColor(3158064);

                    if (firstFrame) {
                        graphics.fillRect(0, 0, 130,
                                130);
                        firstFrame = true;
                        needsRedraw = true;
                    } else {
                        graphics.fillRect(53, 30, 29, 75);
                    }

                    // The input box is drawn only while neither changed nor exitSent is set.
                    if (!(changed || exitSent || !needsRedraw)) {
                        graphics.fillRect(0, 118 - 31, 130, 43);
                        drawTextInput();
                    }

                    Actor.actors[activeUnit].sprite.update();
                    Actor.actors[activeUnit].sprite.draw(graphics);
                    Actor.actors[Actor.activeIndex].portrait.update();
                    Actor.actors[Actor.activeIndex].portrait
                            .draw(graphics);

                    if (delay <= 0) {
                        finished = true;
                        animTimer = 300;
                        animFrame = 120;
                        delay = 20000;
                    }

                    if (finished) {
                        setItemLabels(textRenderer, 1, 0);
                    }
                    break;
            }

            needsRedraw = false;
        } else if (event == 2) {
            stage = 0;
            lastSelection2 = 0;

            // The menu tables are built once and kept across later entries. Every submenu ends
            // with 57, the back item.
            if (actionMenu == null) {

                actionMenu = new byte[] { 58, 59, 60, 61, 62, 63, 64, 57 };
                firstMoves = new byte[] { 0, 1, 2, 3, 4, 5, 6, 57 };
                secondMoves = new byte[] { 7, 8, 9, 57 };
                thirdMoves = new byte[] { 10, 12, 16, 14, 13, 11, 17, 15, 57 };
                fourthMoves = new byte[] { 18, 19, 20, 57 };
                fifthMoves = new byte[] { 21, 22, 23, 24, 25, 26, 27, 57 };
                keyC = new byte[] { 28, 29, 30, 31, 33, 57 };
                seventhMoves = new byte[] { 34, 35, 36, 37, 57 };
                keyD = new byte[][] {
                        { 38, 39, 40, 41, 57 },
                        { 42, 43, 44, 57 },
                        { 45, 46, 47, 57 },
                        { 48, 49, 50, 57 },
                        { 57 },
                        { 54, 55, 56, 57 }
                };
            }

            if (actionState == null) {
                titleWidget = new Widget(968);
                titleWidget.setFrame(39);
                titleWidget.setPos(65, 44);

                actionState = new Widget(968);

                releaseResources();
            }

            labels2[10] = labels[1];
            labels2[11] = labels[6];
            labels2[12] = labels[2];
            labels2[13] = labels[5];
            labels2[14] = labels[4];
            labels2[15] = labels[8];
            labels2[16] = labels[3];
            labels2[17] = labels[7];

            setMessages(labels2);

            // The root menu is always the bottom of the history. Stage 4 treats a history of one
            // entry as the root.
            pushState(actionMenu);

            cursor = 0;
            blink2 = true;
            blink2 = true;
            updateHint();
            if (activeUnit != 0) {
                Actor.actors[Actor.activeIndex]
                        .attachTo((Actor) Actor.actors[activeUnit]);
            }

            animating = true;
            blocked = false;
            enabled = true;
            hoverText = "";
            firstFrame = true;
            finished = false;
            // undoStack is allocated on each entry and dropped on exit (event 3). Its size must
            // match the cap of 10 in stage 1.
            undoStack = new short[10];
            needsRedraw = true;
            repaintText = true;
            dirty3 = true;
            cursorDraw = 0;
        } else if (event == 3) {
            hintText = null;
            ((Actor) Actor.actors[Actor.activeIndex]).setFlag(128, false);
            animating = false;
            enabled = false;
            undoStack = null;
            iconIndex = 0;
        }
    }
    private static void updateHint() {
        // The hint is chosen by how many thresholds the unit has passed, so it must be refreshed
        // after every counter change.
        hintText = formatText(hints[countThresholds(activeUnit)], activeUnit,
                null,
                0);
    }

    /**
     * Applies one menu action for a unit and returns the change it earns: positive or negative, 0
     * when neither requirement or both fail, or -100 when a third repeat of a gaining action is
     * capped to no gain. It does not change counters itself; it leaves the new value in damage,
     * and stage 6 commits it with setStat after the reaction has shown.
     */
    private static int scoreMove(int unit, int action) {
        byte slot;

        if (action >= 38 && action <= 56) {
            slot = currentSlot();
            // Actions 38 to 56 are scored as one of the actions from 28 up, chosen by
            // currentSlot(): slot 0 and slot 1 both map to 28, and slot 3 maps to 30. Below this
            // line, action no longer names the menu item.
            action = 28 + slot + (slot == 0 ? 0 : -1);
        } else {
            setGameTime(0, 0, 15);
        }
        gold -= costs[action];
        // The use count goes up before the repeat check below, so a count of 3 means this is the
        // third use of the action by this unit.
        board[unit][action] += 1;

        byte counter = (byte) (counters[unit]
                + +0);
        // Palette holds two bytes per action and 38 actions per unit, starting at unit 1. For unit
        // 2 and action 5 the pair is at 76 + 10 = 86 and 87. The first byte is the minimum counter
        // and the second the minimum level.
        int minA = palette[(unit - 1) * 38
                * 2 + action * 2 + 0];
        int maxA = palette[(unit - 1) * 38
                * 2 + action * 2 + 1];
        // 127 is turned into 999, which a byte counter can never reach. The gain branch then
        // cannot apply, and for the counter check the action counts as always below its minimum.
        if (minA == 127) {
            minA = 999;
        }
        if (maxA == 127) {
            maxA = 999;
        }

        byte levelIdx = levelIndex[unit];
        short level = levelCounts[levelIdx];
        int delta = 0;

        // Action 20 ignores both requirements. It always costs its full power, unscaled by
        // multiplier, and resets the active unit's loyalty.
        if (action == 20) {
            delta = -powers[action];
            loyalty[activeUnit] = 0;
        } else if (counter >= minA && level >= maxA) {
            // When both requirements are met the gain is 3 * power - 1, times multiplier. Power 2
            // and multiplier 1 give 5.
            delta = (3 * powers[action]) - 1;
            delta *= multiplier;

            byte kindCost = auxBytes[buffer3[action]];
            byte floorCost = 0;

            // Keeps the last of the seven auxBytes entries that both the counter and the level
            // reach. An action whose kind costs less than that entry earns only 2 * multiplier.
            for (int t = 0; t < 7; ++t) {
                if (counters[activeUnit] >= auxBytes[t] && level >= auxBytes[t]) {
                    floorCost = auxBytes[t];
                }
            }

            if (kindCost < floorCost) {
                delta = 2 * multiplier;
            }
        } else if (counter < minA && level < maxA) {
            if (counter < minA && level < maxA) {
                byte kind = buffer3[action];
                // The penalty grows with the action's kind. Kinds outside the listed cases give 0,
                // and kind 3 is then set to minus its power without the multiplier.
                switch (kind) {
                    case 0:
                        delta = -1;
                        break;
                    case 1:
                        delta = -2;
                        break;
                    case 2:
                        delta = -3;
                        break;
                    case 4:
                        delta = -4;
                        break;
                    case 5:
                    case 6:
                        delta = -5;
                        break;
                    default:
                        break;
                }

                delta *= multiplier;

                if (kind == 3) {
                    delta = -powers[action];
                }
            }
        } else {
            delta = 0;
        }

        int capped = 0;
        // Repetition overrides everything above. From the fourth use on, the result is -1 whatever
        // was earned. A third use that would have gained is flattened to 0 and reported as -100,
        // so the caller shows the capped reaction.
        if (board[unit][action] >= 4) {
            delta = -1;
        } else if (board[unit][action] >= 3 && delta > 0) {
            delta = 0;
            capped = 1;
        }

        // Clamped so a penalty never takes the stored counter below 0.
        damage = (short) Math.max(counter + delta, 0);
        return capped != 0 ? -100 : delta;
    }

}
