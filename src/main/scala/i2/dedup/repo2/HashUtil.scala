/*
 * Flags a 20-byte hash whose final ten bits are all zero.
 */
package i2.dedup.repo2

object HashUtil {
  private val MASK_18 = 0x03.toByte
  private val MASK_19 = 0xff.toByte

  def isCut(hash: Array[Byte]) = {
    // Any other length throws IllegalArgumentException.
    require(hash.length == 20)
    (hash(18) & MASK_18) == 0 && (hash(19) & MASK_19) == 0
  }
}
