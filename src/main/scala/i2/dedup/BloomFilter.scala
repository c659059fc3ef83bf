package i2.dedup

/**
 * A Bloom filter of nbits bits probed at nhashes positions, h1 + i * h2 (double hashing). h1 is
 * rotated first, because its low bits pick the filter's shard and are the same for all its entries.
 * Not thread-safe.
 */
final class BloomFilter(nbits: Long, nhashes: Int) {
  require(nbits > 0 && nhashes > 0)
  private[this] val bits = new Array[Long](((nbits + 63) / 64).toInt)

  private[this] def position(h1: Long, h2: Long, i: Int): Long =
    java.lang.Math.floorMod(java.lang.Long.rotateLeft(h1, 32) + i * h2, nbits)

  def insert(h1: Long, h2: Long): Unit =
    for (i <- 0 until nhashes) {
      val p = position(h1, h2, i)
      bits((p >>> 6).toInt) |= 1L << (p & 63)
    }

  def maybeContained(h1: Long, h2: Long): Boolean =
    (0 until nhashes).forall { i =>
      val p = position(h1, h2, i)
      (bits((p >>> 6).toInt) & (1L << (p & 63))) != 0
    }
}
