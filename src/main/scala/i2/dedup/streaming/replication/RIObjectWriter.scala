/*
 * Writes a replicated tree into the repository. Data chunks go onto raw pages, and each chunk's
 * reference is recorded at the current tree level of a RecoveryInfoFormatter. That formatter calls
 * writeDown to store finished directory chunks on metadata pages. push and pop bracket each tree
 * level, and pop at level 0 finishes the tree. Every page is also mirrored into a copy buffer that
 * is handed to the page's writeDown. A metadata flush always flushes the raw page first.
 */
package i2.dedup.streaming.replication

import java.nio.ByteBuffer
import java.util
import i2.dedup.GCUtil
import i2.dedup.repo2._
import i2.dedup.streaming.indexing
import i2.dedup.streaming.{FusedGcIndex, ReplicationTracker}
import i2.dedup.streaming.repository.RepositoryHandle
import com.twitter.util.{Future, FuturePool}
import i2.dedup.util.Logging

class RIObjectWriter(rawdataIndex: indexing.Strategy, metadataIndex: FusedGcIndex, handle: RepositoryHandle, pool: FuturePool, session: ReplicationTracker.Session) extends ObjectWriter with Logging {

  /**
   * Current position is begining of free space.  bufferToDir needs to know offset and bytes.
   */
  private[this] val mdBuffer: ByteBuffer = handle.newFormatterBuffer
  private[this] var mdPage:Formatter = null
  private[this] val rawBuffer: ByteBuffer = handle.newFormatterBuffer
  private[this] var rawPage:Formatter = null

  private[this] var pageCopyBuffer:ByteBuffer = null // non-alocating page writer workaround.
  private[this] var mdPageCopyBuffer:ByteBuffer = null

  /**
   * Starts at -1, meaning no tree has been pushed yet; finishTree sets it to -2 once the root is
   * done.
   */
  private[this] var level:Int = -1
  private[this] var ri = new RecoveryInfoFormatter(() => handle.newChunkDirBuffer,
    x => DefaultFormatter.chunkDirFormatter(0, x, 0),
    writeDown)

  /**
   * Callback used by RecoveryInfoFormatter: it places a finished directory chunk on the current
   * metadata page, opening a new page when the chunk does not fit, and returns leadId with the
   * page that holds it.
   */
  private def writeDown(f:ChunkDirFormatter, leadId:Array[Byte]):(Array[Byte], PageId) = {
    if(mdPage == null || !mdPage.canAppend(f.byteSize)) {
      writeDownMetadata()
      mdBuffer.clear()
      mdPage = handle.newFormatter(mdBuffer)
      mdPageCopyBuffer = ByteBuffer.allocate(mdPage.bodyRemaining())
      mdPage.setFlags(PageDirectoryFlags.METADATA)
    }
    val pageId = mdPage.pageId

    val (hash, chunk) = f.finish(pageId, leadId)
    chunk.position(chunk.position() + DefaultFormatter.HDR_LENGTH) // skip the chunk header
    // The read-only view is taken before appendMeta, so the copy below has its own position over
    // the same body bytes.
    val chunkCopyTmp = chunk.asReadOnlyBuffer()

    mdPage.appendMeta(leadId, hash, chunk)

    // mirror the chunk layout into the page copy buffer
    mdPageCopyBuffer.
      putShort(DefaultFormatter.CHUNK_MAGIC).
      putInt(chunkCopyTmp.remaining()).
      put(ChunkType.Refs).
      put(hash).
      put(chunkCopyTmp)

    return (leadId, pageId)
  }

  /**
   * Runs on the pool and flushes raw and metadata pages, so the snapshot only refers to pages
   * already written.
   */
  override def snapshot:Future[Seq[ChunkDir]] = {
    pool{
      writeDownRaw()
      writeDownMetadata()
      ri.snapshot
    }
  }

  override def push(tree: Array[Byte], level: Int) = {
    Future{
      logger.debug("push: level=%d tree=%02x%02x%02x%02x".format(level,tree(0),tree(1),tree(2),tree(3)))
      // Levels must be pushed one deeper at a time, starting at 0; level 0 reuses the initial
      // formatter without descending.
      assert(level == this.level + 1)
      this.level = level
      if(level > 0) ri = ri.descend()
    }
  }

  override def pop(tree: Array[Byte]) = {
    pool {
      logger.debug("pop: level=%d tree=%02x%02x%02x%02x".format(level,tree(0),tree(1),tree(2),tree(3)))
      if (level > 0) {
        // ascend yields the parent formatter and the lead id of the finished child directory,
        // which must equal the popped tree hash.
        val (ri2, leadId) = ri.ascend()
        verifyHash(tree, leadId)
        ri = ri2
        level -= 1
        mdPage.pageId // returns pageId of parent node
      } else {
        finishTree(tree)
      }
    }
  }

  def cleanup() {
    GCUtil.freeBuffer(rawBuffer)
    GCUtil.freeBuffer(mdBuffer)

    handle.close()
  }

  private[this] def finishTree(tree: Array[Byte]) = {
    assert(level == 0)
    val (leadId, pageId) = ri.finish
    verifyHash(tree, leadId)
    writeDownMetadata()

    // After this, linkToTree does nothing, and any push fails the level assertion.
    level = -2
    logger.debug(s"Finished replicating tree. hash=%02x%02x%02x%02x / page=$pageId".format(tree(0),tree(1),tree(2),tree(3)))

    pageId
  }

  override def linkToTree(tree: Array[Byte], pageId: PageId, bytes: Long, level: Int, useAbsOffset: Boolean) = {
    Future {
      if (this.level >= 0) {
        assert(ri.canAppend)
        ri.append(tree, pageId, bytes, ChunkType.Refs, useAbsOffset)
      } else {
        logger.debug(s"Not linking to tree. level=$level")
      }
    }
  }

  /**
   * Builds a data chunk and appends it to the raw page, starting a fresh page when it does not
   * fit. It mirrors the chunk bytes into pageCopyBuffer and links the chunk into the current tree
   * level.
   */
  override def appendChunk(hash: Array[Byte], raw:ByteBuffer) {
    val dataChunk = Chunk.dataChunkPut(raw, hash, 1, Encryption.encryptionAlgorithm.toByte)

    if(rawPage == null || !rawPage.canAppend(dataChunk.bytesOnPage)) {
      writeDownRaw()
      rawBuffer.clear()
      rawPage = handle.newFormatter(rawBuffer)
      pageCopyBuffer = ByteBuffer.allocate(rawPage.bodyRemaining()) // XXX: non-allocating formatter hack.
      // A fresh page must hold the chunk, so a chunk larger than an empty page stops here.
      assert(rawPage.canAppend(dataChunk.bytesOnPage))
    }
    rawPage.append(dataChunk)

    val pageCopyBufferPos = pageCopyBuffer.position() + DefaultFormatter.HDR_LENGTH + Constants.CHUNK_HEADER_BYTES // XXX: non-allocating formatter hack.
    pageCopyBuffer.
      putShort(DefaultFormatter.CHUNK_MAGIC).
      putInt(dataChunk.bytesOnPage).
      put(Chunk.ctype(dataChunk)).
      put(dataChunk.hash).
      put(dataChunk.chunkVersion).
      putInt(dataChunk.bytesInData).
      putInt(0). // repCount
      put(dataChunk.compress).
      put(dataChunk.crypt).
      put(Array[Byte](0, 0, 0)). // padd
      put(dataChunk.cryptHash).
      put(dataChunk.payload) // XXX: copy of payload!

    logger.debug("{}: New chunk {} / page {}",session.sessionId, dataChunk.hexHash(), rawPage.pageId)
    
    linkToChunk(hash, rawPage.pageId, dataChunk.bytesInData)
  }

  override def linkToChunk(hash: Array[Byte], pageId: PageId, bytes: Long) {
    assert(ri.canAppend)
    ri.append(hash, pageId, bytes)
  }

  private[this] def writeDownMetadata() {
    if(mdPage != null) {
      writeDownRaw() // if dedup chunks refer to raw page we need to flush raw pages first
      val (offset, bytes) = mdPage.writeDown(mdPageCopyBuffer.asReadOnlyBuffer())
      logger.debug("replicated metadata page. pageId=%d, offset=%d, bytes=%d".format(mdPage.pageId, offset, bytes))

      // The metadata page directory is indexed only after the page is written, using the offset
      // returned by writeDown.
      metadataIndex.indexPage(mdPage.bufferToPagedir(offset, bytes))

      mdPage = null
    }
  }

  private[this] def writeDownRaw() {
    if(rawPage != null) {
      val (offset, bytes) = rawPage.writeDown(pageCopyBuffer.asReadOnlyBuffer())
      logger.debug("replicated raw data. pageId=%d, offset=%d, bytes=%d".format(rawPage.pageId, offset, bytes))

      // index the written page's directory
      addToIndex(rawPage.bufferToPagedir(offset, bytes), offset)

      rawPage = null
    }
  }

  private[this] def verifyHash(expected: Array[Byte], got: Array[Byte]) {
    if(!util.Arrays.equals(expected, got)) {
      val msg = "verifyHash() failed at level %d. expected: %02x%02x%02x%02x got: %02x%02x%02x%02x".format(level,
        expected(0),expected(1),expected(2),expected(3),
        got(0),got(1),got(2),got(3)
      )
      logger.error(msg)
      throw new RuntimeException(msg)
    }
  }

  private[this] def addToIndex(dir: PageDirectory, offset: Long) {
    try {
      rawdataIndex.index(offset, dir)(ref => readHash(ref))
    } catch {
      // Indexing failures are logged and swallowed, so the raw page still counts as written and
      // rawPage is still reset.
      case t: Throwable => logger.error("Failed to index page: " + t, t)
    }
  }

  private def readHash(ref: Long) : Array[Byte] = {
    // The upper bits give the page offset and the low 12 bits give the chunk index, e.g. ref
    // 0x5003 gives offset 5 and index 3.
    val offset = ref >>> 12
    val index = ref & 0x0FFF
    logger.debug("readHash() offset==%d index=%d".format(offset,index))
    // A directory read that returns None is reported as a locked page.
    val pageDir = handle.readDirectory(handle.newPageHeaderBuffer, offset) match {
      case Some(dir) => dir
      case _ => throw new RuntimeException("Page %d is locked".format(offset))
    }
    pageDir.getHash(index.toInt)
  }

}
