package i2.dedup.streaming.recovery

import java.nio.ByteBuffer

import i2.dedup.ShaHash
import i2.dedup.repo2.{Chunk, DataFileNotFoundException, PageId}
import i2.dedup.streaming.repository.ReadonlyRepositoryHandle
import i2.dedup.streaming.thrift.ChunkNotFoundException

import scala.collection.mutable

/** The logfile holding the page is gone. */
class PageFileNotFoundException(val pageId: PageId, cause: DataFileNotFoundException)
  extends DataFileNotFoundException(cause.getFile, null, s"logfile of page $pageId is missing") {
  initCause(cause)
}

/**
 * Reads chunks by (directory-entry hash, pageId); for Refs chunks the entry hash is the leadId.
 * The directories of the last cachedPages pages used are kept, as maps from entry hash to the
 * chunk's packed offset.
 */
class CachingRecoverEngine(handle: ReadonlyRepositoryHandle, cachedPages: Int) {
  private[this] val pageBuffer = handle.newPageHeaderBuffer
  // least recently used first
  private[this] val pages = new mutable.LinkedHashMap[PageId, mutable.HashMap[ShaHash, Long]]

  private[this] def directory(pageId: PageId): mutable.HashMap[ShaHash, Long] = synchronized {
    val dir = pages.remove(pageId).getOrElse(load(pageId))
    pages.put(pageId, dir)
    if (pages.size > cachedPages) pages.remove(pages.head._1)
    dir
  }

  private[this] def load(pageId: PageId): mutable.HashMap[ShaHash, Long] = {
    pageBuffer.clear()
    val dir = fileOf(pageId)(handle.readPage(pageBuffer, pageId))
      .getOrElse(throw new IllegalStateException(s"Page $pageId is locked"))
    val offsets = new mutable.HashMap[ShaHash, Long]
    dir.sample(1)(md => offsets(new ShaHash(md.hash)) = md.offset)
    offsets
  }

  private[this] def fileOf[A](pageId: PageId)(read: => A): A =
    try read catch { case e: DataFileNotFoundException => throw new PageFileNotFoundException(pageId, e) }

  def existsChunk(hash: Array[Byte], pageId: PageId): Boolean =
    directory(pageId).contains(new ShaHash(hash))

  /**
   * Reads the chunk into buf from its start; afterwards buf's position is at the chunk payload and
   * its limit at the payload end.
   */
  def readChunk(buf: ByteBuffer, hash: Array[Byte], pageId: PageId): Chunk.Type = {
    val offset = directory(pageId).getOrElse(new ShaHash(hash),
      throw new ChunkNotFoundException(ByteBuffer.wrap(hash.clone), pageId.toInt))
    buf.clear()
    fileOf(pageId)(handle.readChunk(buf, offset))
  }

  def cleanup(): Unit = synchronized {
    pages.clear()
  }
}
