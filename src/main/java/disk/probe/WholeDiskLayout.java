/*
 * Describes a device whose file system covers the whole disk, as one extent starting at 0. The
 * file system must also be a FileSystemInfo, or the constructor throws ClassCastException. Its
 * geometry gives the capacity, which is only checked against the device block size.
 */
package disk.probe;

import android.util.Log;

import androidx.annotation.NonNull;

import disk.layout.Extent;
import disk.layout.Layout;
import fs.FileSystem;
import fs.meta.FileSystemInfo;
import fs.meta.Geometry;
import io.block.BlockStorage;

import java.util.ArrayList;
import java.util.List;

public final class WholeDiskLayout implements Layout

{
    public ArrayList<Extent> extents = new ArrayList<>();

    public WholeDiskLayout(@NonNull BlockStorage blockDev, @NonNull FileSystem fileSystem)
    {
        Log.i("a","Found a device without partition table, yay!");
        FileSystemInfo fileSystemInfo = (FileSystemInfo) fileSystem;
        final Geometry geometry = fileSystemInfo.geometry;
        // Capacity is bytes per sector times the sector count.
        final long totalCapacity = geometry.sectorSize * geometry.totalSectors;

        final int totalBlocks = (int) totalCapacity / blockDev.getBlockSize();
        // Example: 1001 sectors of 512 bytes give 512512 bytes; with 4096-byte blocks the
        // remainder is 512, so the warning is logged.
        if (totalCapacity % blockDev.getBlockSize() != 0) {
            Log.w("a","fs capacity is not multiple of block size");
        }
        // The single extent starts at the beginning of the device.
        extents.add(new Extent(0));
    }

    @Override
    public @NonNull List<Extent> getExtents()
    {
        return extents;
    }


}
