/*
 * Opens the image named by the first argument read-only as 512-byte blocks and tries each layout
 * detector in list order. The first layout found is printed by its class name, then each of its
 * extents with the sector count and size of its FAT or exFAT file system, or with the parse error.
 */
package disk;

import disk.layout.Extent;
import disk.layout.Layout;
import disk.layout.LayoutDetector;
import disk.layout.Partition;
import fs.FileSystemParser;
import fs.meta.Geometry;
import fs.meta.FileSystemInfo;
import io.block.BlockStorage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** Prints the layout of a disk image file: each extent and the geometry of the file system on it. */
public final class DiskExample
{
    public static void main(String[] args) throws IOException
    {
        RandomAccessFile image = new RandomAccessFile(args[0], "r");
        BlockStorage disk = new BlockStorage() {  // 512-byte blocks, addressed by block index
            public int getBlockSize() { return 512; }
            // Block n starts at byte n * 512, so block 3 starts at 1536; dest is filled from its
            // position to its limit through its backing array, then its position moves to the
            // limit as after a consumed read.
            public void read(long block, ByteBuffer dest) throws IOException {
                image.seek(block * 512);
                image.readFully(dest.array(), dest.arrayOffset() + dest.position(), dest.remaining());
                dest.position(dest.limit());
            }
            public void write(long block, ByteBuffer src) throws IOException { throw new IOException("read-only"); }
        };
        for (Object detector : LayoutDetector.detectors) {
            Layout layout = ((LayoutDetector.Detector) detector).detect(disk);
            if (layout == null) continue;
            System.out.println(layout.getClass().getSimpleName());
            for (Extent extent : layout.getExtents()) {
                Partition partition = new Partition(disk, extent);  // reads from the extent's first block
                try {
                    partition.fileSystem = FileSystemParser.parse(null, partition);
                    Geometry g = ((FileSystemInfo) partition.fileSystem).geometry;
                    System.out.println("  block " + extent.start + ": " + g.totalSectors + " sectors of " + g.sectorSize + " bytes");
                } catch (FileSystemParser.FileSystemParseException e) {
                    System.out.println("  block " + extent.start + ": " + e.getMessage());
                }
            }
            // Later detectors are not tried once one has matched; the exception below means every
            // detector returned null.
            return;
        }
        throw new LayoutDetector.DetectException();
    }
}
