package io.block;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Generic interface for reading/writing blocks. The blocks are of a fixed
 * size defined by {@link #getBlockSize()}.
 */
public interface BlockStorage {
  /**
   * Return the block size for the storage in bytes.
   */
  int getBlockSize();

  /**
   * Reads data starting at the given offset.
   *
   * @param offset Offset to start reading from.
   * @param dest   Buffer to store the data fetched from disk. The number of bytes
   *               read is equivalent to {@code dest.remaining()}
   */
  void read(long offset, ByteBuffer dest) throws IOException;

  /**
   * Writes data starting at the given offset.
   *
   * @param offset Offset to start writing to.
   * @param src    Buffer containing the data to be written to disk. The number of
   *               bytes written is equivalent to {@code src.remaining()}
   */
  void write(long offset, ByteBuffer src) throws IOException;
}
