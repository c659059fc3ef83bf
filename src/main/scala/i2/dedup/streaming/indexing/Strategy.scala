package i2.dedup.streaming.indexing

import i2.dedup.Hashable
import i2.dedup.db.MainIndex.RetryToken
import i2.dedup.repo2.PageDirectory

/** How pages are entered into and found in an index. */
trait Strategy {
  /** A candidate reference (page offset << 12 | entry index); it may be a false positive. */
  def lookup(h: Hashable): Option[(Long, RetryToken)]

  /** Indexes the page written at offset. readHash gives the hash of a stored reference. */
  def index(offset: Long, dir: PageDirectory)(readHash: Long => Array[Byte]): Unit

  /** Removes the entries of the page at offset. */
  def drop(offset: Long, dir: PageDirectory): Unit

  /** Removes the entries of every page in [start, until), e.g. a whole logfile. */
  def dropRange(start: Long, until: Long): Unit
}
