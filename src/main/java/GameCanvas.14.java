import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public byte[][] tileData;
  private int previousScene = -1;
  public static int prevKeys;
  public static int keys;
  public static int frameCount2;
  private Graphics graphics;
  public static final boolean[] enabledFlags = { false, true, true, true, true, true, false, false, true, false, false,
      false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
      false, false, false, false, false, true, false, false, true, true };
  private static int[] screenStack = new int[8];
  private static int stackTop = 0;
  public static String[] labels = new String[9];
  public static byte[][] encodedStrings;
  public static byte[] cachedBytes;
  public static String[] labels2;
  private static byte[] levelIndex;
  private static byte[] scratchBytes;
  private static int cursor; // current menu/dialog cursor
  public static boolean needsRedraw2;

  private static Widget iconSet;
  private static boolean initialized = false;
  private static String charSet = "#(ABC)";

  private static int attackCount;
  public static short[][] extentA;
  public static byte currentIndex;
  public static byte playerLevel;
  private static boolean[] slotUsed = new boolean[8];
  private static byte[] flagsA = new byte[8];
  private static int pendingCount;
  private static boolean dirty4;
  public Image backImage;
  private static Widget iconSheet;
  private static Widget headerPanel2;
  private static boolean flashVisible;
  public static boolean isAlt;
  public static boolean showHint2;
  public static boolean enabled;
  public static boolean busy;
  private static boolean hasPending;
  private static int lastSlot = -1;

  private static int activeUnit;

  private static String hintText;
  private static String labelText;

  private static char delimiter;

  private static boolean bonusGiven;
  private static short bonus;
  private static byte[] bufferG;
  private static boolean blocked = false;
  public static Font smallFont = Font.getFont(0, 0, 8);
  public static Actor[] commands;
  public static long clock;
  private static int cursorDraw = 0;
  private static int menuX;
  private static int menuY;
  private static int menuWidth;
  public boolean[] enabled2;
  private static Widget textFont;
  private static Widget fontBlack;
  private static Widget textRenderer;
  private static Widget fontGrey;
  private static short[] levelCounts = new short[5];
  private static short[] maxValues = new short[5];
  private static short gold;
  private static byte[] abilities = new byte[4];
  private static byte[] counters = new byte[9];
  private static byte[] loyalty = new byte[9];
  private static byte[] doneFlags = new byte[9];
  private static byte codeSeed;
  private static byte idxBlue;
  private static byte idxGreen;
  private static byte idxCyan;
  private static byte idxMagenta;
  private static byte idxGold;
  private static byte idxSilver;
  private static byte idxWhite;
  private static byte[] palette;
  public static byte currentSlot;
  public static byte layoutVariant;
  private static boolean changed;
  public static short[][][] layouts = {
      { { 0, 7, 1 }, { 6, 3, 2 }, { 1, 4, 7 }, { 3, 6, 5 } },
      { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 4, 0, 7 } },
      { { 3, 2, 5 }, { 1, 4, 0 }, { 5, 6, 2 }, { 2, 0, 7 } } };

  /**
   * Screens 1 and 27 widen the list by 8 and shift it left by 2. enabled2, when set, must be at
   * least as long as items.
   */
  public void drawMenuList(String[] items, int index, int a1, int a2, int a3, boolean highlightFirstChar,
      boolean showIcons, boolean compress) {
    if (screenStack[stackTop] == 1) {
      a3 += 8;
      a1 -= 2;
    }
    if (screenStack[stackTop] == 27) {
      a3 += 8;
      a1 -= 2;
    }
    // Compressed mode redraws every row 9 px apart. Otherwise only the previous cursor row is
    // repainted white and the new one orange.
    if (compress) {
      Widget w;
      graphics.setColor(0xf99f02);
      for (int i = 0; i < items.length; i++, a2 += 9) {
        if (showIcons && i == index) {
          iconSheet.drawFrame(graphics, 103, a1 + 1, a2 + 11, 0);
          iconSheet.drawFrame(graphics, 104, a1 + a3 - 4 - 2, a2 + 11, 0);
        } else if (highlightFirstChar) {
          graphics.drawLine(a1 + 4, a2 + 3, a1 + 6, a2 + 5);
          graphics.drawLine(a1 + 6, a2 + 5, a1 + 4, a2 + 7);
        }
        if (i == index) {
          graphics.drawRect(a1 + 8, a2 + 1, a3 - 12, 8);
          cursorDraw = i;
        }
        w = textFont;
        if (this.enabled2 != null && !this.enabled2[i])
          w = fontGrey;
        w.drawString(graphics, items[i], a1 + 9, a2 + 9, 0, 0);
      }
      // cursorDraw records the row drawn last, which the non-compressed path erases on the next
      // call.
      cursorDraw = index;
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
      graphics.drawRect(a1 + 8, a2 + 1 + cursorDraw * step, a3 - 12, itemHeight);
      Widget w = textFont;
      if (this.enabled2 != null && !this.enabled2[cursorDraw])
        w = fontGrey;
      if (items != null) {
        w.drawString(graphics, items[cursorDraw], a1 + 9, a2 + step + cursorDraw * step, 0, 0);
      }
      graphics.setColor(0xf99f02);
      graphics.drawRect(a1 + 8, a2 + 1 + index * step, a3 - 12, itemHeight);
      cursorDraw = index;
    }
  }

  public void showMenu(String[] options, int index) {
    drawOptionList(options, index, menuX, menuY, menuWidth, false, false);
  }

  public void showMenuOptions(String[] options, int index,
      boolean active, boolean compress) {
    drawOptionList(options, index, menuX, menuY, menuWidth, active, compress);
  }

  public int countChar(String x, int ch) {
    int count = 0;
    for (int i = 0; i < x.length(); i++) {
      if (x.charAt(i) == ch)
        count++;
    }
    return count;
  }

  public void drawDialog(String message, String[] options, int index, int a1, int a2, int a3, int a4,
      boolean active) {
    int a5;
    int a6;
    if (message != null)
      a5 = countChar(message, '|') + 1;
    else
      a5 = 0;
    // Each '|' starts a new message line. "A|B" gives a5 = 2, a6 = 21; with three options the
    // height is 24 + 21 + 21 = 66 and the box is centred at y = (130 - 66) >> 1 = 32.
    a6 = a5 * 8 + 5;
    if (a3 < 0)
      a3 = options.length * 8 + a6 + 21;
    if (a1 < 0)
      a1 = 3;
    if (a2 < 0)
      a2 = ((130 - a3) >> 1);
    drawInfoBox((String) null, a1, a2, 130 - 2 * a1, a3);
    int y = 10;
    if (options != null && options.length >= 9 && screenStack[stackTop] == 12)
      y = 8;
    drawTextField(a1 + 5, a2 + a6, 130 - 2 * (a1 + 5), a3 - a6 - y, false);
    a2 += 8;
    if (message != null) {
      textRenderer.drawString(graphics, message, 70, a2 + 3, 8, 1);
      a2 += 9 * a5;
    }
    a2 += a4;
    menuX = a1 + 6;
    menuY = a2;
    menuY -= 3;
    menuWidth = 130 - 2 * (a1 + 8);
    if (options != null)
      drawOptionList(options, index, menuX, menuY, menuWidth, active, true);
  }

  /**
   * Returns the cursor index on confirm, -1 on the 0x4000 key and -2 when nothing new was pressed.
   * Screens 36 and 12 use wider key masks for moving back and forward.
   */
  public int pollMenuSelection(int size) {
    // key masks that move the cursor back / forward
    int a2;
    int a3;
    if (screenStack[stackTop] != 36 && screenStack[stackTop] != 12) {
      a2 = 0x20004;
    } else {
      a2 = 0x60014;
    }
    if (screenStack[stackTop] != 36 && screenStack[stackTop] != 12) {
      a3 = 0x100100;
    } else {
      a3 = 0x180140;
    }
    // keys & ~prevKeys keeps only keys pressed since the last frame, so holding a key moves the
    // cursor once. The cursor wraps at both ends of size.
    if ((keys & ~prevKeys & a2) != 0) {
      cursor--;
      if (cursor < 0)
        cursor = size - 1;
      playSound(16, true);
    } else if ((keys & ~prevKeys & a3) != 0) {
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
      textRenderer.drawString(graphics, formatTime(0L), 90, 128, 4, 20);
    }

    if (pdaInfo && !showHint2) {
    }
    // draw player money
    if (cash && flashVisible) {
      iconSet.drawFrame(graphics, 7, 24, 130, 0);
      textRenderer.drawString(graphics, zeroPad4(gold), 36, 128, 4, 20);
    }
    if (flash && !enabled && screenStack[stackTop] != 3) {
      if (screenStack[stackTop] != 8 && screenStack[stackTop] != 36
          && Actor.actors[Actor.selected].progress != Actor.actors[Actor.selected].goal && !blocked) {
        // Switching to 1 only on the 0-to-1 transition plays sound 17 once, not every frame.
        if (countIdle() != 0 && headerPanel2.value == 0 && !busy) {
          headerPanel2.setValue(1);
          playSound(17, true);
        } else if (countIdle() == 0 && headerPanel2.value == 1)
          headerPanel2.setValue(0);
      } else {
        headerPanel2.setValue(0);
      }
      headerPanel2.draw(graphics);
      headerPanel2.update();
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
      if (levelCounts[i] == 999 && maxValues[i] == 999)
        textRenderer.drawString(graphics, "999", tileX + 2, y + 22,
            0, 4);
      else
        textRenderer.drawString(graphics, "" + levelCounts[i], tileX + 2 - ((levelCounts[i] > 9) ? 2 : 0),
            y + 22,
            0, 4);
    }
  }

  private static void initFonts() {
    textRenderer = new Widget();
    textRenderer.init(11636, 2);
    textRenderer.value = 0x00FFFFFF;
    textFont = new Widget();
    textFont.init(11636, 1);
    textFont.value = 0x0031456b;
    fontBlack = new Widget();
    fontBlack.init(11636, 0);
    fontBlack.value = 0;
    fontGrey = new Widget();
    fontGrey.init(11636, 3);
    fontGrey.value = 0x00bcb5b5;
  }

  public static void resetTables() {
    // Side 0 and the other side swap each index pair, e.g. codeSeed 1 and idxBlue 6 become 6 and
    // 1.
    codeSeed = (byte) (Actor.side == 0 ? 1 : 6);
    idxBlue = (byte) (Actor.side == 0 ? 6 : 1);
    idxGreen = (byte) (Actor.side == 0 ? 4 : 8);
    idxMagenta = (byte) (Actor.side == 0 ? 8 : 4);
    idxCyan = (byte) (Actor.side == 0 ? 7 : 3);
    idxWhite = (byte) (Actor.side == 0 ? 3 : 7);
    idxGold = (byte) (Actor.side == 0 ? 2 : 5);
    idxSilver = (byte) (Actor.side == 0 ? 5 : 2);
    markResource(65);
    loadResources();
    // The palette is read between the two loadResources calls.
    palette = (byte[]) getBytes(65);
    reserve(65);
    loadResources();
  }

  public static void spawnUnit() {
    byte slot = levelIndex[currentSlot];
    // playerLevel must be 1..3 to index layouts. The slot and layoutVariant pick the spawnTable
    // entry.
    short[] cell = spawnTable[layouts[playerLevel - 1][slot][layoutVariant]];
    short type = cell[0];
    short level = cell[1];
    // Each player level offsets the index by 8, so level 2 adds 8.
    short index = (short) (cell[2] + ((playerLevel - 1) * 8));
    short r4 = cell[3];
    short r5 = cell[4];
    short r6 = (short) (levelCounts[level] + 10);
    // The 18:00 time is split into four 16-bit shorts, most significant first.
    queueTimed(cell[0], currentSlot, index, new short[] {
        (short) ((clockMillisAt(1, 18, 0) >>> 48) & 0xffff), (short) ((clockMillisAt(1, 18, 0) >>> 32) & 0xffff),
        (short) ((clockMillisAt(1, 18, 0) >>> 16) & 0xffff), (short) ((clockMillisAt(1, 18, 0)) & 0xffff),
        (short) r6, nextSlot() });
    enqueueCommand(24, clockMillisAt(1, 18, 0),
        new short[] { -1, -1, type, level, index, r4, r5, r6 });
    enqueueCommand(23, clockMillisAt(1, 14, 0),
        new short[] { -1, -1, type, level, index, r4, r5, r6 });
    updateStats();
  }

  public static void updateStats() {
    // The end time is toMillis(0, 5, 0) after the start.
    Actor.startTime = clockMillisAt(1, 18, 0);
    Actor.endTime = clockMillisAt(1, 18, 0) + toMillis(0, 5, 0);
  }

  public static short nextSlot() {
    return (short) (getCalendarField(clockMillisAt(1, 18, 0), 7) - 1);
  }

  public static long computeLevel(int hour, int minute) {
    int t0 = getCalendarField(0L, 11);
    long t1 = toMillis(0, hour, minute);
    // Hour values 0..11 use day offset 0, later hours use offset 1.
    if (t0 >= 0 && t0 < 12) {
      return clockMillisAt(0, 12, 0) + t1;
    } else {
      return clockMillisAt(1, 12, 0) + t1;
    }
  }

  public static void resetGame2() {
    currentIndex = 40;
    isAlt = true;
    playerLevel = 1;
    currentSlot = 0;
    changed = false;
    Actor.endTime = 0;
    Actor.startTime = 0;
    for (byte j = 1; j < 9; j++) {
      loyalty[j] = 0;
      setStat(j, 0);
    }
    for (byte i = 0; i < 8; i++) {
      flagsA[i] = 0;
    }
    // All stats were just zeroed, so this stat starts at 10.
    setStat(codeSeed, counters[codeSeed] + 10);
    gold = 150;
    // Resets the high-water marks to the current counts.
    System.arraycopy(
        levelCounts,
        0,
        maxValues,
        0,
        levelCounts.length);

    for (short i = 1; i < 9; i++) {
      enqueueCommand(0, clock, new short[] { -2, i, 0 });
    }
    enqueueCommand(8, clock, new short[] { -2, -1, 12 });
    enqueueCommand(7, clockMillisAt(0, 12, 1), new short[] { 12, 0 });
    enqueueCommand(32, clockMillisAt(0, 12, 1), new short[] { -1, -1 });
    enqueueCommand(39, clock, new short[] { -1, -1 });
    enqueueCommand(40, clock, new short[] { -1, -1 });
    enqueueCommand(41, clock, new short[] { -1, -1 });
    enqueueCommand(42, clock, new short[] { -1, -1 });

    enqueueCommand(43, clock, new short[] { -1, -1 });

    System.arraycopy(cachedBytes, 0, abilities, 0, abilities.length);
    abilities[0] = 0;
    doneFlags[idxBlue] = 0;
    doneFlags[idxMagenta] = 0;
    doneFlags[idxCyan] = 0;
    doneFlags[idxSilver] = 0;

    // These indices are set by resetTables, which must run first.
    doneFlags[codeSeed] = 1;
    doneFlags[idxGreen] = 1;
    doneFlags[idxWhite] = 1;
    doneFlags[idxGold] = 1;

    if (Actor.side == 0) {
      queueCommand(3932325, 4);
      queueCommand(3932324, 3);
      queueCommand(3932323, 2);
    } else {
      queueCommand(3932329, 8);
      queueCommand(3932328, 7);
      queueCommand(3932326, 5);
    }

    queueCommand(3932347, idxGreen);
    queueCommand(3932347, idxWhite);
    queueCommand(3932347, idxGold);

    short[] nos1 = { 100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30 };
    short[] slots1 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0 };
    // Each of the 12 events gets a distinct j. The retry loop needs at least 12 free entries in
    // slots1.
    for (int i = 0; i < 12; i++) {
      int j = randomInRange(39);
      while (slots1[j] != 0)
        j = randomInRange(39);
      slots1[j] = 1;
      enqueueCommand(44, gameTimeAt(j, randomInRange(23), randomInRange(59)),
          new short[] { (short) (3932356 + i & 0xffff), -1, nos1[i] });
    }
    for (short i = 1; i < 9; i++)
      enqueueCommand(45, clock, new short[] { -1, i });
  }

  // level 0-4
  public static void setLevel(int level, int v) {
    // Clamps to 0..999; maxValues only ever rises here.
    levelCounts[level] = (short) Math.min(Math.max(v, 0), 999);
    maxValues[level] = (short) Math.max(levelCounts[level], maxValues[level]);
  }

  /**
   * Clamps the stat to 0..125 and keeps loyalty as its high-water mark. Stats 1..8 are averaged
   * into levelCounts[4].
   */
  public static void setStat(int i, int val) {
    counters[i] = (byte) Math.min(Math.max(val, 0), 125);
    loyalty[i] = (byte) Math.max(counters[i], loyalty[i]);
    // The check uses the raw val, so with abilities[2] at 0 a request of 200 still ends at 94, not
    // 125.
    if (val > 94 && abilities[2] == 0)
      loyalty[i] = counters[i] = 94;
    int l5 = 0;
    // Reuses the parameter i as the loop variable, so the index is lost after this point. Integer
    // average: stats summing to 100 give 100 / 8 = 12.
    for (i = 1; i < 9; i++)
      l5 += counters[i];
    levelCounts[4] = (short) (l5 / 8);
    maxValues[4] = (short) Math.max(levelCounts[4], maxValues[4]);
  }

  /**
   * Starts at -1, so a value below every threshold gives -1. With thresholds {0, 20, 50} and a
   * value of 30, the result is 1.
   */
  private static int countThresholds(int index) {
    int total = -1;
    for (int i = 0; i < scratchBytes.length; i++) {
      if (counters[index] >= scratchBytes[i])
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
    short slot = (short) (Actor.actors[Actor.selected].hasFlag(16) ? 5 : 1);
    while (i < 4) {
      if (levelIndex[slot] == accessLevel)
        return slot;
      i++;
      slot++;
    }
    return 0;
  }

  public static boolean isSelected(int unitId) {
    return screenStack[stackTop] == 12 && activeUnit == unitId;
  }

  private static boolean isCurrentSelected() {
    return screenStack[stackTop] == 12 && activeUnit == currentSlot;
  }

}
