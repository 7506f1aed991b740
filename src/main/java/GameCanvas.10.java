import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the arithmetic drill and the target-shooting scene. Almost all state is static,
 * so it is shared by every instance and kept between scene entries until an init event resets it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean altMode = false;
    public static boolean paused2 = false;
    public static int currentScene = -1;
    public byte[][] tileData;
    public static int prevKeys;
    public static int keys;
    public static int cmdCode;
    public static int cmdParam;
    /**
     * Scene stack with room for 16 entries; stackTop is the current depth, which event handlers
     * compare against to tell whether they are the topmost scene.
     */
    public static int[] sceneStack = new int[16];
    public static boolean keyHeld;
    private static boolean aborted;
    public static int frameDelta = 0;
    public static boolean firePending = false;
    private Graphics graphics;
    /**
     * Indexed by scene id (38 entries). Event handlers open scene 13 on a pending fire press only
     * where this flag is true.
     */
    public static final boolean[] actionAllowed = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, true, false, false, false};
    public static boolean confirmed3 = false;
    public static long elapsedMillis = 0L;
    public static final boolean[] enabledFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, true, false, false, true, true};
    private static int stackTop = 0;
    private boolean active = false;
    public static byte[] levelMap = {0, 0, 1, 2};
    public static int[][][] layoutTables;
    public static String[] texts;
    public static long timer;
    public static boolean needsRedraw2;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    private static String labelText;
    private static byte[] choiceIds;
    private static int resourceCount;
    private static boolean canContinue;
    private static Widget iconSprite;
    private static boolean initialized = false;
    private static boolean hasStarted;
    public static int statusCode;
    private static boolean confirmed;
    public static boolean isActive;
    public static short gain;
    private static boolean confirmed2;
    private static String statusText;
    private static Random random2;
    private static int countdown;
    private static Image[] frames;
    private static byte visibleCount;
    private static short queueHead2;
    private static byte[][] targetCells;
    private static short spawnTimer;
    private static short scrollStep;
    private static byte answerIndex;
    private static short nextSpawnDelay;
    private static short endDelay;
    private static short queueSize;
    private static byte phase;
    private static short score;
    private static short bestScore;
    private static short scoreTimer;
    public static Widget faceSprite;
    private static boolean needsClear;
    public static boolean showHint;
    public static boolean introShown;
    private static byte operandA;
    private static byte operandB;
    private static byte operatorIndex;
    private static short answer;
    private static byte answerDigits;
    private static byte answerSign;
    private static String answerText;
    private static String[] hints2;
    private static String promptText;
    private static char delimiter;
    private static boolean needsLabels;
    private static boolean overflow;
    private static boolean correctionMode;
    private static boolean blink;
    private static short bonus;
    private static short animFrame2;
    private static Widget panelSprite;
    private static boolean dirty;
    private static boolean labelShown;
    private static byte spawnInterval;
    private static byte livesLeft;
    private static byte correctCount;
    private static int roundTimer;
    private static byte[] bufferG;
    private static int menuState;
    private static Widget indicator;
    private static Widget helpSprite;
    public static boolean isNewGame;
    private static boolean needsClear2;
    public static Calendar calendar = Calendar.getInstance();
    private static Widget textFont;
    private static Widget textRenderer;
    /**
     * Index 4 is the per-hit multiplier used on the result screen.
     */
    private static short[] levelCounts = new short[5];

    /**
     * Draws a calculator face: a 3x3 grid of keys 1..9 spaced 18 px across and 11 px down, a 0 key
     * below, an enter key and a column of four operator keys.
     */
    public void drawKeypad() {
        this.fillRoundedRect(10, 3, 105, 118, 10074060, 10074060);
        this.graphics.setColor(0);
        this.graphics.fillRect(15, 8, 96, 65);
        this.graphics.setColor(4488366);
        byte count = 1;
        short y = 76;
        short dy = 0;
        for (short r = 0; r < 3; r += 1) {
            short x = 19;
            short dx = 0;
            for (short c = 0; c < 3; c += 1) {
                this.graphics.fillRect(x + dx, y + dy, 11, 9);
                textRenderer.drawString(graphics, new StringBuffer().append("").append(count).toString(), x + dx + 3, y + dy + 8, 12, 4);
                dx += 18;
                count += 1;
            }
            dy += 11;
        }
        this.graphics.fillRect(37, 110, 11, 9);
        textRenderer.drawString(graphics, "0", 40, 118, 12, 4);
        this.graphics.fillRect(72, 76, 22, 42);
        this.graphics.setColor(16777215);
        this.graphics.drawLine(86, 89, 86, 111);
        this.graphics.drawLine(86, 111, 77, 111);
        this.graphics.drawLine(77, 111, 80, 108);
        this.graphics.drawLine(77, 111, 80, 114);
        dy = 0;
        this.graphics.setColor(4488366);
        for (byte count2 = 0; count2 < 4; count2 += 1) {
            this.graphics.fillRect(97, 76 + dy, 11, 9);
            dy += 11;
        }
        textRenderer.drawString(graphics, "/", 100, 83, 12, 4);
        textRenderer.drawString(graphics, "*", 100, 93, 12, 4);
        textRenderer.drawString(graphics, "+", 101, 105, 12, 4);
        textRenderer.drawString(graphics, "-", 101, 117, 12, 4);
        this.drawTimer((short) 88, (short) 17, textRenderer);
        this.drawScore(81, 71, textRenderer);
        // A new question is generated only once per request. The flag is cleared so later repaints
        // keep the same operands.
        if (needsLabels) {
            this.generateQuestion();
            needsLabels = false;
        }
        overflow = false;
        // hints2 holds operand A, the operator and operand B, in that order.
        textRenderer.drawString(graphics, hints2[1], 23, 38, 12, 4);
        textRenderer.drawString(graphics, hints2[0], 54, 27, 12, 8);
        textRenderer.drawString(graphics, hints2[2], 54, 40, 12, 8);
        this.graphics.setColor(16777215);
        this.graphics.drawLine(32, 44, 54, 44);
        this.graphics.drawRect(32, 50, 22, 12);
    }

    /**
     * Returns how many digits the answer has and sets promptText to the same number of "?"
     * placeholders. 0..9 gives 1, 10..99 gives 2 and anything larger gives 3. A negative value
     * counts as 1.
     */
    public int digitCountOf(int value) {
        if (value < 10) {
            promptText = "?";
            return 1;
        }
        if (value > 9 && value < 100) {
            promptText = "??";
            return 2;
        }
        promptText = "???";
        return 3;
    }

    /**
     * answerIndex picks the difficulty. 0 uses operands 2..11 with only + or -. 1 uses operands
     * 2..11 with all four operators. 2 uses operands 2..101 with all four operators.
     */
    public void generateQuestion() {
        switch (answerIndex) {
            case 0:
                this.randomOperands(10);
                this.randomOperator(2);
                break;

            case 1:
                this.randomOperands(10);
                this.randomOperator(4);
                break;

            case 2:
                this.randomOperands(100);
                this.randomOperator(4);
                break;
        }
        switch (operatorIndex) {
            case 0:
                this.answer = (short) (operandA + operandB);
                this.delimiter = '+';
                break;

            case 1:
                // Operands are redrawn until A > B, so the difference is at least 1.
                while (operandA <= operandB) {
                    if (answerIndex != 1) this.randomOperands(10);
                    else this.randomOperands(100);
                }
                this.answer = (short) (operandA - operandB);
                this.delimiter = '-';
                break;

            case 2:
                // randomOperands(12) yields 2..13, so this redraws until both operands are at most
                // 12. The product is then at most 144, which fits a short.
                while (operandA > 12 || operandB > 12) {
                    this.randomOperands(12);
                }
                this.answer = (short) (operandA * operandB);
                this.delimiter = '*';
                break;

            case 3:
                // Redraws until B divides A and A != B. Since B >= 2 there is no division by zero,
                // and the quotient is at least 2.
                while (operandA % operandB != 0 || operandA == operandB) {
                    if (answerIndex != 2) this.randomOperands(10);
                    else this.randomOperands(100);
                }
                this.answer = (short) (operandA / operandB);
                this.delimiter = '/';
                break;
        }
        hints2[0] = new StringBuffer().append("").append(operandA).toString();
        hints2[1] = new StringBuffer().append(" ").append(delimiter).toString();
        hints2[2] = new StringBuffer().append("").append(operandB).toString();
        answerDigits = (byte) this.digitCountOf(answer);
    }

    public void randomOperands(int bound) {
        // Masking clears the sign bit, so the modulo is non-negative. The result is 2..bound+1,
        // e.g. bound 10 gives 2..11. Bound 100 gives at most 101, which still fits a byte.
        operandA = (byte) (2 + ((random2.nextInt() & 0x7FFFFFF) % bound));
        operandB = (byte) (2 + ((random2.nextInt() & 0x7FFFFFF) % bound));
    }

    public void randomOperator(int bound) {
        // Result is 0..bound-1, so bound 2 allows only + (0) and - (1).
        operatorIndex = (byte) ((random2.nextInt() & 0x7FFFFFFF) % bound);
    }

    /**
     * Interprets the first newly pressed key. 16384 resets score, three other masks switch to
     * correction mode, and any other mask is tried as a digit.
     */
    public void updateAnswerSlot() {
        int mask = firstPressedMask();
        // Bit starts at 1 and doubles before each test, so digit d matches when mask == 1 << d.
        // For example, mask 8 gives shifted 16, which equals bit on the pass for digit 3, and "3"
        // is appended.
        int shifted = mask << 1;
        int bit = 1;
        correctionMode = false;
        switch (mask) {
            case 16384:
                score = 0;
                break;
            case 262144:
            case 4194304:
            case 8388608:
                correctionMode = true;
                break;
            default: {
                overflow = false;
                int digit;
                // Find which digit key produced the mask and append it
                for (digit = 0; digit < 10; digit++) {
                    bit *= 2;
                    if (shifted == bit) {
                        answerText = new StringBuffer().append(answerText).append(digit).toString();
                        break;
                    }
                }
                // The loop ran out without a match, so the key was not a digit.
                if (digit == 10) {
                    overflow = true;
                }
                break;
            }
        }
    }

    /**
     * Mode 0 draws the typed text at the answer slot. Mode 1 draws the typed part to the left with
     * blinking "?" placeholders for the digits still missing. Any other mode draws nothing.
     */
    public void drawAnswer(int n) {
        switch (n) {
            case 0: {
                textRenderer.drawString(graphics, answerText, 52, 60, 12, 8);
                return;
            }
            default: {
                return;
            }
            case 1: {
            }
        }
        if (answerDigits == 2 || answerDigits == 3 && answerSign == 2) {
            textRenderer.drawString(this.graphics, answerText, 45, 60, 12, 8);
            if (blink) {
                textRenderer.drawString(this.graphics, "?", 52, 60, 12, 8);
                return;
            }
        }
        // Three-digit answer with sign 1: the text shifts further left and two placeholders blink.
        if (answerDigits != 3 || answerSign != 1) return;
        textRenderer.drawString(this.graphics, answerText, 38, 60, 12, 8);
        if (!blink) return;
        textRenderer.drawString(this.graphics, "??", 52, 60, 12, 8);
    }

    /**
     * Once the countdown runs out, the round ends through the result phase with a 4000 delay.
     */
    public void checkTimeout() {
        if (tickCountdown()) return;
        endDelay = 4000;
        phase = 4;
    }

    /**
     * Event 0 updates, 1 paints, 2 initialises and 3 releases the scene.
     */
    private void onScreenEvent(int event, int arg, int[] data) {
        if (event == 0) {
            boolean advanced = this.updatePhase();
            // Only the scene at the top of the stack acts on the update result or on a pending
            // fire press.
            if (arg != stackTop) return;
            if (advanced) {
                // The score is published through gain before the scene is popped.
                gain = score;
                this.popScene(true);
            }
            if (!firePending) return;
            firePending = false;
            if (!actionAllowed[currentScene]) return;
            if (!confirmed3) return;
            needsClear = true;
            this.pushScene(13, data);
            return;
        }
        if (event == 1) {
            if (needsClear) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 130, 130);
            }
            // The playfield phase repaints its whole area every frame, so the screen is cleared on
            // the next paint only when another phase is showing.
            needsClear = phase != 3;
            this.setItemLabels(textRenderer, phase == 4 ? -1 : 1, phase == 4 ? 0 : -1);
            switch (phase) {
                case 0: {
                    String text = this.getString(3801089);
                    this.drawCenteredMessage(text, 3, 17, 124, 85);
                    return;
                }
                default: {
                    return;
                }
                case 1: {
                    if (!canContinue) return;
                    showHint = true;
                    String text = this.getString(3801093);
                    this.drawCenteredMessage(text, 3, 22, 124, 85);
                    return;
                }
                case 3: {
                    this.drawPlayfield();
                    return;
                }
                case 4: {
                    if (canContinue) return;
                    String text = this.getString(3801120);
                    this.drawFramedBox(text, 9, 17, 113, 100);
                    textFont.drawString(this.graphics, new StringBuffer().append("").append(correctCount).toString(), 59, 58, 12, 8);
                    this.graphics.setColor(16711680);
                    this.graphics.fillArc(65, 48, 12, 12, 0, 360);
                    this.graphics.setColor(255);
                    this.graphics.fillArc(80, 48, 12, 12, 0, 360);
                    textFont.drawString(this.graphics, new StringBuffer().append("X  ").append(levelCounts[4]).toString(), 59, 78, 12, 8);
                    iconSprite.drawFrame(this.graphics, 6, 70, 78, 0);
                    this.graphics.setColor(0);
                    this.graphics.drawLine(25, 83, 65, 83);
                    this.graphics.drawRect(25, 88, 40, 14);
                    // Result equals hits times the level-4 multiplier, the same product stored as
                    // score in phase 7.
                    textFont.drawString(this.graphics, new StringBuffer().append("").append(correctCount * levelCounts[4]).toString(), 57, 98, 12, 8);
                    return;
                }
                case 5: {
                    this.drawPlayfield();
                    faceSprite.drawFrame(this.graphics, 0, 31, 49, 0);
                    return;
                }
                case 6: {
                    this.drawPlayfield();
                    faceSprite.drawFrame(this.graphics, 1, 31, 49, 0);
                    return;
                }
                case 7: 
            }
            if (!canContinue) {
                // Without continue mode the final score is that product. Page 2 is shown for a
                // positive score and page 3 otherwise. bestScore starts at -1, so a round that
                // never reaches this assignment shows page 3.
                this.bestScore = this.score = (short) (correctCount * levelCounts[4]);
            }
            if (this.bestScore > 0) {
                this.drawPage(2, textFont);
                return;
            }
            this.drawPage(3, textFont);
            return;
        }
        if (event == 2) {
            random2 = new Random(System.currentTimeMillis());
            score = 0;
            bestScore = -1;
            livesLeft = 3;
            bonus = 0;
            animFrame2 = 0;
            scoreTimer = 0;
            correctCount = 0;
            roundTimer = 1000;
            timer = 400L;
            this.createOverlay();
            panelSprite = new Widget(11156);
            dirty = false;
            labelShown = false;
            needsClear = true;
            // -1 means no difficulty chosen yet. Phase 1 waits for mapKeyToAnswer to set it.
            answerIndex = -1;
            // The actor table is created only once and reused by later entries.
            if (Actor.actors == null) Actor.createActors(63, 53);
            Actor.actors[Actor.current].setMode(1);
            Actor.actors[Actor.current].sprite.x = 80;
            Actor.actors[Actor.current].sprite.y = 75;
            Actor.actors[Actor.current].sprite.setAnimation(16);
            this.markResource(70);
            this.markResource(71);
            this.loadResources();
            // With continue mode the intro text is skipped and play starts at the difficulty
            // choice.
            phase = canContinue ? (byte) 1 : (byte) 0;
            showHint = false;
            return;
        }
        if (event == 3) {
            random2 = null;
            frames = null;
            this.destroyOverlay();
            // The panel is released before the reference is dropped.
            panelSprite.release();
            panelSprite = null;
            targetCells = null;
            Actor.actors[Actor.current].setMode(0);
            this.reserve(70);
            this.reserve(71);
            this.loadResources();
            return;
        }
    }

    /**
     * Returns true when the scene should be popped. Key tests use keys & ~prevKeys, so only
     * presses new this frame count.
     */
    public boolean updatePhase() {
        // Key 0x4000 leaves the scene from any phase except the result screen. Leaving before play
        // starts (phase < 3) also clears isActive.
        if ((keys & ~prevKeys & 0x4000) != 0 && phase != 4) {
            if (phase < 3) {
                isActive = false;
            }
            return true;
        }
        switch (phase) {
            case 0: {
                if ((keys & ~prevKeys) != 0) {
                    phase = 1;
                }
                return false;
            }
            default: {
                return false;
            }
            case 1: {
                answerIndex = mapKeyToAnswer();
                if (answerIndex != -1) {
                    phase = 3;
                    queueHead2 = 0;
                    // Starts the round: a 30000 countdown and one visible target, with the first
                    // spawn delay taken from the level data.
                    countdown = 30000;
                    visibleCount = 1;
                    nextSpawnDelay = 200;
                    this.configureDifficulty();
                    this.loadLevel();
                }
                return false;
            }
            case 3: {
                this.checkTimeout();
                this.drawPlayfield2();
                // Firing needs a new press and at least one target on screen.
                if ((keys & ~prevKeys) == 0 || visibleCount <= 0) return false;
                this.fireAtTarget();
                return false;
            }
            case 4: {
                if (!introShown) {
                    playSound(25, true);
                    introShown = true;
                }
                roundTimer -= frameDelta;
                // Leaves the result screen only after roundTimer (1000 at init) has run down and
                // one of the 0xC020 keys is pressed, or at once in continue mode.
                if (roundTimer <= 0 && (keys & ~prevKeys & 0xC020) != 0 || canContinue) {
                    phase = 7;
                }
                return false;
            }
            case 5: {
                this.checkTimeout();
                this.drawPlayfield2();
                nextSpawnDelay -= frameDelta;
                if (nextSpawnDelay <= 0) {
                    phase = 3;
                    nextSpawnDelay = 200;
                    if (canContinue) {
                        // In continue mode each hit adds (difficulty + 1) * 8, e.g. 24 on
                        // difficulty 2.
                        score += (answerIndex + 1) * 8;
                    }
                    correctCount++;
                }
                return false;
            }
            case 6: {
                this.checkTimeout();
                this.drawPlayfield2();
                nextSpawnDelay -= frameDelta;
                if (nextSpawnDelay <= 0) {
                    phase = 3;
                    nextSpawnDelay = 200;
                    // After the miss pause a life is lost, and the third loss ends the round.
                    livesLeft--;
                    if (livesLeft == 0) {
                        endDelay = 4000;
                        phase = 4;
                    }
                }
                return false;
            }
            case 7: 
        }
        // Phase 7 waits for key 0x4000 or 0x8000, then drops the level data.
        endDelay -= frameDelta;
        if ((keys & ~prevKeys & 0x4000) == 0 && (keys & ~prevKeys & 0x8000) == 0) return false;
        this.clearKeys();
        targetCells = null;
        return true;
    }

    public void drawPlayfield() {
        graphics.setColor(4812199);
        graphics.fillRect(9, 12, 108, 93);
        graphics.setColor(18568);
        graphics.fillRect(10, 13, 106, 89);
        graphics.setColor(12124160);
        graphics.fillRect(15, 23, 96, 16);
        graphics.setColor(15534848);
        graphics.fillRect(15, 39, 96, 6);
        graphics.setColor(3342848);
        graphics.fillRect(15, 45, 96, 24);
        graphics.setColor(5832960);
        graphics.fillRect(15, 69, 96, 14);
        graphics.setColor(11928832);
        graphics.fillRect(15, 83, 96, 1);
        graphics.setColor(8717056);
        graphics.fillRect(15, 84, 96, 3);
        graphics.setColor(4812199);
        graphics.drawRect(15, 22, 96, 65);
        faceSprite.drawFrame(graphics, 4, 5, 9, 0);
        graphics.setColor(5832960);
        graphics.fillArc(32, 50, 13, 12, 0, 360);
        graphics.setColor(15566592);
        graphics.drawArc(31, 49, 14, 13, 0, 360);
        drawTimer((short) 87, (short) 20, textRenderer);
        if (canContinue) {
            this.drawScore(85, 98, textRenderer);
        }
        String text2 = "5";
        String text3 = needsRedraw2 ? "6" : "8";
        int end = queueHead2 + visibleCount;
        short start = queueHead2;
        // Draws only the visible window of the target queue.
        for (int idx = start; idx < end; ++idx) {
            // Targets form a ring buffer over the level data
            if (idx == queueSize) {
                idx = 0;
                // The ring wraps: idx restarts at 0 and end becomes the number of entries still to
                // draw. Example: queueSize 10, start 8, visibleCount 4 draws 8 and 9, then 0 and 1
                // (end = 4 - 2 = 2).
                end = visibleCount - (queueSize - (int) start);
            }
            // A target already hit (flag 3 set) is hidden until it leaves the screen.
            if (targetCells[idx][3] != 0) continue;
            String text;
            switch (targetCells[idx][1]) {
                case 0: {
                    text = text2;
                    graphics.setColor(16711680);
                    break;
                }
                case 1: {
                    text = text3;
                    graphics.setColor(255);
                    break;
                }
                default: {
                    text = text2;
                    graphics.setColor(16711680);
                    break;
                }
            }
            // Only the first drawn target gets the key label at the hit zone.
            if (!labelShown) {
                textRenderer.drawString(graphics, text, 36, 60, 12, 4);
                labelShown = true;
            }
            graphics.fillArc(15 + targetCells[idx][0], 50, 12, 12, 0, 360);
        }
        labelShown = false;
        if (queueHead2 == queueSize) queueHead2 = 0;
        panelSprite.drawFrame(graphics, 0, 65, 78, 0);
        if (dirty) {
            Actor.actors[Actor.current].sprite.animMode = 1;
            Actor.actors[Actor.current].sprite.paint(graphics);
            Actor.actors[Actor.current].sprite.setAnimation(15 + (int) (animFrame2 % 2));
            ++animFrame2;
            dirty = false;
        } else {
            Actor.actors[Actor.current].sprite.paint(graphics);
        }
        timer -= frameDelta;
        // Every 400 time units bonus steps, which alternates the life-icon frame by its parity.
        if (timer <= 0) {
            ++bonus;
            timer = 400;
        }
        byte count2 = 0;
        byte dx = 18;
        // One face per remaining life, starting at x = 33 and spaced 31 px apart.
        while (count2 < livesLeft) {
            faceSprite.drawFrame(graphics, 2 + (int) (bonus % 2), 15 + (int) dx, 87, 0);
            ++count2;
            dx = (byte) (dx + 31);
        }
    }

    /**
     * Advances the targets one frame: counts down to the next spawn and scrolls each visible
     * target left by scrollStep.
     */
    public void drawPlayfield2() {
        int end = queueHead2 + visibleCount;
        short start = queueHead2;
        spawnTimer -= scrollStep;
        if (spawnTimer <= 0) {
            // The next gap is spawnInterval times (delay byte of the next queued target + 1). For
            // example, interval 20 and delay byte 2 give 60.
            spawnTimer = (short) (spawnInterval * (targetCells[end][2] + 1));
            ++visibleCount;
        }
        for (short idx = start; idx < end; ++idx) {
            if (idx == queueSize) {
                idx = 0;
                end = visibleCount - (queueSize - (int) start);
            }
            // A target that reaches x <= 0 is reset to x = 86 with its hit flag cleared, and the
            // window's head moves past it.
            if (targetCells[idx][0] <= 0) {
                targetCells[idx][0] = 86;
                if (targetCells[idx][3] == 1) {
                    targetCells[idx][3] = 0;
                }
                --visibleCount;
                ++queueHead2;
                continue;
            }
            targetCells[idx][0] -= scrollStep;
        }
    }

    /**
     * Difficulty 0 reads resource 71, and difficulties 1 and 2 read resource 70.
     */
    public void loadLevel() {
        int idx = 0;
        byte[] data = null;
        switch (answerIndex) {
            case 0: {
                data = this.getBytes(71);
                break;
            }
            case 1: 
            case 2: {
                data = this.getBytes(70);
                break;
            }
        }
        short p = (short) (idx + 1);
        // The first byte is the target count. It is followed by two bytes per target: type (0 red,
        // 1 blue) and spawn delay. For example, 2, 0,1, 1,0 gives two targets.
        queueSize = (short) (byte) this.readUnsignedByte(data, idx);
        targetCells = new byte[queueSize][];
        for (idx = 0; idx < queueSize; ++idx) {
            targetCells[idx] = new byte[4];
            // Every target starts at x = 86, the right edge of the lane, and starts out not hit.
            targetCells[idx][0] = 86;
            targetCells[idx][1] = (byte) this.readUnsignedByte(data, p++);
            targetCells[idx][2] = (byte) this.readUnsignedByte(data, p++);
            targetCells[idx][3] = 0;
        }
        // The first spawn gap uses the first target's delay byte.
        spawnTimer = (short) (spawnInterval * (targetCells[0][2] + 1));
    }

    /**
     * Judges a fire press against the first visible target inside the hit zone (x from 6 to 22).
     * Pressing with no target in the zone counts as a miss.
     */
    public void fireAtTarget() {
        int end = queueHead2 + visibleCount;
        short start = queueHead2;
        for (int i = queueHead2; i < queueHead2 + visibleCount; ++i) {
            if (i == queueSize) {
                i = 0;
                end = visibleCount - (queueSize - (int) start);
            }
            if (targetCells[i][0] > 22 || targetCells[i][0] < 6) continue;
            // Key 32 hits red targets. Blue targets need key 64 or 256, depending on needsRedraw2,
            // which also picks the label drawn for blue.
            if ((keys & ~prevKeys & 32) != 0 && targetCells[i][1] == 0) {
                playSound(30, true);
            } else {
                if ((keys & ~prevKeys & (needsRedraw2 ? 64 : 256)) == 0 || targetCells[i][1] != 1) {
                    playSound(22, true);
                    phase = 6;
                    return;
                }
                playSound(33, true);
            }
            targetCells[i][3] = 1;
            phase = 5;
            dirty = true;
            return;
        }
        phase = 6;
        playSound(22, true);
    }

    /**
     * Sets the spawn interval and scroll speed for the chosen difficulty. Case 2 falls through to
     * interval 12 and step 4.
     */
    public void configureDifficulty() {
        switch (answerIndex) {
            case 0: {
                spawnInterval = 30;
                scrollStep = 2;
                return;
            }
            default: {
                // An unrecognised difficulty changes only the scroll step and keeps the previous
                // spawn interval.
                scrollStep = 3;
                return;
            }
            case 1: {
                spawnInterval = 20;
                scrollStep = 3;
                return;
            }
            case 2: 
        }
        spawnInterval = 12;
        scrollStep = 4;
    }

    /**
     * Same event protocol as onScreenEvent, driven by menuState instead of phase.
     */
    private void onMenuEvent(int event, int arg, int[] data) {
        if (event == 0) {
            boolean advanced = this.updateSequence();
            if (arg != stackTop) return;
            if (advanced) {
                gain = score;
                this.popScene(true);
            }
            if (!firePending) return;
            firePending = false;
            if (!actionAllowed[currentScene]) return;
            if (!confirmed3) return;
            needsClear = true;
            this.pushScene(13, data);
            return;
        }
        if (event == 1) {
            if (needsClear) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 130, 130);
            }
            // Only the full-screen text and page states clear the screen before their next paint.
            needsClear = menuState == 1 || menuState == 2 || menuState == 9 || menuState == 10 || menuState == 8;
            setItemLabels(textRenderer, 1, -1);
            String text = "";
            switch (menuState) {
                case 1: {
                    text = this.getString(needsRedraw2 ? 3801091 : 3801090);
                    this.drawCenteredMessage(text, 3, 17, 124, 85);
                    return;
                }
                default: {
                    return;
                }
                case 2: {
                    if (!canContinue) return;
                    showHint = true;
                    text = this.getString(3801093);
                    this.drawCenteredMessage(text, 3, 22, 124, 85);
                    return;
                }
                case 3: 
                case 4: {
                    this.drawDialPad();
                    text = this.getString(3801124);
                    this.fillRoundedRect(1, 0, 129, 13, 18568, 6724044);
                    int width = textRenderer.stringWidth(text);
                    textRenderer.drawString(graphics, text, (130 - width) / 2, 10, 12, 4);
                    return;
                }
                case 5: {
                    this.drawDialPad();
                    text = this.getString(3801125);
                    this.fillRoundedRect(1, 0, 129, 13, 18568, 6724044);
                    int width = textRenderer.stringWidth(text);
                    textRenderer.drawString(graphics, text, (130 - width) / 2, 10, 12, 4);
                    return;
                }
                case 6: {
                    this.drawDialPad();
                    faceSprite.drawFrame(graphics, 0, 57, 50, 0);
                    return;
                }
                case 7: {
                    this.drawDialPad();
                    faceSprite.drawFrame(graphics, 1, 57, 50, 0);
                    return;
                }
                case 8: {
                    text = this.getString(3801094);
                    this.drawCenteredMessage(text, 4, 41, 121, 48);
                    return;
                }
                case 9: {
                    this.drawPage(3, textFont);
                    return;
                }
                case 10: 
            }
            this.drawPage(2, textFont);
            return;
        }
        if (event == 2) {
            this.initGame();
            // Continue mode skips the intro text and goes straight to the next state.
            menuState = canContinue ? 2 : 1;
            indicator = new Widget();
            indicator.load(3408);
            helpSprite = new Widget();
            helpSprite.load(3408);
            needsClear = true;
            introShown = false;
            showHint = false;
            return;
        }
        if (event != 3) return;
        this.releaseResources2();
        bufferG = null;
        indicator = null;
        helpSprite = null;
    }

    // Fills the sequence with values 0..3, never repeating the previous one
    private static void shuffleSequence() {
        byte previous = -1;
        // previous starts at -1, so the first value is unrestricted. Each later value is redrawn
        // until it differs from the one before.
        for (int i = 0; i < bufferG.length; i++) {
            do {
                // Masking gives 0..7 and each residue mod 4 comes up twice, so 0..3 are equally
                // likely.
                bufferG[i] = (byte) ((random2.nextInt() & 7) % 4);
            } while (bufferG[i] == previous);
            previous = bufferG[i];
        }
    }
}
