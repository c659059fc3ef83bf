package i2.dedup.db

import i2.dedup.Hashable

/**
 * A fixed-size table from a hash to a 63-bit value. Lookups may return false positives: the caller
 * checks a candidate and, if it is wrong, asks for the next one with the returned token.
 */
trait MainIndex {
  import MainIndex.RetryToken

  /** Drops every entry whose value satisfies dropIf and returns how many were dropped. */
  def clean(dropIf: Long => Boolean): Long

  /**
   * Stores value under h. hashReader gives the full hash of a stored value; it is called only for
   * an entry whose short key equals h's, and its exceptions propagate.
   */
  def add(h: Hashable, value: Long)(hashReader: Long => Array[Byte]): Unit

  def lookup(h: Hashable): Option[(Long, RetryToken)]

  /** The candidate after the one t was returned with. */
  def lookup(h: Hashable, t: RetryToken): Option[(Long, RetryToken)]
}

object MainIndex {
  /** next: position in the key's candidate slots to resume from; returned: candidates given so far. */
  final class RetryToken private[db] (private[db] val next: Int, private[db] val returned: Int)
}
