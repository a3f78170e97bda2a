/*
 * Keeps a static registry of detectors, each of which inspects a block storage and returns a
 * Layout, or null when the storage doesn't match. The static initializer registers the whole-disk
 * detector before the partition-type detector, so the list holds them in that order.
 */
package disk.layout;

import androidx.annotation.Nullable;

import disk.probe.WholeDiskDetector;
import disk.typed.PartitionTypeDetector;
import io.block.BlockStorage;

import java.io.IOException;
import java.util.ArrayList;

public final class LayoutDetector
{
    public static final class DetectException extends IOException
    {

    }

    private static synchronized void registerDetector(Detector detector)
    {
        detectors.add(detector);
    }

    public interface Detector
    {
        @Nullable Layout detect(BlockStorage blockDevice) throws IOException;
    }

    public static ArrayList detectors = new ArrayList<>();
    static
    {
        registerDetector(new WholeDiskDetector());
        registerDetector(new PartitionTypeDetector());
    }

}
