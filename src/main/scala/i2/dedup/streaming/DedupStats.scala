/*
 * Keeps four running totals in AtomicLongs, so concurrent writers add without a lock; each getter
 * reads one counter alone, so a read taken during writes may pair values from different moments.
 */
package i2.dedup.streaming

import java.util.concurrent.atomic.AtomicLong

/** What an upload wrote: new data bytes and chunks, metadata bytes and chunks. */
class DedupStats {
  private[this] val mdBytes, mdChunks, bytes, chunks = new AtomicLong

  /**
   * Chunk counts arrive as Int and widen to Long when added.
   */
  def incrementMetadata(bytes: Long, chunks: Int): Unit = {
    mdBytes.addAndGet(bytes)
    mdChunks.addAndGet(chunks)
  }
  def incrementBytesWritten(n: Long): Unit = bytes.addAndGet(n)
  def incrementChunksWritten(n: Int): Unit = chunks.addAndGet(n)

  def metadataBytes: Long = mdBytes.get
  def metadataChunks: Long = mdChunks.get
  def bytesWritten: Long = bytes.get
  def chunksWritten: Long = chunks.get

  override def toString =
    s"DedupStats(bytesWritten=$bytesWritten, chunksWritten=$chunksWritten, metadataBytes=$metadataBytes, metadataChunks=$metadataChunks)"
}
