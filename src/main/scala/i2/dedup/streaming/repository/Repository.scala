package i2.dedup.streaming.repository

import java.nio.ByteBuffer

import com.twitter.util.Future
import i2.dedup.db.MainIndex
import i2.dedup.repo2._
import i2.dedup.streaming.Snapshot
import i2.dedup.streaming.job.SoftIntr
import i2.dedup.streaming.thrift.DedupImageHeader

/** Logfiles, their page table and the object files of one repository. */
trait Repository {
  def newHandle(): RepositoryHandle
  def newReadonlyHandle: ReadonlyRepositoryHandle
  def fullSnapshot: Snapshot
  def incrementalSnapshot(fromOffset: Long): Snapshot
  /** True when the page's current copy lies in the range, or when the page is unknown. */
  def isPageCovered(range: DataRange, pageId: PageId): Boolean
  def affectedRange(offset: Long): DataRange
  def repair(range: DataRange): RepairReport
  def stats: RepositoryStats
  def flush(): Unit
  /** Pages were written and no write came for idleMillis. */
  def needFlush(idleMillis: Long): Boolean
  def close(): Unit

  /**
   * Runs mark with a function that keeps a page (true if newly kept), builds a GCKaczmarekTask over
   * the finished logfiles from its (dirty metadata pages, live filter, metadata index) and runs
   * sweep with it. live(hash, pageId) tells whether the chunk may be referenced, live(null, pageId)
   * whether the page may be.
   */
  def performGC[M, R](intr: SoftIntr)(
    mark: (SoftIntr, PageId => Boolean) => Future[((scala.collection.immutable.Seq[PageId], (Array[Byte], PageId) => Boolean, MainIndex), M)],
    sweep: (M, GCKaczmarekTask) => Future[R]): Future[R]
}

/** One object file per object id, holding its DedupImageHeader. */
trait MetadataRepository {
  def listObjectIds(): Seq[String]
  def getObject(oid: String): DedupImageHeader
  def existsObject(oid: String): Boolean
  def putObject(oid: String, hdr: DedupImageHeader): Unit
  def deleteObject(oid: String): Unit
}

trait ReadonlyRepositoryHandle {
  def newChunkDirBuffer: ByteBuffer = DefaultFormatter.chunkdirBuffer(Constants.LOGFILE_CAPACITY)
  def newPageHeaderBuffer: ByteBuffer = DefaultFormatter.newPageHeaderBuffer(Constants.LOGFILE_CAPACITY)
  /** The directory of the page's current copy; None while the page is locked. */
  def readPage(buf: ByteBuffer, pageId: PageId): Option[PageDirectory]
  def readChunk(buf: ByteBuffer, offset: Long): Chunk.Type
  def isPageCovered(snap: Snapshot, pageId: PageId): Boolean
  def close(): Unit
}

trait RepositoryHandle extends ReadonlyRepositoryHandle {
  def newFormatterBuffer: ByteBuffer =
    DefaultFormatter.newBackingBuffer(Constants.LOGFILE_CAPACITY, Constants.AVG_CHUNK_SIZE)
  /** A formatter for a new page. */
  def newFormatter(buf: ByteBuffer): Formatter
  /** A formatter whose page replaces the current copy of pageId. */
  def replacementFormatter(buf: ByteBuffer, pageId: PageId): Formatter
  /** The page directory at a packed offset; None while the page is locked. */
  def readDirectory(buf: ByteBuffer, offset: Long): Option[PageDirectory]
  def pageOffset(pageId: PageId): Option[Long]
  def referencePage(pageId: PageId): Unit
  def isPageLocked(pageId: PageId): Boolean
  /** The page has a newer copy than the one at offset. */
  def pageOverwritten(pageId: PageId, offset: Long): Boolean
}

trait PageTracker {
  def reference(pageId: PageId): Unit
}

case class RepositoryStats(uuid: String, label: String, path: String, bytes: Long, pages: Long,
                           logfiles: Int, objects: Int)

case class RepairReport(recovered: Int, bytesLost: Long)

class PageNotFoundException(val pageId: PageId) extends Exception(s"Page $pageId not found")
class ObjectNotFoundException(oid: String) extends Exception(s"Object $oid not found")
