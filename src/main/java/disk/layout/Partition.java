/*
 * Block-aligned storage that begins at an extent's start, with a file system field that stays null
 * until it is assigned.
 */
package disk.layout;

import androidx.annotation.NonNull;

import fs.FileSystem;
import io.block.BlockAlignedStorage;
import io.block.BlockStorage;

public final class Partition extends BlockAlignedStorage
{
	public static final int TYPE_UNKNOWN = 0;

	public FileSystem fileSystem;

	public Partition(@NonNull BlockStorage blockDev, @NonNull Extent extent)
	{
		super(blockDev, extent.start);
	}
}
