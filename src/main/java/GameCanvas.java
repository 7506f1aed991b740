import java.io.ByteArrayInputStream;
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

/**
 * Game canvas that owns the shared static game state, the sound player and the key event queue.
 * Key events are queued by the key callbacks and applied once per frame by updateKeys.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Image buffer4;
    public static Graphics mainGraphics;
    private Graphics graphics;
    private Player musicPlayer = null;
    private boolean musicPlaying = false;
    private int previousSoundId = -1;
    private boolean wasInterrupted = false;
    public static boolean running = false;
    public static int currentScene = -1;
    public static Random random = new Random();
    public Image buffer3;

    public static boolean exitRequested = false;
    private static boolean vibrationEnabled;
    private static long lastTickTime;
    private static long tickTime;
    private static long[] timestamps;
    private static int[] slotValues = new int[5];
    public static boolean menuVisible;
    public static boolean dialogVisible;
    private static boolean loadingDone = false;
    private static boolean needsRepaint;
    public static long lastActiveTime = 0L;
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
    private static int menuIndex;
    private static Sprite menuSprite;
    private static Sprite cursorSprite;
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
    private static Sprite selectionSprite;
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
    private static Sprite inputSprite;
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
    private static Sprite battleSprite;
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
    private static Sprite effectSprite;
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
    public String statusText;
    public String[] statusLines;
    private static int statusPage = 0;
    private static boolean statusOpen;
    private static boolean mapOpen = false;
    private static boolean inventoryOpen = false;
    public Graphics bufferGraphics;
    public Sprite playerSprite;
    private static Sprite npcSprite;
    private static Sprite itemSprite;
    private static boolean walking;
    private static boolean dashing;
    private static boolean jumping;
    private static boolean falling;
    private static Sprite shadowSprite;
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
    private static boolean cutsceneActive;
    private static boolean cutsceneDone;
    private static boolean bossBattle;
    private static boolean escapeAllowed;
    private static boolean escaped;
    private static boolean gameOver;
    private static boolean gameCleared;
    public static byte chapter;
    private static byte stage;
    private static byte area;
    private static short mapId;
    private static short spawnX;
    private static short spawnY;
    private static short nextMapId;
    private static short nextSpawnX;
    private static short nextSpawnY;
    private static short[] eventIds;
    private static short[] eventParams;
    private static int eventIndex;
    private static int pendingEvent = -1;
    private static int eventTimer;
    private static int eventStep;
    private static Sprite eventSprite;
    private static long eventStartTime;
    private static String eventText;
    private static Sprite portraitSprite;
    private static byte[] eventFlags;
    private static boolean eventsLoaded;
    public static boolean showMap;
    public static boolean showHud;
    public static boolean showDialog;
    public static boolean showChoice;
    public static short gold;
    public static byte[] inventory;
    public static byte[] inventoryCounts;
    public static byte[] equipment;
    public static byte[] skills;
    private static byte partySize;
    private static Actor leader;
    private static boolean partyChanged;
    private static Stack sceneStack = new Stack();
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
    private static Sprite monsterSprite;
    private static Sprite bossSprite;
    private static int monsterIndex;
    private static int monsterCount;
    private static int monsterTarget;
    private static byte[] encounterTable;
    private static int encounterRate;
    private static int encounterSteps;
    private static int experience;
    private static int nextLevelExp;
    private static int playerLevel;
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
    private static int textOffset = 0;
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
    public static Sprite iconSprite;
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
    private static Sprite arrowSprite;
    private static boolean arrowUp;
    private static boolean arrowDown;
    private static byte arrowFrame;
    private static byte arrowTimer;
    private static byte arrowBlink;
    private static int listTop;
    private static int listSize;
    private static byte[] listItems;
    private static int listIndex;
    private static int listVisible;
    private static int listHeight;
    private static long listScrollTime;
    private static int pageIndex;
    private static int pageCount;
    private static int pageWidth;
    private static int pageHeight;
    private static Sprite frameSprite;
    private static Sprite buttonSprite;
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
    private static Sprite windowSprite;
    private static Sprite faceSprite;
    private static Sprite signSprite;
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
    public static Actor[] actors;
    public static int actorCount;
    public static byte[][] actorStats;
    public static byte[][] actorSkills;
    public static byte[][] actorEquipment;
    public static Sprite[] actorSprites;
    public static byte[] actorOrder;
    public static int turnIndex;
    public static int turnCount;
    public static int roundCount;
    public static int damage;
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
    private static Sprite tileSprite;
    private static Sprite objectSprite;
    private static Sprite explosionSprite;
    private static Sprite magicSprite;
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
    private static byte difficulty = 1;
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
    private static byte[] menuItems;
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
    public static short[][] spawnTable = {{58, 2, 18, 4, 12, 0}, {65, 3, 19, 6, 16, 0}, {72, 3, 20, 3, 9, 0},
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
        buffer4 = Image.createImage(130, 130);
        mainGraphics = GameCanvas.buffer4.getGraphics();
        // Starts this canvas's Runnable on its own thread, from inside the constructor.
        new Thread(this).start();
    }

    /**
     * Archives 0 to 15 are opened before loadTables runs, and scene 0 is entered only after the
     * tables are loaded.
     */
    public void initGame2() {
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
    private Player getMusic(int id) {

        Player thePlayer = null;
        byte[] soundData = loadMusicByteData(id);
        ByteArrayInputStream mp3Stream = new ByteArrayInputStream(
                soundData);

        try {
            if (mp3Stream != null) {
                // data starting with a RIFF/WAVE header is played as wav, everything else as midi
                if (sound[id][8] == 87 && sound[id][9] == 65
                        && sound[id][10] == 86) {
                    thePlayer = Manager.createPlayer(mp3Stream, "audio/x-wav");
                }

                else {
                    thePlayer = Manager.createPlayer(mp3Stream, "audio/midi");
                }
                // Closing a ByteArrayInputStream has no effect, so the player can still read the
                // bytes after this.
                mp3Stream.close();
                mp3Stream = null;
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
        int soundId = id;
        if (soundId != -1) {
            if (previousSoundId == soundId && musicPlayer != null) {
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
                        musicPlayer = getMusic(soundId);

                        // Realize and prefetch happen here, so the later start() does not also pay
                        // the loading cost.
                        musicPlayer.realize();
                        musicPlayer.prefetch();
                        // previousSoundId changes only after prefetch succeeds. A failed load
                        // keeps the old id, so a retry of the same id goes through the new-player
                        // branch again.
                        previousSoundId = soundId;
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

        } catch (Exception ex1) {
        }

    }

    /**
     * Sound slot i holds the data of the i-th entry in archive group 161, in group order.
     */
    private void loadSounds() {
        int ids[] = Archive.getGroup(161).entryIds;
        sound = new byte[ids.length][];
        for (int i = 0; i < sound.length; i++) {
            Archive dat = Archive.getEntry(ids[i]);
            dat.load();
            sound[i] = dat.data;
        }
    }

    public static long frameStart = 0;
    public static int frameDelta = 0;
    public static int counter;
    public static boolean firePending = false;
    public void keyPressed(int i) {
        lastCode = i;

        // Only presses refresh the idle timestamp. Releases do not.
        lastActiveTime = elapsedMillis;


        // Unmapped keys give mask 0, which queueKey drops.
        queueKey(keyToMask(i), 1);
    }

    public void keyReleased(int i) {
        queueKey(keyToMask(i), 0);
    }
    public static int prevKeys;
    public static int keys;
    public static int queueHead;
    public static int queueTail;
    public static int frameCount;
    public static int repeatTimer;
    public static int lastCode;
    public static int selectedIndex2;
    public static boolean keyRepeat;
    // key event ring buffer: bit 31 holds the pressed state, the low bits the key mask
    public static int[] counters2 = new int[16];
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
        counters2[queueTail] = (state << 31) | key;
        queueTail = (queueTail + 1) & 0xf;
        // Records the most recently pressed key for auto-repeat. Any release clears it, even the
        // release of a different key.
        selectedIndex2 = (state == 1) ? key : 0;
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
            int keyState = counters2[queueHead] >>> 31;
            int keyId = counters2[queueHead] & 0x7fffffff;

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
                    int i;
                    for (i = queueHead; i != queueTail; i = (i + 1) & 0xf)
                        if (counters2[i] == counters2[queueHead])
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
        if ((keys & ~prevKeys & selectedIndex2) != 0) {
            // The frame of the first press already reports a repeat. The next one comes 500 ms
            // later, and after that every 100 ms while the key stays down.
            repeatTimer = 500;
            keyRepeat = true;
        } else if ((keys & selectedIndex2) != 0 && repeatTimer <= 0) {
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

    private static void setKeyText(String aString) {
        inputBuffer.setLength(0);
        inputBuffer.append(aString);
    }

    private static String getKeyText() {
        return inputBuffer.toString();
    }
}
