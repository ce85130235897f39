/*
 * Keeps unit records and their running modifiers in static tables shared by the whole game.
 * Template rows in records are found by matching the id and pos fields. applyModifier and
 * appendStat build stats, a single working copy of one template that grows by one packed entry for
 * each new flag kind. copyToCache and loadSlots fill the five unitTable rows. The activate and
 * remove methods keep active as a packed list of activeCount entries, each a record copy shifted
 * one place right behind a remaining counter. The class also draws an item icon with its bar and
 * gauge, and packs and unpacks bytes within shorts.
 */
import com.app.platform.ui.Painter;
import com.app.platform.ui.Image;

/**
 * Static store: records holds the template rows, stats a working copy that is modified, unitTable the
 * copied slot rows, and active the running effects.
 */
public final class GameData
{
	/**
	 * Each row holds its id at idIndex and its variant number at posIndex; every lookup in this
	 * class matches on both, and tickRecord appends new variants.
	 */
	public static short[][] records = null;
	/**
	 * Stays null until applyModifier or appendStat first copies a matched template into it; after
	 * that every modifier adds to this one copy, and reload does not reset it.
	 */
	public static short[] stats = null;

	public static Image tileImage = ResourceLoader.loadImage("/h/00");
	public static int tileSize = 20;
	public static int blockSize = 24;

	/**
	 * Field positions within a record row. Rows in active store the same fields one place later,
	 * which is why lookups there add 1 to these indices.
	 */
	public static byte idIndex = 0;
	public static byte posIndex = 1;
	public static byte spriteIndex = 2;
	public static byte iconIndex = 3;
	public static byte priceField = 4;
	public static byte healthIndex = 5;
	public static byte attackIndex = 6;
	public static byte defenseIndex = 7;
	public static byte maxHpIndex = 8;
	public static byte curHpIndex = 9;
	public static byte speedIndex = 10;
	public static byte levelIndex = 11;
	public static byte slot1Index = 12;
	public static byte maxHealthIndex = 13;
	public static byte gaugeMaxIndex = 14;
	public static byte evadeIndex = 15;
	public static byte critIndex = 16;
	public static byte costIndex = 17;
	/**
	 * Number of packed flag entries that follow the fixed fields; the entries start at countIndex
	 * + 1, so a row with two entries keeps them at 19 and 20.
	 */
	public static byte countIndex = 18;
	public static byte lastIndex = 19;
	public static byte statCount = 19;
	public static byte slotCount = 5;

	
	
	
	
	/**
	 * One row per cache slot; reload and clearCache fill the rows with -1, and copyToCache
	 * replaces a row with a full record copy, so row lengths can change.
	 */
	public static short[][] unitTable = new short[slotCount][statCount]; 
	/**
	 * Upper bound on the slot numbers that clearSlot and copyToCache accept.
	 */
	public static short cacheSize = 5;
	public static byte[] codeLabels = new byte[] {85, 8, 9, 89, 90, 10, 11};
	/**
	 * Seven record field indices, the same count as codeLabels.
	 */
	public static byte[] codes = new byte[] {slot1Index, maxHealthIndex, gaugeMaxIndex, levelIndex, defenseIndex, critIndex, evadeIndex}; 
	public static int maxActive = 40;
	/**
	 * Holds at most maxActive entries; only the first activeCount are live, and a slot freed by
	 * removal is filled with -1.
	 */
	public static short[][] active = new short[maxActive][5];
	public static int activeCount = 0;
	public static short[][] pending = null;

	private static byte borderWidth = 2;
	/**
	 * Maps statIndex 0 to 5 onto the record field that applyModifier changes.
	 */
	private static short[] slotMap =
		{ maxHealthIndex, gaugeMaxIndex, speedIndex,
				healthIndex, critIndex, evadeIndex };
	public static short emptyMarker = -1;
	
	/**
	 * Example: highByte(0x1234) is 0x12 and lowByte(0x1234) is 0x34; combineBytes(0x12, 0x34)
	 * joins them back into 0x1234, keeping only the low eight bits of each part.
	 */
	public static short highByte(short num)
	{return (short)((num & 0xFF00) >> 8);}

	public static short combineBytes(short high, short low)
	{return (short)(((high << 8) & 0xFF00) | (low & 0xFF));}
	
	/**
	 * clearCache must run after the new unitTable is assigned, so that the fresh rows are the ones
	 * marked -1.
	 */
	public static void reload()
	{unitTable = new short[slotCount][statCount]; cacheSize = 5; clearCache(); activeCount = 0; active = new short[maxActive][5];}

	public static short lowByte(short num)
	{return (short)(num & 0xFF);}

	private static void clearCache()
	{
		for(int iter = 0; iter < unitTable.length; iter++)
			for(int iter2 = 0; iter2 < unitTable[iter].length; iter2++)
				unitTable[iter][iter2] = -1;
	}
	

	
	/**
	 * Adds amount to the counter of the first live entry with the same id and pos whose level
	 * field equals payload; a payload of -1 matches any level. Returns false when nothing matched,
	 * so the caller appends a new entry instead.
	 */
	private static boolean bumpActive(int actionCode, int position, int amount, int payload)
	{
		boolean result = false;
		for(int counter = 0; counter < activeCount; counter++)
			if(active[counter][idIndex + 1] == actionCode &&
			   active[counter][posIndex + 1] == position &&
			   (active[counter][levelIndex + 1] == payload || payload == -1))
			{
				active[counter][0] += (short)amount;
				result = true;
				break;
			}
		return result;
	}

	public static byte toByte(int num)
	{return (byte)(num & 0xFF);}

	private static short flagBit100(short num)
	{return (short)(num | 0x0100);}

	private static short flagBit200(short num)
	{return (short)(num | 0x0200);}

	private static short flagBit400(short num)
	{return (short)(num | 0x0400);}

	private static short flagBit800(short num)
	{return (short)(num | 0x0800);}

	private static short flagBit1000(short num)
	{return (short)(num | 0x1000);}

	private static short flagBit2000(short num)
	{return (short)(num | 0x2000);}
	
	/**
	 * Keeps the high byte in place, e.g. 0x0205 gives 0x0200; this is how applyModifier compares a
	 * packed entry with a flag kind.
	 */
	public static short toShortHigh(int num)
	{return (short)(num & 0xFF00);}

	/**
	 * Only the first entry matching id, pos and level is changed. If its counter is at most
	 * amount, the last live entry is copied into its place and the old last slot is set to -1, so
	 * the list stays packed but its order changes. Otherwise amount is subtracted, e.g. counter 5
	 * and amount 2 leave 3.
	 */
	public static void removeActive(int actionCode, int position, int amount, int payload)
	{
		for(int counter = 0; counter < activeCount; counter++)
			if(active[counter][idIndex + 1] == actionCode &&
				active[counter][posIndex + 1] == position && active[counter][levelIndex + 1] == payload)
			if(active[counter][0] <= amount)
			{
				short tempRec[] = new short[active[activeCount - 1].length];
				System.arraycopy(active[activeCount - 1], 0, tempRec, 0, tempRec.length);
				active[counter] = new short[tempRec.length];
				System.arraycopy(tempRec, 0, active[counter], 0, tempRec.length);
				for(int sIndex = 0; sIndex < active[activeCount - 1].length; sIndex++)
					active[activeCount - 1][sIndex] = -1;
				activeCount--;
				break;
			}
			else
			{
				active[counter][0] -= amount;
				break;
			}
	}

	/**
	 * Finds the template by type and payload and falls back to row 0 when none matches; stats is
	 * copied from it on first use.
	 */
	public static void applyModifier(int type, int payload, short statIndex, short slot)
	{
		int index = 0;
		for(int counter = 0; counter < records.length; counter++)
		{
			if(records[counter][idIndex] == type && records[counter][posIndex] == payload)
			{	
				index = counter;
				break;
			}
		}
		switch(statIndex)
		{
		// Percentage change: with a field of 200 and slot 15, tmp is 200 * 15 / 100 = 30 and the
		// field becomes 230. The integer division truncates, so a small field can gain nothing.
		case 0:
		case 1:
		case 2:
		case 3:
			if(stats == null)
			{
				stats = new short[records[index].length];
				System.arraycopy(records[index], 0, stats, 0, records[index].length);
			}
			int tmp = stats[slotMap[statIndex]] * slot / 100;
			stats[slotMap[statIndex]] += tmp;	
			break;
		// Flat change: slot is added unchanged to the crit or evade field.
		case 4:
		case 5:
			if(stats == null)
			{
				stats = new short[records[index].length];
				System.arraycopy(records[index], 0, stats, 0, records[index].length);
			}
			stats[slotMap[statIndex]] += slot;
			break;
		// Flag kinds: each packed entry holds the kind in its high byte and an amount in its low
		// byte. An existing entry of the same kind gets slot added to the whole short, e.g. 0x0203
		// plus 4 gives 0x0207. A kind not yet present is appended.
		case 0x0100:
		case 0x0200:
		case 0x0400:
		case 0x0800:
		case 0x1000:
		case 0x2000:
			if(stats != null)
			{
				if(stats[countIndex] > 0)
				{
					for(int sCounter = 0; sCounter < stats[countIndex]; sCounter++)
					{
						if(toShortHigh(stats[countIndex + 1 + sCounter]) == statIndex)
						{
							stats[countIndex + 1 + sCounter] = (short)(slot + stats[sCounter + (countIndex + 1)]);
							break;
						}
						// Reached only after the last entry has failed to match, so the kind is
						// new.
						if(sCounter == stats[countIndex] - 1)
						{
							appendStat(statIndex, slot, index);
							break;
						}
					}
				}
				else
				{
					appendStat(statIndex, slot, index);
					break;
				}
			}
			else
			{
				// stats is still null here, so the template's own entries are searched, and stats
				// is copied only when one of them matches; otherwise appendStat makes its own
				// copy.
				if(records[index][countIndex] > 0)
				{
					for(int additional = 0; additional < records[index][countIndex]; additional++)
					{
						if(toShortHigh(records[index][countIndex + 1 + additional]) == statIndex)
						{
							if(stats == null)
							{
								stats = new short[records[index].length];
								System.arraycopy(records[index], 0, stats, 0, records[index].length);
							}
							stats[countIndex + 1 + additional] = (short)(records[index][additional + (countIndex + 1)] + slot);
							break;
						}
						if(additional == records[index][countIndex] - 1)
						{
							appendStat(statIndex, slot, index);
							break;
						}
					}
				}	
				else
				{
					appendStat(statIndex, slot, index);
					break;
				}
			}
			break;
		}
	}		
	
	/**
	 * Replaces one slot row with results[table] minus its first element, so the row is one shorter
	 * than the source row.
	 */
	public static void loadSlots(int data, int table, short[][] results)
	{
		unitTable[data] = new short[results[table].length - 1];
		for(int pos = 0; pos < unitTable[data].length; pos++)
			unitTable[data][pos] = results[table][pos + 1];
	}		

	/**
	 * Example: data 8 picks column 2, row 1 of the sheet, which is the 20-pixel cell at 40, 20.
	 */
	private static void drawSlot(Painter g, int data, int height, int width)
	{
		GameHud.drawFrame(g, height, width, 24, 24, 8);
		BattleScreen.drawSelector(g, height + 1, width + 1);
		// the icon sheet holds six icons per row
		GameHud.drawImageRegion(g, tileImage, tileSize * (data % 6), tileSize * (data / 6), tileSize, tileSize, 0, height + 2, width + 2);
	}

	/**
	 * The length is tileSize * filled / fraction, raised to 1 when it rounds down to 0: filled 3
	 * of 4 gives 15 pixels and filled 1 of 40 gives 1. Nothing is drawn when filled is 0 or less,
	 * and fraction must not be 0. Two strips, each borderWidth >> 1 thick, are drawn in two
	 * colours.
	 */
	private static void drawBar(Painter g, int height, int width, int fraction, int filled)
	{
		if(filled > 0)
		{
		 GameHud.fillRectColor(g, height, width + tileSize, tileSize * filled / fraction > 0 ? tileSize * filled / fraction : 1, borderWidth >> 1, 0x00E6572B);
		 GameHud.fillRectColor(g, height, width + tileSize + (borderWidth >> 1), tileSize * filled / fraction > 0 ? tileSize * filled / fraction : 1, borderWidth >> 1, 0x00C22E2E);
		}
	}

	/**
	 * The first fill is scaled by the unfilled share, e.g. fraction 10 and filled 4 give 6 * 24 /
	 * 10 = 14; when fraction exceeds filled, a second fill of the full blockSize follows.
	 */
	private static void drawGauge(Painter g, int height, int width, int fraction, int filled)
	{
		GameHud.fillGradient(g, height, width, blockSize, (fraction - filled) * blockSize / fraction, 0, 0x0088);
		if(fraction > filled)
			GameHud.fillGradient(g, height, width, blockSize, blockSize, 0, 0x0088);
	}

	/**
	 * Grows stats by one short, copying the template first when stats is still null. It then
	 * raises the entry count and stores slot ORed with the kind's bit in the new last place, e.g.
	 * slot 5 for 0x0200 is stored as 0x0205. A statIndex outside the six kinds leaves the new
	 * place at 0 while the count still rises.
	 */
	private static void appendStat(short statIndex, short slot, int index)
	{
		if(stats == null)
		{
			stats = new short[records[index].length + 1];
			System.arraycopy(records[index], 0, stats, 0, records[index].length);
		}
		else
		{
			short[] temp = new short[stats.length];
			System.arraycopy(stats, 0, temp, 0, temp.length);
			stats = new short[temp.length + 1];
			System.arraycopy(temp, 0, stats, 0, temp.length);
		}
		stats[countIndex]++;
		switch(statIndex)
		{
		case 0x0100:
			stats[stats.length - 1] = flagBit100(slot);
			break;
		case 0x0200:
			stats[stats.length - 1] = flagBit200(slot);
			break;
		case 0x0400:
			stats[stats.length - 1] = flagBit400(slot);
			break;
		case 0x0800:
			stats[stats.length - 1] = flagBit800(slot);
			break;
		case 0x1000:
			stats[stats.length - 1] = flagBit1000(slot);
			break;
		case 0x2000:
			stats[stats.length - 1] = flagBit2000(slot);
			break;
		}
	}

	/**
	 * Draws the icon, then the bar, then the gauge; max and total reach drawGauge as its fraction
	 * and filled.
	 */
	public static void drawItem(Painter g, int data, int fraction, int filled, int total, int max, int height, int width)
	{
		GameHud.setClip(g, height, width, tileSize, tileSize);
		drawSlot(g, data, height, width);
		drawBar(g, height + 2, width + 8, fraction, filled);
		drawGauge(g, height, width, max, total);
	}

	/**
	 * Adds MenuScreen.countSucceededGems() to the current value, capped at the maximum. A record that
	 * differs from its stored template is appended to records as a new variant.
	 */
	public static void tickRecord(short[] record)
	{
		record[curHpIndex] += MenuScreen.countSucceededGems();
		if(record[curHpIndex] > record[maxHpIndex])
			record[curHpIndex] = record[maxHpIndex];
		// Compares the record field by field with its template of the same id and pos; nothing is
		// appended when every field matches or when no template exists.
		Loop:
			for(int counter = 0; counter < records.length; counter++)
				if(records[counter][idIndex] == record[idIndex] && records[counter][posIndex] == record[posIndex])
					for(int cCounter = 0; cCounter < records[counter].length; cCounter++)
						if(record[cCounter] != records[counter][cCounter])
						{
							// The new variant number is the count of rows sharing the id, e.g.
							// three rows with id 7 give the record pos 3; the record passed in is
							// changed as well.
							int count = 0;
							for(int rCount = 0; rCount < records.length; rCount++)
								if(records[rCount][idIndex] == record[idIndex])
									count++;
							record[posIndex] = (short)count;
							// records is rebuilt one row longer with every existing row copied,
							// and the record's copy goes in the last row.
							short[][] temp = new short[records.length][];
							for(int newCounter = 0; newCounter < records.length; newCounter++)
							{
								temp[newCounter] = new short[records[newCounter].length];
								System.arraycopy(records[newCounter], 0, temp[newCounter], 0, records[newCounter].length);
							}
							records = new short[temp.length + 1][];
							for(int tempCounter = 0; tempCounter < temp.length; tempCounter++)
							{
								records[tempCounter] = new short[temp[tempCounter].length];
								System.arraycopy(temp[tempCounter], 0, records[tempCounter], 0,temp[tempCounter].length);
							}
							records[temp.length] = new short[record.length];
							System.arraycopy(record, 0, records[records.length - 1], 0, record.length);
							break Loop;
						}
	}

	/**
	 * Returns false and changes nothing when slot is not below cacheSize.
	 */
	public static boolean clearSlot(int slot)
	{
		boolean check = false;
		if(slot < cacheSize)
		{
			for(int counter = 0; counter < unitTable[slot].length; counter++)
				unitTable[slot][counter] = -1;
			check = true;
		}
		return check;
	}

	/**
	 * Each matching template is copied in turn, so the last match is the one left in the slot; a
	 * slot not below cacheSize is ignored.
	 */
	public static void copyToCache(int type, int arg, int slot)
	{
		if(slot < cacheSize)
			for(int counter = 0; counter < records.length; counter++)
				if(records[counter][idIndex] == type && records[counter][posIndex] == arg)
				{
					unitTable[slot] = new short[records[counter].length];
					System.arraycopy(records[counter], 0, unitTable[slot], 0, records[counter].length);
				}
	}

	/**
	 * Appends each template that matches type and arg as a new active entry, with cycles in its
	 * counter. When entries already exist, bumpStack is tried first, and a hit only adds cycles to
	 * that entry.
	 */
	public static void activateRecord(int type, int arg, int cycles)
	{
		int index = 0;
		if(activeCount == 0)
			for(int counter = 0; counter < records.length; counter++)
			{
				if(records[counter][idIndex] == type && records[counter][posIndex] == arg)
				{
					index = counter;
					active[activeCount] = new short[records[index].length + 1];
					System.arraycopy(records[index], 0, active[activeCount], 1, records[index].length);
					active[activeCount][0] = (short)cycles;
					activeCount++;
				}
			}
		else
		{
			if(bumpStack(type, arg, cycles))
				return;
			for(int dex = 0; dex < records.length; dex++)
				if(records[dex][idIndex] == type && records[dex][posIndex] == arg)
				{
					index = dex;
					active[activeCount] = new short[records[index].length + 1];
					System.arraycopy(records[index], 0, active[activeCount], 1, records[index].length);
					active[activeCount][0] = (short)cycles;
					activeCount++;
				}
		}
	}

	/**
	 * Works like removeActive but matches on id and pos alone. valueId is the amount taken from
	 * the counter, and a counter at or below it removes the entry by moving the last entry into
	 * its place.
	 */
	public static void removeActiveByKind(int valueType, int type, int valueId)
	{
		for(int counter = 0; counter < activeCount; counter++)
			if(active[counter][idIndex + 1] == valueType && active[counter][posIndex + 1] == type)
			if(active[counter][0] <= valueId)
			{
				short tempRec[] = new short[active[activeCount - 1].length];
				System.arraycopy(active[activeCount - 1], 0, tempRec, 0, tempRec.length);
				active[counter] = new short[tempRec.length];
				System.arraycopy(tempRec, 0, active[counter], 0, tempRec.length);
				for(int sIndex = 0; sIndex < active[activeCount - 1].length; sIndex++)
					active[activeCount - 1][sIndex] = -1;
				activeCount--;
				break;
			}
			else
			{
				active[counter][0] -= valueId;
				break;
			}
	}

	/**
	 * Without stackable, every matching template becomes a new entry whose level field is
	 * overwritten with payload and whose counter is addByte. With stackable, bumpActive first
	 * tries to add addByte to a live entry with the same level; any new entries then keep the
	 * template's level.
	 */
	public static void activateRecordEx(int value, int type, int addByte, int payload, boolean stackable)
	{
		if(!stackable)
		{
			for(int counter = 0; counter < records.length; counter++)
				if(records[counter][idIndex] == value && records[counter][posIndex] == type)
				{
					active[activeCount] = new short[records[counter].length + 1];
					System.arraycopy(records[counter], 0, active[activeCount], 1, records[counter].length);
					active[activeCount][levelIndex + 1] = (short)payload;
					active[activeCount][0] = (short)addByte;
					activeCount++;
				}
		} else
		{
			if(bumpActive(value, type, addByte, payload))
					return;
			for(int counter = 0; counter < records.length; counter++)
				if(records[counter][idIndex] == value && records[counter][posIndex] == type)
				{
					active[activeCount] = new short[records[counter].length + 1];
					System.arraycopy(records[counter], 0, active[activeCount], 1, records[counter].length);
					active[activeCount][0] = (short)addByte;
					activeCount++;
				}
		}
	}
		
	
	
	/**
	 * Only entries whose level field equals their speed field can take extra cycles; the first of
	 * these that matches type and arg receives them.
	 */
	private static boolean bumpStack(int type, int arg, int cycles)
	{
		boolean check = false;
		for(int counter = 0; counter < activeCount; counter++)
			if(active[counter][idIndex + 1] == type && active[counter][posIndex + 1] == arg &&
				active[counter][levelIndex + 1] == active[counter][speedIndex + 1])
			{
				active[counter][0] += (short)cycles;
				check = true;
				break;
			}
		return check;
	}
}
