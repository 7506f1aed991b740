import java.util.Calendar;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean paused2 = false;
	public static boolean confirmed = false;
	private static boolean halted;
	public byte[][] blocks;
	public static int prevKeys;
	public static int keys;
	public static int lastCode;
	public static int[] counters2 = new int[16];
	public static boolean dirty2;
	private static boolean answerCorrect;
	public static long frameStart = 0L;
	public static int frameDelta = 0;
	public static boolean firePending = false;
	private Graphics graphics;
	public static final boolean[] actionAllowed = {false, false, false, false, false, false, true, false, false, true, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false};
	public static boolean confirmed3 = false;
	public static final boolean[] enabledFlags = {false, true, true, true, true, true, false, false, true, false, false, false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, true, true};
	public static int currentScene = -1;
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;
	public static byte[][] sceneData;
	public static String[] labels2;
	private static byte[] costs;
	private static byte[] levelIndex;
	private static byte[] auxBytes;
	private static String[] hints;
	public static byte[] indexMap;
	public static long timer;
	private static int cursor;
	private static String menuPrompt;
	private static byte[] bufferD;
	private static Image backdrop;
	private static boolean needsRedraw;
	private static byte[] bufferE;
	private static int lastSelection3;
	private static boolean canContinue;
	private static Widget widgetY;
	private static boolean caretVisible;
	private static boolean initialized = false;
	private static String charSet = "#(ABC)";
	private static int[] cursorPos;
	private static byte[] bufferF;
	public static short[] speeds;
	public static byte currentIndex;
	private static byte[] flagsA = new byte[8];
	private static boolean ended;
	private static boolean hasPending;
	public static boolean isActive;
	public static short gain;
	private static Stack history = new Stack<>();
	private static byte[] actionMenu;
	private static byte[] fifthMoves;
	private static byte[] faceSprite;
	private static byte[][] keyD;
	private static int activeUnit;
	private static boolean blink2;
	private static boolean dirty3;
	public static byte[] flagsB;
	public String[] hintTexts;
	private static byte[] menuItems2;
	private static int lastOptionSaved = 0;
	private static String[] menuLabels;
	private static int lastBk;
	private static String labelText;
	private static boolean inputChanged;
	private static int[] code;
	private static int inputStatus;
	private static Random random2;
	private static long lastTick;
	private static long prevTick;
	private static int countdown;
	private static Image[] frames;
	private static byte answerIndex;
	private static short nextSpawnDelay;
	private static short endDelay;
	private static byte phase;
	private static String coinsText;
	private static short score;
	private static short bestScore;
	private static short scoreTimer;
	public static Widget keyC;
	private static boolean needsClear;
	public static boolean showHint;
	public static boolean introShown;
	private static short answer;
	private static byte answerLength;
	private static byte answerDigits;
	private static String answerText;
	private static String[] hints2;
	private static String promptText;
	private static boolean needsLabels;
	private static boolean overflow;
	private static boolean correctionMode;
	private static boolean blink;
	private static boolean bonusGiven;
	private static int blinkTimer;
	private static byte[] bufferG;
	private static boolean aborted;
	private static int lastTile;
	public static Calendar calendar = Calendar.getInstance();
	public static long clock;

	private static Widget textFont;
	private static Widget textRenderer;
	private static short[] levelCounts = new short[5];
	private static short gold;
	private static byte multiplier = 1;
	private static byte difficulty = 2;
	private static byte[] abilities = new byte[4];
	private static byte[] counters = new byte[9];
	private static byte[] doneFlags = new byte[9];
	private static byte codeSeed;
	private static boolean changed;
		
	/**
	 * Reads the entry on top of history, so history must not be empty (Stack.peek throws
	 * EmptyStackException). An entry of 57 is never blocked. Otherwise the rule depends on which
	 * table is on top.
	 */
	private static boolean isBlocked(int index) 
	{
        byte[] bytes = (byte[]) history.peek();
        boolean result = false;
        if (bytes[index] != 57) 
        {
            if (bytes == actionMenu) 
            {
            	// Action menu entries start at 58, so 58 reads auxBytes[0]. The entry is blocked
            	// while either the unit's counter or its level count is below that limit.
            	int val=bytes[index];
            	val-=58;
                byte limit = auxBytes[val];
                if (counters[activeUnit] < limit || levelCounts[levelIndex[activeUnit]] < limit) 
                {
                    result = true;
                }
            } 
            else
            {
            	if (bytes == faceSprite) 
            	{
	                result = false;
	            }
            	else
            	{
            		// Once faceSprite is anywhere in history, entries are offset by 38 into
            		// indexMap. The requirement is twice the negated speed: a speed of -5 needs 10
            		// gold.
            		if (history.contains(faceSprite)) 
            		{
            			byte[] bh=((byte[]) history.peek());
            			int bhi=bh[index];
            			bhi-=38;
            			result = gold < -2 * speeds[indexMap[bhi]];
            		}
            		else
            		{
	            		if (bytes == fifthMoves) {
		                    result = gold < costs[fifthMoves[index]];
		                }
		                else
		                {
		                	result=gold < costs[bytes[index]];
		                }
            		}
            	}
            }
        }
        return result;
    }
    
    /**
     * Finds the keyD row that is the same array object as the top of history (identity, not
     * contents). keyD and flagsB need at least faceSprite.length entries. A nonzero flag is
     * returned plus one (2 gives 3), 0 stays 0, and -1 means no row matched.
     */
    private static byte currentSlot() 
    {
        byte[] bytes = (byte[]) history.peek();
        for (int i = 0; i < faceSprite.length; ++i) {
            if (keyD[i] == bytes) {
                if (flagsB[i] != 0) {
                    return (byte)(flagsB[i] + 1);
                }
                return flagsB[i];
            }
        }
        return -1;
    }

	/**
	 * Type 0 is the per-frame update and runs only for the top scene. Type 1 redraws, 2 builds the
	 * menu, 3 drops it and 4 restores the saved cursor.
	 */
	private void handleMenuEvent(final int type, final int scene, final int[] args) 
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
			int keyPressed = this.readMenuSelection(menuItems2.length);
			boolean b = false;
			// -1 or the 0x800 key leaves the menu
			if (keyPressed != -1 && (keys & ~prevKeys & 0x800) == 0) 
			{
				if (keyPressed >= 0) 
				{
					b = true;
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
			if (b) 
			{
				// Item ids come from the list built for type 2. Id 3 is not in that list, so it
				// has no case.
				switch (menuItems2[cursor]) 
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
						paused2 = true;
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
					cursor = lastSelection3;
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
					menuItems2 = new byte[] { 0, 1, 2, 4, 5, 6, 7, 8 };
					menuLabels = new String[menuItems2.length];
					for (int i = 0; i < menuItems2.length; ++i) 
					{
						menuLabels[i] = this.hintTexts[menuItems2[i]];
					}
					needsRedraw = true;
					// -1 never equals a cursor, so refreshDisplay treats the next cursor as new.
					lastBk = -1;
					timer = 100L;
					break;
				}
				case 3: 
				{
					menuItems2 = null;
					break;
				}
			}
		}
	}
    
    
    private void drawTitle(final int n, final String s) 
    {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 130, 130);
        drawMenuPanel("", null, -1, 0, 0, 130, 0, false);
        graphics.setColor(3368601);
        graphics.drawLine(10, 25, 120, 25);
        if (s != null) 
        {
            textFont.drawString(graphics, s, 65, 23, 0, 1);
        }
    }
  
    /**
     * Keeps the last four characters: 42 gives "0042" and 12345 gives "2345".
     */
    private String zeroPad4(int i) 
    {
	  String s = "0000"+i ;
	  return (s.substring(s.length()-4));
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
            drawMenuPanel(getString(3342356), menuLabels, cursor, 0, 0, 130, 32, false);
            widgetY.drawFrame(graphics, 13, 95, 12, 0);
            textRenderer.drawString(graphics, zeroPad4(gold), 127, 11, 0, 24);
            this.setItemLabels(textRenderer, 1, 0);
            textFont.drawString(graphics, formatShortDate(0L) + " - " + formatTime(0L), 65, 44, 0, 1);
            graphics.setColor(18568);
            graphics.drawLine(8, 45, 119, 45);
            drawSlotBar(12);
            needsRedraw = false;
            lastBk = cursor;
            lastSelection3 = cursor;
        } 
        else if (menuLabels != null && cursor != lastBk) 
        {
            showMenu(menuLabels, cursor);
            lastBk = cursor;
        } 
    }        
   
    
    private void handleInputEvent(final int n, final int scene, final int[] args) 
    {
    	String stateText="";
        if (n == 0) 
        {
        	if (scene!=stackTop)
        	{
        		return;
        	}
            // keys & ~prevKeys keeps only keys newly pressed this frame, so holding a key acts
            // once.
            if ((keys & ~prevKeys & 0x208000) != 0x0) {
                this.submitCode();
                labelText = "";
                inputChanged = true;
            } 
            else if ((keys & ~prevKeys & 0x4000) != 0x0) 
            {
                this.popScene(true);
            } 
            else if ((keys & ~prevKeys) != 0x0 && labelText.length() < 12) 
            {
                if ((keys & ~prevKeys & 2359296) != 0x0 && labelText.length() > 0) 
                {
                    labelText = labelText.substring(0, labelText.length() - 1);
                } 
                else if (labelText.length() < 11) 
                {
                    if ((keys & ~prevKeys & 0x400) != 0x0) 
                    {
                        labelText = new StringBuffer().append(labelText).append('#').toString();
                    } 
                    else if ((keys & ~prevKeys & 0x800) != 0x0) 
                    {
                        labelText = new StringBuffer().append(labelText).append('*').toString();
                    } 
                    else if (this.findKeyBit() != -1) 
                    {
                        // The value is appended as a number. Key mask 1 appends "0" and mask 0x20
                        // appends "5".
                        labelText = new StringBuffer().append(labelText).append(this.findKeyBit()).toString();
                    }
                }
                // Any new key press clears the Valid/Invalid status, so the result shows only
                // until the next key.
                inputChanged = true;
                inputStatus = 0;
            }
        } 
        else if (n == 1) 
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
	                	stateText=labelText;
	                    break;
	            }
            
            
	            drawInputBox(getString(3342375),stateText,"");
            
            graphics.setColor(16777215);
            graphics.fillRect(0, 120, 130, 10);
            this.setItemLabels(textFont, 1, 6);        
            inputChanged = false;
        	}
        } 
        else if (n == 2) 
        {
            labelText = "";
            inputChanged = true;
            this.initKeyText();
            caretVisible = false;
            this.inputStatus = 0;
        } 
        else if (n == 3) 
        {
            this.releaseKeyText();
        }
    }

    /**
     * Sets inputStatus to 1 on success and 2 on rejection. With the 8-character minimum there are
     * at least four digits, so code[0] to code[3] always exist. Longer forms are length-checked
     * before code[4] and up are read.
     */
    public void submitCode() 
    {
        this.inputStatus = 1;
        if (labelText.length() < 8) 
        {
            this.inputStatus = 2;
            return;
        }
        if (!labelText.substring(0, 3).equals("#*#") && !labelText.substring(labelText.length() - 1, labelText.length()).equals("#")) 
        {
            this.inputStatus = 2;
            return;
        }
        // digits between the "#*#" prefix and the closing character
        code = new int[labelText.length() - 4];
        // Every character between the prefix and the last one must be a digit. Integer.parseInt
        // throws NumberFormatException otherwise, and nothing here catches it.
        for (byte b = 3; b < labelText.length() - 1; ++b) 
        {
            this.code[b - 3] = Integer.parseInt(labelText.substring(b, b + 1));
        }
        short[] array ;
        // This exact string queues a fixed series of commands at the current clock and skips the
        // digit codes.
        if (labelText.equals("#*#1492#")) 
        {
            array = new short[] {0, codeSeed};
            this.enqueueCommand(3, clock, array);
            array = new short[] {56, -1,};
            this.enqueueCommand(2, clock, array);
            array = new short[] {54, -1,};
            this.enqueueCommand(2, clock, array);
            array = new short[] {50, -1,};
            this.enqueueCommand(2, clock, array);
            array = new short[] {42, -1,};
            this.enqueueCommand(2, clock, array);
            array = new short[] {41, -1,};
            this.enqueueCommand(2, clock, array);
            array = new short[] {40, -1,};
            this.enqueueCommand(2, clock, array);
            array = new short[] {20, -1,};
            this.enqueueCommand(2, clock, array);
            array = new short[] {-1, -1,};
            this.enqueueCommand(5, clock, array);
            return;
        }
        // code[0] picks the category. isCodeValid also requires code[1] and code[2] to be 0 and
        // code[3] to be above 0.
        switch (this.code[0]) 
        {
	        case 1: 
	        {
	            // Level code: "#*#100215#" has digits 1,0,0,2,1,5 and adds 15 to levelCounts[1].
	            // Digits 1,1,1 instead add 125 to all four levels.
	            if (this.isCodeValid(this.code[3] < 5 && labelText.length() == 10)) 
	            {
	                this.setLevel(this.code[3] - 1, this.levelCounts[this.code[3] - 1] + (this.code[4] * 10 + this.code[5]));
	            } 
	            else if (this.code[1] != 1 || this.code[2] != 1 || this.code[3] != 1) 
	            {
	                this.inputStatus = 2;
	            } 
	            else 
	            {
	                for (int i = 0; i < 4; ++i) 
	                {
	                    this.setLevel(i, this.levelCounts[i] + 125);
	                }
	            }
	            break;
	        }
	        case 2: 
	        {
	            // Same form as the level code, but code[3] indexes counters directly. The 2,2,2
	            // form adds 125 to counters 1 to 8.
	            if (this.isCodeValid(this.code[3] < 9) && labelText.length() == 10) 
	            {
	                this.setStat(this.code[3], this.counters[this.code[3]] + (this.code[4] * 10 + this.code[5]));
	            } 
	            else if (this.code[1] != 2 || this.code[2] != 2 || this.code[3] != 2) 
	            {
	                this.inputStatus = 2;
	            } 
	            else 
	            {
	                for (int i = 1; i < 9; ++i) 
	                {
	                    this.setStat(i, this.counters[i] + 125);
	                }
	            }
	            break;
	        }
	        case 4: 
	        {
	            // code[3] ranges from 1 to 4 here and unlocks abilities[code[3] - 1].
	            if (this.isCodeValid(this.code[3] <= 4)) 
	            {
	                this.abilities[this.code[3] - 1] = 1;
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 5: 
	        {
	            if (this.isCodeValid(this.code[3] < 6)) 
	            {
	                this.multiplier = (byte)this.code[3];
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 6: 
	        {
	            // Needs 11 characters. code[3] of 1 adds the three-digit amount and 2 subtracts
	            // it: "#*#6001250#" adds 250. The result is then clamped to 0..9999.
	            if (this.isCodeValid(this.code[3] < 3) && labelText.length() == 11) 
	            {
	                // The byte cast applies only to the sign. The compound assignment narrows back
	                // to short, and 9999 + 999 still fits.
	                this.gold += (byte)((this.code[3] == 1) ? 1 : -1) * (this.code[4] * 100 + this.code[5] * 10 + this.code[6]);
	                if (this.gold > 9999) 
	                {
	                    this.gold = 9999;
	                }
	                if (this.gold < 0) 
	                {
	                    this.gold = 0;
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
	            if (this.isCodeValid(this.code[3] < 4) && labelText.length() == 10) 
	            {
	                // code[4] of at most 5 keeps the two-digit value at 59 or below.
	                if (this.code[3] == 1 && this.code[4] <= 5) 
	                {
	                    this.setGameTime(0, 0, this.code[4] * 10 + this.code[5]);
	                } 
	                else if (this.code[3] == 2 && this.code[4] * 10 + this.code[5] <= 23) 
	                {
	                    int before=this.getCalendarField(0L, 5);
	                    int before2=minutesOfDay();
	                    this.setGameTime(0, this.code[4] * 10 + this.code[5], 0);
	                    // currentIndex drops by one when minutesOfDay ends above 720 after the day
	                    // value changed, or after being below 720 before.
	                    if (before!=this.getCalendarField(0L, 5) && this.minutesOfDay()>720 || this.minutesOfDay()>720 && before2<720) 
	                    {
	                        --this.currentIndex;
	                    }
	                } 
	                else if (this.code[3] == 3) 
	                {
	                    // Steps once per unit, running the queued commands after each step.
	                    // currentIndex then drops by the same count, and byte arithmetic wraps.
	                    for (int i = 0; i < this.code[4] * 10 + this.code[5]; ++i) 
	                    {
	                        this.setGameTime(1, 0, 0);
	                        this.runAllQueued();
	                    }
	                    this.currentIndex -= (byte)(this.code[4] * 10 + this.code[5]);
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
	            if (this.isCodeValid(this.code[3] < 6)) 
	            {
	                this.difficulty = (byte)this.code[3];
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
	        case 9: 
	        {
	            // This code needs 9,9,9 rather than the 0,0 prefix. flagsA gets all 8 entries, and
	            // doneFlags and counters get entries 1 to 8.
	            if (this.code[1] == 9 && this.code[2] == 9 && this.code[3] == 9) 
	            {
	                for (int i = 0; i < 4; ++i) 
	                {
	                    this.abilities[0 + i] = 1;
	                }
	                for (int i = 0; i < 4; ++i) 
	                {
	                    this.setLevel(i, this.levelCounts[i] + 125);
	                }
	                for (int i = 1; i < 9; ++i) 
	                {
	                    this.setStat(i, this.counters[i] + 125);
	                    this.doneFlags[i] = 1;
	                    this.flagsA[i - 1] = 1;
	                }
	                this.changed = true;
	            } 
	            else 
	            {
	                this.inputStatus = 2;
	            }
	            break;
	        }
        }
    }

    public boolean isCodeValid(final boolean b) 
    {
        if (this.code[1] == 0 && this.code[2] == 0 && this.code[3] > 0 && b) 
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
        int n = keys << 1;
        int n2 = 1;
        byte b = -1;
        for (byte b2 = 0; b2 < 10; ++b2) 
        {
            n2 *= 2;
            if (n == n2) 
            {
                b = b2;
                break;
            }
        }
        return b;
    }
    
    private void drawPage(final int n, final Widget widget) 
    {
    	int dy=0;
        switch (n) 
        {
	        case 5: 
	        {
	            drawPanel(getString(3801120), 9, 27, 111, 99);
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
	            drawPanel(getString(3801120), 9, 27, 111, 77);
	            widget.drawString(graphics, getString(3801095), 65, 52, 10, 1);
	            widget.drawString(graphics, new StringBuffer().append("").append(this.score).toString(), 65, 79, 10, 8);
	            widgetY.drawFrame(graphics, 7, 72, 82, 0);
	            this.setItemLabels(textRenderer, 1, 0);
	            break;
	        }
	        case 3: 
	        {
	            drawPanel(getString(3801120), 9, 27, 111, 77);
	            dy=(screenStack[stackTop] == 22)?3801098:3801096;
	            widget.drawString(graphics, getString(dy), 65, 52, 10, 1);
	            this.setItemLabels(textRenderer, 1, 0);
	            return;
	        }
        } 
    }
    
    /**
     * Each time scoreTimer expires, the shown value steps by one toward score and is capped at
     * 999. The last three characters are drawn: 7 gives "007". Starting from -1, the first call
     * steps to 0 before drawing.
     */
    private void drawScore(final int n, final int n2, final Widget widget) 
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
        widget.drawChars(graphics, text, text.length() - 3, 3, n + 11, n2 - 1, 0, 0);
        widgetY.drawFrame(graphics, 13, n, n2, 0);
    }

    
    private void initGame() 
    {
        markResource(58);
        loadResources();
        random2 = new Random(java.lang.System.currentTimeMillis());
        score = 0;
        bestScore = (short)-1;
        scoreTimer = 0;
        createOverlay();
    }
    
    private void releaseResources2() 
    {
        random2 = null;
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
        long n = lastTick - prevTick;
        if (n >= 1000L) 
        {
            n = 0L;
        }
        countdown -= (int)n;
        if (countdown <= 0) 
        {
            countdown = 0;
            return false;
        }
        return true;
    }

    
    public void drawTimer(final short n, final short n2, final Widget widget) 
    {
        // Whole seconds with a "0:" prefix, so it is meant for values under a minute: 30000 ms
        // gives "0:30" and 5400 gives "0:05".
        final short n3 = (short)(countdown / 1000);
        widget.drawString(graphics, new StringBuffer().append("0:").append((n3 < 10) ? "0" : "").append(n3).toString(), n, n2, 12, 20);
    }

    public void createOverlay() 
    {
        keyC = new Widget(16984);
    }

    
    public void destroyOverlay() 
    {
        keyC.release();
        keyC = null;
    }
    

    /**
     * Without canContinue the answer is always 1. Otherwise masks 2, 4 and 8 select 0, 1 and 2,
     * which pick the bonus in phase 5, and anything else gives -1.
     */
    private static byte mapKeyToAnswer() 
    {
        if (!canContinue) 
        {
            return 1;
        }
        byte b=-1;
        switch(firstPressedMask())
        {
	        case 2: 
	            b= 0;
	            break;
	        case 4: 
	            b= 1;
	            break;
	        case 8: 
	        	b= 2;
	            break;
	        default: 
	        	b= -1;
	            break;
        }
        return b;
    }
    
    public void drawCenteredMessage(final String s, final int n, final int n2, final int n3, final int n4) 
    {
        drawPanel(getString(3801120), n, n2, n3, n4);
        textFont.drawWrapped(graphics, s, n, n2, n3 - 20, 80, 10, 65537);
        textFont.drawWrapped(graphics, s, 65, n2 + 15, n3 - 20, 80, 10, 1);
        this.setItemLabels(textRenderer, 1, 0);
    }
    
    private void handleGameEvent(final int n, final int scene, final int[] array) 
    {
        if (n == 0) 
        {
        	// The game updates and the blink toggles even when an overlay sits on top. Only the
        	// input that follows is limited to the top scene.
        	boolean b = this.updateGame();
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
            
            if (b) 
            {
                gain = score;
                this.popScene(true);            
            }
            if (firePending) 
            {
                firePending = false;
                // actionAllowed is indexed by currentScene, which starts at -1, so a scene must be
                // set before fire is handled.
                if (actionAllowed[currentScene] && confirmed3) 
                {
                    needsClear = true;
                    pushScene(13, array);
                }
            }
        } 
        else if (n == 1) 
        {
            if(needsClear)
            {
            	graphics.setColor(0);
            	graphics.fillRect(0, 0, 130, 130);
            }
        	// The next frame clears to black in every phase except 3. Phase 3 draws the keypad and
        	// answer over the previous frame.
        	needsClear=phase!=3;
            String s = "";
            setItemLabels(textRenderer, 1, -1);
            switch (phase) 
            {
		        case 0: 
		        {
		        	s = getString(3801088);
		            drawCenteredMessage(s, 3, 22, 124, 85);
		            break;
		        }
		        case 1:
		        {
		        	if(canContinue)
		        	{
		        		showHint=true;
		        		s = getString(3801093);
		        		drawCenteredMessage(s, 3, 22, 124, 85);
		        	}
		            break;
		        }
		        case 3: 
		        {
		            drawKeypad();
		            overflow=false;
		            if(answerText=="" && blink)
		            	textRenderer.drawString(graphics, promptText, 52, 60, 12, 8);
		            else
		            	drawAnswer(1);
		            break;
		        }
		        case 4: 
		        {
		            if (this.bestScore > 0) 
		            {
		                drawPage(2,textFont);
		            } 
		            else 
		            {
		            	drawPage(3,textFont);
		            }
		            break;
		        }
		        case 5: 
		        {
		            drawKeypad();
		            drawAnswer(0);
		            keyC.drawFrame(graphics, 0, 80, 31, 0);
		            break;
		        }
		        case 6: 
		        {
		            drawKeypad();
		            drawAnswer(0);
		            keyC.drawFrame(graphics, 1, 80, 31, 0);
		            break;
		        }
            }
        } 
        else if (n == 2) 
        {
            this.initGame();
            hints2 = new String[3];
            // With canContinue the intro phase 0 is skipped.
            phase = (byte)(canContinue ? 1 : 0);
            blink = true;
            needsClear=true;
            blinkTimer=50;
            answerIndex = -1;
            bonusGiven = false;
            answerDigits = 0;
            showHint = false;
        } 
        else if (n == 3) 
        {
            this.releaseResources2();
            hints2 = null;
        }
    }
    
    public boolean updateGame() 
    {
        // This key ends the game in any phase. Before the answer phase it also clears isActive.
        if ((keys & ~prevKeys & 0x4000) != 0x0) 
        {
            if (this.phase < 3) 
            {
                this.isActive = false;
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
	                overflow=false;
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
	            	++answerDigits;
	            	updateAnswerSlot();
	            	if(overflow)
	            	{
	            		--this.answerDigits;
	            		break;
	            	}
	            	if(correctionMode && answerText=="")
	            	{
	            		answerDigits=0;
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
	            				answerDigits=0;
	            			}
	            			if(answerText.length()==2)
	            			{
	            				answerText=""+answerText.charAt(0);
	            				answerDigits=1;
	            			}
	            			correctionMode=false;
	            			break;
	            		}
		                // The typed number is compared only once answerLength digits are in.
		                if (answerDigits == answerLength) 
		                {
		                    if (this.answer == Integer.valueOf(answerText).intValue()) 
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
		                    answerDigits = 0;
		                }
	            	}            	
	            }
	            break;
	        }
	        case 4: 
	        {
	            if (!this.introShown) 
	            {
	                playSound(25, true);
	                this.introShown = true;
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
}
