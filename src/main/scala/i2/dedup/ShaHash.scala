package i2.dedup

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays

import i2.dedup.repo2.{HashMismatchException, Hexer}

trait Hashable {
  def value: Array[Byte]
}

/**
 * A SHA-1 digest. `new ShaHash(digest)` wraps a digest; `ShaHash(data)` computes one.
 * Two hashes are equal when their bytes are.
 */
class ShaHash(val value: Array[Byte]) extends Hashable {
  override def equals(o: Any): Boolean = o match {
    case h: ShaHash => Arrays.equals(value, h.value)
    case _ => false
  }
  override def hashCode: Int = Arrays.hashCode(value)
  override def toString: String = Hexer(value, value.length)
}

object ShaHash {
  /** Hashes the remaining bytes of b without moving its position. */
  def apply(b: ByteBuffer): ShaHash = {
    val md = MessageDigest.getInstance("SHA-1")
    md.update(b.duplicate)
    new ShaHash(md.digest)
  }

  def apply(a: Array[Byte]): ShaHash = new ShaHash(MessageDigest.getInstance("SHA-1").digest(a))

  def hexHash(hash: Array[Byte], take: Int): String = Hexer(hash, take)

  /** Throws HashMismatchException naming the 1-based chunk number when the hashes differ. */
  def assertHash(expect: Array[Byte], got: Array[Byte], iterationNum: Int): Unit =
    if (!Arrays.equals(expect, got))
      throw new HashMismatchException(got, expect) {
        override def getMessage: String = s"[$iterationNum] " + super.getMessage
      }
}
