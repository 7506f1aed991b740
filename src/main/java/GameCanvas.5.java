import java.util.Calendar;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

   public static boolean hasStarted = false;
   public static int currentScene = -1;
   private static boolean soundEnabled;
   private static boolean autoPlay;
   public byte[][] resourceData;
   public static int prevKeys;
   public static int keys;
   public static int sceneParam;
   private static long lastTime;
   public static int frameDelta = 0;
   public static boolean alertActive = false;
   private Graphics graphics;
   /**
    * Indexed by scene id, as with currentScene when an alert arrives.
    */
   public static final boolean[] actionAllowed = { false, false, false, false, false, false, true, false, false, true,
         false,
         true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
         false, false, false, false, false, false, false, false, true, false, false, false };
   public static boolean confirmed3 = false;
   public static long elapsedTime = 0L;
   public static final boolean[] sceneFlags = { false, true, true, true, true, true, false, false, true, false, false,
         false,
         true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
         false, false, false, false, false, true, false, false, true, true };
   /**
    * Scene ids by depth. The scene at index stackTop is on top, and screenStack[stackTop - 1] is
    * the one directly beneath it.
    */
   private static int[] screenStack = new int[8];
   private static int stackTop = 0;
   public static String[] labels = new String[9];
   public static byte[][] eventData;
   public static byte[][] menuData;
   public static String[] texts;
   public static long timer;
   private static int cursor;
   private static String[] lines;
   public static String[] choices;
   private static byte[] buffer;
   private static boolean needsRedraw;
   private static boolean loaded = false;
   private static int listIndex;
   private static Widget listPanel;
   private static int keyCode;
   private static boolean ascendingOrder;
   private static int cursorIndex;
   private static int lastCursor;
   private static int itemCount;
   private static int anchorIndex;
   private static String currentDescription;
   private static String currentTitle;
   private static String currentPrice;
   private static boolean editingMode;
   private static int charCursor;
   private static int charCount;
   private static short[] nameBuffer;
   private static short nameLength;
   private static int cursorPos2;
   private static int pendingCount;
   public String titleText;
   public String[] menuItems;
   private static int savedOption = 0;
   private static boolean dirty4;
   private static boolean labelsChanged = false;
   public Image backImage;
   public Graphics backGraphics;
   public Widget infoPanel;
   private static Widget iconSheet;
   private static Widget bigFont;
   private static boolean worldLoaded;
   private static boolean animating;
   private static boolean introPending;
   private static boolean actionDone;
   private static Widget headerPanel2;
   private static int actionDelay;
   private static int actionTimeout;
   public static int resumeDelay;
   private static boolean eventActive;
   private static boolean flashVisible;
   public static boolean isAlt;
   public static boolean hasSave;
   public static boolean cheatMode;
   public static boolean busy;
   public static boolean forceTick;
   public int gameMinutes;
   public int clipX;
   public int clipY2;
   public int clipW2;
   public int clipH;
   public int tickAccumulator;
   public static int actionPoints;
   public static int stageCounter;
   public static int loadPhase;
   public static int hpValue;
   public static int mpValue;
   private static boolean levelFlag;
   private static int scrollOffset;
   private static Stack sceneHistory = new Stack<>();
   private static boolean firstFrame = true;
   private static int lastOptionSaved = 0;
   private static int lastBk;
   private static char lastChar;
   private static boolean headerDrawn;
   public static boolean gameOver;
   private static boolean blocked = false;
   public static boolean confirmed2;
   private static int pendingAction;
   private static int lastTile;
   public static Widget[] panels;
   public static int baseX;
   public static int baseY;
   public static int currentLevel;
   public static Calendar calendar = Calendar.getInstance();
   private static int cursorDraw = 0;
   private static Widget textFont;
   private static Widget textRenderer;
   private static short[] levelCounts = new short[5];
   private static byte difficulty = 2;
   /**
    * Parallel arrays for up to 30 entries, of which only the first cmdCount are used. In cmdInfo,
    * slot 0 is a status and slot 2 holds the chosen letter, -1 until one is picked.
    */
   public static short[][] cmdData = new short[30][];
   public static short[][] cmdInfo = new short[30][4];
   public static long[] cmdTimes = new long[30];
   public static int cmdCount;

   // mode 0: input, 1: paint, 2: enter, 3: leave
   private void stepSelectList(int i, int i1, int[] is) {
      if (i == 0) {
         if (i1 == stackTop) {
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
      if (i == 1) {
         if (i1 == stackTop) {
            // Pages hold one entry each, so the page number equals the cursor and the page count
            // equals itemCount; 5 entries give pages 1/5 to 5/5.
            int i8 = cursorIndex / 1;
            if (i8 != lastCursor) {
               refreshView();
               lastCursor = i8;
               needsRedraw = true;
            }
            if (needsRedraw) {
               refreshView();
               int c = 9;
               int i9 = 27;
               int i10 = itemCount / 1;
               int i11 = i10 + (i10 * 1 < itemCount ? 1 : 0);
               int i12 = i8 * 1;
               int i13 = Math.min(i12 + 1, itemCount);
               for (int j = i12; j < i13; ++j) {
                  int i15 = activeEventIndex(j);
                  if (cmdInfo[i15][3] != -1) {
                     markReady(i15);
                  }
                  graphics.setColor(3368601);
                  graphics.drawRect(c, i9 + 4, 10, 9);
                  if (cmdInfo[i15][0] == 2) {
                     listPanel.draw(graphics, 3, 5, i9 + 14, 0);
                  }
                  graphics.setColor(j == cursorIndex ? 16359170 : 16777215);
                  graphics.drawRect(c + 14, i9, 99, 59);
                  String s = getString(3342347);
                  String s4 = formatText(getStringResource(cmdData[i15][0]), cmdData[i15][1], cmdData[i15], 2);
                  int i17 = s4.indexOf(s);
                  // Text up to the marker string, plus one more character, is skipped. If the
                  // marker is missing, nothing is drawn for that entry.
                  if (i17 != -1) {
                     i17 += s.length() + 1;
                     textFont.drawWrappedText(graphics, s4, i17, s4.length(), c + 18, i9, 93, 60, 9, 0);
                  }
                  // The page arrows appear only when there is more than one page.
                  if (i11 > 1) {
                     iconSheet.draw(graphics, 101, 95, 119, 0);
                     iconSheet.draw(graphics, 102, 105, 119, 0);
                  }
                  i9 += 60;
               }
               if (i11 > 0) {
                  textRenderer.drawText(graphics, " " + (i8 + 1) + "/" + i11, 120, 128, 0, 8);
               } else if (itemCount == 0) {
                  textFont.drawText(graphics, getString(3342343), 65, 65, 0, 1);
               }
               setItemLabels(textRenderer, 1, -1);
               needsRedraw = false;
               cursorDraw = cursorIndex;
            } else if (cursorIndex != lastBk && itemCount > 0) {
               graphics.setColor(16777215);
               graphics.drawRect(23, 27 + cursorDraw % 1 * 60, 99, 59);
               graphics.setColor(16359170);
               graphics.drawRect(23, 27 + cursorIndex % 1 * 60, 99, 59);
               cursorDraw = cursorIndex;
               lastBk = cursorIndex;
            }
         }
         return;
      }
      if (i == 2) {
         itemCount = countActive();
         cursorIndex = 0;
         lastBk = -1;
         for (int i15 = 0; i15 < cmdCount; ++i15) {
            if (cmdInfo[i15][0] == 0) {
               // List positions count from the end of the cmd arrays, so the cursor starts on the
               // first entry with status 0 in that reversed order.
               cursorIndex = cmdCount - 1 - i15;
               break;
            }
         }
         listPanel = new Widget(5243372);
         needsRedraw = true;
         return;
      }
      if (i == 3) {
         // The cursor is restored from lastOptionSaved for the scene that lies beneath.
         listPanel.release();
         listPanel = null;
         cursor = lastOptionSaved;
         needsRedraw = true;
      }
   }

   private void refreshView() {
      drawBackground(-1, getString(3342340));
      drawHeaderText();
   }

   private void handleDetailScreen(int i, int i1, int[] is) {
      if (i == 0) {
         // Input is first passed to the scene directly beneath, so that scene keeps running while
         // this detail view covers it.
         dispatchScene(i1 - 1, screenStack[i1 - 1], 0, is);
         if (i1 == stackTop) {
            if ((keys & ~prevKeys & 131076) != 0) {
               if (nameLength - 1 >= 0) {
                  // nameBuffer holds the start offsets of earlier pages; going back pops the most
                  // recent one.
                  cursorPos2 = nameBuffer[--nameLength];
               }
               needsRedraw = true;
            } else if ((keys & ~prevKeys & 1048832) != 0) {
               if (pendingCount != -1) {
                  // Saves the current page start so the back key can return to it. At 10 entries
                  // the count is pulled back, so the last slot is overwritten and the index never
                  // passes the array size of 10.
                  nameBuffer[nameLength++] = (short) cursorPos2;
                  if (nameLength == 10) {
                     --nameLength;
                  }
                  // pendingCount is the offset where the last paint stopped wrapping text, or -1
                  // when the rest fitted. The next page starts there.
                  cursorPos2 = pendingCount;
               }
               needsRedraw = true;
            } else if (editingMode) {
               // A letter can only be picked on the last page, when all the text has been shown.
               if (pendingCount == -1) {
                  if ((keys & ~prevKeys & 2129952) != 0) {
                     // Stores the chosen letter index, which keeps editing mode off when this
                     // entry is opened again. The three pops leave this screen and the two scenes
                     // beneath it.
                     cmdInfo[anchorIndex][2] = (short) (charCursor + 0);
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
      } else if (i == 1) {
         if (needsRedraw) {
            redrawHeader();
            graphics.setClip(0, 0, 130, 130);
            iconSheet.draw(graphics, 88 + cmdData[anchorIndex][1] - 1, 16, 36, 0);
            textFont.drawText(graphics, currentTitle, 10, 50, 12, 0);
            textFont.drawText(graphics, currentPrice, 121, 50, 0, 8);
            graphics.setColor(16777215);
            graphics.drawLine(10, 55, 120, 55);
            pendingCount = textFont.drawWrappedText(graphics, currentDescription, cursorPos2,
                  currentDescription.length(), 10, 57, 110, 55, 11, 0);
            if (pendingCount != -1) {
               iconSheet.draw(graphics, 101, 65, 118, 0);
            }
            if (cursorPos2 != 0) {
               iconSheet.draw(graphics, 102, 65, 58, 0);
            }
            if (editingMode && pendingCount == -1) {
               // Each choice needs 13 px, centred on x = 65; 3 choices give a 39 px box from x =
               // 46. The letters are drawn 11 px apart as 'A', 'B', 'C', and so on.
               int i8 = charCount * 13;
               graphics.setColor(3368601);
               graphics.drawRect(65 - i8 / 2, 108, i8, 10);
               graphics.setColor(16359170);
               int i9 = 0;
               for (int i10 = 65 - i8 / 2 + 9; i9 < charCount; i10 += 11) {
                  textFont.drawText(graphics, "" + (char) (65 + i9), i10, 117, 0, 1);
                  if (i9 == charCursor) {
                     graphics.drawRect(i10 - 5, 109, 8, 8);
                  }
                  ++i9;
               }
               iconSheet.draw(graphics, 103, 65 - i8 / 2 - 11, 119, 0);
               iconSheet.draw(graphics, 104, 65 + i8 / 2 + 2, 119, 0);
            }
            if (editingMode) {
               setItemLabels(textRenderer, -1, 3);
            } else {
               setItemLabels(textRenderer, 1, 2);
            }
            needsRedraw = false;
         }
      } else if (i == 2) {
         if (ascendingOrder) {
            anchorIndex = activeEventIndex(listIndex);
         } else {
            // With ascendingOrder off, the list index maps to the entry counted from the end, the
            // same mapping the list uses on enter.
            anchorIndex = cmdCount - 1 - listIndex;
         }
         currentDescription = formatText(getStringResource(cmdData[anchorIndex][0]), cmdData[anchorIndex][1],
               cmdData[anchorIndex], 2);
         currentTitle = "\u00a4" + labels[cmdData[anchorIndex][1]] + "\u00a4";
         currentPrice = formatDayMonth(cmdTimes[anchorIndex]);
         // Status 0 becomes 1 on first opening; other status values are kept.
         if (cmdInfo[anchorIndex][0] == 0) {
            cmdInfo[anchorIndex][0] = 1;
         }
         needsRedraw = true;
         cursorPos2 = 0;
         nameBuffer = new short[10];
         nameLength = 0;
         // Letter choice is offered only while an entry has a question (slot 1) and no stored
         // answer (slot 2 is -1). There is one choice for each backslash (char 92) in the text.
         if (cmdInfo[anchorIndex][1] != -1 && cmdInfo[anchorIndex][2] == -1) {
            editingMode = true;
            charCursor = 0;
            charCount = countChar(currentDescription, 92);
         }
      } else if (i == 3) {
         currentPrice = null;
         currentTitle = null;
         currentDescription = null;
         // nameBuffer is recreated on every enter, so page history does not carry over between
         // entries.
         nameBuffer = null;
      }
   }

   private void handleOptionsMenu(int i, int i1, int[] is) {
      if (i == 0) {
         if (i1 == stackTop) {
            int i8 = 0;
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
                     autoPlay = !autoPlay;
                     menuItems[0] = buildTitle();
                     // dirty4 asks for a partial repaint of the options; labelsChanged makes
                     // leaving the menu save them.
                     dirty4 = true;
                     labelsChanged = true;
                  }
                  break;
               case 1:
                  if ((keys & ~prevKeys & 524352) != 0) {
                     if (++difficulty >= 7) {
                        difficulty = (byte) 1;
                     }
                     i8 = 1;
                  } else if ((keys & ~prevKeys & 2392112) != 0) {
                     if (--difficulty < 1) {
                        difficulty = (byte) 6;
                     }
                     i8 = 1;
                  }
                  if (i8 != 0) {
                     menuItems[1] = choices[14] + " X " + difficulty;
                     dirty4 = true;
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
                     pushScene(18, is);
                  }
                  break;
               default:
                  break;
            }
         }
      } else {
         // Mode 4 forces a full repaint on the next paint.
         if (i == 4) {
            needsRedraw = true;
            lastBk = -1;
            return;
         }
         if (i == 1) {
            // When scene 1 lies beneath, the menu paints over backImage in a smaller box.
            // Otherwise it clears and fills the whole 130x130 screen.
            if (screenStack[stackTop - 1] == 1) {
               if (needsRedraw) {
                  Widget h111 = textRenderer;
                  graphics.drawImage(backImage, 0, 0, 0);
                  Widget h112 = textRenderer;
                  drawDialog(titleText, menuItems, cursor, -1, 40, -1, 0, true);
                  setItemLabels(h112, 1, 0);
                  needsRedraw = false;
               } else if (menuItems != null && (cursor != lastBk || dirty4)) {
                  graphics.setColor(16777215);
                  graphics.fillRect(11, 54, 109, 22);
                  showMenuOptions(menuItems, cursor, true, true);
                  lastBk = cursor;
                  dirty4 = false;
               }
            } else if (needsRedraw) {
               graphics.setClip(0, 0, 130, 130);
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 130, 130);
               int i5 = 20;
               int i6 = 26;
               int i7 = 1;
               drawDialog(titleText, menuItems, cursor, 0, 0, 130, i5, true);
               setItemLabels(textRenderer, 1, 0);
               needsRedraw = false;
               graphics.setClip(6, 35, 117, 65);
            } else if (menuItems != null && (cursor != lastBk || dirty4)) {
               graphics.setColor(16777215);
               graphics.fillRect(6, 34, 117, 65);
               showMenuOptions(menuItems, cursor, true, true);
               lastBk = cursor;
               dirty4 = false;
            }
         } else if (i == 2) {
            titleText = choices[3];
            if (hasStarted) {
               menuItems = new String[] { buildTitle(), choices[14] + " X " + difficulty, getString(3342376),
                     choices[16] };
            } else {
               menuItems = new String[] { buildTitle(), choices[14] + " X " + difficulty, choices[16] };
            }
            // Opened above scene 1, the menu drops its last entry.
            if (screenStack[stackTop - 1] == 1) {
               int i7 = 1;
               String[] s = new String[menuItems.length - i7];
               System.arraycopy(menuItems, 0, s, 0, menuItems.length - i7);
               menuItems = s;
            }
            // The cursor comes back to the option that was selected when the menu was last closed.
            cursor = savedOption;
            lastBk = -1;
            dirty4 = false;
            needsRedraw = true;
         } else if (i == 3) {
            if (labelsChanged) {
               saveOptions();
               labelsChanged = false;
            }
            savedOption = cursor;
         }
      }
   }

   private void tickGameWorld(int i, int i1, int[] is) {
      if (i == 0) {
         // An alert is handled only once. Scene 13 opens only if the current scene allows it
         // (actionAllowed is indexed by scene id) and confirmed3 is set.
         if (alertActive) {
            alertActive = false;
            if (actionAllowed[currentScene] && confirmed3) {
               pushScene(13, is);
               return;
            }
         }
         // While an event animation runs, neither the game clock nor the flash advances.
         if (!animating) {
            tickAccumulator -= frameDelta;
            if (actionDone) {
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
                  actionDone = false;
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
                  Actor actor = Actor.actors[Actor.activeIndex];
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
                  setLevel(0, levelCounts[0] - 1);
                  hasSave = false;
                  eventActive = true;
                  animating = true;
                  markActors(true);
                  Actor.dirty = true;
                  resumeDelay = 2000;
               }
               // A one-shot intro. It waits until no other event is active.
               if (gameMinutes >= 360 && gameMinutes < 720 && introPending && !eventActive) {
                  introPending = false;
                  Actor actor = Actor.actors[Actor.activeIndex];
                  Actor.morning = false;
                  resetAll();
                  actionPoints = 0;
                  replaceScene(9, true, is);
                  confirmed2 = true;
               }
               if (gameMinutes >= 1200 && gameMinutes < 1380 && cheatMode) {
                  Actor actor = Actor.actors[Actor.activeIndex];
                  Actor.evening = true;
                  if (Actor.actors[Actor.activeIndex].state == null) {
                     Actor.actors[Actor.activeIndex].create(4);
                  }
                  if (Actor.actors[Actor.activeIndex].state.mode != 1) {
                     Actor.actors[Actor.activeIndex].state.setMode(1);
                  }
               } else if (gameMinutes < 1380 && gameMinutes > 120 || !cheatMode) {
                  if (!eventActive) {
                     Actor actor = Actor.actors[Actor.activeIndex];
                     Actor.evening = false;
                  }
               } else {
                  setLevel(1, levelCounts[1] - 2);
                  cheatMode = false;
                  eventActive = true;
                  animating = true;
                  markActors(true);
                  Actor.dirty = true;
                  resumeDelay = 2000;
               }
               Actor actor = Actor.actors[Actor.activeIndex];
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
         if (i1 == stackTop) {
            pushScene(9, is);
         }
      } else if (i == 1) {
         if (backImage != null) {
            graphics.setClip(clipX, clipY2, clipW2, clipH);
            graphics.drawImage(backImage, 0, 0, 20);
         }
      } else if (i == 2) {
         bigFont = new Widget(968, null, null, new byte[] { 1, 0 });
         worldLoaded = true;
         introPending = true;
         headerPanel2 = new Widget(16236);
         infoPanel = new Widget(3464);
         releaseResources();
         markResource(58);
         loadResources();
         headerPanel2.rows = 8;
         headerPanel2.height = 130;
         headerPanel2.setMode(0);
         infoPanel.setMode(1);
         clipX = 0;
         clipY2 = 0;
         clipW2 = 130;
         clipH = 130;
         actionDone = false;
         busy = false;
      } else if (i == 3) {
         releaseTiles();
         iconSheet.release();
         iconSheet = null;
         bigFont.release();
         bigFont = null;
         reserve(58);
         loadResources();
      }
   }

   private void handleLoadingScreen(int i, int i1, int[] is) {
      if (i == 0) {
         // The timer counts down even while another scene covers this one.
         timer -= frameDelta;
         if (i1 == stackTop) {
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
                  // the next frame with stageCounter already advanced.
                  try {
                     if (isStageDone(actionPoints, stageCounter++))
                        ++loadPhase;
                  } catch (Exception e1) {
                     e1.printStackTrace();
                     System.out.println("error description:" + e1);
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
      if (i == 1) {
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 130, 130);
         // The message shows only while confirmed2 holds and the timer from entering (2000 ms) has
         // not run out; otherwise a progress bar is drawn.
         if (confirmed2 && timer > 0L) {
            if (confirmed2) {
               String s = getString(isAlt ? 3342370 : 3342372);
               textRenderer.drawText(graphics, s, 65, 65, 0, 1);
               Actor.actors[Actor.activeIndex].sprite.play(1, true);
            }
         } else {
            graphics.setColor(4812199);
            // Total steps for the bar: three more than the panel count, or 25 when there are no
            // panels.
            int i5 = panels != null ? panels.length + 3 : 25;
            drawPercentBar(stageCounter, i5, getString(3342373), 15, 80);
         }
         return;
      }
      if (i == 2) {
         confirmed3 = false;
         firstFrame = true;
         releaseTiles();
         // Clears mask bit 256 on every actor except the active one.
         for (int i6 = 0; i6 < Actor.actors.length; ++i6) {
            if (i6 != Actor.activeIndex) {
               Actor.actors[i6].setMask(256, false);
            }
         }
         if (currentLevel == 4) {
            Actor actor = Actor.actors[Actor.activeIndex];
            Actor.showing = false;
            if (Actor.actors[Actor.activeIndex].state != null) {
               Actor.actors[Actor.activeIndex].state.setMode(3);
            }
         }
         releaseResources();
         loadPhase = 0;
         stageCounter = 0;
         blocked = false;
         eventActive = false;
         if (confirmed2) {
            timer = 2000L;
         }
         RecordStore.listRecordStores();
         return;
      }
      if (i == 3) {
         gameOver = true;
         pendingAction = -1;
         // Each hpValue step moves the active actor 8 px left and 4 px down, and each mpValue step
         // moves it 8 px right and 4 px down; hp 1 and mp 2 give baseX + 8, baseY + 12.
         Actor.actors[Actor.activeIndex].posX = baseX - (hpValue << 3) + (mpValue << 3);
         Actor.actors[Actor.activeIndex].posY = baseY + (hpValue << 2) + (mpValue << 2);
         releaseResources();
         confirmed3 = true;
         return;
      }
   }
}
