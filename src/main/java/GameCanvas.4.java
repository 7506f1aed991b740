import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas that keeps shared state in static fields and drives a stack of screens. Each screen
 * handler takes an event code, its stack level and arguments.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean raisedPreview = false;
    public byte[][] dataBlocks;
    public static int prevKeys;
    public static int keys;
    public static int state;
    private static long lastTime;
    private static int[] slotValues = new int[5];
    private static boolean started = false;
    public static int frameDelta = 0;
    public static boolean forceRedraw = false;
    private Graphics graphics;
    public static final boolean[] screenFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, true, false, false, true, true};
    /**
     * screenStack holds up to 8 screen ids, and screenDepth indexes the top one. Handlers compare
     * their level with it so they act only when on top.
     */
    private static int[] screenStack = new int[8];
    private static int screenDepth = 0;
    public static byte[] layerMap = {0, 0, 1, 2};
    public static String[] texts;
    public static String[] itemNames = new String[9];
    public static int[][][] partResourceIds;
    public static int[][][] partColors;
    public static byte[][] skinPalettes;
    public static byte[][] extraData;
    public static String[] stringTable;
    private static byte[] dataBuffer;
    private static String[] descriptions;
    private static int popupSelection;
    private static String[] options;
    private static boolean dirty;
    private static int scrollValue;
    private static boolean firstSet;
    private static boolean atEdge;
    private static boolean keyHeld = false;
    private static String secondName;
    private static String firstName;
    private static int[] partIndices;
    private static Sprite previewSprite;
    private static byte[] colorChoices;
    private static int[] previewColors;
    private static int editRow;
    private static byte[] rowParts;
    public static byte[] progressFlags;
    public static short[] entryX;
    public static short[] entryY;
    public static byte[] entryWidths;
    public static byte[] entryHeights;
    public static byte[] entryKinds;
    public static byte[] entryFlags;
    public static short[][] entryStarts;
    public static short[][] entryEnds;
    private static int statIndex;
    private static int freePoints;
    private static int repeatTimer;
    private static boolean repeatReady;
    private static String pageText;
    private static String pageTitle;
    private static String helpText;
    private static int selectedSlot;
    private static short[] offsetHistory;
    private static short historyPos;
    private static int textOffset;
    private static int nextOffset;
    private static boolean popupVisible;
    private static boolean[] pendingSlots = new boolean[8];
    private static byte[] unlockedSlots = new byte[8];
    private static int listCursor;
    private static Sprite iconSprite;
    private static boolean headerDirty;
    private static int listPage;
    private static int listCount;
    private static boolean filtered;
    private static int listOffset;
    private static int initialCursor;
    private static String label;
    private static Sprite arrowSprite;
    private static Sprite extraSprite;
    private static int returnSlot;
    private static int lastCursor;
    private static String statusText;
    private static boolean active;
    public static Font font = Font.getFont(0, 0, 8);
    private static int[] backgroundColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    public static Calendar calendar = Calendar.getInstance();
    private static int prevCursor = 0;
    private static Sprite bigFont;
    private static Sprite smallFont;
    private static short[] statPoints = new short[5];
    private static byte[] scores = new byte[9];
    /**
     * These record arrays are parallel and indexed by record number, up to 30. recordCount is how
     * many are in use.
     */
    public static short[][] records = new short[30][];
    public static short[][] recordInfo = new short[30][4];
    public static long[] recordTimes = new long[30];
    public static int recordCount;

    // Moves between the appearance rows and cycles the colour of the current row.
    public boolean handleColorKeys() {
        int recolor = 0;
        boolean handled = false;
        // Masking with ~prevKeys keeps only keys that went down this frame, so holding a key moves
        // one row per press. The other key tests here use the same form unless they read keys
        // alone.
        if ((keys & ~prevKeys & 0x20004) != 0) {
            atEdge = false;
            if (editRow == 0 || editRow == 3) {
                atEdge = true;
            }
            editRow = Math.max(editRow - 1, 0);
        } else if ((keys & ~prevKeys & 0x100100) != 0) {
            atEdge = false;
            if (editRow == 0 || editRow == 3) {
                atEdge = true;
            }
            editRow = Math.min(editRow + 1, 3);
            handled = true;
        } else if ((keys & ~prevKeys & 0x40010) != 0) {
            // Colour choices wrap within 0 to 7 in both directions.
            if (--colorChoices[editRow] < 0) {
                colorChoices[editRow] = 7;
            }
            recolor = 1;
            handled = true;
        } else if ((keys & ~prevKeys & 0x80040) != 0) {
            if (++colorChoices[editRow] >= 8) {
                colorChoices[editRow] = 0;
            }
            recolor = 1;
            handled = true;
        } else if ((keys & 0xc000) == 0 && !keyHeld) {
            dirty = false;
        }
        // Row 1 is the skin. Rows 0, 2 and 3 are parts 0, 1 and 2, so row 3 updates part 2.
        if (recolor != 0) {
            if (editRow == 1) {
                previewSprite.setSkin(colorChoices[1]);
                updateSkinColor();
            } else {
                previewSprite.setPartColor(rowParts[editRow], colorChoices[editRow], colorChoices[1]);
                updatePartColor(editRow < 1 ? editRow : editRow - 1);
            }
        }
        return handled;
    }

    public void applyAppearance() {
        // partIndices must hold valid indices into the chosen set for all three parts. firstSet
        // picks set 0; otherwise set 1 is used.
        Appearance.parts = new byte[]{(byte) partIndices[0], (byte) partIndices[1], (byte) partIndices[2]};
        Appearance.partIds = new int[]{partResourceIds[firstSet ? 0 : 1][0][partIndices[0]],
                partResourceIds[firstSet ? 0 : 1][1][partIndices[1]], partResourceIds[firstSet ? 0 : 1][2][partIndices[2]]};
        Appearance.partColors = new int[]{partColors[firstSet ? 0 : 1][0][partIndices[0]],
                partColors[firstSet ? 0 : 1][1][partIndices[1]], partColors[firstSet ? 0 : 1][2][partIndices[2]],
                4224336};
        // Choice 1 is left out here because it is stored on its own as skinIndex.
        Appearance.colorIndices = new byte[]{colorChoices[0], colorChoices[2], colorChoices[3]};
        Appearance.skinIndex = colorChoices[1];
        Appearance.skinPalette = skinPalettes[Appearance.skinIndex];
        Appearance.setIndex = firstSet ? 0 : 1;
        Appearance.name = firstSet ? firstName : secondName;
    }

    public static void clearProgress() {
        // The bound 29 matches the array made in loadEntries, which must run first.
        for (int i = 0; i < 29; i++) {
            progressFlags[i] = 0;
        }
    }

    public static void loadEntries() {
        progressFlags = new byte[29];
        openPack(62);
        flushCache();
        byte[] data = getBytes(62);
        // Layout is one count byte, then 16 bytes per entry. Each entry has x and y as two-byte
        // values, then single bytes for width, height, kind and flags, then two start and two end
        // values of two bytes each. Three entries take 1 + 48 = 49 bytes.
        int pos = 0;
        byte count = (byte) readByte(data, pos++);
        entryX = new short[count];
        entryY = new short[count];
        entryWidths = new byte[count];
        entryHeights = new byte[count];
        entryKinds = new byte[count];
        entryFlags = new byte[count];
        entryStarts = new short[count][2];
        entryEnds = new short[count][2];
        for (int entry = 0; entry < count; entry++) {
            entryX[entry] = (short) readShort(data, pos);
            pos += 2;
            entryY[entry] = (short) readShort(data, pos);
            pos += 2;
            entryWidths[entry] = (byte) readByte(data, pos++);
            entryHeights[entry] = (byte) readByte(data, pos++);
            entryKinds[entry] = (byte) readByte(data, pos++);
            entryFlags[entry] = (byte) readByte(data, pos++);
            entryStarts[entry][0] = (short) readShort(data, pos);
            pos += 2;
            entryStarts[entry][1] = (short) readShort(data, pos);
            pos += 2;
            entryEnds[entry][0] = (short) readShort(data, pos);
            pos += 2;
            entryEnds[entry][1] = (short) readShort(data, pos);
            pos += 2;
        }
        closePack(62);
        flushCache();
    }

    public void drawPreview() {
        graphics.setColor(10074060);
        // With raisedPreview set, both the backdrop and the sprite sit one pixel lower.
        if (raisedPreview) {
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
        PartData data = PartData.load(partResourceIds[firstSet ? 0 : 1][part][partIndices[part]]);
        data.unpack();
        byte[] partPalette = data.palette;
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
        byte[] palette = skinPalettes[colorChoices[1]];
        // Offset 3 is palette entry 1, the second RGB triple.
        int offset = 3;
        previewColors[1] = (palette[offset] & 0xff) << 16 | (palette[offset + 1] & 0xff) << 8 | palette[offset + 2] & 0xff;
    }

    // Moves points between the selected stat and the free pool, repeating while the key is held.
    public void adjustStat(int keyMask, int amount) {
        if ((keys & keyMask) != 0) {
            // A fresh press acts at once and restarts the 500 ms timer. While the key stays down,
            // the timer counts down by frameDelta; once it reaches zero, repeatReady lets each
            // later frame act as well.
            repeatTimer -= frameDelta;
            if (repeatTimer <= 0) {
                repeatReady = true;
            }
            if ((keys & ~prevKeys & keyMask) != 0) {}
            if ((keys & ~prevKeys & keyMask) != 0 || repeatReady) {
                // Points only move between the stat and the free pool, so their sum stays fixed.
                // An increase with too few free points instead empties the stat into the pool, and
                // a decrease below zero moves the whole pool into the stat. With stat 3, pool 0
                // and amount 1, the result is stat 0 and pool 3.
                if (statPoints[statIndex] + amount >= 0 && freePoints - amount >= 0) {
                    statPoints[statIndex] += amount;
                    freePoints -= amount;
                } else {
                    if (freePoints - amount < 0) {
                        freePoints = statPoints[statIndex];
                        statPoints[statIndex] = 0;
                    }
                    if (statPoints[statIndex] + amount < 0) {
                        statPoints[statIndex] = (short) freePoints;
                        freePoints = 0;
                    }
                }
                repeatTimer = 500;
                dirty = true;
            }
        }
    }

    private void aboutScreen(int event, int level, int[] args) {
        if (event == 0) {
            scrollText();
            if ((keys & ~prevKeys & 0x4000) != 0) {
                closeScreen(true);
            }
            if (level == screenDepth) {}
        } else if (event == 1) {
            drawText();
        } else if (event == 2) {
            openPack(54);
            flushCache();
            byte[][] lines = (byte[][]) getObject(54);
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
            closePack(54);
            flushCache();
        }
    }

    private boolean scrollText() {
        if ((keys & ~prevKeys & 0x20004) != 0) {
            if (historyPos - 1 >= 0) {
                textOffset = offsetHistory[--historyPos];
            }
            dirty = true;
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
            dirty = true;
        }
        return dirty;
    }

    private void drawText() {
        // Text is repainted only when dirty or a full redraw is forced. The arrows below are drawn
        // every frame.
        if (dirty || forceRedraw) {
            // Screen 12 shows the text in the small font in a short box at y 90. Other screens use
            // the big font in the area under the title.
            if (screenStack[screenDepth] != 12) {
                drawTitle(-1, getString(3997829));
                drawSoftKeys(smallFont, 1, -1);
                Sprite textSprite = bigFont;
                Graphics g = this.graphics;
                String text = pageText;
                int offset = textOffset;
                int length = pageText.length();
                Graphics sameGraphics = this.graphics;
                nextOffset = textSprite.drawWrapped(g, text, offset, length, 65, 31, 110, 72, 11, 1);
            } else {
                Sprite textSprite = smallFont;
                Graphics g = this.graphics;
                String text = pageText;
                int offset = textOffset;
                int length = pageText.length();
                Graphics sameGraphics = this.graphics;
                nextOffset = textSprite.drawWrapped(g, text, offset, length, 65, 90, 110, 30, 9, 1);
            }
            dirty = false;
        }
        if (screenStack[screenDepth] == 12) {
            if (nextOffset != -1) {
                arrowSprite.drawFrame(this.graphics, 101, 60, 128, 0);
            }
            if (textOffset > 0) {
                arrowSprite.drawFrame(this.graphics, 102, 70, 128, 0);
            }
        } else {
            drawScrollArrows(textOffset != 0, nextOffset != -1);
        }
    }

    private void setText(String title, String text) {
        textOffset = 0;
        offsetHistory = new short[20];
        historyPos = 0;
        pageTitle = title;
        if (screenStack[screenDepth] != 12) {
            pageText = new StringBuffer().append(text).append("                              ").toString();
        } else {
            pageText = text;
        }
        dirty = true;
    }

    /**
     * Event 0 handles keys only when this screen is on top. Event 1 draws, 2 loads the help text,
     * 3 frees it, and 4 marks it for redraw.
     */
    private void helpScreen(int event, int level, int[] args) {
        if (event == 0) {
            if (level == screenDepth) {
                if ((keys & ~prevKeys & 0x20004) != 0) {
                    if (historyPos - 1 >= 0) {
                        textOffset = offsetHistory[--historyPos];
                    }
                    dirty = true;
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
                    dirty = true;
                }
                if ((keys & ~prevKeys & 0x4000) != 0) {
                    closeScreen(true);
                }
            }
        } else if (event == 4) {
            dirty = true;
        } else if (event == 1) {
            if (dirty) {
                drawTitle(-1, getString(3997828));
                nextOffset = bigFont.drawWrapped(graphics, helpText, textOffset, helpText.length(), 12, 32, 102, 77, 10, 0);
                if (nextOffset != -1) {
                    arrowSprite.drawFrame(graphics, 101, 65, 116, 0);
                }
                if (textOffset != 0) {
                    arrowSprite.drawFrame(graphics, 102, 65, 34, 0);
                }
                drawSoftKeys(smallFont, 1, -1);
                dirty = false;
            }
        } else if (event == 2) {
            openPack(56);
            flushCache();
            helpText = new StringBuffer().append(getString(3670016)).append(getString(3670017)).append(getString(3670018)).toString();
            closePack(56);
            flushCache();
            textOffset = 0;
            offsetHistory = new short[25];
            historyPos = 0;
            dirty = true;
            // The arrow sprite is made once and kept. Event 3 leaves it in place for other
            // screens.
            if (arrowSprite == null) {
                arrowSprite = new Sprite(968);
            }
        } else if (event == 3) {
            helpText = null;
            offsetHistory = null;
            dirty = true;
        }
    }

    private void slotScreen(int event, int level, int[] args) {
        if (event == 0) {
            // The screen below is updated first, so it keeps running under this one.
            runScreen(level - 1, screenStack[level - 1], 0, args);
            if (level == screenDepth && (keys & ~prevKeys) != 0) {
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
                    pushScreen(37, new int[]{selectedSlot + 1});
                    playSound(15, true);
                    historyPos = 0;
                    textOffset = 0;
                } else if ((keys & ~prevKeys & 0x4000) != 0) {
                    // returnSlot counts from 1; 0 means there is no pending slot to clear.
                    if (returnSlot != 0) {
                        pendingSlots[returnSlot - 1] = false;
                        closeScreen(true);
                    } else {
                        closeScreen(true);
                    }
                }
                dirty = true;
            }
        } else if (event == 1) {
            if (dirty) {
                graphics.setClip(0, 0, 130, 130);
                drawTitle(-1, getString(3997843));
                // Eight cells sit 14 px apart from x 10. The last starts at 108 and its outline
                // ends at 122, inside the 130-px clip.
                int left = 10;
                int slot = 0;
                int x = left;
                while (slot < 8) {
                    if (unlockedSlots[slot] != 0) {
                        arrowSprite.drawFrame(graphics, 88 + slot, x + 7, 37, 0);
                    } else {
                        graphics.setColor(3381708);
                        graphics.fillRect(x, 27, 15, 17);
                        bigFont.drawString(graphics, "?", x + 7, 39, 0, 1);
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
                    smallFont.drawString(graphics, itemNames[selectedSlot + 1], 12, 53, 0, 0);
                    drawScore(16, 56, selectedSlot + 1);
                    // Slot descriptions use consecutive string ids starting at 3407872.
                    String text = formatText(getString(3407872 + selectedSlot), 0, null, 0);
                    nextOffset = bigFont.drawWrapped(graphics, text, textOffset, text.length(), 10, 77, 110, 40, 10, 0);
                    if (nextOffset != -1) {
                        arrowSprite.drawFrame(graphics, 101, 65, 120, 0);
                    }
                    if (textOffset != 0) {
                        arrowSprite.drawFrame(graphics, 102, 65, 76, 0);
                    }
                }
                drawSoftKeys(smallFont, 1, unlockedSlots[selectedSlot] != 0 ? 5 : -1);
                dirty = false;
            }
            if (popupVisible) {
                String[] choices = {getString(3801105), getString(3801106)};
                drawMenu(new StringBuffer().append("  ").append(getString(3342374)).toString(), choices, popupSelection, -1, 65, -1, 0, false);
                drawSoftKeys(smallFont, 1, 0);
            }
        } else if (event == 2) {
            dirty = true;
            popupVisible = false;
            textOffset = 0;
            offsetHistory = new short[10];
            historyPos = 0;
            popupSelection = 1;
            openPack(52);
            flushCache();
        } else if (event == 3) {
            offsetHistory = null;
            closePack(52);
            flushCache();
        }
    }

    public void drawScore(int x, int y, int index) {
        graphics.setColor(16777215);
        // The bar and the label both use 125 as the maximum score.
        drawBar(scores[index], 125, null, x, y);
        String text = formatText(descriptions[descriptionIndex(index)], index, null, 0);
        smallFont.drawString(graphics, new StringBuffer().append("").append(scores[index]).append("/").append(125).append(" ").toString(), 80,
                y - 3, 0, 4);
        int width = smallFont.stringWidth(text);
        // The text is centred on the 130-px width, so text 50 px wide starts at x 40.
        smallFont.drawString(graphics, text, (130 - width) / 2, y + 12, 0, 4);
    }

    // Paged list of records, five to a page.
    private void recordScreen(int event, int level, int[] args) {
        if (event == 0) {
            if (level == screenDepth) {
                if ((keys & ~prevKeys & 0x100100) != 0) {
                    // The cursor wraps at both ends of the list.
                    listCursor = listCursor + 1 < listCount ? listCursor + 1 : 0;
                    playSound(16, true);
                } else if ((keys & ~prevKeys & 0x20004) != 0) {
                    listCursor = listCursor - 1 < 0 ? listCount - 1 : listCursor - 1;
                    playSound(16, true);
                } else if ((keys & ~prevKeys & 0x4000) != 0) {
                    closeScreen(true);
                } else if ((keys & ~prevKeys & 0x208020) != 0 && listCount > 0) {
                    dirty = true;
                    playSound(15, true);
                    pushScreen(17, args);
                }
            }
        } else if (event == 4) {
            headerDirty = true;
            dirty = true;
            lastCursor = listCursor - 5 * (listCount / 5);
        } else if (event == 1) {
            if (headerDirty) {
                drawRecordHeader();
                headerDirty = false;
            }
            if (level == screenDepth) {
                int page = listCursor / 5;
                if (page != listPage || dirty) {
                    drawRecordHeader();
                    listPage = page;
                    dirty = true;
                }
                // A full redraw happens when the page changes or dirty is set. Otherwise only the
                // selection frame is repainted.
                if (!dirty && lastCursor >= 0 && lastCursor <= listCount) {
                    // Only the selection frame moved: redraw the old and new frames.
                    if (listCursor != lastCursor && recordCount > 0) {
                        graphics.setColor(16777215);
                        // Row k of a page has its frame at y 28 + 17k, the same height the full
                        // draw uses.
                        graphics.drawRect(22, 28 + prevCursor % 5 * 17, 90, 11);
                        graphics.setColor(16359170);
                        graphics.drawRect(22, 28 + listCursor % 5 * 17, 90, 11);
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
                        // Unfiltered rows run newest first: row 0 shows record recordCount - 1.
                        int record = filtered ? filteredIndex(row) : recordCount - 1 - row;
                        // A record whose fourth info value is not -1 is loaded before it is drawn.
                        if (recordInfo[record][3] != -1) {
                            loadRecord(record);
                        }
                        iconSprite.drawFrame(graphics, recordInfo[record][0], x - 4, y - 2, 0);
                        graphics.setColor(row == listCursor ? 16359170 : 16777215);
                        graphics.drawRect(22, y - 14, 100, 11);
                        bigFont.drawString(graphics,
                                new StringBuffer().append("\u00a4").append(itemNames[records[record][1]]).append("\u00a4").toString(),
                                x + 11, y - 5, 0, 0);
                        bigFont.drawString(graphics, formatDate(recordTimes[record]), 61, y - 5, 0, 0);
                        if (pageCount > 1) {
                            arrowSprite.drawFrame(graphics, 101, 95, 116, 0);
                            arrowSprite.drawFrame(graphics, 102, 105, 116, 0);
                        }
                        row++;
                        y += 17;
                    }
                    if (pageCount > 0) {
                        bigFont.drawString(graphics,
                                new StringBuffer().append(getString(3342338)).append(" ").append(page + 1).append("/")
                                .append(pageCount).toString(), 65, 115, 0, 1);
                    } else if (listCount == 0) {
                        bigFont.drawString(graphics, getString(3342342), 65, 65, 0, 1);
                    }
                    drawSoftKeys(smallFont, 1, 0);
                    dirty = false;
                    prevCursor = listCursor;
                }
            }
        } else {
            if (event == 2) {
                filtered = args[0] != 0;
                listCount = filtered ? filteredCount() : recordCount;
                listCursor = 0;
                lastCursor = -1;
                headerDirty = true;
                // The cursor starts on the unfiltered row of the first record whose first info
                // value is 0, or on row 0 if there is none.
                for (int record = 0; record < recordCount; record++) {
                    if (recordInfo[record][0] == 0) {
                        listCursor = recordCount - 1 - record;
                        break;
                    }
                }
                initialCursor = listCursor;
                iconSprite = new Sprite(5243372);
                dirty = true;
                return;
            }
            if (event == 3) {
                iconSprite.release();
                iconSprite = null;
            }
        }
    }

    private void drawRecordHeader() {
        drawTitle(-1, getString(3342339));
        drawDates();
    }

    private void drawDates() {
        smallFont.drawString(graphics, formatDate(0L), 90, 12, 0, 8);
        smallFont.drawString(graphics, formatTime(0L), 120, 12, 0, 8);
    }
}
