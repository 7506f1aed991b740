import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
	implements Runnable
{
	private void drawDialPad()
	{
		graphics.setColor(16645605);
		graphics.fillRect(23, 18, 86, 100);

		graphics.setColor(13161727);
		for (int i = 0, offset = 0; i < 15; i++, offset += 6)
			graphics.drawLine(26, 27 + offset, 106, 27 + offset);

		String s1 = altKeyLayout ? "2" : "1";
		String s2 = altKeyLayout ? "9" : "3";
		String s3 = altKeyLayout ? "4" : "7";
		String s4 = altKeyLayout ? "7" : "9";

		graphics.setColor(0);
		graphics.drawRect(30, 34, 25, 25);
		graphics.drawRect(75, 34, 25, 25);
		graphics.drawRect(30, 70, 25, 25);
		graphics.drawRect(75, 70, 25, 25);

		// Each button has a lit and an unlit colour. Bits 1, 2, 4 and 8 of litButtons select
		// buttons 0 to 3.
		graphics.setColor((litButtons & 1) != 0 ? 16711680 : 6356992);
		graphics.fillRect(31, 35, 24, 24);
		fontBlack.drawString(graphics, s1, 42, 68, 12, 4);

		graphics.setColor((litButtons & 2) != 0 ? 26367 : 10081);
		graphics.fillRect(76, 35, 24, 24);
		fontBlack.drawString(graphics, s2, 85, 68, 12, 4);

		graphics.setColor((litButtons & 4) != 0 ? 16776960 : 6381824);
		graphics.fillRect(31, 71, 24, 24);
		fontBlack.drawString(graphics, s3, 42, 104, 12, 4);

		graphics.setColor((litButtons & 8) != 0 ? 65280 : 24832);
		graphics.fillRect(76, 71, 24, 24);
		fontBlack.drawString(graphics, s4, 85, 104, 12, 4);

		padSprite.drawFrame(graphics, 0, 35, 80, 0);

		// One life icon is drawn per remaining life, up to two.
		if (livesLeft >= 2)
			lifeSprite.drawFrame(graphics, 1, 93, 29, 0);

		if (livesLeft >= 1)
			lifeSprite.drawFrame(graphics, 1, 101, 29, 0);

		drawFooter(30, 115, textFont);
	}

	private void flashButton(int i)
	{
		// Indices 0 to 3 play sounds 30 to 33; any other index plays nothing.
		switch (i)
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
		// minigamePlayed; leaving later keeps its value.
		if ((keys & ~prevKeys & 0x4000) != 0)
		{
			if (minigameState < 3)
				minigamePlayed = false;

			return true;
		}

		// The timer runs down before the switch, so every state sees this frame's elapsed time.
		stateTimer -= (long) frameDelta;

		switch (minigameState)
		{
		case 1:
			if ((keys & ~prevKeys) != 0)
				minigameState = 2;
			break;

		case 2:
		{
			// Outside extended mode the choice is 0 at once. Otherwise -1 means keep waiting, and
			// difficulty becomes choice + 1.
			byte choice = extendedMode ? mapKeyToAnswer() : (byte) 0;
			if (choice != -1)
			{
				litButtons = 0;
				sequenceLength = 3;
				// Starting at -1 lets the first expiry in state 4 step to index 0 before anything
				// flashes.
				sequencePos = -1;
				score = 0;
				livesLeft = 2;
				difficulty = choice + 1;
				roundPoints = 25;
				stepDelay = difficulty == 3 ? 200 : 300;
				stateTimer = stepDelay;
				sequence = new byte[extendedMode ? 12 : 6];
				shuffleAnswers();
				minigameState = 4;
			}
			break;
		}

		case 3:
			if (stateTimer <= 0L)
			{
				stateTimer = stepDelay;
				minigameState = 4;
			}
			// Bit n of litButtons lights button n in drawDialPad, so sequence entries select
			// buttons 0 to 3.
			litButtons = 1 << sequence[sequencePos];
			break;

		case 4:
			if (stateTimer <= 0L)
			{
				// The flash set up here lasts 2 * stepDelay, and the dark gap set in state 3 lasts
				// stepDelay. At 300 that is 600 on and 300 off, in frameDelta units.
				stateTimer = 2 * stepDelay;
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
							difficulty++;
							playSound(26, true);
							if (difficulty == 2)
								stepDelay = (stepDelay * 2) / 3;
							// Outside extended mode, a level completed at difficulty 2 or below
							// restarts at length 3 with shuffleAnswers called again. Extended mode
							// goes to results after a single level.
							if (difficulty <= 2 && !extendedMode)
							{
								sequenceLength = 3;
								stateTimer = 3000L;
								shuffleAnswers();
								minigameState = 8;
							} else
							{
								stateTimer = 3000L;
								minigameState = 10;
							}
						} else
						{
							stateTimer = 1000L;
							minigameState = 6;
						}
					}
				} else
				{
					playSound(22, true);
					livesLeft--;
					sequencePos = -1;
					stateTimer = 1000L;
					minigameState = 7;
				}
			}
			break;
		}

		case 6:
			if (stateTimer <= 0L)
				minigameState = 4;
			break;

		case 7:
			// livesLeft starts at 2, so the second mistake ends the game. A positive score leads
			// to state 10, otherwise to state 9.
			if (stateTimer <= 0L)
				if (livesLeft == 0)
				{
					if (score > 0)
					{
						stateTimer = 3000L;
						minigameState = 10;
					} else
					{
						stateTimer = 3000L;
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
				stateTimer = stepDelay;
				minigameState = 4;
			}
			break;

		case 9:
		case 10:
			// resultPlayed makes the sound play once; this method never clears it.
			if (!resultPlayed)
			{
				playSound(25, true);
				resultPlayed = true;
			}
			if ((keys & ~prevKeys & 0x4000) != 0 || (keys & ~prevKeys & 0x8000) != 0)
				return true;
			break;

		default:
			break;
		}
		return false;
	}

	private void routeMode(int i, int j, int aint[])
	{
		switch (i)
		{
		case 0:
			remainingTime -= (long) frameDelta;
			dispatchScene(j - 1, sceneStack[j - 1], 0, aint);
			if (inGame)
				advanceTurn();
			Widget.updateAll();
			// Only the call for the topmost depth handles input. The else-if chain sets a
			// priority, so at most one of these branches runs per frame.
			if (j == sceneDepth)
			{
				if (!inGame)
					pushScene(10, aint);
				else
				if (introPending && !scriptedMode)
					pushScene(36, aint);
				else
				if (scriptedMode && inGame)
				{
					message = (new byte[] {
						2, 1, 0
					});
					Actor.actors[Actor.current].setMode(3);
				} else
				if (targeting)
				{
					byte targetId = targetIds[targetIndex];
					byte found = 0;
					for (byte index = 0; index < objects.length; index++)
					{
						// This finds the first object whose data[0] equals the target id. If none
						// matches, found stays 0 and the message points at object 0.
						if (objects[index].data == null || objects[index].data[0] != targetId)
							continue;
						found = index;
						break;
					}

					message = (new byte[] {
						targetIds[targetIndex], 1, found
					});
					Actor.actors[Actor.current].setMode(3);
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
					idleTimer -= frameDelta;
					// On timeout or a new 0x4000 press, scenes 13, 14 and 17 are pushed in that
					// order, but never while overlayActive.
					if ((idleTimer <= 0 || (keys & ~prevKeys & 0x4000) != 0) && !overlayActive)
					{
						pushScene(13, aint);
						pushScene(14, (new int[] {
							0
						}));
						pushScene(17, aint);
						idleWaiting = false;
					}
				} else
				if (countIdle() != 0 && !idleWaiting)
				{
					// The wait starts once; after that, idleWaiting routes later frames to the
					// branch above.
					idleTimer = 5000;
					idleWaiting = true;
				} else
				if ((keys & ~prevKeys & 0x4800) != 0)
				{
					pushScene(13, aint);
				}
				if ((keys & ~prevKeys & 0x400) != 0)
				{
					message = (new byte[] {
						28, 1, 0
					});
					Actor.actors[Actor.current].setMode(3);
				}
				if (fadedOut && !targeting)
					if (firstFade)
					{
						playSound(0, true);
						firstFade = false;
					} else
					{
						pushScene(29, aint);
					}
				if (energy <= 0 && !exhausted && !exhaustionDisabled)
				{
					// The exhausted flag makes this block run only once.
					exhausted = true;
					eventStep = 0;
					addCommand(3932380, eventParam, 3932379, -1, null);
					enqueueCommand(48, eventTime, (new short[] {
						-2, -1, (short)(eventIndex - 1)
					}));
				}
				if (resetPending)
				{
					// The flag is cleared before resetScenes, and the return skips the rest of
					// this frame's update.
					resetPending = false;
					resetScenes(1, true, aint);
					return;
				}
			}
			break;

		case 1:
			if (fadedOut && !modalActive)
			{
				// -16777216 is 0xFF000000; setColor keeps only the low 24 bits, which gives black.
				// The return below skips all scene drawing while faded out.
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, 130, 130);
				if (!textHidden)
				{
					textRenderer.drawString(graphics, getString(3342373), 65, 65, 0, 1);
				}
				return;
			}
			dispatchScene(j - 1, sceneStack[j - 1], 1, aint);
			if (!overlayActive)
			{
				Widget.drawAll(graphics, 0);
				if (Actor.firstAlert || Actor.secondAlert || Actor.thirdAlert)
					if (!Actor.actors[Actor.current].isBusy() && Actor.actors[Actor.current].bubble != null)
					{
						// The + binds tighter than <<, so the shift applies to objects.length + 1.
						// With 5 objects the depth is 96 + 17 = 113.
						Actor.actors[Actor.current].bubble.depth = (objects.length + 1 << 4) + 16 + 1;
						Actor.actors[Actor.current].bubble.update();
						Actor.actors[Actor.current].bubble.draw(graphics);
					}
				if (statusVisible && !dialogVisible && sceneStack[sceneDepth] != 12)
				{
					if (Actor.firstAlert)
						drawStatusBox(0, statusNames[0], 1, getString(3801121));
					else
					if (Actor.secondAlert)
						drawStatusBox(1, statusNames[1], 2, getString(3801122));
					statusTimer -= frameDelta;
					if ((keys & ~prevKeys) != 0 && statusTimer <= 0)
					{
						statusVisible = false;
						modalActive = false;
						markActors(false);
						// Actors are unfrozen only when minutesOfDay() is below 360 or at least
						// 720.
						if (minutesOfDay() < 360 || minutesOfDay() >= 720)
							Actor.frozen = false;
					}
				}
			}
			if (icons != null && bannerSprite != null)
				drawBanner(textRenderer);
			if (j == sceneDepth)
			{
				if (dialogVisible && !scriptedMode && !overlayActive && dialogText != null)
				{
					// The first pass gives the line count that sizes the box, and the text is
					// drawn again on top. Beyond 3 lines the box rises 10 for every two extra
					// lines: 7 lines lift it by 20 and make it 75 high.
					int lines = textRenderer.drawWrapped(graphics, dialogText, 65, 45, 112, 80, 9, 65553);
					fillRoundedRect(6, 45 - (lines > 3 ? ((lines - 3) / 2) * 10 : 0), 118, 10 + lines * 10 - 5, 18568, 6724044);
					textRenderer.drawWrapped(graphics, dialogText, 65, 48 - (lines > 3 ? ((lines - 3) / 2) * 10 : 0), 112, 80, 9, 17);
				} else
				if (!statusVisible && message != null && !scriptedMode && !overlayActive && !statusVisible)
					drawMessage(graphics, 0);
				if (message != null && !dialogVisible && !statusVisible)
				{
					cursor.update();
					cursor.draw(graphics);
				}
			}
			break;

		case 2:
			int pending = 1;
			inGame = false;
			introPending = false;
			scriptedMode = false;
			if (cursor != null)
				cursor.setState(1);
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
			introPending = false;
			idleWaiting = false;
			selectedIndex = -1;
			break;
		}
	}

	private void drawMessage(Graphics g1, int i)
	{
		byte index = message[2];
		String s = "";
		if (message[1] == 0)
		{
			Actor actor = Actor.actors[index];
			switch (message[0])
			{
			case 0:
				s = actorNames[message[2]];
				break;

			default:
				break;
			}
			cursor.x = actor.posX + 0;
			cursor.y = actor.posY - 30;
		} else
		{
			// An out-of-range object index falls back to object 0.
			if (index >= objects.length)
				index = 0;
			Widget widget = objects[index];
			switch (message[0])
			{
			case 1:
				s = objectNames[message[3]];
				break;

			default:
				break;
			}
			cursor.x = widget.x + widget.offsetX;
			cursor.y = widget.y + widget.offsetY;
		}
		cursor.update();
		cursor.draw(g1);
		if (s.length() > 0)
		{
			int width = textFont.stringWidth(itemNames[message[0]] + " " + s);
			// When the item name and s together are wider than 129 pixels, "|" replaces the space
			// before s.
			s = (width > 129 ? "|" : " ") + s;
		}
		fillRoundedRect(0, 0, 129, 27, 18568, 6724044);
		Widget.setCaption(itemNames[message[0]] + s);
		textRenderer.drawString(graphics, itemNames[message[0]] + s, 65, 12, 0, 17);
		// The earlier highlight is dropped once the message is not of type 1.
		if (message[0] != 1 && highlightActive)
		{
			objects[highlightedIndex].setState(0);
			Actor.actors[Actor.current].setPose(0);
			highlightActive = false;
		}
		if (message[0] == 1)
		{
			if (objects[message[2]].flags == 0)
			{
				if (!highlightActive)
				{
					highlightActive = true;
					objects[index].setState(1);
				} else
				{
					objects[index].setState(1);
				}
				highlightedIndex = index;
			}
		} else
		{
			drawClockAndCounter(messageTimes[message[0]], messageCounts[message[0]]);
		}
	}

	public void drawClockAndCounter(short minutes, short count)
	{
		// The minutes are split into hours and minutes, each padded to two digits, so 545 gives
		// "09h05". A value of 0 draws no clock.
		int i = minutes / 60;
		int j = minutes % 60;
		if (i != 0 || j != 0)
		{
			if (i < 10 && j < 10)
				clockText = "0" + i + "h0" + j;
			else
			if (i < 10)
				clockText = "0" + i + "h" + j;
			else
			if (j < 10)
				clockText = "" + i + "h0" + j;
			else
				clockText = "" + i + "h" + j;
			// For message type 2, the clock text is blanked while getCalendarField(0L, 11) is
			// below 12.
			clockText = message[0] == 2 && getCalendarField(0L, 11) < 12 ? "" : clockText;
			int x = 12;
			int anchor = 4;
			if (message[0] == 0)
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
			textRenderer.drawString(graphics, clockText, x, 23, 0, anchor | 0x10);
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
			icons.drawFrame(graphics, 7, 113, 26, 0);
			graphics.setColor(16777215);
			textRenderer.drawString(graphics, counterText, 113, 23, 0, 24);
		}
	}

	private static void showDialog(int i)
	{
		// -1 means no dialog, and the state is left unchanged.
		if (i == -1)
		{
			return;
		}
		dialogVisible = true;
		dialogTimer = 2000;
		dialogText = formatText(getStringResource(i), 0, null, 0);
		modalActive = true;
	}

	public void drawStatusBox(int i, String s, int j, String s1)
	{
		fillRoundedRect(8, 45, 114, 36, 18568, 6724044);
		textRenderer.drawWrapped(graphics, s1, 65, 45, 110, 50, 12, 17);
		icons.drawFrame(graphics, i + 2, 28, 72, 0);
		textFont.drawString(graphics, s + " : - " + j, 43, 70, 12, 4);
	}

	/**
	 * The selection moves through navigationTable columns 2 to 5 by the first matching new key
	 * press. Without such a press the input is returned as is.
	 */
	public byte remapByte(byte byte0)
	{
		byte byte1 = byte0;
		if ((keys & ~prevKeys) != 0)
		{
			if ((keys & ~prevKeys & 0x40010) != 0)
				byte1 = navigationTable[byte0][2];
			else
			if ((keys & ~prevKeys & 0x20004) != 0)
				byte1 = navigationTable[byte0][3];
			else
			if ((keys & ~prevKeys & 0x80040) != 0)
				byte1 = navigationTable[byte0][4];
			else
			if ((keys & ~prevKeys & 0x100100) != 0)
				byte1 = navigationTable[byte0][5];
		}
		return byte1;
	}

	public static Graphics mainGraphics;

	public static GameCanvas instance;

	public byte[][] resourceData;

	public static int prevKeys;

	/**
	 * keys and prevKeys hold bit masks of the keys down this frame and the frame before.
	 */
	public static int keys;

	private static long[] timestamps;

	public static int frameDelta = 0;

	private Graphics graphics;

	public static long lastActiveTime = 0L;

	public static final boolean sceneEnabled[] = {
		false, true, true, true, true, true, false, false, true, false, 
		false, false, true, true, true, true, true, true, true, false, 
		false, false, false, false, false, false, false, false, false, false, 
		false, false, false, true, false, false, true, true
	};

	private static int sceneStack[] = new int[8];

	private static int sceneDepth = 0;

	public static String itemNames[];

	public static String objectNames[];

	public static String actorNames[] = new String[9];

	public static byte tileData[][];

	public static byte navigationTable[][];

	private static String statusNames[];

	private static byte byteBuffer[];

	public static byte targetIds[];

	public static long remainingTime;

	public static boolean altKeyLayout;

	private static Image splashImage;

	private static String pendingText;

	private static byte scratch[];

	private static int tickCount;

	private static boolean extendedMode;

	private static Widget icons;

	private static String placeholderTag = "#(ABC)";

	private static int intBuffer[];

	public static byte mapBytes[];

	public static short messageTimes[];

	public static short messageCounts[];

	public static byte energy;

	public static byte gameMode;

	public Widget cursor;

	private static boolean modalActive;

	private static Widget bannerSprite;

	public static int statusTimer;

	private static boolean overlayActive;

	private static boolean statusVisible;

	private static short meter;

	public static boolean minigamePlayed;

	private static int targetIndex;

	private static short score;

	private static short savedScore;

	public static boolean resultPlayed;

	private static int litButtons;

	private static byte sequence[];

	private static int sequenceLength;

	private static int sequencePos;

	private static int minigameState;

	private static long stateTimer;

	private static int stepDelay;

	private static int roundPoints;

	private static int difficulty;

	private static int livesLeft;

	private static Widget padSprite;

	private static Widget lifeSprite;

	public static boolean inGame;

	public static boolean introPending;

	public static boolean targeting;

	public static boolean exhausted;

	public static boolean textHidden;

	private static boolean highlightActive = false;

	private static boolean dialogVisible = false;

	private static String dialogText;

	private static int dialogTimer;

	private static int idleTimer;

	private static boolean idleWaiting;

	private static boolean firstFade;

	private static boolean resetPending = false;

	public static boolean scriptedMode;

	private static int highlightedIndex;

	private static boolean dialogSoundPlayed;

	private static int selectedIndex;

	public static String clockText = " ";

	public static String counterText = " ";

	public static Widget objects[];

	public static byte message[];

	public static Calendar calendar = Calendar.getInstance();

	public static long eventTime;

	private static Widget textFont;

	private static Widget fontBlack;

	private static Widget textRenderer;

	private static int eventStep;

	private static byte eventParam;

	public static boolean fadedOut;

	private static boolean exhaustionDisabled;

	public static int eventIndex;

}
