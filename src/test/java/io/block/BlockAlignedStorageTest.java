/*
 * Tests that BlockAlignedStorage turns byte-offset reads and writes into whole-block transfers on
 * a four-block MemoryBlockStorage, which throws on any partial block. Reads must copy just the
 * requested bytes out of the blocks that cover them. Writes must keep the bytes they do not touch
 * in their first and last blocks. The disk is filled with i % 251, so bytes taken from a wrong
 * offset almost always differ from the expected ones.
 */
package io.block;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class BlockAlignedStorageTest
{
	private final byte[] disk = new byte[4 * 512];
	private final MemoryBlockStorage blocks = new MemoryBlockStorage(512, disk);
	private final BlockAlignedStorage storage = new BlockAlignedStorage(blocks);

	public BlockAlignedStorageTest()
	{
		// 251 does not divide 512, so the same in-block offset holds different values in different
		// blocks (512 % 251 = 10).
		for (int i = 0; i < disk.length; i++) {
			disk[i] = (byte) (i % 251);
		}
	}

	private byte[] read(BlockAlignedStorage from, long offset, int length) throws Exception
	{
		ByteBuffer dest = ByteBuffer.allocate(length);
		from.read(offset, dest);
		// A short read fails here, before the array comparison.
		assertEquals(length, dest.position());
		return dest.array();
	}

	@Test
	public void readStartsAtTheInBlockOffset() throws Exception
	{
		// Offset 700 is byte 188 of block 1.
		assertArrayEquals(Arrays.copyOfRange(disk, 700, 710), read(storage, 700, 10));
	}

	@Test
	public void readRoundsTheLengthUpToWholeBlocksAndCopiesOnlyWhatWasAsked() throws Exception
	{
		assertArrayEquals(Arrays.copyOfRange(disk, 0, 700), read(storage, 0, 700));
		// Bytes 300 to 1499 span blocks 0 to 2, so three blocks are read but only 1200 bytes are
		// copied.
		assertArrayEquals(Arrays.copyOfRange(disk, 300, 1500), read(storage, 300, 1200));
	}

	@Test
	public void unalignedWriteKeepsTheNeighbouringBytesOfItsBlock() throws Exception
	{
		byte[] before = disk.clone();
		byte[] data = new byte[10];
		Arrays.fill(data, (byte) 0xEE);
		// The 10 bytes fall inside block 1 (bytes 512–1023), so that block must be read, patched
		// and written back whole.
		storage.write(700, ByteBuffer.wrap(data));
		assertArrayEquals(data, Arrays.copyOfRange(disk, 700, 710));
		assertArrayEquals(Arrays.copyOfRange(before, 0, 700), Arrays.copyOfRange(disk, 0, 700));
		assertArrayEquals(Arrays.copyOfRange(before, 710, disk.length), Arrays.copyOfRange(disk, 710, disk.length));
	}

	@Test
	public void writeRoundsTheLengthUpToWholeBlocks() throws Exception
	{
		byte[] data = new byte[900];
		Arrays.fill(data, (byte) 0xEE);
		ByteBuffer src = ByteBuffer.wrap(data);
		// Bytes 300 to 1199 start inside block 0 and end inside block 2, and all 900 bytes of src
		// must be consumed.
		storage.write(300, src);
		assertEquals(900, src.position());
		assertArrayEquals(data, Arrays.copyOfRange(disk, 300, 1200));
	}

	@Test
	public void writeKeepsTheBytesAfterItsTailInTheLastBlock() throws Exception
	{
		byte[] before = disk.clone();
		storage.write(300, ByteBuffer.wrap(new byte[900]));
		// Block 2 runs to byte 1535, so bytes 1200–1535 must come from the block as read before
		// the write; block 3 is not touched.
		assertArrayEquals(Arrays.copyOfRange(before, 1200, disk.length), Arrays.copyOfRange(disk, 1200, disk.length));
	}

	@Test
	public void baseBlockShiftsEveryAccess() throws Exception
	{
		// Base block 2 puts offset 0 at disk byte 2 × 512 = 1024, so offset 100 reads from byte
		// 1124.
		BlockAlignedStorage shifted = new BlockAlignedStorage(blocks, 2);
		assertArrayEquals(Arrays.copyOfRange(disk, 1024 + 100, 1024 + 110), read(shifted, 100, 10));
		shifted.write(0, ByteBuffer.wrap(new byte[] {1, 2, 3}));
		assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(disk, 1024, 1027));
	}
}
