/*
 * Static, process-wide store of recordings. It holds a list of placeholder RecordedFile entries
 * built at class load, a map from file number to entry, and two banks of two slots. Each slot
 * holds a list of files and the time that list was set. setSlot and clearSlot address a slot by
 * bank and by index 0 or 1.
 */
package app.dvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 录像记录保存。
 */
public final class RecordStore
{
	/**
	 * A timestamp of 0 marks a slot that was never set or has been cleared.
	 */
	public static final class Slot
	{
		public List<RecordedFile> items;
		public long timestamp;
		
		public Slot(List list)
		{
			items = list;
			timestamp = 0;
		}
	}
	
	public static List<RecordedFile> recordings = new ArrayList<>();
	
	public static Slot[] slotsA = {new Slot(new ArrayList<RecordedFile>()), new Slot(new ArrayList<RecordedFile>())};
	public static Slot[] slotsB = {new Slot(new ArrayList<RecordedFile>()), new Slot(new ArrayList<RecordedFile>())};
	public static HashMap recordsById = new HashMap();

    /**
     * Read only by the static initializer, so changing it later adds or removes no entries.
     */
    public static int recordCount = 15;
	
	static
	{
		// Each entry comes from the no-argument constructor, so every number is 0 and all fifteen
		// puts use key 0. The map ends with one entry while the list holds fifteen.
		for (int i = 1; i <= recordCount; ++i)
		{
			System.currentTimeMillis();
			RecordedFile rf = new RecordedFile();
            recordings.add(rf);
            recordsById.put(rf.number, rf);
		}
	}
	
	/**
	 * Any fileType other than 0 selects bank B. An out-of-range id returns null and changes nothing;
	 * otherwise the list is stored as given, not copied.
	 */
	public static List<RecordedFile> setSlot(int fileType, int id, List<RecordedFile> list)
	{
		if (id > 1 || id < 0) return null;

		Slot theSlot = null;
	
		if (fileType == 0)
			theSlot = slotsA[id];
		else
			theSlot = slotsB[id];

        theSlot.items = list;

		// The timestamp records when this slot's list was last replaced.
		theSlot.timestamp = System.currentTimeMillis();
		
		return list;
	}
	
	public static void clearSlot(int fileType, int id)
	{
		if (id > 1 || id < 0) return;

		Slot theSlot = null;

		if (fileType == 0)
			theSlot = slotsA[id];
		else
			theSlot = slotsB[id];

        // Items become null rather than an empty list, so readers of a cleared slot must handle
        // null.
        theSlot.items = null;
		
		theSlot.timestamp = 0;
	}
}
