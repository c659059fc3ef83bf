package i2.dedup.streaming

import java.util.concurrent.atomic.AtomicLong

import i2.dedup.repo2.PageDirectory
import i2.dedup.streaming.newgc.GcIndexing

object FusedGcIndex {
  /** Blown at each GC start, which rebuilds the GC index. */
  final class Fuse {
    private[FusedGcIndex] val generation = new AtomicLong
    def blow(): Unit = generation.incrementAndGet()
  }
}

/** Stores the entries of metadata pages in the GC index until the fuse is blown. */
class FusedGcIndex(index: GcIndexing, fuse: FusedGcIndex.Fuse) {
  private[this] val generation = fuse.generation.get

  def indexPage(dir: PageDirectory): Unit =
    if (fuse.generation.get == generation) dir.sample(1)(md => index.store(dir.pageId, md.hash))
}
