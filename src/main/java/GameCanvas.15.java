import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Game canvas: event and command queues, saving and loading game state and options to
// record stores, stream helpers for arrays, and a resource cache with a small text formatter.
public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean		 confirmed			 = false;
	private static boolean primaryOption;
	private static boolean secondaryOption;
	public byte[][] byteTables;
	private Player player = null;
	public static int selectedIndex;
	private static long lastTick;
	public static final boolean[] defaultFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
			true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, true, false, false, true, true};
	public static String[] textTable;
	public static String[] labels = new String[9];
	public static int[][][] layouts2;
	public static int[][][] colorTable;
	public static byte[][] colorSets;
	public static String[] dayNamesLong;
	public static byte[][] extraTables;
	public static String[] menuTexts;
	private static byte[] levelIndex;
	private static String[] descriptions;
	private static byte[] workBytes;
	private static byte[] tempBytes;
	private static Entity activeEntity;
	private static String[] textLines;
	private static Image cachedImage;
	private static boolean busy = false;
	public static byte[] stateBytes;
	public static short[] shortTable;
	public static byte currentIndex;
	public static byte playerLevel;
	private static String titleText;
	private static byte[] headerFlags = new byte[8];
	private static String messageText;
	private static Entity focusEntity;
	public static boolean hasSave;
	public static boolean cheatMode;
	public static int actionPoints;
	private static byte[][] board = new byte[9][38];
	private static String nameText;
	public static byte[][] tileTables;
	public static Entity[] entities;
	public static int currentLevel;
	private static int[] paletteColors = {12697256, 14740188, 13938572, 13749922, 13749922};
	public static Calendar calendar = Calendar.getInstance();
	public static Date gameDate = calendar.getTime();
	public static long clock;
	private static short[][] itemLists = new short[80][];
	private static long[] queuedTimes = new long[80];
	private static int dropTimer;
	private static byte[] eventFlags = new byte[42];
	private static short[] levelCounts = new short[5];
	private static short[] maxValues = new short[5];
	private static short gold;
	private static byte multiplier = 1;
	private static byte difficulty = 2;
	private static byte[] abilities = new byte[4];
	private static byte[] counters = new byte[9];
	private static byte[] loyalty = new byte[9];
	private static byte[] doneFlags = new byte[9];
	public static short[] entityX = new short[40];
	public static short[] entityY = new short[40];
	public static short[][] entityData = new short[40][];
	public static int pendingCount2 = 0;
	public static byte currentSlot;
	public static byte hour;
	public static byte attempts;
	private static boolean autoSave;
	private static boolean changed;
	public static short[][] cmdData = new short[30][];
	public static short[][] cmdInfo = new short[30][4];
	public static long[] cmdTimes = new long[30];
	public static int cmdCount;
	
	public static void removeEventsFor(int eventIdx)
	{
		// Walks backwards so that the shift after a removal does not skip the next entry. The -1
		// test keeps entries with no event from matching when eventIdx is -1.
		for (int i = cmdCount - 1; i >= 0; i--)
		{
			if (cmdInfo[i][3] != -1 && cmdInfo[i][3] == eventIdx)
			{
				removeEventAt(i);
			}
		}
	}
	
	// Remove entry i from the command queue, shifting remaining entries down
	public static void removeEventAt(int i)
	{
		for (int j = i + 1; j < cmdCount; j++)
		{
			cmdData[j - 1] = cmdData[j];
			cmdInfo[j - 1] = cmdInfo[j];
			cmdTimes[j - 1] = cmdTimes[j];
		}
		// Gives the freed last slot a new array, since the shift left that row shared with the
		// slot before it.
		cmdInfo[cmdCount - 1] = new short[4];
		cmdCount--;
	}
	
	/**
	 * Returns the queue index of the idx-th entry with an event, counting from the end. With
	 * events at 0, 2 and 5 in a queue of 6, idx 0 gives 5 and idx 2 gives 0. Past the last one it
	 * returns the number of such entries, here 3, which is not an index.
	 */
	public static int activeEventIndex(int idx)
	{
		int cnt = 0;
		for (int i = cmdCount - 1; i >= 0; i--)
		{
			if (cmdInfo[i][3] != -1)
			{
				if (cnt == idx)
					return i;
				cnt++;
			}
		}
		return cnt;
	}
	
	public static int countIdle()
	{
		int count = 0;
		for (int i = 0; i < cmdCount; i++)
		{
			if (cmdInfo[i][0] == 0)
				count++;
		}
		return count;
	}
	
	public static int countActive()
	{
		int cnt = 0;
		for (int i = 0; i < cmdCount; i++)
			if (cmdInfo[i][3] != -1)
				cnt++;
		return cnt;
	}
	
	public static void markReady(int i)
	{
		// Flag values 1 and 2 both set state 2; any other value leaves the entry unchanged.
		// cmdInfo[i][3] must be a valid index into eventFlags, 0 to 41.
		switch (eventFlags[cmdInfo[i][3]])
		{
			case 1:
				cmdInfo[i][0] = 2;
				break;
			
			case 2:
				cmdInfo[i][0] = 2;
				break;
		}
	}
	
	public static String formatText(String s, int field, short[] args, int argp)
	{
		StringBuffer buf = new StringBuffer();
		int p = 0;
		int p2 = 0;
		boolean inTag = false;
		int term = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// A tag holds two alternatives split by a colon. "[A:B]" gives "A" when the current
			// widget has flag 16 and "B" otherwise; with no colon the whole content is kept. Angle
			// tags keep the first alternative only when both the current widget and widget field
			// have flag 16.
			if (ch == '[')
			{
				buf.append(s.substring(p, i));
				// skip up to colon
				p2 = s.indexOf(':', i);
				if (p2 == -1)
				{
					p2 = i;
				}
				if (Actor.widgets[Actor.currentWidget].hasFlag(16))
					i = i;
				else
					i = p2;
				p = i + 1;
				inTag = true;
				term = ']';
			}
			
			else
				if (ch == '<')
				{
					buf.append(s.substring(p, i));
					if (Actor.widgets[Actor.currentWidget].hasFlag(16) && Actor.widgets[field].hasFlag(16))
						i = i;
					else
						i = s.indexOf(':', i);
					p = i + 1;
					inTag = true;
					term = '>';
				}
				else
					if ((ch == ':' && inTag) || ch == term)
					{
						buf.append(s.substring(p, i));
						i = s.indexOf(term, i);
						p = i + 1;
						inTag = false;
					}
					
					else if (ch == '%')
					{
						buf.append(s.substring(p, i));
						char ch2 = s.charAt(++i);
						switch (ch2)
						{
							case '-':
								buf.append("------------");
								break;
							
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
								buf.append(labels[ch2 - '0']); // name1-8s
								break;
							
							case 'c':
								buf.append(labels[field]);
								break;
							
							case 'd':
								try
								{
									buf.append(args[argp++]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'f':
							case 'g':
							case 'h':
							case 'i':
							case 'j':
								// 'f' is 102, so %f to %j read textTable[2] to textTable[6].
								buf.append(textTable[ch2 - 100]);
								break;
							
							case 'z':
								buf.append(formatText(getStringResource((args[argp++] == 1) ? 3932377 : 3932378), 0, null, 0));
								break;
							
							case 'G':
								buf.append("''");
								break;
							
							case 'L':
								int str;
								switch (args[argp++])
								{
									case 1:
									case 6:
										str = 3932381;
										break;
									
									case 2:
									case 5:
										str = 3932382;
										break;
									
									case 3:
									case 7:
										str = 3932383;
										break;
									
									default:
										str = 3932384;
								}
								try
								{
									buf.append(formatText(getStringResource(str), 0, null, 0));
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'D':
								try
								{
									buf.append(dayNamesLong[args[argp++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'Q':
								buf.append(getString(3342347));
								break;
							
							case 'l':
								try
								{
									buf.append(textTable[args[argp++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'b':
								buf.append(descriptions[levelIndex[field]]);
								break;
							
							case 's':
								try
								{
									buf.append(descriptions[args[argp++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'm':
								buf.append(Actor.mapName);
								break;
							
							case 't':
								try
								{
									// Four 16-bit args, most significant first, form one long time
									// value. Each is masked so that sign extension does not spill
									// into the higher bits.
									buf.append(formatLongDate(((long) args[argp++] & 0xffff) << 48 | ((long) args[argp++] & 0xffff) << 32 | ((long) args[argp++] & 0xffff) << 16 | ((long) args[argp++] & 0xffff)));
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'n':
								try
								{
									buf.append(labels[args[argp++]]);
								}
								catch (Exception ex)
								{
									buf.append("???");
								}
								break;
							
							case 'o':
							case 'p':
							case 'q':
							case 'r':
								// 'o' - 'l' + 3 = 6, so %o to %r read descriptions[6] to
								// descriptions[9].
								buf.append(descriptions[ch2 - 'l' + 3]);
								break;
						}
						p = i + 1;
					}
		}
		buf.append(s.substring(p, s.length()));
		return buf.toString();
	}
	
	public static final RecordStore openStore(String name, boolean creat)
	{
		RecordStore rs;
		try
		{
			rs = RecordStore.openRecordStore(name, creat);
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore exception " + ex);
			return null;
		}
		return rs;
	}
	
	public static final void closeStore(RecordStore rs)
	{
		try
		{
			rs.closeRecordStore();
		}
		
		catch (Exception ex)
		{
			System.out.println("close recordstore exception" + ex);
		}
	}
	
	/**
	 * Reads only the clock and the flag after it from slot 1. Returns null if that save cannot be
	 * read.
	 */
	public static long[] loadSaveInfo()
	{
		try
		{
			RecordStore rs = openStore("NYNights1", false);
			byte[] buffer = rs.getRecord(1);
			DataInputStream inp = new DataInputStream(new ByteArrayInputStream(buffer));
			long[] info = new long[2];
			info[0] = inp.readLong();
			info[1] = ((inp.readBoolean()) ? 1 : 0);
			closeStore(rs);
			return info;
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore 1 exception" + ex);
		}
		return null;
	}
	
	public static void loadGame(int slot) throws Exception
	{
		confirmed = false;
		// openStore returns null when the store is missing, so getRecord then throws
		// NullPointerException.
		RecordStore rs = openStore("NYNights" + slot, false);
		byte[] buffer = rs.getRecord(1);
		DataInputStream inp = new DataInputStream(new ByteArrayInputStream(buffer));
		
		clock = inp.readLong();
		gameDate.setTime(clock);
		calendar.setTime(gameDate);
		
		changed = inp.readBoolean();
		
		actionPoints = inp.readInt();
		multiplier = inp.readByte();
		difficulty = inp.readByte();
		currentIndex = inp.readByte();
		playerLevel = inp.readByte();
		currentSlot = inp.readByte();
		hour = inp.readByte();
		attempts = inp.readByte();
		cheatMode = inp.readBoolean();
		hasSave = inp.readBoolean();
		autoSave = inp.readBoolean();
		inp.read(headerFlags);
		
		for (int i = 0; i < labels.length; i++)
			labels[i] = inp.readUTF();
		
		Actor.slots = new byte[3];
		inp.read(Actor.slots);
		Actor.values = new int[3];
		Actor.hues = new int[4];
		Actor.tags = new byte[3];
		inp.read(Actor.tags);
		
		Actor.colorIndex = inp.readInt();
		Actor.colorSet = colorSets[Actor.colorIndex];
		
		Actor.mapIndex = inp.readInt();
		Actor.mapName = inp.readUTF();
		// These values are not saved but rebuilt from the map index and slots, so layouts2,
		// colorTable and colorSets must be loaded before loadGame.
		Actor.values = new int[] {
			layouts2[Actor.mapIndex][0][Actor.slots[0]], layouts2[Actor.mapIndex][1][Actor.slots[1]], layouts2[Actor.mapIndex][2][Actor.slots[2]]};
		Actor.hues = new int[] {
			colorTable[Actor.mapIndex][0][Actor.slots[0]], colorTable[Actor.mapIndex][1][Actor.slots[1]],
			colorTable[Actor.mapIndex][2][Actor.slots[2]], 0x407550};
		Actor.startTime = inp.readLong();
		Actor.endTime = inp.readLong();
		
		readShorts(inp, levelCounts);
		readShorts(inp, maxValues);
		
		gold = inp.readShort();
		inp.read(abilities);
		inp.read(counters);
		inp.read(loyalty);
		inp.read(doneFlags);
		
		// Fills stateBytes in place, so it must already have the length it had when saved.
		inp.read(stateBytes);
		for (int i = 0; i < board.length; i++)
			inp.read(board[i]);
		
		dropTimer = inp.readInt();
		
		readLongs(inp, queuedTimes);
		for (int i = 0; i < itemLists.length; i++)
			itemLists[i] = readNullableShorts(inp);
		
		inp.read(eventFlags);
		for (int i = 0; i < cmdData.length; i++)
			cmdData[i] = readNullableShorts(inp);
		for (int i = 0; i < cmdInfo.length; i++)
			readShorts(inp, cmdInfo[i]);
		readLongs(inp, cmdTimes);
		cmdCount = inp.readInt();
		
		readShorts(inp, entityX);
		readShorts(inp, entityY);
		for (int i = 0; i < entityData.length; i++)
			entityData[i] = readNullableShorts(inp);
		
		pendingCount2 = inp.readInt();
		closeStore(rs);
	}
	
	public static void saveGame(int slot) throws Exception
	{
		boolean unsaved;
		// delete until the store no longer exists
		do
		{
			unsaved = false;
			try
			{
				RecordStore.deleteRecordStore("NYNights" + slot);
				unsaved = true;
			}
			
			catch (Exception ex)
			{} // it may not exist already
		}
		
		while (unsaved);
		
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(5000);
		final DataOutputStream ds = new DataOutputStream(bout);
		
		RecordStore rs = null;
		
		// Field order and every array length must match loadGame exactly, because the format
		// carries no tags or version. loadSaveInfo relies on the clock and a boolean being the
		// first two fields.
		ds.writeLong(clock);
		ds.writeBoolean(changed);
		ds.writeInt(currentLevel);
		
		ds.writeByte(multiplier);
		ds.writeByte(difficulty);
		ds.writeByte(currentIndex);
		ds.writeByte(playerLevel);
		ds.writeByte(currentSlot);
		ds.writeByte(hour);
		ds.writeByte(attempts);
		ds.writeBoolean(cheatMode);
		ds.writeBoolean(hasSave);
		
		ds.writeBoolean(autoSave);
		ds.write(headerFlags);
		
		for (int i = 0; i < labels.length; i++)
			ds.writeUTF(labels[i]);
		ds.write(Actor.slots);
		ds.write(Actor.tags);
		ds.writeInt(Actor.colorIndex);
		ds.writeInt(Actor.mapIndex);
		ds.writeUTF(Actor.mapName);
		ds.writeLong(Actor.startTime);
		ds.writeLong(Actor.endTime);
		
		writeShorts(ds, levelCounts);
		writeShorts(ds, maxValues);
		
		ds.writeShort(gold);
		ds.write(abilities);
		ds.write(counters);
		ds.write(loyalty);
		ds.write(doneFlags);
		
		ds.write(stateBytes);
		for (int i = 0; i < board.length; i++)
			ds.write(board[i]);
		
		ds.writeInt(dropTimer);
		
		writeLongs(ds, queuedTimes);
		for (int i = 0; i < itemLists.length; i++)
			writeNullableShorts(ds, itemLists[i]);
		
		ds.write(eventFlags);
		for (int i = 0; i < cmdData.length; i++)
			writeNullableShorts(ds, cmdData[i]);
		for (int i = 0; i < cmdInfo.length; i++)
			writeShorts(ds, cmdInfo[i]);
		writeLongs(ds, cmdTimes);
		ds.writeInt(cmdCount);
		
		writeShorts(ds, entityX);
		writeShorts(ds, entityY);
		for (int i = 0; i < entityData.length; i++)
			writeNullableShorts(ds, entityData[i]);
		
		ds.writeInt(pendingCount2);
		
		ds.flush();
		ds.close();
		
		byte[] data = bout.toByteArray();
		bout.close();
		
		try
		{
			rs = openStore("NYNights" + slot, true);
			rs.addRecord(data, 0, data.length);
		}
		
		catch (Exception ex)
		{
			System.out.println("ex=" + ex);
		}
		
		finally
		{
			closeStore(rs);
			rs = null;
			data = null;
			System.gc();
		}
	}
	
	public static void loadOptions()
	{
		try
		{
			RecordStore rs = openStore("NYNightsOptions", false);
			byte[] buffer = rs.getRecord(1);
			DataInputStream inp = new DataInputStream(new ByteArrayInputStream(buffer));
			primaryOption = inp.readBoolean();
			secondaryOption = inp.readBoolean();
			closeStore(rs);
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore 3 exception" + ex);
		}
	}
	
	public static void saveOptions()
	{
		try
		{
			// Deleting first leaves a fresh store, where the first added record gets ID 1, the one
			// loadOptions reads.
			RecordStore.deleteRecordStore("NYNightsOptions");
		}
		
		catch (Exception ex)
		{}
		
		try
		{
			RecordStore rs = openStore("NYNightsOptions", true);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bout);
			ds.writeBoolean(primaryOption);
			ds.writeBoolean(secondaryOption);
			ds.flush();
			ds.close();
			byte[] data = bout.toByteArray();
			rs.addRecord(data, 0, data.length);
			closeStore(rs);
			System.gc();
		}
		
		catch (Exception ex)
		{
			System.out.println("recordstore 4 exception" + ex);
		}
	}
	
	public static void writeShorts(DataOutputStream ds, short[] p) throws Exception
	{
		for (int i = 0; i < p.length; i++)
			ds.writeShort(p[i]);
	}
	
	public static void readShorts(DataInputStream ds, short[] p) throws Exception
	{
		for (int i = 0; i < p.length; i++)
			p[i] = ds.readShort();
	}
	
	public static void writeLongs(DataOutputStream ds, long[] p) throws Exception
	{
		for (int i = 0; i < p.length; i++)
			ds.writeLong(p[i]);
	}
	
	public static void readLongs(DataInputStream ds, long[] p) throws Exception
	{
		for (int i = 0; i < p.length; i++)
			p[i] = ds.readLong();
	}
	
	// a null array is written as length -1
	public static void writeNullableShorts(DataOutputStream ds, short[] p) throws Exception
	{
		if (p == null)
			ds.writeInt(-1);
		else
		{
			ds.writeInt(p.length);
			writeShorts(ds, p);
		}
	}
	
	public static short[] readNullableShorts(DataInputStream ds) throws Exception
	{
		int length = ds.readInt();
		// -1 stands for null; a length of 0 gives an empty array.
		if (length == -1)
			return null;
		short[] p = new short[length];
		readShorts(ds, p);
		return p;
	}
	
	public static int  loadState;
	private static Object[] resourceCache;
	private static byte[]   resourceFlags;
	private static int[]	resourceCounts;
	
	private static Object getObject(int ref)
	{
		return resourceCache[ref];
	}
	
	public static byte[] getBytes(int ref) 
	{
		return (byte[]) resourceCache[ref];
	}
	
	// high 16 bits select the resource, low 16 bits the string within it
	public static String getString(int ref)
	{
		// For example 0x00020007 is string 7 of resource 2. The bytes are decoded with the
		// platform's default encoding.
		return new String(((byte[][]) resourceCache[ref >>> 16])[ref & 0xffff]);
	}
	
	private static int slotOf(int ref)
	{
		int n = -1;
		// Maps a global resource index to its group by subtracting group sizes in turn. With sizes
		// 51, 11 and 19, index 55 gives 55 - 51 = 4, then 4 - 11 < 0, so group 1.
		do
			ref -= resourceCounts[++n];
		while (ref >= 0);
		return n;
	}
	
	private static int readVarInt(DataInputStream in)
	{
		int n = 0;
		try
		{
			int b;
			// Reads a big-endian variable-length integer, 7 bits per byte; a set high bit, seen as
			// a negative byte, means another byte follows. Bytes 0x81 0x05 give 1 << 7 | 5 = 133.
			// A failed read returns the bits gathered so far.
			do
				n = n << 7 | ((b = in.readByte()) & 0x7f);
			while (b < 0);
		}
		
		catch (Exception ex)
		{}
		
		return n;
	}
	
	public static void init()
	{
		// loadState is 1 when idle. markResource moves it to 2 once something is requested, and
		// loadResources uses 3 while dropping and 4 while loading.
		loadState = 1;
		resourceCache = new Object[81];
		resourceFlags = new byte[81];
		// Entries 0 to 2 hold the size of each group, 3 to 5 the entries waiting to load per
		// group, and 6 to 8 those waiting to be dropped. The three sizes sum to 81, the cache
		// length.
		resourceCounts = new int[9];
		resourceCounts[0] = 51;
		resourceCounts[1] = 11;
		resourceCounts[2] = 19;
	}
	
	public static void markResource(int ref)
	{
		// Flag bit 1 means wanted and bit 2 means loaded. A wanted entry that is not loaded adds
		// to its group's load count; one that is still loaded is taken off its group's drop count.
		if ((resourceFlags[ref] & 1) == 0)
		{
			resourceFlags[ref] |= 1;
			final int slot = slotOf(ref);
			if ((resourceFlags[ref] & 2) == 0)
				resourceCounts[slot + 3]++;
			
			else
				resourceCounts[slot + 6]--;
				
			if (loadState == 1)
				loadState = 2;
		}
	}
	
	public static void reserve(int ref)
	{
	}
	
	public static final void loadResources()
	{
		loadState = 3;
		// First pass frees loaded entries that are no longer wanted (bits 1 and 2 read as 2). j
		// counts the group's unscanned entries, so n += j moves n to the first index of the next
		// group.
		for (int i = 0, n = 0; i < 3; i++)
		{
			int j = resourceCounts[i];
			for (; resourceCounts[i + 6] > 0; j--, n++)
			{
				if ((resourceFlags[n] & 3) == 2)
				{
					resourceCache[n] = null;
					resourceFlags[n] &= ~2;
					resourceCounts[i + 6]--;
				}
			}
			n += j;
		}
		
		loadState = 4;
		for (int i = 0, n = 0; i < 3; i++)
		{
			int j = resourceCounts[i];
			if (resourceCounts[i + 3] > 0)
			{
				try
				{
					// Each group is read from a resource named by its digit. Entries lie in index
					// order, each preceded by its size as a variable-length integer. Reading stops
					// once the group has nothing left to load, so later entries are never reached.
					DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/" + i));
					int size;
					while (resourceCounts[i + 3] > 0)
					{
						size = readVarInt(in);
						
						if ((resourceFlags[n] & 3) == 1)
						{
							// Type 3 is a table of byte strings, each with its own variable-length
							// size; any other type is a raw block of size - 1 bytes.
							switch (in.readUnsignedByte())
							{
								case 3:
									final byte[][] b3 = new byte[readVarInt(in)][];
									for (int j2 = 0; j2 < b3.length; j2++)
									{
										final byte[] sb = new byte[readVarInt(in)];
										// read may return fewer bytes than asked, so it is
										// repeated; at end of stream the rest stays zero.
										for (int length = sb.length, k = 0, t; k < length; k += t)
										{
											t = in.read(sb, k, length - k);
											if (t == -1)
												break;
										}
										b3[j2] = sb;
									}
									resourceCache[n] = b3;
									break;
								
								default:
									// size includes the type byte
									final byte[] b2 = new byte[size - 1];
									for (int length = b2.length, k = 0, t; k < length; k += t)
									{
										t = in.read(b2, k, length - k);
										if (t == -1)
											break;
									}
									resourceCache[n] = b2;
									break;
							}
							// Marks the entry loaded, which markResource and the drop pass both
							// test.
							resourceFlags[n] |= 6;
							resourceCounts[i + 3]--;
							Thread.yield();
						}
						
						else
							for (int skipped = 0, t; skipped < size; )
							{
								// skip may also pass fewer bytes than asked, so it is repeated
								// until the whole entry is passed.
								t = (int) in.skip(size - skipped);
								if (t < 0)
									continue;
								skipped += t;
							}
						n++;
						j--;
					}
					in.close();
				}
				
				catch (Exception ex)
				{}
			}
			
			n += j;
		}
		System.gc();
		loadState = 1;
	}
}
