/*
 * Tests that build small disk images in byte arrays, run LayoutDetector.detectors over them and
 * check which Layout is found and where its extents start. Other tests parse boot sectors with
 * FileSystemParser and read the resulting Geometry. sector() gives a little-endian view of one
 * 512-byte block with the 0x55 0xAA signature already in bytes 510–511. fat32() writes a minimal
 * FAT32 boot sector into such a view. Partition and BlockAlignedStorage let the parser read a
 * volume as if it started at block zero.
 */
package disk;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import disk.layout.Extent;
import disk.layout.Layout;
import disk.layout.LayoutDetector;
import disk.layout.Partition;
import disk.probe.WholeDiskLayout;
import disk.typed.PartitionTypeLayout;
import fs.FileSystemParser;
import fs.meta.FileSystemInfo;
import fs.meta.Geometry;
import io.block.BlockAlignedStorage;
import io.block.MemoryBlockStorage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric because WholeDiskLayout logs through android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class LayoutDetectorTest
{
    private static ByteBuffer sector(byte[] disk, int block)
    {
        // slice() makes index 0 the block's first byte, and absolute puts leave the position
        // alone, so callers can chain writes at fixed offsets; block 4, for example, covers disk
        // bytes 2048 to 2559.
        return ByteBuffer.wrap(disk, block * 512, 512).slice().order(ByteOrder.LITTLE_ENDIAN)
                .put(510, (byte) 0x55).put(511, (byte) 0xaa);
    }

    private static void fat32(byte[] disk, int block, int totalSectors)
    {
        // Bytes per sector at 11, the 32-bit total sector count at 32 and the type label at 82 are
        // the FAT32 boot-sector fields these tests need.
        sector(disk, block).putShort(11, (short) 512).putInt(32, totalSectors).put(82, "FAT32   ".getBytes(US_ASCII));
    }

    private static Layout detect(byte[] disk) throws Exception
    {
        // Detectors are tried in list order and the first non-null layout wins, so an earlier
        // detector takes precedence over later ones on the same image.
        for (Object detector : LayoutDetector.detectors) {
            Layout layout = ((LayoutDetector.Detector) detector).detect(new MemoryBlockStorage(512, disk));
            if (layout != null) {
                return layout;
            }
        }
        return null;
    }

    private static List<Integer> starts(Layout layout)
    {
        List<Integer> starts = new ArrayList<>();
        for (Extent extent : layout.getExtents()) {
            starts.add(extent.start);
        }
        return starts;
    }

    private static Geometry geometry(BlockAlignedStorage volume) throws Exception
    {
        return ((FileSystemInfo) FileSystemParser.parse(null, volume)).geometry;
    }

    @Test
    public void fileSystemOnTheWholeDiskIsOneExtentAtBlockZero() throws Exception
    {
        byte[] disk = new byte[8 * 512];
        fat32(disk, 0, 8);
        Layout layout = detect(disk);
        assertTrue(layout instanceof WholeDiskLayout);
        assertEquals(Arrays.asList(0), starts(layout));
    }

    @Test
    public void geometryComesFromTheBootSector() throws Exception
    {
        byte[] fat16 = new byte[512];
        // FAT16 keeps the total in the 16-bit field at 19 and its label at 54, not at FAT32's 32
        // and 82.
        sector(fat16, 0).putShort(11, (short) 512).putShort(19, (short) 2880).put(54, "FAT16   ".getBytes(US_ASCII));
        Geometry g = geometry(new BlockAlignedStorage(new MemoryBlockStorage(512, fat16)));
        assertEquals(512, g.sectorSize);
        assertEquals(2880, g.totalSectors);

        byte[] exfat = new byte[512];
        // exFAT gives the sector size as a power of two, so the shift 12 at 108 yields 2^12 =
        // 4096; the 64-bit value at 72 is the sector count.
        sector(exfat, 0).put(3, "EXFAT   ".getBytes(US_ASCII)).putLong(72, 1000).put(108, (byte) 12);
        g = geometry(new BlockAlignedStorage(new MemoryBlockStorage(512, exfat)));
        assertEquals(4096, g.sectorSize);
        assertEquals(1000, g.totalSectors);
    }

    @Test
    public void mbrEntriesOfKnownTypesBecomeExtentsThatReadTheirPartition() throws Exception
    {
        byte[] disk = new byte[16 * 512];
        ByteBuffer mbr = sector(disk, 0);
        int[][] entries = {{0x0c, 4}, {0x05, 8}, {0x83, 10}, {0, 0}};  // 0x05 (extended) is not a known type
        for (int i = 0; i < 4; i++) {
            // Each of the four 16-byte partition entries from offset 446 has its type byte at +4
            // and its starting block at +8.
            mbr.put(446 + i * 16 + 4, (byte) entries[i][0]).putInt(446 + i * 16 + 8, entries[i][1]);
        }
        fat32(disk, 4, 6);

        Layout layout = detect(disk);
        assertTrue(layout instanceof PartitionTypeLayout);
        // Only the 0x0c and 0x83 entries become extents; the extended entry at block 8 and the
        // empty fourth entry are dropped.
        assertEquals(Arrays.asList(4, 10), starts(layout));
        Partition partition = new Partition(new MemoryBlockStorage(512, disk), layout.getExtents().get(0));
        // The 6 comes from the FAT32 boot sector at block 4, so the partition reads relative to
        // its extent's start.
        assertEquals(6, geometry(partition).totalSectors);
    }

    @Test
    public void blankImageIsRefused() throws Exception
    {
        // No detector returns a layout for an all-zero image, and the parser throws on an all-zero
        // sector rather than returning a geometry.
        assertNull(detect(new byte[8 * 512]));
        assertThrows(FileSystemParser.FileSystemParseException.class,
                () -> FileSystemParser.parse(null, new BlockAlignedStorage(new MemoryBlockStorage(512, new byte[512]))));
    }
}
