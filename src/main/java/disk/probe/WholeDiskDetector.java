/*
 * Detects a device with no partition table by trying to parse a file system over the whole block
 * storage, wrapped with no offset. On success it builds a single-extent whole-disk layout.
 */
package disk.probe;

import androidx.annotation.Nullable;

import disk.layout.Layout;
import disk.layout.LayoutDetector;
import fs.FileSystem;
import fs.FileSystemParser;
import io.block.BlockAlignedStorage;
import io.block.BlockStorage;

import java.io.IOException;

public final class WholeDiskDetector implements LayoutDetector.Detector
{
    @Override
    public @Nullable Layout detect(BlockStorage blockDev) throws IOException
    {
        try {
            FileSystem fs = FileSystemParser.parse(null, new BlockAlignedStorage(blockDev));
            return new WholeDiskLayout(blockDev, fs);
        }
        catch (FileSystemParser.FileSystemParseException ex) {
            return null;
        }
    }
}
