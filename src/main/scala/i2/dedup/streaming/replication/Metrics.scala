package i2.dedup.streaming.replication

import java.util.concurrent.atomic.AtomicLong

import i2.dedup.repo2.ChunkType
import i2.dedup.streaming.replication.StreamMsg.{Dup, New, TraversalDecision}

/** Traffic and dedup counters of one replication session. */
object Metrics {
  /** A copy of a Collector's counts; start is epoch ms. */
  final case class LiveStats(start: Long, txBytes: Long, rxMdBytes: Long, rxRawBytes: Long,
                             skippedBytes: Long, newRawBytes: Long, dupRawBytes: Long,
                             newRawChunks: Long, newMdChunks: Long) {
    def toKeyValueString: String =
      s"txBytes=$txBytes,rxMdBytes=$rxMdBytes,rxRawBytes=$rxRawBytes,skippedBytes=$skippedBytes," +
        s"newRawBytes=$newRawBytes,dupRawBytes=$dupRawBytes,newRawChunks=$newRawChunks,newMdChunks=$newMdChunks"
  }

  class Collector {
    private[this] val start = System.currentTimeMillis
    private[this] val tx, rxMd, rxRaw, skipped, newRaw, dupRaw, newRawChunks, newMdChunks = new AtomicLong

    def onTxBytes(n: Int): Unit = tx.addAndGet(n)

    def onGetMetadataRequest(bytes: Int): Unit = rxMd.addAndGet(bytes)

    def onGetChunksRequest(bytes: Int): Unit = rxRaw.addAndGet(bytes)

    /**
     * Counts one decision of the dedup traversal: a Dup tree is skipped whole, Raw chunks count as new
     * or dup data, and a new tree is one new metadata chunk.
     */
    def onDecision(d: TraversalDecision): Unit = d match {
      case Dup(_, _, _, bytes, _, ChunkType.Refs) => skipped.addAndGet(bytes)
      case Dup(_, _, _, bytes, _, _) => dupRaw.addAndGet(bytes)
      case New(_, _, _, _, _, ChunkType.Refs) => newMdChunks.incrementAndGet()
      case New(_, _, _, bytes, _, _) =>
        newRaw.addAndGet(bytes)
        newRawChunks.incrementAndGet()
      case _ =>
    }

    /** The counts live only in this collector, so there is nothing registered elsewhere to remove. */
    def removeMetrics(): Unit = ()

    def toLiveStats: LiveStats = LiveStats(start, tx.get, rxMd.get, rxRaw.get, skipped.get, newRaw.get,
      dupRaw.get, newRawChunks.get, newMdChunks.get)
  }
}
