package i2.dedup.streaming.repository

import i2.dedup.repo2.BackingStoreSnapshot
import i2.dedup.streaming.indexing.Strategy

/** The sweep side of one GC run, built by Repository.performGC from the mark phase's results. */
trait GCKaczmarekTask {
  /** The finished logfiles when the mark phase ended, newest first (GCProcess forces the first N for "last N"). */
  def logfiles: Seq[BackingStoreSnapshot]
  /** Rewrites the dirty metadata pages so that they point at the copies of nodes GC kept. */
  def optimizeMetadata(is: Strategy): GCKaczmarekTask.OptimizeResult
  def checkLogfile(l: BackingStoreSnapshot): GCKaczmarekTask.CheckResult
  /** Copies the live chunks of the logfile into replacement pages, indexes them and deletes the logfile. */
  def cleanLogfile(l: BackingStoreSnapshot, is: Strategy, needEncrypt: Boolean): GCKaczmarekTask.AllCleanResult
}

object GCKaczmarekTask {
  /** Pages of a logfile by the GC decision (kept whole, rewritten, deleted); bytes of the logfile body. */
  case class CheckResult(pages: Int, keep: Int, rewrite: Int, delete: Int, bytes: Long, liveBytes: Long) {
    def garbageBytes: Long = bytes - liveBytes
  }

  case class OptimizeResult(pages: Int, redirected: Int)

  /** Pages, chunks and bytes kept and dropped. */
  case class CleanResult(pages: Int, chunks: Long, bytes: Long, droppedPages: Int, droppedChunks: Long, droppedBytes: Long) {
    def +(o: CleanResult) = CleanResult(pages + o.pages, chunks + o.chunks, bytes + o.bytes,
      droppedPages + o.droppedPages, droppedChunks + o.droppedChunks, droppedBytes + o.droppedBytes)
  }
  val NothingCleaned = CleanResult(0, 0, 0, 0, 0, 0)

  case class AllCleanResult(metadata: CleanResult, rawdata: CleanResult) {
    def merge(o: AllCleanResult) = AllCleanResult(metadata + o.metadata, rawdata + o.rawdata)
  }
}
