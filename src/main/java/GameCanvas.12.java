import java.util.Calendar;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A handler receives its own stack position as id. id == stackTop means it is on top, and id - 1
 * reaches the scene beneath, which is updated or painted first so it stays visible as a backdrop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics mainGraphics;
    private static boolean soundEnabled;
    public byte[][] tileData;
    public static int prevKeys;
    public static int keys;
    public static int frameCount2;
    public static int selectedIndex2;
    public static boolean keyRepeat;
    private static StringBuffer inputBuffer;
    private static boolean capsLock;
    private static long timer2;
    public static int frameDelta = 0;
    public static boolean firePending = false;
    private Graphics graphics;
    public static final boolean[] actionAllowed = new boolean[] {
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
    public static boolean confirmed3 = false;
    public static final boolean[] enabledFlags = new boolean[] {
        false,
        true,
        true,
        true,
        true,
        true,
        false,
        false,
        true,
        false,
        false,
        false,
        true,
        true,
        true,
        true,
        true,
        true,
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
        true,
        false,
        false,
        true,
        true
    };
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;
    private boolean active = false;
    public static short[] levelIds = new short[] {
        (short)72,
        (short)73,
        (short)74,
        (short)75,
        (short)76,
        (short)77,
        (short)78
    };
    public static String[] textTable;
    public static String[] labels = new String[9];
    public static byte[] blockSizes;
    public static byte[][] colorSets;
    public static byte[][] encodedStrings;
    public static String[] labels2;
    private static String[] statLabels;
    private static String[] hints3;
    private static int cursor;
    private static Widget activeActor2;
    private static String[] cityNames;
    private static byte[] byteBuffer;
    private static boolean needsRedraw;
    private static int lastSelection3;
    private static Widget iconSet;
    private static boolean caretVisible;
    private static boolean initialized = false;
    private static int attackCount;
    private static byte[] digits;
    private static int[] colors;
    private static byte[] bufferF;
    public static byte[] costC;
    public static byte currentIndex;
    private static int lastSelection;
    private static String currentDescription;
    private static String currentPrice;
    private static int pendingCount;
    public Image backImage; 
    public Graphics backGraphics;
    private static boolean linked;
    private static boolean alertActive;
    private static boolean flashVisible;
    public static boolean isAlt;
    public static boolean hasSave;
    public static boolean cheatMode;
    public static int actionPoints;
    public static int hpValue;
    public static int mpValue;
    private static Actor activeActor;
    private static Stack history = new Stack();
    private static byte[][] board = new byte[9][38];
    private static int lastBk;
    private static String labelText; 
    public static boolean quitRequested;
    public static boolean altMode;
    public static boolean backRequested;
    private static boolean pageChanged = false;
    public static boolean confirmed2;
    public static int levelNum;
    public static int stage2;
    public static int stageTimer;
    private static boolean failed2;
    private static String[] choiceLabels;
    public static boolean quitRequested2;
    private static Widget cursor2;
    private static Widget levelPanel;
    private static Widget headerPanel;
    private static int lastTile;
    private static String[] tileNames;
    private static byte selectedTile;
    private static int minutes;
    private static boolean dragging;
    private static int loadStep;
    private static String nameText;
    private static boolean nameChanged;
    private static int nameSlot;
    private static String nameTitle;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static Actor[] commands;
    public static byte[][] cellOccupants;
    public static Widget[] panels;
    public static int cols;
    public static int mapRows;
    public static int baseX;
    public static int baseY;
    public static int currentLevel;
    public static byte[] levelBytes;
    public static int readPos;
    public static boolean hasConfig;
    public static boolean mapReady;
    public static int pendingId;
    public static int slotMask;
    private static boolean busyFlag;
    private static int[] colorPalette = new int[] {
        12697256,
        14740188,
        13938572,
        13749922,
        13749922
    };
    /**
     * There is one image per background layer. It stays null when that layer uses its colorPalette
     * entry instead.
     */
    private static Image[] frameImages = new Image[3];
    public static Calendar calendar = Calendar.getInstance();
    private static int cursorDraw = 0;
    private static Widget textFont;
    private static Widget textRenderer;
    private static int dropTimer;
    private static byte[] eventFlags = new byte[42];
    private static short[] levelCounts = new short[5];
    private static short[] maxValues = new short[5];
    public static int pendingCount2 = 0;
    public static boolean cutsceneActive;
    public static int cmdCount;

    // Scene handlers: event 0 updates, 1 paints, 2 enters, 3 leaves the scene.
    private void handleSaveEvent(int event, int id, int[] data) {
	if (event == 0) {
	    if (id == stackTop) {
		stageTimer -= frameDelta;
		switch (stage2) {
		case 0:
		    if (needsRedraw) {
			dispatchScene(id - 1, screenStack[id - 1], 0, data);
		    }

		    // Choices 0 and 1 both go on to save, while 2 or -1 leaves without saving.
		    switch (pollMenuSelection(3)) {
		    case -1:
		    case 2:
			popScene(true);
			break;

		    case 0:
		    case 1:
			stage2++;
			break;
		    }

		    break;

		case 1:
		    needsRedraw = true;
		    // While saving, the scene beneath is still updated unless it is scene 13.
		    if (screenStack[stackTop - 1] != 13) {
			dispatchScene(id - 1, screenStack[id - 1], 0, data);
		    }

		    // Any exception from saving or listing the stores goes to stage 3 instead of 2. Either
		    // way the message is held until the 2500 countdown runs out.
		    try {
			saveGame(levelNum);
			RecordStore.listRecordStores();
			playSound(24, true);
			stage2++;
		    } catch (Exception e) {
			System.out.println("recordstore save 1 exception");
			stage2 = 3;
		    }

		    stageTimer = 2500;
		    break;

		case 2:
		case 3:
		    if (stageTimer <= 0) {
			// Cursor 1 leads on to scene 33, and any other choice returns to the scene beneath.
			if (cursor == 1) {
			    failed2 = true;
			    pushScene(33, data);
			} else {
			    popScene(true);
			}
		    }
		}
	    }
	} else if (event == 4) {
	    // Leaving early is allowed once the save has finished or the exit prompt was cancelled.
	    if (quitRequested2 || stage2 == 3 || stage2 == 2) {
		popScene(true);
	    }
	} else if (event == 1) {
	    switch (stage2) {
	    case 0:
		if (needsRedraw) {
		    dispatchScene(id - 1, screenStack[id - 1], 1, data);
		    // A negative currentIndex is shown as text followed by its magnitude, so -3 gives the
		    // text then " 3". Otherwise the number comes first.
		    drawDialog(currentIndex < 0 ? (new StringBuffer()).append(getString(3342368)).append(" ").append(-currentIndex).toString()
			    : (new StringBuffer()).append(currentIndex).append(getString(3342369)).toString(), choiceLabels,
			    cursor, -1, -1, -1, 0, false);
		    needsRedraw = false;
		    // lastBk records the drawn entry, so later frames repaint only the menu, and only when
		    // the cursor moves.
		    lastBk = cursor;
		    lastSelection3 = cursor;
		} else if (cursor != lastBk) {
		    showMenu(choiceLabels, cursor);
		    lastBk = cursor;
		}
		break;

	    case 1:
	    case 2:
		if (!failed2) {
		    if (needsRedraw) {
			if (screenStack[stackTop - 1] != 13) {
			    dispatchScene(id - 1, screenStack[id - 1], 1, data);
			}

			firePending = false;
			fillRoundedRect(9, 49, 112, 33, 18568, 6724044);
			textRenderer.drawText(graphics, getString(3342366), 65, 61, 12, 1);
			needsRedraw = false;
			lastBk = cursor;
			lastSelection3 = cursor;
		    }
		}
		break;

	    case 3:
		if (needsRedraw) {
		    if (screenStack[stackTop - 1] != 13) {
			dispatchScene(id - 1, screenStack[id - 1], 1, data);
		    }

		    drawTitleBar(getString(3342367), 49, 112, 48);
		    needsRedraw = false;
		    lastBk = cursor;
		    lastSelection3 = cursor;
		}
	    }
	} else if (event == 2) {
	    confirmed3 = false;
	    choiceLabels = new String[] {
		getString(3342363), getString(3342364), getString(3342365)
	    };
	    // data[0] is the level passed to saveGame and data[1] the starting stage. Passing 1 skips
	    // the question.
	    levelNum = data[0];
	    stage2 = data[1];
	    cursor = 0;
	    failed2 = false;
	    quitRequested2 = false;
	    needsRedraw = true;
	    lastBk = cursor;
	    releaseResources();
	} else if (event == 3) {
	    confirmed3 = true;
	}

    }

    private void handleStatsScreen(int event, int id, int[] data) {
	if (event == 0) {
	    if (id == stackTop) {
		selectedTile = remapByte(selectedTile);
		// keys & ~prevKeys keeps only keys newly pressed this frame, so holding a key fires once.
		if ((keys & ~prevKeys & 0x4800) != 0) {
		    pushScene(13, data);
		} else if ((keys & ~prevKeys & 0x208020) != 0) {
		    // Choosing the current location costs no time. Any other choice advances the clock by
		    // the travel minutes and switches to scene 9.
		    if (selectedTile == currentLevel) {
			returnToMenu();
		    } else {
			// minutes holds the value computed when the selection was last painted.
			setGameTime(0, 0, minutes);
			actionPoints = selectedTile;
			returnToMenu();
			replaceScene(9, true, data);
		    }
		}
	    }
	} else if (event == 4) {
	    dragging = true;
	} else if (event == 1) {
	    if (id == stackTop) {
		// With the selection unchanged, only the 15 by 15 area around levelPanel is repainted.
		if (selectedTile == lastTile && !needsRedraw) {
		    graphics.setClip(levelPanel.posX - 6, levelPanel.posY - 6, 15, 15);
		    cursor2.update();
		    cursor2.paint(graphics);
		    graphics.setClip(0, 0, 130, 130);
		} else {
		    playSound(34, true);
		    lastTile = selectedTile;
		    graphics.setColor(0);
		    graphics.fillRect(0, 0, 130, 130);
		    cursor2.update();
		    graphics.setClip(0, 13, 130, 102);
		    cursor2.paint(graphics);
		    graphics.setClip(0, 0, 130, 130);
		    levelPanel.setPosition(encodedStrings[selectedTile][0] - 1, encodedStrings[selectedTile][1] - 3);
		    levelPanel.update();
		    levelPanel.paint(graphics);
		    int dx = encodedStrings[selectedTile][0] - encodedStrings[currentLevel][0];
		    int dy = encodedStrings[selectedTile][1] - encodedStrings[currentLevel][1];
		    // Travel time is the Manhattan distance divided by 4, rounded down: dx 10 and dy -6
		    // give 16 / 4 = 4 min.
		    minutes = (Math.abs(dx) + Math.abs(dy)) / 4;
		    String timeText = (new StringBuffer()).append(", ").append(minutes).append("min").toString();
		    headerPanel.drawFrame(graphics, 103, 3, 12, 4);
		    headerPanel.drawFrame(graphics, 104, 120, 12, 8);
		    textRenderer.drawText(graphics,
			    (new StringBuffer()).append(tileNames[selectedTile]).append(timeText).toString(), 65, 11, 6, 1);
		    drawBanner(textRenderer);
		    needsRedraw = false;
		}

		if (dragging) {
		    dragging = false;
		}

		levelPanel.paint(graphics);
		levelPanel.update();
	    }
	} else if (event == 2) {
	    confirmed3 = false;
	    cursor2 = new Widget(652);
	    cursor2.setLayer(0);
	    cursor2.setPosition(65, 65);
	    levelPanel = new Widget(652);
	    levelPanel.setLayer(1);
	    headerPanel = new Widget(968);
	    // A currentLevel of 1 is shown, and stored back, as 0.
	    if (currentLevel == 1) {
		currentLevel = 0;
	    }

	    lastTile = -1;
	    selectedTile = (byte)currentLevel;
	    tileNames = new String[7];

	    // There are seven names, the same count as levelIds, and selectedTile indexes both these
	    // names and encodedStrings.
	    for (byte b1 = 0; b1 < 7; b1++) {
		tileNames[b1] = textTable[b1];
	    }

	    dragging = false;
	    releaseResources();
	} else if (event == 3) {
	    cursor2.release();
	    cursor2 = null;
	    levelPanel.release();
	    levelPanel = null;
	    headerPanel.release();
	    headerPanel = null;
	    firePending = false;
	    confirmed3 = true;
	}

    }

    public void returnToMenu() {
	quitRequested = false;
	popScene(true);
    }

    private void handleLoadEvent(int event, int id, int[] data) {
	if (event == 0) {
	    // Loading advances one step per update, so the loading text from the paint event shows
	    // between steps.
	    switch (loadStep) {
	    case 0:
		cmdCount = 0;
		pendingCount2 = 0;
		linked = false;
		dropTimer = 0;

		for (int k = 0; k < 42; k++) {
		    eventFlags[k] = 0;
		}

		board = new byte[9][38];
		++loadStep;
		break;

	    case 1:
		// A pendingId of -1 starts a new game, and any other value is passed to loadGame.
		if (pendingId == -1) {
		    loadStrings();
		    resetClock();
		    resetTables();
		    resetGame2();
		    clearStatus();
		    actionPoints = 0;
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
		Actor.place(63, 53);
		++loadStep;
		break;

	    case 3:
		// In mode 1 the pages are linked in fixed pairs before any saved selection is restored.
		if (Actor.mode == 1) {
		    Actor.pages[1].link(Actor.pages[6]);
		    Actor.pages[4].link(Actor.pages[8]);
		    Actor.pages[3].link(Actor.pages[7]);
		    Actor.pages[2].link(Actor.pages[5]);
		}

		if (pendingId != -1) {
		    loadSelection();
		}

		++loadStep;
		break;

	    case 4:
		replaceScene(6, true, data);
	    }
	} else if (event == 1) {
	    graphics.setClip(0, 0, 130, 130);
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 130, 130);
	    textRenderer.drawText(graphics, getString(3342370), 65, 65, 0, 1);
	} else if (event == 2) {
	    loadStep = 0;
	}

    }

    private void handleExitEvent(int event, int id, int[] data) {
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
		    // quitRequested2 also lets the save scene beneath close on event 4.
		    quitRequested2 = true;
		    popScene(true);
		    break;

		case 0:
		    active = true;
		    try { Midlet.app.destroyApp(true); } catch (Exception ignored) {}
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

		drawDialog(getString(3801102), cityNames, cursor, -1, -1, -1, 0, false);
		graphics.setColor(16777215);
		graphics.fillRect(0, 120, 130, 10);
		setItemLabels(textFont, 1, 0);
		needsRedraw = false;
	    } else if (cursor != lastBk) {
		showMenu(cityNames, cursor);
		lastBk = cursor;
	    }
	} else if (event == 2) {
	    // The cursor starts on entry 1, the choice that cancels.
	    cursorDraw = 1;
	    lastBk = 1;
	    cursor = 1;
	    needsRedraw = true;
	}

    }

    private void handleStatsScreen2(int event, int id, int[] data) {
	if (event == 0) {
	    if (id == stackTop) {
		backRequested = true;
		if ((keys & ~prevKeys & 0x8020) != 0) {
		    stopSound();
		    popScene(true);
		}
	    }
	} else if (event == 4) {
	    // nothing to do on this event
	} else if (event == 1) {
	    if (id == stackTop) {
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
		Actor.pages[Actor.currentPage].view.update();
		Actor.pages[Actor.currentPage].view.paint(graphics);
		graphics.setClip(0, 0, 130, 130);
		if (needsRedraw) {
		    graphics.setColor(4812199);
		    graphics.fillRect(0, 0, 130, 130);
		    textRenderer.drawText(graphics, getString(3801108), 65, 26, 9, 1);
		    // The text id is offset by levelCounts[4] / 12, rounded down, so 25 gives an offset of
		    // 2.
		    textRenderer.drawText(graphics, getString(3801108 + levelCounts[4] / 12), 65, 53, 0, 1);
		    int index = 0;

		    // Four rows sit 15 pixels apart at y 66, 81, 96 and 111. Each row copies maxValues
		    // into levelCounts before drawing it.
		    for (int rowY = 66; index < 4; rowY += 15) {
			levelCounts[index] = maxValues[index];
			textRenderer.drawText(graphics, (new StringBuffer()).append(statLabels[0 + index]).append(":")
				.toString(), 49, rowY, 0, 4);
			iconSet.drawFrame(graphics, 2 + index, 94, rowY + 2, 0);
			textRenderer.drawText(graphics,
				(new StringBuffer()).append("").append(levelCounts[index]).toString(), 127, rowY, 0, 8);
			++index;
		    }

		    setItemLabels(textRenderer, -1, 0);
		    needsRedraw = false;
		}

		setItemLabels(textRenderer, -1, 0);
	    }
	} else if (event == 2) {
	    Actor.pages[Actor.currentPage].setVisible(1);
	    Actor.pages[Actor.currentPage].view.setPosition(23, 65);
	    Actor.pages[Actor.currentPage].view.setLayer(20);
	    needsRedraw = true;
	} else if (event == 3) {
	    Actor.pages[Actor.currentPage].setVisible(0);
	    cutsceneActive = false;
	    backRequested = false;
	}

    }

    private void handleNameEntry(int event, int id, int[] data) {
	if (event == 0) {
	    // The scene beneath is updated every frame, even while this one is on top.
	    dispatchScene(id - 1, screenStack[id - 1], 0, data);
	    if (id == stackTop) {
		if (isCodeValid()) {
		    nameText = getKeyText();
		    nameChanged = true;
		} else if ((keys & ~prevKeys & 0x208000) != 0) {
		    // Confirming an empty field keeps the previous name and puts it back into the input.
		    if (inputBuffer.length() == 0) {
			nameText = labels[nameSlot];
			setKeyText(nameText);
		    }

		    labels[nameSlot] = nameText;
		    needsRedraw = true;
		    popScene(true);
		} else if ((keys & ~prevKeys & 0x4000) != 0) {
		    needsRedraw = true;
		    popScene(true);
		}
	    }
	} else if (event == 1) {
	    if (needsRedraw) {
		dispatchScene(id - 1, screenStack[id - 1], 1, data);
		nameChanged = true;
		needsRedraw = false;
	    }

	    if (nameChanged) {
		graphics.setClip(0, 0, 130, 130);
		drawNameEntry(nameTitle, nameText, capsLock ? "#(ABC)" : "#(abc)");
		graphics.setColor(16777215);
		graphics.fillRect(0, 120, 130, 10);
		setItemLabels(textFont, 1, 6);
		nameChanged = false;
	    }
	} else if (event == 2) {
	    initKeyText();
	    nameSlot = data[0];
	    // Slot 0 mirrors Actor.playerName: it is read on enter and written back on leave.
	    if (nameSlot == 0) {
		labels[0] = Actor.playerName;
		nameTitle = getString(3342376);
	    } else {
		nameTitle = hints3[5];
	    }

	    nameText = labels[nameSlot];
	    setKeyText(nameText);
	    nameChanged = true;
	    capsLock = true;
	} else if (event == 3) {
	    if (nameSlot == 0) {
		Actor.playerName = labels[0];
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

	drawLabelBox(title, 11, 35, 108, 35);
	// The caret sits after the last typed character, and -1 hides it.
	drawTextField(text, caretVisible ? inputBuffer.length() : -1, 16, 50, 70);
	textRenderer.drawText(graphics, modeLabel, 116, 58, 0, 8);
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
	byte[][] bs = (byte[][])getObject(53);

	// The resource must hold no more than 9 entries, the size of labels.
	for (int i = 0; i < bs.length; i++) {
	    labels[i] = new String(bs[i]);
	}

	reserve(53);
	loadResources();
    }

    // Loads the level in steps: 0 header, 1 background, 2 panel table, 3.. one panel each, then finishes.
    private boolean loadLevelChunk(int step, int value) {
    	// step is the level index. value is the chunk number, called with 0, 1, 2, ... until true
    	// is returned.
    	boolean done = false;
    	if (value == 0) {
    		currentLevel = step;
    		slotMask = 0;
    		markResource(levelIds[step]);
    		loadResources();
    		levelBytes = (byte[]) getBytes(levelIds[step]);
    		reserve(levelIds[step]);
    		readPos = 0;
    		cols = levelBytes[readPos++] & 0xff;
    		mapRows = levelBytes[readPos++] & 0xff;
    		baseX = levelBytes[readPos++] & 0xff;
    		baseY = levelBytes[readPos++] & 0xff;
    		// Both branches consume the two stat bytes, so the panel data always starts at the
    		// same offset. hasConfig keeps earlier values for one load only, and confirmed2 or
    		// isAlt force 5 and 5.
    		if (!confirmed2 && !isAlt) {
    			if (!hasConfig) {
    				mpValue = levelBytes[readPos++] & 0xff;
    				hpValue = levelBytes[readPos++] & 0xff;
    			} else
    				readPos += 2;
    			hasConfig = false;
    		} else {
    			mpValue = 5;
    			hpValue = 5;
    			readPos += 2;
    			isAlt = false;
    		}
    	} else if (value == 1) {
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
    		cellOccupants = new byte[mapRows][cols];
    		for (int j = 0; j < cellOccupants.length; j++) {
    			for (int j1 = 0; j1 < cellOccupants[j].length; j1++)
    				cellOccupants[j][j1] = (byte) -1;
    		}
    	} else if (value == 2) {
    		// The count n fixes the last panel chunk at 2 + n: with 5 panels, values 3 to 7 read
    		// one panel each and 8 finishes the level. Chunks 3 onward need panels, so chunk 2
    		// must run first.
    		drawShadowBox(backGraphics, baseX, baseY - 48 - 2 - 6, mapRows, cols);
    		panels = new Widget[readUnsignedByte(levelBytes, readPos++)];
    	} else if (value >= 3 && value < 3 + panels.length) {
    		int i = value - 3;
    		panels[i] = new Widget();
    		Widget worldWidget = panels[i];
    		// If reading fails, the error is printed and parsing goes on from the last readPos
    		// that readFrom returned.
    		try {
    			readPos = worldWidget.readFrom(levelBytes, readPos);
    			// Depths are 16 apart in file order, so panel 2 gets 48.
    			worldWidget.depth = (i << 4) + 16;
    			byte byte0 = levelBytes[readPos++];
    			worldWidget.setFlag(512, byte0 != 0);
    			if (byte0 != 0) {
    				int j = levelBytes[readPos++] & 0xff;
    				// Flags 32 and 64 add 1 and 2 to the last drawFrame argument, giving 3 when
    				// both are set.
    				worldWidget.drawFrame(backGraphics, j, worldWidget.posX, worldWidget.posY,
    						(worldWidget.hasFlag(32) ? 1 : 0) + (worldWidget.hasFlag(64) ? 2 : 0));
    				// A kind of 1 is painted into the background only, then flagged and released.
    				if (byte0 == 1) {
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
    			byte byte1 = levelBytes[readPos++];
    			// This block is optional. It is a type byte followed by blockSizes[type] bytes,
    			// with the type kept at index 0, so a size of 3 gives a 4-byte array.
    			byte[] abyte0 = new byte[1 + blockSizes[byte1]];
    			abyte0[0] = byte1;
    			for (int l = 1; l < abyte0.length; l++) {
    				abyte0[l] = levelBytes[readPos++];
    			}

    			worldWidget.extraData = abyte0;
    		}

    		worldWidget.setFlag(256, readUnsignedByte(levelBytes, readPos++) != 0);
    		worldWidget.bounds = new byte[4];
    		worldWidget.bounds[0] = levelBytes[readPos++];
    		worldWidget.bounds[1] = levelBytes[readPos++];
    		worldWidget.bounds[2] = levelBytes[readPos++];
    		worldWidget.bounds[3] = levelBytes[readPos++];
    		// Bounds are unsigned cell x, y, width and height, and must lie inside the cols by
    		// mapRows grid. A later panel overwrites cells it shares with an earlier one.
    		int k = worldWidget.bounds[0] & 0xff;
    		int j1 = worldWidget.bounds[1] & 0xff;
    		int k1 = worldWidget.bounds[2] & 0xff;
    		int l1 = worldWidget.bounds[3] & 0xff;
    		// Mark the cells covered by this panel with its index
    		for (int i2 = 0; i2 < l1; i2++) {
    			for (int j2 = 0; j2 < k1; j2++)
    				cellOccupants[j1 + i2][k + j2] = (byte) i;

    		}

    	} else {
    		// Every page except the current one gets slot i % 2, alternating 0 and 1 by index.
    		int step2 = 2;
    		reserve(levelIds[step]);
    		loadResources();
    		commands = new Actor[Actor.pages.length];
    		for (int i = 0; i < Actor.pages.length; i++) {
    			Actor actor = Actor.pages[i];
    			if (step2 > 0 && Actor.pages[Actor.currentPage] != actor)
    				actor.setSlot(i % step2);
    		}

    		mapReady = true;
    		busyFlag = false;
    		pageChanged = false;
    		for (int i = 0; i < Actor.pages.length; i++) {
    			Actor.pages[i].pageIndex = 0;
    			Actor.pages[i].setMode(2);
    		}

    		if (altMode) {
    			activeActor.setFlag(256, true);
    			activeActor.stop();
    		}

    		// The bytes are dropped once parsed, and a new call with value 0 reloads them.
    		levelBytes = null;
    		done = true;
    	}
    	return done;
    }

}
