package i2.dedup.streaming.newgc

import java.util.concurrent.Executors

import com.twitter.concurrent.NamedPoolThreadFactory
import com.twitter.util.{Future, FuturePool}
import i2.dedup.ShaHash
import i2.dedup.db.MainIndex
import i2.dedup.db.MainIndex.RetryToken
import i2.dedup.repo2.PageId
import i2.dedup.util.Logging

/**
 * The GC metadata index (hash -> pageId) as used by the mark phase: lookups give unverified
 * candidates, writes go through one thread.
 */
object ConcurrentIndex extends Logging {
  sealed trait LookupResult
  case object NotFound extends LookupResult
  final case class Probably(h: ShaHash, pageId: PageId, token: RetryToken) extends LookupResult

  final class ROIndex(idx: MainIndex) {
    def apply(h: ShaHash): LookupResult = result(h, idx.lookup(h))
    /** The candidate after p. */
    def apply(p: Probably): LookupResult = result(p.h, idx.lookup(p.h, p.token))
    private[this] def result(h: ShaHash, r: Option[(Long, RetryToken)]): LookupResult =
      r.map { case (pageId, t) => Probably(h, pageId, t) }.getOrElse(NotFound)
  }

  type WIndex = (ShaHash, PageId) => Future[Unit]

  private[this] lazy val writer =
    FuturePool(Executors.newSingleThreadExecutor(new NamedPoolThreadFactory("gc-index", makeDaemons = true)))

  private[this] object Collision extends Throwable

  def apply(idx: MainIndex): (ROIndex, WIndex) =
    (new ROIndex(idx), (h: ShaHash, pageId: PageId) => writer {
      // stored hashes cannot be read back; a key that needs them is left out, as a collision
      try idx.add(h, pageId)(_ => throw Collision) catch {
        case Collision => logger.debug(s"Not indexing $h / page $pageId due to hash collision")
      }
    })
}
