import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public static Image buffer4;
  public static Graphics mainGraphics;
  public static boolean paused2 = false;
  public static int currentScene = -1;
  private static boolean gameStarted;
  private static boolean autoPlay;
  public byte[][] tileData;
  private int previousScene = -1;
  public static int frameCount2;
  public static int lastCode;
  public static int selectedIndex2;
  public static int[] counters2 = new int[16];
  private static StringBuffer inputBuffer;
  private static int lastKeyIndex;
  private static int charIndex;
  private static String[] keyChars;
  private static boolean capsLock;
  private static long timer2;
  private static long cursorTimer;
  private static long[] crcTable;
  private static int[] levels = new int[5];
  public static boolean hidden;
  public static boolean running;
  private static boolean paused = false;
  private static boolean answerCorrect;
  public static long frameStart = 0L;
  public static int frameDelta = 0;
  public static int frameCount;
  public static boolean firePending = false;
  private Graphics graphics;
  public static Random random = new Random();
  private static int idleTimer = 2000;
  /**
   * Both tables have 38 entries and are indexed by scene id.
   */
  public static final boolean[] actionAllowed = { false, false, false, false, false, false, true, false, false, true, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false };
  public static boolean confirmed3 = false;
  public static boolean suspended = false;
  public static long lastActiveTime = 0L;
  public static long elapsedMillis = 0L;
  public static final boolean[] enabledFlags = { false, true, true, true, true, true, false, false, true, false, false, false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, true, true };
  private static int[] screenStack = new int[8];
  private static int stackTop = 0;
  private boolean active = false;
  private boolean pendingSwitch = false;
  public static byte[] headerBytes = { 0, 0, 1, 2 };
  public static byte[] stepBytes;
  public static String[] itemNames;
  public static String[] textTable;
  public static byte[] blockSizes;
  public static int[][][] layouts2;
  public static int[][][] colorTable;
  public static byte[][] colorSets;
  public static String[] monthNames;
  public static String[] dayNamesLong;
  public static String[] dayNamesShort;
  public static byte[][] dataRecords;
  public static byte[][] encodedStrings;
  public static byte[] cachedBytes;
  public static String[] labels2;
  private static byte[] costs;
  private static byte[] powers;
  private static byte[] levelIndex;
  private static String[] statLabels;
  private static String[] descriptions;
  public static byte[] buffer3;
  private static byte[] auxBytes;
  private static byte[] scratchBytes;
  private static String[] hints;
  private static byte[] cacheBytes;
  private static String[] hints3;
  public static byte[] indexMap;
  private static byte[] glyphIndex;
  public static long timer;
  private static int cursor;
  public static boolean menuActive;
  private static int introStep;
  private static Widget introActor;
  private static Widget activeActor2;
  private static String menuPrompt;
  private static String[] cityNames;
  public static String[] choices;
  private static byte[] byteBuffer;
  private static boolean needsRedraw;
  private static String headerText;
  private static int phase2;
  private static Widget iconSet;
  private static boolean caretVisible;
  private static boolean initialized = false;
  private static byte[] bufferF;
  public static byte[] buffer;
  public static short[] speeds;
  public static byte[] costC;
  public static byte stateByte;
  private static int lastCursor;
  private static String currentDescription;
  public Image backImage;
  public Graphics backGraphics;
  public int clipH;
  public static byte[] keyCodes;
  public static byte[] requiredItems;
  public static byte[] itemIds;
  public static byte[] specialIds;
  private static boolean notified;
  public static byte[] flagsB;
  public String[] hintTexts;
  private static int lastBk;
  private static String labelText;
  private static boolean needsClear;
  public static Widget[] panels;
  private static int[] colorPalette = { 12697256, 14740188, 13938572, 13749922, 13749922 };
  public static Calendar calendar = Calendar.getInstance();
  private short[] frameSprites;
  private static Widget textRenderer;
  
  // Multi-tap text entry: repeated presses of the same number key cycle through its characters.
  private static boolean updateInput()
  {
    int code = GameCanvas.firstPressedMask();
    int index = 0;
    boolean changed = false;
    timer2 -= frameDelta;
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
      timer2 = 1500L;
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
    else if ((timer2 <= 0L) && (lastKeyIndex != -1))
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
    byte[] b = new byte[count];
    int i = 0;
    while (i < b.length) {
      // Values above 127 are stored back as negative bytes.
      b[i] = ((byte)readUnsignedByte(data, offset[0]++));
      i++;
    }
    return b;
  }
  
  public static short[] readShortArray(byte[] data, int[] offset)
  {
    int count = readUnsignedByte(data, offset[0]++);
    short[] sArr = new short[count];
    int i = 0;
    while (i < sArr.length)
    {
      // Values above 32767 become negative shorts.
      sArr[i] = ((short)readUnsignedShort(data, offset[0]));
      offset[0] += 2;
      i++;
    }
    return sArr;
  }
  
  public static int[] readIntArray(byte[] data, int[] offset)
  {
    int count = readUnsignedByte(data, offset[0]++);
    int[] iArr = new int[count];
    int i = 0;
    while (i < iArr.length)
    {
      iArr[i] = readInt(data, offset[0]);
      offset[0] += 4;
      i++;
    }
    return iArr;
  }
  
  /**
   * Takes count consecutive records starting at offset[0] and decodes each with the platform
   * default charset.
   */
  public static String[] readStringArray(byte[][] data, int[] offset, int count)
  {
    String[] arr = new String[count];
    int i = 0;
    while (i < arr.length) {
      arr[i] = new String(data[(offset[0] + i)]);
      i++;
    }
    offset[0] += count;
    return arr;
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
    for (int n = 0; n < 256; n++)
    {
      long l = n & ~0;
      for (int j = 0; j < 8; j++) {
        if ((l & 1L) != 0L) {
          l = 0xEDB88320L ^ l >> 1;
        } else {
          l >>= 1;
        }
      }
      crcTable[n] = (l & ~0L);
    }
  }
  
  private static long updateCrc(long crc, byte[] data, int start, int length)
  {
    initCrcTable();
    for (int n = start; n < start + length; n++)
    {
      // The byte is sign-extended, but the mask keeps only its low 8 bits for the table index.
      int i = ((int)crc ^ data[n]) & 0xFF;
      crc = crcTable[i] ^ crc >> 8;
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
    int n = Math.min(readInt(record, 33), payload.length);
    
    System.arraycopy(payload, 0, record, 41, n);
    writeInt(record, 41 + n, computeCrc(record, 37, n + 4));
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
    // Blocks both paint and the update loop until showNotify. Scenes whose actionAllowed entry is
    // set also receive a resume event on the next painted frame.
    answerCorrect = true;
    if (actionAllowed[currentScene]) {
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
      suspended = true;
    }
    if (code == 42) {
      suspended = false;
    }
    // While suspended, not even the back buffer is copied to the screen.
    if (suspended) {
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
          // After popScene, two frames skip drawing (pendingSwitch, then active). After a push or
          // replace, one frame is skipped. Updates still run on those frames.
          if (pendingSwitch)
          {
            pendingSwitch = false;
            active = true;
          }
          else if (active)
          {
            active = false;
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
      // Everything is drawn into buffer4 through mainGraphics, then copied to the screen in one
      // call.
      graphics.drawImage(buffer4, 0, 0, 0);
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
  
  private void releaseResources()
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
    // Set before dispatching, so actionAllowed and enabledFlags are checked against the scene that
    // last received an event.
    currentScene = screenStack[index];
    switch (screenStack[index])
    {
    case 0: 
      updateIntroScene(event, index, args);
      break;
    case 1: 
      handleMainEvent(event, index, args);
      break;
    case 2: 
      onEvent(event, index, args);
      break;
    case 31: 
      updateMenuScene(event, index, args);
      break;
    case 13:
      handleMenuEvent(event, index, args);
      break;
    case 30: 
      handleLoadEvent(event, index, args);
      break;
    case 14: 
      handleListMenu(event, index, args);
      break;
    case 27: 
      handleSaveEvent(event, index, args);
      break;
    case 4: 
      handleSaveMenu(event, index, args);
      break;
    case 15: 
      stepSelectList(event, index, args);
      break;
    case 18: 
      handleInputEvent(event, index, args);
      break;
    case 19: 
      onMenuEvent(event, index, args);
      break;
    case 37: 
      handleNameEntry(event, index, args);
      break;
    case 16: 
      handleSlotMenu(event, index, args);
      break;
    case 36: 
      handleLevelSelect(event, index, args);
      break;
    case 10: 
      handleLoadingScreen(event, index, args);
      break;
    case 3: 
      handleOptionsMenu(event, index, args);
      break;
    case 29: 
      handleStatsScreen(event, index, args);
      break;
    case 21: 
      onScreenEvent(event, index, args);
      break;
    case 33: 
      performAction(event, index, args);
      break;
    case 12: 
      onDialogEvent(event, index, args);
      break;
    case 20: 
      handleGameEvent(event, index, args);
      break;
    case 17: 
      handleDetailScreen(event, index, args);
      break;
    case 11: 
      dispatchState(event, index, args);
      break;
    case 6: 
      tickGameWorld(event, index, args);
      break;
    case 9: 
      handleTimedEvent(event, index, args);
      break;
    case 5: 
      handleAction(event, index, args);
    }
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
    active = true;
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
    active = true;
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
    int n = 0;
    
    layouts2 = new int[2][3][];
    for (n = 0; n < 2; n++) {
      for (int j = 0; j < 3; j++) {
        layouts2[n][j] = readIntArray(data, offset);
      }
    }
    colorTable = new int[2][3][];
    for (n = 0; n < 2; n++) {
      for (int j = 0; j < 3; j++) {
        colorTable[n][j] = readIntArray(data, offset);
      }
    }
    colorSets = new byte[8][];
    for (n = 0; n < 8; n++) {
      colorSets[n] = readByteArray(data, offset);
    }
    reserve(64);
    loadResources();
  }
  
  /**
   * Every read below must follow the exact order of the data in resource 66.
   */
  public void loadResources2()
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
    stepBytes = readByteArray(data, offset);
    blockSizes = readByteArray(data, offset);
    
    encodedStrings = new byte[7][];
    for (byte b = 0; b < 7; b++) {
      encodedStrings[b] = readByteArray(data, offset);
    }
    int[] ints = new int[7];
    // Three int arrays are read only to move past them.
    for (byte b = 0; b < 3; b++) {
      readIntArray(data, offset);
    }
    Input.tables = new byte[7][];
    for (byte b = 0; b < 7; b++) {
      Input.tables[b] = readByteArray(data, offset);
    }
    cachedBytes = readByteArray(data, offset);
    costs = readByteArray(data, offset);
    powers = readByteArray(data, offset);
    levelIndex = readByteArray(data, offset);
    buffer3 = readByteArray(data, offset);
    auxBytes = readByteArray(data, offset);
    cacheBytes = readByteArray(data, offset);
    scratchBytes = readByteArray(data, offset);
    indexMap = readByteArray(data, offset);
    glyphIndex = readByteArray(data, offset);
    bufferF = readByteArray(data, offset);
    flagsB = readByteArray(data, offset);
    keyCodes = readByteArray(data, offset);
    requiredItems = readByteArray(data, offset);
    itemIds = readByteArray(data, offset);
    specialIds = readByteArray(data, offset);
    
    dataRecords = (byte[][])getObject(60);
    
    byte[][] records = (byte[][])getObject(57);
    textTable = new String[records.length];
    for (int n = 0; n < records.length; n++) {
      textTable[n] = new String(records[n]);
    }
    byte[][] strings = (byte[][])getObject(61);
    offset[0] = 0;
    // Resource 61 must hold at least 168 records, consumed in the order of these calls.
    itemNames = readStringArray(strings, offset, 29);
    labels2 = readStringArray(strings, offset, 65);
    monthNames = readStringArray(strings, offset, 12);
    dayNamesLong = readStringArray(strings, offset, 7);
    dayNamesShort = readStringArray(strings, offset, 7);
    hints3 = readStringArray(strings, offset, 8);
    choices = readStringArray(strings, offset, 17);
    hintTexts = readStringArray(strings, offset, 9);
    
    hints = readStringArray(strings, offset, 6);
    descriptions = readStringArray(strings, offset, 4);
    statLabels = readStringArray(strings, offset, 4);
    // Overwrites labels2 from entry 38 on with "name ($price)". indexMap entries must be valid
    // indexes into itemNames and speeds. With a speeds value of -15 the price is $30. speeds is
    // not filled here and must be set before this runs.
    for (int n = 0; n < indexMap.length; n++) {
      labels2[(38 + n)] = (itemNames[indexMap[n]] + " ($" + 2 * -speeds[indexMap[n]] + ")");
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
    byte[] bytes = dataRecords[(index & 0xFFFF)];
    return new String(bytes);
  }
  
  private void updateIntroScene(int event, int index, int[] args)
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
          
          activeActor2.nextFrame();
          activeActor2.x += 5;
          if (activeActor2.x > 160) {
            introStep += 1;
          }
        }
        break;
      case 1: 
        initFonts();
        releaseResources();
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
        clearPlaying();
        introStep += 1;
        break;
      case 4: 
        loadOptions();
        gameStarted = false;
        introStep += 1;
        break;
      case 5: 
        activeActor2.release();
        activeActor2 = null;
        initGameData();
        loadResources2();
        introStep += 1;
        break;
      case 6: 
        for (int n = 0; n < 81; n++) {
          markResource(n);
        }
        loadResources();
        introStep += 1;
        break;
      case 7: 
        iconSet = new Widget(696);
        cityNames = new String[] { getString(3342336), getString(3342337) };
        introStep += 1;
        break;
      case 8: 
        introActor.release();
        introActor = null;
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
      introActor.draw(graphics);
      switch (introStep)
      {
      case 0: 
        graphics.fillRect(activeActor2.x, activeActor2.y - 50, 130, 100);
        activeActor2.draw(graphics);
        break;
      default: 
        if (textRenderer != null) {
          textRenderer.drawString(graphics, getString(3342370), 65, 120, 0, 1);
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
      introActor = new Widget(3380);
      releaseResources();
      
      introActor.x = 65;
      introActor.y = 65;
      introActor.setAnimation(0);
      introActor.nextFrame();
      // Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 8, so variant
      // is always in 0..7.
      int variant = Math.abs(random.nextInt()) % 8;
      int firstHalf = variant < 4 ? 1 : 0;
      int layout = firstHalf != 0 ? 0 : 1;
      int[] frames = { layouts2[layout][0][0], layouts2[layout][1][0], layouts2[layout][2][0] };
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
      
      activeActor2 = new Widget();
      activeActor2.init(16572, frames, null, offsets, 0);
      activeActor2.setAnimation(4);
      activeActor2.x = -15;
      
      menuActive = false;
      activeActor2.y = 83;
      
      releaseResources();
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
  
  private void updateMenuScene(int event, int index, int[] args)
  {
    if (event == 0)
    {
      if (index == stackTop)
      {
        int selection = pollMenuSelection(cityNames.length);
        // The check comes before the selection is read, so the scene changes on the update after a
        // choice. That lets one draw show the loading text.
        if (menuActive) {
          replaceScene(1, true, args);
        }
        if (selection >= 0)
        {
          loadSounds();
          clearPlaying();
          // Choosing the first entry sets both gameStarted and autoPlay. Any other entry clears
          // both.
          autoPlay = (gameStarted = selection == 0);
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
        
        drawMenuList(menuPrompt, cityNames, cursor, -1, 39, -1, 0, false);
        
        drawSoftKeys(textRenderer, -1, 0);
        needsRedraw = false;
      }
      else if (cursor != lastBk)
      {
        drawDialog(cityNames, cursor);
        lastBk = cursor;
      }
      if (menuActive) {
        textRenderer.drawString(graphics, new StringBuffer().append(getString(3342373)).append("...").toString(), 65, 105, 12, 1);
      }
    }
    else if (event == 2)
    {
      confirmed3 = false;
      menuPrompt = getString(3342355);
      cursor = 0;
      lastBk = -1;
      menuActive = false;
      needsRedraw = true;
    }
    else if (event == 3)
    {
      // Options are saved when this scene is left.
      saveOptions();
    }
  }
}
