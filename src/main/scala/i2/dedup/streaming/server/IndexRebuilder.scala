package i2.dedup.streaming.server

import com.twitter.concurrent.AsyncSemaphore
import com.twitter.util.{Future, FuturePool}
import i2.dedup.repo2.{BackingStoreSnapshot, PageId}
import i2.dedup.streaming.{DedupStats, Snapshot}
import i2.dedup.streaming.engine.{DefaultStatsHandle, Engine}
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.repository.{PageTracker, Repository}
import i2.dedup.util.Logging

/**
 * Re-indexes the pages of a snapshot's logfiles into the main index, at most `concurrency`
 * logfiles at a time. Pages before the snapshot's start are already in the index.
 */
object IndexRebuilder extends Logging {
  private object NoPageTracker extends PageTracker {
    def reference(pageId: PageId): Unit = ()
  }

  def apply(repo: Repository, is: Strategy, snap: Snapshot, concurrency: Int, pool: FuturePool): Future[Unit] = {
    val sem = new AsyncSemaphore(concurrency max 1)
    Future.join(snap.segments.map(seg => sem.acquireAndRun(pool(rebuild(repo, is, snap.range.start, seg)))))
  }

  private def rebuild(repo: Repository, is: Strategy, from: Long, seg: BackingStoreSnapshot): Unit = {
    logger.info(f"Re-indexing logfile ${seg.startOffset}%d from offset ${from max seg.startOffset}%d")
    val handle = repo.newHandle()
    // The engine only reads: its cleanup would write down its (empty) pages, so it is not called.
    try {
      val engine = new Engine(handle, new DefaultStatsHandle(new DedupStats), is, NoPageTracker)
      seg.enumerate { (offset, chunk) => if (offset >= from) engine.rebuildIndex(offset, chunk) }
    } finally handle.close()
  }
}
