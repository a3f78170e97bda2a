/*
 * A layout whose extents list starts empty, with a shared static table that maps partition type
 * ids to small integer codes.
 */
package disk.typed;

import androidx.annotation.NonNull;

import disk.layout.Extent;
import disk.layout.Layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PartitionTypeLayout implements Layout
{
    /**
     * Several ids share a code: 0x0b, 0x0c, 0x1b and 0x1c all map to 2, and 0x04, 0x06 and 0x0e
     * map to 1. Looking up an id that isn't listed returns null.
     */
    public static HashMap<Integer,Integer> partitionTypes = new HashMap<Integer,Integer>() {{

        // keyed by partition type id
        put(0x0b, 2);
        put(0x0c, 2);
        put(0x1b, 2);
        put(0x1c, 2);
        put(0x01, 0);
        put(0x04, 1);
        put(0x06, 1);
        put(0x0e, 1);
        put(0x83, 3);
        put(0x07, 6);
        put(0xaf, 4);
    }};

    public static final String TAG = PartitionTypeLayout.class.getSimpleName();

    public ArrayList<Extent> extents = new ArrayList<>();
    @Override
    public @NonNull List<Extent> getExtents()
    {
        return extents;
    }
}
