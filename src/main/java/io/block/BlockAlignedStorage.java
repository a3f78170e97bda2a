package io.block;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps a block storage so that data can be read and written at any byte offset
 * and with any length. The byte offset is turned into a block index of the
 * underlying storage; partial blocks are read, merged and written back whole.
 */
public class BlockAlignedStorage implements BlockStorage {
	/**
	 * Wrapped storage that receives the block-aligned requests.
	 */
	public BlockStorage storage;
	public int blockSize;
	/**
	 * Block count added to every computed block index, shifting all access by that many blocks.
	 */
	public int baseBlock;  //provides an offset to all reads and writes

	public BlockAlignedStorage(BlockStorage storage) {
		this.storage = storage;
		this.blockSize = storage.getBlockSize();
		this.baseBlock = 0;
	}

	public BlockAlignedStorage(BlockStorage storage, int baseBlock) {
		this.storage = storage;
		this.blockSize = storage.getBlockSize();
		this.baseBlock = baseBlock;
	}

	@Override
	public final int getBlockSize() {
		return storage.getBlockSize();
	}

	/*
	The destination buffer is not aligned to the block size. We must
	assume that the buffer could be any size, not a multiple of the
	block size
	 */
	@Override
	public final void read(long byteOffset, ByteBuffer dest) throws IOException {
		// Converts a byte offset to a block offset
		long blockOffset = (byteOffset / blockSize) + baseBlock;
		// For an unaligned start the containing block is read whole and only the bytes from the
		// in-block offset are copied; with blockSize 512 and offset 700 that is block 1 from byte
		// 188.
		if (byteOffset % blockSize != 0) {
			// The offset falls within a block
			// Read the whole block and skip the bytes before the offset
			ByteBuffer decoy = ByteBuffer.allocate(blockSize);
			storage.read(blockOffset, decoy);
			((Buffer) decoy).clear();
			((Buffer) decoy).position((int) (byteOffset % blockSize));
			// Be careful. Don't store too many bytes in dest
			int bytesToCopy = Math.min(dest.remaining(), decoy.remaining());
			((Buffer) decoy).limit(decoy.position() + bytesToCopy);
			dest.put(decoy);  // copies up to the end of the block
			blockOffset++;
		}
		if (dest.remaining() > 0) {
			// We can't read any amounts smaller than a block
			// If the request is not a multiple of the block size, round up
			ByteBuffer realDest = dest;
			if (dest.remaining() % blockSize != 0) {
				// Rounds the remaining length up to a whole block; 700 bytes with blockSize 512
				// becomes 1024.
				int newSize = dest.remaining() + (blockSize - dest.remaining() % blockSize);
				realDest = ByteBuffer.allocate(newSize);
				((Buffer) realDest).limit(newSize);
			}
			// Whole-block reads go straight into dest when its remaining length is already a block
			// multiple.
			storage.read(blockOffset, realDest);
			if (dest.remaining() % blockSize != 0) {
				// Shift the values over from realDest to dest
				System.arraycopy(realDest.array(), 0, dest.array(), dest.position(), dest.remaining());
			}
			((Buffer) dest).position(dest.limit());
		}
	}

	@Override
	public final void write(long byteOffset, ByteBuffer src) throws IOException {
		long blockOffset = (byteOffset / blockSize) + baseBlock;
		// Read-modify-write: the whole block is fetched so the bytes before and after the new data
		// are kept.
		if (byteOffset % blockSize != 0) {
			// The offset falls within a block
			// Read the whole block so the bytes around the new data are kept, then
			// 1. Fetch the block, and then
			// 2. Write the block with the new data in the correct place
			ByteBuffer decoy = ByteBuffer.allocate(blockSize);
			storage.read(blockOffset, decoy);
			((Buffer) decoy).clear();
			((Buffer) decoy).position((int) (byteOffset % blockSize));
			// Be careful. Don't store too many bytes in the decoy
			int bytesToCopy = Math.min(decoy.remaining(), src.remaining());
			// Copies from src's backing array, so src needs an accessible array.
			decoy.put(src.array(), src.position(), bytesToCopy); // copies up to the end of the block
			((Buffer) src).position(src.position() + bytesToCopy);
			// Put the block back
			((Buffer) decoy).clear();
			storage.write(blockOffset, decoy);
			blockOffset++;
		}
		if (src.remaining() > 0) {
			// We can't write any amounts smaller than a block
			// If the request is not a multiple of the block size, round up
			ByteBuffer realSrc = src;
			if (src.remaining() % blockSize != 0) {
				// The tail is padded up to a whole block with the last block's own bytes, so the
				// rest of that block is kept.
				int newSize = src.remaining() + (blockSize - src.remaining() % blockSize);
				realSrc = ByteBuffer.allocate(newSize);
				((Buffer) realSrc).limit(newSize);
				((Buffer) realSrc).position(newSize - blockSize);
				storage.read(blockOffset + newSize / blockSize - 1, realSrc);
				((Buffer) realSrc).clear();
				// Shift the values over from src to realSrc
				System.arraycopy(src.array(), src.position(), realSrc.array(), 0, src.remaining());
				((Buffer) src).position(src.limit());
			}
			storage.write(blockOffset, realSrc);
		}
	}
}
