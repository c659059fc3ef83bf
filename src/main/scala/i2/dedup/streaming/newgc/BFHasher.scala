package i2.dedup.streaming.newgc

import java.nio.ByteBuffer

import i2.dedup.repo2.PageId

/**
 * The two Bloom filter hashes of a chunk on a page (chunk hash, pageId), or of a page alone. The
 * low bits of hash1 pick the filter shard.
 */
object BFHasher {
  private[this] def mix(x: Long): Long = {
    var z = x
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL
    z ^ (z >>> 31)
  }

  def hash1(h: Array[Byte], p: PageId): Long = mix(ByteBuffer.wrap(h).getLong(0) ^ mix(p))
  def hash2(h: Array[Byte], p: PageId): Long = mix(ByteBuffer.wrap(h).getLong(8) + p) | 1L
  def hash1(p: PageId): Long = mix(p ^ 0x5DEECE66DL)
  def hash2(p: PageId): Long = mix(~p) | 1L
}
