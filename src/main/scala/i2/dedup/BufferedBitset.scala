package i2.dedup

import java.nio.ByteBuffer

/**
 * A fixed-size bitset kept in a byte buffer, in the order the replication source reads it:
 * bit i is byte i >>> 3, mask 1 << (i & 7).
 */
final class BufferedBitset private (val buffer: ByteBuffer) {
  def set(i: Int): Unit = buffer.put(i >>> 3, (buffer.get(i >>> 3) | (1 << (i & 7))).toByte)
}

object BufferedBitset {
  /** An empty bitset of nbits bits, rounded up to whole bytes. */
  def apply(nbits: Int): BufferedBitset = new BufferedBitset(ByteBuffer.allocate((nbits + 7) >>> 3))
}
