package i2.dedup.streaming.indexing

import i2.dedup.{Hashable, ShaHash}
import i2.dedup.db.MainIndex
import i2.dedup.db.MainIndex.RetryToken
import i2.dedup.repo2.PageDirectory

/** Indexes every sampleRate-th entry of a page under the reference (offset << 12) | entry index. */
class MainIndexStrategy(index: MainIndex, sampleRate: Int) extends Strategy {

  def lookup(h: Hashable): Option[(Long, RetryToken)] = index.lookup(h)

  def index(offset: Long, dir: PageDirectory)(readHash: Long => Array[Byte]): Unit = {
    var idx = 0
    dir.sample(sampleRate) { meta =>
      index.add(new ShaHash(meta.hash), (offset << 12) | idx)(readHash)
      idx += sampleRate
    }
  }

  /** Scans the whole index for references into this page. */
  def drop(offset: Long, dir: PageDirectory): Unit = index.clean(_ >>> 12 == offset)

  /** One scan of the index, however many pages the range holds. */
  def dropRange(start: Long, until: Long): Unit = index.clean { ref => val o = ref >>> 12; start <= o && o < until }
}
