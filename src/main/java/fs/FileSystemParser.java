/*
 * Reads block 0 of the volume into a 512-byte little-endian buffer and recognises it by the ASCII
 * type name in its boot sector, trying exFAT first and then FAT. The sector size and count it
 * finds become the returned FileSystemInfo; any other sector raises FileSystemParseException.
 */
package fs;

import androidx.annotation.Nullable;

import disk.layout.Extent;
import fs.meta.FileSystemInfo;
import fs.meta.Geometry;
import io.block.BlockAlignedStorage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the boot sector at the start of a volume (FAT12/16/32 or exFAT) and its geometry.
 */
public final class FileSystemParser
{
	public static final class FileSystemParseException extends IOException
	{
		public FileSystemParseException(String message)
		{
			super(message);
		}
	}

	public static FileSystem parse(@Nullable Extent extent, BlockAlignedStorage storage) throws IOException
	{
		ByteBuffer boot = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		storage.read(0, boot);
		if (signature(boot, 3, "EXFAT   ")) {
			// Byte 108 holds the sector size as a power of two, so 9 gives 512; the count is the
			// 64-bit value at 72.
			return new FileSystemInfo(new Geometry(1 << (boot.get(108) & 0xff), boot.getLong(72)));
		}
		if (signature(boot, 82, "FAT32   ") || signature(boot, 54, "FAT")) {
			long totalSectors = boot.getShort(19) & 0xffff;
			// A 16-bit count of zero means the count is in the 32-bit field at 32, which is read
			// unsigned.
			if (totalSectors == 0) {
				totalSectors = boot.getInt(32) & 0xffffffffL;
			}
			return new FileSystemInfo(new Geometry(boot.getShort(11) & 0xffff, totalSectors));
		}
		throw new FileSystemParseException("No FAT or exFAT boot sector found");
	}

	/**
	 * Only name.length() bytes are compared, so "FAT" at 54 matches any name there that begins
	 * with FAT.
	 */
	private static boolean signature(ByteBuffer boot, int offset, String name)
	{
		byte[] bytes = new byte[name.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = boot.get(offset + i);
		}
		return name.equals(new String(bytes, StandardCharsets.US_ASCII));
	}
}
