/*
 * Backs BlockStorage with a caller-supplied byte array: read and write move the buffer's remaining
 * bytes to or from the array at block × blockSize, once start() has accepted the length.
 */
package io.block;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A disk in memory, addressed by block index, that accepts whole blocks only. */
public final class MemoryBlockStorage implements BlockStorage
{
	/**
	 * The constructor keeps the caller's array itself, so tests can prepare and inspect the disk
	 * directly.
	 */
	public final byte[] data;
	private final int blockSize;

	public MemoryBlockStorage(int blockSize, byte[] data)
	{
		this.blockSize = blockSize;
		this.data = data;
	}

	@Override
	public int getBlockSize()
	{
		return blockSize;
	}

	@Override
	public void read(long block, ByteBuffer dest) throws IOException
	{
		dest.put(data, start(block, dest.remaining()), dest.remaining());
	}

	@Override
	public void write(long block, ByteBuffer src) throws IOException
	{
		src.get(data, start(block, src.remaining()), src.remaining());
	}

	/**
	 * Block 2 with 512-byte blocks starts at byte 1024, and a zero length passes the check; a
	 * range past the array's end fails in the ByteBuffer bulk copy with IndexOutOfBoundsException.
	 */
	private int start(long block, int length) throws IOException
	{
		if (length % blockSize != 0) {
			throw new IOException("not a whole number of blocks: " + length);
		}
		return (int) (block * blockSize);
	}
}
