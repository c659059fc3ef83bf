package i2.dedup.streaming.util

import i2.dedup.repo2.Hexer

/**
 * Full lowercase hex, the same text as Encryption.toHex. Hexer is used because touching the
 * Encryption object runs its initialiser, which freezes the password properties.
 */
object HexEncoder {
  def apply(b: Array[Byte]): String = Hexer(b, b.length)
}
