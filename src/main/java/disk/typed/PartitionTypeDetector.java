package disk.typed;

import androidx.annotation.Nullable;

import disk.layout.Extent;
import disk.layout.Layout;
import disk.layout.LayoutDetector;
import io.block.BlockAlignedStorage;
import io.block.BlockStorage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a master boot record: the 0x55AA signature and the four 16-byte partition entries at 446.
 */
public final class PartitionTypeDetector implements LayoutDetector.Detector
{
    @Override
    public @Nullable Layout detect(BlockStorage blockDevice) throws IOException
    {
        // Little-endian matches the record's fields, so the start block comes straight from
        // getInt.
        ByteBuffer mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        new BlockAlignedStorage(blockDevice).read(0, mbr);
        // Bytes 510 and 511 must be 0x55 then 0xAA. Otherwise null lets the next detector try the
        // device.
        if ((mbr.get(510) & 0xff) != 0x55 || (mbr.get(511) & 0xff) != 0xaa) {
            return null;
        }
        PartitionTypeLayout layout = new PartitionTypeLayout();
        for (int i = 0; i < 4; i++) {
            // Entry i starts at 446 + 16i, which gives 446, 462, 478 and 494.
            int entry = 446 + i * 16;
            // The type byte sits at offset 4 of the entry. Entries whose type is not in
            // partitionTypes add no extent.
            int type = mbr.get(entry + 4) & 0xff;
            if (PartitionTypeLayout.partitionTypes.containsKey(type)) {
                // the entry's first LBA is the partition's first block on the device
                layout.extents.add(new Extent(mbr.getInt(entry + 8)));
            }
        }
        return layout;
    }
}
