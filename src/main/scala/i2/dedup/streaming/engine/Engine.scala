/*
 * Stores deduplicated chunks. An append checks the current page's write-buffer cache, then the
 * directory cache, then the indexing strategy; only unseen chunks go onto the current data page,
 * which is written down and indexed once it fills. Every chunk, new or duplicate, is then linked:
 * its page is referenced, the recovery-info formatter records it, and a running SHA-1 over the
 * chunk hashes is updated. At cut points that recovery info is pushed up and stored as chunk
 * directories on a separate metadata page. Appends for all engines run on one shared
 * single-threaded pool, and page writes are serialized by locking the Engine object.
 */
package i2.dedup.streaming.engine

import java.nio.ByteBuffer
import java.util.Arrays

import com.twitter.concurrent.NamedPoolThreadFactory
import com.twitter.util.{Future, FuturePool}
import i2.dedup.GCUtil.freeBuffer
import i2.dedup.Hashable
import i2.dedup.metric.Helper._
import i2.dedup.repo2._
import i2.dedup.streaming.ClientSession
import i2.dedup.streaming.repository.RepositoryHandle
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.DirectoryCache
import i2.dedup.streaming.repository.PageTracker
import i2.dedup.util.Logging

import scala.collection.mutable

object Engine {
  /**
   * RI_CAPACITY forces a recovery-info push after 2048 linked chunks; MIN_CHUNKS is the fewest
   * chunks a cut hash may close.
   */
  private val RI_CAPACITY = 2048
  private val MIN_CHUNKS =  512

  val SAMPLE_RATE = 10

  def newChunkdirBuffer() = DefaultFormatter.chunkdirBuffer(RI_CAPACITY)
  def newFormatter(buffer: ByteBuffer) = {
    buffer.clear()
    DefaultFormatter.chunkDirFormatter(0L, buffer)
  }

  /**
   * A single thread runs every engine's append bodies one at a time in submission order; it is not
   * a daemon, so closeAppender must shut it down.
   */
  val appender = FuturePool(java.util.concurrent.Executors.newSingleThreadExecutor(new NamedPoolThreadFactory("appender", makeDaemons = false)))

  def closeAppender(): Unit = {
    appender.executor.shutdown()
  }
}

/**
 * An engine encapsulates indexing and storage strategy and provides methods to store chunks.
 */
class Engine(
    val shandle: RepositoryHandle,
    val statsHandle: StatsHandle,
    val is: Strategy,
    val pageTracker: PageTracker,
    val sess: Option[ClientSession] = None)
  extends Logging {
  import i2.dedup.streaming.engine.Engine._

  private[this] val dirCache = new DirectoryCache(shandle)

  /**
   * Maps wrapped hashes of chunks on the not-yet-written data page to their bytesInData; it is
   * cleared on every flush because all entries refer to formatter.pageId.
   */
  private[this] val writeBufferCache = new mutable.HashMap[mutable.ArrayBuffer[Byte], Int]

  private[this] val formatterBuffer = shandle.newFormatterBuffer
  private[this] var formatter = shandle.newFormatter(formatterBuffer)

  /**
   * Scratch buffer reused by readHash and readHashDummy, cleared before each directory read.
   */
  private[this] val lookasideBuffer = shandle.newChunkDirBuffer

  private[this] val mdBuffer = shandle.newFormatterBuffer
  private[this] var mdFormatter = newMdFormatter

  /**
   * writeDown is the callback the recovery-info formatter uses to place finished chunk directories
   * on the metadata page.
   */
  private[this] val rif = new RecoveryInfoFormatter(newChunkdirBuffer, newFormatter, writeDown)

  /**
   * Running digest over the hashes linked since the last push, checked against the lead id
   * returned by rif.pushUp.
   */
  private[this] val cdirMD = java.security.MessageDigest.getInstance("SHA-1")

  private[this] implicit val __logger = logger.underlying

  private[this] var chunksInFlight = 0
  
  /**
   * Reuses mdBuffer, so the previous metadata page must already be written down before this is
   * called.
   */
  private[this] def newMdFormatter: Formatter = {
    mdBuffer.clear()
    val f = shandle.newFormatter(mdBuffer)
    f.setFlags(PageDirectoryFlags.METADATA)
    f
  }
  
  /**
   * Decodes the reference like readHash, for example 0x5003 gives offset 5 and index 3, reads the
   * directory, but returns a fresh 20-byte array instead of a stored hash.
   */
  private def readHashDummy(reference: Long): Array[Byte] = {
    val offset = reference >>> 12
    val index  = reference & 0xFFF

    debug("readHash() offset==%d index=%d".format(offset, index))

    lookasideBuffer.clear()
    shandle.readDirectory(lookasideBuffer, offset)
    new Array[Byte](20)
  }

  /**
   * Throws when the directory at the offset cannot be read rather than returning a hash.
   */
  private def readHash(reference: Long): Array[Byte] = time(EngineMetric.readHashLatency) {
    val offset = reference >>> 12
    val index  = reference & 0xFFF

    debug("readHash() offset==%d index=%d".format(offset, index))

    lookasideBuffer.clear()
    val dir = shandle.readDirectory(lookasideBuffer, offset)
    if(dir.isEmpty) {
      throw new IllegalStateException(s"Could not index page at offset ${offset}, maybe locked by GC")
    }
    dir.get.getHash(index.toInt)
  }

  private[this] def wrap(h: Array[Byte]): mutable.ArrayBuffer[Byte] = {
    // copies the hash so it can serve as a map key with structural equality
    (new mutable.ArrayBuffer[Byte]) ++= h
  }

  /**
   * A write-buffer hit returns the current formatter's page id, since that cache only holds chunks
   * on that page.
   */
  private[this] def cacheLookup(h: Hashable): Option[(PageId, Int)] = {
    val result = writeBufferCache.get(wrap(h.value))
    if (result.isDefined) {
      statsHandle.writeBufferHit();
      Some(formatter.pageId, result.get)
    } else {
      dirCache.lookup(h.value)
    }
  }

  /**
   * On a strategy hit the page directory at the reference's offset is loaded into dirCache and
   * looked up again, so the result can still be None if that directory lacks the hash.
   */
  def lookup(h: Hashable): Option[(PageId, Int)] = {
    val cacheHit = cacheLookup(h)
    if (cacheHit.isDefined) {
      cacheHit
    } else {
      is.lookup(h) match {
        case Some((chunkRef, _)) =>
          val offset = chunkRef >>> 12
          dirCache.warm(offset)
          dirCache.lookup(h.value)
        case None => None
      }
    }
  }

  /**
   * Returns a future of the page id; duplicates are counted as avoided bytes, and both paths are
   * linked for recovery info.
   */
  def append(h: Hashable, chunk: ByteBuffer) = Engine.appender {
    val pageId = lookup(h) match {
      case Some((id, _)) =>
        statsHandle.avoidedChunk(chunk.remaining())

        id
      case None =>
        doAppend(chunk, h.value)
    }

    _linkToChunk(h.value, pageId, chunk.remaining())

    pageId
  }

  /**
   * For callers that already know the chunk's page; always counted as an avoided chunk.
   */
  def linkToChunk(hash: Array[Byte], pageId: PageId, length: Int): Unit = {
    statsHandle.avoidedChunk(length)
    _linkToChunk(hash, pageId, length)
  }

  def isPageLocked(pageId: PageId): Boolean = shandle.isPageLocked(pageId)

  private[this] def _linkToChunk(hash: Array[Byte], pageId: PageId, length: Int): Unit = {
    logger.trace("chunk %x%x%x%x%x%x / page %d / length %d".format(hash(0), hash(1), hash(2), hash(3), hash(4), hash(5), pageId, length));
    shandle.referencePage(pageId)
    rif.append(hash, pageId, length)
    cdirMD.update(hash)
    chunksInFlight += 1

    // && binds tighter than ||: a cut hash at chunk 300 does not push, one at chunk 600 does, and
    // with no cut the push happens at chunk 2048.
    if(HashUtil.isCut(hash) && chunksInFlight >= MIN_CHUNKS || chunksInFlight == RI_CAPACITY) {
      // The digest is taken before pushUp so the assertion can compare it with the lead id the
      // formatter computed.
      val leadId = cdirMD.digest()
      val actualLeadId = rif.pushUp()
      assert(Arrays.equals(leadId, actualLeadId))
      cdirMD.reset()
      chunksInFlight = 0
    }
  }

  /**
   * rif.finish may append to the metadata page through writeDown, so it precedes flushMD; buffers
   * are freed only after both pages are written, and the handle is closed last.
   */
  def cleanup(): Future[(Array[Byte], PageId)] = Future {
    cdirMD.digest()
    val result = rif.finish
    indexFormatter()
    flushMD()
    dirCache.cleanup()
    freeBuffers()
    debug("Finished.")
    shandle.close()
    result
  }

  private[this] def freeBuffers(): Unit = {
    freeBuffer(formatterBuffer)
    freeBuffer(mdBuffer)
  }

  /**
   * Only page chunks are indexed, and only when the handle does not report the page overwritten
   * for that offset.
   */
  def rebuildIndex(offset: Long, chunk: Chunk.Type): Unit = chunk match {
    case Chunk.Page(body, _) =>
      val dir = DefaultFormatter.pageDirectory(offset, body)
      debug("Re-Building Index from page %d offset %d".format(dir.pageId, offset))
      if (!shandle.pageOverwritten(dir.pageId, offset)) {
        is.index(offset, dir)(readHash)
      } else {
        debug("Not indexing overwritten page %d / offset %d".format(dir.pageId, offset))
      }
    case _ => // don't care
  }

  /**
   * Both page ids are referenced before flushing; flushFormatter starts a new data formatter
   * itself, but flushMD does not, hence the explicit replacement.
   */
  def snapshot(): Seq[ChunkDir] = {
    EngineMetric.snapshots.inc()
    debug("Creating snapshot of running engine")

    shandle.referencePage(formatter.pageId)
    shandle.referencePage(mdFormatter.pageId)
    flushFormatter()
    flushMD()

    dirCache.foreachReferencedPage(shandle.referencePage)

    // create new formatter (old one has been written by call to flushMD())
    mdFormatter = newMdFormatter

    // finally checkpoint recovery info
    rif.snapshot
  }

  def compressionEffect(): Long = statsHandle.compressionEffect()

  /**
   * If the chunk does not fit, the page is flushed; the assertion requires any single chunk to fit
   * on an empty page.
   */
  private[this] def doAppend(raw: ByteBuffer, hash: Array[Byte]): PageId = {
    val chunk = Chunk.dataChunkPut(raw, hash, 1.toByte, Encryption.encryptionAlgorithm.toByte)

    statsHandle.newChunk(chunk)

    if (!formatter.canAppend(chunk.bytesOnPage)) {
      flushFormatter()
      assert(formatter.canAppend(chunk.bytesOnPage))
    }
    formatter.append(chunk)
    debug("New chunk "+chunk.hexHash() + " / page " + formatter.pageId)
    writeBufferCache += (wrap(chunk.hash) -> chunk.bytesInData)

    formatter.pageId
  }

  private[this] def doAppend(rawChunk: Chunk.Raw): PageId = {
    val chunk = Chunk.compressOpt(rawChunk).getOrElse(Chunk.encrypt(rawChunk))

    statsHandle.newChunk(chunk)

    if (!formatter.canAppend(chunk.bytesOnPage)) {
      flushFormatter()
      assert(formatter.canAppend(chunk.bytesOnPage))
    }
    formatter.append(chunk)
    debug("New chunk "+chunk.hexHash() + " / page " + formatter.pageId)
    writeBufferCache += (wrap(chunk.hash) -> chunk.bytesInData)

    formatter.pageId
  }

  /**
   * Indexing comes first because indexFormatter reads the page directory back out of
   * formatterBuffer before it is cleared.
   */
  private[this] def flushFormatter(): Unit = {
    indexFormatter()
    writeBufferCache.clear()
    formatterBuffer.clear()
    formatter = shandle.newFormatter(formatterBuffer)
  }

  private[this] def indexFormatter(): Unit = {
    debug("Adding Page to index: " + formatter.pageId)

    // The lock is on the Engine companion object, so this write excludes writes from every engine
    // instance.
    val (offset, length) = Engine.synchronized {
      // page writes are serialized across all engines
      time(EngineMetric.pageWriteLatency) {
        formatter.writeDown
      }
    }

    shandle.referencePage(formatter.pageId)

    // A read-only view covering the written directory, for example bytes HDR_LENGTH through
    // HDR_LENGTH+length, so the formatter's own buffer position is untouched.
    val buf = formatterBuffer.asReadOnlyBuffer().position(DefaultFormatter.HDR_LENGTH).limit(DefaultFormatter.HDR_LENGTH + length).asInstanceOf[ByteBuffer]
    val dir = DefaultFormatter.pageDirectory(offset, buf)
    is.index(offset, dir)(readHashDummy)

    statsHandle.doneRawPage()
  }

  private[this] def writeDown(cdf: ChunkDirFormatter, leadId: LeadId) = {
    writeRecoveryInfo(cdf, leadId)
  }

  /**
   * When the chunk directory does not fit, the metadata page is written and a new one started; the
   * returned pair ties the lead id to the metadata page holding it.
   */
  private[this] def writeRecoveryInfo(cdf: ChunkDirFormatter, leadId: LeadId) = {
    if(!mdFormatter.canAppend(cdf.byteSize)) {
      flushMD()
      mdFormatter = newMdFormatter
      assert(mdFormatter.canAppend(cdf.byteSize))
    }

    val pageId = mdFormatter.pageId
    val (hash, chunk) = cdf.finish(pageId, leadId)
    // Skips the header bytes so only the chunk directory body is counted and appended.
    chunk.position(chunk.position() + DefaultFormatter.HDR_LENGTH)

    statsHandle.newMetadataChunk(chunk.remaining())
    mdFormatter.appendMeta(leadId, hash, chunk)
    (leadId, pageId)
  }

  /**
   * Leaves mdFormatter in place, so callers that continue writing must create a new one.
   */
  private[this] def flushMD(): Unit = {
    val (offset, length) = time(EngineMetric.mdWriteLatency) {
      pageTracker.reference(mdFormatter.pageId)
      mdFormatter.writeDown
    }

    debug("Wrote metadata. PageId="+mdFormatter.pageId+ " -> "+offset)
    logger.info(s"Wrote metadata. PageId: ${mdFormatter.pageId} -> $offset")

    val buf =  mdBuffer.asReadOnlyBuffer().position(DefaultFormatter.HDR_LENGTH).limit(DefaultFormatter.HDR_LENGTH + length).asInstanceOf[ByteBuffer]
    val dir = DefaultFormatter.pageDirectory(offset, buf)
    is.index(offset, dir)(readHash)

    statsHandle.doneMetadataPage()
  }

  /**
   * Each error is counted, then reported to the client session when present, otherwise to the
   * logger.
   */
  private[this] def error(msg: String): Unit = {
    statsHandle.errorEvent()
    if(sess.isDefined) {
      sess.get.error(msg)
    } else {
      logger.error(msg)
    }
  }

  private[this] def error(msg: String, e: Throwable): Unit = {
    statsHandle.errorEvent()
    if(sess.isDefined) {
      sess.get.error(msg, e)
    } else {
      logger.error(msg, e)
    }
  }

  private[this] def debug(msg: String): Unit = {
    if(sess.isDefined) {
      sess.get.debug(msg)
    } else {
      logger.debug(msg)
    }
  }
}
