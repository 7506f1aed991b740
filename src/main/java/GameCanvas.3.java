import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Graphics				mainGraphics;
	public static boolean				paused2								= false;
	public static boolean				confirmed							= false;
	private static boolean				toggleState;
	public static int					prevKeys;
	public static int					keys;
	public static int					frameCount2;
	public static int					currentKey;
	private static StringBuffer			inputBuffer;
	private static boolean				capsLock;
	private static long					timer2;
	private static long[]				cachedValues;
	private static int					levels[]							= new int[5];
	private static boolean				stopped								= false;
	public static int					frameDelta							= 0;
	private Graphics					graphics;
	public static final boolean			actionAllowed[]						=
	{ false, false, false, false, false, false, true, false, false, true, false,
		true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, true, false, false, false };
	public static long					lastActiveTime						= 0L;
	public static final boolean			parked[]							=
	{ false, true, true, true, true, true, false, false, true, false, false, false,
		true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, true, false, false, true, true };
	private static int					lastCode							= 0;
	public static byte					indexMap[]							= { 0, 0, 1, 2 };
	public static int[][][]				layouts2;
	public static byte[][]				encodedStrings;
	public static String[]				descriptions;
	private static byte[]				costs;
	private static String[]				rowLabels;
	private static String[]				hints;
	public static long					timer;
	private static int					cursor;
	public static String				choices[];
	private static int					state;
	private static byte					choiceIds[];
	private static byte					parentMenuIds[];
	private static String				title;
	private static byte					mainMenuIds[];
	private static byte					subMenuIds[];
	private static Image				backdrop;
	private static Image				backgroundImage;
	private static int					timeLeft;
	private static boolean				needsRedraw;
	private static String				headerText;
	private static String				footerText;
	private static byte					byteBuffer[];
	private static int					phase2;
	private static int					returnIndex;
	private static int					lastSelection3;
	private static boolean				canContinue;
	private static boolean				drawnOnce							= false;
	private static boolean				caretVisible;
	private static int					optionState;
	private static boolean				soundEnabled2;
	private static boolean				atEdge;
	private static boolean				initialized							= false;
	private static String				secondaryName;
	private static boolean				lastSoundEnabled;
	private static String				primaryName;
	private static int					cursorPos[];
	private static Widget				defaultLayer;
	private static int					attackCount;
	private static byte					digits[];
	private static int[]				colors;
	private static int					attackTimer;
	private static int					lastItem;
	private static byte[]				extraData;
	public static byte[]				primaryData;
	public static byte[]				secondaryData;
	public static boolean				hasSave2;
	private static int					pageIndex;
	private static Widget				listView;
	private static int					menuIndex;
	private static int					coinCount;
	private static int					repeatDelay;
	private static boolean				repeatPending;
	public Image						backImage;
	private static Widget				menuWidget;
	private static int					lastCursor;
	public static Font					boldFont							= Font.getFont(0, 1, 16);
	public static Font					smallFont							= Font.getFont(0, 0, 8);
	public static byte[][]				byteTables;
	public static int					pendingId;
	public static Calendar				calendar							= Calendar.getInstance();
	private static Widget				textFont;
	private static Widget				textRenderer;
	private static short				levelCounts[]						= new short[5];
	private static short				gold;

	// event 0 = update, 1 = paint, 2 = init, 3 = exit, 4 = resume
	private void handleMainMenuEvent(int e, int p, int[] param)
	{
		if(e == 0)
		{
			if(p == lastCode)
			{
				boolean selected = false;
				// The timer counts down by the frame time, and each state reloads it to 50 when it
				// runs out.
				timer -= (long) frameDelta;
				switch(state)
				{
					case 0:
						// title screen: animate the header letters until a key is pressed
						if(timer <= 0L)
						{
							phase2++;
							// phase2 cycles from 0 to length + 19. Values past the last letter
							// light nothing, which gives a pause of about 20 ticks between waves.
							// With 8 letters, phase2 runs from 0 to 27, and 8 to 27 are the pause.
							if(phase2 >= byteBuffer.length + 20)
								phase2 = 0;
							for(int i = 0; i < byteBuffer.length; i++)
								byteBuffer[i] = i == phase2 ? (byte) 5 : (byte) Math.max(byteBuffer[i] - 1, 0);
							timer = 50L;
						}
						// keys & ~prevKeys keeps only keys that went down this frame, so a held
						// key triggers once.
						if((keys & ~prevKeys & 0x208020) != 0)
						{
							timer = 50L;
							state++;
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
						int choice = pollMenu(choiceIds.length);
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
						int choice = pollMenu(2);
						if(choice == -1)
						{
							state = 2;
							cursor = returnIndex;
							needsRedraw = true;
							break;
						}
						if(choice >= 0)
						{
							hasSave2 = choice == 0;
							pushScene(2, param);
						}
						break;
					}
					case 4:
					{
						int choice = pollMenu(2);
						// -1 and 1 both return to the list with the cursor restored. 0 sets
						// confirmed and moves to state 3. Other values leave the dialog open.
						if(choice != -1 && choice != 1)
						{
							if(choice == 0)
							{
								confirmed = true;
								needsRedraw = true;
								state = 3;
							}
							break;
						}
						state = 2;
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
							state = loadSaveInfo() != null ? 4 : 3;
							break;
						case 1:
							pendingId = 1;
							playSoundWithPriority(30, true, param);
							break;
						case 2:
							openMenu(subMenuIds, mainMenuIds, choices[2]);
							cursor = 0;
							break;
						case 3:
							paused2 = false;
							pushScene(3, param);
							break;
						case 4:
							pushScene(4, param);
							break;
						case 5:
							pushScene(5, param);
							break;
						case 6:
							pushScene(33, param);
							break;
						case 7:
							canContinue = true;
							pushScene(21, param);
							break;
						case 8:
							canContinue = true;
							pushScene(20, param);
							break;
						case 9:
							canContinue = true;
							pushScene(19, param);
							break;
						case 10:
							pushScene(22, param);
							break;
						default:
							break;
					}
				}
			}
		}
		else if(e == 4)
		{
			cursor = lastSelection3;
			needsRedraw = true;
			lastCursor = -1;
		}
		else if(e == 1)
		{
			graphics.setClip(0, 0, 130, 130);
			if(needsRedraw)
				graphics.drawImage(backImage, 0, 0, 0);
			if(needsRedraw)
			{
				graphics.drawImage(backgroundImage, 0, 0, 20);
				// backImage keeps a copy of the background so later frames can restore regions
				// from it without a full redraw.
				backImage.getGraphics().drawImage(backgroundImage, 0, 0, 20);
			}
			switch(state)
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

					String s = getString(3342348) + " " + Midlet.instance.getAppProperty("MIDlet-Version");
					textRenderer.drawText(graphics, s, 2, 118, 0, 4);
					textRenderer.drawText(graphics, footerText, 2, 128, 0, 4);
					// This centres the header at 7 pixels per letter on the 130-pixel screen. With
					// 10 letters, x = 65 - 35 = 30.
					int x = 65 - headerText.length() * 7 / 2;
					for(int i = 0; i < byteBuffer.length; i++)
					{
						(i == phase2 ? textFont : textRenderer)
								.drawSubstring(graphics, headerText, i, 1, x + 1, 85 - byteBuffer[i], 0, 16385);
						x += 7;
					}
					drawnOnce = true;
					graphics.setClip(0, 0, 130, 130);
					break;
				}
				case 2:
				{
					String[] strs = new String[choiceIds.length];
					for(int i = 0; i < choiceIds.length; i++)
						strs[i] = choices[choiceIds[i]];
					// A full redraw paints the whole dialog; otherwise the items are repainted
					// only when the cursor moved. lastCursor = -1 forces the latter.
					if(needsRedraw)
					{
						drawDialog(title, strs, cursor, -1, 40, -1, 0, false);
						needsRedraw = false;
						lastCursor = cursor;
						lastSelection3 = cursor;
					}
					else if(lastCursor != cursor)
					{
						showMenu(strs, cursor);
						lastCursor = cursor;
						lastSelection3 = cursor;
					}
					setItemLabels(textRenderer, parentMenuIds != null ? 1 : -1, 0);
					break;
				}
				case 3:
				case 4:
				{
					String title = state == 3 ? getString(3801103) : getString(3801104);
					String[] items = { getString(3801105), getString(3801106) };
					if(needsRedraw)
					{
						drawDialog(title, items, cursor, -1, 40, -1, 0, false);
						setItemLabels(textRenderer, 1, 0);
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
		else if(e == 2)
		{
			clearKeys();
			if(menuWidget == null)
				menuWidget = new Widget(968);
			state = 0;
			timer = 50L;
			backgroundImage = loadImage(1048580);
			timeLeft = 15;
			needsRedraw = true;
			lastCursor = -1;
			headerText = getString(3342360);
			byteBuffer = new byte[headerText.length()];
			// Starting at length + 12 means the first wave begins after 8 ticks, when phase2 wraps
			// at length + 20.
			phase2 = byteBuffer.length + 12;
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
				// Item 1 exists only when save info exists, so choices[1] is filled only here.
				// Item 2 appears only when saveInfo[1] is nonzero.
				if(saveInfo[1] == 0L)
					mainMenuIds = new byte[] { 1, 0, 3, 4, 5, 6 };
				else
					mainMenuIds = new byte[] { 1, 0, 3, 2, 4, 5, 6 };
				choices[1] = getString(3997825) + " " + formatNumber(saveInfo[0]);
			}
			subMenuIds = new byte[] { 7, 8, 9 };
			canContinue = false;
			releaseResources();
			clearKeys();
			playSound(0, true);
			lastActiveTime = System.currentTimeMillis();
		}
		else if(e == 3)
		{
			backdrop = null;
			backgroundImage = null;
			footerText = null;
			headerText = null;
			byteBuffer = null;
			mainMenuIds = null;
			choiceIds = null;
			subMenuIds = null;
			reserve(58);
			loadResources();
			releaseResources();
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
		state = 2;
		needsRedraw = true;
	}

	private static String getToggleLabel()
	{
		return getString(3997835) + " " + getString(toggleState ? 3342336 : 3342337);
	}

	private void handleOptionsEvent(int e, int p, int[] param)
	{
		if(e == 0)
		{
			if(p == lastCode)
			{
				timer -= (long) frameDelta;
				if(timer <= 0L)
				{
					defaultLayer.nextFrame();
					timer = 100L;
				}
				switch(optionState)
				{
					case 0:
					{
						// Without hasSave2, the name and look steps are skipped and the help pages
						// (state 7) show straight away.
						optionState++;
						needsRedraw = true;
						if(!hasSave2)
							optionState = 7;
						break;
					}
					case 1:
					{
						optionState++;
						needsRedraw = true;
						break;
					}
					case 2:
					{
						if((keys & ~prevKeys & 0x40010) != 0)
						{
							soundEnabled2 = true;
							needsRedraw = true;
							// Switching the selection rebuilds the look only when the value
							// differs from the last one applied.
							if(optionState == 2 && lastSoundEnabled != soundEnabled2)
								initSelection();
							lastSoundEnabled = soundEnabled2;
							break;
						}
						if((keys & ~prevKeys & 0x80040) != 0)
						{
							soundEnabled2 = false;
							needsRedraw = true;
							if(optionState == 2 && lastSoundEnabled != soundEnabled2)
								initSelection();
							lastSoundEnabled = soundEnabled2;
						}
						break;
					}
					case 3:
					{
						if(updateInput())
						{
							if(soundEnabled2)
								primaryName = getKeyText();
							else
								secondaryName = getKeyText();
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
						processKeys();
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
							// menuIndex stays within 0 to 3, one per row drawn in state 6.
							menuIndex = Math.max(menuIndex - 1, 0);
							repeatDelay = 500;
							needsRedraw = true;
						}
						else if((keys & ~prevKeys & 0x100100) != 0)
						{
							menuIndex = Math.min(menuIndex + 1, 3);
							repeatDelay = 500;
							needsRedraw = true;
						}
						drainEnergy(524352, 1);
						drainEnergy(262160, -1);
						// State 6 can be left only after coinCount reaches 0.
						if(coinCount == 0 && (keys & ~prevKeys & 0x208020) != 0)
						{
							optionState = 7;
							needsRedraw = true;
							gold = 150;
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
							if(!hasSave2)
							{
								// Without hasSave2, the first four level counts start at 5 and
								// gold at 150.
								levelCounts[0] = 5;
								levelCounts[1] = 5;
								levelCounts[2] = 5;
								levelCounts[3] = 5;
								gold = 150;
								optionState++;
							}
							syncState();
							pendingId = -1;
							playSoundWithPriority(30, true, param);
						}
						break;
					}
					default:
						break;
				}

				// This branch is taken when no forward step applies this frame. A forward step
				// comes from key 0x8000, from key 0x20 outside state 3, or from key 0x100000 in
				// state 3. Key 0x100100 steps forward from state 2, and from states 4 and 5 only
				// once the cursor is already on the last row (attackCount 2 or attackTimer 3) and
				// a move past it was tried. States 1 and below and states 6 and above never step
				// forward here.
				if((keys & ~prevKeys & 0x8000) == 0 && ((keys & ~prevKeys & 0x20) == 0 || optionState == 3)
						&& (optionState != 3 || (keys & ~prevKeys & 0x100000) == 0) && ((keys & ~prevKeys & 0x100100) == 0
						|| optionState != 2 && (optionState != 4 || attackCount != 2 || !atEdge)
						&& (optionState != 5 || attackTimer != 3 || !atEdge)) || optionState >= 6
						|| optionState <= 1)
				{
					// going back a step
					if(((keys & ~prevKeys & 0x4000) != 0 || optionState == 3 && (keys & ~prevKeys & 0x20000) != 0
							|| (keys & ~prevKeys & 0x20004) != 0 && (optionState == 4 && attackCount == 0 && atEdge
							|| optionState == 5 && attackTimer == 0 && atEdge))
							&& optionState >= 2)
					{
						if(hasSave2)
						{
							needsRedraw = true;
							initialized = true;
							if(optionState <= 2)
							{
								optionState--;
								popScene(true);
							}
							else if(optionState == 3)
							{
								optionState--;
								setKeyText(soundEnabled2 ? primaryName : secondaryName);
							}
							else if(optionState == 4)
							{
								optionState--;
							}
							else if(optionState == 5)
							{
								optionState--;
							}
							else if(optionState == 6)
							{
								// State 6 falls back to state 5 with menuIndex reset. If a later
								// page is showing, the page goes back one instead and the state
								// stays 6.
								optionState--;
								optionState = 5;
								menuIndex = 0;
								if(pageIndex > 0)
								{
									pageIndex--;
									optionState++;
								}
							}
							else if(pageIndex > 0)
							{
								pageIndex--;
								needsRedraw = true;
							}
							else
							{
								optionState--;
								needsRedraw = true;
							}
						}
						else if(optionState == 7)
						{
							if(pageIndex > 0)
							{
								pageIndex--;
								needsRedraw = true;
							}
							else if(!hasSave2)
								popScene(true);
						}
					}
				}
				else
				{
					// going forward a step
					needsRedraw = true;
					initialized = true;
					if(optionState == 2 && lastSoundEnabled != soundEnabled2)
						initSelection();
					lastSoundEnabled = soundEnabled2;
					optionState++;
					// Entering state 3 or 4 with an empty input resets the name of the current
					// selection to its default text.
					if(optionState == 3 && inputBuffer.length() == 0
							|| optionState == 4 && inputBuffer.length() == 0)
					{
						if(soundEnabled2)
						{
							primaryName = getString(3866624);
							setKeyText(primaryName);
						}
						else
						{
							secondaryName = getString(3866625);
							setKeyText(secondaryName);
						}
					}
					else if(optionState == 3)
					{
						setKeyText(soundEnabled2 ? primaryName : secondaryName);
					}
				}
			}
		}
		else if(e == 4)
		{
			initialized = true;
		}
		else if(e == 1)
		{
			graphics.setClip(0, 0, 130, 130);
			switch(optionState)
			{
				case 1:
					drawInfoBox((String) null, 0, 0, 130, 130);
					setItemLabels(textRenderer, 1, 0);
					drawLabelButton(getString(3342345), true, 85, 119, 38);
					break;
				case 6:
				{
					if(needsRedraw)
					{
						drawFramedBox(getString(3866628), 0, 0, 130, 130);
						textFont.drawText(graphics, getString(3801119), 65, 25, 0, 1);
						graphics.setFont(boldFont);
						graphics.setColor(18568);
						graphics.drawString("" + coinCount, 65, 28, 17);
						graphics.setFont(smallFont);
						for(int i = 0; i < 4; i++)
						{
							textFont.drawText(graphics, rowLabels[0 + i], 18, 60 + i * 15, 0, 0);
							listView.drawFrame(graphics, 8 + i, 62, 62 + i * 15, 0);
							drawScrollHandle(menuIndex == i, 78, 51 + i * 15, 30);
							textFont.drawText(graphics, "" + levelCounts[i], 95, 59 + i * 15, 0, 1);
						}
						drawLabelButton(getString(3342345), coinCount == 0, 85, 119, 38);
						setItemLabels(textRenderer, 1, -1);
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
						textFont.drawWrappedText(graphics, getString(3866633 + pageIndex),
								9, 20, 130 - 9 * 2, 130, 10, 0);
						drawLabelButton(getString(3342345), true, 85, 119, 38);
						setItemLabels(textRenderer, 1, -1);
						needsRedraw = false;
					}
					break;
				}
				default:
					break;
			}
			// All states below 6 share one panel. States 4 and 5 show the option rows instead of
			// the name fields.
			if(needsRedraw && optionState < 6)
			{
				graphics.setColor(18568);
				graphics.fillRect(4, 4, 130 - 9, 130 - 15);
				if(optionState != 5 && optionState != 4)
				{
					textRenderer.drawText(graphics, getString(3866626), 122, 15, 0, 8);
					drawTextField(8, 20, 130 - 16, 20, optionState == 2);
					drawRadioItem(getString(3866630), 14, 20 + 4, soundEnabled2, optionState == 2);
					drawRadioItem(getString(3866631), 73, 20 + 4, !soundEnabled2, optionState == 2);
					textRenderer.drawText(graphics, getString(3866629) + (capsLock ? " (#ABC)" : " (#abc)"), 122, 60, 0, 8);
					drawTextField(8, 62, 130 - 16, 20, optionState == 3);
					drawProgressLabel(soundEnabled2 ? primaryName : secondaryName,
							(optionState == 3 && caretVisible) ? inputBuffer.length() : -1, 12, 66, 106);
				}
				else
				{
					textRenderer.drawText(graphics, getString(3866627), 122, 15, 0, 8);
					paintOptionRows(optionState == 5, optionState == 4);
				}
			}

			if(optionState == 5 || optionState == 4)
			{
				drawSelector();
			}

			// Cleared on every paint, whichever branch drew.
			needsRedraw = false;

			if(optionState != 6)
				drawLabelButton(getString(3342345), true, 85, 119, 38);
		}
		else if(e == 2)
		{
			paused2 = false;
			markResource(59);
			loadResources();
			lastSoundEnabled = true;
			soundEnabled2 = hasSave2;
			primaryName = getString(3866624);
			secondaryName = getString(3866625);

			initKeyText();

			initSelection();

			listView = new Widget(696);
			coinCount = 20;
			lastItem = -1;
			optionState = 0;
			timer = 500L;

			// All five level counts are cleared, including the fifth, which state 6 does not draw.
			for(byte i = 0; i < 5; i++)
				levelCounts[i] = 0;
		}
		else if(e == 3)
		{
			releaseKeyText();
			listView.release();
			listView = null;
			reserve(59);
			loadResources();
		}
	}

	public void paintOptionRows(boolean colorsActive, boolean partsActive)
	{
		int colorTop = 53;
		int partTop = 58;
		if(paused2)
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
		// Four colour swatches are drawn 11 pixels apart, and the one at attackTimer is
		// highlighted when active.
		while(i < 4)
		{
			graphics.setColor(colors[i]);
			graphics.fillRect(94, y + 1, 7, 7);
			graphics.setColor(10074060);
			graphics.drawRect(93, y, 8, 8);
			graphics.drawLine(85, y + 4, 48, y + 4);
			drawScrollHandle(colorsActive && i == attackTimer, 84, y, 22);
			i++;
			y += 11;
		}

		int row = 0;
		int rowY = partTop;
		// Three part rows are drawn, and the one at attackCount is highlighted when active.
		while(row < 3)
		{
			drawScrollHandle(partsActive && row == attackCount, 25, rowY, 39);
			row++;
			rowY += 11;
		}
	}

	public static void initSelection()
	{
		cursorPos = new int[3];
		cursorPos[0] = soundEnabled2 ? 4 : 4;
		cursorPos[1] = soundEnabled2 ? 4 : 4;
		cursorPos[2] = soundEnabled2 ? 1 : 0;

		// Table 0 is used when soundEnabled2 is set and table 1 otherwise, the same choice made in
		// handleSelectionInput.
		int[][] o = layouts2[soundEnabled2 ? 0 : 1];
		digits = new byte[4];
		digits[0] = 4;
		digits[1] = 1;
		// digits[1] is not passed to setup; it is used later by setPart.
		digits[2] = (byte) (soundEnabled2 ? 7 : 1);
		digits[3] = (byte) (soundEnabled2 ? 4 : 2);

		defaultLayer = new Widget();
		defaultLayer.setup(16572,
				new int[] { o[0][cursorPos[0]],
						o[1][cursorPos[1]],
						o[2][cursorPos[2]] },
				null,
				new byte[] { digits[0], digits[2], digits[3] },
				0);

		refreshSelection();
	}

	public static void loadSelection()
	{
		soundEnabled2 = Actor.kind == 0;
		if(soundEnabled2)
		{
			primaryName = Actor.name;
			secondaryName = getString(3866625);
		}
		else
		{
			secondaryName = Actor.name;
			primaryName = getString(3866624);
		}

		// This reuses the current actor's widget instead of creating a new one as initSelection
		// does.
		defaultLayer = Actor.actors[Actor.current].widget;

		cursorPos = new int[3];

		cursorPos[0] = Actor.parts[0];
		cursorPos[1] = Actor.parts[1];
		cursorPos[2] = Actor.parts[2];

		digits = new byte[4];
		digits[0] = Actor.digits[0];
		digits[1] = (byte) Actor.baseDigit;
		digits[2] = Actor.digits[1];
		digits[3] = Actor.digits[2];

		refreshSelection();
	}

	public static void refreshSelection()
	{
		defaultLayer.x = 35 + 8;
		defaultLayer.y = 90 + 3;
		defaultLayer.setAnimation(7);
		colors = new int[4];

		refreshSlotColor(0);
		refreshSlotColor(1);
		refreshSlotColor(2);

		updateColor();
	}

	public void handleSelectionInput()
	{
		// o holds the values available for the part row under the cursor.
		int[] o = layouts2[soundEnabled2 ? 0 : 1][attackCount];

		boolean changed = false;
		if((keys & ~prevKeys & 0x20004) != 0)
		{
			atEdge = false;
			// atEdge is set only when a move past the first or last row was tried. The options
			// handler uses it to step back or forward. attackCount stays within 0 to 2.
			if(attackCount == 0)
				atEdge = true;
			attackCount = Math.max(attackCount - 1, 0);
		}
		else if((keys & ~prevKeys & 0x100100) != 0)
		{
			atEdge = false;
			if(attackCount == 2)
				atEdge = true;
			attackCount = Math.min(++attackCount, 2);
		}
		else if((keys & ~prevKeys & 0x40010) != 0)
		{
			cursorPos[attackCount]--;
			if(cursorPos[attackCount] < 0)
			{
				// wrap to the last entry, skipping repeated trailing values
				cursorPos[attackCount] = o.length - 1;
				// Backing up from the first entry wraps to the last, then walks back over any run
				// of equal trailing values so the run counts as one entry. With o = {3, 5, 9, 9,
				// 9}, the index goes to 4, then 3, then stops at 2.
				while(o[cursorPos[attackCount]] == o[cursorPos[attackCount] - 1])
					cursorPos[attackCount]--;
			}
			changed = true;
		}
		else if((keys & ~prevKeys & 0x80040) != 0)
		{
			cursorPos[attackCount]++;
			if(cursorPos[attackCount] >= o.length)
			{
				// Forward wrapping goes to 0 without the duplicate skipping used when going
				// backward.
				cursorPos[attackCount] = 0;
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
			defaultLayer.setPart(attackCount, o[cursorPos[attackCount]], digits[1]);
			refreshSlotColor(attackCount);
		}
	}
}
