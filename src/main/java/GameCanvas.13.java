import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	public static boolean paused2 = false;
	private static boolean soundEnabled;
	private static boolean autoPlay;
	public byte[][] tileData;
	private static int[] levels = new int[5];

	private Graphics graphics;
	public static Random random = new Random();
	public static long lastActiveTime = 0;
	public static final boolean[] enabledFlags = {false, true, true, true, true, true, false, false, true, false, false, false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, true, true};

	private static int[] screenStack = new int[8];
	private static int stackTop = 0;

	public static byte[] blockSizes;
	public static String[] monthNames;
	public static String[] dayNamesLong;
	public static String[] dayNamesShort;
	public static byte[] cachedBytes;
	private static String[] hints;
	private static String[] hints3;

	public static boolean needsRedraw2;
	private static Widget iconSet;
	private static int[] cursorPos;
	private static byte[] digits;
	private static short[] shortBuffer;
	private static int currentValue;

	private static boolean frozen;
	private static Actor activeActor;
	private static Stack history = new Stack();
	private static String hintText;

	private static Image[] frames;
	private static boolean dirty;
	public static boolean altMode;
	public static Actor[] commands;
	public static int actorCount;
	public static byte[][] cellOccupants;
	public static byte[][] cellLayer;
	public static byte[][] cellFlags;
	public static Widget[] panels;
	public static byte[] buffer2;
	public static int cols;
	public static int mapRows;
	public static int baseX;
	public static int baseY;
	public static int currentLevel;
	public static boolean mapReady;
	private static boolean busyFlag;
	/**
	 * Eight (col, row) offsets, clockwise, starting from the cell one row up.
	 */
	public static byte[] neighbourOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};

	private static int[] colorPalette = {12697256, 14740188, 13938572, 13749922, 13749922};
	private static Image[] frameImages = new Image[3];
	public static Calendar calendar = Calendar.getInstance();

	public static Date gameDate = calendar.getTime();
	public static long clock;
	public static Calendar tempCalendar = Calendar.getInstance();

	public static Date tempDate = new Date();
	private static StringBuffer textBuffer = new StringBuffer();
	private short[] frameSprites;

	private static int lastItemA = -1;
	private static int lastItemB = -1;
	private static Widget textFont;
	private static Widget textRenderer;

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
		buffer2 = null;
	}

	private void advanceTurn()
	{
		runAllQueued();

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
			Actor actor = commands[i];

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
				switch (buffer2[0])
				{
					case 0:
						if (frozen)
						{
							actor.sprite.depth++;
							floorDepth++;
						}
						break;
					case 12:
						if (altMode)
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
						actor.sprite.depth += altMode ? 5 : 1;
						floorDepth += altMode ? 5 : 1;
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
			if (!altMode && autoPlay)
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
				if (commands[j].posY > commands[lowest].posY)
				{
					lowest = j;
				}
			}
			Actor temporary = commands[i];
			commands[i] = commands[lowest];
			commands[lowest] = temporary;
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
		return row >= 0 && row < mapRows && col >= 0 && col < cols ? cellOccupants[row][col] != -1 ? !panels[cellOccupants[row][col]].hasFlag(256) : true : false;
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
			byte topLayer = row >= 0 && row < mapRows && col >= 0 && col < cols ? cellOccupants[row][col] : -1;
			if (topLayer != -1 && (panels[topLayer].hasFlag(512) || !panels[topLayer].hasFlag(256)))
			{
				topLayer = -1;
			}

			byte leftLayer = row - 1 >= 0 && row - 1 < mapRows && col >= 0 && col < cols ? cellOccupants[row - 1][col] : -1;
			if (topLayer < leftLayer)
			{
				topLayer = leftLayer;
			}
			if (topLayer != -1 && (panels[topLayer].hasFlag(512) || !panels[topLayer].hasFlag(256)))
			{
				topLayer = -1;
			}
			leftLayer = row >= 0 && row < mapRows && col - 1 >= 0 && col - 1 < cols ? cellOccupants[row][col - 1] : -1;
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
		buffer2 = null;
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
					buffer2 = new byte[]{0, 0, (byte) actor.kind};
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
			if (row >= 0 && row < mapRows && col >= 0 && col < cols)
			{
				byte layerIndex = cellOccupants[row][col];
				if (layerIndex != -1)
				{
					Widget layer = panels[layerIndex];
					if (layer.pathData != null && !found)
					{
						byte[] existing = layer.pathData;
						// Layout is [type, 1, layerIndex, payload]. The payload length comes from
						// blockSizes[type], so pathData needs at least that many bytes after its
						// type byte. When nothing matches, buffer2 stays null.
						byte[] adjusted = new byte[blockSizes[existing[0]] + 3];
						adjusted[0] = existing[0];
						adjusted[1] = 1;
						adjusted[2] = layerIndex;
						System.arraycopy(existing, 1, adjusted, 3, adjusted.length - 3);
						buffer2 = adjusted;
						break;
					}
				}
			}
		}
	}

	public static void markActors(boolean mark)
	{
		for (int n = 0; n < Actor.actors.length; n++)
		{
			if (Actor.actors[n].hasFlag(2))
			{
				Actor.actors[n].setFlag(32, mark);
			}
		}
	}

	/*
	 Draw a side of the box as stripes to add a pseudo 3D depth effect
	 */

	private static void drawStripes(Graphics g, int color, int thickness, int x/*BoxPosX*/, int y/*BoxPosY*/, int length, boolean wx, boolean dy)
	{
		int wx1 = wx ? x : x - length + 2;
		int wx2 = wx ? x + length : x + 2;
		int dydx = dy ? -1 : 1;

		if (!wx)
		{
			// Leftward runs start length/2 - 1 lower and climb, so both sides meet at x. The slope
			// is 1 px per 2-px stripe.
			y += (length >> 1) - 1;
			dydx = -dydx;
		}
		g.setColor(color);

		for (int d = wx1; d < wx2; d += 2) // apply stripe effect using dotted lines
		{
			g.fillRect(d, y, 2, thickness);
			y += dydx;
		}
	}

	/*
	 Tile a slanted length x height strip with a given Image.
	 */
	private static void drawTiledStrip(Graphics g, Image img, int height, int x0, int y0, int length, boolean wx, boolean dy)
	{
		int wx1 = wx ? x0 : x0 - length + 2;
		int wx2 = wx ? x0 + length : x0 + 2;
		int sx = img.getWidth();
		// Each tile row overlaps the next by the slant, half the tile width.
		int sy = img.getHeight() - sx / 2 + 1;
		int tx = sx;
		int ty = sy;
		int dydy = dy ? -tx : tx;
		dydy /= 2; // divide y height by 2 to add depth effect in y axis

		if (!wx)
		{
			y0 += (length >> 1) - (tx >> 1);
			dydy = -dydy;
		}
		saveClip(g);
		// The clip is needed because the last tile column can overhang the strip. saveClip and
		// restoreClip must stay paired.
		g.setClip(wx1, 0, length, 130);

		for (int x = wx1; x < wx2; x += tx)
		{
			int ey = y0 + height;
			for (int y = y0; y < ey; y += ty)
			{
				g.drawImage(img, x, y, 0);
			}
			y0 += dydy;
		}
		restoreClip(g);
	}

	/*
	 Tile w x h rectangle with given Image.
	 */

	public static void tileImage(Graphics g, Image img, int x0, int y0, int w, int h)
	{
		int sx = img.getWidth();
		int sy = img.getHeight();

		// The last row and column can run past w and h. Nothing clips here.
		for (int y = y0; y < y0 + h; y += sy)
		{
			for (int x = x0; x < x0 + w; x += sx)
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
		// Half the cell width of 16 per cell; for example w = 4 and h = 2 give wx 32 and dy 16.
		int wx = w * 16 / 2;
		int dy = h * 16 / 2;
		int height = 48;
		g.setColor(0);
		// Clears the whole screen, so this must be drawn before anything else on it.
		g.fillRect(0, 0, 130, 130);

		if (frameImages[0] != null)
		{
			tileImage(g, frameImages[0], x1 - wx, y1 + 6 + height + 2, wx + dy, (wx + dy) / 2);
		}
		else
		{
			fillBar(g, colorPalette[0], x1, y1, wx, dy);
		}

		drawStripes(g, 0x0, dy, x1 - wx - 6, y1 + 6 + height + (wx / 2), 6 + dy, true, false);
		drawStripes(g, 0x0, wx, x1 + dy + 6 - 2, y1 + 6 + height + (dy / 2), 6 + wx, false, false);
		drawStripes(g, colorPalette[4], 6, x1, y1, dy + 6, true, false);
		drawStripes(g, colorPalette[4], 6, x1 - 2, y1, wx + 6, false, false);

		// Walls are drawn after the floor and shadows, and the edge highlights after the walls, so
		// each layer covers the one before.
		if (frameImages[2] != null)
		{
			drawTiledStrip(g, frameImages[2], height, x1, y1 + 6, dy, true, false);
		}
		else
		{
			drawSideTab(g, colorPalette[2], x1, y1, dy, true);
		}

		if (frameImages[1] != null)
		{
			drawTiledStrip(g, frameImages[1], height, x1 - 2, y1 + 6, wx, false, false);
		}
		else
		{
			drawSideTab(g, colorPalette[1], x1, y1, wx, false);
		}

		drawStripes(g, 0x808080, 2, x1, y1 + 6 + height, dy, true, false);
		drawStripes(g, 0x404040, 2, x1 - 2, y1 + 6 + height, wx, false, false);
		drawStripes(g, 0x808080, 6, x1 - wx - 6, y1 + 6 + height + (wx / 2), 6 + dy, true, false);
		drawStripes(g, 0x404040, 6, x1 + dy + 6 - 2, y1 + 6 + height + (dy / 2), 6 + wx, false, false);
		drawStripes(g, colorPalette[4], 50, x1 - wx - 6, y1 + 4 + (wx / 2), 6, true, false);
		drawStripes(g, colorPalette[4], 50, x1 + dy, y1 + 6 + (dy / 2), 6, true, true);
	}

	/*
	 Plain colored area under the box, used when no image is loaded
	 */

	private static void fillBar(Graphics g, int color, int x, int y, int wx, int dy)
	{
		g.setColor(color);
		// The 56 matches 6 + 48 + 2, the floor offset used in drawShadowBox.
		g.fillRect(x - wx, y + 56, wx + dy, (wx + dy) / 2);
	}

	/*
	 Draw left or right side of the box, z long, as plain stripes starting from x1 y1
	 */

	private static void drawSideTab(Graphics g, int color, int x1, int y1, int z, boolean wx)
	{
		drawStripes(g, color, 48, x1 - 2, y1 + 6, z, wx/*Depth direction*/, false);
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

	public static long clockMillisAt(int dayOffset, int timeVal, int targetVal)
	{
		// Offsets from the current hour and minute, so the result is dayOffset days ahead at
		// timeVal:targetVal. Example: at 11:59, (1, 8, 30) gives tomorrow at 08:30, keeping the
		// clock's seconds.
		return gameTimeAt(dayOffset, 0, 0) + toMillis(0, timeVal - getCalendarField(0, Calendar.HOUR_OF_DAY), targetVal - getCalendarField(0, Calendar.MINUTE));
	}

	public static int minutesOfDay()
	{
		// For example, 11:59 gives 719.
		return getCalendarField(0, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0, Calendar.MINUTE);
	}

	private static String padNumber(int n, int maxlen)
	{
		// Keeps the last maxlen characters. For example, (7, 2) gives "07" and (123, 2) gives
		// "23". This shared buffer is overwritten on every call.
		textBuffer.setLength(0);
		textBuffer.append("000000000000");
		textBuffer.append(n);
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
		iconSet.draw(graphics, 16, left + 6, top + 12, 0);
		if (text != null)
		{
			textRenderer.draw(graphics, text, left + 25, top + 11, 0, 0);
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
			width = textFont.measureWidth(text) + 9;
		}
		// A left of -1 centres the button on the 130-px screen, and a width of 0 sizes it to the
		// text.
		if (left == -1)
		{
			left = (130 - width) / 2;
		}
		graphics.setColor(pressed ? 16359170 : 10074060);
		graphics.fillRect(left, top, width, 11);
		textRenderer.draw(graphics, text, left + (width >> 1), top + 9, 0, 1);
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
		textFont.draw(graphics, text, left + 8 + 5, top + 8, 0, 0);
	}

	private void drawProgressLabel(String text, int value, int left, int top, int width)
	{
		graphics.setColor(10074060);
		graphics.fillRect(left, top, width, 11);
		textFont.draw(graphics, text, left + 1, top + 9, 0, 0);
		// A negative value hides the caret. Otherwise it sits at the pixel offset of character
		// value.
		if (value >= 0)
		{
			int markerX = left + textFont.offsetOf(text, 0, value);
			graphics.setColor(16359170);
			graphics.drawLine(markerX, top + 11 - 2, markerX, top + 1);
		}
	}

	private void drawScrollHandle(boolean rtl, int center, int top, int width)
	{
		top += 4;
		graphics.setColor(rtl ? 16359170 : 10074060);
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
			width = textFont.measureWidth(text) + 30;
		}
		fillRoundedRect(65 - (width >> 1), top, width, height, 18568, 6724044);
		textRenderer.draw(graphics, text, 65, top + height / 2 + 8 - Widget.lineCount(text) * 10 / 2, 10, 1);
	}

	public void drawPercentBar(int curr, int max, String text, int x, int y)
	{
		// max must be non-zero. Each of the 20 cells stands for 5%. Any non-zero progress lights
		// at least one cell, for example 50 of 200 gives 25% and 6 cells. 100% gives 21, which
		// fills all 20.
		int i = curr * 100 / max;
		// Rectangles with filled %
		int h = 1 + i / 5;
		if (h == 1 && curr == 0)
		{
			h = 0;
		}
		for (int j = 0; j < 20; j++)
		{
			if (h != 0)
			{
				graphics.fillRect(x + 5 * j, y, 4, 4);
				h--;
				continue;
			}
			graphics.drawRect(x + 5 * j, y, 3, 3);
		}
		if (text != null)
		{
			textRenderer.draw(graphics, (new StringBuffer()).append(text).append(" : ").append(i).append("%").toString(), 65, y + 12, 12, 1);
		}
	}

	public void setItemLabels(Widget hintRef, int left, int right)
	{
		// Remembers the indices even when -1, which skips drawing that side.
		lastItemA = left;
		lastItemB = right;
		if (left != -1)
		{
			hintRef.draw(graphics, hints3[left], 10, 129, 0, 20);
		}
		if (right != -1)
		{
			hintRef.draw(graphics, hints3[right], 122, 129, 0, 24);
		}
	}

	public void fillRoundedRect(int x, int y, int w, int h, int from, int to) // only the last argument is used, as the fill colour
	{
		graphics.setColor(to);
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

}
