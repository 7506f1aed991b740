import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that owns the shared static game state, the sound player and the key event queue.
 * Key events are queued by the key callbacks and applied once per frame by updateKeys.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Image backBuffer;
    public static Graphics mainGraphics;
    private Graphics graphics;
    private Player musicPlayer = null;
    private boolean musicPlaying = false;
    private int previousSoundId = -1;
    private boolean wasInterrupted = false;
    public static boolean running;
    public static int currentScene = -1;
    public static Random random = new Random();
  public static byte[] actionKinds;

    public static boolean exitRequested;
    private static boolean vibrationEnabled;
    private static long lastTickTime;
    private static long tickTime;
    private static long[] timestamps;
    private static int[] slotValues = new int[5];
    public static boolean menuVisible;
    private static boolean dialogVisible = false;
    private static boolean loadingDone = false;
    private static boolean needsRepaint;
    public static long lastActiveTime = 0;
    public static long elapsedMillis = 0L;
    private static int messageDuration = 2000;
    /**
     * 38 entries, one per item index, the same count as the second dimension of slotItems and of
     * equipableFlags.
     */
    public static final boolean[] stackableFlags = {false, false, false, false, false, false, true, false, false,
            true, false, true, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, true, false, false, false};
    public static boolean soundPaused = false;
    public static boolean gamePaused = false;
    public static final boolean[] equipableFlags = {false, true, true, true, true, true, false, false, true, false,
            false, false, true, true, true, true, true, true, true, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, true, false, false, true, true};
    private static int[] tempValues = new int[8];
    private static int tempIndex = 0;
    private boolean hideNotified = false;
    public static byte[] levelThresholds = {0, 30, 65, 125};
    public static byte[] rankThresholds = {0, 30, 65, 125};
    public static byte[] levelBonus = {0, 0, 1, 2};
    public static byte[] rankBonus = {0, 3, 4, 5};
    public static byte[] itemTypes;
    /**
     * Each entry is a text id, not a character count.
     */
    public static short[] menuTextIds = {72, 73, 74, 75, 76, 77, 78};
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static String[] slotLabels = new String[9];
    public static byte[] itemPrices;
    public static int[][][] animFrames;
    public static int[][][] animOffsets;
    public static byte[][] mapLayers;
    public static String[] skillNames;
    public static String[] skillDescriptions;
    public static String[] questNames;
    public static byte[][] questData;
    public static byte[][] dialogData;
    public static byte[] npcTypes;
    public static String[] npcNames;
    private static byte[] enemyStats;
    private static byte[] enemyLevels;
    private static byte[] enemyDrops;
    private static String[] enemyNames;
    private static String[] locationNames;
    public static byte[] locationTypes;
    private static byte[] shopItems;
    private static byte[] shopPrices;
    private static String[] shopNames;
    private static byte[] spellCosts;
    private static String[] spellNames;
    public static byte[] spellEffects;
    private static byte[] spellTargets;
    public static long playTime;
    private static int saveSlot;
    public static boolean saveExists;
    private static int statIndex;
    private static Widget menuSprite;
    private static Widget cursorSprite;
    public static boolean inMenu;
    private static String messageText;
    private static String[] messageLines;
    public static String[] texts;
    private static int messageLineCount;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static String playerName;
    private static byte[] recordBuffer;
    private static byte[] recordHeader;
    private static Image backgroundImage;
    private static Image fontImage;
    private static int scrollOffset;
    private static boolean scrollDown;
    private static String titleText;
    private static String subtitleText;
    private static byte[] paletteData;
    private static int selection;
    private static int selectionMax;
    private static int selectionTop;
    private static boolean selectionConfirmed;
    private static Widget selectionSprite;
    private static boolean confirmVisible = false;
    private static boolean confirmResult;
    private static int confirmIndex;
    private static boolean textInputActive;
    private static boolean textInputDone;
    private static boolean cursorVisible = false;
    private static String inputTitle;
    private static String lowerCaseLabel = "#(abc)";
    private static String upperCaseLabel = "#(ABC)";
    private static boolean inputUpperCase;
    private static String inputResult;
    private static int[] inputLimits;
    private static Widget inputSprite;
    private static int inputMaxLength;
    private static byte[] tileMap;
    private static int[] tilePalette;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] collisionMap;
    public static byte[] objectTypes;
    public static short[] objectX;
    public static short[] objectY;
    public static byte[] objectStates;
    public static byte[] objectDirections;
    public static byte[] objectFrames;
    public static byte[] objectFlags;
    public static short[][] objectPaths;
    public static short[][] objectParams;
    public static byte objectCount;
    public static byte activeObject;
    public static boolean objectsLoaded;
    private static int battleState;
    private static Widget battleSprite;
    private static int battleTimer;
    private static int battleTurn;
    private static int battleTarget;
    private static boolean battleWon;
    private static String battleMessage;
    private static String battleResult;
    private static String battleReward;
    private static int enemyIndex;
    private static short[] enemyHp;
    private static short enemyMaxHp;
    private static int enemyAttack;
    private static int enemyDefense;
    private static boolean enemyStunned;
    private static boolean[] statusFlags = new boolean[8];
    private static byte[] statusTurns = new byte[8];
    private static int effectTimer;
    private static Widget effectSprite;
    private static boolean effectActive;
    private static int effectX;
    private static int effectY;
    private static boolean shakeActive;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakePower;
    private static String hintText;
    private static String leftSoftLabel;
    private static String rightSoftLabel;
    private static boolean softKeysVisible;
    private static int playerIndex;
    private static int playerTarget;
    private static short[] playerHp;
    private static short playerMaxHp;
    private static int playerAttack;
    private static int playerDefense;
    private static String statusText;
    public String[] statusLines;
    private static int statusPage = 0;
    private static boolean statusOpen;
    private static boolean mapOpen = false;
    private static boolean inventoryOpen = false;
    public Graphics bufferGraphics;
    public Widget playerSprite;
    private static Widget npcSprite;
    private static Widget itemSprite;
    private static boolean walking;
    private static boolean dashing;
    private static boolean jumping;
    private static boolean falling;
    private static Widget shadowSprite;
    private static int walkFrame;
    private static int walkTimer;
    public static int playerDirection;
    private static boolean moveUp;
    private static boolean moveDown;
    private static boolean moveLeft;
    public static boolean moveRight;
    public static boolean actionPressed;
    public static boolean menuPressed;
    public static boolean backPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int targetX;
    public int targetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int hudHeight;
    private static int scrollSpeed = 2;
    private static boolean transitionActive;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static boolean fadeDone;
    private static boolean eventRunning;
    private static boolean eventWaiting;
    private static boolean eventSkipped;
    private static boolean cutsceneDone;
    private static boolean bossBattle;
    private static boolean escapeAllowed;
    private static boolean escaped;
   public static boolean locationLoaded;
    private static boolean gameCleared;
    public static byte chapter;
    private static int talkStep;
    private static byte area;
    private static short mapId;
    private static short spawnX;
    private static short spawnY;
    private static short nextMapId;
    private static short nextSpawnX;
    private static short nextSpawnY;
    private static short[] eventIds;
    private static short[] eventParams;

    private static int pendingEvent = -1;
    private static int eventTimer;
    private static int eventStep;
    private static Widget eventSprite;
    private static long eventStartTime;
    private static String eventText;
    private static Widget portraitSprite;
    private static byte[] milestones = new byte[42];
    private static boolean eventsLoaded;
    public static boolean showMap;
    private static boolean activityEntered;
    public static boolean showDialog;
    public static boolean showChoice;
    private static short money;
    public static byte[] inventory;
    public static byte[] inventoryCounts;
    public static byte[] equipment;
    public static byte[] skills;
    private static byte partySize;
    private static Actor leader;
    private static boolean partyChanged;
    private static String[] choiceTexts;
    private static int[] choiceValues = new int[4];
    private static int choiceIndex = 0;
    private static byte[] monsterIds;
    private static byte[] monsterHp;
    private static byte[] monsterAttack;
    private static byte[] monsterDefense;
    private static byte[] monsterSpeed;
    private static byte[] monsterExp;
    private static byte[] monsterGold;
    private static byte[] monsterDrops;
    private static byte[][] monsterSkills;
    private static Widget monsterSprite;
    private static Widget bossSprite;
    private static int monsterIndex;
    private static int monsterCount;
    private static int monsterTarget;
    private static byte[] encounterTable;
    private static int encounterRate;
    private static int encounterSteps;
    private static int experience;
    private static int nextLevelExp;
    public static byte storyStage;
    private static boolean levelUp;
    private static boolean skillLearned;
    private static short learnedSkill;
    private static int rewardGold;
    private static byte[][] slotItems = new byte[9][38];
    private static String rewardText;
    private static String itemText;
    private static String skillText;
    private static int shopIndex;
    private static int shopCount;
    private static short[] shopStock;
    private static short shopMoney;
    private static boolean shopOpen;
    private static int shopMode;
    private static boolean buying;
    private static boolean selling;
    private static int tradeCount = 0;
    private static String tradeText;
    private static boolean firstRun = true;
    public static byte[] saveBuffer;
    public String[] creditLines;
    private static byte[] textData;
    private static int textOffset;
    private static String[] textLines;
    private static int textLineCount;
    private static String textTitle;
    private static boolean textFinished;
    private static int[] textColors;
    private static int textSpeed;
    private static Random battleRandom;
    private static long randomSeed;
    private static long seedTime;
    private static int weatherType;
    private static Image[] weatherImages;
    private static byte weatherFrame;
    private static short weatherTimer;
    private static byte[][] weatherParticles;
    private static short dayTime;
    private static short dayCount;
    private static byte season;
    private static short temperature;
    private static short hunger;
    private static short fatigue;
    private static byte mood;
    private static String moodText;
    private static short stamina;
    private static short maxStamina;
    private static short staminaRegen;
    private static Widget messageStatusIcons;
    private static boolean iconsLoaded;
    public static boolean notificationVisible;
    public static boolean notificationSound;
    private static byte notificationType;
    private static byte notificationIcon;
    private static byte notificationFrame;
    private static short notificationTimer;
    private static byte notificationX;
    private static byte notificationY;
    private static String notificationText;
    private static String[] notificationLines;
    private static String promptText;
    private static char promptChar;
    private static boolean promptVisible;
    private static boolean promptBlink;
    private static boolean promptAccepted;
    private static boolean promptCancelled;
    private static boolean promptDone;
    private static int promptTimer;
    private static short promptX;
    private static short promptY;
    private static boolean arrowUp;
    private static boolean arrowDown;
    private static byte arrowFrame;
    private static byte arrowTimer;
    private static byte arrowBlink;
    private static int listTop;
    private static int listSize;
    private static byte[] listItems;
    private static int listCursor;
    private static int listVisible;
    private static int listHeight;
    private static long listScrollTime;
    private static int pageIndex;
    private static int pageCount;
    private static int pageWidth;
    private static int pageHeight;
    private static Widget frameSprite;
    private static Widget buttonSprite;
    public static boolean optionMusic;
    public static boolean optionSound;
    public static boolean optionVibration;
    public static boolean optionAutoSave;
    public static boolean optionHints;
    public static boolean optionFastText;
    public static boolean optionLight;
    private static boolean demoMode = false;
    private static boolean debugMode = false;
    private static String versionText;
    private static int loadProgress;
    private static int loadStep;
    private static boolean loadFailed;
    private static boolean loadFinished;
    private static boolean resourcesLoaded = false;
    public static boolean hasSave;
    private static boolean showLogo = true;
    private static int logoTimer;
    private static boolean logoDone;
    private static int splashIndex;
    public static String topText = " ";
    public static String bottomText = " ";
    public static int textX;
    public static int textY;
    public static int textWidth;
    private static boolean textWrapped;
    private static String[] wrappedLines;
    public static boolean textChanged;
    private static Widget windowSprite;
    public static Widget miniGameIcons;
    private static Widget signSprite;
    private static int faceIndex;
    private static String[] speakerNames;
    private static byte speakerIndex;
    private static int dialogIndex;
    private static boolean dialogFinished;
    private static int dialogTimer;
    private static String dialogSpeaker;
    private static boolean dialogChoice;
    private static int dialogResult;
    private static String dialogText;
    /**
     * MIDP constants: system face, bold style, large size. The small font is system face, plain
     * style, small size.
     */
    public static Font largeFont = Font.getFont(0, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int fontHeight;
    public static int lineHeight;
    public static int largeFontHeight;
    public static int smallFontHeight;
    public static int actorCount;
    public static byte[][] actorStats;
    public static byte[][] actorSkills;
    public static byte[][] actorEquipment;
    public static Widget[] actorSprites;
    public static byte[] actorOrder;
    public static int turnIndex;
    public static int turnCount;
    public static int roundCount;
    private static short pendingAffection;
    public static int healing;
    public static byte[] damageDigits;
    public static int damageTimer;
    public static boolean criticalHit;
    public static boolean missed;
    public static int damageX;
    public static int damageY;
    private static boolean autoBattle;
    // dx, dy pairs for the eight directions
    public static byte[] directionOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    /**
     * 24-bit RGB values as taken by Graphics.setColor(int).
     */
    private static int[] backgroundColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] arrowImages = new Image[3];
    public static Calendar calendar = Calendar.getInstance();
    public static Date startDate = calendar.getTime();
    public static long startTime;
    public static Calendar tempCalendar = Calendar.getInstance();
    public static Date tempDate = new Date();
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * February is fixed at 28 here, so leap years are not covered by this table alone.
     */
    public static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final short[] emptyShorts = new short[0];
    private short[] pathBuffer;
    private static int pathStart = -1;
    private static int pathEnd = -1;
    private static int pathLength = 0;
    private static int pathX;
    private static int pathY;
    private static int pathStep;
    public boolean[] visited;
    private static Widget tileSprite;
    private static Widget objectSprite;
    private static Widget explosionSprite;
    private static Widget magicSprite;
    /**
     * cachedPaths and cacheTimes are parallel arrays of 80 slots. The same slot index links a path
     * to its time.
     */
    private static short[][] cachedPaths = new short[80][];
    private static long[] cacheTimes = new long[80];
    private static int cacheCount;
    private static byte[] questFlags = new byte[42];
    private static short[] statBase = new short[5];
    private static short[] statBonus = new short[5];
    private static short statPoints;
   private static byte difficulty = 2;
    private static byte textSpeedSetting = 2;
    private static byte[] keyBindings = new byte[4];
    private static byte[] slotLevels = new byte[9];
    private static byte[] slotChapters = new byte[9];
    private static byte[] slotAreas = new byte[9];
    private static byte menuPage;
    private static byte menuColumn;
    private static byte menuRow;
    private static byte menuRows;
    private static byte menuColumns;
    private static byte menuState;
    private static byte menuDepth;
    private static byte menuResult;
   public String[] menuItems;
    /**
     * particleX, particleY and particleData are parallel and sized for 40 particles, so
     * particleCount must stay at or below 40.
     */
    public static short[] particleX = new short[40];
    public static short[] particleY = new short[40];
    public static short[][] particleData = new short[40][];
    public static int particleCount = 0;
    public static boolean particlesActive;
    public static byte particleType;
    public static byte particleColor;
    public static byte particleLife;
    private static boolean screenFlash;
    private static boolean screenDark;
    public static short[][] meetingRounds = {{58, 2, 18, 4, 12, 0}, {65, 3, 19, 6, 16, 0}, {72, 3, 20, 3, 9, 0},
            {79, 2, 21, 3, 8, 0}, {86, 0, 22, 2, 5, 0}, {93, 1, 23, 2, 6, 0}, {100, 0, 24, 2, 4, 0},
            {107, 1, 24, 4, 10, 0}};
    public static short[][][] routeTable = {{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}},
            {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
    /**
     * timedEvents, timedEventParams and timedEventTimes are parallel, with 30 slots each.
     */
    public static short[][] timedEvents = new short[30][];
    public static short[][] timedEventParams = new short[30][4];
    public static long[] timedEventTimes = new long[30];
    public static int timedEventCount;
    public static int timedEventIndex;
    private static Object[] cache;
    private static byte[] cacheData;
    private static int[] cacheOffsets;

    /**
     * The instance is published and the 130x130 offscreen image is created before the thread
     * starts, so run() on the new thread can already draw through mainGraphics.
     */
    public GameCanvas() {
        instance = this;
        backBuffer = Image.createImage(130, 130);
        mainGraphics = GameCanvas.backBuffer.getGraphics();
        // Starts this canvas's Runnable on its own thread, from inside the constructor.
        new Thread(this).start();
    }

    /**
     * Archives 0 to 15 are opened before loadTables runs, and scene 0 is entered only after the
     * tables are loaded.
     */
    public void initApplication() {
        setFullScreenMode(true);
        init();
        for (int i = 0; i < 16; i++)
            Archive.open(i);
        loadTables();
        switchScene(0);

    }
    private static boolean soundEnabled;

    public byte[][] sound;

    /**
     * Sound ids are positions in the array filled by loadSounds, not archive entry ids.
     */
    private byte[] loadMusicByteData(int id) {
        byte buffer[] = null;
        buffer = sound[id];
        return buffer;
    }

    private void musicPlayerIsPlaying() {
        musicPlaying = false;
    }

    /**
     * Builds a new Player from the stored bytes, choosing wav or midi by header. Any exception is
     * swallowed and null is returned. Data shorter than 11 bytes fails the header check and also
     * yields null.
     */
    private Player createSoundPlayer(int id) {

        Player thePlayer = null;
        byte[] soundData = loadMusicByteData(id);
        ByteArrayInputStream soundStream = new ByteArrayInputStream(
                soundData);

        try {
            if (soundStream != null) {
                // data starting with a RIFF/WAVE header is played as wav, everything else as midi
                if (sound[id][8] == 87 && sound[id][9] == 65
                        && sound[id][10] == 86) {
                    thePlayer = Manager.createPlayer(soundStream, "audio/x-wav");
                }

                else {
                    thePlayer = Manager.createPlayer(soundStream, "audio/midi");
                }
                // Closing a ByteArrayInputStream has no effect, so the player can still read the
                // bytes after this.
                soundStream.close();
                soundStream = null;
                soundData = null;
            }
        } catch (Exception e) {
        }
        return thePlayer;
    }

    /**
     * Id -1 only stops the current sound. The same id with a live player is stopped and keeps its
     * Player, so the caller's start() restarts it. Any other id closes the old player and loads a
     * new one.
     */
    private void musicPlayerPlay(int id) {
        if (id != -1) {
            if (previousSoundId == id && musicPlayer != null) {
                try {
                    musicPlayer.stop();

                } catch (Exception ex) {
                }
            } else {
                try {
                    // stopSound leaves musicPlayer null, so the check below is true unless
                    // stopping failed.
                    stopSound();
                    if (musicPlayer == null) {
                        musicPlayer = createSoundPlayer(id);

                        // Realize and prefetch happen here, so the later start() does not also pay
                        // the loading cost.
                        musicPlayer.realize();
                        musicPlayer.prefetch();
                        // previousSoundId changes only after prefetch succeeds. A failed load
                        // keeps the old id, so a retry of the same id goes through the new-player
                        // branch again.
                        previousSoundId = id;
                    }
                } catch (Exception ex) {

                }
            }
        } else {
            stopSound();
        }
    }

    private void playSound(int id, boolean loop) {
        playSound(id, loop, 1);
    }
    /**
     * Does nothing when sound is disabled or the id is -1. The loop flag only affects whether a
     * running sound may be interrupted; repeat is not used here.
     */
    private void playSound(int id, boolean loop, int repeat) {
        if (soundEnabled && id != -1) {
            if (musicPlayer != null) {
                // A non-looping request never cuts off a sound that is still STARTED.
                if (!loop && musicPlaying) {
                    if (musicPlayer.getState() == Player.STARTED)
                        return;
                    musicPlaying = false;
                }

                // Asking again for the id that is already playing is ignored instead of restarting
                // it.
                if (musicPlayer.getState() == Player.STARTED
                        && previousSoundId == id)
                    return;
            }
            try {
                musicPlayerPlay(id);
                if (musicPlayer != null) {
                    musicPlaying = true;
                    musicPlayer.start();
                }
            } catch (Exception e) {
                System.out.println("PlaySound Error : " + e.toString());
            }
            return;
        }


    }

    private void stopSound() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
            }
            // Clearing the reference makes the next musicPlayerPlay build a fresh Player.
            musicPlayer = null;

        } catch (Exception e) {
        }

    }

    /**
     * Sound slot i holds the data of the i-th entry in archive group 161, in group order.
     */
    private void loadSounds() {
        int ids[] = Archive.getGroup(161).entryIds;
        sound = new byte[ids.length][];
        for (int i = 0; i < sound.length; i++) {
            Archive soundArchive = Archive.open(ids[i]);
            soundArchive.load();
            sound[i] = soundArchive.data;
        }
    }

    public static long frameStart = 0L;
    public static int frameDelta = 0;
    public static int counter;
    public static boolean firePending = false;
    public void keyPressed(int keyCode) {
        lastCode = keyCode;

        // Only presses refresh the idle timestamp. Releases do not.
        lastActiveTime = elapsedMillis;


        // Unmapped keys give mask 0, which queueKey drops.
        queueKey(keyToMask(keyCode), 1);
    }

    public void keyReleased(int keyCode) {
        queueKey(keyToMask(keyCode), 0);
    }
    public static int prevKeys;
    public static int keys;
    public static int queueHead;
    public static int queueTail;
    public static int frameCount;
    public static int repeatTimer;
    public static int lastCode;
    public static int repeatKey;
    public static boolean keyRepeat;
    // key event ring buffer: bit 31 holds the pressed state, the low bits the key mask
    public static int[] keyQueue = new int[16];
    /**
     * Empties the ring by moving head to tail and forgets all held-key and repeat state.
     */
    public static void clearKeys() {
        queueHead = queueTail;
        keys = 0;
        prevKeys = 0;
        frameCount = 0;
        repeatTimer = 0;
    }

    /**
     * Producer side of the 16-slot ring. Head equal to tail means empty, and one slot is always
     * kept free, so at most 15 events wait.
     */
    public static void queueKey(int key, int state) {
        repeatTimer = 0;
        // A release also resets frameCount, which keyToMask had set from the key code.
        if (state == 0)
            frameCount = -1;
        // When the ring is full, every pending event and all held state are dropped, not just the
        // new event.
        if (((queueTail + 1) & 0xf) == queueHead) {
            clearKeys();
            return;
        }
        // Only masks from 1 up to bit 23 are stored. This keeps bit 31 free for the state, and
        // keyToMask never returns more than 1 << 23.
        if (key <= 0 || key >= 1 << 24)
            return;
        // Example: a press of mask 1 << 5 is stored as 0x80000020, and its release as 0x00000020.
        keyQueue[queueTail] = (state << 31) | key;
        queueTail = (queueTail + 1) & 0xf;
        // Records the most recently pressed key for auto-repeat. Any release clears it, even the
        // release of a different key.
        repeatKey = (state == 1) ? key : 0;
    }

    /**
     * Consumer side, called once per frame. newKeys collects bits to flip, so keys ^ newKeys is
     * the state seen so far in this frame.
     */
    public static void updateKeys(boolean ignore) {
        int newKeys = 0, abort = 0;
        boolean opposing = false;
        // An event is applied only when it changes the state seen so far. A press of a key that is
        // already down, or a release of a key that is already up, is consumed with no effect.
        while (queueHead != queueTail && abort == 0) {
            int keyState = keyQueue[queueHead] >>> 31;
            int keyId = keyQueue[queueHead] & 0x7fffffff;

            // With ignore false, a key that was already flipped this frame is treated specially
            // instead of being flipped again.
            if (((newKeys & keyId) != 0) && !ignore) {
                if (keyState == 1) {
                    // A press that follows a release of the same key in this frame cancels that
                    // release. Example: a held key released and pressed again within one frame
                    // stays held, and prevKeys still shows it held.
                    if (((keys ^ newKeys) & keyId) == 0)
                        newKeys ^= keyId;
                    queueHead = (queueHead + 1) & 0xf;
                    continue;
                }

                else {
                    // A release of a key pressed earlier in this frame is dropped when the same
                    // release waits later in the queue; else it stops this frame and comes next.
                    int i;
                    for (i = (queueHead + 1) & 0xf; i != queueTail; i = (i + 1) & 0xf)
                        if (keyQueue[i] == keyQueue[queueHead])
                            break;

                    if (i == queueTail) {
                        abort = 1;
                        continue;
                    } else {
                        queueHead = (queueHead + 1) & 0xf;
                        continue;
                    }
                }
            } else if (((keys ^ newKeys) & keyId) != (keyState == 1 ? keyId : 0))
                newKeys ^= keyId;
            queueHead = (queueHead + 1) & 0xf;
        }
        // prevKeys keeps the previous frame's state, so keys & ~prevKeys holds exactly the keys
        // that went down this frame.
        prevKeys = keys;
        keys ^= newKeys;

                if (opposing) {
            prevKeys = ~keys;
        }
        // first press repeats after 500 ms, then every 100 ms
        if ((keys & ~prevKeys & repeatKey) != 0) {
            // The frame of the first press already reports a repeat. The next one comes 500 ms
            // later, and after that every 100 ms while the key stays down.
            repeatTimer = 500;
            keyRepeat = true;
        } else if ((keys & repeatKey) != 0 && repeatTimer <= 0) {
            repeatTimer = 100;
            keyRepeat = true;
        } else
            keyRepeat = false;
        // Measured in milliseconds of frameDelta. Any new queued event resets it to 0 through
        // queueKey.
        repeatTimer -= frameDelta;
    }

    /**
     * Maps a key code to a single-bit mask. Digits '0' to '9' use bits 0 to 9, '#' uses bit 10 and
     * '*' uses bit 11. The negative codes use bits 14, 15 and 17 to 23. '\b' and -26 share bit 21,
     * and unknown codes return 0.
     */
    public static int keyToMask(int key) {
        // Side effect on every call, including non-digit keys, where the value is not a digit.
        frameCount = (key - '0');
        switch (key) {
        case '0':
            return 1;
        case '1':
            return 1 << 1;
        case '2':
            return 1 << 2;
        case '3':
            return 1 << 3;
        case '4':
            return 1 << 4;
        case '5':
            return 1 << 5;
        case '6':
            return 1 << 6;
        case '7':
            return 1 << 7;
        case '8':
            return 1 << 8;
        case '9':
            return 1 << 9;
        case -8:
            return 1 << 22;
        case '#':
            return 1 << 10;
        case '*':
            return 1 << 11;
        case -9:
            return 1 << 23;
        case '\b':
            return 1 << 21;
        case -1:
            return 1 << 14;
        case -4:
            return 1 << 15;
        case -60:
            return 1 << 20;
        case -62:
            return 1 << 19;
        case -61:
            return 1 << 18;
        case -59:
            return 1 << 17;
        case -26:
            return 1 << 21;
        }
        return 0;
    }
    /**
     * Returns the lowest-numbered bit that went down this frame, or 0. Example: if masks 1 << 2
     * and 1 << 5 were both newly pressed, 1 << 2 is returned.
     */
    public static int firstPressedMask() {
        if ((keys & ~prevKeys) == 0)
            return 0;
        int mask = 1;
        // 25 bits cover every mask keyToMask can produce, up to bit 23.
        for (int i = 0; i < 25; i++) {
            if (((keys & ~prevKeys) & mask) != 0)
                return mask;
            mask <<= 1;
        }
        return 0;
    }

    private static int lastKeyIndex;
    private static int charIndex;
    private static String[] keyChars;
    private static boolean capsLock;
    private static StringBuffer inputBuffer;
    /**
     * Multi-tap character table indexed by digit key. Entries 10 and 11 stay null, and input
     * starts in caps mode with no previous key.
     */
    private static void initKeyText() {
        lastKeyIndex = -1;
        capsLock = true;
        keyChars = new String[12];
        keyChars[0] = new String("\u00af");
        keyChars[1] = new String(".,?!1@'-();&/*#+<=>\"");
        keyChars[2] = new String("abc2äæåàâç");
        keyChars[3] = new String("def");
        keyChars[4] = new String("ghi");
        keyChars[5] = new String("jkl");
        keyChars[6] = new String("mno");
        keyChars[7] = new String("pqrs");
        keyChars[8] = new String("tuv");
        keyChars[9] = new String("wxyz");
        inputBuffer = new StringBuffer();
    }

    /**
     * After this, setKeyText and getKeyText throw until initKeyText runs again.
     */
    private static void releaseKeyText() {
        keyChars = null;
        inputBuffer = null;
    }

    private static void setKeyText(String text) {
        inputBuffer.setLength(0);
        inputBuffer.append(text);
    }

    private static String getKeyText() {
        return inputBuffer.toString();
    }
  public static boolean inGame = false;
  private static boolean locationMusic;

	public static byte tileData[][];
  private int previousScene = -1;
  public static int frameCount2;
  private static long multiTapTimer;
  private static long cursorTimer;
  private static long[] crcTable;
  private static int[] levels = new int[5];
  public static boolean hidden;
  private static volatile boolean paused = false;
  private static boolean answerCorrect;
  private static int idleTimer = 2000;
  /**
   * Both tables have 38 entries and are indexed by scene id.
   */
    public static final boolean[] sceneAllowsGameMenu = new boolean[] {
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        true,
        false,
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        false
    };
  public static boolean menuAllowed = false;
  public static boolean paintSuspended = false;
  public static final boolean[] enabledFlags = { false, true, true, true, true, true, false, false, true, false, false, false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, true, true };
  private static int[] screenStack = new int[8];
  private static int stackTop = 0;
  private boolean skipNextDraw = false;
  private boolean pendingSwitch = false;
  public static byte[] headerBytes = { 0, 0, 1, 2 };
  public static byte[] stepThresholds;
  public static String[] placeNames;
  public static byte[] blockSizes;
  public static int[][][] appearancePartIds;
  public static int[][][] colorTable;
  public static byte[][] colorSets;
  public static String[] monthNames;
  public static String[] dayNamesLong;
  public static String[] dayNamesShort;
  public static byte[][] storyTexts;
  public static byte[][] cityMapNodes;
  public static byte[] initialUnlocks;
  public static String[] actionLabels;
  private static byte[] actionCosts;
  private static byte[] actionWeights;
  private static byte[] levelIndex;
  private static String[] statLabels;
	private static String[] descriptions;
  private static byte[] kindMinimums;
  private static byte[] affectionTiers;
  private static String[] tierTexts;
  private static byte[] cacheBytes;
  private static String[] softKeyLabels;
  public static byte[] dateActivityIds;
  private static byte[] glyphIndex;
  public static long timer;
  private static int cursor;
  public static boolean menuActive;
  private static int introStep;
  private static Widget introLogo;
  private static Widget loadingWalker;
  private static String menuPrompt;
  private static String[] yesNoLabels;
  public static String[] menuItemLabels;
  private static byte titleLetterOffsets[];
  private static boolean needsRedraw;
  private static String headerText;
  private static int titleWaveIndex;
  private static Widget iconSet;
  private static boolean caretVisible;
  private static boolean initialized = false;
  private static byte[] bufferF;
  public static short[] activityMoney;
  public static byte[] stat3Steps;
  public static byte stateByte;
  private static int lastCursor;
  private static String currentDescription;
  public Image backImage;
  public Graphics backGraphics;
    public static int clipH;
  public static byte[] activityPlayerAnimations;
  public static byte[] activityPanelAnimations;
  public static byte[] itemIds;
  public static byte[] activityPlayerModes;
  private static boolean notified;
  public static byte[] itemSubmenuSlots;
    public String[] hintTexts;
  private static int drawnMenuCursor;
  private static String typedCode;
  private static boolean needsClear;
  public static Widget[] panels;
  private static int[] colorPalette = { 12697256, 14740188, 13938572, 13749922, 13749922 };
  private short[] frameSprites;
  private static Widget fontWhite;
  
  // Multi-tap text entry: repeated presses of the same number key cycle through its characters.
  private static boolean updateInput()
  {
    int code = GameCanvas.firstPressedMask();
    int index = 0;
    boolean changed = false;
    multiTapTimer -= frameDelta;
    cursorTimer -= frameDelta;
    char ch = 0;
    for (; index < 10; index++) {
      // Only a mask with exactly one of bits 0..9 set counts as a number key. Any other value
      // leaves index at 10.
      if (1 << index == code) {
        break;
      }
    }
    if (index < 10) {
      // Pressing the same key again replaces the last character with the next one in its list,
      // wrapping to the first.
      if (index == lastKeyIndex)
      {
        charIndex += 1;
        if (charIndex >= keyChars[index].length()) {
          charIndex = 0;
        }
        ch = keyChars[lastKeyIndex].charAt(charIndex);
      }
      else if ((keyChars[index] != null) && (inputBuffer.length() < 9))
      {
        lastKeyIndex = index;
        charIndex = 0;
        ch = keyChars[lastKeyIndex].charAt(charIndex);
        inputBuffer.append(ch);
      }
      if (ch != 0)
      {
        if ((capsLock) && (ch >= 'a') && (ch <= 'z')) {
          // Subtracting 32 turns a to z into A to Z. Other characters are left as they are.
          ch = (char)(ch - ' ');
        }
        inputBuffer.setCharAt(inputBuffer.length() - 1, ch);
      }
      multiTapTimer = 1500L;
      changed = true;
    }
    else if (((code == 262144) || (code == 4194304) || (code == 8388608)) && (inputBuffer.length() > 0))
    {
      inputBuffer.deleteCharAt(inputBuffer.length() - 1);
      // Resetting lastKeyIndex makes the next press start a new character instead of cycling the
      // one before the deleted one.
      lastKeyIndex = -1;
      changed = true;
    }
    else if (code == 1024)
    {
      capsLock = (!capsLock);
    }
    else if ((multiTapTimer <= 0L) && (lastKeyIndex != -1))
    {
      lastKeyIndex = -1;
      changed = true;
    }
    if (cursorTimer <= 0L)
    {
      caretVisible = (!caretVisible);
      // The caret blinks every 500 ms.
      cursorTimer = 500L;
      changed = true;
    }
    return changed;
  }
  
  public static int readUnsignedByte(byte[] data, int pos)
  {
    return data[pos] & 0xFF;
  }
  
  public static int readUnsignedShort(byte[] data, int pos)
  {
    // Big-endian. For example, bytes 0x01 0x02 give 258.
    return ((data[pos] & 0xFF) << 8) + (data[(pos + 1)] & 0xFF);
  }
  
  public static int readInt(byte[] data, int pos)
  {
    // Big-endian. A first byte of 0x80 or more gives a negative int.
    return ((data[pos] & 0xFF) << 24) + ((data[(pos + 1)] & 0xFF) << 16) + ((data[(pos + 2)] & 0xFF) << 8) + (data[(pos + 3)] & 0xFF);
  }
  
  /**
   * Format: one unsigned length byte (so 0 to 255 entries), then the bytes. offset[0] is advanced
   * past everything read.
   */
  public static byte[] readByteArray(byte[] data, int[] offset)
  {
    int count = readUnsignedByte(data, offset[0]++);
    byte[] values = new byte[count];
    int i = 0;
    while (i < values.length) {
      // Values above 127 are stored back as negative bytes.
      values[i] = ((byte)readUnsignedByte(data, offset[0]++));
      i++;
    }
    return values;
  }
  
  public static short[] readShortArray(byte[] data, int[] offset)
  {
    int count = readUnsignedByte(data, offset[0]++);
    short[] values = new short[count];
    int i = 0;
    while (i < values.length)
    {
      // Values above 32767 become negative shorts.
      values[i] = ((short)readUnsignedShort(data, offset[0]));
      offset[0] += 2;
      i++;
    }
    return values;
  }
  
  public static int[] readIntArray(byte[] data, int[] offset)
  {
    int count = readUnsignedByte(data, offset[0]++);
    int[] values = new int[count];
    int i = 0;
    while (i < values.length)
    {
      values[i] = readInt(data, offset[0]);
      offset[0] += 4;
      i++;
    }
    return values;
  }
  
  /**
   * Takes count consecutive records starting at offset[0] and decodes each with the platform
   * default charset.
   */
  public static String[] readStringArray(byte[][] data, int[] offset, int count)
  {
    String[] strings = new String[count];
    int i = 0;
    while (i < strings.length) {
      strings[i] = new String(data[(offset[0] + i)]);
      i++;
    }
    offset[0] += count;
    return strings;
  }
  
  public static int writeInt(byte[] data, int pos, int value)
  {
    data[pos] = ((byte)(value >> 24 & 0xFF));
    data[(pos + 1)] = ((byte)(value >> 16 & 0xFF));
    data[(pos + 2)] = ((byte)(value >> 8 & 0xFF));
    data[(pos + 3)] = ((byte)(value & 0xFF));
    // Returns the position just after the four written bytes.
    return pos + 4;
  }
  
  // Lookup table for CRC-32 (reflected polynomial 0xEDB88320).
  public static void initCrcTable()
  {
    // The table is built once and reused.
    if (crcTable != null) {
      return;
    }
    crcTable = new long[256];
    for (int tableIndex = 0; tableIndex < 256; tableIndex++)
    {
      long crc = tableIndex & ~0;
      for (int j = 0; j < 8; j++) {
        if ((crc & 1L) != 0L) {
          crc = 0xEDB88320L ^ crc >> 1;
        } else {
          crc >>= 1;
        }
      }
      crcTable[tableIndex] = (crc & ~0L);
    }
  }
  
  private static long updateCrc(long crc, byte[] data, int start, int length)
  {
    initCrcTable();
    for (int pos = start; pos < start + length; pos++)
    {
      // The byte is sign-extended, but the mask keeps only its low 8 bits for the table index.
      int tableIndex = ((int)crc ^ data[pos]) & 0xFF;
      crc = crcTable[tableIndex] ^ crc >> 8;
    }
    return crc;
  }
  
  public static int computeCrc(byte[] data, int start, int length)
  {
    // Standard CRC-32: the register starts at all ones and the result is inverted. The int result
    // is negative when the top bit is set.
    return (int)(updateCrc(4294967295L, data, start, length) ^ 0xFFFFFFFFL);
  }
  
  // Copies the payload to offset 41 (at most the length stored at offset 33)
  // and writes a CRC-32 over bytes 37 up to the end of the payload right after it.
  public static void appendChecksum(byte[] record, byte[] payload)
  {
    int copyLength = Math.min(readInt(record, 33), payload.length);
    
    System.arraycopy(payload, 0, record, 41, copyLength);
    writeInt(record, 41 + copyLength, computeCrc(record, 37, copyLength + 4));
  }
  
  private static Image loadImage(int tileId)
  {
    Archive archive = Archive.open(tileId);
    archive.load();
    byte[] bytes = archive.data;
    return Image.createImage(bytes, 0, bytes.length);
  }
  
  public void showNotify()
  {
    hidden = false;
    answerCorrect = false;
    paused = false;
    lastActiveTime = elapsedMillis;
    needsRedraw = true;
    initialized = true;
    needsClear = true;
  }
  
  public void hideNotify()
  {
    // Blocks both paint and the update loop until showNotify. Scenes whose sceneAllowsGameMenu entry is
    // set also receive a resume event on the next painted frame.
    answerCorrect = true;
    if (sceneAllowsGameMenu[currentScene]) {
      firePending = true;
    }
    hidden = true;
    lastActiveTime = elapsedMillis;
    // Clears keys so a key held when the canvas was hidden does not stay pressed.
    clearKeys();
    stopSound();
    stopSound();
  }
  
  public void paint(Graphics graphics)
  {
    int code = firstPressedMask();
    if (code == 35) {
      paintSuspended = true;
    }
    if (code == 42) {
      paintSuspended = false;
    }
    // While suspended, not even the back buffer is copied to the screen.
    if (paintSuspended) {
      return;
    }
    // paused guards against re-entry, and answerCorrect is set while hidden.
    if ((!paused) && (!answerCorrect))
    {
      try
      {
        paused = true;
        try
        {
          if (firePending) {
            dispatchScene(stackTop, screenStack[stackTop], 4, (int[])null);
          }
          frameCount += 1;
          updateKeys(true);
          Widget.updateAll();
          
          dispatchScene(stackTop, screenStack[stackTop], 0, (int[])null);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          System.out.println(new StringBuffer().append("error description:").append(ex).toString());
          System.out.println("ba p-a matii 1!");
          System.out.println("14");
        }
        this.graphics = mainGraphics;
        try
        {
          // After popScene, two frames skip drawing (pendingSwitch, then skipNextDraw). After a push or
          // replace, one frame is skipped. Updates still run on those frames.
          if (pendingSwitch)
          {
            pendingSwitch = false;
            skipNextDraw = true;
          }
          else if (skipNextDraw)
          {
            skipNextDraw = false;
          }
          else
          {
            dispatchScene(stackTop, screenStack[stackTop], 1, (int[])null);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          System.out.println(new StringBuffer().append("error description:").append(ex).toString());
          System.out.println("ba p-a matii 1!");
          System.out.println("15");
        }
      }
      catch (OutOfMemoryError ex)
      {
        ex.printStackTrace();
        System.out.println(new StringBuffer().append("error description:").append(ex).toString());
        System.out.println("ba p-a matii 1!");
      }
      // Reset outside the try blocks, so an error or OutOfMemoryError cannot leave paused stuck.
      paused = false;
      // Everything is drawn into backBuffer through mainGraphics, then copied to the screen in one
      // call.
      graphics.drawImage(backBuffer, 0, 0, 0);
    }
  }
  
  public void run()
  {
    running = true;
    hidden = false;
    frameStart = System.currentTimeMillis();
    while (running)
    {
      elapsedMillis = System.currentTimeMillis();
      try
      {
        Thread.yield();
      }
      catch (Exception ex) {}
      // While hidden, the loop only yields and does not sleep.
      if (answerCorrect) {
        try
        {
          Thread.yield();
          continue;
        }
        catch (Exception ex)
        {
          continue;
        }
      }
      try
      {
        // For scenes without the flag, lastActiveTime follows the clock, so they never stall.
        if (!enabledFlags[currentScene]) {
          lastActiveTime = elapsedMillis;
        }
        // Scenes with the flag set stop updating after five seconds without activity.
        if ((elapsedMillis - lastActiveTime > 5000L) && (enabledFlags[currentScene])) {
          try
          {
            Thread.yield();
            continue;
          }
          catch (Exception ex)
          {
            continue;
          }
        }
      }
      catch (Exception ex) {}
      // frameStart is not advanced while the canvas is hidden or a flagged scene is stalled, so
      // the first frame afterwards gets the whole gap as frameDelta.
      frameDelta = ((int)(elapsedMillis - frameStart));
      // Timers always advance at least 40 ms per frame, even when the loop runs faster. A 15 ms
      // frame counts as 40.
      if (frameDelta < 40) {
        frameDelta = 40;
      }
      frameStart = elapsedMillis;
      repaint();
      if (isShown()) {
        // paint sets paused for its whole body. Spinning here keeps the next repaint from being
        // queued before the current one finishes.
        while (paused) {
          try
          {
            Thread.yield();
          }
          catch (Exception ex) {}
        }
      }
      long sleepTime = 10L;
      // Roughly every 2000 ms of frame time, one longer 45 ms sleep replaces the usual 10 ms.
      idleTimer -= frameDelta;
      if (idleTimer <= 0)
      {
        idleTimer = 2000;
        sleepTime = 45L;
      }
      try
      {
        Thread.sleep(sleepTime);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        System.out.println(new StringBuffer().append("error description:").append(ex).toString());
        System.out.println("ba p-a matii 1!");
        System.out.println("17");
      }
    }
  }
  
  private void releaseArchiveData()
  {
    Archive.releaseAll();
  }
  
  // Events: 0 update, 1 draw, 2 enter, 3 leave, 4 resume.
  private void dispatchScene(int index, int scene, int event, int[] args)
  {
    // Indexes outside the stack are ignored. Scene ids without a case also do nothing.
    if ((index < 0) || (index > stackTop)) {
      return;
    }
    // Set before dispatching, so sceneAllowsGameMenu and enabledFlags are checked against the scene that
    // last received an event.
    currentScene = screenStack[index];
    switch (screenStack[index])
    {
    case 0: 
      updateIntroScene(event, index, args);
      break;
    case 1: 
      handleMainMenuEvent(event, index, args);
      break;
    case 2: 
      handleNewGameSetup(event, index, args);
      break;
    case 31: 
      handleSoundQuestion(event, index, args);
      break;
    case 13:
      handleGameMenu(event, index, args);
      break;
    case 30: 
      handleGameLoading(event, index, args);
      break;
    case 14: 
      handleMessageList(event, index, args);
      break;
    case 27: 
      handleSaveEvent(event, index, args);
      break;
    case 4: 
      helpScreen(event, index, args);
      break;
    case 15: 
      handleTaskList(event, index, args);
      break;
    case 18: 
      handleCodeEntry(event, index, args);
      break;
    case 19: 
      handleMemoryGame(event, index, args);
      break;
    case 37: 
      handleNameEntry(event, index, args);
      break;
    case 16: 
      handleCharacterProfiles(event, index, args);
      break;
    case 36: 
      handleStatsScreen(event, index, args);
      break;
    case 10: 
      handleLocationLoading(event, index, args);
      break;
    case 3: 
      handleOptionsMenu(event, index, args);
      break;
    case 29: 
      handleTravelMap(event, index, args);
      break;
    case 21: 
      handleTargetGame(event, index, args);
      break;
    case 33: 
      handleExitEvent(event, index, args);
      break;
    case 12: 
      handleTalkScene(event, index, args);
      break;
    case 20: 
      handleArithmeticGame(event, index, args);
      break;
    case 17: 
      handleDetailScreen(event, index, args);
      break;
    case 11: 
      handleActivityScene(event, index, args);
      break;
    case 6: 
      handleDayScene(event, index, args);
      break;
    case 9: 
      handleLocationView(event, index, args);
      break;
    case 5: 
      aboutScreen(event, index, args);
    }
  }
  
  /** True while the location view is the scene on top: then the player takes the keys. */
  public static boolean inLocationView()
  {
    return screenStack[stackTop] == 9;
  }
  
  public void switchScene(int scene)
  {
    pushScene(scene, (int[])null);
  }
  
  private void pushScene(int scene, int[] args)
  {
    // screenStack holds 8 entries, so at most seven scenes can be pushed above slot 0 before this
    // overflows.
    screenStack[(++stackTop)] = scene;
    
    dispatchScene(stackTop, screenStack[stackTop], 2, args);
    // Skips drawing on the next frame, so the new scene gets one update before its first draw.
    skipNextDraw = true;
  }
  
  /**
   * Requires stackTop >= 1. The scene underneath gets event 4 (resume) after the top is left.
   */
  private void popScene(boolean run)
  {
    if (run) {
      dispatchScene(stackTop, screenStack[stackTop], 3, (int[])null);
    }
    stackTop -= 1;
    dispatchScene(stackTop, screenStack[stackTop], 4, (int[])null);
    pendingSwitch = true;
  }
  
  private void resetScenes(int scene, boolean run, int[] args)
  {
    // Slot 0 is never sent event 3 and stays as the base. The new scene is pushed into slot 1.
    int k;
    if (run) {
      for (k = stackTop; k >= 1; k--) {
        dispatchScene(k, screenStack[k], 3, (int[])null);
      }
    }
    stackTop = 0;
    pushScene(scene, args);
  }
  
  private void replaceScene(int scene, boolean run, int[] args)
  {
    if (run) {
      dispatchScene(stackTop, screenStack[stackTop], 3, (int[])null);
    }
    // The stack depth is unchanged. The new scene gets event 2 in the same slot.
    screenStack[stackTop] = scene;
    dispatchScene(stackTop, screenStack[stackTop], 2, args);
    skipNextDraw = true;
  }
  
  /**
   * Read order must match resource 64: six int arrays of layouts, six of colors, then eight byte
   * arrays.
   */
  private void loadTables()
  {
    markResource(64);
    loadResources();
    byte[] data = getBytes(64);
    int[] offset = new int[1];
    int i = 0;
    
    appearancePartIds = new int[2][3][];
    for (i = 0; i < 2; i++) {
      for (int j = 0; j < 3; j++) {
        appearancePartIds[i][j] = readIntArray(data, offset);
      }
    }
    colorTable = new int[2][3][];
    for (i = 0; i < 2; i++) {
      for (int j = 0; j < 3; j++) {
        colorTable[i][j] = readIntArray(data, offset);
      }
    }
    colorSets = new byte[8][];
    for (i = 0; i < 8; i++) {
      colorSets[i] = readByteArray(data, offset);
    }
    reserve(64);
    loadResources();
  }
  
  /**
   * Every read below must follow the exact order of the data in resource 66.
   */
  public void loadGameData()
  {
    markResource(66);
    markResource(60);
    markResource(57);
    markResource(51);
    markResource(61);
    markResource(68);
    loadResources();
    byte[] data = getBytes(66);
    int[] offset = new int[1];
    stepThresholds = readByteArray(data, offset);
    blockSizes = readByteArray(data, offset);
    
    cityMapNodes = new byte[7][];
    for (byte i = 0; i < 7; i++) {
      cityMapNodes[i] = readByteArray(data, offset);
    }
    // Three int arrays are read only to move past them.
    for (byte i = 0; i < 3; i++) {
      readIntArray(data, offset);
    }
    Input.tables = new byte[7][];
    for (byte i = 0; i < 7; i++) {
      Input.tables[i] = readByteArray(data, offset);
    }
    initialUnlocks = readByteArray(data, offset);
    actionCosts = readByteArray(data, offset);
    actionWeights = readByteArray(data, offset);
    levelIndex = readByteArray(data, offset);
    actionKinds = readByteArray(data, offset);
    kindMinimums = readByteArray(data, offset);
    cacheBytes = readByteArray(data, offset);
    affectionTiers = readByteArray(data, offset);
    dateActivityIds = readByteArray(data, offset);
    glyphIndex = readByteArray(data, offset);
    bufferF = readByteArray(data, offset);
    itemSubmenuSlots = readByteArray(data, offset);
    activityPlayerAnimations = readByteArray(data, offset);
    activityPanelAnimations = readByteArray(data, offset);
    itemIds = readByteArray(data, offset);
    activityPlayerModes = readByteArray(data, offset);
    
    storyTexts = (byte[][])getResource(60);
    
    byte[][] cmdData = (byte[][])getResource(57);
    placeNames = new String[cmdData.length];
    for (int j = 0; j < cmdData.length; j++) {
      placeNames[j] = new String(cmdData[j]);
    }
    byte[][] strings = (byte[][])getResource(61);
    offset[0] = 0;
    // Resource 61 must hold at least 168 records, consumed in the order of these calls.
    itemNames = readStringArray(strings, offset, 29);
    actionLabels = readStringArray(strings, offset, 65);
    monthNames = readStringArray(strings, offset, 12);
    dayNamesLong = readStringArray(strings, offset, 7);
    dayNamesShort = readStringArray(strings, offset, 7);
    softKeyLabels = readStringArray(strings, offset, 8);
    menuItemLabels = readStringArray(strings, offset, 17);
    hintTexts = readStringArray(strings, offset, 9);
    
    tierTexts = readStringArray(strings, offset, 6);
    descriptions = readStringArray(strings, offset, 4);
    statLabels = readStringArray(strings, offset, 4);
    // Overwrites actionLabels from entry 38 on with "name ($price)". dateActivityIds entries must be valid
    // indexes into itemNames and activityMoney. With a activityMoney value of -15 the price is $30. activityMoney is
    // not filled here and must be set before this runs.
    for (int j = 0; j < dateActivityIds.length; j++) {
      actionLabels[(38 + j)] = (itemNames[dateActivityIds[j]] + " ($" + 2 * -activityMoney[dateActivityIds[j]] + ")");
    }
    byte[] frameData = getBytes(68);
    offset[0] = 0;
    frameSprites = readShortArray(frameData, offset);
    reserve(68);
    reserve(66);
    reserve(60);
    reserve(57);
    reserve(61);
    loadResources();
  }
  
  public static String getStringResource(int index)
  {
    // Only the low 16 bits select the record. The upper bits are ignored.
    byte[] bytes = storyTexts[(index & 0xFFFF)];
    return new String(bytes);
  }
  
  private void updateIntroScene(int event, int stackIndex, int[] args)
  {
    if (event == 0)
    {
      // Loading is split over several updates, so a frame is drawn between steps.
      switch (introStep)
      {
      case 0: 
        timer -= frameDelta;
        // The actor moves 5 px per 70 ms tick. Starting at x = -15, it passes 160 after 36 moves.
        if (timer <= 0L)
        {
          timer = 70L;
          
          loadingWalker.update();
          loadingWalker.x += 5;
          if (loadingWalker.x > 160) {
            introStep += 1;
          }
        }
        break;
      case 1: 
        initFonts();
        releaseArchiveData();
        markResource(51);
        loadResources();
        introStep += 1;
        break;
      case 2: 
        initKeyMasks();
        introStep += 1;
        break;
      case 3: 
        loadSounds();
        musicPlayerIsPlaying();
        introStep += 1;
        break;
      case 4: 
        loadOptions();
        soundEnabled = false;
        introStep += 1;
        break;
      case 5: 
        loadingWalker.release();
        loadingWalker = null;
        loadEntries();
        loadGameData();
        introStep += 1;
        break;
      case 6: 
        for (int resourceId = 0; resourceId < 81; resourceId++) {
          markResource(resourceId);
        }
        loadResources();
        introStep += 1;
        break;
      case 7: 
        iconSet = new Widget(696);
        yesNoLabels = new String[] { getString(3342336), getString(3342337) };
        introStep += 1;
        break;
      case 8: 
        introLogo.release();
        introLogo = null;
        // Leaves the intro, so introStep stays at 8.
        replaceScene(31, true, args);
        break;
      default: 
        break;
      }
    }
    else if (event == 1)
    {
      // MIDP uses only the low 24 bits, so this is black.
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 130, 130);
      introLogo.draw(graphics);
      switch (introStep)
      {
      case 0: 
        graphics.fillRect(loadingWalker.x, loadingWalker.y - 50, 130, 100);
        loadingWalker.draw(graphics);
        break;
      default: 
        if (fontWhite != null) {
          fontWhite.drawString(graphics, getString(3342370), 65, 120, 0, 1);
        }
        break;
      }
    }
    else if (event == 2)
    {
      // The back image is created once and kept across later entries.
      if (backImage == null)
      {
        backImage = Image.createImage(130, 130);
        backGraphics = backImage.getGraphics();
        backGraphics.setColor(-16777216);
        backGraphics.fillRect(0, 0, 130, 130);
      }
      introLogo = new Widget(3380);
      releaseArchiveData();
      
      introLogo.x = 65;
      introLogo.y = 65;
      introLogo.setAnimation(0);
      introLogo.update();
      // Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 8, so variant
      // is always in 0..7.
      int variant = Math.abs(random.nextInt()) % 8;
      int firstHalf = variant < 4 ? 1 : 0;
      int layout = firstHalf != 0 ? 0 : 1;
      int[] frames = { appearancePartIds[layout][0][0], appearancePartIds[layout][1][0], appearancePartIds[layout][2][0] };
      // Variants 0 to 3 use layout 0 and base variant+4; variants 4 to 7 use layout 1 and base
      // variant-4. For example, variant 5 gives layout 1, base 1 and offsets {1, 6, 7}. Variants 0
      // to 3 have no adjustments.
      int base = firstHalf != 0 ? variant + 4 : variant - 4;
      int adjustA = 0;
      switch (variant)
      {
      case 4: 
        adjustA = -7;
        break;
      case 7: 
        adjustA = 1;
        break;
      default: 
        break;
      }
      int adjustB = 0;
      switch (variant)
      {
      case 4: 
        adjustB = -6;
        break;
      case 5: 
        adjustB = -5;
        break;
      case 6: 
        adjustB = 1;
        break;
      case 7: 
        adjustB = 3;
        break;
      default: 
        break;
      }
      int adjustC = 0;
      switch (variant)
      {
      case 4: 
        adjustC = -2;
        break;
      case 5: 
        adjustC = -6;
        break;
      case 7: 
        adjustC = 1;
        break;
      default: 
        break;
      }
      byte[] offsets = { (byte)(base - adjustA), (byte)(base - adjustB), (byte)(base - adjustC) };
      
      loadingWalker = new Widget();
      loadingWalker.init(16572, frames, null, offsets, 0);
      loadingWalker.setAnimation(4);
      loadingWalker.x = -15;
      
      menuActive = false;
      loadingWalker.y = 83;
      
      releaseArchiveData();
      introStep = 0;
    }
  }
  
  public void initKeyMasks()
  {
    Input.keyMasks = null;
    Input.keyMasks = new int[4];
    Input.keyMasks[0] = 524352;
    Input.keyMasks[1] = 131076;
    Input.keyMasks[2] = 262160;
    Input.keyMasks[3] = 1048832;
  }
  
  private void handleSoundQuestion(int event, int stackIndex, int[] args)
  {
    if (event == 0)
    {
      if (stackIndex == stackTop)
      {
        int selection = pollMenuSelection(yesNoLabels.length);
        // The check comes before the selection is read, so the scene changes on the update after a
        // choice. That lets one draw show the loading text.
        if (menuActive) {
          replaceScene(1, true, args);
        }
        if (selection >= 0)
        {
          loadSounds();
          musicPlayerIsPlaying();
          // Choosing the first entry sets both soundEnabled and locationMusic. Any other entry clears
          // both.
          locationMusic = (soundEnabled = selection == 0);
          menuActive = true;
        }
      }
    }
    else if (event == 1)
    {
      // The whole menu is redrawn only after entering. Otherwise only a cursor change is drawn.
      if (needsRedraw)
      {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        
        drawDialog(menuPrompt, yesNoLabels, cursor, -1, 39, -1, 0, false);
        
        setItemLabels(fontWhite, -1, 0);
        needsRedraw = false;
      }
      else if (cursor != drawnMenuCursor)
      {
        showMenu(yesNoLabels, cursor);
        drawnMenuCursor = cursor;
      }
      if (menuActive) {
        fontWhite.drawString(graphics, new StringBuffer().append(getString(3342373)).append("...").toString(), 65, 105, 12, 1);
      }
    }
    else if (event == 2)
    {
      menuAllowed = false;
      menuPrompt = getString(3342355);
      cursor = 0;
      drawnMenuCursor = -1;
      menuActive = false;
      needsRedraw = true;
    }
    else if (event == 3)
    {
      // Options are saved when this scene is left.
      saveOptions();
    }
  }
	public static boolean confirmed = false;
	public static int					currentKey;
	private static long[]				cachedValues;
	private static boolean				stopped								= false;
	public static final boolean			parked[]							=
	{ false, true, true, true, true, true, false, false, true, false, false, false,
		true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, true, false, false, true, true };
	private static int					mainMenuState;
	private static byte					choiceIds[];
	private static byte					parentMenuIds[];
	private static String				title;
	private static byte					mainMenuIds[];
	private static byte					subMenuIds[];
	private static Image				backdrop;
	private static int					timeLeft;
	private static String				footerText;
	private static int					returnIndex;
	private static int					resumeCursor;
	private static boolean				freePlay;
	private static boolean				drawnOnce							= false;
	private static int					setupStep;
	private static boolean				firstBodySet;
	private static boolean				atEdge;
	private static String				secondSetName;
	private static boolean				lastSoundEnabled;
	private static String				firstSetName;
	private static int[] partIndices;
	private static Widget				previewSprite;
	private static int					partRow;
	private static byte[] colorChoices;
	private static int[]				previewColors;
	private static int					colorRow;
	private static int					lastItem;
	private static byte[]				extraData;
	public static byte[]				primaryData;
	public static byte[]				secondaryData;
	public static boolean				customizeCharacter;
	private static Widget				statIcons;
	private static int					freePoints;
	private static int					repeatDelay;
	private static boolean				repeatPending;
	public static Font					boldFont							= Font.getFont(0, 1, 16);
	public static byte[][]				byteTables;
	public static int					pendingId;
	private static Widget				fontDark;
	private static short[] stats = new short[5];

	// event 0 = update, 1 = paint, 2 = init, 3 = exit, 4 = resume
	private void handleMainMenuEvent(int event, int stackIndex, int[] args)
	{
		if(event == 0)
		{
			if(stackIndex == stackTop)
			{
				boolean selected = false;
				// The timer counts down by the frame time, and each state reloads it to 50 when it
				// runs out.
				timer -= (long) frameDelta;
				switch(mainMenuState)
				{
					case 0:
						// title screen: animate the header letters until a key is pressed
						if(timer <= 0L)
						{
							titleWaveIndex++;
							// titleWaveIndex cycles from 0 to length + 19. Values past the last letter
							// light nothing, which gives a pause of about 20 ticks between waves.
							// With 8 letters, titleWaveIndex runs from 0 to 27, and 8 to 27 are the pause.
							if(titleWaveIndex >= titleLetterOffsets.length + 20)
								titleWaveIndex = 0;
							for(int i = 0; i < titleLetterOffsets.length; i++)
								titleLetterOffsets[i] = i == titleWaveIndex ? (byte) 5 : (byte) Math.max(titleLetterOffsets[i] - 1, 0);
							timer = 50L;
						}
						// keys & ~prevKeys keeps only keys that went down this frame, so a held
						// key triggers once.
						if((keys & ~prevKeys & 0x208020) != 0)
						{
							timer = 50L;
							mainMenuState++;
							playSound(15, true);
							needsRedraw = true;
						}
						break;
					case 1:
						if(timer <= 0L)
						{
							// timeLeft starts at 15 and drops by 5 per tick, so the main menu
							// opens on the third tick. openMenu then zeroes timeLeft.
							timeLeft = Math.max(timeLeft - 5, 0);
							timer = 50L;
							if(timeLeft <= 0)
								openMenu(mainMenuIds, null, getString(3342346));
						}
						break;
					case 2:
					{
						int choice = pollMenuSelection(choiceIds.length);
						// -1 is handled as back. From a submenu (parentMenuIds set) it returns to
						// the main menu; on the main menu it does nothing.
						if(choice == -1)
						{
							if(parentMenuIds != null)
								openMenu(mainMenuIds, null, getString(3342346));
							break;
						}
						if(choice >= 0)
						{
							selected = true;
							needsRedraw = true;
						}
						break;
					}
					case 3:
					{
						int choice = pollMenuSelection(2);
						if(choice == -1)
						{
							mainMenuState = 2;
							cursor = returnIndex;
							needsRedraw = true;
							break;
						}
						if(choice >= 0)
						{
							customizeCharacter = choice == 0;
							pushScene(2, args);
						}
						break;
					}
					case 4:
					{
						int choice = pollMenuSelection(2);
						// -1 and 1 both return to the list with the cursor restored. 0 sets
						// confirmed and moves to state 3. Other values leave the dialog open.
						if(choice != -1 && choice != 1)
						{
							if(choice == 0)
							{
								confirmed = true;
								needsRedraw = true;
								mainMenuState = 3;
							}
							break;
						}
						mainMenuState = 2;
						cursor = returnIndex;
						needsRedraw = true;
						break;
					}
					default:
						break;
				}
				if(selected)
				{
					// Saved so that leaving a dialog (states 3 and 4) and openMenu put the cursor
					// back on this item.
					returnIndex = cursor;
					switch(choiceIds[cursor])
					{
						case 0:
							// With save info, the dialog is state 4 starting on item 1; without
							// it, state 3 starting on item 0.
							cursor = loadSaveInfo() != null ? 1 : 0;
							mainMenuState = loadSaveInfo() != null ? 4 : 3;
							break;
						case 1:
							pendingId = 1;
							resetScenes(30, true, args);
							break;
						case 2:
							openMenu(subMenuIds, mainMenuIds, menuItemLabels[2]);
							cursor = 0;
							break;
						case 3:
							inGame = false;
							pushScene(3, args);
							break;
						case 4:
							pushScene(4, args);
							break;
						case 5:
							pushScene(5, args);
							break;
						case 6:
							pushScene(33, args);
							break;
						case 7:
							freePlay = true;
							pushScene(21, args);
							break;
						case 8:
							freePlay = true;
							pushScene(20, args);
							break;
						case 9:
							freePlay = true;
							pushScene(19, args);
							break;
						case 10:
							pushScene(22, args);
							break;
						default:
							break;
					}
				}
			}
		}
		else if(event == 4)
		{
			cursor = resumeCursor;
			needsRedraw = true;
			lastCursor = -1;
		}
		else if(event == 1)
		{
			graphics.setClip(0, 0, 130, 130);
			if(needsRedraw)
				graphics.drawImage(backImage, 0, 0, 0);
			if(needsRedraw)
			{
				graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// backImage keeps a copy of the background so later frames can restore regions
				// from it without a full redraw.
				backImage.getGraphics().drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			switch(mainMenuState)
			{
				case 0:
				{
					if(!drawnOnce || needsRedraw)
						needsRedraw = false;
					if(drawnOnce || needsRedraw)
					{
						needsRedraw = false;
						// Only the band where the header letters bounce is restored before they
						// are redrawn.
						graphics.setClip(0, 65, 130, 27);
						graphics.drawImage(backImage, 0, 0, 0);
					}
					graphics.setClip(0, 0, 130, 130);

					String versionLine = getString(3342348) + " " + Midlet.instance.getAppProperty("MIDlet-Version");
					fontWhite.drawString(graphics, versionLine, 2, 118, 0, 4);
					fontWhite.drawString(graphics, footerText, 2, 128, 0, 4);
					// This centres the header at 7 pixels per letter on the 130-pixel screen. With
					// 10 letters, x = 65 - 35 = 30.
					int x = 65 - headerText.length() * 7 / 2;
					for(int i = 0; i < titleLetterOffsets.length; i++)
					{
						(i == titleWaveIndex ? fontDark : fontWhite)
								.drawSubstring(graphics, headerText, i, 1, x + 1, 85 - titleLetterOffsets[i], 0, 16385);
						x += 7;
					}
					drawnOnce = true;
					graphics.setClip(0, 0, 130, 130);
					break;
				}
				case 2:
				{
					String[] itemLabels = new String[choiceIds.length];
					for(int i = 0; i < choiceIds.length; i++)
						itemLabels[i] = menuItemLabels[choiceIds[i]];
					// A full redraw paints the whole dialog; otherwise the items are repainted
					// only when the cursor moved. lastCursor = -1 forces the latter.
					if(needsRedraw)
					{
						drawDialog(title, itemLabels, cursor, -1, 40, -1, 0, false);
						needsRedraw = false;
						lastCursor = cursor;
						resumeCursor = cursor;
					}
					else if(lastCursor != cursor)
					{
						showMenu(itemLabels, cursor);
						lastCursor = cursor;
						resumeCursor = cursor;
					}
					setItemLabels(fontWhite, parentMenuIds != null ? 1 : -1, 0);
					break;
				}
				case 3:
				case 4:
				{
					String title = mainMenuState == 3 ? getString(3801103) : getString(3801104);
					String[] items = { getString(3801105), getString(3801106) };
					if(needsRedraw)
					{
						drawDialog(title, items, cursor, -1, 40, -1, 0, false);
						setItemLabels(fontWhite, 1, 0);
						needsRedraw = false;
						break;
					}
					if(lastCursor != cursor)
					{
						showMenu(items, cursor);
						lastCursor = cursor;
					}
					break;
				}
				default:
					break;
			}
		}
		else if(event == 2)
		{
			clearKeys();
			if(iconSheet == null)
				iconSheet = new Widget(968);
			mainMenuState = 0;
			timer = 50L;
			backgroundImage = loadImage(1048580);
			timeLeft = 15;
			needsRedraw = true;
			lastCursor = -1;
			headerText = getString(3342360);
			titleLetterOffsets = new byte[headerText.length()];
			// Starting at length + 12 means the first wave begins after 8 ticks, when titleWaveIndex wraps
			// at length + 20.
			titleWaveIndex = titleLetterOffsets.length + 12;
			footerText = getString(3342362);
			markResource(58);
			markResource(61);
			loadResources();
			long[] saveInfo = loadSaveInfo();
			if(saveInfo == null)
			{
				mainMenuIds = new byte[] { 0, 3, 4, 5, 6 };
			}
			else
			{
				// Item 1 exists only when save info exists, so menuItemLabels[1] is filled only here.
				// Item 2 appears only when saveInfo[1] is nonzero.
				if(saveInfo[1] == 0L)
					mainMenuIds = new byte[] { 1, 0, 3, 4, 5, 6 };
				else
					mainMenuIds = new byte[] { 1, 0, 3, 2, 4, 5, 6 };
				menuItemLabels[1] = getString(3997825) + " " + formatShortDate(saveInfo[0]);
			}
			subMenuIds = new byte[] { 7, 8, 9 };
			freePlay = false;
			releaseArchiveData();
			clearKeys();
			playSound(0, true);
			lastActiveTime = System.currentTimeMillis();
		}
		else if(event == 3)
		{
			backdrop = null;
			backgroundImage = null;
			footerText = null;
			headerText = null;
			titleLetterOffsets = null;
			mainMenuIds = null;
			choiceIds = null;
			subMenuIds = null;
			reserve(58);
			loadResources();
			releaseArchiveData();
		}
	}

	// shows a list menu with the given item ids; parentIds is where "back" leads, or null
	private static void openMenu(byte[] ids, byte[] parentIds, String menuTitle)
	{
		// timeLeft is zeroed so the state 1 countdown cannot fire again.
		cursor = returnIndex;
		title = menuTitle;
		parentMenuIds = parentIds;
		choiceIds = ids;
		timer = 50L;
		timeLeft = 0;
		mainMenuState = 2;
		needsRedraw = true;
	}

	private static String getToggleLabel()
	{
		return getString(3997835) + " " + getString(soundEnabled ? 3342336 : 3342337);
	}

	private void handleNewGameSetup(int event, int stackIndex, int[] args)
	{
		if(event == 0)
		{
			if(stackIndex == stackTop)
			{
				timer -= (long) frameDelta;
				if(timer <= 0L)
				{
					previewSprite.update();
					timer = 100L;
				}
				switch(setupStep)
				{
					case 0:
					{
						// Without customizeCharacter, the name and look steps are skipped and the help pages
						// (state 7) show straight away.
						setupStep++;
						needsRedraw = true;
						if(!customizeCharacter)
							setupStep = 7;
						break;
					}
					case 1:
					{
						setupStep++;
						needsRedraw = true;
						break;
					}
					case 2:
					{
						if((keys & ~prevKeys & 0x40010) != 0)
						{
							firstBodySet = true;
							needsRedraw = true;
							// Switching the selection rebuilds the look only when the value
							// differs from the last one applied.
							if(setupStep == 2 && lastSoundEnabled != firstBodySet)
								initSelection();
							lastSoundEnabled = firstBodySet;
							break;
						}
						if((keys & ~prevKeys & 0x80040) != 0)
						{
							firstBodySet = false;
							needsRedraw = true;
							if(setupStep == 2 && lastSoundEnabled != firstBodySet)
								initSelection();
							lastSoundEnabled = firstBodySet;
						}
						break;
					}
					case 3:
					{
						if(updateInput())
						{
							if(firstBodySet)
								firstSetName = getKeyText();
							else
								secondSetName = getKeyText();
							needsRedraw = true;
						}
						break;
					}
					case 4:
						needsRedraw = true;
						handleSelectionInput();
						break;
					case 5:
					{
						needsRedraw = true;
						handleColorKeys();
						break;
					}
					case 6:
					{
						if(keys == 0)
						{
							repeatPending = false;
							repeatDelay = 500;
							clearKeys();
						}
						else if((keys & ~prevKeys & 0x20004) != 0)
						{
							// statIndex stays within 0 to 3, one per row drawn in state 6.
							statIndex = Math.max(statIndex - 1, 0);
							repeatDelay = 500;
							needsRedraw = true;
						}
						else if((keys & ~prevKeys & 0x100100) != 0)
						{
							statIndex = Math.min(statIndex + 1, 3);
							repeatDelay = 500;
							needsRedraw = true;
						}
						adjustStat(524352, 1);
						adjustStat(262160, -1);
						// State 6 can be left only after freePoints reaches 0.
						if(freePoints == 0 && (keys & ~prevKeys & 0x208020) != 0)
						{
							setupStep = 7;
							needsRedraw = true;
							money = 150;
						}
						break;
					}
					case 7:
					{
						if((keys & ~prevKeys & 0x208020) != 0)
						{
							// Two pages, 0 and 1, are shown before confirming.
							if(pageIndex < 1)
							{
								pageIndex++;
								needsRedraw = true;
								break;
							}
							if(!customizeCharacter)
							{
								// Without customizeCharacter, the first four level counts start at 5 and
								// gold at 150.
								stats[0] = 5;
								stats[1] = 5;
								stats[2] = 5;
								stats[3] = 5;
								money = 150;
								setupStep++;
							}
							applyAppearance();
							pendingId = -1;
							resetScenes(30, true, args);
						}
						break;
					}
					default:
						break;
				}

				// This branch is taken when no forward step applies this frame. A forward step
				// comes from key 0x8000, from key 0x20 outside state 3, or from key 0x100000 in
				// state 3. Key 0x100100 steps forward from state 2, and from states 4 and 5 only
				// once the cursor is already on the last row (partRow 2 or colorRow 3) and
				// a move past it was tried. States 1 and below and states 6 and above never step
				// forward here.
				if((keys & ~prevKeys & 0x8000) == 0 && ((keys & ~prevKeys & 0x20) == 0 || setupStep == 3)
						&& (setupStep != 3 || (keys & ~prevKeys & 0x100000) == 0) && ((keys & ~prevKeys & 0x100100) == 0
						|| setupStep != 2 && (setupStep != 4 || partRow != 2 || !atEdge)
						&& (setupStep != 5 || colorRow != 3 || !atEdge)) || setupStep >= 6
						|| setupStep <= 1)
				{
					// going back a step
					if(((keys & ~prevKeys & 0x4000) != 0 || setupStep == 3 && (keys & ~prevKeys & 0x20000) != 0
							|| (keys & ~prevKeys & 0x20004) != 0 && (setupStep == 4 && partRow == 0 && atEdge
							|| setupStep == 5 && colorRow == 0 && atEdge))
							&& setupStep >= 2)
					{
						if(customizeCharacter)
						{
							needsRedraw = true;
							initialized = true;
							if(setupStep <= 2)
							{
								setupStep--;
								popScene(true);
							}
							else if(setupStep == 3)
							{
								setupStep--;
								setKeyText(firstBodySet ? firstSetName : secondSetName);
							}
							else if(setupStep == 4)
							{
								setupStep--;
							}
							else if(setupStep == 5)
							{
								setupStep--;
							}
							else if(setupStep == 6)
							{
								// State 6 falls back to state 5 with statIndex reset. If a later
								// page is showing, the page goes back one instead and the state
								// stays 6.
								setupStep--;
								setupStep = 5;
								statIndex = 0;
								if(pageIndex > 0)
								{
									pageIndex--;
									setupStep++;
								}
							}
							else if(pageIndex > 0)
							{
								pageIndex--;
								needsRedraw = true;
							}
							else
							{
								setupStep--;
								needsRedraw = true;
							}
						}
						else if(setupStep == 7)
						{
							if(pageIndex > 0)
							{
								pageIndex--;
								needsRedraw = true;
							}
							else if(!customizeCharacter)
								popScene(true);
						}
					}
				}
				else
				{
					// going forward a step
					needsRedraw = true;
					initialized = true;
					if(setupStep == 2 && lastSoundEnabled != firstBodySet)
						initSelection();
					lastSoundEnabled = firstBodySet;
					setupStep++;
					// Entering state 3 or 4 with an empty input resets the name of the current
					// selection to its default text.
					if(setupStep == 3 && inputBuffer.length() == 0
							|| setupStep == 4 && inputBuffer.length() == 0)
					{
						if(firstBodySet)
						{
							firstSetName = getString(3866624);
							setKeyText(firstSetName);
						}
						else
						{
							secondSetName = getString(3866625);
							setKeyText(secondSetName);
						}
					}
					else if(setupStep == 3)
					{
						setKeyText(firstBodySet ? firstSetName : secondSetName);
					}
				}
			}
		}
		else if(event == 4)
		{
			initialized = true;
		}
		else if(event == 1)
		{
			graphics.setClip(0, 0, 130, 130);
			switch(setupStep)
			{
				case 1:
					drawInfoBox((String) null, 0, 0, 130, 130);
					setItemLabels(fontWhite, 1, 0);
					drawLabelButton(getString(3342345), true, 85, 119, 38);
					break;
				case 6:
				{
					if(needsRedraw)
					{
						drawFramedBox(getString(3866628), 0, 0, 130, 130);
						fontDark.drawString(graphics, getString(3801119), 65, 25, 0, 1);
						graphics.setFont(boldFont);
						graphics.setColor(18568);
						graphics.drawString("" + freePoints, 65, 28, Graphics.TOP | Graphics.HCENTER);
						graphics.setFont(smallFont);
						for(int i = 0; i < 4; i++)
						{
							fontDark.drawString(graphics, statLabels[0 + i], 18, 60 + i * 15, 0, 0);
							statIcons.drawFrame(graphics, 8 + i, 62, 62 + i * 15, 0);
							drawScrollHandle(statIndex == i, 78, 51 + i * 15, 30);
							fontDark.drawString(graphics, "" + stats[i], 95, 59 + i * 15, 0, 1);
						}
						drawLabelButton(getString(3342345), freePoints == 0, 85, 119, 38);
						setItemLabels(fontWhite, 1, -1);
						needsRedraw = false;
					}
					break;
				}
				case 7:
				{
					if(needsRedraw)
					{
						if(backImage != null)
							graphics.drawImage(backImage, 0, 0, 0);
						drawFramedBox(getString(3866632), 0, 0, 130, 130);
						fontDark.drawWrapped(graphics, getString(3866633 + pageIndex),
								9, 20, 130 - 9 * 2, 130, 10, 0);
						drawLabelButton(getString(3342345), true, 85, 119, 38);
						setItemLabels(fontWhite, 1, -1);
						needsRedraw = false;
					}
					break;
				}
				default:
					break;
			}
			// All states below 6 share one panel. States 4 and 5 show the option rows instead of
			// the name fields.
			if(needsRedraw && setupStep < 6)
			{
				graphics.setColor(18568);
				graphics.fillRect(4, 4, 130 - 9, 130 - 15);
				if(setupStep != 5 && setupStep != 4)
				{
					fontWhite.drawString(graphics, getString(3866626), 122, 15, 0, 8);
					drawTextField(8, 20, 130 - 16, 20, setupStep == 2);
					drawRadioItem(getString(3866630), 14, 20 + 4, firstBodySet, setupStep == 2);
					drawRadioItem(getString(3866631), 73, 20 + 4, !firstBodySet, setupStep == 2);
					fontWhite.drawString(graphics, getString(3866629) + (capsLock ? " (#ABC)" : " (#abc)"), 122, 60, 0, 8);
					drawTextField(8, 62, 130 - 16, 20, setupStep == 3);
					drawProgressLabel(firstBodySet ? firstSetName : secondSetName,
							(setupStep == 3 && caretVisible) ? inputBuffer.length() : -1, 12, 66, 106);
				}
				else
				{
					fontWhite.drawString(graphics, getString(3866627), 122, 15, 0, 8);
					paintOptionRows(setupStep == 5, setupStep == 4);
				}
			}

			if(setupStep == 5 || setupStep == 4)
			{
				drawPreview();
			}

			// Cleared on every paint, whichever branch drew.
			needsRedraw = false;

			if(setupStep != 6)
				drawLabelButton(getString(3342345), true, 85, 119, 38);
		}
		else if(event == 2)
		{
			inGame = false;
			markResource(59);
			loadResources();
			lastSoundEnabled = true;
			firstBodySet = customizeCharacter;
			firstSetName = getString(3866624);
			secondSetName = getString(3866625);

			initKeyText();

			initSelection();

			statIcons = new Widget(696);
			freePoints = 20;
			lastItem = -1;
			setupStep = 0;
			timer = 500L;

			// All five level counts are cleared, including the fifth, which state 6 does not draw.
			for(byte i = 0; i < 5; i++)
				stats[i] = 0;
		}
		else if(event == 3)
		{
			releaseKeyText();
			statIcons.release();
			statIcons = null;
			reserve(59);
			loadResources();
		}
	}

	public void paintOptionRows(boolean colorsActive, boolean partsActive)
	{
		int colorTop = 53;
		int partTop = 58;
		if(inGame)
		{
			drawTextField(8, 43, 130 - 16, 73, colorsActive || partsActive);
			drawLabelButton(getString(3342345), colorsActive, 81, 103, 38);
			colorTop = 53;
			partTop = 58;
		}
		else
		{
			drawTextField(8, 43, 130 - 16, 63, colorsActive || partsActive);
		}

		int i = 0;
		int y = colorTop;
		// Four colour swatches are drawn 11 pixels apart, and the one at colorRow is
		// highlighted when active.
		while(i < 4)
		{
			graphics.setColor(previewColors[i]);
			graphics.fillRect(94, y + 1, 7, 7);
			graphics.setColor(10074060);
			graphics.drawRect(93, y, 8, 8);
			graphics.drawLine(85, y + 4, 48, y + 4);
			drawScrollHandle(colorsActive && i == colorRow, 84, y, 22);
			i++;
			y += 11;
		}

		int row = 0;
		int rowY = partTop;
		// Three part rows are drawn, and the one at partRow is highlighted when active.
		while(row < 3)
		{
			drawScrollHandle(partsActive && row == partRow, 25, rowY, 39);
			row++;
			rowY += 11;
		}
	}

	public static void initSelection()
	{
		partIndices = new int[3];
		partIndices[0] = firstBodySet ? 4 : 4;
		partIndices[1] = firstBodySet ? 4 : 4;
		partIndices[2] = firstBodySet ? 1 : 0;

		// Table 0 is used when firstBodySet is set and table 1 otherwise, the same choice made in
		// handleSelectionInput.
		int[][] partIds = appearancePartIds[firstBodySet ? 0 : 1];
		colorChoices = new byte[4];
		colorChoices[0] = 4;
		colorChoices[1] = 1;
		// colorChoices[1] is not passed to setup; it is used later by setPart.
		colorChoices[2] = (byte) (firstBodySet ? 7 : 1);
		colorChoices[3] = (byte) (firstBodySet ? 4 : 2);

		previewSprite = new Widget();
		previewSprite.init(16572,
				new int[] { partIds[0][partIndices[0]],
						partIds[1][partIndices[1]],
						partIds[2][partIndices[2]] },
				null,
				new byte[] { colorChoices[0], colorChoices[2], colorChoices[3] },
				0);

		refreshSelection();
	}

	public static void loadSelection()
	{
		firstBodySet = Actor.mapIndex == 0;
		if(firstBodySet)
		{
			firstSetName = Actor.mapName;
			secondSetName = getString(3866625);
		}
		else
		{
			secondSetName = Actor.mapName;
			firstSetName = getString(3866624);
		}

		// This reuses the current actor's widget instead of creating a new one as initSelection
		// does.
		previewSprite = Actor.actors[Actor.activeIndex].sprite;

		partIndices = new int[3];

		partIndices[0] = Actor.slots[0];
		partIndices[1] = Actor.slots[1];
		partIndices[2] = Actor.slots[2];

		colorChoices = new byte[4];
		colorChoices[0] = Actor.tags[0];
		colorChoices[1] = (byte) Actor.colorIndex;
		colorChoices[2] = Actor.tags[1];
		colorChoices[3] = Actor.tags[2];

		refreshSelection();
	}

	public static void refreshSelection()
	{
		previewSprite.x = 35 + 8;
		previewSprite.y = 90 + 3;
		previewSprite.setAnimation(7);
		previewColors = new int[4];

		updatePartColor(0);
		updatePartColor(1);
		updatePartColor(2);

		updateSkinColor();
	}

	public void handleSelectionInput()
	{
		// partIds holds the values available for the part row under the cursor.
		int[] partIds = appearancePartIds[firstBodySet ? 0 : 1][partRow];

		boolean changed = false;
		if((keys & ~prevKeys & 0x20004) != 0)
		{
			atEdge = false;
			// atEdge is set only when a move past the first or last row was tried. The options
			// handler uses it to step back or forward. partRow stays within 0 to 2.
			if(partRow == 0)
				atEdge = true;
			partRow = Math.max(partRow - 1, 0);
		}
		else if((keys & ~prevKeys & 0x100100) != 0)
		{
			atEdge = false;
			if(partRow == 2)
				atEdge = true;
			partRow = Math.min(++partRow, 2);
		}
		else if((keys & ~prevKeys & 0x40010) != 0)
		{
			partIndices[partRow]--;
			if(partIndices[partRow] < 0)
			{
				// wrap to the last entry, skipping repeated trailing values
				partIndices[partRow] = partIds.length - 1;
				// Backing up from the first entry wraps to the last, then walks back over any run
				// of equal trailing values so the run counts as one entry. With partIds = {3, 5, 9, 9,
				// 9}, the index goes to 4, then 3, then stops at 2.
				while(partIds[partIndices[partRow]] == partIds[partIndices[partRow] - 1])
					partIndices[partRow]--;
			}
			changed = true;
		}
		else if((keys & ~prevKeys & 0x80040) != 0)
		{
			partIndices[partRow]++;
			if(partIndices[partRow] >= partIds.length)
			{
				// Forward wrapping goes to 0 without the duplicate skipping used when going
				// backward.
				partIndices[partRow] = 0;
			}
			changed = true;
		}
		else if((keys & 0xc000) == 0)
		{
			// When nothing moved and no key in 0xc000 is held, the redraw requested by the options
			// update is cancelled.
			needsRedraw = false;
		}
		if(changed)
		{
			// Only the changed part and its slot colour are updated.
			previewSprite.setPart(partRow, partIds[partIndices[partRow]], colorChoices[1]);
			updatePartColor(partRow);
		}
	}

    public byte[][] dataBlocks;
    private static long lastTime;
    private static boolean started = false;
    public static boolean forceRedraw = false;
    public static final boolean[] screenFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, true, false, false, true, true};
    public static byte[] colorRowParts = {0, 0, 1, 2};
    public static String[] characterNames = new String[9];
    public static String[] stringTable;
    private static byte[] dataBuffer;
    private static int popupSelection;
    private static String[] options;
    private static int scrollValue;
    private static boolean keyHeld = false;
    public static byte[] activityUses;
    private static String pageText;
    private static String pageTitle;
    private static String helpText;
    private static int selectedSlot;
    private static short[] offsetHistory;
    private static short historyPos;
    private static int nextOffset;
    private static boolean popupVisible;
    private static boolean[] pendingSlots = new boolean[8];
    private static boolean headerDirty;
    private static int listPage;
    private static int listCount;
    private static boolean filtered;
    private static int listOffset;
    private static int initialCursor;
    private static String label;
    private static Widget extraSprite;
    private static int returnSlot;
    public static Font font = Font.getFont(0, 0, 8);
    private static int prevCursor = 0;
    private static byte[] affection = new byte[9];
    /**
     * These record arrays are parallel and indexed by record number, up to 30. cmdCount is how
     * many are in use.
     */

    // Moves between the appearance rows and cycles the colour of the current row.
    public boolean handleColorKeys() {
        int recolor = 0;
        boolean handled = false;
        // Masking with ~prevKeys keeps only keys that went down this frame, so holding a key moves
        // one row per press. The other key tests here use the same form unless they read keys
        // alone.
        if ((keys & ~prevKeys & 0x20004) != 0) {
            atEdge = false;
            if (colorRow == 0 || colorRow == 3) {
                atEdge = true;
            }
            colorRow = Math.max(colorRow - 1, 0);
        } else if ((keys & ~prevKeys & 0x100100) != 0) {
            atEdge = false;
            if (colorRow == 0 || colorRow == 3) {
                atEdge = true;
            }
            colorRow = Math.min(colorRow + 1, 3);
            handled = true;
        } else if ((keys & ~prevKeys & 0x40010) != 0) {
            // Colour choices wrap within 0 to 7 in both directions.
            if (--colorChoices[colorRow] < 0) {
                colorChoices[colorRow] = 7;
            }
            recolor = 1;
            handled = true;
        } else if ((keys & ~prevKeys & 0x80040) != 0) {
            if (++colorChoices[colorRow] >= 8) {
                colorChoices[colorRow] = 0;
            }
            recolor = 1;
            handled = true;
        } else if ((keys & 0xc000) == 0 && !keyHeld) {
            needsRedraw = false;
        }
        // Row 1 is the skin. Rows 0, 2 and 3 are parts 0, 1 and 2, so row 3 updates part 2.
        if (recolor != 0) {
            if (colorRow == 1) {
                previewSprite.setSkin(colorChoices[1]);
                updateSkinColor();
            } else {
                previewSprite.setPartColor(colorRowParts[colorRow], colorChoices[colorRow], colorChoices[1]);
                updatePartColor(colorRow < 1 ? colorRow : colorRow - 1);
            }
        }
        return handled;
    }

    public void applyAppearance() {
        // partIndices must hold valid indices into the chosen set for all three parts. firstBodySet
        // picks set 0; otherwise set 1 is used.
        Actor.slots = new byte[]{(byte) partIndices[0], (byte) partIndices[1], (byte) partIndices[2]};
        Actor.values = new int[]{appearancePartIds[firstBodySet ? 0 : 1][0][partIndices[0]],
                appearancePartIds[firstBodySet ? 0 : 1][1][partIndices[1]], appearancePartIds[firstBodySet ? 0 : 1][2][partIndices[2]]};
        Actor.hues = new int[]{colorTable[firstBodySet ? 0 : 1][0][partIndices[0]],
                colorTable[firstBodySet ? 0 : 1][1][partIndices[1]], colorTable[firstBodySet ? 0 : 1][2][partIndices[2]],
                4224336};
        // Choice 1 is left out here because it is stored on its own as skinIndex.
        Actor.tags = new byte[]{colorChoices[0], colorChoices[2], colorChoices[3]};
        Actor.colorIndex = colorChoices[1];
        Actor.colorSet = colorSets[Actor.colorIndex];
        Actor.mapIndex = firstBodySet ? 0 : 1;
        Actor.mapName = firstBodySet ? firstSetName : secondSetName;
    }

    public static void clearProgress() {
        // The bound 29 matches the array made in loadEntries, which must run first.
        for (int i = 0; i < 29; i++) {
            activityUses[i] = 0;
        }
    }

    public static void loadEntries() {
        activityUses = new byte[29];
        markResource(62);
        loadResources();
        byte[] data = getBytes(62);
        // Layout is one count byte, then 16 bytes per entry. Each entry has x and y as two-byte
        // values, then single bytes for width, height, kind and flags, then two start and two end
        // values of two bytes each. Three entries take 1 + 48 = 49 bytes.
        int pos = 0;
        byte count = (byte) readUnsignedByte(data, pos++);
        durations = new short[count];
        activityMoney = new short[count];
        stat1Steps = new byte[count];
        stat0Steps = new byte[count];
        stat3Steps = new byte[count];
        stat2Steps = new byte[count];
        activityPlayerPos = new short[count][2];
        datePartnerPos = new short[count][2];
        for (int entry = 0; entry < count; entry++) {
            durations[entry] = (short) readUnsignedShort(data, pos);
            pos += 2;
            activityMoney[entry] = (short) readUnsignedShort(data, pos);
            pos += 2;
            stat1Steps[entry] = (byte) readUnsignedByte(data, pos++);
            stat0Steps[entry] = (byte) readUnsignedByte(data, pos++);
            stat3Steps[entry] = (byte) readUnsignedByte(data, pos++);
            stat2Steps[entry] = (byte) readUnsignedByte(data, pos++);
            activityPlayerPos[entry][0] = (short) readUnsignedShort(data, pos);
            pos += 2;
            activityPlayerPos[entry][1] = (short) readUnsignedShort(data, pos);
            pos += 2;
            datePartnerPos[entry][0] = (short) readUnsignedShort(data, pos);
            pos += 2;
            datePartnerPos[entry][1] = (short) readUnsignedShort(data, pos);
            pos += 2;
        }
        reserve(62);
        loadResources();
    }

    public void drawPreview() {
        graphics.setColor(10074060);
        // With inGame set, both the backdrop and the sprite sit one pixel lower.
        if (inGame) {
            graphics.fillRect(37, 52, 18, 44);
            previewSprite.y = 95;
        } else {
            graphics.fillRect(37, 51, 18, 44);
            previewSprite.y = 94;
        }
        previewSprite.x = 43;
        previewSprite.draw(graphics);
    }

    // Reads the RGB colour of the chosen shade of a part from its palette.
    public static void updatePartColor(int part) {
        PartData data = PartData.load(appearancePartIds[firstBodySet ? 0 : 1][part][partIndices[part]]);
        data.unpack();
        int[] shadeIds = data.ids;
        // A part's colour row skips row 1, the skin: part 0 reads choice 0, and parts 1 and 2 read
        // choices 2 and 3. The shade is one below the choice, and choice 0 wraps to shade 7.
        int shade = colorChoices[part < 1 ? part : part + 1] - 1;
        if (shade < 0) {
            shade = 7;
        }
        PartData shadeData = PartData.load(shadeIds[shade]);
        shadeData.unpack();
        byte[] shadePalette = shadeData.palette;
        int colorIndex = 0;
        // A part number outside 0 to 2 leaves colorIndex at 0, the first palette entry.
        switch (part) {
            case 0:
                colorIndex = 13;
                break;
            case 1:
                colorIndex = 10;
                break;
            case 2:
                colorIndex = 13;
                break;
            default:
                break;
        }
        // Palettes hold three bytes per entry: red, green, blue. Entry 13 starts at byte 39.
        int offset = colorIndex * 3;
        int row = part < 1 ? part : part + 1;
        // Part 0 at shade 7 takes the fixed value 32767 instead of a palette colour.
        previewColors[row] = part == 0 && shade == 7 ? 32767
                : ((shadePalette[offset] & 0xff) << 16) + ((shadePalette[offset + 1] & 0xff) << 8) + (shadePalette[offset + 2] & 0xff);
    }

    public static void updateSkinColor() {
        byte[] palette = colorSets[colorChoices[1]];
        // Offset 3 is palette entry 1, the second RGB triple.
        int offset = 3;
        previewColors[1] = (palette[offset] & 0xff) << 16 | (palette[offset + 1] & 0xff) << 8 | palette[offset + 2] & 0xff;
    }

    // Moves points between the selected stat and the free pool, repeating while the key is held.
    public void adjustStat(int keyMask, int amount) {
        if ((keys & keyMask) != 0) {
            // A fresh press acts at once and restarts the 500 ms timer. While the key stays down,
            // the timer counts down by frameDelta; once it reaches zero, repeatPending lets each
            // later frame act as well.
            repeatDelay -= frameDelta;
            if (repeatDelay <= 0) {
                repeatPending = true;
            }
            if ((keys & ~prevKeys & keyMask) != 0) {}
            if ((keys & ~prevKeys & keyMask) != 0 || repeatPending) {
                // Points only move between the stat and the free pool, so their sum stays fixed.
                // An increase with too few free points instead empties the stat into the pool, and
                // a decrease below zero moves the whole pool into the stat. With stat 3, pool 0
                // and amount 1, the result is stat 0 and pool 3.
                if (stats[statIndex] + amount >= 0 && freePoints - amount >= 0) {
                    stats[statIndex] += amount;
                    freePoints -= amount;
                } else {
                    if (freePoints - amount < 0) {
                        freePoints = stats[statIndex];
                        stats[statIndex] = 0;
                    }
                    if (stats[statIndex] + amount < 0) {
                        stats[statIndex] = (short) freePoints;
                        freePoints = 0;
                    }
                }
                repeatDelay = 500;
                needsRedraw = true;
            }
        }
    }

    private void aboutScreen(int event, int stackIndex, int[] args) {
        if (event == 0) {
            scrollText();
            if ((keys & ~prevKeys & 0x4000) != 0) {
                popScene(true);
            }
            if (stackIndex == stackTop) {}
        } else if (event == 1) {
            drawText();
        } else if (event == 2) {
            markResource(54);
            loadResources();
            byte[][] lines = (byte[][]) getResource(54);
            StringBuffer buffer = new StringBuffer();
            for (int line = 0; line < lines.length; line++) {
                // Each stored line becomes one segment followed by '|'. The line equal to string
                // 3538951 gets the MIDlet-Version attribute from the application descriptor
                // appended.
                String text = new String(lines[line]);
                if (text.equals(getString(3538951))) {
                    text = new StringBuffer().append(text).append(" ").append(Midlet.instance.getAppProperty("MIDlet-Version"))
                            .toString();
                }
                buffer.append(text);
                buffer.append("|");
            }
            setText(getString(3997829), buffer.toString());
            reserve(54);
            loadResources();
        }
    }

    private boolean scrollText() {
        if ((keys & ~prevKeys & 0x20004) != 0) {
            if (historyPos - 1 >= 0) {
                textOffset = offsetHistory[--historyPos];
            }
            needsRedraw = true;
        } else if ((keys & ~prevKeys & 0x100100) != 0) {
            // nextOffset is -1 when the last draw reached the end of the text, so down does
            // nothing then.
            if (nextOffset != -1) {
                // offsetHistory keeps the start offset of each earlier page so the up key can step
                // back. With 20 slots, historyPos stays at 19 once the array is full, so later
                // pages overwrite the last slot and stepping back skips the pages in between.
                // setText must size the array to this cap.
                offsetHistory[historyPos++] = (short) textOffset;
                if (historyPos == 20) {
                    historyPos--;
                }
                textOffset = nextOffset;
            }
            needsRedraw = true;
        }
        return needsRedraw;
    }

    private void drawText() {
        // Text is repainted only when needsRedraw or a full redraw is forced. The arrows below are drawn
        // every frame.
        if (needsRedraw || forceRedraw) {
            // Screen 12 shows the text in the small font in a short box at y 90. Other screens use
            // the big font in the area under the title.
            if (screenStack[stackTop] != 12) {
                drawTitle(-1, getString(3997829));
                setItemLabels(fontWhite, 1, -1);
                nextOffset = fontDark.drawWrapped(graphics, pageText, textOffset, pageText.length(), 65, 31, 110, 72, 11, 1);
            } else {
                nextOffset = fontWhite.drawWrapped(graphics, pageText, textOffset, pageText.length(), 65, 90, 110, 30, 9, 1);
            }
            needsRedraw = false;
        }
        if (screenStack[stackTop] == 12) {
            if (nextOffset != -1) {
                iconSheet.drawFrame(this.graphics, 101, 60, 128, 0);
            }
            if (textOffset > 0) {
                iconSheet.drawFrame(this.graphics, 102, 70, 128, 0);
            }
        } else {
            drawArrows(textOffset != 0, nextOffset != -1);
        }
    }

    private void setText(String title, String text) {
        textOffset = 0;
        offsetHistory = new short[20];
        historyPos = 0;
        pageTitle = title;
        if (screenStack[stackTop] != 12) {
            pageText = new StringBuffer().append(text).append("                              ").toString();
        } else {
            pageText = text;
        }
        needsRedraw = true;
    }

    /**
     * Event 0 handles keys only when this screen is on top. Event 1 draws, 2 loads the help text,
     * 3 frees it, and 4 marks it for redraw.
     */
    private void helpScreen(int event, int stackIndex, int[] args) {
        if (event == 0) {
            if (stackIndex == stackTop) {
                if ((keys & ~prevKeys & 0x20004) != 0) {
                    if (historyPos - 1 >= 0) {
                        textOffset = offsetHistory[--historyPos];
                    }
                    needsRedraw = true;
                } else if ((keys & ~prevKeys & 0x100100) != 0) {
                    if (nextOffset != -1) {
                        offsetHistory[historyPos++] = (short) textOffset;
                        // This is the same paging history as scrollText, with 25 slots to match
                        // the array made on event 2.
                        if (historyPos == 25) {
                            historyPos--;
                        }
                        textOffset = nextOffset;
                    }
                    needsRedraw = true;
                }
                if ((keys & ~prevKeys & 0x4000) != 0) {
                    popScene(true);
                }
            }
        } else if (event == 4) {
            needsRedraw = true;
        } else if (event == 1) {
            if (needsRedraw) {
                drawTitle(-1, getString(3997828));
                nextOffset = fontDark.drawWrapped(graphics, helpText, textOffset, helpText.length(), 12, 32, 102, 77, 10, 0);
                if (nextOffset != -1) {
                    iconSheet.drawFrame(graphics, 101, 65, 116, 0);
                }
                if (textOffset != 0) {
                    iconSheet.drawFrame(graphics, 102, 65, 34, 0);
                }
                setItemLabels(fontWhite, 1, -1);
                needsRedraw = false;
            }
        } else if (event == 2) {
            markResource(56);
            loadResources();
            helpText = new StringBuffer().append(getString(3670016)).append(getString(3670017)).append(getString(3670018)).toString();
            reserve(56);
            loadResources();
            textOffset = 0;
            offsetHistory = new short[25];
            historyPos = 0;
            needsRedraw = true;
            // The arrow sprite is made once and kept. Event 3 leaves it in place for other
            // screens.
            if (iconSheet == null) {
                iconSheet = new Widget(968);
            }
        } else if (event == 3) {
            helpText = null;
            offsetHistory = null;
            needsRedraw = true;
        }
    }

    private void handleCharacterProfiles(int event, int stackIndex, int[] args) {
        if (event == 0) {
            // The screen below is updated first, so it keeps running under this one.
            dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
            if (stackIndex == stackTop && (keys & ~prevKeys) != 0) {
                if ((keys & ~prevKeys & 0x40010) != 0) {
                    // Left and right wrap over the eight slots and restart text paging for the new
                    // slot.
                    selectedSlot = selectedSlot - 1 < 0 ? 7 : selectedSlot - 1;
                    historyPos = 0;
                    textOffset = 0;
                    playSound(16, true);
                } else if ((keys & ~prevKeys & 0x80040) != 0) {
                    selectedSlot = selectedSlot + 1 < 8 ? selectedSlot + 1 : 0;
                    historyPos = 0;
                    textOffset = 0;
                    playSound(16, true);
                } else if ((keys & ~prevKeys & 0x20004) != 0) {
                    if (historyPos - 1 >= 0) {
                        textOffset = offsetHistory[--historyPos];
                    }
                } else if ((keys & ~prevKeys & 0x100100) != 0) {
                    if (nextOffset != -1) {
                        offsetHistory[historyPos++] = (short) textOffset;
                        // The cap of 10 matches the array allocated on event 2.
                        if (historyPos == 10) {
                            historyPos--;
                        }
                        textOffset = nextOffset;
                    }
                } else if ((keys & ~prevKeys & 0x208000) != 0 && unlockedSlots[selectedSlot] != 0) {
                    pushScene(37, new int[]{selectedSlot + 1});
                    playSound(15, true);
                    historyPos = 0;
                    textOffset = 0;
                } else if ((keys & ~prevKeys & 0x4000) != 0) {
                    // returnSlot counts from 1; 0 means there is no pending slot to clear.
                    if (returnSlot != 0) {
                        pendingSlots[returnSlot - 1] = false;
                        popScene(true);
                    } else {
                        popScene(true);
                    }
                }
                needsRedraw = true;
            }
        } else if (event == 1) {
            if (needsRedraw) {
                graphics.setClip(0, 0, 130, 130);
                drawTitle(-1, getString(3997843));
                // Eight cells sit 14 px apart from x 10. The last starts at 108 and its outline
                // ends at 122, inside the 130-px clip.
                int left = 10;
                int slot = 0;
                int x = left;
                while (slot < 8) {
                    if (unlockedSlots[slot] != 0) {
                        iconSheet.drawFrame(graphics, 88 + slot, x + 7, 37, 0);
                    } else {
                        graphics.setColor(3381708);
                        graphics.fillRect(x, 27, 15, 17);
                        fontDark.drawString(graphics, "?", x + 7, 39, 0, 1);
                    }
                    graphics.setColor(18568);
                    graphics.drawRect(x, 27, 14, 16);
                    slot++;
                    x += 14;
                }
                graphics.setColor(16359170);
                // Two rectangles one pixel apart give a two-pixel selection frame.
                graphics.drawRect(selectedSlot * 14 + left, 27, 14, 16);
                graphics.drawRect(selectedSlot * 14 + left - 1, 26, 16, 18);
                if (unlockedSlots[selectedSlot] != 0) {
                    graphics.setColor(4877733);
                    graphics.fillRect(10, 45, 112, 25);
                    // Slots 0 to 7 map to item and score entries 1 to 8.
                    fontWhite.drawString(graphics, characterNames[selectedSlot + 1], 12, 53, 0, 0);
                    drawScore(16, 56, selectedSlot + 1);
                    // Slot hints use consecutive string ids starting at 3407872.
                    String text = formatText(getString(3407872 + selectedSlot), 0, null, 0);
                    nextOffset = fontDark.drawWrapped(graphics, text, textOffset, text.length(), 10, 77, 110, 40, 10, 0);
                    if (nextOffset != -1) {
                        iconSheet.drawFrame(graphics, 101, 65, 120, 0);
                    }
                    if (textOffset != 0) {
                        iconSheet.drawFrame(graphics, 102, 65, 76, 0);
                    }
                }
                setItemLabels(fontWhite, 1, unlockedSlots[selectedSlot] != 0 ? 5 : -1);
                needsRedraw = false;
            }
            if (popupVisible) {
                String[] choices = {getString(3801105), getString(3801106)};
                drawDialog(new StringBuffer().append("  ").append(getString(3342374)).toString(), choices, popupSelection, -1, 65, -1, 0, false);
                setItemLabels(fontWhite, 1, 0);
            }
        } else if (event == 2) {
            needsRedraw = true;
            popupVisible = false;
            textOffset = 0;
            offsetHistory = new short[10];
            historyPos = 0;
            popupSelection = 1;
            markResource(52);
            loadResources();
        } else if (event == 3) {
            offsetHistory = null;
            reserve(52);
            loadResources();
        }
    }

    public void drawScore(int x, int y, int index) {
        graphics.setColor(16777215);
        // The bar and the label both use 125 as the maximum score.
        drawPercentBar(affection[index], 125, null, x, y);
        String text = formatText(tierTexts[countThresholds(index)], index, null, 0);
        fontWhite.drawString(graphics, new StringBuffer().append("").append(affection[index]).append("/").append(125).append(" ").toString(), 80,
                y - 3, 0, 4);
        int width = fontWhite.stringWidth(text);
        // The text is centred on the 130-px width, so text 50 px wide starts at x 40.
        fontWhite.drawString(graphics, text, (130 - width) / 2, y + 12, 0, 4);
    }

    // Paged list of records, five to a page.
    private void handleMessageList(int event, int stackIndex, int[] args) {
        if (event == 0) {
            if (stackIndex == stackTop) {
                if ((keys & ~prevKeys & 0x100100) != 0) {
                    // The cursor wraps at both ends of the list.
                    listCursor = listCursor + 1 < listCount ? listCursor + 1 : 0;
                    playSound(16, true);
                } else if ((keys & ~prevKeys & 0x20004) != 0) {
                    listCursor = listCursor - 1 < 0 ? listCount - 1 : listCursor - 1;
                    playSound(16, true);
                } else if ((keys & ~prevKeys & 0x4000) != 0) {
                    popScene(true);
                } else if ((keys & ~prevKeys & 0x208020) != 0 && listCount > 0) {
                    needsRedraw = true;
                    playSound(15, true);
                    pushScene(17, args);
                }
            }
        } else if (event == 4) {
            headerDirty = true;
            needsRedraw = true;
            lastCursor = listCursor - 5 * (listCount / 5);
        } else if (event == 1) {
            if (headerDirty) {
                drawRecordHeader();
                headerDirty = false;
            }
            if (stackIndex == stackTop) {
                int page = listCursor / 5;
                if (page != listPage || needsRedraw) {
                    drawRecordHeader();
                    listPage = page;
                    needsRedraw = true;
                }
                // A full redraw happens when the page changes or needsRedraw is set. Otherwise only the
                // selection frame is repainted.
                if (!needsRedraw && lastCursor >= 0 && lastCursor <= listCount) {
                    // Only the selection frame moved: redraw the old and new frames.
                    if (listCursor != lastCursor && cmdCount > 0) {
                        graphics.setColor(16777215);
                        // Row k of a page has its frame at y 28 + 17k, the same height the full
                        // draw uses.
                        graphics.drawRect(22, 28 + prevCursor % 5 * 17, 100, 11);
                        graphics.setColor(16359170);
                        graphics.drawRect(22, 28 + listCursor % 5 * 17, 100, 11);
                        prevCursor = listCursor;
                        lastCursor = listCursor;
                    }
                } else {
                    int x = 12;
                    int y = 42;
                    int fullPages = listCount / 5;
                    // pageCount rounds up, so 12 entries give 2 full pages plus 1.
                    int pageCount = fullPages + (fullPages * 5 < listCount ? 1 : 0);
                    int first = page * 5;
                    int end = Math.min(first + 5, listCount);
                    int row = first;
                    while (row < end) {
                        // Unfiltered rows run newest first: row 0 shows record cmdCount - 1.
                        int record = filtered ? activeEventIndex(row) : cmdCount - 1 - row;
                        // A record whose fourth info value is not -1 is loaded before it is drawn.
                        if (cmdInfo[record][3] != -1) {
                            markTaskDoneIfMet(record);
                        }
                        messageStatusIcons.drawFrame(graphics, cmdInfo[record][0], x - 4, y - 2, 0);
                        graphics.setColor(row == listCursor ? 16359170 : 16777215);
                        graphics.drawRect(22, y - 14, 100, 11);
                        fontDark.drawString(graphics,
                                new StringBuffer().append("\u00a4").append(characterNames[cmdData[record][1]]).append("\u00a4").toString(),
                                x + 11, y - 5, 0, 0);
                        fontDark.drawString(graphics, formatDayMonth(cmdTimes[record]), 61, y - 5, 0, 0);
                        if (pageCount > 1) {
                            iconSheet.drawFrame(graphics, 101, 95, 116, 0);
                            iconSheet.drawFrame(graphics, 102, 105, 116, 0);
                        }
                        row++;
                        y += 17;
                    }
                    if (pageCount > 0) {
                        fontDark.drawString(graphics,
                                new StringBuffer().append(getString(3342338)).append(" ").append(page + 1).append("/")
                                .append(pageCount).toString(), 65, 115, 0, 1);
                    } else if (listCount == 0) {
                        fontDark.drawString(graphics, getString(3342342), 65, 65, 0, 1);
                    }
                    setItemLabels(fontWhite, 1, 0);
                    needsRedraw = false;
                    prevCursor = listCursor;
                }
            }
        } else {
            if (event == 2) {
                filtered = args[0] != 0;
                listCount = filtered ? countActive() : cmdCount;
                listCursor = 0;
                lastCursor = -1;
                headerDirty = true;
                // The cursor starts on the unfiltered row of the first record whose first info
                // value is 0, or on row 0 if there is none.
                for (int record = 0; record < cmdCount; record++) {
                    if (cmdInfo[record][0] == 0) {
                        listCursor = cmdCount - 1 - record;
                        break;
                    }
                }
                initialCursor = listCursor;
                messageStatusIcons = new Widget(5243372);
                needsRedraw = true;
                return;
            }
            if (event == 3) {
                messageStatusIcons.release();
                messageStatusIcons = null;
            }
        }
    }

    private void drawRecordHeader() {
        drawTitle(-1, getString(3342339));
        drawDates();
    }

    private void drawDates() {
        fontWhite.drawString(graphics, formatDayMonth(0L), 90, 12, 0, 8);
        fontWhite.drawString(graphics, formatTime(0L), 120, 12, 0, 8);
    }


   public byte[][] resourceData;
   public static int sceneParam;
   private static boolean alertActive;
   public static long elapsedTime = 0L;
   public static final boolean[] sceneFlags = { false, true, true, true, true, true, false, false, true, false, false,
         false,
         true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
         false, false, false, false, false, true, false, false, true, true };
   public static byte[][] eventData;
   public static byte[][] menuData;
   private static String[] lines;
   private static boolean loaded = false;
   private static Widget taskStatusIcons;
    private static short activityCountdown;
   private static int cursorIndex;
   private static int itemCount;
   private static int openRecordIndex;
   private static String currentTitle;
   private static String currentPrice;
   private static boolean editingMode;
   private static int charCursor;
   private static int charCount;
   private static short[] nameBuffer;
   private static short nameLength;
   private static int pageStart;
   private static int pendingCount;
   private static int savedOption = 0;
   private static boolean redrawOptions;
   private static boolean labelsChanged = false;
   public Widget targetPointer;
   private static Widget iconSheet;
   private static Widget disabledIconSheet;
   private static boolean worldLoaded;
   private static boolean modalActive;

	private static boolean statsScreenPending;
	private static boolean morningReturnPending;
   private static boolean moneyFlashing;
   private static Widget unreadIndicator;
   private static int actionDelay;
   private static int actionTimeout;
   public static int statusBoxTimer;
   private static boolean statusBoxVisible;
   private static boolean flashVisible;
   public static boolean newGameFirstLoad;
   public static boolean cheatMode;
   private static boolean busy = false;
   public static boolean forceTick;
   public int gameMinutes;
    public static int clipX;
   public int backClipY;
   public int backClipWidth;
   public int tickAccumulator;
   public static int nextLevel;
   public static int levelLoadStep;
   public static int loadPhase;
   public static int spawnRow;
   public static int spawnCol;
   private static boolean levelFlag;
   private static Stack sceneHistory = new Stack<>();
   private static boolean firstFrame = true;
   private static int lastOptionSaved = 0;
   private static char lastChar;
   private static boolean headerDrawn;
   private static boolean blocked = false;
   private static boolean morningReturn;
   private static int pendingAction;
   private static int lastTile;
   public static int baseX;
   public static int baseY;
   public static int currentLevel;
   private static int highlightedRow = 0;
   /**
    * Parallel arrays for up to 30 entries, of which only the first cmdCount are used. In cmdInfo,
    * slot 0 is a status and slot 2 holds the chosen letter, -1 until one is picked.
    */
   public static short[][] cmdData = new short[30][];
   public static short[][] cmdInfo = new short[30][4];
   public static long[] cmdTimes = new long[30];
   public static int cmdCount;

   // mode 0: input, 1: paint, 2: enter, 3: leave
   private void handleTaskList(int event, int stackIndex, int[] args) {
      if (event == 0) {
         if (stackIndex == stackTop) {
            // keys & ~prevKeys keeps only keys pressed this frame, so holding a key moves the
            // cursor once.
            if ((keys & ~prevKeys & 1048832) != 0) {
               cursorIndex = cursorIndex + 1 < itemCount ? cursorIndex + 1 : 0;
               playSound(16, true);
            } else if ((keys & ~prevKeys & 131076) != 0) {
               cursorIndex = cursorIndex - 1 < 0 ? itemCount - 1 : cursorIndex - 1;
               playSound(16, true);
            } else if ((keys & ~prevKeys & 16384) != 0) {
               popScene(true);
            }
         }
         return;
      }
      if (event == 1) {
         if (stackIndex == stackTop) {
            // Pages hold one entry each, so the page number equals the cursor and the page count
            // equals itemCount; 5 entries give pages 1/5 to 5/5.
            int currentPage = cursorIndex / 1;
            if (currentPage != lastCursor) {
               drawTaskListHeader();
               lastCursor = currentPage;
               needsRedraw = true;
            }
            if (needsRedraw) {
               drawTaskListHeader();
               int left = 9;
               int rowY = 27;
               int fullPages = itemCount / 1;
               int totalPages = fullPages + (fullPages * 1 < itemCount ? 1 : 0);
               int firstEntry = currentPage * 1;
               int endEntry = Math.min(firstEntry + 1, itemCount);
               for (int j = firstEntry; j < endEntry; ++j) {
                  int record = activeEventIndex(j);
                  if (cmdInfo[record][3] != -1) {
                     markTaskDoneIfMet(record);
                  }
                  graphics.setColor(3368601);
                  graphics.drawRect(left, rowY + 4, 10, 9);
                  if (cmdInfo[record][0] == 2) {
                     taskStatusIcons.drawFrame(graphics, 3, 5, rowY + 14, 0);
                  }
                  graphics.setColor(j == cursorIndex ? 16359170 : 16777215);
                  graphics.drawRect(left + 14, rowY, 99, 59);
                  String markerText = getString(3342347);
                  String entryText = formatText(getStringResource(cmdData[record][0]), cmdData[record][1], cmdData[record], 2);
                  int textStart = entryText.indexOf(markerText);
                  // Text up to the marker string, plus one more character, is skipped. If the
                  // marker is missing, nothing is drawn for that entry.
                  if (textStart != -1) {
                     textStart += markerText.length() + 1;
                     fontDark.drawWrapped(graphics, entryText, textStart, entryText.length(), left + 18, rowY, 93, 60, 9, 0);
                  }
                  // The page arrows appear only when there is more than one page.
                  if (totalPages > 1) {
                     iconSheet.drawFrame(graphics, 101, 95, 119, 0);
                     iconSheet.drawFrame(graphics, 102, 105, 119, 0);
                  }
                  rowY += 60;
               }
               if (totalPages > 0) {
                  fontWhite.drawString(graphics, " " + (currentPage + 1) + "/" + totalPages, 120, 128, 0, 8);
               } else if (itemCount == 0) {
                  fontDark.drawString(graphics, getString(3342343), 65, 65, 0, 1);
               }
               setItemLabels(fontWhite, 1, -1);
               needsRedraw = false;
               highlightedRow = cursorIndex;
            } else if (cursorIndex != drawnMenuCursor && itemCount > 0) {
               graphics.setColor(16777215);
               graphics.drawRect(23, 27 + highlightedRow % 1 * 60, 99, 59);
               graphics.setColor(16359170);
               graphics.drawRect(23, 27 + cursorIndex % 1 * 60, 99, 59);
               highlightedRow = cursorIndex;
               drawnMenuCursor = cursorIndex;
            }
         }
         return;
      }
      if (event == 2) {
         itemCount = countActive();
         cursorIndex = 0;
         drawnMenuCursor = -1;
         for (int record = 0, position = itemCount - 1; record < cmdCount; ++record) {
            // List positions count the task entries from the end, so the cursor starts on the
            // first task with status 0 in that reversed order.
            if (cmdInfo[record][3] != -1) {
               if (cmdInfo[record][0] == 0) {
                  cursorIndex = position;
                  break;
               }
               position--;
            }
         }
         taskStatusIcons = new Widget(5243372);
         needsRedraw = true;
         return;
      }
      if (event == 3) {
         // The cursor is restored from lastOptionSaved for the scene that lies beneath.
         taskStatusIcons.release();
         taskStatusIcons = null;
         cursor = lastOptionSaved;
         needsRedraw = true;
      }
   }

   private void drawTaskListHeader() {
      drawTitle(-1, getString(3342340));
      drawDates();
   }

   private void handleDetailScreen(int event, int stackIndex, int[] args) {
      if (event == 0) {
         // Input is first passed to the scene directly beneath, so that scene keeps running while
         // this detail view covers it.
         dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
         if (stackIndex == stackTop) {
            if ((keys & ~prevKeys & 131076) != 0) {
               if (nameLength - 1 >= 0) {
                  // nameBuffer holds the start offsets of earlier pages; going back pops the most
                  // recent one.
                  pageStart = nameBuffer[--nameLength];
               }
               needsRedraw = true;
            } else if ((keys & ~prevKeys & 1048832) != 0) {
               if (pendingCount != -1) {
                  // Saves the current page start so the back key can return to it. At 10 entries
                  // the count is pulled back, so the last slot is overwritten and the index never
                  // passes the array size of 10.
                  nameBuffer[nameLength++] = (short) pageStart;
                  if (nameLength == 10) {
                     --nameLength;
                  }
                  // pendingCount is the offset where the last paint stopped wrapping text, or -1
                  // when the rest fitted. The next page starts there.
                  pageStart = pendingCount;
               }
               needsRedraw = true;
            } else if (editingMode) {
               // A letter can only be picked on the last page, when all the text has been shown.
               if (pendingCount == -1) {
                  if ((keys & ~prevKeys & 2129952) != 0) {
                     // Stores the chosen letter index, which keeps editing mode off when this
                     // entry is opened again. The three pops leave this screen and the two scenes
                     // beneath it.
                     cmdInfo[openRecordIndex][2] = (short) (charCursor + 0);
                     editingMode = false;
                     popScene(true);
                     popScene(true);
                     popScene(true);
                  } else if ((keys & ~prevKeys & 262160) != 0 && charCursor > 0) {
                     if (--charCursor < 0) {
                        charCursor = charCount - 1;
                     }
                     needsRedraw = true;
                  } else if ((keys & ~prevKeys & 524352) != 0 && charCursor < charCount - 1) {
                     if (++charCursor >= charCount) {
                        charCursor = 0;
                     }
                     needsRedraw = true;
                  }
               }
            } else if ((keys & ~prevKeys & 2129952) != 0) {
               lastTile = -1;
               popScene(true);
               popScene(true);
               popScene(true);
            } else if ((keys & ~prevKeys & 16384) != 0) {
               popScene(true);
            }
         }
      } else if (event == 1) {
         if (needsRedraw) {
            drawRecordHeader();
            graphics.setClip(0, 0, 130, 130);
            iconSheet.drawFrame(graphics, 88 + cmdData[openRecordIndex][1] - 1, 16, 36, 0);
            fontDark.drawString(graphics, currentTitle, 10, 50, 12, 0);
            fontDark.drawString(graphics, currentPrice, 121, 50, 0, 8);
            graphics.setColor(16777215);
            graphics.drawLine(10, 55, 120, 55);
            pendingCount = fontDark.drawWrapped(graphics, currentDescription, pageStart,
                  currentDescription.length(), 10, 57, 110, 55, 11, 0);
            if (pendingCount != -1) {
               iconSheet.drawFrame(graphics, 101, 65, 118, 0);
            }
            if (pageStart != 0) {
               iconSheet.drawFrame(graphics, 102, 65, 58, 0);
            }
            if (editingMode && pendingCount == -1) {
               // Each choice needs 13 px, centred on x = 65; 3 choices give a 39 px box from x =
               // 46. The letters are drawn 11 px apart as 'A', 'B', 'C', and so on.
               int boxWidth = charCount * 13;
               graphics.setColor(3368601);
               graphics.drawRect(65 - boxWidth / 2, 108, boxWidth, 10);
               graphics.setColor(16359170);
               int letterIndex = 0;
               for (int letterX = 65 - boxWidth / 2 + 9; letterIndex < charCount; letterX += 11) {
                  fontDark.drawString(graphics, "" + (char) (65 + letterIndex), letterX, 117, 0, 1);
                  if (letterIndex == charCursor) {
                     graphics.drawRect(letterX - 5, 109, 8, 8);
                  }
                  ++letterIndex;
               }
               iconSheet.drawFrame(graphics, 103, 65 - boxWidth / 2 - 11, 119, 0);
               iconSheet.drawFrame(graphics, 104, 65 + boxWidth / 2 + 2, 119, 0);
            }
            if (editingMode) {
               setItemLabels(fontWhite, -1, 3);
            } else {
               setItemLabels(fontWhite, 1, 2);
            }
            needsRedraw = false;
         }
      } else if (event == 2) {
         if (filtered) {
            openRecordIndex = activeEventIndex(listCursor);
         } else {
            // With filtered off, the list index maps to the entry counted from the end, the
            // same mapping the list uses on enter.
            openRecordIndex = cmdCount - 1 - listCursor;
         }
         currentDescription = formatText(getStringResource(cmdData[openRecordIndex][0]), cmdData[openRecordIndex][1],
               cmdData[openRecordIndex], 2);
         currentTitle = "\u00a4" + characterNames[cmdData[openRecordIndex][1]] + "\u00a4";
         currentPrice = formatDayMonth(cmdTimes[openRecordIndex]);
         // Status 0 becomes 1 on first opening; other status values are kept.
         if (cmdInfo[openRecordIndex][0] == 0) {
            cmdInfo[openRecordIndex][0] = 1;
         }
         needsRedraw = true;
         pageStart = 0;
         nameBuffer = new short[10];
         nameLength = 0;
         editingMode = false;
         // Letter choice is offered only while an entry has a question (slot 1) and no stored
         // answer (slot 2 is -1). There is one choice for each backslash (char 92) in the text.
         if (cmdInfo[openRecordIndex][1] != -1 && cmdInfo[openRecordIndex][2] == -1) {
            editingMode = true;
            charCursor = 0;
            charCount = countChar(currentDescription, 92);
         }
      } else if (event == 3) {
         currentPrice = null;
         currentTitle = null;
         currentDescription = null;
         // nameBuffer is recreated on every enter, so page history does not carry over between
         // entries.
         nameBuffer = null;
      }
   }

   private void handleOptionsMenu(int event, int stackIndex, int[] args) {
      if (event == 0) {
         if (stackIndex == stackTop) {
            int changed = 0;
            // Going back pops this scene, but the switch below still handles the cursor in the
            // same frame.
            if (pollMenuSelection(menuItems.length) == -1) {
               popScene(true);
            }
            switch (cursor) {
               case 0:
                  if ((keys & ~prevKeys & 2916464) != 0) {
                     // Both flags are flipped together, so the single menu entry controls both.
                     soundEnabled = !soundEnabled;
                     locationMusic = !locationMusic;
                     menuItems[0] = getToggleLabel();
                     // redrawOptions asks for a partial repaint of the options; labelsChanged makes
                     // leaving the menu save them.
                     redrawOptions = true;
                     labelsChanged = true;
                  }
                  break;
               case 1:
                  if ((keys & ~prevKeys & 524352) != 0) {
                     if (++difficulty >= 7) {
                        difficulty = (byte) 1;
                     }
                     changed = 1;
                  } else if ((keys & ~prevKeys & 2392112) != 0) {
                     if (--difficulty < 1) {
                        difficulty = (byte) 6;
                     }
                     changed = 1;
                  }
                  if (changed != 0) {
                     menuItems[1] = menuItemLabels[14] + " X " + difficulty;
                     redrawOptions = true;
                     labelsChanged = true;
                  }
                  break;
               case 2:
                  if ((keys & ~prevKeys & 2129952) != 0) {
                     pushScene(37, new int[] { 0 });
                  }
                  break;
               case 3:
                  if ((keys & ~prevKeys & 2129952) != 0) {
                     pushScene(18, args);
                  }
                  break;
               default:
                  break;
            }
         }
      } else {
         // Mode 4 forces a full repaint on the next paint.
         if (event == 4) {
            needsRedraw = true;
            drawnMenuCursor = -1;
            return;
         }
         if (event == 1) {
            // When scene 1 lies beneath, the menu paints over backImage in a smaller box.
            // Otherwise it clears and fills the whole 130x130 screen.
            if (screenStack[stackTop - 1] == 1) {
               if (needsRedraw) {
                  graphics.drawImage(backImage, 0, 0, 0);
                  drawDialog(titleText, menuItems, cursor, -1, 40, -1, 0, true);
                  setItemLabels(fontWhite, 1, 0);
                  needsRedraw = false;
               } else if (menuItems != null && (cursor != drawnMenuCursor || redrawOptions)) {
                  graphics.setColor(16777215);
                  graphics.fillRect(11, 54, 109, 22);
                  showMenuOptions(menuItems, cursor, true, true);
                  drawnMenuCursor = cursor;
                  redrawOptions = false;
               }
            } else if (needsRedraw) {
               graphics.setClip(0, 0, 130, 130);
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 130, 130);
               int optionsGap = 20;
               drawDialog(titleText, menuItems, cursor, 0, 0, 130, optionsGap, true);
               setItemLabels(fontWhite, 1, 0);
               needsRedraw = false;
               graphics.setClip(6, 35, 117, 65);
            } else if (menuItems != null && (cursor != drawnMenuCursor || redrawOptions)) {
               graphics.setColor(16777215);
               graphics.fillRect(6, 34, 117, 65);
               showMenuOptions(menuItems, cursor, true, true);
               drawnMenuCursor = cursor;
               redrawOptions = false;
            }
         } else if (event == 2) {
            titleText = menuItemLabels[3];
            if (inGame) {
               menuItems = new String[] { getToggleLabel(), menuItemLabels[14] + " X " + difficulty, getString(3342376),
                     menuItemLabels[16] };
            } else {
               menuItems = new String[] { getToggleLabel(), menuItemLabels[14] + " X " + difficulty, menuItemLabels[16] };
            }
            // Opened above scene 1, the menu drops its last entry.
            if (screenStack[stackTop - 1] == 1) {
               int dropCount = 1;
               String[] trimmed = new String[menuItems.length - dropCount];
               System.arraycopy(menuItems, 0, trimmed, 0, menuItems.length - dropCount);
               menuItems = trimmed;
            }
            // The cursor comes back to the option that was selected when the menu was last closed,
            // or to the first one when this menu is too short for it.
            cursor = savedOption < menuItems.length ? savedOption : 0;
            drawnMenuCursor = -1;
            redrawOptions = false;
            needsRedraw = true;
         } else if (event == 3) {
            if (labelsChanged) {
               saveOptions();
               labelsChanged = false;
            }
            savedOption = cursor;
         }
      }
   }

   private void handleDayScene(int eventType, int stackIndex, int[] args) {
      if (eventType == 0) {
         // An alert is handled only once. Scene 13 opens only if the current scene allows it
         // (sceneAllowsGameMenu is indexed by scene id) and menuAllowed is set.
         if (alertActive) {
            alertActive = false;
            if (sceneAllowsGameMenu[currentScene] && menuAllowed) {
               pushScene(13, args);
               return;
            }
         }
         // While an event animation runs, neither the game clock nor the flash advances.
         if (!modalActive) {
            tickAccumulator -= frameDelta;
            if (moneyFlashing) {
               // Toggles the flash every 50 ms until actionTimeout runs out, then leaves it
               // visible.
               if (actionDelay <= 0) {
                  flashVisible = !flashVisible;
                  actionDelay = 50;
               } else {
                  actionDelay -= frameDelta;
               }
               actionTimeout -= frameDelta;
               if (actionTimeout <= 0) {
                  moneyFlashing = false;
                  flashVisible = true;
               }
            }
            if (tickAccumulator < 0 || forceTick) {
               // Difficulty stays within 1..6 in the options menu, so the interval ranges from
               // 3000 ms down to 500 ms; difficulty 2 gives 1500 ms.
               tickAccumulator = 3000 / difficulty;
               setGameTime(0, 0, 1);
               // time of day in minutes
               gameMinutes = getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
               if (gameMinutes >= 120 && gameMinutes < 720) {
                  Actor.morning = true;
                  if (Actor.actors[Actor.activeIndex].state == null) {
                     Actor.actors[Actor.activeIndex].create(4);
                  }
                  if (Actor.actors[Actor.activeIndex].state.mode != 0) {
                     Actor.actors[Actor.activeIndex].state.setMode(0);
                  }
               }
               // hasSave is cleared, so this event starts at most once.
               if (gameMinutes >= 240 && gameMinutes < 720 && hasSave) {
                  setLevel(0, stats[0] - 1);
                  hasSave = false;
                  statusBoxVisible = true;
                  modalActive = true;
                  markActors(true);
                  Actor.dirty = true;
                  statusBoxTimer = 2000;
               }
               // A one-shot intro. It waits until no other event is active.
               if (gameMinutes >= 360 && gameMinutes < 720 && morningReturnPending && !statusBoxVisible) {
                  morningReturnPending = false;
                  Actor.morning = false;
                  resetAll();
                  nextLevel = 0;
                  replaceScene(9, true, args);
                  morningReturn = true;
               }
               if (gameMinutes >= 1200 && gameMinutes < 1380 && cheatMode) {
                  Actor.evening = true;
                  if (Actor.actors[Actor.activeIndex].state == null) {
                     Actor.actors[Actor.activeIndex].create(4);
                  }
                  if (Actor.actors[Actor.activeIndex].state.mode != 1) {
                     Actor.actors[Actor.activeIndex].state.setMode(1);
                  }
               } else if (gameMinutes < 1380 && gameMinutes > 120 || !cheatMode) {
                  if (!statusBoxVisible) {
                     Actor.evening = false;
                  }
               } else {
                  setLevel(1, stats[1] - 2);
                  cheatMode = false;
                  statusBoxVisible = true;
                  modalActive = true;
                  markActors(true);
                  Actor.dirty = true;
                  statusBoxTimer = 2000;
               }
               // This runs after the morning and evening checks, so mode 2 overrides any mode 0 or
               // 1 set earlier in the same tick.
               if (Actor.showing) {
                  if (Actor.actors[Actor.activeIndex].state == null) {
                     Actor.actors[Actor.activeIndex].create(4);
                  }
                  if (Actor.actors[Actor.activeIndex].state.mode != 2) {
                     Actor.actors[Actor.activeIndex].state.setMode(2);
                  }
               }
            }
            // forceTick only forces a single tick.
            forceTick = false;
         }
         // Whenever this scene is uncovered at the top of the stack, scene 9 is pushed over it
         // again.
         if (stackIndex == stackTop) {
            pushScene(9, args);
         }
      } else if (eventType == 1) {
         if (backImage != null) {
            graphics.setClip(clipX, backClipY, backClipWidth, clipH);
            graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
      } else if (eventType == 2) {
         disabledIconSheet = new Widget(968, null, null, new byte[] { 1, 0 });
         worldLoaded = true;
         morningReturnPending = true;
         unreadIndicator = new Widget(16236);
         targetPointer = new Widget(3464);
         releaseArchiveData();
         markResource(58);
         loadResources();
         unreadIndicator.rows = 8;
         unreadIndicator.height = 130;
         unreadIndicator.setMode(0);
         targetPointer.setMode(1);
         clipX = 0;
         backClipY = 0;
         backClipWidth = 130;
         clipH = 130;
         moneyFlashing = false;
         busy = false;
      } else if (eventType == 3) {
         releaseTiles();
         iconSheet.release();
         iconSheet = null;
         disabledIconSheet.release();
         disabledIconSheet = null;
         reserve(58);
         loadResources();
      }
   }

   private void handleLocationLoading(int event, int stackIndex, int[] args) {
      if (event == 0) {
         // The timer counts down even while another scene covers this one.
         timer -= frameDelta;
         if (stackIndex == stackTop) {
            // Loading is spread over frames. Phase 0 waits one frame, phase 1 creates the 130x130
            // back buffer once and reuses it later, and phase 2 runs one stage per frame until
            // isStageDone reports completion.
            switch (loadPhase) {
               case 0:
                  ++loadPhase;
                  break;
               case 1:
                  if (backImage == null) {
                     backImage = Image.createImage(130, 130);
                  }
                  backGraphics = backImage.getGraphics();
                  ++loadPhase;
                  break;
               case 2:
                  // An exception leaves loadPhase unchanged, so the stage step is tried again on
                  // the next frame with levelLoadStep already advanced.
                  try {
                     if (loadLevelChunk(nextLevel, levelLoadStep++))
                        ++loadPhase;
                  } catch (Exception e) {
                     e.printStackTrace();
                     System.out.println("error description:" + e);
                     System.out.println("ba p-a matii 1!");
                  }
                  break;
               default:
                  break;
            }
            if (loadPhase == 3) {
               popScene(true);
            }
         }
         return;
      }
      if (event == 1) {
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 130, 130);
         // The message shows only while morningReturn holds and the timer from entering (2000 ms) has
         // not run out; otherwise a progress bar is drawn.
         if (morningReturn && timer > 0L) {
            if (morningReturn) {
               String loadingText = getString(newGameFirstLoad ? 3342370 : 3342372);
               fontWhite.drawString(graphics, loadingText, 65, 65, 0, 1);
               Actor.actors[Actor.activeIndex].sprite.play(1, true);
            }
         } else {
            graphics.setColor(4812199);
            // Total steps for the bar: three more than the panel count, or 25 when there are no
            // panels.
            int totalSteps = panels != null ? panels.length + 3 : 25;
            drawPercentBar(levelLoadStep, totalSteps, getString(3342373), 15, 80);
         }
         return;
      }
      if (event == 2) {
         menuAllowed = false;
         firstFrame = true;
         releaseTiles();
         // Clears mask bit 256 on every actor except the active one.
         for (int actorIndex = 0; actorIndex < Actor.actors.length; ++actorIndex) {
            if (actorIndex != Actor.activeIndex) {
               Actor.actors[actorIndex].setFlag(256, false);
            }
         }
         if (currentLevel == 4) {
            Actor.showing = false;
            if (Actor.actors[Actor.activeIndex].state != null) {
               Actor.actors[Actor.activeIndex].state.setMode(3);
            }
         }
         releaseArchiveData();
         loadPhase = 0;
         levelLoadStep = 0;
         blocked = false;
         statusBoxVisible = false;
         if (morningReturn) {
            timer = 2000L;
         }
         RecordStore.listRecordStores();
         return;
      }
      if (event == 3) {
         locationLoaded = true;
         pendingAction = -1;
         // Each spawnRow step moves the active actor 8 px left and 4 px down, and each spawnCol step
         // moves it 8 px right and 4 px down; hp 1 and mp 2 give baseX + 8, baseY + 12.
         Actor.actors[Actor.activeIndex].posX = baseX - (spawnRow << 3) + (spawnCol << 3);
         Actor.actors[Actor.activeIndex].posY = baseY + (spawnRow << 2) + (spawnCol << 2);
         releaseArchiveData();
         menuAllowed = true;
         return;
      }
   }
    private Player player = null;
    private static long lastTick;
    private static int[] auxValues = new int[5];
    public static byte[] requiredStatByStage = {0, 30, 65, 125};
  public static short[][][] meetingRoundIds = {
      { { 0, 7, 1 }, { 6, 3, 2 }, { 1, 4, 7 }, { 3, 6, 5 } },
      { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 4, 0, 7 } },
      { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 2, 0, 7 } } };
    public static String[] nameTable;
    private static byte[] flagBytes;
    public static byte[] stageBytes;
    private static byte[] extraBytes;
    private static Widget overlay;
    private static Image image;
    private static byte[] tileBytes;
    private static String charSetLower;
    private static String charSetUpper;
    private static int[] offsets;
    public static short[] durations;
    public static byte[] stat1Steps;
    public static byte[] stat0Steps;
    public static byte[] stat2Steps;
    public static byte daysLeft;
	private static short score;
    public static boolean enabled;
    public static boolean newDay;
    private static int speedLevel = 2;
    private static boolean failed;
    private static boolean isRunning;
    private static boolean cooldownFlag;
    private static boolean editingColors;
    private static boolean eventStarted;
    private static boolean isAnimatingStage;
    private static boolean pauseFlag;
    private static boolean isWaiting;
    private static boolean hasPending;
    private static boolean isBlank;
    private static boolean isNewGame;
    private static boolean frozen;
    public static byte currentActivity;
    private static byte barFill;
    private static byte appliedDelta;
    private static short actionTimer;
    private static short barSlideTimer;
    private static short frameTimer;
    private static short bonusStatIndex;
    private static short statLineOffset;
    private static short[] savedStats;
    private static short[] statDeltas;
    private static int minuteOfDay;
    private static int highlightedStat = -1;
    private static Widget activityPanel;
    private static long deadlineTime;
    private static String activityMessage;
    private static Widget partnerLayer;
    private static byte[] expectedInputs;
    private static boolean isFull;
    public static boolean isPaused;
    public static boolean gainsEnabled;
    public static boolean chargeStageTime;
    public static short gain;
    private static Actor activeActor;
    private static boolean soundPlayed;
    private static Stack menuStack = new Stack<>();
    private static int talkPartner;
    private static byte[][] actionUseCounts = new byte[9][38];
    private static int scrollPos;
    public static boolean cityMapPending;

    public static boolean onDate;
    public static boolean isGameEnd;
    public static byte[] currentTarget;
    public static boolean hasConfig;
    public static long clock;
    private static byte[] introduced = new byte[9];
    public static byte partnerId;


    // event: 0 = update, 1 = paint, 2 = enter, 3 = leave
    private void handleActivityScene(int event, int stackIndex, int[] args) {

        // Scene ids are 1-based; screenStack has 8 entries, so stackIndex must be 1..8. Every scene
        // on the stack is dispatched, but only the top one reaches the stage logic below.
        if (event == 0) {
            dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
            markActors(true);

            // The clock advances only while the stage is running, not cooling down, paused or
            // frozen, and the deadline has not been reached. Stages 6, 12, 18, 20 and 25 run at
            // half rate.
            if (!exitRequested && isRunning && !cooldownFlag && !isPaused && !frozen && clock < deadlineTime) {
                switch (currentActivity) {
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
                advanceClock(0, 0, speedLevel * (durations[currentActivity] / 70), speedLevel * (durations[currentActivity] % 70 * 60) / 70);
            }

            // Lower scenes only keep their clock and actors updated; input and stage handling
            // belong to the top scene.
            if (stackIndex != stackTop) {
                return;
            }

            if (exitRequested) {
                // Exit order matters. A frozen stage is finished first. While failed is set the
                // scene stays on the stack, so the paint path can show and then retract the
                // message bar. Once that clears failed, a later update pops the scene.
                if (frozen) {
                    finishMove();
                    activityMessage = "";
                    frozen = false;
                } else if (failed) {
                    return;
                } else if (findMessage(0) != -1) {
                    talkPartner = 0;
                    pushScene(12, args);
                } else {
                    popScene(true);
                }

                return;
            }

            modalActive = true;

            // canStart runs once per entry, because notified is reset on enter.
            if (!notified) {
                isRunning = canStart();
                notified = true;
            }

            if (!isRunning || cooldownFlag) {
                return;
            }

            byte requiredStat;
            byte partnerStatIndex;

            switch (currentActivity) {
                case 0:
                    // storyStage indexes requiredStatByStage and must be 0..3. levelIndex maps a slot to a
                    // stats index, which must be 0..4.
                    requiredStat = requiredStatByStage[storyStage];
                    partnerStatIndex = levelIndex[partnerId];

                    // The command is queued only for the slot named in currentTarget[2], when that
                    // slot's count is below the level's cost and its done flag is 1. Otherwise
                    // that slot is handled in scene 12.
                    if (currentTarget[2] == partnerId && stats[partnerStatIndex] < requiredStat && introduced[partnerId] == 1) {
                        showMessage(3932348 + partnerStatIndex, 0);
                        commitMove();
                    } else {
                        talkPartner = currentTarget[2];
                        pushScene(12, args);
                    }

                    break;
                case 1:
                    nextLevel = currentTarget[3];
                    // Masking reads the byte as unsigned 0..255, so a stored -56 gives 200.
                    // nextLevel is not masked and keeps the sign.
                    spawnRow = currentTarget[4] & 0xFF;
                    spawnCol = currentTarget[5] & 0xFF;
                    hasConfig = true;
                    exitRequested = true;
                    locationLoaded = false;
                    break;
                case 2:
                    int x = 3;
                    int playerAnimation = 1;
                    if (onDate) {
                        x = 1;
                        playerAnimation = 12;
                    }

                    if (!beginActivity(-1, x, playerAnimation)) {
                        if (!eventStarted) {
                            busy = true;

                            if (onDate && activityCountdown == 72) {
                                isBlank = true;
                            }

                            setGameTime(0, 0, 9);

                            // The combined value is first*60 + second. Reaching 720 (12*60) pins
                            // the clock at 12, 0 and starts a new day through scene 27.
                            if (getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12) >= 720) {
                                setClockTime((short) 12, (short) 0);
                                finishMove();
                                activityMessage = "";
                                statsScreenPending = true;
                                isBlank = false;
                                Actor.dirty = false;
                                newDay = true;
                                cheatMode = true;
                                clearProgress();
                                actionUseCounts = new byte[9][38];
                                daysLeft--;
                                Actor.actors[Actor.activeIndex].locked = false;
                                pushScene(27, new int[]{1, 0});
                            }
                        } else {
                            if (onDate && activityCountdown == 72) {
                                isBlank = true;
                            }

                            if (clock >= deadlineTime) {
                                finishMove();
                                isBlank = false;
                                activityMessage = "";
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
                    Actor.actors[Actor.activeIndex].repaint = false;
                    if (!isBlocked() && clock >= deadlineTime) {
                        finishMove();
                    }
                    break;
                case 6:
                    if (isBlocked()) {
                        return;
                    }

                    switch (activityCountdown) {
                        case 10:
                            // Menu entry and layer selection depend on activityCountdown. An actor without
                            // flag 16 gets layer entry 4 instead of 1.
                            activityPanel.setAnimation(0);
                            Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
                            x = 1;
                            if (!Actor.actors[Actor.activeIndex].hasFlag(16)) {
                                x += 3;
                            }

                            Actor.actors[Actor.activeIndex].resource.setAnimation(x);
                            break;
                        case 18:
                            activityPanel.setAnimation(3);
                            break;
                        case 64:
                            activityPanel.setAnimation(2);
                            break;
                        case 72:
                            activityPanel.setAnimation(1);
                            Actor.actors[Actor.activeIndex].resource.setFlag(1, true);
                            break;
                        default:
                            // A activityCountdown of zero or below ends the stage.
                            if (activityCountdown <= 0) {
                                finishMove();
                            }
                    }
                    break;
                case 8:
                    // Unlike the other stages, stage 8 only sets up when isBlocked() returns true.
                    if (!isBlocked()) {
                        return;
                    }

                    if (currentActivity == 8) {
                        Actor.actors[Actor.activeIndex].resource.setFlag(1, true);
                    }

                    isAnimatingStage = true;
                    activityMessage = "";
                    partRow = 0;
                    colorRow = 0;
                    editingColors = false;
                    // This counts entries into stage 8. checkInputs refuses once the count passes
                    // 2.
                    activityUses[currentActivity]++;
                    previewSprite.delay = 50;
                    previewSprite.keyValue = 97;
                    previewSprite.setAnimation(7);
                    break;
                case 12:
                    if (!isBlocked()) {
                        pauseFlag = true;
                        if (activityCountdown == 72) {
                            setMenuOpen(true);
                        } else if (activityCountdown == 18) {
                            setMenuOpen(false);
                        }

                        if (clock >= deadlineTime) {
                            finishMove();
                        }
                    } else if (!onDate) {
                        pauseFlag = true;
                    }
                    break;
                case 13:
                    if (!checkCooldown(0) && startOrFinishMinigame()) {
                        pushScene(19, args);
                    }
                    break;
                case 17:
                    if (!checkCooldown(1)) {
                        boolean changed = false;

                        // Every one of the first four counts below 45 gets a command. Only if none
                        // was queued does the turn skip to scene 20.
                        for (x = 0; x < 4; x++) {
                            if (stats[x] < 45) {
                                showMessage(3932352 + x, 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            commitMove();
                        } else if (startOrFinishMinigame()) {
                            pushScene(20, args);
                        }
                    }
                    break;
                case 22:
                    if (isBlocked()) {
                        return;
                    }

                    switch (activityCountdown) {
                        case 8:
                            activityPanel.setAnimation(0);
                            Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
                            break;
                        case 72:
                            activityPanel.setAnimation(1);
                            Actor.actors[Actor.activeIndex].resource.setFlag(1, true);
                            break;
                        default:
                            if (activityCountdown <= 0) {
                                finishMove();
                            }
                    }
                    break;
                case 23:
                    if (!isBlocked() && activityCountdown == 44) {
                        Actor.actors[Actor.activeIndex].resource.setAnimation(12);
                        x = itemIds[currentActivity];
                        if (x != -1) {
                            activityPanel.setAnimation(x);
                        }
                    }

                    if (clock >= deadlineTime) {
                        finishMove();
                    }
                    break;
                case 24:
                    if (!checkCooldown(2) && startOrFinishMinigame()) {
                        pushScene(21, args);
                    }
                    break;
                case 26:
                case 27:
                    if (!isBlocked()) {
                        if (activityCountdown == 72) {
                            Actor.actors[Actor.activeIndex].resource.setFlag(1, true);
                            if (onDate) {
                                partnerLayer.setFlag(1, true);
                            }

                            // Stage 27 uses menu entries 2 and 3; stage 26 uses 0 and 1.
                            activityPanel.setAnimation(currentActivity == 27 ? 2 : 0);
                        } else if (activityCountdown == 50) {
                            activityPanel.setAnimation(currentActivity == 27 ? 3 : 1);
                        } else if (clock >= deadlineTime) {
                            Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
                            if (onDate) {
                                partnerLayer.setFlag(1, false);
                            }

                            finishMove();
                            return;
                        }
                    } else {
                        pauseFlag = true;
                    }
                    break;
                case 28:
                    cityMapPending = true;
                    exitRequested = true;
            }
        } else if (event == 1) {
            dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 1, args);

            if (isBlank) {
                // 0xFF000000 as ARGB, so the fill is opaque black.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 130, 130);
                fontWhite.drawString(graphics, ". . .", 57, 65, 0, 20);
            } else if (isAnimatingStage) {
                // Counts down by frame time and refreshes the actor layer once per period:
                // 12000/(30*2) = 200 at speedLevel 2, 400 at speedLevel 1. speedLevel is only ever
                // 1 or 2, so the divisor is never zero.
                frameTimer = (short)(frameTimer - frameDelta);
                if (frameTimer <= 0) {
                    frameTimer = (short)(12000 / (30 * speedLevel));
                    Actor.actors[Actor.activeIndex].resource.update();
                }

                if (onDate) {
                    partnerLayer.update();
                    partnerLayer.draw(graphics);
                    if (currentActivity == 11) {
                        for(byte i = 0; i < panels.length; ++i) {
                            if (panels[i].kind == 23) {
                                panels[i].draw(graphics);
                            }
                        }
                    }
                }

                if (currentActivity == 3) {
                    for(byte i = 0; i < panels.length; ++i) {
                        if (panels[i].kind == 11) {
                            panels[i].draw(graphics);
                            break;
                        }
                    }
                }
            }

            if (stackIndex != stackTop) {
                return;
            }

            switch (currentActivity) {
                case 8:
                    inGame = true;
                    paintOptionRows(editingColors, !editingColors);
                    drawPreview();
                    if (!editingColors) {
                        handleSelectionInput();
                        // keys & ~prevKeys keeps only keys newly pressed this frame, so holding a
                        // key does not repeat the action.
                        if ((keys & ~prevKeys & 32768) != 0 || (keys & ~prevKeys & 32) != 0 || ((keys & ~prevKeys & 1048832) != 0 && partRow == 2 && atEdge)) {
                            editingColors = true;
                        } else if ((keys & ~prevKeys & 16384) != 0) {
                            finishAppearanceEdit();
                        }
                    } else {
                        handleColorKeys();
                        if ((keys & ~prevKeys & 16384) != 0) {
                            editingColors = false;
                        } else if ((keys & ~prevKeys & 2129952) != 0) {
                            finishAppearanceEdit();
                        } else if ((keys & ~prevKeys & 32768) != 0 && editingColors || ((keys & ~prevKeys & 131076) != 0 && colorRow == 0 && atEdge)) {
                            editingColors = false;
                        }
                    }

                    // previewSprite advances once every 100 units of frame time.
                    timer -= frameDelta;
                    if (timer <= 0L) {
                        previewSprite.update();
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
            if ((keys & ~prevKeys) != 0 || activityMessage == "" || isGameEnd) {
                if (bonusStatIndex == 4 || !isRunning || cooldownFlag || activityMessage == "" || isGameEnd) {
                    isWaiting = false;
                    barSlideTimer = 100;
                }
            }

            if (isWaiting) {
                // The bar slides in by 14 every 100 units, clamped at 23: 0, 14, 23. The offset
                // passed goes from -23 to 0, and the message is drawn only when fully in.
                barSlideTimer -= frameDelta;
                if (barSlideTimer <= 0) {
                    barFill = (byte)Math.min(barFill + 14, 23);
                    barSlideTimer = 100;
                }

                drawSlotBar(-23 + barFill);
                if (barFill >= 23) {
                    drawMessage();
                }
            } else {
                if (barFill > 0) {
                    // Sliding out steps by 14 without clamping, e.g. 23, 9, -5. The loop stops at
                    // zero or below and then clears failed.
                    barSlideTimer -= frameDelta;
                    if (barSlideTimer <= 0) {
                        barFill -= 14;
                        barSlideTimer = 100;
                    }

                    drawSlotBar(-23 + barFill);
                    return;
                }

                failed = false;
            }
        } else if (event == 2) {
            // Resets all per-entry state. The key code starts at 80, and every countdown starts at
            // 100.
            gainsEnabled = true;
            isWaiting = true;
            chargeStageTime = true;
            exitRequested = false;
            eventStarted = false;
            hasPending = false;
            notified = false;
            cooldownFlag = false;
            isPaused = false;
            frozen = false;
            partRow = 0;
            colorRow = 0;
            statLineOffset = 0;
            bonusStatIndex = 0;
            activityEntered = true;
            isNewGame = true;
            activityCountdown = 80;
            timer = 100L;
            barSlideTimer = 100;
            actionTimer = 100;
            deadlineTime = 0L;
            appliedDelta = 0;
            gain = 0;
            activityMessage = "";
            frameTimer = (short)(12000 / (30 * speedLevel));
            savedStats = new short[4];
            statDeltas = new short[4];

            // Snapshot of the first four counts at entry.
            for(byte idx = 0; idx < 4; ++idx) {
                savedStats[idx] = stats[idx];
            }

            // currentTarget layout used here: [0] stage, [1] whether [2] names a panel, [2] panel or
            // slot index, [3..5] config stats.
            currentActivity = currentTarget[0];
            if (currentTarget[1] == 1) {
                activityPanel = panels[currentTarget[2]];
            }

            // Stage 3 always uses the first panel of kind 11, overriding currentTarget.
            if (currentActivity == 3) {
                for(byte idx = 0; idx < panels.length; ++idx) {
                    if (panels[idx].kind == 11) {
                        activityPanel = panels[idx];
                        break;
                    }
                }
            }

            if (currentActivity == 3 || currentActivity == 27) {
                // nextInt() % 2 is -1, 0 or 1, and abs makes it 0 or 1. Each branch sets either
                // the stat3Steps or the stat2Steps entry for stages 3 and 27, never both.
                if ((byte)Math.abs(random.nextInt() % 2) == 0) {
                    stat3Steps[3] = 5;
                    stat2Steps[3] = 0;
                    stat3Steps[27] = 9;
                    stat2Steps[27] = 0;
                } else {
                    stat3Steps[3] = 0;
                    stat2Steps[3] = 6;
                    stat3Steps[27] = 0;
                    stat2Steps[27] = 8;
                }
            }

            moneyFlashing = false;
            enabled = true;
            flashVisible = true;
            isFull = false;
            // Compared on leave to detect crossing minute 360 during the stage.
            minuteOfDay = minutesOfDay();
            soundPlayed = false;
        } else if (event == 3) {
            // releaseArchiveData runs only when leaving without an exit request.
            if (!exitRequested) {
                releaseArchiveData();
            }

            Actor.actors[Actor.activeIndex].setActive(false);
            modalActive = false;
            Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
            markActors(false);
            activityPanel = null;
            savedStats = null;
            Actor.actors[Actor.activeIndex].reset();
            enabled = false;
            busy = false;
            // Leaving alt mode sets bit 256 on the actor, except for stage 2, which ends with the
            // bit cleared.
            if (onDate) {
                activeActor.setFlag(256, true);
                onDate = false;
                if (currentActivity != 0) {
                    isGameEnd = false;
                }

                if (currentActivity == 2) {
                    activeActor.setFlag(256, false);
                }

                activeActor = null;
            }

            deadlineTime = minutesOfDay();
            // Actor.dirty is set only when the stage started at a nonzero value below 360 and
            // ended at 360 or more, and only for stages other than 2.
            if (deadlineTime >= 360L && minuteOfDay < 360 && minuteOfDay != 0 && currentActivity != 2) {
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
        // bonusStatIndex to 4 stops updateTimer. Stage 19 marks the actor finished from its second entry.
        statLineOffset = 0;
        if (currentActivity == 19 && activityUses[currentActivity] >= 2) {
            Actor.actors[Actor.activeIndex].finished = true;
        }

        if (activityUses[currentActivity] > 2 && !isFull) {
            activityMessage = getString(3801101);
            bonusStatIndex = 4;
            return false;
        } else if (isGameEnd) {
            return false;
        } else {
            boolean stat1Drawn = false;
            boolean stat0Drawn = false;
            boolean stat3Drawn = false;
            boolean stat2Drawn = false;

            // For each expected input, the first matching bonus slot draws its stat line. The
            // flags keep each line to one draw per call, and only for stages with a nonzero cost
            // in that column: stat1Steps is column 1, stat0Steps 0, stat3Steps 3 and stat2Steps 2.
            for(byte keyIdx = 0; keyIdx < 4; ++keyIdx) {
                for(byte btnIdx = 0; btnIdx < 4; ++btnIdx) {
                    if (statDeltas[btnIdx] == expectedInputs[keyIdx]) {
                        if (stat1Steps[currentActivity] != 0 && btnIdx == 1 && !stat1Drawn) {
                            drawStatLine(descriptions[1], 1);
                            stat1Drawn = true;
                            break;
                        }

                        if (stat0Steps[currentActivity] != 0 && btnIdx == 0 && !stat0Drawn) {
                            drawStatLine(descriptions[0], 0);
                            stat0Drawn = true;
                            break;
                        }

                        if (stat3Steps[currentActivity] != 0 && btnIdx == 3 && !stat3Drawn) {
                            drawStatLine(descriptions[3], 3);
                            stat3Drawn = true;
                            break;
                        }

                        if (stat2Steps[currentActivity] != 0 && btnIdx == 2 && !stat2Drawn) {
                            drawStatLine(descriptions[2], 2);
                            stat2Drawn = true;
                            break;
                        }
                    }
                }
            }

            return true;
        }
    }

    public void drawMessage() {
        // The message box is skipped while activityMessage holds the empty literal.
        if (activityMessage == "") {
            return;
        }

        fillRoundedRect(8, 45, 114, 36, 18568, 6724044);
        fontWhite.drawWrapped(graphics, activityMessage, 65, 49, 110, 50, 9, 1);

        if (isRunning && !cooldownFlag) {
            // Ranks are computed once per entry; isNewGame is reset on enter.
            if (isNewGame) {
                computeStatBonuses();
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
        // Steps bonusStatIndex through statDeltas 0..3, one stat change per 100 units of frame time. With
        // statDeltas[0] = 3, three ticks add 1 each and the fourth moves on to statDeltas[1]. bonusStatIndex = 4
        // means done.
        actionTimer -= frameDelta;
        // Cleared every frame, so a stat is highlighted only on the frame it changes.
        highlightedStat = -10;

        if (bonusStatIndex == 4) {
            return;
        }

        short target = statDeltas[bonusStatIndex];

        if (actionTimer <= 0) {
            if (appliedDelta < target && gainsEnabled) {
                adjustStat(1);
            } else if (appliedDelta > target && gainsEnabled) {
                adjustStat(-1);
            } else if (bonusStatIndex < 4) {
                ++bonusStatIndex;
                appliedDelta = 0;
            }

            actionTimer = 100;
        }
    }

    public void adjustStat(int delta) {
        // appliedDelta tracks the net change to the current stat and is reset when bonusStatIndex advances.
        setLevel(bonusStatIndex, stats[bonusStatIndex] + delta);
        appliedDelta += delta;
        highlightedStat = bonusStatIndex;

        // Only the first increase per entry plays a sound, with id bonusStatIndex + 1 (1..4); hasPending
        // is reset on enter.
        if (!hasPending && delta > 0) {
            playSound(bonusStatIndex + 1, true);
            hasPending = true;
        }
    }

    public boolean canStart() {
        // At game end the gold check is skipped.
        if (isGameEnd) {
            return true;
        }

        short speed = activityMoney[currentActivity];
        // Fails when gold would go negative: gold 10 with speed -15 gives -5, and a date pays
        // twice. Setting exitRequested and failed keeps the scene open to show the message, then
        // lets it pop.
        if (money + (onDate ? 2 : 1) * speed < 0) {
            activityMessage = getString(3801099);
            exitRequested = true;
            failed = true;
            return false;
        }

        return true;
    }

    public boolean isBlocked() {
        // The stage's entries from the required-item, special-id and key-code tables are passed to
        // beginActivity.
        return beginActivity(activityPanelAnimations[currentActivity], activityPlayerModes[currentActivity], activityPlayerAnimations[currentActivity]);
    }
    public static short[][] activityPlayerPos;
    public static short[][] datePartnerPos;
    public static byte moveKind;
    private static int savedSlot;
    private static int savedHeight;
    private static byte positiveCount;
    private static String[] menuArgs;
    private static int[] savedCursors = new int[4];
    private static int iconIndex;
    private static short[] maxValues = new short[5];
    private static byte multiplier = 1;
    private static byte[] unlocks = new byte[4];
    private static byte guideId;

    /**
     * Does anything only when activityCountdown is exactly 80; either way activityCountdown drops by one, so a second
     * call without a reset takes the false branch.
     */
    public boolean beginActivity(int key, int mode, int offset) {
        if (activityCountdown == 80) {
            // A key of -1 leaves the menu animation alone, which commitMove relies on.
            if (key != -1) {
                if (activityPanel.frames == null) {
                    activityPanel.loadFrames();
                }
                if (currentActivity == 27) {
                    activityPanel.setFlag(32, true);
                }
                activityPanel.setAnimation(key);
            }
            Actor.actors[Actor.activeIndex].setMode(mode);
            Actor.actors[Actor.activeIndex].resource.x = activityPlayerPos[currentActivity][0];
            Actor.actors[Actor.activeIndex].resource.y = activityPlayerPos[currentActivity][1];
            // Saved here so restoreActorAfterMove can put slot and height back once the move ends.
            savedSlot = Actor.actors[Actor.activeIndex].slot;
            savedHeight = Actor.actors[Actor.activeIndex].height;
            Actor.actors[Actor.activeIndex].slot = activityPlayerPos[currentActivity][0];
            Actor.actors[Actor.activeIndex].height = activityPlayerPos[currentActivity][1];

            if (currentActivity == 17) {
                Actor.actors[Actor.activeIndex].resource.setFlag(32, true);
            }
            if (currentActivity == 14) {
                refreshItems(true);
            }

            // Mode 2 on an actor without flag 16 uses the animation three frames on, e.g. offset
            // 22 becomes 25.
            if (!Actor.actors[Actor.activeIndex].hasFlag(16) && mode == 2) {
                offset += 3;
            }
            Actor.actors[Actor.activeIndex].resource.setAnimation(offset);

            isAnimatingStage = true;
            deadlineTime = gameTimeAt(0, 0, durations[currentActivity]);
            // True only for minutes 721 to 1438 of the day, and only in stage 2.
            if (minuteOfDay < 1439 && minuteOfDay > 720 && currentActivity == 2) {
                eventStarted = true;
            }
            activityCountdown--;

            Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
            if (onDate) {
                if (Actor.actors[Actor.activeIndex].resource == Actor.actors[Actor.activeIndex].sprite) {
                    partnerLayer = new Widget();
                    partnerLayer.init(0x3cfc, null, null, null, activeActor.actionAllowed);
                } else if (Actor.actors[Actor.activeIndex].resource == Actor.actors[Actor.activeIndex].secondary) {
                    final int[] colors = {
                        activeActor.hasFlag(16) ? 0x208388 : 0x208B4C,
                        0x407550, 0x205D14
                    };
                    partnerLayer = new Widget();
                    partnerLayer.init(0x3FC4, colors, null, null, activeActor.actionAllowed);
                } else {
                    partnerLayer = activeActor.createLayer();
                }

                partnerLayer.setFlag(1, false);
                partnerLayer.x = datePartnerPos[currentActivity][0];
                partnerLayer.y = datePartnerPos[currentActivity][1];

                switch (currentActivity) {
                    case 4:
                    case 5:
                    case 11:
                    case 15:
                    case 16:
                    case 18:
                    {
                        partnerLayer.setFlag(32, true);
                        break;
                    }
                    default: {
                        // Only the first two parts of the array are compared, and with the same
                        // ones as the position written in the stage table just above.
                        break;
                    }
                }

                if (currentActivity == 2) {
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

                if (currentActivity == 3) {
                    partnerLayer.setAnimation(7);
                } else {
                    partnerLayer.setAnimation(offset);
                }

                if (activeActor.getLevel() == currentLevel) {
                    activeActor.resource.setFlag(1, true);
                }
            }

            switch (currentActivity) {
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
            // True means the stage started; false means activityCountdown was not 80.
            return true;
        }
        activityCountdown--;
        return false;
    }

    public final void finishMove() {
        exitRequested = true;
        restoreActorAfterMove();
        failed = true;
        isAnimatingStage = false;
        pauseFlag = false;
        morningReturn = false;
        activityMessage = " ";

        activityUses[currentActivity]++;

        if (!isGameEnd && !frozen) {
            // Alt mode pays double, e.g. speed 30 adds 60; the short total never rises past 9999.
            money += (onDate ? 2 : 1) * activityMoney[currentActivity];
            if (money > 9999) {
                money = 9999;
            }
        }

        if (currentActivity == 13
                || currentActivity == 17
                || currentActivity == 24) {
            if (!gainsEnabled) {
                activityMessage = getString(3801096);
                gain = 0;
            }
            isFull = true;
        }

        if (currentActivity == 14) {
            // Hides the item panels that beginActivity showed for stage 14.
            refreshItems(false);
        }

        moneyFlashing = true;
        actionDelay = 50;
        actionTimeout = 2000;

        if (onDate) {
            // The alt layer lives only from a started move in alt mode until here; it is null
            // afterwards.
            partnerLayer.release();
            partnerLayer = null;
            if (activeActor.getLevel() == currentLevel) {
                activeActor.resource.setFlag(1, false);
            }
        }
    }

    public boolean checkCooldown(int index) {
        // The index must be 0 to 3, the size of unlocks; a zero entry ends the turn as failed.
        if (unlocks[index] == 0) {
            exitRequested = true;
            failed = true;
            activityMessage = getString(3801100);
            cooldownFlag = true;
            return true;
        }
        return false;
    }

    public boolean startOrFinishMinigame() {
        // Same activityCountdown gate as beginActivity: at 80 it only counts down and reports true.
        if (activityCountdown == 80) {
            activityCountdown--;
            return true;
        }
        exitRequested = true;
        failed = true;
        activityMessage = "";

        activityUses[currentActivity]++;

        // Uses the raw gain left by the last calcBonus call, before the multiplier, and caps the
        // total at 9999.
        money += gain;
        if (money > 9999) {
            money = 9999;
        }
        if (chargeStageTime) {
            // Splits the stage duration by 60, e.g. 135 gives 2 and 15.
            setGameTime(0, durations[currentActivity] / 60, durations[currentActivity] % 60);
        }

        // Left false on return even though it was set true above.
        failed = false;
        return false;
    }

    public void setMenuOpen(boolean enable) {
        Actor.actors[Actor.activeIndex].resource.setFlag(1, enable);
        if (onDate) {
            partnerLayer.setFlag(1, enable);
        }
        if (enable) {
            activityPanel.setAnimation(2);
        } else {
            alignLayer(Actor.actors[Actor.activeIndex], Actor.actors[Actor.activeIndex].resource);
            if (onDate) {
                alignLayer(activeActor, partnerLayer);
            }
            activityPanel.setAnimation(1);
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

    public void finishAppearanceEdit() {
        // Both fields end up pointing at the same default widget.
        Actor.actors[Actor.activeIndex].resource = Actor.actors[Actor.activeIndex].backWidget = previewSprite;
        activityCountdown = 0;
        exitRequested = true;
        failed = true;
        Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
        Actor.actors[Actor.activeIndex].setMode(0);
        applyAppearance();
        Actor.actors[Actor.activeIndex].builder.init(0x33EC, Actor.hues, null, Actor.tags, 0);
        restoreActorAfterMove();
    }

    public void computeStatBonuses() {
        // Bonus slots do not follow the cost order: A fills 1, B fills 0, C fills 3 and D fills 2.
        statDeltas[1] = calcBonus(stat1Steps[currentActivity], 1);
        statDeltas[0] = calcBonus(stat0Steps[currentActivity], 0);
        statDeltas[3] = calcBonus(stat3Steps[currentActivity], 3);
        statDeltas[2] = calcBonus(stat2Steps[currentActivity], 2);

        expectedInputs = new byte[4];
        positiveCount = 0;
        for (byte count = 0; count < 4; count++) {
            // The cast to byte drops any bonus bits above the low eight; positiveCount counts
            // every non-zero entry, negatives included.
            expectedInputs[count] = (byte) statDeltas[count];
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
        // This field keeps the raw gain after the call, before scaling, and is read by startOrFinishMinigame.
        gain = 0;
        if (steps > 0) {
            for (int step = 0; step < steps; step++) {
                final int increment = stats[index] + gain >= maxValues[index] ? 1 : 2;
                gain += increment;
            }
        } else if (steps < 0) {
            gain += steps;
        }
        // At game end the scaled bonus is always 0, though the raw gain stays set.
        if (!isGameEnd) {
            return (short) (gain * multiplier * (onDate ? 2 : 1));
        }
        return 0;
    }

    public void drawStatLine(String label, int index) {
        // Each call draws 15 pixels lower than the last; the icon frame is the slot index plus 2.
        iconSet.drawFrame(graphics, index + 2, 28, 62 + statLineOffset, 0);
        final String line;
        if (!gainsEnabled) {
            line = (new StringBuffer().append(label).append(": + 0")).toString();
        } else {
            // A zero bonus prints as "- 0".
            line = (new StringBuffer().append(label).append(statDeltas[index] > 0 ? ": + " : ": - ").append(Math.abs(statDeltas[index]))).toString();
        }
        fontDark.drawString(graphics, line, 43, 62 + statLineOffset - 2, 12, 4);
        statLineOffset += 15;
    }

    public void commitMove() {
        // beginActivity moves the resource to the stage position, so the current position is kept
        // and restored right after.
        final int slotX = Actor.actors[Actor.activeIndex].resource.x;
        final int slotY = Actor.actors[Actor.activeIndex].resource.y;
        beginActivity(-1, 1, 22);
        Actor.actors[Actor.activeIndex].resource.setPosition(slotX, slotY);
        talkPartner = 0;
        iconIndex = guideId;
        instance.switchScene(12);
        frozen = true;
    }

    public void restoreActorAfterMove() {
        // The menu keeps its animation while screen 13 is on top, or when the stage has no item id
        // (-1).
        if (screenStack[stackTop] != 13) {
            final byte itemId = itemIds[currentActivity];
            if (itemId != -1) {
                activityPanel.setAnimation(itemId);
            }
        }

        Actor.actors[Actor.activeIndex].resource.setFlag(1, false);
        Actor.actors[Actor.activeIndex].resource.setFlag(32, false);
        Actor.actors[Actor.activeIndex].setMode(0);
        final Widget layer = Actor.actors[Actor.activeIndex].backWidget;
        final int[] auxBytes = Actor.values;
        layer.init(0x40bc, auxBytes, null, Actor.tags, 0);
        Actor.actors[Actor.activeIndex].backWidget.apply(Actor.colorSet);
        // Restores the values saved when the move began in beginActivity.
        Actor.actors[Actor.activeIndex].slot = savedSlot;
        Actor.actors[Actor.activeIndex].height = savedHeight;
    }

    /** Puts every actor back to standing, as when the day sends the player home. */
    private static void resetAll() {
        for (int i = 0; i < Actor.actors.length; i++)
            Actor.actors[i].reset();
    }

    /** The activity's widgets and actors are released above; nothing else stays open. */
    private static void closeScene() {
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
        menuStack.removeAllElements();
    }

    public void pushSubmenu(byte[] state) {
        // Depths holds four cursors, so only four states can be stacked; a fifth push runs past
        // the array.
        savedCursors[menuStack.size()] = cursor;
        cursor = 0;
        menuStack.push(state);
    }

    public void popSubmenu() {
        if (!menuStack.isEmpty()) {
            // Brings back the cursor saved when this state was pushed; an empty history leaves it
            // unchanged.
            cursor = savedCursors[menuStack.size() - 1];
            menuStack.pop();
        }
    }
    private static int dateChoice;
    private static byte[] unlockedSlots = new byte[8];
    private static boolean eventsSuspended;
    private static int idleTicks = 0;
    private static byte[] talkRootMenu;
    private static byte[] firstMoves;
    private static byte[] secondMoves;
    private static byte[] thirdMoves;
    private static byte[] fourthMoves;
    private static byte[] fifthMoves;
    private static byte[] sixthMoves;
    private static byte[] seventhMoves;
    private static byte[][] itemSubmenus;
    private static Widget talkMenuTitle;
    private static Widget reactionIcon;
    private static int savedX;
    private static int savedY;
    private static byte[] selectedSubmenu;
    private static int talkStepTimer;
    private static int animTimer;
    private static int animFrame;
    private static int cooldown;
    private static boolean meterVisible;
    private static boolean finished;
    private static String currentText;
	private static int selectedIndex;
    private static int nextPageStart;
    private static short[] undoStack;
    private static short undoDepth;
    private static boolean closeAfterText;
    private static boolean repaintText;
    private static boolean dirty3;
    private static int lastSelection2 = 0;
    private static String hoverText;
    public static boolean timeUpQueued;
    private static Widget fontBlack;
    private static byte[] peakAffection = new byte[9];

    private static byte[] palette;
    private static boolean endingReached;
    private void handleTalkScene(int event, int stackIndex, int[] args) {
        if (event == 0) {
            // The scene below this one is updated first. Only the top scene (stackIndex == stackTop)
            // reads keys and advances this state machine.
            dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
            if (stackIndex == stackTop) {
                if (!(((keys & ~prevKeys) & 0x800) == 0) && screenStack[stackTop] != 37) {
                    idleTicks = 40;
                    dirty3 = true;
                    pushScene(13, args);
                }
                talkStepTimer -= frameDelta;

                // Stages 1, 3 and 10 set needsRedraw themselves. Every other stage repaints on
                // every update.
                if (talkStep != 3 && talkStep != 1 && talkStep != 10) {
                    needsRedraw = true;
                }

                switch (talkStep) {
                    case 0:
                        idleTicks = 40;
                        if (talkPartner != 0 && introduced[talkPartner] != 1) {
                            showMessage(3932339 + talkPartner - 1, talkPartner);
                        }
                        currentText = Actor.actors[talkPartner].nextText();
                        if (currentText == null) {
                            if (talkPartner == 0) {
                                exitRequested = true;
                                popScene(true);
                            } else {
                                talkStep = 3;
                                dirty3 = true;
                            }
                            break;
                        } else if (currentText.startsWith(">>>")) {
                            // A text starting with ">>>" carries a decimal index after the marker.
                            // Anything else there makes parseInt throw.
                            dateChoice = Integer
                                    .parseInt(currentText.substring(3));
                            nextLevel = currentLevel;
                            talkStep = 11;
                            break;
                        } else {
                            if (currentText.startsWith("@")) {
                                currentText = currentText.substring(1,
                                        currentText.length());
                                closeAfterText = true;
                            } else if (currentText.startsWith("#")) {
                                selectedSlot = talkPartner - 1;
                                unlockedSlots[selectedSlot] = 1;
                                needsRedraw = true;
                                // Returns at once, so none of the stage handling below runs this
                                // frame.
                                pushScene(16, args);
                                return;
                            }
                            updateHint();
                            undoDepth = 0;
                            selectedIndex = 0;
                            talkStepTimer = 50;
                            talkStep = 1;
                            break;
                        }
                    case 1:
                        if (talkStepTimer <= 0) {
                            // The mask picks keys newly pressed this frame (set now, not last
                            // frame). Input is ignored until the 50 ms delay set on each page
                            // change runs out, so one press cannot skip several pages.
                            if (!(((keys & ~prevKeys) & 0x388160) == 0)) {
                                idleTicks = 40;
                                repaintText = true;
                                // nextPageStart is the text offset returned by the last stage-1
                                // paint, and -1 means the text ended on the page shown. At the
                                // end, a text marked with "@" closes the scene, and any other text
                                // goes back to stage 0 to fetch the next one.
                                if (nextPageStart == -1) {
                                    if (closeAfterText) {
                                        closeAfterText = false;
                                        exitRequested = true;
                                        popScene(true);
                                        skipNextDraw = false;
                                        break;
                                    }
                                    talkStep--;
                                } else {
                                    // Saves the current page start so the back keys can return to
                                    // it. The depth is held at 10, the size of undoStack: past
                                    // nine pages, each new push overwrites the top entry, and the
                                    // oldest entries stay.
                                    undoStack[undoDepth++] = (short) selectedIndex;
                                    if (undoDepth == 10) {
                                        undoDepth--;
                                    }

                                    selectedIndex = nextPageStart;
                                    talkStepTimer = 50;
                                }
                                needsRedraw = true;
                            } else if (!(((keys & ~prevKeys) & 0x64014) == 0)) {
                                idleTicks = 40;
                                repaintText = true;
                                if (undoDepth - 1 >= 0) {
                                    selectedIndex = undoStack[--undoDepth];
                                    talkStepTimer = 50;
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
                        int hitIndex = pollMenuSelection(((byte[]) menuStack.peek()).length);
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
                                    highlightedRow = 0;
                                    // Hover text: items 58 to 64 show their own label, and items
                                    // 28 to 33 share actionLabels[63]. Items 0 to 56 keep the previous
                                    // text, and any other item (57) clears it.
                                    if (((byte[]) menuStack.peek())[cursor] >= 58
                                            && ((byte[]) menuStack.peek())[cursor] <= 64) {
                                        hoverText = actionLabels[((byte[]) menuStack
                                                .peek())[cursor]];
                                    } else {
                                        if (((byte[]) menuStack.peek())[cursor] >= 28
                                                && ((byte[]) menuStack
                                                        .peek())[cursor] <= 33) {
                                            hoverText = actionLabels[63];
                                        } else if (((byte[]) menuStack
                                                .peek())[cursor] >= 0
                                                && ((byte[]) menuStack
                                                        .peek())[cursor] <= 56) {
                                        } else {
                                            hoverText = "";
                                        }
                                    }
                                    switch (((byte[]) menuStack
                                            .peek())[cursor]) {
                                        case 28:
                                        case 29:
                                        case 30:
                                        case 31:
                                        case 32:
                                        case 33:
                                            selectedSubmenu = itemSubmenus[((byte[]) menuStack
                                                    .peek())[cursor] - 28];
                                            talkStep++;
                                            break lookup;

                                        case 57:
                                            selectedSubmenu = null;
                                            talkStep++;
                                            break lookup;

                                        case 58:
                                            selectedSubmenu = firstMoves;
                                            talkStep++;
                                            break lookup;

                                        case 59:
                                            selectedSubmenu = secondMoves;
                                            talkStep++;
                                            break lookup;

                                        case 60:
                                            selectedSubmenu = thirdMoves;
                                            talkStep++;
                                            break lookup;

                                        case 61:
                                            selectedSubmenu = fourthMoves;
                                            talkStep++;
                                            break lookup;

                                        case 62:
                                            selectedSubmenu = fifthMoves;
                                            talkStep++;
                                            break lookup;

                                        case 63:
                                            selectedSubmenu = sixthMoves;
                                            talkStep++;
                                            break lookup;

                                        case 64:
                                            selectedSubmenu = seventhMoves;
                                            talkStep++;
                                            break lookup;

                                        // Item 37 goes to stage 9 only when both the unit's
                                        // counter and its level count reach 125. Below that, it
                                        // falls through and is scored like an ordinary action.
                                        case 37:
                                            if (affection[talkPartner] >= 125
                                                    && stats[levelIndex[talkPartner]] >= 125) {
                                                talkStep = 9;
                                                break lookup;
                                            }
                                    }

                                    // Ordinary actions play the icon for 2000 ms in stage 5 before
                                    // being scored.
                                    talkStepTimer = 2000;
                                    iconSheet.setFrame(glyphIndex[((byte[]) menuStack
                                            .peek())[cursor]]);
                                    talkStep = 5;
                                    playSound(18, true);
                                }
                            } else if (!(((keys & ~prevKeys)
                                    & 0x4000) == 0)) {
                                idleTicks = 40;
                                selectedSubmenu = null;
                                hoverText = "";
                                dirty3 = true;
                                talkStep++;
                            }
                        }

                        iconSheet.setFrame(glyphIndex[((byte[]) menuStack
                                .peek())[cursor]]);

                        iconSheet.update();
                        talkMenuTitle.update();
                        needsRedraw = true;
                        break;
                    case 4:
                        if (selectedSubmenu != null) {
                            pushSubmenu(selectedSubmenu);
                            talkStep = 3;
                        } else {
                            // With only the root menu on the history, backing out leaves the scene
                            // instead of popping.
                            if ((menuStack.size() <= 1)) {
                                exitRequested = true;
                                popScene(true);
                                skipNextDraw = false;
                            } else {
                                popSubmenu();
                                talkStep = 3;
                            }
                        }

                        needsRedraw = true;
                        dirty3 = true;
                        break;
                    case 5:
                        iconSheet.update();
                        if (talkStepTimer <= 0) {
                            int result = scoreMove(talkPartner,
                                    ((byte[]) menuStack
                                            .peek())[cursor]);

                            if (result == -100) {
                                reactionIcon.setFrame(43);
                                playSound(21, true);
                            } else if (result > 0) {
                                reactionIcon.setFrame(40);
                                playSound(19, true);
                            } else if (result < 0) {
                                reactionIcon.setFrame(41);
                                playSound(20, true);
                            } else {
                                reactionIcon.setFrame(42);
                                playSound(21, true);
                            }

                            talkStepTimer = 2000;
                            talkStep++;
                        }
                        break;
                    case 6:
                        reactionIcon.update();
                        cooldown -= frameDelta;
                        // While the pending value differs from the stored counter, the header
                        // blinks every 250 ms.
                        if (cooldown <= 0
                                && pendingAffection != affection[talkPartner]) {
                            meterVisible = !meterVisible;
                            cooldown = 250;
                        }

                        if (talkStepTimer <= 0) {
                            // The threshold count is taken before and after setStat, so the menu
                            // reset below can tell whether this action dropped the unit below a
                            // threshold.
                            int before = countThresholds(talkPartner);
                            // Without ability 2 the counter stops at 94. A command is queued only
                            // when the cap is applied.
                            if (pendingAffection > 94 && unlocks[2] == 0) {
                                pendingAffection = 94;
                                showMessage(3932368, talkPartner);
                            }

                            setStat(talkPartner, pendingAffection);
                            updateHint();
                            meterVisible = true;

                            // Only a gaining result (frame 40) on an action from 38 to 56 leads to
                            // stage 8. Its index from 0 is passed on in dateChoice.
                            if ((((byte[]) menuStack.peek())[cursor] >= 38)
                                    && (((byte[]) menuStack.peek())[cursor] < 57)
                                    && (reactionIcon.index == 40)) {
                                dateChoice = ((byte[]) menuStack
                                        .peek())[cursor] - 38;
                                nextLevel = currentSlot();
                                talkStep = 8;
                            } else {
                                talkStep = 0;
                            }

                            int after = countThresholds(talkPartner);


                            // The depth stored when the root menu was left picks its entry.
                            // Entries 58 to 64 minus 58 index kindMinimums 0 to 6.
                            byte minCost = kindMinimums[talkRootMenu[savedCursors[1]] - 58];
                            // If the unit fell below a threshold and can no longer afford the
                            // chosen branch, or its level is below that cost, the history is
                            // cleared back to the root menu.
                            if (((after < before && affection[talkPartner] < minCost) || stats[levelIndex[talkPartner]] < minCost)) {

                                menuStack.removeAllElements();
                                pushSubmenu(talkRootMenu);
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
                        onDate = true;
                        activeActor = Actor.actors[talkPartner];
                        break;

                    case 9: {
                        firstFrame = true;
                        Actor.actors[Actor.activeIndex].portrait.setPosition(
                                65, 85);
                        Actor.actors[Actor.activeIndex].portrait
                                .setFrame(19);
                        // The sprite position is saved here because stage 10 moves the sprite and
                        // restores it on exit.
                        savedX = Actor.actors[talkPartner].sprite.x;
                        savedY = Actor.actors[talkPartner].sprite.y;
                        Actor.actors[talkPartner].sprite.setPosition(
                                65, 83);

                        if (Actor.actors[talkPartner].sprite
                                .hasFlag(32)) {
                            Actor.actors[talkPartner].sprite
                                    .setFlag(32, false);
                        }

                        Actor.paused = true;
                        // The long 20000 ms wait runs only the first time. Once endingReached or
                        // timeUpQueued is set, the delay is 0, and the next stage-10 paint sets
                        // finished at once.
                        talkStepTimer = !endingReached && !timeUpQueued ? 20000 : 0;
                        eventsSuspended = true;
                        dialogText = formatText(
                                getStringResource(3932369 + talkPartner - 1),
                                0, null, 0);
                        animTimer = 300;
                        animFrame = 120;
                        setText(null, dialogText);
                        talkStep++;
                        break;
                    }

                    case 10: {
                        scrollText();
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
                            // The commands are queued only on the first exit. endingReached then stays
                            // set, which also shortens later delays in stage 9.
                            if (!endingReached && !timeUpQueued) {
                                endingReached = true;
                                daysLeft = 0;
                                addDialog(3932379, guideId,
                                        3932379, -1, new short[] { 0 });
                                scheduleEvent(48, clock,
                                        new short[] {
                                                -2,
                                                -1,
                                                (short) (cmdCount - 1)
                                        });
                            }

                            Actor.actors[talkPartner].sprite.x = savedX;
                            Actor.actors[talkPartner].sprite.y = savedY;
                            Actor.paused = false;
                            eventsSuspended = false;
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
            if (!needsRedraw && talkStep != 10) {
                return;
            }
            dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 1, args);

            if (talkPartner != 0) {
                graphics.setColor(4812199);
                graphics.fillRect(1, 1, 129, 23);
                graphics.setColor(0xffffff);
                graphics.drawRect(0, 0, 129, 24);
                fontWhite.drawString(graphics, characterNames[talkPartner], 22, 9,
                        0, 4);
                iconSheet.drawFrame(graphics, 88 + talkPartner - 1,
                        11, 13, 0);
                if (meterVisible) {
                    graphics.setColor(0xffffff);
                    drawPercentBar(affection[talkPartner], 125, null, 22, 11);
                    fontWhite.drawString(graphics, affection[talkPartner] + "/"
                            + 125 + " " + hintText, 22, 23, 0, 4);
                }
            }

            switch (talkStep) {
                case 0:
                case 8:
                case 11:
                    break;
                case 5:
                case 6:
                    Actor anchorActor = talkStep == 5 ? Actor.actors[Actor.activeIndex]
                            : Actor.actors[talkPartner];
                    Widget panel = talkStep == 5 ? iconSheet : reactionIcon;
                    int startX = anchorActor.sprite.x;
                    // Clamping writes back into the sprite, so its x stays inside 20 to 110 after
                    // this paint.
                    anchorActor.sprite.x = Math.max(20,
                            Math.min(anchorActor.sprite.x, 110));
                    // The panel is kept within 16 to 114 using the x from before the clamp: x = 5
                    // draws at 16, and x = 120 draws at 114.
                    int padded = startX + (startX < 16 ? 16 - startX : 0);
                    int shifted = padded
                            - (padded > 114 ? padded - 130 + 16
                                    : 0);
                    int rowY = anchorActor.sprite.y
                            - 50 + 10;
                    if (selectedSubmenu == thirdMoves && talkStep == 5) {
                        rowY -= 2;
                    }
                    iconSheet.drawFrame(graphics, 80, shifted, rowY, 0);
                    panel.x = shifted;
                    panel.y = anchorActor.sprite.y - 50;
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
                        iconSheet.drawFrame(graphics,
                                88 + iconIndex - 1, left + 14, 118 - 32, 0);
                        left += 22;
                        width -= 22;
                    }

                    // The offset where the next page starts, or -1 when the text ends on this
                    // page. Stage 1 reads it on the next key press.
                    nextPageStart = fontBlack.drawWrapped(graphics, currentText,
                            selectedIndex, currentText.length(), left + 4,
                            118 - 46 + 2, width - 2, 41, 10, 0);
                    if (nextPageStart != -1) {
                        iconSheet.drawFrame(graphics, 101, 68, 118 + 10, 0);
                    }
                    if (selectedIndex > 0) {
                        iconSheet.drawFrame(graphics, 102, 80, 118 + 10, 0);
                    }
                    break;

                default:
                    byte[] top = (byte[]) menuStack.peek();
                    // Items are spaced evenly around a circle. The start angle puts the selected
                    // item at 90 degrees, the top. Eight items give 45-degree steps.
                    int slice = 360 / top.length;
                    int angle = 90 + cursor * slice;
                    int slot = 0;
                    talkMenuTitle.draw(graphics);

                    try {
                        for (int itemIndex = 0; itemIndex < top.length; angle -= slice, ++itemIndex, ++slot) {
                            Widget icon = iconSheet;
                            if (isBlocked(slot)) {
                                icon = disabledIconSheet;
                                icon.index = iconSheet.index;
                            }

                            // Radius 37 around (65, 75). The trig results are shifted right by 14,
                            // so cosDegrees and sinDegrees are scaled by 2^14. y is subtracted
                            // because screen y grows downward.
                            icon.setPosition(
                                    65 + (37 * cosDegrees(angle) >> 14),
                                    45 + 30
                                            - (37 * sinDegrees(angle) >> 14));
                            icon.index = glyphIndex[top[slot]];
                            if (itemIndex != cursor) {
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

                    // The input box is drawn only while neither endingReached nor timeUpQueued is set.
                    if (!(endingReached || timeUpQueued || !needsRedraw)) {
                        graphics.fillRect(0, 118 - 31, 130, 43);
                        drawText();
                    }

                    Actor.actors[talkPartner].sprite.update();
                    Actor.actors[talkPartner].sprite.draw(graphics);
                    Actor.actors[Actor.activeIndex].portrait.update();
                    Actor.actors[Actor.activeIndex].portrait
                            .draw(graphics);

                    if (talkStepTimer <= 0) {
                        finished = true;
                        animTimer = 300;
                        animFrame = 120;
                        talkStepTimer = 20000;
                    }

                    if (finished) {
                        setItemLabels(fontWhite, 1, 0);
                    }
                    break;
            }

            needsRedraw = false;
        } else if (event == 2) {
            talkStep = 0;
            lastSelection2 = 0;

            // The menu tables are built once and kept across later entries. Every submenu ends
            // with 57, the back item.
            if (talkRootMenu == null) {

                talkRootMenu = new byte[] { 58, 59, 60, 61, 62, 63, 64, 57 };
                firstMoves = new byte[] { 0, 1, 2, 3, 4, 5, 6, 57 };
                secondMoves = new byte[] { 7, 8, 9, 57 };
                thirdMoves = new byte[] { 10, 12, 16, 14, 13, 11, 17, 15, 57 };
                fourthMoves = new byte[] { 18, 19, 20, 57 };
                fifthMoves = new byte[] { 21, 22, 23, 24, 25, 26, 27, 57 };
                sixthMoves = new byte[] { 28, 29, 30, 31, 33, 57 };
                seventhMoves = new byte[] { 34, 35, 36, 37, 57 };
                itemSubmenus = new byte[][] {
                        { 38, 39, 40, 41, 57 },
                        { 42, 43, 44, 57 },
                        { 45, 46, 47, 57 },
                        { 48, 49, 50, 57 },
                        { 57 },
                        { 54, 55, 56, 57 }
                };
            }

            if (reactionIcon == null) {
                talkMenuTitle = new Widget(968);
                talkMenuTitle.setFrame(39);
                talkMenuTitle.setPosition(65, 44);

                reactionIcon = new Widget(968);

                releaseArchiveData();
            }

            actionLabels[10] = characterNames[1];
            actionLabels[11] = characterNames[6];
            actionLabels[12] = characterNames[2];
            actionLabels[13] = characterNames[5];
            actionLabels[14] = characterNames[4];
            actionLabels[15] = characterNames[8];
            actionLabels[16] = characterNames[3];
            actionLabels[17] = characterNames[7];

            setMessages(actionLabels);

            // The root menu is always the bottom of the history. Stage 4 treats a history of one
            // entry as the root.
            pushSubmenu(talkRootMenu);

            cursor = 0;
            meterVisible = true;
            meterVisible = true;
            updateHint();
            if (talkPartner != 0) {
                Actor.actors[Actor.activeIndex]
                        .attachTo(Actor.actors[talkPartner]);
            }

            modalActive = true;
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
            highlightedRow = 0;
        } else if (event == 3) {
            hintText = null;
            Actor.actors[Actor.activeIndex].setFlag(128, false);
            modalActive = false;
            enabled = false;
            undoStack = null;
            iconIndex = 0;
        }
    }
    private static void updateHint() {
        // The hint is chosen by how many thresholds the unit has passed, so it must be refreshed
        // after every counter change.
        hintText = formatText(tierTexts[countThresholds(talkPartner)], talkPartner,
                null,
                0);
    }

    /**
     * Applies one menu action for a unit and returns the change it earns: positive or negative, 0
     * when neither requirement or both fail, or -100 when a third repeat of a gaining action is
     * capped to no gain. It does not change affection itself; it leaves the new value in pendingAffection,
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
        money -= actionCosts[action];
        // The use count goes up before the repeat check below, so a count of 3 means this is the
        // third use of the action by this unit.
        actionUseCounts[unit][action] += 1;

        byte counter = (byte) (affection[unit]
                + +0);
        // Palette holds two bytes per action and 38 actions per unit, starting at unit 1. For unit
        // 2 and action 5 the pair is at 76 + 10 = 86 and 87. The first byte is the minimum counter
        // and the second the minimum level.
        int minAffection = palette[(unit - 1) * 38
                * 2 + action * 2 + 0];
        int minLevel = palette[(unit - 1) * 38
                * 2 + action * 2 + 1];
        // 127 is turned into 999, which a byte counter can never reach. The gain branch then
        // cannot apply, and for the counter check the action counts as always below its minimum.
        if (minAffection == 127) {
            minAffection = 999;
        }
        if (minLevel == 127) {
            minLevel = 999;
        }

        byte levelIdx = levelIndex[unit];
        short level = stats[levelIdx];
        int delta = 0;

        // Action 20 ignores both requirements. It always costs its full power, unscaled by
        // multiplier, and resets the active unit's peakAffection.
        if (action == 20) {
            delta = -actionWeights[action];
            peakAffection[talkPartner] = 0;
        } else if (counter >= minAffection && level >= minLevel) {
            // When both requirements are met the gain is 3 * power - 1, times multiplier. Power 2
            // and multiplier 1 give 5.
            delta = (3 * actionWeights[action]) - 1;
            delta *= multiplier;

            byte kindCost = kindMinimums[actionKinds[action]];
            byte floorCost = 0;

            // Keeps the last of the seven kindMinimums entries that both the counter and the level
            // reach. An action whose kind costs less than that entry earns only 2 * multiplier.
            for (int kindIndex = 0; kindIndex < 7; ++kindIndex) {
                if (affection[talkPartner] >= kindMinimums[kindIndex] && level >= kindMinimums[kindIndex]) {
                    floorCost = kindMinimums[kindIndex];
                }
            }

            if (kindCost < floorCost) {
                delta = 2 * multiplier;
            }
        } else if (counter < minAffection && level < minLevel) {
            if (counter < minAffection && level < minLevel) {
                byte kind = actionKinds[action];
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
                    delta = -actionWeights[action];
                }
            }
        } else {
            delta = 0;
        }

        int capped = 0;
        // Repetition overrides everything above. From the fourth use on, the result is -1 whatever
        // was earned. A third use that would have gained is flattened to 0 and reported as -100,
        // so the caller shows the capped reaction.
        if (actionUseCounts[unit][action] >= 4) {
            delta = -1;
        } else if (actionUseCounts[unit][action] >= 3 && delta > 0) {
            delta = 0;
            capped = 1;
        }

        // Clamped so a penalty never takes the stored counter below 0.
        pendingAffection = (short) Math.max(counter + delta, 0);
        return capped != 0 ? -100 : delta;
    }
	private static boolean halted;
	public byte[][] blocks;
	public static boolean dirty2;
	public static byte[][] sceneData;
	private static byte[] bufferD;
	private static byte[] bufferE;
	private static String charSet = "#(ABC)";
	private static boolean ended;
	private static byte[] gameMenuIds;
    private static String[] menuLabels;
	private static boolean inputChanged;
	private static int[] codeDigits;
	private static int inputStatus;
	private static Random minigameRandom;
	private static long prevTick;
	private static int countdown;
	private static Image[] frames;
	private static byte answerIndex;
	private static short nextSpawnDelay;
	private static short endDelay;
	private static byte phase;
	private static String coinsText;
	private static short bestScore;
	private static short scoreTimer;
	public static boolean showHint;
	public static boolean resultSoundPlayed;
	private static short expectedAnswer;
	private static byte answerLength;
	private static byte digitsTyped;
	private static String answerText;
	private static String[] equationParts;
	private static boolean needsLabels;
	private static boolean nonDigitKey;
	private static boolean correctionMode;
	private static boolean blink;
	private static boolean bonusGiven;
	private static int blinkTimer;
	private static boolean aborted;
		
	/**
	 * Reads the entry on top of menuStack, so menuStack must not be empty (Stack.peek throws
	 * EmptyStackException). An entry of 57 is never blocked. Otherwise the rule depends on which
	 * table is on top.
	 */
	private static boolean isBlocked(int index) 
	{
        byte[] topMenu = (byte[]) menuStack.peek();
        boolean result = false;
        if (topMenu[index] != 57) 
        {
            if (topMenu == talkRootMenu) 
            {
            	// Action menu entries start at 58, so 58 reads kindMinimums[0]. The entry is blocked
            	// while either the unit's counter or its level count is below that limit.
            	int kindIndex=topMenu[index];
            	kindIndex-=58;
                byte limit = kindMinimums[kindIndex];
                if (affection[talkPartner] < limit || stats[levelIndex[talkPartner]] < limit) 
                {
                    result = true;
                }
            } 
            else
            {
            	if (topMenu == sixthMoves) 
            	{
	                result = false;
	            }
            	else
            	{
            		// Once sixthMoves is anywhere in menuStack, entries are offset by 38 into
            		// dateActivityIds. The requirement is twice the negated speed: a speed of -5 needs 10
            		// gold.
            		if (menuStack.contains(sixthMoves)) 
            		{
            			byte[] currentMenu=((byte[]) menuStack.peek());
            			int dateIndex=currentMenu[index];
            			dateIndex-=38;
            			result = money < -2 * activityMoney[dateActivityIds[dateIndex]];
            		}
            		else
            		{
	            		if (topMenu == fifthMoves) {
		                    result = money < actionCosts[fifthMoves[index]];
		                }
		                else
		                {
		                	result=money < actionCosts[topMenu[index]];
		                }
            		}
            	}
            }
        }
        return result;
    }
    
    /**
     * Finds the itemSubmenus row that is the same array object as the top of menuStack (identity, not
     * contents). itemSubmenus and itemSubmenuSlots need at least sixthMoves.length entries. A nonzero flag is
     * returned plus one (2 gives 3), 0 stays 0, and -1 means no row matched.
     */
    private static byte currentSlot() 
    {
        byte[] topMenu = (byte[]) menuStack.peek();
        for (int i = 0; i < sixthMoves.length; ++i) {
            if (itemSubmenus[i] == topMenu) {
                if (itemSubmenuSlots[i] != 0) {
                    return (byte)(itemSubmenuSlots[i] + 1);
                }
                return itemSubmenuSlots[i];
            }
        }
        return -1;
    }

	/**
	 * Type 0 is the per-frame update and runs only for the top scene. Type 1 redraws, 2 builds the
	 * menu, 3 drops it and 4 restores the saved cursor.
	 */
	private void handleGameMenu(final int type, final int scene, final int[] args) 
	{
		if (type == 0) 
		{
			if (scene != stackTop) 
			{
				return;
			}
			// The timer drops by twice the frame time per update.
			timer -= frameDelta;
			timer -= frameDelta;
			int keyPressed = this.pollMenuSelection(gameMenuIds.length);
			boolean itemChosen = false;
			// -1 or the 0x800 key leaves the menu
			if (keyPressed != -1 && (keys & ~prevKeys & 0x800) == 0) 
			{
				if (keyPressed >= 0) 
				{
					itemChosen = true;
				}
			} 
			else 
			{
				lastTile = -1;
				// Needs stackTop of at least 1, since it reads the scene below the top.
				if (screenStack[stackTop - 1] == 12) 
				{
					dirty3 = true;
				}
				this.popScene(true);
			}
			lastOptionSaved = cursor;
			if (itemChosen) 
			{
				// Item ids come from the list built for type 2. Id 3 is not in that list, so it
				// has no case.
				switch (gameMenuIds[cursor]) 
				{
					case 0: 
					{
						this.pushScene(14, new int[] { 0 });
						break;
					}
					case 1: 
					{
						this.pushScene(15, new int[] { 1 });
						break;
					}
					case 2: 
					{
						this.pushScene(16, args);
						break;
					}
					case 4: 
					{
						inGame = true;
						this.pushScene(3, args);
						break;
					}
					case 5: 
					{
						this.pushScene(4, args);
						break;
					}
					case 6: 
					{
						this.pushScene(5, args);
						break;
					}
					case 7: 
					{
						this.pushScene(27, new int[] { 1, 1 });
						break;
					}
					case 8: 
					{
						this.pushScene(33, args);
						break;
					}
				}
			}
		} 
		else 
		{
			switch (type) 
			{
				default: 
				{
					return;
				}
				case 4: 
				{
					needsRedraw = true;
					cursor = resumeCursor;
					break;
				}
				case 1: 
				{
					this.refreshDisplay();
					break;
				}
				case 2: 
				{
					cursor = 0;
					// Item ids double as indexes into hintTexts for the labels, so hintTexts needs
					// at least 9 entries.
					gameMenuIds = new byte[] { 0, 1, 2, 4, 5, 6, 7, 8 };
					menuLabels = new String[gameMenuIds.length];
					for (int i = 0; i < gameMenuIds.length; ++i) 
					{
						menuLabels[i] = this.hintTexts[gameMenuIds[i]];
					}
					needsRedraw = true;
					// -1 never equals a cursor, so refreshDisplay treats the next cursor as new.
					drawnMenuCursor = -1;
					timer = 100L;
					break;
				}
				case 3: 
				{
					gameMenuIds = null;
					break;
				}
			}
		}
	}
    
    
    private void drawTitle(final int n, final String heading) 
    {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 130, 130);
        drawDialog("", null, -1, 0, 0, 130, 0, false);
        graphics.setColor(3368601);
        graphics.drawLine(10, 25, 120, 25);
        if (heading != null) 
        {
            fontDark.drawString(graphics, heading, 65, 23, 0, 1);
        }
    }
  
    /**
     * Keeps the last four characters: 42 gives "0042" and 12345 gives "2345".
     */
    private String zeroPad4(int value) 
    {
	  String padded = "0000"+value ;
	  return (padded.substring(padded.length()-4));
	}
    
    /**
     * A full redraw happens only when needsRedraw is set. Otherwise only the menu list is redrawn,
     * and only when the cursor moved since the last draw.
     */
    public void refreshDisplay() 
    {
        if (needsRedraw) 
        {
            graphics.setClip(0, 0, 130, 130);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 130, 130);
            drawDialog(getString(3342356), menuLabels, cursor, 0, 0, 130, 32, false);
            iconSet.drawFrame(graphics, 13, 95, 12, 0);
            fontWhite.drawString(graphics, zeroPad4(money), 127, 11, 0, 24);
            this.setItemLabels(fontWhite, 1, 0);
            fontDark.drawString(graphics, formatShortDate(0L) + " - " + formatTime(0L), 65, 44, 0, 1);
            graphics.setColor(18568);
            graphics.drawLine(8, 45, 119, 45);
            drawSlotBar(12);
            needsRedraw = false;
            drawnMenuCursor = cursor;
            resumeCursor = cursor;
        } 
        else if (menuLabels != null && cursor != drawnMenuCursor) 
        {
            showMenu(menuLabels, cursor);
            drawnMenuCursor = cursor;
        } 
    }        
   
    
    private void handleCodeEntry(final int event, final int scene, final int[] args) 
    {
    	String stateText="";
        if (event == 0) 
        {
        	if (scene!=stackTop)
        	{
        		return;
        	}
            // keys & ~prevKeys keeps only keys newly pressed this frame, so holding a key acts
            // once.
            if ((keys & ~prevKeys & 0x208000) != 0x0) {
                this.submitCode();
                typedCode = "";
                inputChanged = true;
            } 
            else if ((keys & ~prevKeys & 0x4000) != 0x0) 
            {
                this.popScene(true);
            } 
            else if ((keys & ~prevKeys) != 0x0 && typedCode.length() < 12) 
            {
                if ((keys & ~prevKeys & 2359296) != 0x0 && typedCode.length() > 0) 
                {
                    typedCode = typedCode.substring(0, typedCode.length() - 1);
                } 
                else if (typedCode.length() < 11) 
                {
                    if ((keys & ~prevKeys & 0x400) != 0x0) 
                    {
                        typedCode = new StringBuffer().append(typedCode).append('#').toString();
                    } 
                    else if ((keys & ~prevKeys & 0x800) != 0x0) 
                    {
                        typedCode = new StringBuffer().append(typedCode).append('*').toString();
                    } 
                    else if (this.findKeyBit() != -1) 
                    {
                        // The value is appended as a number. Key mask 1 appends "0" and mask 0x20
                        // appends "5".
                        typedCode = new StringBuffer().append(typedCode).append(this.findKeyBit()).toString();
                    }
                }
                // Any new key press clears the Valid/Invalid status, so the result shows only
                // until the next key.
                inputChanged = true;
                inputStatus = 0;
            }
        } 
        else if (event == 1) 
        {
        	if (inputChanged || needsRedraw)
        	{
        		if (needsRedraw)
        		{
        			// The scene below is drawn first so the input box lands on top of it. This
        			// needs scene of at least 1.
        			dispatchScene(scene-1,screenStack[scene-1], 1, args);
        			needsRedraw=false;
        		}
	            graphics.setClip(0, 0, 130, 130);
             
	            switch (this.inputStatus) 
	            {
	                case 1:
	                	stateText="Valid"; 
	                    break;
	                case 2: 
	                	stateText="Invalid"; 
	                    break;
	                default: 
	                	stateText=typedCode;
	                    break;
	            }
            
            
	            drawNameEntry(getString(3342375),stateText,"");
            
            graphics.setColor(16777215);
            graphics.fillRect(0, 120, 130, 10);
            this.setItemLabels(fontDark, 1, 6);        
            inputChanged = false;
        	}
        } 
        else if (event == 2) 
        {
            typedCode = "";
            inputChanged = true;
            this.initKeyText();
            caretVisible = false;
            this.inputStatus = 0;
        } 
        else if (event == 3) 
        {
            this.releaseKeyText();
        }
    }

    /**
     * Sets inputStatus to 1 on success and 2 on rejection. With the 8-character minimum there are
     * at least four digits, so codeDigits[0] to codeDigits[3] always exist. Longer forms are length-checked
     * before codeDigits[4] and up are read.
     */
    public void submitCode() 
    {
        this.inputStatus = 1;
        if (typedCode.length() < 8) 
        {
            this.inputStatus = 2;
            return;
        }
        if (!typedCode.substring(0, 3).equals("#*#") || !typedCode.substring(typedCode.length() - 1, typedCode.length()).equals("#")) 
        {
            this.inputStatus = 2;
            return;
        }
        // digits between the "#*#" prefix and the closing character
        codeDigits = new int[typedCode.length() - 4];
        // Every character between the prefix and the last one must be a digit; any other
        // character refuses the code.
        try {
        for (byte pos = 3; pos < typedCode.length() - 1; ++pos) 
        {
            this.codeDigits[pos - 3] = Integer.parseInt(typedCode.substring(pos, pos + 1));
        }
        } catch (NumberFormatException e) {
            this.inputStatus = 2;
            return;
        }
        short[] params ;
        // This exact string queues a fixed series of commands at the current clock and skips the
        // digit codes.
        if (typedCode.equals("#*#1492#")) 
        {
            params = new short[] {0, guideId};
            this.scheduleEvent(3, clock, params);
            params = new short[] {56, -1,};
            this.scheduleEvent(2, clock, params);
            params = new short[] {54, -1,};
            this.scheduleEvent(2, clock, params);
            params = new short[] {50, -1,};
            this.scheduleEvent(2, clock, params);
            params = new short[] {42, -1,};
            this.scheduleEvent(2, clock, params);
            params = new short[] {41, -1,};
            this.scheduleEvent(2, clock, params);
            params = new short[] {40, -1,};
            this.scheduleEvent(2, clock, params);
            params = new short[] {20, -1,};
            this.scheduleEvent(2, clock, params);
            params = new short[] {-1, -1,};
            this.scheduleEvent(5, clock, params);
            return;
        }
        // codeDigits[0] picks the category. isCodeValid also requires codeDigits[1] and codeDigits[2] to be 0 and
        // codeDigits[3] to be above 0.
        switch (this.codeDigits[0]) 
        {
	        case 1: 
	        {
	            // Level code: "#*#100215#" has digits 1,0,0,2,1,5 and adds 15 to stats[1].
	            // Digits 1,1,1 instead add 125 to all four levels.
	            if (this.isCodeValid(this.codeDigits[3] < 5 && typedCode.length() == 10)) 
	            {
	                this.setLevel(this.codeDigits[3] - 1, this.stats[this.codeDigits[3] - 1] + (this.codeDigits[4] * 10 + this.codeDigits[5]));
	            } 
	            else if (this.codeDigits[1] != 1 || this.codeDigits[2] != 1 || this.codeDigits[3] != 1) 
	            {
	                this.inputStatus = 2;
	            } 
	            else 
	            {
	                for (int i = 0; i < 4; ++i) 
	                {
	                    this.setLevel(i, this.stats[i] + 125);
	                }
	            }
	            break;
	        }
	        case 2: 
	        {
	            // Same form as the level code, but codeDigits[3] indexes affection directly. The 2,2,2
	            // form adds 125 to affection 1 to 8.
	            if (this.isCodeValid(this.codeDigits[3] < 9) && typedCode.length() == 10) 
	            {
	                this.setStat(this.codeDigits[3], this.affection[this.codeDigits[3]] + (this.codeDigits[4] * 10 + this.codeDigits[5]));
	            } 
	            else if (this.codeDigits[1] != 2 || this.codeDigits[2] != 2 || this.codeDigits[3] != 2) 
	            {
	                this.inputStatus = 2;
	            } 
	            else 
	            {
	                for (int i = 1; i < 9; ++i) 
	                {
	                    this.setStat(i, this.affection[i] + 125);
	                }
	            }
	            break;
	        }
	        case 4: 
	        {
	            // codeDigits[3] ranges from 1 to 4 here and unlocks unlocks[codeDigits[3] - 1].
	            if (this.isCodeValid(this.codeDigits[3] <= 4)) 
	            {
	                this.unlocks[this.codeDigits[3] - 1] = 1;
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 5: 
	        {
	            if (this.isCodeValid(this.codeDigits[3] < 6)) 
	            {
	                this.multiplier = (byte)this.codeDigits[3];
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 6: 
	        {
	            // Needs 11 characters. codeDigits[3] of 1 adds the three-digit amount and 2 subtracts
	            // it: "#*#6001250#" adds 250. The result is then clamped to 0..9999.
	            if (this.isCodeValid(this.codeDigits[3] < 3) && typedCode.length() == 11) 
	            {
	                // The byte cast applies only to the sign. The compound assignment narrows back
	                // to short, and 9999 + 999 still fits.
	                this.money += (byte)((this.codeDigits[3] == 1) ? 1 : -1) * (this.codeDigits[4] * 100 + this.codeDigits[5] * 10 + this.codeDigits[6]);
	                if (this.money > 9999) 
	                {
	                    this.money = 9999;
	                }
	                if (this.money < 0) 
	                {
	                    this.money = 0;
	                }
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 7: 
	        {
	            if (this.isCodeValid(this.codeDigits[3] < 4) && typedCode.length() == 10) 
	            {
	                // codeDigits[4] of at most 5 keeps the two-digit value at 59 or below.
	                if (this.codeDigits[3] == 1 && this.codeDigits[4] <= 5) 
	                {
	                    this.setGameTime(0, 0, this.codeDigits[4] * 10 + this.codeDigits[5]);
	                } 
	                else if (this.codeDigits[3] == 2 && this.codeDigits[4] * 10 + this.codeDigits[5] <= 23) 
	                {
	                    int dayBefore=this.getCalendarField(0L, 5);
	                    int minutesBefore=minutesOfDay();
	                    this.setGameTime(0, this.codeDigits[4] * 10 + this.codeDigits[5], 0);
	                    // daysLeft drops by one when minutesOfDay ends above 720 after the day
	                    // value changed, or after being below 720 before.
	                    if (dayBefore!=this.getCalendarField(0L, 5) && this.minutesOfDay()>720 || this.minutesOfDay()>720 && minutesBefore<720) 
	                    {
	                        --this.daysLeft;
	                    }
	                } 
	                else if (this.codeDigits[3] == 3) 
	                {
	                    // Steps once per unit, running the queued commands after each step.
	                    // daysLeft then drops by the same count, and byte arithmetic wraps.
	                    for (int i = 0; i < this.codeDigits[4] * 10 + this.codeDigits[5]; ++i) 
	                    {
	                        this.setGameTime(1, 0, 0);
	                        this.processEvents();
	                    }
	                    this.daysLeft -= (byte)(this.codeDigits[4] * 10 + this.codeDigits[5]);
	                }
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 8: 
	        {
	            if (this.isCodeValid(this.codeDigits[3] < 6)) 
	            {
	                this.difficulty = (byte)this.codeDigits[3];
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 9: 
	        {
	            // This code needs 9,9,9 rather than the 0,0 prefix. unlockedSlots gets all 8 entries, and
	            // introduced and affection get entries 1 to 8.
	            if (this.codeDigits[1] == 9 && this.codeDigits[2] == 9 && this.codeDigits[3] == 9) 
	            {
	                for (int i = 0; i < 4; ++i) 
	                {
	                    this.unlocks[0 + i] = 1;
	                }
	                for (int i = 0; i < 4; ++i) 
	                {
	                    this.setLevel(i, this.stats[i] + 125);
	                }
	                for (int i = 1; i < 9; ++i) 
	                {
	                    this.setStat(i, this.affection[i] + 125);
	                    this.introduced[i] = 1;
	                    this.unlockedSlots[i - 1] = 1;
	                }
	                this.endingReached = true;
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
        }
    }

    public boolean isCodeValid(final boolean extraCondition) 
    {
        if (this.codeDigits[1] == 0 && this.codeDigits[2] == 0 && this.codeDigits[3] > 0 && extraCondition) 
        {
            return true;
        }
        return false;
    }

    /**
     * Returns b when the mask equals 1 << b for b from 0 to 9. For example, 0x20 gives 5. No bit,
     * several bits or a higher bit give -1.
     */
    public byte findKeyBit() 
    {
        final int keys = firstPressedMask();
        int shifted = keys << 1;
        int bit = 1;
        byte pressedDigit = -1;
        for (byte digit = 0; digit < 10; ++digit) 
        {
            bit *= 2;
            if (shifted == bit) 
            {
                pressedDigit = digit;
                break;
            }
        }
        return pressedDigit;
    }
    
    private void drawPage(final int page, final Widget widget) 
    {
    	int textId=0;
        switch (page) 
        {
	        case 5: 
	        {
	            drawFramedBox(getString(3801120), 9, 27, 111, 99);
	            widget.drawString(graphics, getString(3801095), 65, 45, 10, 1);
	            widget.drawString(graphics, new StringBuffer().append(getString(3801097)).append(this.coinsText).toString(), 65, 77, 10, 1);
	            break;
	        }
	        case 2: 
	        {
	            if (this.score < 0) 
	            {
	                this.score = 0;
	            }
	            drawFramedBox(getString(3801120), 9, 27, 111, 77);
	            widget.drawString(graphics, getString(3801095), 65, 52, 10, 1);
	            widget.drawString(graphics, new StringBuffer().append("").append(this.score).toString(), 65, 79, 10, 8);
	            iconSet.drawFrame(graphics, 7, 72, 82, 0);
	            this.setItemLabels(fontWhite, 1, 0);
	            break;
	        }
	        case 3: 
	        {
	            drawFramedBox(getString(3801120), 9, 27, 111, 77);
	            textId=(screenStack[stackTop] == 22)?3801098:3801096;
	            widget.drawString(graphics, getString(textId), 65, 52, 10, 1);
	            this.setItemLabels(fontWhite, 1, 0);
	            return;
	        }
        } 
    }
    
    /**
     * Each time scoreTimer expires, the shown value steps by one toward score and is capped at
     * 999. The last three characters are drawn: 7 gives "007". Starting from -1, the first call
     * steps to 0 before drawing.
     */
    private void drawScore(final int x, final int y, final Widget widget) 
    {
        this.scoreTimer -= frameDelta;
        if (this.scoreTimer <= 0) 
        {
            if (this.bestScore < this.score) 
            {
                ++this.bestScore;
            } 
            else if (this.bestScore > this.score) 
            {
                --this.bestScore;
                // Dropping below zero resets both the shown value and the score to 0.
                if (this.bestScore < 0) 
                {
                    this.bestScore = 0;
                    this.score = 0;
                }
            }
            this.scoreTimer = 1;
        }
        if (this.bestScore > 999) 
        {
            this.bestScore = 999;
        }
        final String text="000"+this.bestScore;
        widget.drawSubstring(graphics, text, text.length() - 3, 3, x + 11, y - 1, 0, 0);
        iconSet.drawFrame(graphics, 13, x, y, 0);
    }

    
    private void initMinigame() 
    {
        markResource(58);
        loadResources();
        minigameRandom = new Random(java.lang.System.currentTimeMillis());
        score = 0;
        bestScore = (short)-1;
        scoreTimer = 0;
        createOverlay();
    }
    
    private void releaseMinigame() 
    {
        minigameRandom = null;
        frames = null;
        destroyOverlay();
    }
    

    /**
     * Gaps of 1000 ms or more count as zero, including the first call when lastTick is still 0, so
     * a long stall never drains the countdown. Returns false once it reaches 0.
     */
    public boolean tickCountdown() 
    {
        prevTick = lastTick;
        lastTick = java.lang.System.currentTimeMillis();
        long elapsed = lastTick - prevTick;
        if (elapsed >= 1000L) 
        {
            elapsed = 0L;
        }
        countdown -= (int)elapsed;
        if (countdown <= 0) 
        {
            countdown = 0;
            return false;
        }
        return true;
    }

    
    public void drawTimer(final short x, final short y, final Widget widget) 
    {
        // Whole seconds with a "0:" prefix, so it is meant for values under a minute: 30000 ms
        // gives "0:30" and 5400 gives "0:05".
        final short secondsLeft = (short)(countdown / 1000);
        widget.drawString(graphics, new StringBuffer().append("0:").append((secondsLeft < 10) ? "0" : "").append(secondsLeft).toString(), x, y, 12, 20);
    }

    public void createOverlay() 
    {
        miniGameIcons = new Widget(16984);
    }

    
    public void destroyOverlay() 
    {
        miniGameIcons.release();
        miniGameIcons = null;
    }
    

    /**
     * Without freePlay the answer is always 1. Otherwise masks 2, 4 and 8 select 0, 1 and 2,
     * which pick the bonus in phase 5, and anything else gives -1.
     */
    private static byte mapKeyToAnswer() 
    {
        if (!freePlay) 
        {
            return 1;
        }
        byte answer=-1;
        switch(firstPressedMask())
        {
	        case 2: 
	            answer= 0;
	            break;
	        case 4: 
	            answer= 1;
	            break;
	        case 8: 
	        	answer= 2;
	            break;
	        default: 
	        	answer= -1;
	            break;
        }
        return answer;
    }
    
    public void drawCenteredMessage(final String message, final int x, final int y, final int w, final int h) 
    {
        drawFramedBox(getString(3801120), x, y, w, h);
        fontDark.drawWrapped(graphics, message, x, y, w - 20, 80, 10, 65537);
        fontDark.drawWrapped(graphics, message, 65, y + 15, w - 20, 80, 10, 1);
        this.setItemLabels(fontWhite, 1, 0);
    }
    
    private void handleArithmeticGame(final int event, final int scene, final int[] args) 
    {
        if (event == 0) 
        {
        	// The game updates and the blink toggles even when an overlay sits on top. Only the
        	// input that follows is limited to the top scene.
        	boolean gameOver = this.updateArithmeticGame();
            if(blinkTimer<=0)
            {
            	blink=!blink;
            	blinkTimer=50;
            }
            else
            {
            	blinkTimer-=frameDelta;
            }
        	if (scene != stackTop) 
            {
                return;
            }
            
            if (gameOver) 
            {
                gain = score;
                this.popScene(true);            
            }
            if (firePending) 
            {
                firePending = false;
                // sceneAllowsGameMenu is indexed by currentScene, which starts at -1, so a scene must be
                // set before fire is handled.
                if (sceneAllowsGameMenu[currentScene] && menuAllowed) 
                {
                    needsClear = true;
                    pushScene(13, args);
                }
            }
        } 
        else if (event == 1) 
        {
            if(needsClear)
            {
            	graphics.setColor(0);
            	graphics.fillRect(0, 0, 130, 130);
            }
        	// The next frame clears to black in every phase except 3. Phase 3 draws the keypad and
        	// answer over the previous frame.
        	needsClear=phase!=3;
            String message = "";
            setItemLabels(fontWhite, 1, -1);
            switch (phase) 
            {
		        case 0: 
		        {
		        	message = getString(3801088);
		            drawCenteredMessage(message, 3, 22, 124, 85);
		            break;
		        }
		        case 1:
		        {
		        	if(freePlay)
		        	{
		        		showHint=true;
		        		message = getString(3801093);
		        		drawCenteredMessage(message, 3, 22, 124, 85);
		        	}
		            break;
		        }
		        case 3: 
		        {
		            drawKeypad();
		            nonDigitKey=false;
		            if(answerText=="" && blink)
		            	fontWhite.drawString(graphics, promptText, 52, 60, 12, 8);
		            else
		            	drawAnswer(1);
		            break;
		        }
		        case 4: 
		        {
		            if (this.bestScore > 0) 
		            {
		                drawPage(2,fontDark);
		            } 
		            else 
		            {
		            	drawPage(3,fontDark);
		            }
		            break;
		        }
		        case 5: 
		        {
		            drawKeypad();
		            drawAnswer(0);
		            miniGameIcons.drawFrame(graphics, 0, 80, 31, 0);
		            break;
		        }
		        case 6: 
		        {
		            drawKeypad();
		            drawAnswer(0);
		            miniGameIcons.drawFrame(graphics, 1, 80, 31, 0);
		            break;
		        }
            }
        } 
        else if (event == 2) 
        {
            this.initMinigame();
            resultSoundPlayed = false;
            equationParts = new String[3];
            // With freePlay the intro phase 0 is skipped.
            phase = (byte)(freePlay ? 1 : 0);
            blink = true;
            needsClear=true;
            blinkTimer=50;
            answerIndex = -1;
            bonusGiven = false;
            digitsTyped = 0;
            showHint = false;
        } 
        else if (event == 3) 
        {
            this.releaseMinigame();
            equationParts = null;
        }
    }
    
    public boolean updateArithmeticGame() 
    {
        // This key ends the game in any phase. Before the answer phase it also clears chargeStageTime.
        if ((keys & ~prevKeys & 0x4000) != 0x0) 
        {
            if (this.phase < 3) 
            {
                this.chargeStageTime = false;
            }
            return true;
        }
        switch (this.phase) 
        { 
	        case 0: 
	        {
	            if ((keys & ~prevKeys) != 0x0) 
	            {
	                this.phase = 1;
	            }
	            break;
	        }
	        case 1: 
	        {
	            this.answerIndex = mapKeyToAnswer();
	            if (this.answerIndex != -1) 
	            {
	                nonDigitKey=false;
	                correctionMode=false;
	                needsLabels=true;
	                answerText = "";
	                this.score = 0;
	                this.bestScore = -1;
	                this.scoreTimer = 0;
	                // One round lasts 30000 ms. Each answer result shows for 1000 ms.
	                countdown = 30000;
	                this.nextSpawnDelay = 1000;
	                phase = 3;
	                clearKeys();
	            }
	            break;
	        }
	        case 3: 
	        {	        	
	            checkTimeout();
	            if ((keys & ~prevKeys) != 0x0) 
	            {
	            	// The digit count goes up first and is undone if updateAnswerSlot reports
	            	// overflow.
	            	++digitsTyped;
	            	updateAnswerSlot();
	            	if(nonDigitKey)
	            	{
	            		--this.digitsTyped;
	            		break;
	            	}
	            	if(correctionMode && answerText=="")
	            	{
	            		digitsTyped=0;
	            		correctionMode=false;
	            		break;
	            	}
	            	else
	            	{
	            		// A correction removes the last of up to two digits and resets the digit
	            		// count to match.
	            		if(correctionMode)
	            		{
	            			if(answerText.length()==1)            			
	            			{
	            				answerText="";
	            				digitsTyped=0;
	            			}
	            			if(answerText.length()==2)
	            			{
	            				answerText=""+answerText.charAt(0);
	            				digitsTyped=1;
	            			}
	            			correctionMode=false;
	            			break;
	            		}
		                // The typed number is compared only once answerLength digits are in.
		                if (digitsTyped == answerLength) 
		                {
		                    if (this.expectedAnswer == Integer.valueOf(answerText).intValue()) 
		                    {
		                        bonusGiven = false;
		                        phase = 5;
		                        playSound(23, true);
		                    } 
		                    else 
		                    {
		                        phase = 6;
		                        playSound(22, true);
		                    }
		                    digitsTyped = 0;
		                }
	            	}            	
	            }
	            break;
	        }
	        case 4: 
	        {
	            if (!this.resultSoundPlayed) 
	            {
	                playSound(25, true);
	                this.resultSoundPlayed = true;
	            }
	            endDelay-=frameDelta;
	            if ((keys & ~prevKeys & 0x4000) != 0x0 || (keys & ~prevKeys & 0x8000) != 0x0) 
	            {
	                clearKeys();
	                return true;
	            }
	            break;
	        }
	        case 5: 
	        {
	            checkTimeout();
	            // bonusGiven is cleared on entering phase 5, so the bonus is added once per
	            // correct answer.
	            if (!bonusGiven) 
	            {
	                switch (this.answerIndex) 
	                {
		                case 0: 
		                {
		                    // The compound assignment narrows the long back to short.
		                    this.score += 5L;
		                    break;
		                }
		                case 1: 
		                {
		                    this.score += 20L;
		                    break;
		                }
		                case 2: 
		                {
		                    this.score += 30L;
		                    break;
		                }
	                }
	                bonusGiven = true;
	            }
	            // After 1000 ms play returns to phase 3 with an empty answer.
	            this.nextSpawnDelay-=frameDelta;
	            if (this.nextSpawnDelay <= 0) 
	            {
	                clearKeys();
	                this.nextSpawnDelay = 1000;
	                this.phase = 3;
	                answerText = "";
	                needsLabels=true;
	            }
	            break;
	        }
	        case 6: 
	        {
	            checkTimeout();
	            this.nextSpawnDelay-=frameDelta;
	            if (this.nextSpawnDelay <= 0) 
	            {
	                clearKeys();
	                this.nextSpawnDelay = 1000;
	                // Unlike phase 5, this path does not set needsLabels.
	                this.phase = 3;
	                answerText = "";
	            }
	            break;
	        }
        }
        return false;
    }
    public static int cmdCode;
    public static int cmdParam;
    public static byte[] levelMap = {0, 0, 1, 2};
    public static int[][][] layoutTables;
    private static byte[] resourceIndex;
    private static int resourceCount;
    public static int statusCode;
    private static byte visibleCount;
    private static short targetHead;
    private static byte[][] targetCells;
    private static short spawnTimer;
    private static short scrollStep;
    private static short queueSize;
    private static byte operandA;
    private static byte operandB;
    private static byte operatorIndex;
    private static char delimiter;
    private static short lifeIconTick;
    private static short poseCounter;
    private static Widget targetGamePanel;
    private static boolean labelShown;
    private static byte spawnInterval;

	private static int livesLeft;
    private static byte correctCount;
    private static int roundTimer;
    private static int minigameState;
    private static Widget padSprite;
    private static Widget lifeIcon;
    private static boolean needsClear2;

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
        for (short row = 0; row < 3; row += 1) {
            short x = 19;
            short dx = 0;
            for (short col = 0; col < 3; col += 1) {
                this.graphics.fillRect(x + dx, y + dy, 11, 9);
                fontWhite.drawString(graphics, new StringBuffer().append("").append(count).toString(), x + dx + 3, y + dy + 8, 12, 4);
                dx += 18;
                count += 1;
            }
            dy += 11;
        }
        this.graphics.fillRect(37, 110, 11, 9);
        fontWhite.drawString(graphics, "0", 40, 118, 12, 4);
        this.graphics.fillRect(72, 76, 22, 42);
        this.graphics.setColor(16777215);
        this.graphics.drawLine(86, 89, 86, 111);
        this.graphics.drawLine(86, 111, 77, 111);
        this.graphics.drawLine(77, 111, 80, 108);
        this.graphics.drawLine(77, 111, 80, 114);
        dy = 0;
        this.graphics.setColor(4488366);
        for (byte operatorKey = 0; operatorKey < 4; operatorKey += 1) {
            this.graphics.fillRect(97, 76 + dy, 11, 9);
            dy += 11;
        }
        fontWhite.drawString(graphics, "/", 100, 83, 12, 4);
        fontWhite.drawString(graphics, "*", 100, 93, 12, 4);
        fontWhite.drawString(graphics, "+", 101, 105, 12, 4);
        fontWhite.drawString(graphics, "-", 101, 117, 12, 4);
        this.drawTimer((short) 88, (short) 17, fontWhite);
        this.drawScore(81, 71, fontWhite);
        // A new question is generated only once per request. The flag is cleared so later repaints
        // keep the same operands.
        if (needsLabels) {
            this.generateQuestion();
            needsLabels = false;
        }
        nonDigitKey = false;
        // equationParts holds operand A, the operator and operand B, in that order.
        fontWhite.drawString(graphics, equationParts[1], 23, 38, 12, 4);
        fontWhite.drawString(graphics, equationParts[0], 54, 27, 12, 8);
        fontWhite.drawString(graphics, equationParts[2], 54, 40, 12, 8);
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
                this.expectedAnswer = (short) (operandA + operandB);
                this.delimiter = '+';
                break;

            case 1:
                // Operands are redrawn until A > B, so the difference is at least 1.
                while (operandA <= operandB) {
                    if (answerIndex != 2) this.randomOperands(10);
                    else this.randomOperands(100);
                }
                this.expectedAnswer = (short) (operandA - operandB);
                this.delimiter = '-';
                break;

            case 2:
                // randomOperands(12) yields 2..13, so this redraws until both operands are at most
                // 12. The product is then at most 144, which fits a short.
                while (operandA > 12 || operandB > 12) {
                    this.randomOperands(12);
                }
                this.expectedAnswer = (short) (operandA * operandB);
                this.delimiter = '*';
                break;

            case 3:
                // Redraws until B divides A and A != B. Since B >= 2 there is no division by zero,
                // and the quotient is at least 2.
                while (operandA % operandB != 0 || operandA == operandB) {
                    if (answerIndex != 2) this.randomOperands(10);
                    else this.randomOperands(100);
                }
                this.expectedAnswer = (short) (operandA / operandB);
                this.delimiter = '/';
                break;
        }
        equationParts[0] = new StringBuffer().append("").append(operandA).toString();
        equationParts[1] = new StringBuffer().append(" ").append(delimiter).toString();
        equationParts[2] = new StringBuffer().append("").append(operandB).toString();
        answerLength = (byte) this.digitCountOf(expectedAnswer);
    }

    public void randomOperands(int bound) {
        // Masking clears the sign bit, so the modulo is non-negative. The result is 2..bound+1,
        // e.g. bound 10 gives 2..11. Bound 100 gives at most 101, which still fits a byte.
        operandA = (byte) (2 + ((minigameRandom.nextInt() & 0x7FFFFFF) % bound));
        operandB = (byte) (2 + ((minigameRandom.nextInt() & 0x7FFFFFF) % bound));
    }

    public void randomOperator(int bound) {
        // Result is 0..bound-1, so bound 2 allows only + (0) and - (1).
        operatorIndex = (byte) ((minigameRandom.nextInt() & 0x7FFFFFFF) % bound);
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
                nonDigitKey = false;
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
                    nonDigitKey = true;
                }
                break;
            }
        }
    }

    /**
     * Mode 0 draws the typed text at the answer slot. Mode 1 draws the typed part to the left with
     * blinking "?" placeholders for the digits still missing. Any other mode draws nothing.
     */
    public void drawAnswer(int mode) {
        switch (mode) {
            case 0: {
                fontWhite.drawString(graphics, answerText, 52, 60, 12, 8);
                return;
            }
            default: {
                return;
            }
            case 1: {
            }
        }
        if (answerLength == 2 || answerLength == 3 && digitsTyped == 2) {
            fontWhite.drawString(this.graphics, answerText, 45, 60, 12, 8);
            if (blink) {
                fontWhite.drawString(this.graphics, "?", 52, 60, 12, 8);
                return;
            }
        }
        // Three-digit answer with sign 1: the text shifts further left and two placeholders blink.
        if (answerLength != 3 || digitsTyped != 1) return;
        fontWhite.drawString(this.graphics, answerText, 38, 60, 12, 8);
        if (!blink) return;
        fontWhite.drawString(this.graphics, "??", 52, 60, 12, 8);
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
    private void handleTargetGame(int event, int stackIndex, int[] args) {
        if (event == 0) {
            boolean advanced = this.updatePhase();
            // Only the scene at the top of the stack acts on the update result or on a pending
            // fire press.
            if (stackIndex != stackTop) return;
            if (advanced) {
                // The score is published through gain before the scene is popped.
                gain = score;
                this.popScene(true);
            }
            if (!firePending) return;
            firePending = false;
            if (!sceneAllowsGameMenu[currentScene]) return;
            if (!menuAllowed) return;
            needsClear = true;
            this.pushScene(13, args);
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
            this.setItemLabels(fontWhite, phase == 4 ? -1 : 1, phase == 4 ? 0 : -1);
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
                    if (!freePlay) return;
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
                    if (freePlay) return;
                    String text = this.getString(3801120);
                    this.drawFramedBox(text, 9, 17, 113, 100);
                    fontDark.drawString(this.graphics, new StringBuffer().append("").append(correctCount).toString(), 59, 58, 12, 8);
                    this.graphics.setColor(16711680);
                    this.graphics.fillArc(65, 48, 12, 12, 0, 360);
                    this.graphics.setColor(255);
                    this.graphics.fillArc(80, 48, 12, 12, 0, 360);
                    fontDark.drawString(this.graphics, new StringBuffer().append("X  ").append(stats[4]).toString(), 59, 78, 12, 8);
                    iconSet.drawFrame(this.graphics, 6, 70, 78, 0);
                    this.graphics.setColor(0);
                    this.graphics.drawLine(25, 83, 65, 83);
                    this.graphics.drawRect(25, 88, 40, 14);
                    // Result equals hits times the level-4 multiplier, the same product stored as
                    // score in phase 7.
                    fontDark.drawString(this.graphics, new StringBuffer().append("").append(correctCount * stats[4]).toString(), 57, 98, 12, 8);
                    return;
                }
                case 5: {
                    this.drawPlayfield();
                    miniGameIcons.drawFrame(this.graphics, 0, 31, 49, 0);
                    return;
                }
                case 6: {
                    this.drawPlayfield();
                    miniGameIcons.drawFrame(this.graphics, 1, 31, 49, 0);
                    return;
                }
                case 7: 
            }
            if (!freePlay) {
                // Without continue mode the final score is that product. Page 2 is shown for a
                // positive score and page 3 otherwise. bestScore starts at -1, so a round that
                // never reaches this assignment shows page 3.
                this.bestScore = this.score = (short) (correctCount * stats[4]);
            }
            if (this.bestScore > 0) {
                this.drawPage(2, fontDark);
                return;
            }
            this.drawPage(3, fontDark);
            return;
        }
        if (event == 2) {
            minigameRandom = new Random(System.currentTimeMillis());
            resultSoundPlayed = false;
            score = 0;
            bestScore = -1;
            livesLeft = 3;
            lifeIconTick = 0;
            poseCounter = 0;
            scoreTimer = 0;
            correctCount = 0;
            roundTimer = 1000;
            timer = 400L;
            this.createOverlay();
            targetGamePanel = new Widget(11156);
            needsRedraw = false;
            labelShown = false;
            needsClear = true;
            // -1 means no difficulty chosen yet. Phase 1 waits for mapKeyToAnswer to set it.
            answerIndex = -1;
            // The actor table is created only once and reused by later entries.
            if (Actor.actors == null) Actor.createActors(63, 53);
            Actor.actors[Actor.activeIndex].setMode(1);
            Actor.actors[Actor.activeIndex].sprite.x = 80;
            Actor.actors[Actor.activeIndex].sprite.y = 75;
            Actor.actors[Actor.activeIndex].sprite.setAnimation(16);
            this.markResource(70);
            this.markResource(71);
            this.loadResources();
            // With continue mode the intro text is skipped and play starts at the difficulty
            // choice.
            phase = freePlay ? (byte) 1 : (byte) 0;
            showHint = false;
            return;
        }
        if (event == 3) {
            minigameRandom = null;
            frames = null;
            this.destroyOverlay();
            // The panel is released before the reference is dropped.
            targetGamePanel.release();
            targetGamePanel = null;
            targetCells = null;
            Actor.actors[Actor.activeIndex].setMode(0);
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
        // starts (phase < 3) also clears chargeStageTime.
        if ((keys & ~prevKeys & 0x4000) != 0 && phase != 4) {
            if (phase < 3) {
                chargeStageTime = false;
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
                    targetHead = 0;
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
                this.scrollTargets();
                // Firing needs a new press and at least one target on screen.
                if ((keys & ~prevKeys) == 0 || visibleCount <= 0) return false;
                this.fireAtTarget();
                return false;
            }
            case 4: {
                if (!resultSoundPlayed) {
                    playSound(25, true);
                    resultSoundPlayed = true;
                }
                roundTimer -= frameDelta;
                // Leaves the result screen only after roundTimer (1000 at init) has run down and
                // one of the 0xC020 keys is pressed, or at once in continue mode.
                if (roundTimer <= 0 && (keys & ~prevKeys & 0xC020) != 0 || freePlay) {
                    phase = 7;
                }
                return false;
            }
            case 5: {
                this.checkTimeout();
                this.scrollTargets();
                nextSpawnDelay -= frameDelta;
                if (nextSpawnDelay <= 0) {
                    phase = 3;
                    nextSpawnDelay = 200;
                    if (freePlay) {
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
                this.scrollTargets();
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
        miniGameIcons.drawFrame(graphics, 4, 5, 9, 0);
        graphics.setColor(5832960);
        graphics.fillArc(32, 50, 13, 12, 0, 360);
        graphics.setColor(15566592);
        graphics.drawArc(31, 49, 14, 13, 0, 360);
        drawTimer((short) 87, (short) 20, fontWhite);
        if (freePlay) {
            this.drawScore(85, 98, fontWhite);
        }
        String redLabel = "5";
        String blueLabel = altKeyLayout ? "6" : "8";
        int end = targetHead + visibleCount;
        short start = targetHead;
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
                    text = redLabel;
                    graphics.setColor(16711680);
                    break;
                }
                case 1: {
                    text = blueLabel;
                    graphics.setColor(255);
                    break;
                }
                default: {
                    text = redLabel;
                    graphics.setColor(16711680);
                    break;
                }
            }
            // Only the first drawn target gets the key label at the hit zone.
            if (!labelShown) {
                fontWhite.drawString(graphics, text, 36, 60, 12, 4);
                labelShown = true;
            }
            graphics.fillArc(15 + targetCells[idx][0], 50, 12, 12, 0, 360);
        }
        labelShown = false;
        if (targetHead == queueSize) targetHead = 0;
        targetGamePanel.drawFrame(graphics, 0, 65, 78, 0);
        if (needsRedraw) {
            Actor.actors[Actor.activeIndex].sprite.animMode = 1;
            Actor.actors[Actor.activeIndex].sprite.draw(graphics);
            Actor.actors[Actor.activeIndex].sprite.setAnimation(15 + poseCounter % 2);
            ++poseCounter;
            needsRedraw = false;
        } else {
            Actor.actors[Actor.activeIndex].sprite.draw(graphics);
        }
        timer -= frameDelta;
        // Every 400 time units bonus steps, which alternates the life-icon frame by its parity.
        if (timer <= 0) {
            ++lifeIconTick;
            timer = 400;
        }
        byte lifeIndex = 0;
        byte dx = 18;
        // One face per remaining life, starting at x = 33 and spaced 31 px apart.
        while (lifeIndex < livesLeft) {
            miniGameIcons.drawFrame(graphics, 2 + lifeIconTick % 2, 15 + (int) dx, 87, 0);
            ++lifeIndex;
            dx = (byte) (dx + 31);
        }
    }

    /**
     * Advances the targets one frame: counts down to the next spawn and scrolls each visible
     * target left by scrollStep.
     */
    public void scrollTargets() {
        int end = targetHead + visibleCount;
        short start = targetHead;
        spawnTimer -= scrollStep;
        if (spawnTimer <= 0) {
            // The next gap is spawnInterval times (delay byte of the next queued target + 1). For
            // example, interval 20 and delay byte 2 give 60.
            spawnTimer = (short) (spawnInterval * (targetCells[end % queueSize][2] + 1));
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
                targetHead = (short) ((targetHead + 1) % queueSize);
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
        byte[] levelData = null;
        switch (answerIndex) {
            case 0: {
                levelData = this.getBytes(71);
                break;
            }
            case 1: 
            case 2: {
                levelData = this.getBytes(70);
                break;
            }
        }
        short bytePos = (short) (idx + 1);
        // The first byte is the target count. It is followed by two bytes per target: type (0 red,
        // 1 blue) and spawn delay. For example, 2, 0,1, 1,0 gives two targets.
        queueSize = (short) (byte) this.readUnsignedByte(levelData, idx);
        targetCells = new byte[queueSize][];
        for (idx = 0; idx < queueSize; ++idx) {
            targetCells[idx] = new byte[4];
            // Every target starts at x = 86, the right edge of the lane, and starts out not hit.
            targetCells[idx][0] = 86;
            targetCells[idx][1] = (byte) this.readUnsignedByte(levelData, bytePos++);
            targetCells[idx][2] = (byte) this.readUnsignedByte(levelData, bytePos++);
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
        int end = targetHead + visibleCount;
        short start = targetHead;
        for (int i = targetHead; i < end; ++i) {
            if (i == queueSize) {
                i = 0;
                end = visibleCount - (queueSize - (int) start);
            }
            if (targetCells[i][0] > 22 || targetCells[i][0] < 6) continue;
            // Key 32 hits red targets. Blue targets need key 64 or 256, depending on altKeyLayout,
            // which also picks the label drawn for blue.
            if ((keys & ~prevKeys & 32) != 0 && targetCells[i][1] == 0) {
                playSound(30, true);
            } else {
                if ((keys & ~prevKeys & (altKeyLayout ? 64 : 256)) == 0 || targetCells[i][1] != 1) {
                    playSound(22, true);
                    phase = 6;
                    return;
                }
                playSound(33, true);
            }
            targetCells[i][3] = 1;
            phase = 5;
            needsRedraw = true;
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
     * Same event protocol as handleTargetGame, driven by minigameState instead of phase.
     */
    private void handleMemoryGame(int event, int stackIndex, int[] args) {
        if (event == 0) {
            boolean advanced = this.updateSequence();
            if (stackIndex != stackTop) return;
            if (advanced) {
                gain = score;
                this.popScene(true);
            }
            if (!firePending) return;
            firePending = false;
            if (!sceneAllowsGameMenu[currentScene]) return;
            if (!menuAllowed) return;
            needsClear = true;
            this.pushScene(13, args);
            return;
        }
        if (event == 1) {
            if (needsClear) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 130, 130);
            }
            // Only the full-screen text and page states clear the screen before their next paint.
            needsClear = minigameState == 1 || minigameState == 2 || minigameState == 9 || minigameState == 10 || minigameState == 8;
            setItemLabels(fontWhite, 1, -1);
            String text = "";
            switch (minigameState) {
                case 1: {
                    text = this.getString(altKeyLayout ? 3801091 : 3801090);
                    this.drawCenteredMessage(text, 3, 17, 124, 85);
                    return;
                }
                default: {
                    return;
                }
                case 2: {
                    if (!freePlay) return;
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
                    int width = fontWhite.stringWidth(text);
                    fontWhite.drawString(graphics, text, (130 - width) / 2, 10, 12, 4);
                    return;
                }
                case 5: {
                    this.drawDialPad();
                    text = this.getString(3801125);
                    this.fillRoundedRect(1, 0, 129, 13, 18568, 6724044);
                    int width = fontWhite.stringWidth(text);
                    fontWhite.drawString(graphics, text, (130 - width) / 2, 10, 12, 4);
                    return;
                }
                case 6: {
                    this.drawDialPad();
                    miniGameIcons.drawFrame(graphics, 0, 57, 50, 0);
                    return;
                }
                case 7: {
                    this.drawDialPad();
                    miniGameIcons.drawFrame(graphics, 1, 57, 50, 0);
                    return;
                }
                case 8: {
                    text = this.getString(3801094);
                    this.drawCenteredMessage(text, 4, 41, 121, 48);
                    return;
                }
                case 9: {
                    this.drawPage(3, fontDark);
                    return;
                }
                case 10: 
            }
            this.drawPage(2, fontDark);
            return;
        }
        if (event == 2) {
            this.initMinigame();
            // Continue mode skips the intro text and goes straight to the next state.
            minigameState = freePlay ? 2 : 1;
            padSprite = new Widget();
            padSprite.load(3408);
            lifeIcon = new Widget();
            lifeIcon.load(3408);
            needsClear = true;
            resultSoundPlayed = false;
            showHint = false;
            return;
        }
        if (event != 3) return;
        this.releaseMinigame();
        sequence = null;
        padSprite = null;
        lifeIcon = null;
    }

    // Fills the sequence with values 0..3, never repeating the previous one
    private static void shuffleSequence() {
        byte previous = -1;
        // previous starts at -1, so the first value is unrestricted. Each later value is redrawn
        // until it differs from the one before.
        for (int i = 0; i < sequence.length; i++) {
            do {
                // Masking gives 0..7 and each residue mod 4 comes up twice, so 0..3 are equally
                // likely.
                sequence[i] = (byte) ((minigameRandom.nextInt() & 7) % 4);
            } while (sequence[i] == previous);
            previous = sequence[i];
        }
    }

	private void drawDialPad()
	{
		graphics.setColor(16645605);
		graphics.fillRect(23, 18, 86, 100);

		graphics.setColor(13161727);
		for (int i = 0, offset = 0; i < 15; i++, offset += 6)
			graphics.drawLine(26, 27 + offset, 106, 27 + offset);

		String topLeftLabel = altKeyLayout ? "2" : "1";
		String topRightLabel = altKeyLayout ? "9" : "3";
		String bottomLeftLabel = altKeyLayout ? "4" : "7";
		String bottomRightLabel = altKeyLayout ? "7" : "9";

		graphics.setColor(0);
		graphics.drawRect(30, 34, 25, 25);
		graphics.drawRect(75, 34, 25, 25);
		graphics.drawRect(30, 70, 25, 25);
		graphics.drawRect(75, 70, 25, 25);

		// Each button has a lit and an unlit colour. Bits 1, 2, 4 and 8 of litButtons select
		// buttons 0 to 3.
		graphics.setColor((litButtons & 1) != 0 ? 16711680 : 6356992);
		graphics.fillRect(31, 35, 24, 24);
		fontBlack.drawString(graphics, topLeftLabel, 42, 68, 12, 4);

		graphics.setColor((litButtons & 2) != 0 ? 26367 : 10081);
		graphics.fillRect(76, 35, 24, 24);
		fontBlack.drawString(graphics, topRightLabel, 85, 68, 12, 4);

		graphics.setColor((litButtons & 4) != 0 ? 16776960 : 6381824);
		graphics.fillRect(31, 71, 24, 24);
		fontBlack.drawString(graphics, bottomLeftLabel, 42, 104, 12, 4);

		graphics.setColor((litButtons & 8) != 0 ? 65280 : 24832);
		graphics.fillRect(76, 71, 24, 24);
		fontBlack.drawString(graphics, bottomRightLabel, 85, 104, 12, 4);

		padSprite.drawFrame(graphics, 0, 35, 80, 0);

		// One life icon is drawn per remaining life, up to two.
		if (livesLeft >= 2)
			lifeIcon.drawFrame(graphics, 1, 93, 29, 0);

		if (livesLeft >= 1)
			lifeIcon.drawFrame(graphics, 1, 101, 29, 0);

		drawScore(30, 115, fontDark);
	}

	private void flashButton(int button)
	{
		// Indices 0 to 3 play sounds 30 to 33; any other index plays nothing.
		switch (button)
		{
		case 0:
			playSound(30, true);
			break;

		case 1:
			playSound(31, true);
			break;

		case 2:
			playSound(32, true);
			break;

		case 3:
			playSound(33, true);
			break;

		default:
			break;
		}
	}

	private boolean updateSequence()
	{
		// keys & ~prevKeys keeps only keys newly pressed this frame. Leaving before state 3 clears
		// chargeStageTime; leaving later keeps its value.
		if ((keys & ~prevKeys & 0x4000) != 0)
		{
			if (minigameState < 3)
				chargeStageTime = false;

			return true;
		}

		// The timer runs down before the switch, so every state sees this frame's elapsed time.
		memoryTimer -= (long) frameDelta;

		switch (minigameState)
		{
		case 1:
			if ((keys & ~prevKeys) != 0)
				minigameState = 2;
			break;

		case 2:
		{
			// Outside extended mode the choice is 0 at once. Otherwise -1 means keep waiting, and
			// memoryLevel becomes choice + 1.
			byte choice = freePlay ? mapKeyToAnswer() : (byte) 0;
			if (choice != -1)
			{
				litButtons = 0;
				sequenceLength = 3;
				// Starting at -1 lets the first expiry in state 4 step to index 0 before anything
				// flashes.
				sequencePos = -1;
				score = 0;
				livesLeft = 2;
				memoryLevel = choice + 1;
				roundPoints = 25;
				stepDelay = memoryLevel == 3 ? 200 : 300;
				memoryTimer = stepDelay;
				sequence = new byte[freePlay ? 12 : 6];
				shuffleSequence();
				minigameState = 4;
			}
			break;
		}

		case 3:
			if (memoryTimer <= 0L)
			{
				memoryTimer = stepDelay;
				minigameState = 4;
			}
			// Bit n of litButtons lights button n in drawDialPad, so sequence entries select
			// buttons 0 to 3.
			litButtons = 1 << sequence[sequencePos];
			break;

		case 4:
			if (memoryTimer <= 0L)
			{
				// The flash set up here lasts 2 * stepDelay, and the dark gap set in state 3 lasts
				// stepDelay. At 300 that is 600 on and 300 off, in frameDelta units.
				memoryTimer = 2 * stepDelay;
				sequencePos++;
				if (sequencePos >= sequenceLength)
				{
					sequencePos = 0;
					minigameState = 5;
				} else
				{
					minigameState = 3;
					flashButton(sequence[sequencePos]);
				}
			}
			litButtons = 0;
			break;

		case 5:
		{
			litButtons = 0;
			// litButtons mirrors the keys held now, so a pad button lights while pressed. Each
			// layout's key masks pair with the labels drawn in drawDialPad.
			litButtons |= (keys & (altKeyLayout ? 4 : 2)) != 0 ? 1 : 0;
			litButtons |= (keys & (altKeyLayout ? 512 : 8)) != 0 ? 2 : 0;
			litButtons |= (keys & (altKeyLayout ? 16 : 128)) != 0 ? 4 : 0;
			litButtons |= (keys & (altKeyLayout ? 128 : 512)) != 0 ? 8 : 0;
			// button newly pressed this frame
			int pressed;
			// Only one new press is taken per frame. If several arrive together, the lowest button
			// index wins; releases below follow the same rule.
			if ((keys & ~prevKeys & (altKeyLayout ? 4 : 2)) != 0)
				pressed = 0;
			else
			if ((keys & ~prevKeys & (altKeyLayout ? 512 : 8)) != 0)
				pressed = 1;
			else
			if ((keys & ~prevKeys & (altKeyLayout ? 16 : 128)) != 0)
				pressed = 2;
			else
			if ((keys & ~prevKeys & (altKeyLayout ? 128 : 512)) != 0)
				pressed = 3;
			else
				pressed = -1;
			if (pressed != -1)
				flashButton(pressed);
			// button released this frame
			int released;
			// A button counts as released when its bit is clear in keys but set in prevKeys.
			// Answers are judged on release; a press only plays the button's sound.
			if (((keys | ~prevKeys) & (altKeyLayout ? 4 : 2)) == 0)
				released = 0;
			else
			if (((keys | ~prevKeys) & (altKeyLayout ? 512 : 8)) == 0)
				released = 1;
			else
			if (((keys | ~prevKeys) & (altKeyLayout ? 16 : 128)) == 0)
				released = 2;
			else
			if (((keys | ~prevKeys) & (altKeyLayout ? 128 : 512)) == 0)
				released = 3;
			else
				released = -1;
			if (released != -1)
			{
				// A wrong release costs a life. The same sequence at the same length is replayed
				// through state 7, because sequencePos goes back to -1.
				if (released == sequence[sequencePos])
				{
					sequencePos++;
					if (sequencePos >= sequenceLength)
					{
						playSound(23, true);
						score += roundPoints;
						sequencePos = -1;
						sequenceLength++;
						// A level ends once the sequence outgrows the array. With 6 entries,
						// rounds run at lengths 3 to 6, and the increment to 7 ends the level.
						if (sequenceLength > sequence.length)
						{
							memoryLevel++;
							playSound(26, true);
							if (memoryLevel == 2)
								stepDelay = (stepDelay * 2) / 3;
							// Outside extended mode, a level completed at memoryLevel 2 or below
							// restarts at length 3 with shuffleAnswers called again. Extended mode
							// goes to results after a single level.
							if (memoryLevel <= 2 && !freePlay)
							{
								sequenceLength = 3;
								memoryTimer = 3000L;
								shuffleSequence();
								minigameState = 8;
							} else
							{
								memoryTimer = 3000L;
								minigameState = 10;
							}
						} else
						{
							memoryTimer = 1000L;
							minigameState = 6;
						}
					}
				} else
				{
					playSound(22, true);
					livesLeft--;
					sequencePos = -1;
					memoryTimer = 1000L;
					minigameState = 7;
				}
			}
			break;
		}

		case 6:
			if (memoryTimer <= 0L)
				minigameState = 4;
			break;

		case 7:
			// livesLeft starts at 2, so the second mistake ends the game. A positive score leads
			// to state 10, otherwise to state 9.
			if (memoryTimer <= 0L)
				if (livesLeft == 0)
				{
					if (score > 0)
					{
						memoryTimer = 3000L;
						minigameState = 10;
					} else
					{
						memoryTimer = 3000L;
						minigameState = 9;
					}
				} else
				{
					minigameState = 4;
				}
			break;

		case 8:
			if ((keys & ~prevKeys & 0x208020) != 0)
			{
				savedScore = score;
				memoryTimer = stepDelay;
				minigameState = 4;
			}
			break;

		case 9:
		case 10:
			// resultSoundPlayed makes the sound play once; this method never clears it.
			if (!resultSoundPlayed)
			{
				playSound(25, true);
				resultSoundPlayed = true;
			}
			if ((keys & ~prevKeys & 0x4000) != 0 || (keys & ~prevKeys & 0x8000) != 0)
				return true;
			break;

		default:
			break;
		}
		return false;
	}

	private void handleLocationView(int event, int stackIndex, int args[])
	{
		switch (event)
		{
		case 0:
			remainingTime -= (long) frameDelta;
			dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
			if (locationLoaded)
				updateLocation();
			Widget.updateAll();
			// Only the call for the topmost depth handles input. The else-if chain sets a
			// priority, so at most one of these branches runs per frame.
			if (stackIndex == stackTop)
			{
				if (!locationLoaded)
					pushScene(10, args);
				else
				if (statsScreenPending && !scriptedMode)
					pushScene(36, args);
				else
				if (scriptedMode && locationLoaded)
				{
					currentTarget = (new byte[] {
						2, 1, 0
					});
					Actor.actors[Actor.activeIndex].setMode(3);
				} else
				if (onDate)
				{
					byte targetId = dateActivityIds[dateChoice];
					byte found = 0;
					for (byte index = 0; index < panels.length; index++)
					{
						// This finds the first object whose data[0] equals the target id. If none
						// matches, found stays 0 and the currentTarget points at object 0.
						if (panels[index].data == null || panels[index].data[0] != targetId)
							continue;
						found = index;
						break;
					}

					currentTarget = (new byte[] {
						dateActivityIds[dateChoice], 1, found
					});
					Actor.actors[Actor.activeIndex].setMode(3);
				} else
				if (dialogVisible)
				{
					dialogTimer -= frameDelta;
					markActors(true);
					Actor.frozen = true;
					modalActive = true;
					if (!dialogSoundPlayed)
					{
						playSound(7, false);
						dialogSoundPlayed = true;
					}
					// The dialog closes only after dialogTimer runs out and a key is newly
					// pressed, so an early press is ignored. showDialog sets the timer to 2000.
					if ((keys & ~prevKeys) != 0 && dialogTimer <= 0)
					{
						dialogVisible = false;
						dialogSoundPlayed = false;
						markActors(false);
						Actor.frozen = false;
						modalActive = false;
					}
				} else
				if (idleWaiting)
				{
					inboxTimer -= frameDelta;
					// On timeout or a new 0x4000 press, scenes 13, 14 and 17 are pushed in that
					// order, but never while overlayActive.
					if ((inboxTimer <= 0 || (keys & ~prevKeys & 0x4000) != 0) && !overlayActive)
					{
						pushScene(13, args);
						pushScene(14, (new int[] {
							0
						}));
						pushScene(17, args);
						idleWaiting = false;
					}
				} else
				if (countUnreadMessages() != 0 && !idleWaiting)
				{
					// The wait starts once; after that, idleWaiting routes later frames to the
					// branch above.
					inboxTimer = 5000;
					idleWaiting = true;
				} else
				if ((keys & ~prevKeys & 0x4800) != 0)
				{
					pushScene(13, args);
				}
				if ((keys & ~prevKeys & 0x400) != 0)
				{
					currentTarget = (new byte[] {
						28, 1, 0
					});
					Actor.actors[Actor.activeIndex].setMode(3);
				}
				if (cityMapPending && !onDate)
					if (firstFade)
					{
						playSound(0, true);
						firstFade = false;
					} else
					{
						pushScene(29, args);
					}
				if (daysLeft <= 0 && !timeUpQueued && !endingReached)
				{
					// The timeUpQueued flag makes this block run only once.
					timeUpQueued = true;
					eventStep = 0;
					addDialog(3932380, guideId, 3932379, -1, null);
					scheduleEvent(48, clock, (new short[] {
						-2, -1, (short)(cmdCount - 1)
					}));
				}
				if (resetPending)
				{
					// The flag is cleared before resetScenes, and the return skips the rest of
					// this frame's update.
					resetPending = false;
					resetScenes(1, true, args);
					return;
				}
			}
			break;

		case 1:
			if (cityMapPending && !modalActive)
			{
				// -16777216 is 0xFF000000; setColor keeps only the low 24 bits, which gives black.
				// The return below skips all scene drawing while faded out.
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, 130, 130);
				if (!textHidden)
				{
					fontWhite.drawString(graphics, getString(3342373), 65, 65, 0, 1);
				}
				return;
			}
			dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 1, args);
			if (!overlayActive)
			{
				Widget.drawAll(graphics, 0);
				if (Actor.morning || Actor.evening || Actor.showing)
					if (!Actor.actors[Actor.activeIndex].isBusy() && Actor.actors[Actor.activeIndex].bubble != null)
					{
						// The + binds tighter than <<, so the shift applies to panels.length + 1.
						// With 5 panels the depth is 96 + 17 = 113.
						Actor.actors[Actor.activeIndex].bubble.depth = (panels.length + 1 << 4) + 16 + 1;
						Actor.actors[Actor.activeIndex].bubble.update();
						Actor.actors[Actor.activeIndex].bubble.draw(graphics);
					}
				if (statusBoxVisible && !dialogVisible && screenStack[stackTop] != 12)
				{
					if (Actor.morning)
						drawStatusBox(0, statLabels[0], 1, getString(3801121));
					else
					if (Actor.evening)
						drawStatusBox(1, statLabels[1], 2, getString(3801122));
					statusBoxTimer -= frameDelta;
					if ((keys & ~prevKeys) != 0 && statusBoxTimer <= 0)
					{
						statusBoxVisible = false;
						modalActive = false;
						markActors(false);
						// Actors are unfrozen only when minutesOfDay() is below 360 or at least
						// 720.
						if (minutesOfDay() < 360 || minutesOfDay() >= 720)
							Actor.frozen = false;
					}
				}
			}
			if (iconSet != null && unreadIndicator != null)
				drawBanner(fontWhite);
			if (stackIndex == stackTop)
			{
				if (dialogVisible && !scriptedMode && !overlayActive && dialogText != null)
				{
					// The first pass gives the line count that sizes the box, and the text is
					// drawn again on top. Beyond 3 lines the box rises 10 for every two extra
					// lines: 7 lines lift it by 20 and make it 75 high.
					int lines = fontWhite.drawWrapped(graphics, dialogText, 65, 45, 112, 80, 9, 65553);
					fillRoundedRect(6, 45 - (lines > 3 ? ((lines - 3) / 2) * 10 : 0), 118, 10 + lines * 10 - 5, 18568, 6724044);
					fontWhite.drawWrapped(graphics, dialogText, 65, 48 - (lines > 3 ? ((lines - 3) / 2) * 10 : 0), 112, 80, 9, 17);
				} else
				if (!statusBoxVisible && currentTarget != null && !scriptedMode && !overlayActive && !statusBoxVisible)
					drawMessage(graphics, 0);
				if (currentTarget != null && !dialogVisible && !statusBoxVisible)
				{
					targetPointer.update();
					targetPointer.draw(graphics);
				}
			}
			break;

		case 2:
			locationLoaded = false;
			statsScreenPending = false;
			scriptedMode = false;
			if (targetPointer != null)
				targetPointer.setState(1);
			meter = 100;
			textHidden = false;
			firstFade = true;
			dialogVisible = false;
			markActors(false);
			Actor.frozen = false;
			modalActive = false;
			selectedIndex = -1;
			break;

		case 3:
			releaseTiles();
			statsScreenPending = false;
			idleWaiting = false;
			selectedIndex = -1;
			break;
		}
	}

	private void drawMessage(Graphics g, int i)
	{
		byte index = currentTarget[2];
		String targetName = "";
		if (currentTarget[1] == 0)
		{
			Actor actor = Actor.actors[index];
			switch (currentTarget[0])
			{
			case 0:
				targetName = characterNames[currentTarget[2]];
				break;

			default:
				break;
			}
			targetPointer.x = actor.posX + 0;
			targetPointer.y = actor.posY - 30;
		} else
		{
			// An out-of-range object index falls back to object 0.
			if (index >= panels.length)
				index = 0;
			Widget widget = panels[index];
			switch (currentTarget[0])
			{
			case 1:
				targetName = placeNames[currentTarget[3]];
				break;

			default:
				break;
			}
			targetPointer.x = widget.x + widget.offsetX;
			targetPointer.y = widget.y + widget.offsetY;
		}
		targetPointer.update();
		targetPointer.draw(g);
		if (targetName.length() > 0)
		{
			int width = fontDark.stringWidth(itemNames[currentTarget[0]] + " " + targetName);
			// When the item name and targetName together are wider than 129 pixels, "|" replaces the space
			// before targetName.
			targetName = (width > 129 ? "|" : " ") + targetName;
		}
		fillRoundedRect(0, 0, 129, 27, 18568, 6724044);
		Widget.setCaption(itemNames[currentTarget[0]] + targetName);
		fontWhite.drawString(graphics, itemNames[currentTarget[0]] + targetName, 65, 12, 0, 17);
		// The earlier highlight is dropped once the currentTarget is not of type 1.
		if (currentTarget[0] != 1 && highlightActive)
		{
			panels[highlightedIndex].setState(0);
			Actor.actors[Actor.activeIndex].setPose(0);
			highlightActive = false;
		}
		if (currentTarget[0] == 1)
		{
			if (panels[index].flags == 0)
			{
				if (!highlightActive)
				{
					highlightActive = true;
					panels[index].setState(1);
				} else
				{
					panels[index].setState(1);
				}
				highlightedIndex = index;
			}
		} else
		{
			drawClockAndCounter(durations[currentTarget[0]], activityMoney[currentTarget[0]]);
		}
	}

	public void drawClockAndCounter(short minutes, short count)
	{
		// The minutes are split into hours and minutes, each padded to two digits, so 545 gives
		// "09h05". A value of 0 draws no clock.
		int hourPart = minutes / 60;
		int minutePart = minutes % 60;
		if (hourPart != 0 || minutePart != 0)
		{
			if (hourPart < 10 && minutePart < 10)
				clockText = "0" + hourPart + "h0" + minutePart;
			else
			if (hourPart < 10)
				clockText = "0" + hourPart + "h" + minutePart;
			else
			if (minutePart < 10)
				clockText = "" + hourPart + "h0" + minutePart;
			else
				clockText = "" + hourPart + "h" + minutePart;
			// For currentTarget type 2, the clock text is blanked while getCalendarField(0L, 11) is
			// below 12.
			clockText = currentTarget[0] == 2 && getCalendarField(0L, 11) < 12 ? "" : clockText;
			int x = 12;
			int anchor = 4;
			if (currentTarget[0] == 0)
			{
				clockText = clockText + " " + getString(3801126);
				x = 65;
				anchor = 1;
			} else
			if (count == 0)
			{
				x = 65;
				anchor = 1;
			}
			graphics.setColor(16777215);
			fontWhite.drawString(graphics, clockText, x, 23, 0, anchor | 0x10);
		}
		if (count != 0)
		{
			// A positive count shows "???". A negative count shows its magnitude padded to three
			// digits, so -7 gives "007".
			if (count > 0)
				counterText = "???";
			else
			if (Math.abs(count) < 10)
				counterText = "00" + Math.abs(count);
			else
			if (Math.abs(count) < 100)
				counterText = "0" + Math.abs(count);
			else
				counterText = "" + Math.abs(count);
			iconSet.drawFrame(graphics, 7, 113, 26, 0);
			graphics.setColor(16777215);
			fontWhite.drawString(graphics, counterText, 113, 23, 0, 24);
		}
	}

	private static void showDialog(int textId)
	{
		// -1 means no dialog, and the state is left unchanged.
		if (textId == -1)
		{
			return;
		}
		dialogVisible = true;
		dialogTimer = 2000;
		dialogText = formatText(getStringResource(textId), 0, null, 0);
		modalActive = true;
	}

	public void drawStatusBox(int stat, String statLabel, int amount, String message)
	{
		fillRoundedRect(8, 45, 114, 36, 18568, 6724044);
		fontWhite.drawWrapped(graphics, message, 65, 45, 110, 50, 12, 17);
		iconSet.drawFrame(graphics, stat + 2, 28, 72, 0);
		fontDark.drawString(graphics, statLabel + " : - " + amount, 43, 70, 12, 4);
	}

	/**
	 * The selection moves through cityMapNodes columns 2 to 5 by the first matching new key
	 * press. Without such a press the input is returned as is.
	 */
	public byte moveMapSelection(byte tile)
	{
		byte nextTile = tile;
		if ((keys & ~prevKeys) != 0)
		{
			if ((keys & ~prevKeys & 0x40010) != 0)
				nextTile = cityMapNodes[tile][2];
			else
			if ((keys & ~prevKeys & 0x20004) != 0)
				nextTile = cityMapNodes[tile][3];
			else
			if ((keys & ~prevKeys & 0x80040) != 0)
				nextTile = cityMapNodes[tile][4];
			else
			if ((keys & ~prevKeys & 0x100100) != 0)
				nextTile = cityMapNodes[tile][5];
		}
		return nextTile;
	}

	public static final boolean sceneEnabled[] = {
		false, true, true, true, true, true, false, false, true, false, 
		false, false, true, true, true, true, true, true, true, false, 
		false, false, false, false, false, false, false, false, false, false, 
		false, false, false, true, false, false, true, true
	};






	public static long remainingTime;

	public static boolean altKeyLayout;

	private static Image splashImage;

	private static String pendingText;

	private static byte scratch[];

	private static int tickCount;



	private static String placeholderTag = "#(ABC)";

	private static int intBuffer[];

	public static byte mapBytes[];




	public static byte gameMode;





	private static boolean overlayActive;


	private static short meter;


	private static short savedScore;


	private static int litButtons;

	private static byte sequence[];

	private static int sequenceLength;

	private static int sequencePos;

	private static long memoryTimer;

	private static int stepDelay;

	private static int roundPoints;

	private static int memoryLevel;






	public static boolean textHidden;

	private static boolean highlightActive = false;

	private static int inboxTimer;

	private static boolean idleWaiting;

	private static boolean firstFade;

	private static boolean resetPending = false;

	public static boolean scriptedMode;

	private static int highlightedIndex;

	private static boolean dialogSoundPlayed;

	public static String clockText = " ";

	public static String counterText = " ";




    public static short[] levelIds = new short[] {
        (short)72,
        (short)73,
        (short)74,
        (short)75,
        (short)76,
        (short)77,
        (short)78
    };
    private static int lastSelection;
    public static boolean backRequested;
    private static boolean pageChanged = false;
    public static int slotToSave;
    public static int saveStep;
    public static int stageTimer;
    private static boolean quitAfterSave;
    private static String[] choiceLabels;
    public static boolean exitCancelled;
    private static Widget mapBackground;
    private static Widget mapMarker;
    private static Widget mapArrows;
    private static String[] tileNames;
    private static byte selectedTile;
    private static int minutes;
    private static boolean dragging;
    private static String nameText;
    private static boolean nameChanged;
    private static int nameSlot;
    private static String nameTitle;
    public static int clipY;
    public static int clipW;
    public static Actor[] sortedActors;
    public static byte[][] cellOccupants;
    public static int levelCols;
    public static int levelRows;
    public static byte[] levelBytes;
    public static int readPos;
    public static boolean mapReady;
    public static int slotMask;
    private static boolean busyFlag;
    /**
     * There is one image per background layer. It stays null when that layer uses its colorPalette
     * entry instead.
     */
    private static Image[] frameImages = new Image[3];
    private static int eventCount;
    public static int messageCount = 0;

    // Scene handlers: event 0 updates, 1 paints, 2 enters, 3 leaves the scene.
    private void handleSaveEvent(int event, int stackIndex, int[] args) {
	if (event == 0) {
	    if (stackIndex == stackTop) {
		stageTimer -= frameDelta;
		switch (saveStep) {
		case 0:
		    if (needsRedraw) {
			dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
		    }

		    // Choices 0 and 1 both go on to save, while 2 or -1 leaves without saving.
		    switch (pollMenuSelection(3)) {
		    case -1:
		    case 2:
			popScene(true);
			break;

		    case 0:
		    case 1:
			saveStep++;
			break;
		    }

		    break;

		case 1:
		    needsRedraw = true;
		    // While saving, the scene beneath is still updated unless it is scene 13.
		    if (screenStack[stackTop - 1] != 13) {
			dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
		    }

		    // Any exception from saving or listing the stores goes to stage 3 instead of 2. Either
		    // way the message is held until the 2500 countdown runs out.
		    try {
			saveGame(slotToSave);
			RecordStore.listRecordStores();
			playSound(24, true);
			saveStep++;
		    } catch (Exception e) {
			System.out.println("recordstore save 1 exception");
			saveStep = 3;
		    }

		    stageTimer = 2500;
		    break;

		case 2:
		case 3:
		    if (stageTimer <= 0) {
			// Cursor 1 leads on to scene 33, and any other choice returns to the scene beneath.
			if (cursor == 1) {
			    quitAfterSave = true;
			    pushScene(33, args);
			} else {
			    popScene(true);
			}
		    }
		}
	    }
	} else if (event == 4) {
	    // Leaving early is allowed once the save has finished or the exit prompt was cancelled.
	    if (exitCancelled || saveStep == 3 || saveStep == 2) {
		popScene(true);
	    }
	} else if (event == 1) {
	    switch (saveStep) {
	    case 0:
		if (needsRedraw) {
		    dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 1, args);
		    // A negative daysLeft is shown as text followed by its magnitude, so -3 gives the
		    // text then " 3". Otherwise the number comes first.
		    drawDialog(daysLeft < 0 ? (new StringBuffer()).append(getString(3342368)).append(" ").append(-daysLeft).toString()
			    : (new StringBuffer()).append(daysLeft).append(getString(3342369)).toString(), choiceLabels,
			    cursor, -1, -1, -1, 0, false);
		    needsRedraw = false;
		    // drawnMenuCursor records the drawn entry, so later frames repaint only the menu, and only when
		    // the cursor moves.
		    drawnMenuCursor = cursor;
		    resumeCursor = cursor;
		} else if (cursor != drawnMenuCursor) {
		    showMenu(choiceLabels, cursor);
		    drawnMenuCursor = cursor;
		}
		break;

	    case 1:
	    case 2:
		if (!quitAfterSave) {
		    if (needsRedraw) {
			if (screenStack[stackTop - 1] != 13) {
			    dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 1, args);
			}

			firePending = false;
			fillRoundedRect(9, 49, 112, 33, 18568, 6724044);
			fontWhite.drawString(graphics, getString(3342366), 65, 61, 12, 1);
			needsRedraw = false;
			drawnMenuCursor = cursor;
			resumeCursor = cursor;
		    }
		}
		break;

	    case 3:
		if (needsRedraw) {
		    if (screenStack[stackTop - 1] != 13) {
			dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 1, args);
		    }

		    drawTitleBar(getString(3342367), 49, 112, 48);
		    needsRedraw = false;
		    drawnMenuCursor = cursor;
		    resumeCursor = cursor;
		}
	    }
	} else if (event == 2) {
	    menuAllowed = false;
	    choiceLabels = new String[] {
		getString(3342363), getString(3342364), getString(3342365)
	    };
	    // args[0] is the level passed to saveGame and args[1] the starting stage. Passing 1 skips
	    // the question.
	    slotToSave = args[0];
	    saveStep = args[1];
	    cursor = 0;
	    quitAfterSave = false;
	    exitCancelled = false;
	    needsRedraw = true;
	    drawnMenuCursor = cursor;
	    releaseArchiveData();
	} else if (event == 3) {
	    menuAllowed = true;
	}

    }

    private void handleTravelMap(int event, int stackIndex, int[] args) {
	if (event == 0) {
	    if (stackIndex == stackTop) {
		selectedTile = moveMapSelection(selectedTile);
		// keys & ~prevKeys keeps only keys newly pressed this frame, so holding a key fires once.
		if ((keys & ~prevKeys & 0x4800) != 0) {
		    pushScene(13, args);
		} else if ((keys & ~prevKeys & 0x208020) != 0) {
		    // Choosing the current location costs no time. Any other choice advances the clock by
		    // the travel minutes and switches to scene 9.
		    if (selectedTile == currentLevel) {
			returnToMenu();
		    } else {
			// minutes holds the value computed when the selection was last painted.
			setGameTime(0, 0, minutes);
			nextLevel = selectedTile;
			returnToMenu();
			replaceScene(9, true, args);
		    }
		}
	    }
	} else if (event == 4) {
	    dragging = true;
	} else if (event == 1) {
	    if (stackIndex == stackTop) {
		// With the selection unchanged, only the 15 by 15 area around mapMarker is repainted.
		if (selectedTile == lastTile && !needsRedraw) {
		    graphics.setClip(mapMarker.x - 6, mapMarker.y - 6, 15, 15);
		    mapBackground.update();
		    mapBackground.draw(graphics);
		    graphics.setClip(0, 0, 130, 130);
		} else {
		    playSound(34, true);
		    lastTile = selectedTile;
		    graphics.setColor(0);
		    graphics.fillRect(0, 0, 130, 130);
		    mapBackground.update();
		    graphics.setClip(0, 13, 130, 102);
		    mapBackground.draw(graphics);
		    graphics.setClip(0, 0, 130, 130);
		    mapMarker.setPosition(cityMapNodes[selectedTile][0] - 1, cityMapNodes[selectedTile][1] - 3);
		    mapMarker.update();
		    mapMarker.draw(graphics);
		    int dx = cityMapNodes[selectedTile][0] - cityMapNodes[currentLevel][0];
		    int dy = cityMapNodes[selectedTile][1] - cityMapNodes[currentLevel][1];
		    // Travel time is the Manhattan distance divided by 4, rounded down: dx 10 and dy -6
		    // give 16 / 4 = 4 min.
		    minutes = (Math.abs(dx) + Math.abs(dy)) / 4;
		    String timeText = (new StringBuffer()).append(", ").append(minutes).append("min").toString();
		    mapArrows.drawFrame(graphics, 103, 3, 12, 4);
		    mapArrows.drawFrame(graphics, 104, 120, 12, 8);
		    fontWhite.drawString(graphics,
			    (new StringBuffer()).append(tileNames[selectedTile]).append(timeText).toString(), 65, 11, 6, 1);
		    drawBanner(fontWhite);
		    needsRedraw = false;
		}

		if (dragging) {
		    dragging = false;
		}

		mapMarker.draw(graphics);
		mapMarker.update();
	    }
	} else if (event == 2) {
	    menuAllowed = false;
	    mapBackground = new Widget(652);
	    mapBackground.setLayer(0);
	    mapBackground.setPosition(65, 65);
	    mapMarker = new Widget(652);
	    mapMarker.setLayer(1);
	    mapArrows = new Widget(968);
	    // A currentLevel of 1 is shown, and stored back, as 0.
	    if (currentLevel == 1) {
		currentLevel = 0;
	    }

	    lastTile = -1;
	    selectedTile = (byte)currentLevel;
	    tileNames = new String[7];

	    // There are seven names, the same count as levelIds, and selectedTile indexes both these
	    // names and cityMapNodes.
	    for (byte tile = 0; tile < 7; tile++) {
		tileNames[tile] = placeNames[tile];
	    }

	    dragging = false;
	    releaseArchiveData();
	} else if (event == 3) {
	    mapBackground.release();
	    mapBackground = null;
	    mapMarker.release();
	    mapMarker = null;
	    mapArrows.release();
	    mapArrows = null;
	    firePending = false;
	    menuAllowed = true;
	}

    }

    public void returnToMenu() {
	cityMapPending = false;
	popScene(true);
    }

    private void handleGameLoading(int event, int stackIndex, int[] args) {
	if (event == 0) {
	    // Loading advances one step per update, so the loading text from the paint event shows
	    // between steps.
	    switch (loadStep) {
	    case 0:
		cmdCount = 0;
		messageCount = 0;
		eventsSuspended = false;
		eventCount = 0;

		for (int k = 0; k < 42; k++) {
		    milestones[k] = 0;
		}

		actionUseCounts = new byte[9][38];
		++loadStep;
		break;

	    case 1:
		// A pendingId of -1 starts a new game, and any other value is passed to loadGame.
		if (pendingId == -1) {
		    loadStrings();
		    resetClock();
		    resetTables();
		    initNewGame();
		    clearProgress();
		    nextLevel = 0;
		    hasSave = true;
		    cheatMode = true;
		} else {
		    try {
			loadGame(pendingId);
			resetTables();
		    } catch (Exception e) {
			System.out.println((new StringBuffer()).append("small shitty problem ").append(e).toString());
			// The step is not advanced here, so the same load is tried again on the next update.
			return;
		    }
		}

		++loadStep;
		break;

	    case 2:
		flashVisible = true;
		alertActive = false;
		Actor.createActors(63, 53);
		++loadStep;
		break;

	    case 3:
		// In mode 1 the pages are linked in fixed pairs before any saved selection is restored.
		if (Actor.mode == 1) {
		    Actor.actors[1].link(Actor.actors[6]);
		    Actor.actors[4].link(Actor.actors[8]);
		    Actor.actors[3].link(Actor.actors[7]);
		    Actor.actors[2].link(Actor.actors[5]);
		}

		if (pendingId != -1) {
		    loadSelection();
		}

		++loadStep;
		break;

	    case 4:
		replaceScene(6, true, args);
	    }
	} else if (event == 1) {
	    graphics.setClip(0, 0, 130, 130);
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 130, 130);
	    fontWhite.drawString(graphics, getString(3342370), 65, 65, 0, 1);
	} else if (event == 2) {
	    loadStep = 0;
	}

    }

    private void handleExitEvent(int event, int stackIndex, int[] args) {
	if (event == 0) {
	    if ((keys & ~prevKeys) != 0) {
		// Sound is off only while the menu is polled and is restored right after.
		boolean soundWas = soundEnabled;
		soundEnabled = false;
		int choice = pollMenuSelection(2);
		soundEnabled = soundWas;

		switch (choice) {
		case -1:
		case 1:
		    // exitCancelled also lets the save scene beneath close on event 4.
		    exitCancelled = true;
		    popScene(true);
		    break;

		case 0:
		    skipNextDraw = true;
		    try { Midlet.instance.destroyApp(true); } catch (Exception ignored) {}
		    break;
		}
	    }
	} else if (event == 1) {
	    if (needsRedraw) {
		if (screenStack[stackTop - 1] == 1) {
		    graphics.drawImage(backImage, 0, 0, 0);
		} else if (screenStack[stackTop - 1] == 13) {
		    graphics.setColor(16777215);
		    graphics.fillRect(0, 0, 130, 130);
		}

		drawDialog(getString(3801102), yesNoLabels, cursor, -1, -1, -1, 0, false);
		graphics.setColor(16777215);
		graphics.fillRect(0, 120, 130, 10);
		setItemLabels(fontDark, 1, 0);
		needsRedraw = false;
	    } else if (cursor != drawnMenuCursor) {
		showMenu(yesNoLabels, cursor);
		drawnMenuCursor = cursor;
	    }
	} else if (event == 2) {
	    // The cursor starts on entry 1, the choice that cancels.
	    highlightedRow = 1;
	    drawnMenuCursor = 1;
	    cursor = 1;
	    needsRedraw = true;
	}

    }

    private void handleStatsScreen(int event, int stackIndex, int[] args) {
	if (event == 0) {
	    if (stackIndex == stackTop) {
		backRequested = true;
		if ((keys & ~prevKeys & 0x8020) != 0) {
		    stopSound();
		    popScene(true);
		}
	    }
	} else if (event == 4) {
	    // nothing to do on this event
	} else if (event == 1) {
	    if (stackIndex == stackTop) {
		graphics.setClip(0, 0, 130, 130);
		graphics.setColor(4812199);
		// After the first frame, only the strips around the view are cleared before it is
		// repainted.
		if (!needsRedraw) {
		    graphics.fillRect(0, 0, 130, 18);
		    graphics.fillRect(0, 113, 130, 17);
		    graphics.fillRect(20, 55, 26, 58);
		}

		graphics.setClip(0, 0, 130, 119);
		Actor.actors[Actor.activeIndex].view.update();
		Actor.actors[Actor.activeIndex].view.draw(graphics);
		graphics.setClip(0, 0, 130, 130);
		if (needsRedraw) {
		    graphics.setColor(4812199);
		    graphics.fillRect(0, 0, 130, 130);
		    fontWhite.drawString(graphics, getString(3801108), 65, 26, 9, 1);
		    // The text id is offset by stats[4] / 12, rounded down, so 25 gives an offset of
		    // 2.
		    fontWhite.drawString(graphics, getString(3801108 + stats[4] / 12), 65, 53, 0, 1);
		    int index = 0;

		    // Four rows sit 15 pixels apart at y 66, 81, 96 and 111. Each row copies maxValues
		    // into stats before drawing it.
		    for (int rowY = 66; index < 4; rowY += 15) {
			stats[index] = maxValues[index];
			fontWhite.drawString(graphics, (new StringBuffer()).append(statLabels[0 + index]).append(":")
				.toString(), 49, rowY, 0, 4);
			iconSet.drawFrame(graphics, 2 + index, 94, rowY + 2, 0);
			fontWhite.drawString(graphics,
				(new StringBuffer()).append("").append(stats[index]).toString(), 127, rowY, 0, 8);
			++index;
		    }

		    setItemLabels(fontWhite, -1, 0);
		    needsRedraw = false;
		}

		setItemLabels(fontWhite, -1, 0);
	    }
	} else if (event == 2) {
	    Actor.actors[Actor.activeIndex].setVisible(1);
	    Actor.actors[Actor.activeIndex].view.setPosition(23, 65);
	    Actor.actors[Actor.activeIndex].view.setLayer(20);
	    needsRedraw = true;
	} else if (event == 3) {
	    Actor.actors[Actor.activeIndex].setVisible(0);
	    statsScreenPending = false;
	    backRequested = false;
	}

    }

    private void handleNameEntry(int event, int stackIndex, int[] args) {
	if (event == 0) {
	    // The scene beneath is updated every frame, even while this one is on top.
	    dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 0, args);
	    if (stackIndex == stackTop) {
		if (updateInput()) {
		    nameText = getKeyText();
		    nameChanged = true;
		} else if ((keys & ~prevKeys & 0x208000) != 0) {
		    // Confirming an empty field keeps the previous name and puts it back into the input.
		    if (inputBuffer.length() == 0) {
			nameText = characterNames[nameSlot];
			setKeyText(nameText);
		    }

		    characterNames[nameSlot] = nameText;
		    needsRedraw = true;
		    popScene(true);
		} else if ((keys & ~prevKeys & 0x4000) != 0) {
		    needsRedraw = true;
		    popScene(true);
		}
	    }
	} else if (event == 1) {
	    if (needsRedraw) {
		dispatchScene(stackIndex - 1, screenStack[stackIndex - 1], 1, args);
		nameChanged = true;
		needsRedraw = false;
	    }

	    if (nameChanged) {
		graphics.setClip(0, 0, 130, 130);
		drawNameEntry(nameTitle, nameText, capsLock ? "#(ABC)" : "#(abc)");
		graphics.setColor(16777215);
		graphics.fillRect(0, 120, 130, 10);
		setItemLabels(fontDark, 1, 6);
		nameChanged = false;
	    }
	} else if (event == 2) {
	    initKeyText();
	    nameSlot = args[0];
	    // Slot 0 mirrors Actor.mapName: it is read on enter and written back on leave.
	    if (nameSlot == 0) {
		characterNames[0] = Actor.mapName;
		nameTitle = getString(3342376);
	    } else {
		nameTitle = softKeyLabels[5];
	    }

	    nameText = characterNames[nameSlot];
	    setKeyText(nameText);
	    nameChanged = true;
	    capsLock = true;
	} else if (event == 3) {
	    if (nameSlot == 0) {
		Actor.mapName = characterNames[0];
	    }

	    releaseKeyText();
	    needsRedraw = true;
	}

    }

    public void drawNameEntry(String title, String text, String modeLabel) {
	// Long titles are cut to 13 characters
	if (title.length() > 13) {
	    // A 20-character title becomes 13 characters plus "...", 16 in all.
	    title = (new StringBuffer()).append(title.substring(0, 13)).append("...").toString();
	}

	drawInfoBox(title, 11, 35, 108, 35);
	// The caret sits after the last typed character, and -1 hides it.
	drawProgressLabel(text, caretVisible ? inputBuffer.length() : -1, 16, 50, 70);
	fontWhite.drawString(graphics, modeLabel, 116, 58, 0, 8);
    }

    /**
     * There is a single saved clip, so a second save before restoring overwrites the first.
     */
    public static void saveClip(Graphics graphics) {
	clipX = graphics.getClipX();
	clipY = graphics.getClipY();
	clipW = graphics.getClipWidth();
	clipH = graphics.getClipHeight();
    }

    public static void restoreClip(Graphics graphics) {
	graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The three slots are bits 0 to 2 of slotMask, and the lowest free one is returned, or -1 when
     * all are taken. For example, 0b101 returns 1 and becomes 0b111.
     */
    public static int allocSlot() {
	for (int i = 0; i < 3; i++) {
	    if ((slotMask & 1 << i) == 0) {
		slotMask |= 1 << i;
		return i;
	    }
	}

	return -1;
    }

    /**
     * Freeing a slot that is already free leaves slotMask unchanged.
     */
    public static void freeSlot(int i) {
	slotMask &= ~(1 << i);
    }

    public static void loadStrings() {
	markResource(53);
	loadResources();
	byte[][] nameBytes = (byte[][])getResource(53);

	// The resource must hold no more than 9 entries, the size of characterNames.
	for (int i = 0; i < nameBytes.length; i++) {
	    characterNames[i] = new String(nameBytes[i]);
	}

	reserve(53);
	loadResources();
    }

    // Loads the level in steps: 0 header, 1 background, 2 panel table, 3.. one panel each, then finishes.
    private boolean loadLevelChunk(int levelNumber, int chunkIndex) {
    	// levelNumber is the level index. chunkIndex is the chunk number, called with 0, 1, 2, ... until true
    	// is returned.
    	boolean done = false;
    	if (chunkIndex == 0) {
    		currentLevel = levelNumber;
    		slotMask = 0;
    		markResource(levelIds[levelNumber]);
    		loadResources();
    		levelBytes = getBytes(levelIds[levelNumber]);
    		reserve(levelIds[levelNumber]);
    		readPos = 0;
    		levelCols = levelBytes[readPos++] & 0xff;
    		levelRows = levelBytes[readPos++] & 0xff;
    		baseX = levelBytes[readPos++] & 0xff;
    		baseY = levelBytes[readPos++] & 0xff;
    		// Both branches consume the two stat bytes, so the panel data always starts at the
    		// same offset. hasConfig keeps earlier values for one load only, and morningReturn or
    		// newGameFirstLoad force 5 and 5.
    		if (!morningReturn && !newGameFirstLoad) {
    			if (!hasConfig) {
    				spawnCol = levelBytes[readPos++] & 0xff;
    				spawnRow = levelBytes[readPos++] & 0xff;
    			} else
    				readPos += 2;
    			hasConfig = false;
    		} else {
    			spawnCol = 5;
    			spawnRow = 5;
    			readPos += 2;
    			newGameFirstLoad = false;
    		}
    	} else if (chunkIndex == 1) {
    		// Three layers of 5 bytes each. A flag byte is followed by a 4-byte int, which is a
    		// colour when the flag is 0 and otherwise the id passed to loadImage.
    		for (int i = 0; i < 3; i++) {
    			if ((byte) readUnsignedByte(levelBytes, readPos++) == 0) {
    				colorPalette[i] = readInt(levelBytes, readPos);
    				frameImages[i] = null;
    			} else
    				frameImages[i] = loadImage(readInt(levelBytes, readPos));
    			readPos += 4;
    		}
    		// -1 marks a cell that no panel covers.
    		cellOccupants = new byte[levelRows][levelCols];
    		for (int j = 0; j < cellOccupants.length; j++) {
    			for (int j1 = 0; j1 < cellOccupants[j].length; j1++)
    				cellOccupants[j][j1] = (byte) -1;
    		}
    	} else if (chunkIndex == 2) {
    		// The count n fixes the last panel chunk at 2 + n: with 5 panels, values 3 to 7 read
    		// one panel each and 8 finishes the level. Chunks 3 onward need panels, so chunk 2
    		// must run first.
    		drawShadowBox(backGraphics, baseX, baseY - 48 - 2 - 6, levelRows, levelCols);
    		panels = new Widget[readUnsignedByte(levelBytes, readPos++)];
    	} else if (chunkIndex >= 3 && chunkIndex < 3 + panels.length) {
    		int i = chunkIndex - 3;
    		panels[i] = new Widget();
    		Widget worldWidget = panels[i];
    		// If reading fails, the error is printed and parsing goes on from the last readPos
    		// that readFrom returned.
    		try {
    			readPos = worldWidget.readFrom(levelBytes, readPos);
    			// Depths are 16 apart in file order, so panel 2 gets 48.
    			worldWidget.depth = (i << 4) + 16;
    			byte paintKind = levelBytes[readPos++];
    			worldWidget.setFlag(512, paintKind != 0);
    			if (paintKind != 0) {
    				int j = levelBytes[readPos++] & 0xff;
    				// Flags 32 and 64 add 1 and 2 to the last drawFrame argument, giving 3 when
    				// both are set.
    				worldWidget.drawFrame(backGraphics, j, worldWidget.x, worldWidget.y,
    						(worldWidget.hasFlag(32) ? 1 : 0) + (worldWidget.hasFlag(64) ? 2 : 0));
    				// A kind of 1 is painted into the background only, then flagged and released.
    				if (paintKind == 1) {
    					worldWidget.setFlag(1, true);
    					worldWidget.release();
    				}
    			}
    		} catch (Exception exception) {
    			System.out.println(exception);
    		}
    		worldWidget.flagA = levelBytes[readPos++];
    		worldWidget.flagB = levelBytes[readPos++];
    		worldWidget.flagC = levelBytes[readPos++];
    		if (levelBytes[readPos++] != 0) {
    			byte blockType = levelBytes[readPos++];
    			// This block is optional. It is a type byte followed by blockSizes[type] bytes,
    			// with the type kept at index 0, so a size of 3 gives a 4-byte array.
    			byte[] extraBlock = new byte[1 + blockSizes[blockType]];
    			extraBlock[0] = blockType;
    			for (int pos = 1; pos < extraBlock.length; pos++) {
    				extraBlock[pos] = levelBytes[readPos++];
    			}

    			worldWidget.extraData = extraBlock;
    		}

    		worldWidget.setFlag(256, readUnsignedByte(levelBytes, readPos++) != 0);
    		worldWidget.bounds = new byte[4];
    		worldWidget.bounds[0] = levelBytes[readPos++];
    		worldWidget.bounds[1] = levelBytes[readPos++];
    		worldWidget.bounds[2] = levelBytes[readPos++];
    		worldWidget.bounds[3] = levelBytes[readPos++];
    		// Bounds are unsigned cell x, y, width and height, and must lie inside the levelCols by
    		// levelRows grid. A later panel overwrites cells it shares with an earlier one.
    		int startCol = worldWidget.bounds[0] & 0xff;
    		int j1 = worldWidget.bounds[1] & 0xff;
    		int spanCols = worldWidget.bounds[2] & 0xff;
    		int spanRows = worldWidget.bounds[3] & 0xff;
    		// Mark the cells covered by this panel with its index
    		for (int rowOffset = 0; rowOffset < spanRows; rowOffset++) {
    			for (int colOffset = 0; colOffset < spanCols; colOffset++)
    				cellOccupants[j1 + rowOffset][startCol + colOffset] = (byte) i;

    		}

    	} else {
    		// Every page except the current one gets slot i % 2, alternating 0 and 1 by index.
    		int slotCount = 2;
    		reserve(levelIds[levelNumber]);
    		loadResources();
    		sortedActors = new Actor[Actor.actors.length];
    		for (int i = 0; i < Actor.actors.length; i++) {
    			Actor actor = Actor.actors[i];
    			if (slotCount > 0 && Actor.actors[Actor.activeIndex] != actor)
    				actor.setSlot(i % slotCount);
    		}

    		mapReady = true;
    		busyFlag = false;
    		pageChanged = false;
    		for (int i = 0; i < Actor.actors.length; i++) {
    			Actor.actors[i].pageIndex = 0;
    			Actor.actors[i].setMode(2);
    		}

    		if (onDate) {
    			activeActor.setFlag(256, true);
    			activeActor.stop();
    		}

    		// The bytes are dropped once parsed, and a new call with chunkIndex 0 reloads them.
    		levelBytes = null;
    		done = true;
    	}
    	return done;
    }
	private static short[] shortBuffer;
	private static int currentValue;
	public static byte[][] cellLayer;
	public static byte[][] cellFlags;
	/**
	 * Eight (col, row) offsets, clockwise, starting from the cell one row up.
	 */
	public static byte[] neighbourOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};

	public static Date gameDate = calendar.getTime();

	private static int lastItemA = -1;
	private static int lastItemB = -1;

	private void releaseTiles()
	{
		if (panels != null)
		{
			for (int i = 0; i < panels.length; i++)
			{
				if (panels[i] != null)
				{
					panels[i].release();
				}
				panels[i] = null;
			}
		}
		// panels is null from here on, so the walkability and depth lookups must not run until it
		// is rebuilt. The active actor is kept and every other actor is released.
		panels = null;
		cellLayer = null;
		cellFlags = null;
		for (int i = 0; i < Actor.actors.length; i++)
		{
			Actor actor = Actor.actors[i];
			if (actor != Actor.actors[Actor.activeIndex])
			{
				actor.release();
			}
		}
		currentTarget = null;
	}

	private void updateLocation()
	{
		processEvents();

		rebuildDrawOrder();

		for (int index = 0; index < panels.length; index++)
		{
			Widget tile = panels[index];
			if (tile != null && !tile.hasFlag(512))
			{
				tile.update(0);
			}
		}

		// One above the value tileBaseOffset returns when no blocker is found, so the first
		// actor's depth is never clamped below that value.
		int floorDepth = (panels.length + 1 << 4) + 16 + 1;
		for (int i = 0; i < actorCount; i++)
		{
			Actor actor = sortedActors[i];

			// Samples the cell 2 px below the actor and subtracts i, so later entries in the
			// sorted list get lower depths.
			int calcDepth = tileBaseOffset(actor.posX, actor.posY + 4 - (2 - 0)) - 1 - i;
			// Clamping against floorDepth keeps depths from rising along the draw order. Any bonus
			// added below also raises floorDepth, so the actors after it stay ordered relative to
			// it.
			actor.sprite.depth = floorDepth < calcDepth ? floorDepth - 1 : calcDepth;
			floorDepth = actor.sprite.depth;

			if (actor == Actor.actors[Actor.activeIndex] && actor.isActive())
			{
				// Extra depth offset for the current target type
				switch (currentTarget[0])
				{
					case 0:
						if (frozen)
						{
							actor.sprite.depth++;
							floorDepth++;
						}
						break;
					case 12:
						if (onDate)
						{
							actor.sprite.depth -= 115;
							floorDepth -= 115;
						}
						break;
					case 5:
					case 14:
					case 15:
						actor.sprite.depth += 25;
						floorDepth += 25;
						break;
					case 3:
						actor.sprite.depth += onDate ? 5 : 1;
						floorDepth += onDate ? 5 : 1;
						break;
					case 20:
					case 24:
					case 25:
						actor.sprite.depth += 20;
						floorDepth += 20;
						break;
					case 19:
						actor.sprite.depth += 80;
						floorDepth += 80;
						break;
					case 11:
						actor.sprite.depth = 0;
				}
			}
			actor.sprite.update(0);
		}
		mapReady = false;
		if (!busyFlag)
		{
			busyFlag = true;
			if (!onDate && locationMusic)
			{
				// Sound is forced on only for this call, so the level cue plays whatever the user
				// setting is. Levels outside 0..6 play nothing.
				boolean savedSound = soundEnabled;
				soundEnabled = true;
				switch (currentLevel)
				{
					case 0:
						playSound(9, true);
						break;
					case 1:
						playSound(8, true);
						break;
					case 2:
						playSound(10, true);
						break;
					case 3:
						playSound(11, true);
						break;
					case 4:
						playSound(13, true);
						break;
					case 5:
						playSound(12, true);
						break;
					case 6:
						playSound(14, true);
				}
				soundEnabled = savedSound;
			}
		}
	}

	public static void rebuildDrawOrder()
	{
		// Rebuild list
		actorCount = 0;
		for (int i = 0; i < Actor.actors.length; i++)
		{
			Actor.actors[i].refreshDepth();
		}

		// Sort
		for (int i = 0; i < actorCount; i++)
		{
			int lowest = i;
			for (int j = i + 1; j < actorCount; j++)
			{
				if (sortedActors[j].posY > sortedActors[lowest].posY)
				{
					lowest = j;
				}
			}
			Actor temporary = sortedActors[i];
			sortedActors[i] = sortedActors[lowest];
			sortedActors[lowest] = temporary;
		}
	}

	public static int pixelToCell(int pixelX, int pixelY)
	{
		// Packs the result as row << 8 | col. Offsets are scaled by 256, x is divided by 8 and y
		// by 4, then rotated into row and col. Example: an offset of (8, 4) from baseX/baseY gives
		// row 0, col 1. Callers decode with >> 8 and & 0xFF, which gives back the pair only while
		// col is 0..255.
		int isoX = pixelX - baseX << 8;
		int isoY = pixelY - baseY << 8;
		int xFrac = isoX >> 3;
		int yFrac = isoY >> 2;
		int row = yFrac - xFrac >> 1;
		int col = xFrac + yFrac >> 1;
		row >>= 8;
		col >>= 8;
		return row << 8 | col;
	}

	public static boolean isCellWalkable(int row, int col)
	{
		// Off-map cells are not walkable. Empty cells (-1) are walkable. Occupied cells are
		// walkable unless their panel has flag 256.
		return row >= 0 && row < levelRows && col >= 0 && col < levelCols ? cellOccupants[row][col] != -1 ? !panels[cellOccupants[row][col]].hasFlag(256) : true : false;
	}

	public static boolean isPixelWalkable(int pixelX, int pixelY)
	{
		// Only the 130 x 130 screen area is tested; anything outside it counts as blocked.
		if (pixelX < 130 && pixelY < 130 && pixelX >= 0 && pixelY >= 0)
		{
			int cell = pixelToCell(pixelX, pixelY);
			return isCellWalkable(cell >> 8, cell & 0xFF);
		}
		return false;
	}

	public static int tileBaseOffset(int pixelX, int pixelY)
	{
		int cell = pixelToCell(pixelX, pixelY);
		int row = cell >> 8;
		int col = cell & 0xFF;
		byte altLayer = -1;
		int i = 0;
		// Walks diagonally up to 4 cells. At each step it looks at the cell and at its (row-1,
		// col) and (row, col-1) neighbours, keeping the highest panel index that has flag 256 and
		// lacks flag 512.
		while (i < 4 && altLayer == -1)
		{
			row++;
			col++;
			byte topLayer = row >= 0 && row < levelRows && col >= 0 && col < levelCols ? cellOccupants[row][col] : -1;
			if (topLayer != -1 && (panels[topLayer].hasFlag(512) || !panels[topLayer].hasFlag(256)))
			{
				topLayer = -1;
			}

			byte leftLayer = row - 1 >= 0 && row - 1 < levelRows && col >= 0 && col < levelCols ? cellOccupants[row - 1][col] : -1;
			if (topLayer < leftLayer)
			{
				topLayer = leftLayer;
			}
			if (topLayer != -1 && (panels[topLayer].hasFlag(512) || !panels[topLayer].hasFlag(256)))
			{
				topLayer = -1;
			}
			leftLayer = row >= 0 && row < levelRows && col - 1 >= 0 && col - 1 < levelCols ? cellOccupants[row][col - 1] : -1;
			if (topLayer < leftLayer)
			{
				topLayer = leftLayer;
			}
			if (topLayer != -1 && (panels[topLayer].hasFlag(512) || !panels[topLayer].hasFlag(256)))
			{
				topLayer = -1;
			}
			altLayer = topLayer;
			i++;
		}

		// Depth is layer * 16 + 16; for example layer 3 gives 64. With no blocker it uses
		// (panels.length + 1) * 16 + 16.
		return altLayer == -1 ? (panels.length + 1 << 4) + 16 : (altLayer << 4) + 16;
	}

	public static void handleTap(int pixelX, int pixelY)
	{
		int cell = pixelToCell(pixelX, pixelY);
		int row = cell >> 8;
		int col = cell & 0xFF;
		int startRow = row;
		int startCol = col;
		currentTarget = null;
		boolean found = false;

		for (int index = 0; index < Actor.actors.length; index++)
		{
			Actor actor = Actor.actors[index];
			// Picks the first other actor with flag 2 within one cell in both axes. The break
			// leaves flag 4 untouched on every actor after it.
			if (actor != Actor.actors[Actor.activeIndex] && actor.hasFlag(2))
			{
				cell = pixelToCell(actor.posX, actor.posY);
				if (Math.abs(startCol - (cell & 0xFF)) > 1 || Math.abs(startRow - (cell >> 8)) > 1)
				{
					actor.setFlag(4, false);
				}
				else
				{
					currentTarget = new byte[]{0, 0, (byte) actor.kind};
					actor.setFlag(4, true);
					actor.setFlag(128, false);
					found = true;
					break;
				}
			}
		}

		// Offsets come in (col, row) pairs covering the 8 neighbours, not the tapped cell itself.
		// The first neighbouring panel with pathData wins, and only when no actor was picked.
		for (int i = 0; i < neighbourOffsets.length; i += 2)
		{
			col = startCol + neighbourOffsets[i];
			row = startRow + neighbourOffsets[i + 1];
			if (row >= 0 && row < levelRows && col >= 0 && col < levelCols)
			{
				byte layerIndex = cellOccupants[row][col];
				if (layerIndex != -1)
				{
					Widget layer = panels[layerIndex];
					if (layer.extraData != null && !found)
					{
						byte[] existing = layer.extraData;
						// Layout is [type, 1, layerIndex, payload]. The payload length comes from
						// blockSizes[type], so pathData needs at least that many bytes after its
						// type byte. When nothing matches, currentTarget stays null.
						byte[] adjusted = new byte[blockSizes[existing[0]] + 3];
						adjusted[0] = existing[0];
						adjusted[1] = 1;
						adjusted[2] = layerIndex;
						System.arraycopy(existing, 1, adjusted, 3, adjusted.length - 3);
						currentTarget = adjusted;
						break;
					}
				}
			}
		}
	}

	public static void markActors(boolean mark)
	{
		for (int actorIndex = 0; actorIndex < Actor.actors.length; actorIndex++)
		{
			if (Actor.actors[actorIndex].hasFlag(2))
			{
				Actor.actors[actorIndex].setFlag(32, mark);
			}
		}
	}

	/*
	 Draw a side of the box as stripes to add a pseudo 3D depth effect
	 */

	private static void drawStripes(Graphics g, int color, int thickness, int x/*BoxPosX*/, int y/*BoxPosY*/, int length, boolean rightward, boolean rising)
	{
		int startX = rightward ? x : x - length + 2;
		int endX = rightward ? x + length : x + 2;
		int dydx = rising ? -1 : 1;

		if (!rightward)
		{
			// Leftward runs start length/2 - 1 lower and climb, so both sides meet at x. The slope
			// is 1 px per 2-px stripe.
			y += (length >> 1) - 1;
			dydx = -dydx;
		}
		g.setColor(color);

		for (int stripeX = startX; stripeX < endX; stripeX += 2) // apply stripe effect using dotted lines
		{
			g.fillRect(stripeX, y, 2, thickness);
			y += dydx;
		}
	}

	/*
	 Tile a slanted length x height strip with a given Image.
	 */
	private static void drawTiledStrip(Graphics g, Image img, int height, int x0, int y0, int length, boolean rightward, boolean rising)
	{
		int startX = rightward ? x0 : x0 - length + 2;
		int endX = rightward ? x0 + length : x0 + 2;
		int tileWidth = img.getWidth();
		// Each tile row overlaps the next by the slant, half the tile width.
		int rowStep = img.getHeight() - tileWidth / 2 + 1;
		int stepX = tileWidth;
		int stepY = rowStep;
		int yShift = rising ? -stepX : stepX;
		yShift /= 2; // divide y height by 2 to add depth effect in y axis

		if (!rightward)
		{
			y0 += (length >> 1) - (stepX >> 1);
			yShift = -yShift;
		}
		saveClip(g);
		// The clip is needed because the last tile column can overhang the strip. saveClip and
		// restoreClip must stay paired.
		g.setClip(startX, 0, length, 130);

		for (int x = startX; x < endX; x += stepX)
		{
			int endY = y0 + height;
			for (int y = y0; y < endY; y += stepY)
			{
				g.drawImage(img, x, y, 0);
			}
			y0 += yShift;
		}
		restoreClip(g);
	}

	/*
	 Tile w x h rectangle with given Image.
	 */

	public static void tileImage(Graphics g, Image img, int x0, int y0, int w, int h)
	{
		int tileWidth = img.getWidth();
		int tileHeight = img.getHeight();

		// The last row and column can run past w and h. Nothing clips here.
		for (int y = y0; y < y0 + h; y += tileHeight)
		{
			for (int x = x0; x < x0 + w; x += tileWidth)
			{
				g.drawImage(img, x, y, 0);
			}
		}
	}

	/*
	 Draw flat 3D box using images and blocks of single color
	 x1,y1 top starting position w and h(length in cells)
	 */

	private static void drawShadowBox(Graphics g, int x1, int y1, int w, int h)
	{
		// Half the cell width of 16 per cell; for example w = 4 and h = 2 give wSpan 32 and hSpan 16.
		int wSpan = w * 16 / 2;
		int hSpan = h * 16 / 2;
		int height = 48;
		g.setColor(0);
		// Clears the whole screen, so this must be drawn before anything else on it.
		g.fillRect(0, 0, 130, 130);

		if (frameImages[0] != null)
		{
			tileImage(g, frameImages[0], x1 - wSpan, y1 + 6 + height + 2, wSpan + hSpan, (wSpan + hSpan) / 2);
		}
		else
		{
			fillBar(g, colorPalette[0], x1, y1, wSpan, hSpan);
		}

		drawStripes(g, 0x0, hSpan, x1 - wSpan - 6, y1 + 6 + height + (wSpan / 2), 6 + hSpan, true, false);
		drawStripes(g, 0x0, wSpan, x1 + hSpan + 6 - 2, y1 + 6 + height + (hSpan / 2), 6 + wSpan, false, false);
		drawStripes(g, colorPalette[4], 6, x1, y1, hSpan + 6, true, false);
		drawStripes(g, colorPalette[4], 6, x1 - 2, y1, wSpan + 6, false, false);

		// Walls are drawn after the floor and shadows, and the edge highlights after the walls, so
		// each layer covers the one before.
		if (frameImages[2] != null)
		{
			drawTiledStrip(g, frameImages[2], height, x1, y1 + 6, hSpan, true, false);
		}
		else
		{
			drawSideTab(g, colorPalette[2], x1, y1, hSpan, true);
		}

		if (frameImages[1] != null)
		{
			drawTiledStrip(g, frameImages[1], height, x1 - 2, y1 + 6, wSpan, false, false);
		}
		else
		{
			drawSideTab(g, colorPalette[1], x1, y1, wSpan, false);
		}

		drawStripes(g, 0x808080, 2, x1, y1 + 6 + height, hSpan, true, false);
		drawStripes(g, 0x404040, 2, x1 - 2, y1 + 6 + height, wSpan, false, false);
		drawStripes(g, 0x808080, 6, x1 - wSpan - 6, y1 + 6 + height + (wSpan / 2), 6 + hSpan, true, false);
		drawStripes(g, 0x404040, 6, x1 + hSpan + 6 - 2, y1 + 6 + height + (hSpan / 2), 6 + wSpan, false, false);
		drawStripes(g, colorPalette[4], 50, x1 - wSpan - 6, y1 + 4 + (wSpan / 2), 6, true, false);
		drawStripes(g, colorPalette[4], 50, x1 + hSpan, y1 + 6 + (hSpan / 2), 6, true, true);
	}

	/*
	 Plain colored area under the box, used when no image is loaded
	 */

	private static void fillBar(Graphics g, int color, int x, int y, int wSpan, int hSpan)
	{
		g.setColor(color);
		// The 56 matches 6 + 48 + 2, the floor offset used in drawShadowBox.
		g.fillRect(x - wSpan, y + 56, wSpan + hSpan, (wSpan + hSpan) / 2);
	}

	/*
	 Draw left or right side of the box, z long, as plain stripes starting from x1 y1
	 */

	private static void drawSideTab(Graphics g, int color, int x1, int y1, int length, boolean rightward)
	{
		drawStripes(g, color, 48, x1 - 2, y1 + 6, length, rightward/*Depth direction*/, false);
	}

	public static void resetClock()
	{
		calendar.set(Calendar.YEAR, 2004);
		// Calendar months are 0-based, so 6 is July.
		calendar.set(Calendar.MONTH, 6);
		calendar.set(Calendar.DATE, 1);
		setClockTime((short) 11, (short) 59);
	}

	public static void setGameTime(int days, int hours, int minutes)
	{
		gameDate.setTime(gameTimeAt(days, hours, minutes));
		calendar.setTime(gameDate);
		clock = gameDate.getTime();
	}

	public static void advanceClock(int days, int hours, int minutes, int seconds)
	{
		// This sum is int arithmetic, so totals above 2147483647 ms (about 24.8 days) wrap.
		// toMillis computes in long.
		gameDate.setTime(clock + (((days * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000);
		calendar.setTime(gameDate);
		clock = gameDate.getTime();
	}

	public static long toMillis(int days, int hours, int minutes)
	{
		return ((days * 24L + hours) * 60L + minutes) * 60L * 1000L;
	}

	public static long gameTimeAt(int days, int hours, int minutes)
	{
		return clock + toMillis(days, hours, minutes);
	}

	public static int getCalendarField(long time, int field)
	{
		// A time of 0 means the current game clock, so the epoch itself cannot be queried.
		if (time != 0)
		{
			tempDate.setTime(time);
			tempCalendar.setTime(tempDate);
			return tempCalendar.get(field);
		}
		return calendar.get(field);
	}

	public static String formatLongDate(long time)
	{
		// DAY_OF_WEEK runs 1..7, hence the -1. MONTH is 0-based and indexes monthNames directly.
		return new StringBuffer().append(dayNamesLong[getCalendarField(time, Calendar.DAY_OF_WEEK) - 1]).append(' ').append(getCalendarField(time, Calendar.DAY_OF_MONTH)).append('.').append(monthNames[getCalendarField(time, Calendar.MONTH)]).toString();
	}

	public static String formatShortDate(long time)
	{
		return new StringBuffer().append(dayNamesShort[getCalendarField(time, Calendar.DAY_OF_WEEK) - 1]).append(' ').append(padNumber(getCalendarField(time, Calendar.DAY_OF_MONTH), 2)).append('.').append(monthNames[getCalendarField(time, Calendar.MONTH)]).toString();
	}

	public static String formatTime(long time)
	{
		return new StringBuffer().append(padNumber(getCalendarField(time, Calendar.HOUR_OF_DAY), 2)).append(':').append(padNumber(getCalendarField(time, Calendar.MINUTE), 2)).toString();
	}

	public static String formatDayMonth(long time)
	{
		return new StringBuffer().append(padNumber(getCalendarField(time, Calendar.DAY_OF_MONTH), 2)).append('.').append(monthNames[getCalendarField(time, Calendar.MONTH)]).toString();
	}

	public static long clockMillisAt(int dayOffset, int targetHour, int targetMinute)
	{
		// Offsets from the current hour and minute, so the result is dayOffset days ahead at
		// targetHour:targetMinute. Example: at 11:59, (1, 8, 30) gives tomorrow at 08:30, keeping the
		// clock's seconds.
		return gameTimeAt(dayOffset, 0, 0) + toMillis(0, targetHour - getCalendarField(0, Calendar.HOUR_OF_DAY), targetMinute - getCalendarField(0, Calendar.MINUTE));
	}

	public static int minutesOfDay()
	{
		// For example, 11:59 gives 719.
		return getCalendarField(0, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0, Calendar.MINUTE);
	}

	private static String padNumber(int number, int maxlen)
	{
		// Keeps the last maxlen characters. For example, (7, 2) gives "07" and (123, 2) gives
		// "23". This shared buffer is overwritten on every call.
		textBuffer.setLength(0);
		textBuffer.append("000000000000");
		textBuffer.append(number);
		textBuffer.delete(0, textBuffer.length() - maxlen);
		return textBuffer.toString();
	}

	public static int randomInRange(int range)
	{
		// Returns 1..range. range must be non-zero, or the remainder throws ArithmeticException.
		return Math.abs(random.nextInt() % range) + 1;
	}

	public static void setClockTime(short hour, short minutes)
	{
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND,  0);
		calendar.set(Calendar.MILLISECOND,  0);
		gameDate = calendar.getTime();
		clock = gameDate.getTime();
	}

	public  int sinDegrees(int degrees)
	{
		return lookupSin(degrees);
	}

	public int cosDegrees(int degrees)
	{
		return lookupSin(degrees + 90);
	}

	private int lookupSin(int degrees)
	{
		// Folds any angle into 0..90 before indexing, so frameSprites needs at least 91 entries.
		return degrees >= 360 ? lookupSin(degrees - 360) : degrees < 0 ? lookupSin(degrees + 360) : degrees > 180 ? -lookupSin(degrees - 180) : degrees > 90 ? lookupSin(180 - degrees) : frameSprites[degrees];
	}

	private void drawInfoBox(String text, int left, int top, int width, int height)
	{
		graphics.setColor(18568);
		graphics.fillRoundRect(left, top, width, height, 19, 19);
		graphics.setColor(4812199);
		graphics.drawRoundRect(left + 1, top + 1, width - 3, height - 3, 17, 17);
		iconSet.drawFrame(graphics, 16, left + 6, top + 12, 0);
		if (text != null)
		{
			fontWhite.drawString(graphics, text, left + 25, top + 11, 0, 0);
		}
	}

	private void drawFramedBox(String text, int left, int top, int width, int height)
	{
		drawInfoBox(text, left, top, width, height);
		drawTextField(left + 7, top + 13, width - 14, height - 26, false);
	}

	private void drawLabelButton(String text, boolean pressed, int left, int top, int width)
	{
		if (width == 0)
		{
			width = fontDark.stringWidth(text) + 9;
		}
		// A left of -1 centres the button on the 130-px screen, and a width of 0 sizes it to the
		// text.
		if (left == -1)
		{
			left = (130 - width) / 2;
		}
		graphics.setColor(pressed ? 16359170 : 10074060);
		graphics.fillRect(left, top, width, 11);
		fontWhite.drawString(graphics, text, left + (width >> 1), top + 9, 0, 1);
	}

	private void drawRadioItem(String text, int left, int top, boolean checked, boolean emphasize)
	{
		graphics.setColor(18568);
		if (checked)
		{
			graphics.fillArc(left + 2, top + 2, 5, 5, 0, 360);
			if (emphasize)
			{
				graphics.setColor(16359170);
			}
			graphics.drawRect(left, top, 8, 8);
		}
		else
		{
			graphics.drawArc(left + 2, top + 2, 3, 3, 0, 360);
		}
		fontDark.drawString(graphics, text, left + 8 + 5, top + 8, 0, 0);
	}

	private void drawProgressLabel(String text, int value, int left, int top, int width)
	{
		graphics.setColor(10074060);
		graphics.fillRect(left, top, width, 11);
		fontDark.drawString(graphics, text, left + 1, top + 9, 0, 0);
		// A negative value hides the caret. Otherwise it sits at the pixel offset of character
		// value.
		if (value >= 0)
		{
			int markerX = left + fontDark.offsetOf(text, 0, value);
			graphics.setColor(16359170);
			graphics.drawLine(markerX, top + 11 - 2, markerX, top + 1);
		}
	}

	private void drawScrollHandle(boolean selected, int center, int top, int width)
	{
		top += 4;
		graphics.setColor(selected ? 16359170 : 10074060);
		int x = center;
		for (int i = 0; i < 5; i++)
		{
			graphics.drawLine(x, top - i, x, top + i);
			x++;
		}
		// The second triangle starts at center + width and points the other way.
		x = x + (width - 5);
		for (int i = 5; --i >= 0;)
		{
			graphics.drawLine(x, top - i, x, top + i);
			x++;
		}
	}

	private void drawTitleBar(String text, int top, int width, int height)
	{
		if (width == -1)
		{
			width = fontDark.stringWidth(text) + 30;
		}
		fillRoundedRect(65 - (width >> 1), top, width, height, 18568, 6724044);
		fontWhite.drawString(graphics, text, 65, top + height / 2 + 8 - Widget.lineCount(text) * 10 / 2, 10, 1);
	}

	public void drawPercentBar(int curr, int max, String text, int x, int y)
	{
		// max must be non-zero. Each of the 20 cells stands for 5%. Any non-zero progress lights
		// at least one cell, for example 50 of 200 gives 25% and 6 cells. 100% gives 21, which
		// fills all 20.
		int percent = curr * 100 / max;
		// Rectangles with filled %
		int litCells = 1 + percent / 5;
		if (litCells == 1 && curr == 0)
		{
			litCells = 0;
		}
		for (int j = 0; j < 20; j++)
		{
			if (litCells != 0)
			{
				graphics.fillRect(x + 5 * j, y, 4, 4);
				litCells--;
				continue;
			}
			graphics.drawRect(x + 5 * j, y, 3, 3);
		}
		if (text != null)
		{
			fontWhite.drawString(graphics, (new StringBuffer()).append(text).append(" : ").append(percent).append("%").toString(), 65, y + 12, 12, 1);
		}
	}

	public void setItemLabels(Widget font, int left, int right)
	{
		// Remembers the indices even when -1, which skips drawing that side.
		lastItemA = left;
		lastItemB = right;
		if (left != -1)
		{
			font.drawString(graphics, softKeyLabels[left], 10, 129, 0, 20);
		}
		if (right != -1)
		{
			font.drawString(graphics, softKeyLabels[right], 122, 129, 0, 24);
		}
	}

	public void fillRoundedRect(int x, int y, int w, int h, int from, int fillColor) // only the last argument is used, as the fill colour
	{
		graphics.setColor(fillColor);
		graphics.fillRoundRect(x, y, w, h, 18, 18);
	}

	public void drawTextField(int left, int top, int width, int height, boolean focused)
	{
		graphics.setColor(16777215);
		graphics.fillRect(left, top, width, height);
		graphics.setColor((focused) ? 16359170 : 4812199);
		graphics.drawRect(left, top, width - 1, height - 1);
	}

	public void drawOptionList(String[] items, int decoratorWidth, int top, int width, int height, boolean selected, boolean separators)
	{
		drawMenuList(items, decoratorWidth, top, width, height, true, selected, separators);
	}
  private static boolean[] slotUsed = new boolean[8];
  public static boolean showHint2;
  private static int lastSlot = -1;
  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  public boolean[] rowEnabled;
  private static Widget fontGrey;
  private static byte idxBlue;
  private static byte idxGreen;
  private static byte idxCyan;
  private static byte idxMagenta;
  private static byte idxGold;
  private static byte idxSilver;
  private static byte idxWhite;
  public static byte layoutVariant;

  /**
   * Screens 1 and 27 widen the list by 8 and shift it left by 2. rowEnabled, when set, must be at
   * least as long as items.
   */
  public void drawMenuList(String[] items, int index, int left, int top, int width, boolean highlightFirstChar,
      boolean showIcons, boolean compress) {
    if (screenStack[stackTop] == 1) {
      width += 8;
      left -= 2;
    }
    if (screenStack[stackTop] == 27) {
      width += 8;
      left -= 2;
    }
    // Compressed mode redraws every row 9 px apart. Otherwise only the previous cursor row is
    // repainted white and the new one orange.
    if (compress) {
      Widget font;
      graphics.setColor(0xf99f02);
      for (int i = 0; i < items.length; i++, top += 9) {
        if (showIcons && i == index) {
          iconSheet.drawFrame(graphics, 103, left + 1, top + 11, 0);
          iconSheet.drawFrame(graphics, 104, left + width - 4 - 2, top + 11, 0);
        } else if (highlightFirstChar) {
          graphics.drawLine(left + 4, top + 3, left + 6, top + 5);
          graphics.drawLine(left + 6, top + 5, left + 4, top + 7);
        }
        if (i == index) {
          graphics.drawRect(left + 8, top + 1, width - 12, 8);
          highlightedRow = i;
        }
        font = fontDark;
        if (this.rowEnabled != null && !this.rowEnabled[i])
          font = fontGrey;
        font.drawString(graphics, items[i], left + 9, top + 9, 0, 0);
      }
      // highlightedRow records the row drawn last, which the non-compressed path erases on the next
      // call.
      highlightedRow = index;
    } else {
      int itemHeight;
      int step;
      switch (this.screenStack[this.stackTop]) {
        case 14:
          itemHeight = 11;
          step = 17;
          break;
        case 15:
          itemHeight = 39;
          step = 40;
          break;
        default:
          itemHeight = 8;
          step = 9;
          break;
      }
      graphics.setColor(0xffffff);
      graphics.drawRect(left + 8, top + 1 + highlightedRow * step, width - 12, itemHeight);
      Widget font = fontDark;
      if (this.rowEnabled != null && !this.rowEnabled[highlightedRow])
        font = fontGrey;
      if (items != null) {
        font.drawString(graphics, items[highlightedRow], left + 9, top + step + highlightedRow * step, 0, 0);
      }
      graphics.setColor(0xf99f02);
      graphics.drawRect(left + 8, top + 1 + index * step, width - 12, itemHeight);
      highlightedRow = index;
    }
  }

  public void showMenu(String[] options, int index) {
    drawOptionList(options, index, menuX, menuY, menuWidth, false, false);
  }

  public void showMenuOptions(String[] options, int index,
      boolean active, boolean compress) {
    drawOptionList(options, index, menuX, menuY, menuWidth, active, compress);
  }

  public int countChar(String text, int ch) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == ch)
        count++;
    }
    return count;
  }

  public void drawDialog(String message, String[] options, int index, int left, int top, int boxHeight, int optionsGap,
      boolean active) {
    int lineCount;
    int messageHeight;
    if (message != null)
      lineCount = countChar(message, '|') + 1;
    else
      lineCount = 0;
    // Each '|' starts a new message line. "A|B" gives lineCount = 2, messageHeight = 21; with three options the
    // height is 24 + 21 + 21 = 66 and the box is centred at y = (130 - 66) >> 1 = 32.
    messageHeight = lineCount * 8 + 5;
    if (boxHeight < 0)
      boxHeight = (options != null ? options.length : 0) * 8 + messageHeight + 21;
    if (left < 0)
      left = 3;
    if (top < 0)
      top = ((130 - boxHeight) >> 1);
    drawInfoBox((String) null, left, top, 130 - 2 * left, boxHeight);
    int y = 10;
    if (options != null && options.length >= 9 && screenStack[stackTop] == 12)
      y = 8;
    drawTextField(left + 5, top + messageHeight, 130 - 2 * (left + 5), boxHeight - messageHeight - y, false);
    top += 8;
    if (message != null) {
      fontWhite.drawString(graphics, message, 70, top + 3, 8, 1);
      top += 9 * lineCount;
    }
    top += optionsGap;
    menuX = left + 6;
    menuY = top;
    menuY -= 3;
    menuWidth = 130 - 2 * (left + 8);
    if (options != null)
      drawOptionList(options, index, menuX, menuY, menuWidth, active, true);
  }

  /**
   * Returns the cursor index on confirm, -1 on the 0x4000 key and -2 when nothing new was pressed.
   * Screens 36 and 12 use wider key masks for moving back and forward.
   */
  public int pollMenuSelection(int size) {
    // key masks that move the cursor back / forward
    int backKeys;
    int forwardKeys;
    if (screenStack[stackTop] != 36 && screenStack[stackTop] != 12) {
      backKeys = 0x20004;
    } else {
      backKeys = 0x60014;
    }
    if (screenStack[stackTop] != 36 && screenStack[stackTop] != 12) {
      forwardKeys = 0x100100;
    } else {
      forwardKeys = 0x180140;
    }
    // keys & ~prevKeys keeps only keys pressed since the last frame, so holding a key moves the
    // cursor once. The cursor wraps at both ends of size.
    if ((keys & ~prevKeys & backKeys) != 0) {
      cursor--;
      if (cursor < 0)
        cursor = size - 1;
      playSound(16, true);
    } else if ((keys & ~prevKeys & forwardKeys) != 0) {
      cursor++;
      if (cursor >= size)
        cursor = 0;
      playSound(16, true);
    } else if ((keys & ~prevKeys & 0x208020) != 0) {
      if (screenStack[stackTop] != 12)
        playSound(15, true);
      return cursor;
    } else if ((keys & ~prevKeys & 0x4000) != 0)
      return -1;
    return -2;
  }

  private void drawArrows(boolean up, boolean down) {
    if (up)
      iconSheet.drawFrame(graphics, 102, 65, 35, 0);
    if (down)
      iconSheet.drawFrame(graphics, 101, 65, 118, 0);
  }

  private void drawBanner(Widget image) {
    drawHud(image, true, true, true, true);
  }

  private void drawHud(Widget image, boolean timer, boolean pdaInfo, boolean cash, boolean flash) {
    if (timer) {
      fontWhite.drawString(graphics, formatTime(0L), 90, 128, 4, 20);
    }

    if (pdaInfo && !showHint2) {
    }
    // draw player money
    if (cash && flashVisible) {
      iconSet.drawFrame(graphics, 7, 24, 130, 0);
      fontWhite.drawString(graphics, zeroPad4(money), 36, 128, 4, 20);
    }
    if (flash && !enabled && screenStack[stackTop] != 3) {
      if (screenStack[stackTop] != 8 && screenStack[stackTop] != 36
          && Actor.actors[Actor.activeIndex].progress != Actor.actors[Actor.activeIndex].goal && !blocked) {
        // Switching to 1 only on the 0-to-1 transition plays sound 17 once, not every frame.
        if (countUnreadMessages() != 0 && unreadIndicator.value == 0 && !busy) {
          unreadIndicator.setValue(1);
          playSound(17, true);
        } else if (countUnreadMessages() == 0 && unreadIndicator.value == 1)
          unreadIndicator.setValue(0);
      } else {
        unreadIndicator.setValue(0);
      }
      unreadIndicator.draw(graphics);
      unreadIndicator.update();
    }
  }

  private void drawSlotBar(int y) {
    graphics.setColor(0x4888);
    graphics.drawRect(0, y, 129, 23);
    graphics.setColor(0x6699cc);
    graphics.fillRect(1, y + 1, 128, 22);
    graphics.setColor(0x4888);
    graphics.drawLine(2, y + 1, 2, y + 23 - 1);
    graphics.drawLine(4, y + 1, 4, y + 23 - 1);
    graphics.drawLine(125, y + 1, 125, y + 23 - 1);
    graphics.drawLine(127, y + 1, 127, y + 23 - 1);

    int i;
    int tileX = 11;
    for (i = 0; i < 5; i++, tileX += 24) {
      // This is true only when lastSlot == i; that tile uses frame lastSlot + 2 instead of 8 + i.
      if (lastSlot + 8 == 8 + i)
        iconSet.drawFrame(graphics, lastSlot + 2, tileX, y + 13, 0);
      else
        iconSet.drawFrame(graphics, 8 + i, tileX, y + 13, 0);
      if (stats[i] == 999 && maxValues[i] == 999)
        fontWhite.drawString(graphics, "999", tileX + 2, y + 22,
            0, 4);
      else
        fontWhite.drawString(graphics, "" + stats[i], tileX + 2 - ((stats[i] > 9) ? 2 : 0),
            y + 22,
            0, 4);
    }
  }

  private static void initFonts() {
    fontWhite = new Widget();
    fontWhite.init(11636, 2);
    fontWhite.value = 0x00FFFFFF;
    fontDark = new Widget();
    fontDark.init(11636, 1);
    fontDark.value = 0x0031456b;
    fontBlack = new Widget();
    fontBlack.init(11636, 0);
    fontBlack.value = 0;
    fontGrey = new Widget();
    fontGrey.init(11636, 3);
    fontGrey.value = 0x00bcb5b5;
  }

  public static void resetTables() {
    // Side 0 and the other side swap each index pair, e.g. guideId 1 and idxBlue 6 become 6 and
    // 1.
    guideId = (byte) (Actor.mapIndex == 0 ? 1 : 6);
    idxBlue = (byte) (Actor.mapIndex == 0 ? 6 : 1);
    idxGreen = (byte) (Actor.mapIndex == 0 ? 4 : 8);
    idxMagenta = (byte) (Actor.mapIndex == 0 ? 8 : 4);
    idxCyan = (byte) (Actor.mapIndex == 0 ? 7 : 3);
    idxWhite = (byte) (Actor.mapIndex == 0 ? 3 : 7);
    idxGold = (byte) (Actor.mapIndex == 0 ? 2 : 5);
    idxSilver = (byte) (Actor.mapIndex == 0 ? 5 : 2);
    markResource(65);
    loadResources();
    // The palette is read between the two loadResources calls.
    palette = getBytes(65);
    reserve(65);
    loadResources();
  }

  public static void scheduleMeetingRound() {
    byte slot = levelIndex[partnerId];
    // storyStage must be 1..3 to index meetingRoundIds. The slot and layoutVariant pick the meetingRounds
    // entry.
    short[] round = meetingRounds[meetingRoundIds[storyStage - 1][slot][layoutVariant]];
    short type = round[0];
    short level = round[1];
    // Each player level offsets the index by 8, so level 2 adds 8.
    short index = (short) (round[2] + ((storyStage - 1) * 8));
    short meetingPlace = round[3];
    short r5 = round[4];
    short requiredStat = (short) (stats[level] + 10);
    // The 18:00 time is split into four 16-bit shorts, most significant first.
    announceDialogWithTask(round[0], partnerId, index, new short[] {
        (short) ((clockMillisAt(1, 18, 0) >>> 48) & 0xffff), (short) ((clockMillisAt(1, 18, 0) >>> 32) & 0xffff),
        (short) ((clockMillisAt(1, 18, 0) >>> 16) & 0xffff), (short) ((clockMillisAt(1, 18, 0)) & 0xffff),
        requiredStat, meetingWeekday() });
    scheduleEvent(24, clockMillisAt(1, 18, 0),
        new short[] { -1, -1, type, level, index, meetingPlace, r5, requiredStat });
    scheduleEvent(23, clockMillisAt(1, 14, 0),
        new short[] { -1, -1, type, level, index, meetingPlace, r5, requiredStat });
    updateStats();
  }

  public static void updateStats() {
    // The end time is toMillis(0, 5, 0) after the start.
    Actor.roundStartTime = clockMillisAt(1, 18, 0);
    Actor.roundEndTime = clockMillisAt(1, 18, 0) + toMillis(0, 5, 0);
  }

  public static short meetingWeekday() {
    return (short) (getCalendarField(clockMillisAt(1, 18, 0), 7) - 1);
  }

  public static long computeLevel(int hour, int minute) {
    int currentHour = getCalendarField(0L, 11);
    long timeOfDay = toMillis(0, hour, minute);
    // Hour values 0..11 use day offset 0, later hours use offset 1.
    if (currentHour >= 0 && currentHour < 12) {
      return clockMillisAt(0, 12, 0) + timeOfDay;
    } else {
      return clockMillisAt(1, 12, 0) + timeOfDay;
    }
  }

  public static void initNewGame() {
    daysLeft = 40;
    newGameFirstLoad = true;
    storyStage = 1;
    partnerId = 0;
    endingReached = false;
    Actor.roundEndTime = 0;
    Actor.roundStartTime = 0;
    for (byte j = 1; j < 9; j++) {
      peakAffection[j] = 0;
      setStat(j, 0);
    }
    for (byte i = 0; i < 8; i++) {
      unlockedSlots[i] = 0;
    }
    // All stats were just zeroed, so this stat starts at 10.
    setStat(guideId, affection[guideId] + 10);
    money = 150;
    // Resets the high-water marks to the current counts.
    System.arraycopy(
        stats,
        0,
        maxValues,
        0,
        stats.length);

    for (short i = 1; i < 9; i++) {
      scheduleEvent(0, clock, new short[] { -2, i, 0 });
    }
    scheduleEvent(8, clock, new short[] { -2, -1, 12 });
    scheduleEvent(7, clockMillisAt(0, 12, 1), new short[] { 12, 0 });
    scheduleEvent(32, clockMillisAt(0, 12, 1), new short[] { -1, -1 });
    scheduleEvent(39, clock, new short[] { -1, -1 });
    scheduleEvent(40, clock, new short[] { -1, -1 });
    scheduleEvent(41, clock, new short[] { -1, -1 });
    scheduleEvent(42, clock, new short[] { -1, -1 });

    scheduleEvent(43, clock, new short[] { -1, -1 });

    System.arraycopy(initialUnlocks, 0, unlocks, 0, unlocks.length);
    unlocks[0] = 0;
    introduced[idxBlue] = 0;
    introduced[idxMagenta] = 0;
    introduced[idxCyan] = 0;
    introduced[idxSilver] = 0;

    // These indices are set by resetTables, which must run first.
    introduced[guideId] = 1;
    introduced[idxGreen] = 1;
    introduced[idxWhite] = 1;
    introduced[idxGold] = 1;

    if (Actor.mapIndex == 0) {
      showMessage(3932325, 4);
      showMessage(3932324, 3);
      showMessage(3932323, 2);
    } else {
      showMessage(3932329, 8);
      showMessage(3932328, 7);
      showMessage(3932326, 5);
    }

    showMessage(3932347, idxGreen);
    showMessage(3932347, idxWhite);
    showMessage(3932347, idxGold);

    short[] moneyAmounts = { 100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30 };
    short[] usedDays = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0 };
    // Each of the 12 events gets a distinct j. The retry loop needs at least 12 free entries in
    // usedDays.
    for (int i = 0; i < 12; i++) {
      int j = randomInRange(39);
      while (usedDays[j] != 0)
        j = randomInRange(39);
      usedDays[j] = 1;
      scheduleEvent(44, gameTimeAt(j, randomInRange(23), randomInRange(59)),
          new short[] { (short) (3932356 + i & 0xffff), -1, moneyAmounts[i] });
    }
    for (short i = 1; i < 9; i++)
      scheduleEvent(45, clock, new short[] { -1, i });
  }

  // level 0-4
  public static void setLevel(int level, int value) {
    // Clamps to 0..999; maxValues only ever rises here.
    stats[level] = (short) Math.min(Math.max(value, 0), 999);
    maxValues[level] = (short) Math.max(stats[level], maxValues[level]);
  }

  /**
   * Clamps the stat to 0..125 and keeps loyalty as its high-water mark. Stats 1..8 are averaged
   * into stats[4].
   */
  public static void setStat(int i, int val) {
    affection[i] = (byte) Math.min(Math.max(val, 0), 125);
    peakAffection[i] = (byte) Math.max(affection[i], peakAffection[i]);
    // The check uses the raw val, so with unlocks[2] at 0 a request of 200 still ends at 94, not
    // 125.
    if (val > 94 && unlocks[2] == 0)
      peakAffection[i] = affection[i] = 94;
    int affectionSum = 0;
    // Reuses the parameter i as the loop variable, so the index is lost after this point. Integer
    // average: stats summing to 100 give 100 / 8 = 12.
    for (i = 1; i < 9; i++)
      affectionSum += affection[i];
    stats[4] = (short) (affectionSum / 8);
    maxValues[4] = (short) Math.max(stats[4], maxValues[4]);
  }

  /**
   * Starts at -1, so a value below every threshold gives -1. With thresholds {0, 20, 50} and a
   * value of 30, the result is 1.
   */
  private static int countThresholds(int index) {
    int total = -1;
    for (int i = 0; i < affectionTiers.length; i++) {
      if (affection[index] >= affectionTiers[i])
        total++;
    }
    return total;
  }

  /**
   * Scans four entries from slot 5 when the selected actor has flag 16, otherwise from slot 1.
   * Returns 0 when none match, so 0 means not found.
   */
  private static short findSlot(int accessLevel) {
    short i = 0;
    short slot = (short) (Actor.actors[Actor.activeIndex].hasFlag(16) ? 5 : 1);
    while (i < 4) {
      if (levelIndex[slot] == accessLevel)
        return slot;
      i++;
      slot++;
    }
    return 0;
  }

  public static boolean isSelected(int unitId) {
    return screenStack[stackTop] == 12 && talkPartner == unitId;
  }

  private static boolean isCurrentSelected() {
    return screenStack[stackTop] == 12 && talkPartner == partnerId;
  }
	public static final boolean[] defaultFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
			true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, true, false, false, true, true};
	public static byte[][] extraTables;
	public static String[] menuTexts;
	private static byte[] workBytes;
	private static byte[] tempBytes;
	private static Image cachedImage;
	public static short[] shortTable;
	public static byte[][] tileTables;
	private static int[] paletteColors = {12697256, 14740188, 13938572, 13749922, 13749922};
	private static short[][] events = new short[80][];
	private static long[] eventTimes = new long[80];
	public static short[] messageSpeakers = new short[40];
	public static short[] messageTextIds = new short[40];
	public static short[][] messageArgs = new short[40][];
	public static byte hour;
	public static byte attempts;
	private static boolean autoSave;
	
	public static void removeEventsFor(int eventIdx)
	{
		// Walks backwards so that the shift after a removal does not skip the next entry. The -1
		// test keeps entries with no event from matching when eventIdx is -1.
		for (int i = cmdCount - 1; i >= 0; i--)
		{
			if (cmdInfo[i][3] != -1 && cmdInfo[i][3] == eventIdx)
			{
				removeEventAt(i);
			}
		}
	}
	
	// Remove entry i from the command queue, shifting remaining entries down
	public static void removeEventAt(int i)
	{
		for (int j = i + 1; j < cmdCount; j++)
		{
			cmdData[j - 1] = cmdData[j];
			cmdInfo[j - 1] = cmdInfo[j];
			cmdTimes[j - 1] = cmdTimes[j];
		}
		// Gives the freed last slot a new array, since the shift left that row shared with the
		// slot before it.
		cmdInfo[cmdCount - 1] = new short[4];
		cmdCount--;
	}
	
	/**
	 * Returns the queue index of the idx-th entry with an event, counting from the end. With
	 * events at 0, 2 and 5 in a queue of 6, idx 0 gives 5 and idx 2 gives 0. Past the last one it
	 * returns the number of such entries, here 3, which is not an index.
	 */
	public static int activeEventIndex(int idx)
	{
		int cnt = 0;
		for (int i = cmdCount - 1; i >= 0; i--)
		{
			if (cmdInfo[i][3] != -1)
			{
				if (cnt == idx)
					return i;
				cnt++;
			}
		}
		return cnt;
	}
	
	public static int countUnreadMessages()
	{
		int count = 0;
		for (int i = 0; i < cmdCount; i++)
		{
			if (cmdInfo[i][0] == 0)
				count++;
		}
		return count;
	}
	
	public static int countActive()
	{
		int cnt = 0;
		for (int i = 0; i < cmdCount; i++)
			if (cmdInfo[i][3] != -1)
				cnt++;
		return cnt;
	}
	
	public static void markTaskDoneIfMet(int i)
	{
		// Flag values 1 and 2 both set state 2; any other value leaves the entry unchanged.
		// cmdInfo[i][3] must be a valid index into milestones, 0 to 41.
		switch (milestones[cmdInfo[i][3]])
		{
			case 1:
				cmdInfo[i][0] = 2;
				break;
			
			case 2:
				cmdInfo[i][0] = 2;
				break;
		}
	}
	
	public static String formatText(String template, int speaker, short[] args, int argIndex)
	{
		StringBuffer buf = new StringBuffer();
		int segmentStart = 0;
		int colonPos = 0;
		boolean inTag = false;
		int tagEnd = 0;
		for (int i = 0; i < template.length(); i++)
		{
			char ch = template.charAt(i);
			// A tag holds two alternatives split by a colon. "[A:B]" gives "A" when the current
			// widget has flag 16 and "B" otherwise; with no colon the whole content is kept. Angle
			// tags keep the first alternative only when both the current widget and widget field
			// have flag 16.
			if (ch == '[')
			{
				buf.append(template.substring(segmentStart, i));
				// skip up to colon
				colonPos = template.indexOf(':', i);
				if (colonPos == -1)
				{
					colonPos = i;
				}
				if (Actor.actors[Actor.activeIndex].hasFlag(16))
					i = i;
				else
					i = colonPos;
				segmentStart = i + 1;
				inTag = true;
				tagEnd = ']';
			}
			
			else
				if (ch == '<')
				{
					buf.append(template.substring(segmentStart, i));
					if (Actor.actors[Actor.activeIndex].hasFlag(16) && Actor.actors[speaker].hasFlag(16))
						i = i;
					else if (template.indexOf(':', i) != -1)
						i = template.indexOf(':', i);
					segmentStart = i + 1;
					inTag = true;
					tagEnd = '>';
				}
				else
					if ((ch == ':' && inTag) || ch == tagEnd)
					{
						buf.append(template.substring(segmentStart, i));
						i = template.indexOf(tagEnd, i);
						segmentStart = i + 1;
						inTag = false;
					}
					
					else if (ch == '%')
					{
						buf.append(template.substring(segmentStart, i));
						char code = template.charAt(++i);
						switch (code)
						{
							case '-':
								buf.append("------------");
								break;
							
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
								buf.append(characterNames[code - '0']); // name1-8s
								break;
							
							case 'c':
								buf.append(characterNames[speaker]);
								break;
							
							case 'd':
								try
								{
									buf.append(args[argIndex++]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'f':
							case 'g':
							case 'h':
							case 'i':
							case 'j':
								// 'f' is 102, so %f to %j read placeNames[2] to placeNames[6].
								buf.append(placeNames[code - 100]);
								break;
							
							case 'z':
								buf.append(formatText(getStringResource((args[argIndex++] == 1) ? 3932377 : 3932378), 0, null, 0));
								break;
							
							case 'G':
								buf.append("''");
								break;
							
							case 'L':
								int textId;
								switch (args[argIndex++])
								{
									case 1:
									case 6:
										textId = 3932381;
										break;
									
									case 2:
									case 5:
										textId = 3932382;
										break;
									
									case 3:
									case 7:
										textId = 3932383;
										break;
									
									default:
										textId = 3932384;
								}
								try
								{
									buf.append(formatText(getStringResource(textId), 0, null, 0));
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'D':
								try
								{
									buf.append(dayNamesLong[args[argIndex++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'Q':
								buf.append(getString(3342347));
								break;
							
							case 'l':
								try
								{
									buf.append(placeNames[args[argIndex++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'b':
								buf.append(descriptions[levelIndex[speaker]]);
								break;
							
							case 's':
								try
								{
									buf.append(descriptions[args[argIndex++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'm':
								buf.append(Actor.mapName);
								break;
							
							case 't':
								try
								{
									// Four 16-bit args, most significant first, form one long time
									// value. Each is masked so that sign extension does not spill
									// into the higher bits.
									buf.append(formatLongDate(((long) args[argIndex++] & 0xffff) << 48 | ((long) args[argIndex++] & 0xffff) << 32 | ((long) args[argIndex++] & 0xffff) << 16 | ((long) args[argIndex++] & 0xffff)));
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'n':
								try
								{
									buf.append(characterNames[args[argIndex++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'o':
							case 'p':
							case 'q':
							case 'r':
								// code - 'o' runs from 0 to 3, so %o to %r read descriptions[0] to
								// descriptions[3].
								buf.append(descriptions[code - 'o']);
								break;
						}
						segmentStart = i + 1;
					}
		}
		buf.append(template.substring(segmentStart, template.length()));
		return buf.toString();
	}
	
	public static final RecordStore openStore(String name, boolean create)
	{
		RecordStore rs;
		try
		{
			rs = RecordStore.openRecordStore(name, create);
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore exception " + ex);
			return null;
		}
		return rs;
	}
	
	public static final void closeStore(RecordStore rs)
	{
		try
		{
			rs.closeRecordStore();
		}
		
		catch (Exception ex)
		{
			System.out.println("close recordstore exception" + ex);
		}
	}
	
	/**
	 * Reads only the clock and the flag after it from slot 1. Returns null if that save cannot be
	 * read.
	 */
	public static long[] loadSaveInfo()
	{
		RecordStore rs = null;
		try
		{
			rs = openStore("NYNights1", false);
			byte[] buffer = rs.getRecord(1);
			DataInputStream inp = new DataInputStream(new ByteArrayInputStream(buffer));
			long[] info = new long[2];
			info[0] = inp.readLong();
			info[1] = ((inp.readBoolean()) ? 1 : 0);
			closeStore(rs);
			return info;
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore 1 exception" + ex);
			if (rs != null)
				closeStore(rs);
		}
		return null;
	}
	
	public static void loadGame(int slot) throws Exception
	{
		confirmed = false;
		// openStore returns null when the store is missing, so getRecord then throws
		// NullPointerException.
		RecordStore rs = openStore("NYNights" + slot, false);
		byte[] buffer = rs.getRecord(1);
		DataInputStream inp = new DataInputStream(new ByteArrayInputStream(buffer));
		
		clock = inp.readLong();
		gameDate.setTime(clock);
		calendar.setTime(gameDate);
		
		endingReached = inp.readBoolean();
		
		nextLevel = inp.readInt();
		multiplier = inp.readByte();
		difficulty = inp.readByte();
		daysLeft = inp.readByte();
		storyStage = inp.readByte();
		partnerId = inp.readByte();
		hour = inp.readByte();
		attempts = inp.readByte();
		cheatMode = inp.readBoolean();
		hasSave = inp.readBoolean();
		autoSave = inp.readBoolean();
		inp.read(unlockedSlots);
		
		for (int i = 0; i < characterNames.length; i++)
			characterNames[i] = inp.readUTF();
		
		Actor.slots = new byte[3];
		inp.read(Actor.slots);
		Actor.values = new int[3];
		Actor.hues = new int[4];
		Actor.tags = new byte[3];
		inp.read(Actor.tags);
		
		Actor.colorIndex = inp.readInt();
		Actor.colorSet = colorSets[Actor.colorIndex];
		
		Actor.mapIndex = inp.readInt();
		Actor.mapName = inp.readUTF();
		// These values are not saved but rebuilt from the map index and slots, so appearancePartIds,
		// colorTable and colorSets must be loaded before loadGame.
		Actor.values = new int[] {
			appearancePartIds[Actor.mapIndex][0][Actor.slots[0]], appearancePartIds[Actor.mapIndex][1][Actor.slots[1]], appearancePartIds[Actor.mapIndex][2][Actor.slots[2]]};
		Actor.hues = new int[] {
			colorTable[Actor.mapIndex][0][Actor.slots[0]], colorTable[Actor.mapIndex][1][Actor.slots[1]],
			colorTable[Actor.mapIndex][2][Actor.slots[2]], 0x407550};
		Actor.roundStartTime = inp.readLong();
		Actor.roundEndTime = inp.readLong();
		
		readShorts(inp, stats);
		readShorts(inp, maxValues);
		
		money = inp.readShort();
		inp.read(unlocks);
		inp.read(affection);
		inp.read(peakAffection);
		inp.read(introduced);
		
		// Fills activityUses in place, so it must already have the length it had when saved.
		inp.read(activityUses);
		for (int i = 0; i < actionUseCounts.length; i++)
			inp.read(actionUseCounts[i]);
		
		eventCount = inp.readInt();
		
		readLongs(inp, eventTimes);
		for (int i = 0; i < events.length; i++)
			events[i] = readNullableShorts(inp);
		
		inp.read(milestones);
		for (int i = 0; i < cmdData.length; i++)
			cmdData[i] = readNullableShorts(inp);
		for (int i = 0; i < cmdInfo.length; i++)
			readShorts(inp, cmdInfo[i]);
		readLongs(inp, cmdTimes);
		cmdCount = inp.readInt();
		
		readShorts(inp, messageSpeakers);
		readShorts(inp, messageTextIds);
		for (int i = 0; i < messageArgs.length; i++)
			messageArgs[i] = readNullableShorts(inp);
		
		messageCount = inp.readInt();
		closeStore(rs);
	}
	
	public static void saveGame(int slot) throws Exception
	{
		boolean deleted;
		// delete until the store no longer exists
		do
		{
			deleted = false;
			try
			{
				RecordStore.deleteRecordStore("NYNights" + slot);
				deleted = true;
			}
			
			catch (Exception ex)
			{} // it may not exist already
		}
		
		while (deleted);
		
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(5000);
		final DataOutputStream ds = new DataOutputStream(bout);
		
		RecordStore rs = null;
		
		// Field order and every array length must match loadGame exactly, because the format
		// carries no tags or version. loadSaveInfo relies on the clock and a boolean being the
		// first two fields.
		ds.writeLong(clock);
		ds.writeBoolean(endingReached);
		ds.writeInt(currentLevel);
		
		ds.writeByte(multiplier);
		ds.writeByte(difficulty);
		ds.writeByte(daysLeft);
		ds.writeByte(storyStage);
		ds.writeByte(partnerId);
		ds.writeByte(hour);
		ds.writeByte(attempts);
		ds.writeBoolean(cheatMode);
		ds.writeBoolean(hasSave);
		
		ds.writeBoolean(autoSave);
		ds.write(unlockedSlots);
		
		for (int i = 0; i < characterNames.length; i++)
			ds.writeUTF(characterNames[i]);
		ds.write(Actor.slots);
		ds.write(Actor.tags);
		ds.writeInt(Actor.colorIndex);
		ds.writeInt(Actor.mapIndex);
		ds.writeUTF(Actor.mapName);
		ds.writeLong(Actor.roundStartTime);
		ds.writeLong(Actor.roundEndTime);
		
		writeShorts(ds, stats);
		writeShorts(ds, maxValues);
		
		ds.writeShort(money);
		ds.write(unlocks);
		ds.write(affection);
		ds.write(peakAffection);
		ds.write(introduced);
		
		ds.write(activityUses);
		for (int i = 0; i < actionUseCounts.length; i++)
			ds.write(actionUseCounts[i]);
		
		ds.writeInt(eventCount);
		
		writeLongs(ds, eventTimes);
		for (int i = 0; i < events.length; i++)
			writeNullableShorts(ds, events[i]);
		
		ds.write(milestones);
		for (int i = 0; i < cmdData.length; i++)
			writeNullableShorts(ds, cmdData[i]);
		for (int i = 0; i < cmdInfo.length; i++)
			writeShorts(ds, cmdInfo[i]);
		writeLongs(ds, cmdTimes);
		ds.writeInt(cmdCount);
		
		writeShorts(ds, messageSpeakers);
		writeShorts(ds, messageTextIds);
		for (int i = 0; i < messageArgs.length; i++)
			writeNullableShorts(ds, messageArgs[i]);
		
		ds.writeInt(messageCount);
		
		ds.flush();
		ds.close();
		
		byte[] data = bout.toByteArray();
		bout.close();
		
		try
		{
			rs = openStore("NYNights" + slot, true);
			rs.addRecord(data, 0, data.length);
		}
		
		catch (Exception ex)
		{
			System.out.println("ex=" + ex);
			throw ex;
		}
		
		finally
		{
			closeStore(rs);
			rs = null;
			data = null;
			System.gc();
		}
	}
	
	public static void loadOptions()
	{
		try
		{
			RecordStore rs = openStore("NYNightsOptions", false);
			byte[] buffer = rs.getRecord(1);
			DataInputStream inp = new DataInputStream(new ByteArrayInputStream(buffer));
			soundEnabled = inp.readBoolean();
			locationMusic = inp.readBoolean();
			closeStore(rs);
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore 3 exception" + ex);
		}
	}
	
	public static void saveOptions()
	{
		try
		{
			// Deleting first leaves a fresh store, where the first added record gets ID 1, the one
			// loadOptions reads.
			RecordStore.deleteRecordStore("NYNightsOptions");
		}
		
		catch (Exception ex)
		{}
		
		try
		{
			RecordStore rs = openStore("NYNightsOptions", true);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bout);
			ds.writeBoolean(soundEnabled);
			ds.writeBoolean(locationMusic);
			ds.flush();
			ds.close();
			byte[] data = bout.toByteArray();
			rs.addRecord(data, 0, data.length);
			closeStore(rs);
			System.gc();
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore 4 exception" + ex);
		}
	}
	
	public static void writeShorts(DataOutputStream ds, short[] values) throws Exception
	{
		for (int i = 0; i < values.length; i++)
			ds.writeShort(values[i]);
	}
	
	public static void readShorts(DataInputStream ds, short[] values) throws Exception
	{
		for (int i = 0; i < values.length; i++)
			values[i] = ds.readShort();
	}
	
	public static void writeLongs(DataOutputStream ds, long[] values) throws Exception
	{
		for (int i = 0; i < values.length; i++)
			ds.writeLong(values[i]);
	}
	
	public static void readLongs(DataInputStream ds, long[] values) throws Exception
	{
		for (int i = 0; i < values.length; i++)
			values[i] = ds.readLong();
	}
	
	// a null array is written as length -1
	public static void writeNullableShorts(DataOutputStream ds, short[] values) throws Exception
	{
		if (values == null)
			ds.writeInt(-1);
		else
		{
			ds.writeInt(values.length);
			writeShorts(ds, values);
		}
	}
	
	public static short[] readNullableShorts(DataInputStream ds) throws Exception
	{
		int length = ds.readInt();
		// -1 stands for null; a length of 0 gives an empty array.
		if (length == -1)
			return null;
		short[] values = new short[length];
		readShorts(ds, values);
		return values;
	}
	
	public static int  loadState;
	private static Object[] resourceCache;
	private static byte[]   resourceFlags;
	private static int[]	resourceCounts;
	
	private static Object getResource(int ref)
	{
		return resourceCache[ref];
	}
	
	public static byte[] getBytes(int ref) 
	{
		return (byte[]) resourceCache[ref];
	}
	
	// high 16 bits select the resource, low 16 bits the string within it
	public static String getString(int ref)
	{
		// For example 0x00020007 is string 7 of resource 2. The bytes are decoded with the
		// platform's default encoding.
		return new String(((byte[][]) resourceCache[ref >>> 16])[ref & 0xffff]);
	}
	
	private static int resourceGroupOf(int ref)
	{
		int groupIndex = -1;
		// Maps a global resource index to its group by subtracting group sizes in turn. With sizes
		// 51, 11 and 19, index 55 gives 55 - 51 = 4, then 4 - 11 < 0, so group 1.
		do
			ref -= resourceCounts[++groupIndex];
		while (ref >= 0);
		return groupIndex;
	}
	
	private static int readVarInt(DataInputStream in)
	{
		int value = 0;
		try
		{
			int part;
			// Reads a big-endian variable-length integer, 7 bits per byte; a set high bit, seen as
			// a negative byte, means another byte follows. Bytes 0x81 0x05 give 1 << 7 | 5 = 133.
			// A failed read returns the bits gathered so far.
			do
				value = value << 7 | ((part = in.readByte()) & 0x7f);
			while (part < 0);
		}
		
		catch (Exception ex)
		{}
		
		return value;
	}
	
	public static void init()
	{
		// loadState is 1 when idle. markResource moves it to 2 once something is requested, and
		// loadResources uses 3 while dropping and 4 while loading.
		loadState = 1;
		resourceCache = new Object[81];
		resourceFlags = new byte[81];
		// Entries 0 to 2 hold the size of each group, 3 to 5 the entries waiting to load per
		// group, and 6 to 8 those waiting to be dropped. The three sizes sum to 81, the cache
		// length.
		resourceCounts = new int[9];
		resourceCounts[0] = 51;
		resourceCounts[1] = 11;
		resourceCounts[2] = 19;
	}
	
	public static void markResource(int ref)
	{
		// Flag bit 1 means wanted and bit 2 means loaded. A wanted entry that is not loaded adds
		// to its group's load count; one that is still loaded is taken off its group's drop count.
		if ((resourceFlags[ref] & 1) == 0)
		{
			resourceFlags[ref] |= 1;
			final int groupIndex = resourceGroupOf(ref);
			if ((resourceFlags[ref] & 2) == 0)
				resourceCounts[groupIndex + 3]++;
			
			else
				resourceCounts[groupIndex + 6]--;
				
			if (loadState == 1)
				loadState = 2;
		}
	}
	
	public static void reserve(int ref)
	{
	}
	
	public static final void loadResources()
	{
		loadState = 3;
		// First pass frees loaded entries that are no longer wanted (bits 1 and 2 read as 2). remaining
		// counts the group's unscanned entries, so resIndex += remaining moves resIndex to the first index of the next
		// group.
		for (int i = 0, resIndex = 0; i < 3; i++)
		{
			int remaining = resourceCounts[i];
			for (; resourceCounts[i + 6] > 0; remaining--, resIndex++)
			{
				if ((resourceFlags[resIndex] & 3) == 2)
				{
					resourceCache[resIndex] = null;
					resourceFlags[resIndex] &= ~2;
					resourceCounts[i + 6]--;
				}
			}
			resIndex += remaining;
		}
		
		loadState = 4;
		for (int i = 0, resIndex = 0; i < 3; i++)
		{
			int remaining = resourceCounts[i];
			if (resourceCounts[i + 3] > 0)
			{
				try
				{
					// Each group is read from a resource named by its digit. Entries lie in index
					// order, each preceded by its size as a variable-length integer. Reading stops
					// once the group has nothing left to load, so later entries are never reached.
					DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/" + i));
					int size;
					while (resourceCounts[i + 3] > 0)
					{
						size = readVarInt(in);
						
						if ((resourceFlags[resIndex] & 3) == 1)
						{
							// Type 3 is a table of byte strings, each with its own variable-length
							// size; any other type is a raw block of size - 1 bytes.
							switch (in.readUnsignedByte())
							{
								case 3:
									final byte[][] stringTable = new byte[readVarInt(in)][];
									for (int strIndex = 0; strIndex < stringTable.length; strIndex++)
									{
										final byte[] strBytes = new byte[readVarInt(in)];
										// read may return fewer bytes than asked, so it is
										// repeated; at end of stream the rest stays zero.
										for (int length = strBytes.length, k = 0, chunk; k < length; k += chunk)
										{
											chunk = in.read(strBytes, k, length - k);
											if (chunk == -1)
												break;
										}
										stringTable[strIndex] = strBytes;
									}
									resourceCache[resIndex] = stringTable;
									break;
								
								default:
									// size includes the type byte
									final byte[] rawBytes = new byte[size - 1];
									for (int length = rawBytes.length, k = 0, chunk; k < length; k += chunk)
									{
										chunk = in.read(rawBytes, k, length - k);
										if (chunk == -1)
											break;
									}
									resourceCache[resIndex] = rawBytes;
									break;
							}
							// Marks the entry loaded, which markResource and the drop pass both
							// test.
							resourceFlags[resIndex] |= 6;
							resourceCounts[i + 3]--;
							Thread.yield();
						}
						
						else
							for (int skipped = 0, chunk; skipped < size; )
							{
								// skip may also pass fewer bytes than asked, so it is repeated
								// until the whole entry is passed.
								chunk = (int) in.skip(size - skipped);
								if (chunk < 0)
									continue;
								skipped += chunk;
							}
						resIndex++;
						remaining--;
					}
					in.close();
				}
				
				catch (Exception ex)
				{}
			}
			
			resIndex += remaining;
		}
		System.gc();
		loadState = 1;
	}
    public static int frameCounter;
    public static int screenState;
    /**
     * The storyStage tables are indexed by storyStage, 0 to 3.
     */
    public static byte[] stageGoals = {0, 30, 65, 125};
    public static byte[] stageThresholds = {0, 30, 65, 125};
    public static byte[] stageStartMilestones = {0, 0, 1, 2};
    public static byte[] stageEndMilestones = {0, 3, 4, 5};
    public static int[][][] animationFrames;
    public static byte[] tileTypes;
    private static String[] dialogLines;
    private static String argPlaceholder = "#(abc)";
    public static short[] itemCounts;
    public static short[][] itemTable;
    private static boolean[] keyFlags = new boolean[8];
    private static String saveName;
    public Image offscreen;
    private static char inputChar;
    private static boolean blinkOn;
    private static byte[] readBuffer;
    public static boolean bonusAvailable;
    public static boolean roundWon;
    private static int alertTimer;
    private static boolean endingChosen = false;
    public static byte[] roundScores;
    public static boolean levelUpPending;
    public static byte storyRound;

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
        short messageId = event[1];
        short speaker = event[2];
        // An event stays in the list until its time is reached. Most handlers remove themselves
        // only once their condition holds and otherwise retry on every tick.
        if (clock < eventTimes[index]) {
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
                    byte required = stepThresholds[step];
                    if (affection[speaker] >= required && stats[levelIndex[speaker]] >= required && isSelected(speaker)) {
                        removeEvent(index);
                        showMessage(step, speaker);
                        if (step < stepThresholds.length - 1) {
                            // The next level step is queued for immediate checking. The chain
                            // stops at the last entry of stepThresholds.
                            scheduleEvent(0, clock, new short[]{-2, speaker, (short) (step + 1)});
                        }
                    }
                    break;
                }
            case 2:
                if (countUnreadMessages() == 0) {
                    removeEvent(index);
                    milestones[0] = 1;
                    if (messageId != -1) {
                        // & 0xffff turns a negative short into its unsigned 16-bit value.
                        showDialog(messageId & 0xffff);
                    }
                }
                break;
            case 3:
                if (countUnreadMessages() == 0) {
                    removeEvent(index);
                    short[] args = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                    // Text that needs two or more lines at width 92 is stored with itself as its
                    // detail text.
                    if (instance.countChar(getStringResource(messageId), 92) >= 2) {
                        addDialog(messageId, guideId, messageId, -1, args);
                    } else {
                        addDialogWithArgs(messageId, guideId, args);
                    }
                    // Queues the following text in the sequence until id 216 has been shown.
                    if (messageId < 216) {
                        scheduleEvent(3, clock, new short[]{(short) (messageId + 1), guideId});
                    }
                }
                break;
            case 5:
                if (countUnreadMessages() == 0) {
                    unlocks[2] = 1;
                    for (int character = 1; character < 9; character++) {
                        setStat(character, affection[character] + 1);
                    }
                }
                break;
            case 6:
                removeEvent(index);
                addDialogPlain(messageId, speaker);
                break;
            case 7:
                removeEvent(index);
                markActors(true);
                showMessage(messageId, speaker);
                roundScores = new byte[]{0, 0, 0};
                Actor.actors[Actor.activeIndex].setState(3);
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
                addDialog(3932186 + storyStage - 1, guideId, 3932188, -1, null);
                // Stores the index of the dialog just added so event 10 can wait for its answer.
                // An answer of -1 means none chosen yet.
                scheduleEvent(10, clock, new short[]{-2, -1, (short) (cmdCount - 1)});
                break;
            case 10:
                {
                    short choice = cmdInfo[event[3]][2];
                    if (choice != -1) {
                        removeEvent(index);
                        scheduleEvent(11, clock, new short[]{-1, -1, choice});
                    }
                    break;
                }
            case 11:
                {
                    short choice = event[3];
                    findSlot(choice);
                    removeEvent(index);
                    short milestone = stageStartMilestones[storyStage];
                    int textId;
                    if (storyStage == 3) {
                        // The addition happens before the mask, since + binds tighter than &. The
                        // text id is trimmed to 16 bits like every id stored in the history.
                        textId = 3932193 + choice & 0xffff;
                    } else {
                        textId = 3932189 + choice & 0xffff;
                    }
                    addDialogWithTask(textId, guideId, milestone, new short[]{stageGoals[storyStage]});
                    alertActive = true;
                    alertTimer = 0;
                    scheduleEvent(12, clock, new short[]{-1, -1, choice});
                    // Reminders come every half day for three days and only show while the stage's
                    // milestone is still unset. The type 31 event on day 4 clears bonusAvailable
                    // if it is still unset then.
                    scheduleEvent(30, gameTimeAt(0, 12, 0), new short[]{37, -1, milestone, choice, stageGoals[storyStage]});
                    scheduleEvent(30, gameTimeAt(1, 0, 0), new short[]{37, -1, milestone, choice, stageGoals[storyStage]});
                    scheduleEvent(30, gameTimeAt(1, 12, 0), new short[]{38, -1, milestone, choice, stageGoals[storyStage]});
                    scheduleEvent(30, gameTimeAt(2, 0, 0), new short[]{38, -1, milestone, choice, stageGoals[storyStage]});
                    scheduleEvent(30, gameTimeAt(2, 12, 0), new short[]{39, -1, milestone, choice, stageGoals[storyStage]});
                    scheduleEvent(30, gameTimeAt(3, 0, 0), new short[]{39, -1, milestone, choice, stageGoals[storyStage]});
                    scheduleEvent(31, gameTimeAt(4, 0, 0), new short[]{43, -1, milestone});
                    break;
                }
            case 12:
                {
                    short choice = event[3];
                    // choice is used both as a stats index and to pick the partner.
                    if (stats[choice] >= stageThresholds[storyStage]) {
                        removeEvent(index);
                        short partner = findSlot(choice);
                        partnerId = (byte) partner;
                        milestones[stageStartMilestones[storyStage]] = 1;
                        if (3932200 + storyStage - 1 != -1) {
                            showDialog(3932200 + storyStage - 1 & 0xffff);
                        }
                        if (introduced[partner] != 1) {
                            introduced[partner] = 1;
                            showMessage(3932322 + partner - 1, partnerId);
                            showMessage(3932347, partnerId);
                        }
                        short milestone = stageEndMilestones[storyStage];
                        addDialogWithTask(3932204 + storyStage - 1, guideId, milestone, new short[]{partner, partner, partner, stageThresholds[storyStage], partner});
                        scheduleEvent(14, clock, new short[]{-1, -1, partner});
                        scheduleEvent(30, gameTimeAt(0, 12, 0), new short[]{47, -1, milestone, partner, stageThresholds[storyStage]});
                        scheduleEvent(30, gameTimeAt(1, 0, 0), new short[]{47, -1, milestone, partner, stageThresholds[storyStage]});
                        scheduleEvent(30, gameTimeAt(1, 12, 0), new short[]{48, -1, milestone, partner, stageThresholds[storyStage]});
                        scheduleEvent(30, gameTimeAt(2, 0, 0), new short[]{48, -1, milestone, partner, stageThresholds[storyStage]});
                        scheduleEvent(30, gameTimeAt(2, 12, 0), new short[]{49, -1, milestone, partner, stageThresholds[storyStage]});
                        scheduleEvent(30, gameTimeAt(3, 0, 0), new short[]{49, -1, milestone, partner, stageThresholds[storyStage]});
                        scheduleEvent(31, gameTimeAt(4, 0, 0), new short[]{51, -1, milestone});
                    }
                    break;
                }
            case 14:
                {
                    short partner = event[3];
                    if (affection[partner] >= stageThresholds[storyStage] && countUnreadMessages() == 0) {
                        removeEvent(index);
                        short milestone = stageEndMilestones[storyStage];
                        milestones[milestone] = 1;
                        showDialog(50);
                        attempts = 0;
                        storyRound = 0;
                        // The next round start is queued only before the final stage (3).
                        if (storyStage < 3) {
                            scheduleEvent(26, gameTimeAt(0, 0, 2), new short[]{-1, -1});
                        }
                    }
                    break;
                }
            case 17:
                removeEvent(index);
                addDialogWithTask(3932213, speaker, 6, null);
                scheduleEvent(18, clock, new short[]{-1, -1});
                break;
            case 18:
                // Every one of stats[0] to stats[3] must reach 45 before the stage advances.
                if (stats[1] >= 45 && stats[3] >= 45 && stats[2] >= 45 && stats[0] >= 45 && countUnreadMessages() == 0) {
                    removeEvent(index);
                    milestones[6] = 1;
                    showDialog(54);
                    unlocks[1] = 1;
                    storyStage++;
                    scheduleEvent(9, gameTimeAt(0, 0, 10), new short[]{-1, -1});
                }
                break;
            case 19:
                removeEvent(index);
                addDialogWithTask(3932215, speaker, 7, null);
                scheduleEvent(20, clock, new short[]{-1, -1});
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
                    if (allReady && countUnreadMessages() == 0) {
                        removeEvent(index);
                        milestones[7] = 1;
                        showDialog(56);
                        unlocks[2] = 1;
                        storyStage++;
                        scheduleEvent(9, gameTimeAt(0, 0, 10), new short[]{-1, -1});
                    }
                    break;
                }
            case 21:
                removeEvent(index);
                addDialog((storyStage == 1 ? 3932274 : 3932298) + partnerId - 1, partnerId, 3932281, -1, null);
                scheduleEvent(22, clock, new short[]{-2, -1, (short) (cmdCount - 1)});
                break;
            case 22:
                {
                    short choice = cmdInfo[event[3]][2];
                    if (choice != -1) {
                        removeEvent(index);
                        int textId;
                        switch (storyStage) {
                            case 1:
                                textId = choice == 0 ? 3932282 : 3932290;
                                break;
                            default:
                                textId = choice == 0 ? 3932306 : 3932314;
                                break;
                        }
                        addDialogPlain(textId + partnerId - 1, partnerId);
                        // Either answer costs the partner 20 affection.
                        setStat(partnerId, affection[partnerId] - 20);
                        if (storyStage == 1) {
                            scheduleEvent(17, clock, new short[]{-1, partnerId});
                            break;
                        }
                        if (storyStage == 2) {
                            scheduleEvent(19, clock, new short[]{-1, partnerId});
                        }
                    }
                    break;
                }
            case 23:
                removeEvent(index);
                // Shows the reminder text (base +1) with the required stat value, event[8].
                addDialogWithArgs(event[3] + 1, partnerId, new short[]{event[8]});
                break;
            case 24:
                // Fields of a 24 event: event[3] is the base text id, event[4] the stat index,
                // event[5] the task, event[6] the target, event[7] a shown value and event[8] the
                // stat needed to succeed.
                if (currentLevel == event[6]) {
                    Actor.actors[partnerId].setFlag(256, true);
                }
                // Two timeouts run in order. After the short one the outcome is shown at once if
                // interaction is ready (text +5). After the long one it only goes into the history
                // (text +4). Either way it counts as an attempt.
                if (clock > eventTimes[index] + toMillis(0, 0, 30) && isCurrentSelected()) {
                    removeEvent(index);
                    // Two failed attempts move play to the next round unless this is round 2, the
                    // last one, which keeps retrying.
                    if (++attempts >= 2 && storyRound != 2) {
                        storyRound++;
                        attempts = 0;
                        scheduleEvent(26, computeLevel(0, 1), new short[]{-1, -1});
                        break;
                    }
                    // The next 18:00 time is passed as four 16-bit parts, highest first, and
                    // rebuilds as (a<<48)|(b<<32)|(c<<16)|d. 0x0000000100020003 becomes {0, 1, 2,
                    // 3}. Each retry asks for the stat at its current value plus 10.
                    announceDialogWithTask(event[3] + 5, partnerId, event[5],
                            new short[]{(short) (clockMillisAt(1, 18, 0) >>> 48 & 0xffffL),
                            (short) (clockMillisAt(1, 18, 0) >>> 32 & 0xffffL), (short) (clockMillisAt(1, 18, 0) >>> 16 & 0xffffL),
                            (short) (clockMillisAt(1, 18, 0) & 0xffffL), (short) (stats[event[4]] + 10), meetingWeekday()});
                    scheduleEvent(25, clock, new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], (short) (stats[event[4]] + 10)});
                    break;
                }
                if (clock > eventTimes[index] + toMillis(0, 5, 0)) {
                    removeEvent(index);
                    if (++attempts >= 2 && storyRound != 2) {
                        storyRound++;
                        attempts = 0;
                        scheduleEvent(26, computeLevel(0, 1), new short[]{-1, -1});
                        break;
                    }
                    addDialogWithTask(event[3] + 4, partnerId, event[5],
                            new short[]{(short) (clockMillisAt(1, 18, 0) >>> 48 & 0xffffL),
                            (short) (clockMillisAt(1, 18, 0) >>> 32 & 0xffffL), (short) (clockMillisAt(1, 18, 0) >>> 16 & 0xffffL),
                            (short) (clockMillisAt(1, 18, 0) & 0xffffL), (short) (stats[event[4]] + 10), meetingWeekday()});
                    scheduleEvent(25, clock, new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], (short) (stats[event[4]] + 10)});
                    break;
                }
                if (currentLevel == event[6] && isCurrentSelected()) {
                    removeEvent(index);
                    // Reaching the target with enough of the stat wins the round. Winning after
                    // round 2 leads to event 21 and clears the round timing.
                    if (stats[event[4]] >= event[8]) {
                        milestones[event[5]] = 1;
                        showMessage(event[3] + 2, partnerId);
                        queueMessage(3932217, partnerId, new short[]{event[7]});
                        scheduleEvent(27, gameTimeAt(0, 0, 15), new short[]{(short) (event[3] + 6), -1});
                        roundWon = true;
                        if (storyStage == 1 && storyRound == 0) {
                            scheduleEvent(6, computeLevel(0, 30), new short[]{52, partnerId});
                        }
                        if (++storyRound > 2) {
                            scheduleEvent(21, computeLevel(0, 30), new short[]{-1, -1});
                            Actor.roundStartTime = 0L;
                            Actor.roundEndTime = 0L;
                            break;
                        }
                        attempts = 0;
                        scheduleEvent(26, computeLevel(0, 1), new short[]{-1, -1});
                        break;
                    }
                    if (++attempts >= 2 && storyRound != 2) {
                        // Drops the newest history entry that carries a task before moving to the
                        // next round.
                        for (int slot = cmdCount - 1; slot >= 0; slot--) {
                            if (cmdInfo[slot][3] != -1) {
                                removeEventAt(slot);
                                break;
                            }
                        }
                        storyRound++;
                        attempts = 0;
                        scheduleEvent(26, computeLevel(0, 1), new short[]{-1, -1});
                        break;
                    }
                    announceDialogWithTask(event[3] + 3, partnerId, event[5],
                            new short[]{(short) (clockMillisAt(1, 18, 0) >>> 48 & 0xffffL),
                            (short) (clockMillisAt(1, 18, 0) >>> 32 & 0xffffL), (short) (clockMillisAt(1, 18, 0) >>> 16 & 0xffffL),
                            (short) (clockMillisAt(1, 18, 0) & 0xffffL), (short) (stats[event[4]] + 10), meetingWeekday()});
                    scheduleEvent(25, clock, new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], (short) (stats[event[4]] + 10)});
                }
                break;
            case 25:
                removeEvent(index);
                // A retry comes back as event 24 at the next 18:00, preceded by a reminder (event
                // 23) at 14:00.
                scheduleEvent(24, clockMillisAt(1, 18, 0), new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], event[8]});
                scheduleEvent(23, clockMillisAt(1, 14, 0), new short[]{-1, -1, event[3], event[4], event[5], event[6], event[7], event[8]});
                updateStats();
                break;
            case 26:
                removeEvent(index);
                scheduleMeetingRound();
                break;
            case 27:
                // The follow-up is shown at once if interaction is ready. Otherwise, after the
                // timeout, it only goes into the history. Both paths give +10 affection.
                if (isCurrentSelected()) {
                    removeEvent(index);
                    showMessage(messageId, partnerId);
                    setStat(partnerId, affection[partnerId] + 10);
                    break;
                }
                if (clock > eventTimes[index] + toMillis(0, 2, 0)) {
                    removeEvent(index);
                    addDialogPlain(messageId, partnerId);
                    setStat(partnerId, affection[partnerId] + 10);
                }
                break;
            case 30:
                {
                    short milestone = event[3];
                    // Reminders stay queued while screen 12 is on top.
                    if (screenStack[stackTop] != 12) {
                        removeEvent(index);
                        if (milestones[milestone] == 0) {
                            // Copies everything after the milestone as text arguments. Params {37,
                            // -1, m, choice, goal} give args {choice, goal}.
                            short[] args = new short[event.length - 4];
                            System.arraycopy(event, 4, args, 0, args.length);
                            addDialogWithArgs(messageId, guideId, args);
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
                addDialogWithTask(3932174, guideId, 12, null);
                scheduleEvent(33, clock, new short[]{-1, -1});
                scheduleEvent(30, clockMillisAt(1, 12, 0), new short[]{15, -1, 12});
                break;
            case 33:
                if (Actor.actors[guideId].isAt(currentLevel)) {
                    removeEvent(index);
                    milestones[12] = 1;
                    showDialog(16);
                }
                break;
            case 34:
                if (affection[guideId] >= 28) {
                    removeEvent(index);
                    showMessage(21, guideId);
                    milestones[13] = 1;
                    showDialog(20);
                    unlocks[0] = 1;
                    scheduleEvent(35, clock, new short[]{-1, -1});
                }
                break;
            case 35:
                if (screenStack[stackTop] == 11 && currentActivity == 13) {
                    removeEvent(index);
                    scheduleEvent(9, clock, new short[]{-1, -1});
                }
                break;
            case 39:
                if (isSelected(guideId)) {
                    removeEvent(index);
                    showMessage(daysLeft == 40 ? 3932177 : 3932178, guideId);
                    showMessage(3932347, guideId);
                }
                break;
            case 40:
                if (money < 50) {
                    removeEvent(index);
                    showMessage(3932183, 0);
                    if (affection[guideId] <= 28) {
                        showMessage(3932185, 0);
                    }
                }
                break;
            case 41:
                if (isSelected(guideId) && talkStep == 6 && reactionIcon.index == 40) {
                    removeEvent(index);
                    announceDialogWithTask(3932179, guideId, 13, null);
                    scheduleEvent(34, clock, new short[]{-1, -1});
                }
                break;
            case 42:
                if (talkStep == 6 && reactionIcon.index == 41) {
                    removeEvent(index);
                    showMessage(22, talkPartner);
                }
                break;
            case 43:
                if (screenStack[stackTop] == 11 && currentActivity != 2 && currentActivity != 28 && currentActivity != 0 && currentActivity != 13 && currentActivity != 17 && currentActivity != 24 && currentActivity != 7
                        && currentActivity != 8 && currentActivity != 1 && activityEntered) {
                    removeEvent(index);
                    showMessage(3932173, 0);
                }
                break;
            case 44:
                {
                    short amount = event[3];
                    removeEvent(index);
                    addDialogPlain(messageId, guideId);
                    money += amount;
                    // Money is capped at 9999.
                    if (money > 9999) {
                        money = 9999;
                    }
                    break;
                }
            case 45:
                if (stats[levelIndex[speaker]] >= 30) {
                    removeEvent(index);
                    if (introduced[speaker] != 1) {
                        introduced[speaker] = 1;
                        showMessage(3932322 + speaker - 1, speaker);
                        showMessage(3932347, speaker);
                    }
                }
                break;
            case 48:
                {
                    short choice = cmdInfo[event[3]][2];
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
                        for (int visible = countActive() - 1; visible >= 0; visible--) {
                            int slot = activeEventIndex(visible);
                            if (cmdInfo[slot][3] != -1 && cmdInfo[slot][0] != 2) {
                                removeEventAt(slot);
                            }
                        }
                        // A failed save is only logged; the choice still stands.
                        try {
                            saveGame(1);
                        } catch (Exception e) {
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
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("error description:" + e);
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
        if (cmdInfo[cmdCount - 1][0] == 0) {
            cmdInfo[cmdCount - 1][0] = 1;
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
        removeEventsFor(task);
        addDialog(textId, speaker, -1, task, args);
    }

    public static void addDialog(int textId, int speaker, int detailTextId, int task, short[] args) {
        // A full history drops its oldest entry, slot 0, to make room.
        if (cmdCount >= 30) {
            removeEventAt(0);
        }
        int slot = cmdCount;
        int argCount = args == null ? 0 : args.length;
        cmdData[slot] = new short[argCount + 2];
        if (argCount != 0) {
            System.arraycopy(args, 0, cmdData[slot], 2, argCount);
        }
        // Ids are kept as 16 bits; larger ids lose their upper bits.
        cmdData[slot][0] = (short) (textId & 0xffff);
        cmdData[slot][1] = (short) speaker;
        cmdInfo[slot][0] = 0;
        cmdInfo[slot][1] = (short) (detailTextId & 0xffff);
        // -1 means no answer chosen yet, the value the wait handlers poll for.
        cmdInfo[slot][2] = -1;
        cmdInfo[slot][3] = (short) task;
        cmdTimes[slot] = clock;
        cmdCount++;
    }
}
