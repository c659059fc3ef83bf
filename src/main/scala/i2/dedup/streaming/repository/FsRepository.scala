/*
 * Keeps pages in append-only logfiles and one Thrift-encoded header file per object, and repairs
 * and garbage-collects them. The companion object creates and checks a repository and opens it,
 * cutting logfiles back at unfinished or corrupt pages until FsBackingStore can be built. The
 * class loads each page's current offset into pageTable, which reads, writes, repair and GC all go
 * through and update. Handles write pages through formatters whose callback repoints pageTable and
 * marks the repository dirty for flush. performGC runs the caller's mark phase, then gives the
 * sweep a GcTask that copies live chunks out of old logfiles, locking each page while it is
 * rewritten.
 */
package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardOpenOption}
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import akka.actor.ActorRef
import com.twitter.scrooge.BinaryThriftStructSerializer
import com.twitter.util.Future
import i2.dedup.{GCUtil, ShaHash}
import i2.dedup.db.MainIndex
import i2.dedup.repo2._
import i2.dedup.repo2.Constants._
import i2.dedup.repo2.PageDirectory.MetaData
import i2.dedup.repo2.fs._
import i2.dedup.streaming.{ServerOptions, ServerPaths, Snapshot}
import i2.dedup.streaming.domain.Si3MetaData
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.job.SoftIntr
import i2.dedup.streaming.newgc.GCRecommender
import i2.dedup.streaming.recovery.CachingRecoverEngine
import i2.dedup.streaming.s3.LocalDataFile
import i2.dedup.streaming.s3.data.DataFilesKeeper.LocalDataFileList
import i2.dedup.streaming.thrift.DedupImageHeader
import i2.dedup.util.{Logging, SimpleRepositoryPool}
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TMemoryInputTransport

import scala.collection.JavaConverters._
import scala.collection.{immutable, mutable}
import scala.util.Try

object FsRepository extends Logging {
  /**
   * Written to the version file by create; check compares the trimmed file contents with it and
   * returns IncompatibleVersion on any difference.
   */
  val VERSION = "1"

  /**
   * The outcome of check: whether a repository is there, whether its encryption state allows
   * opening it, and whether its version matches.
   */
  sealed trait CheckResult
  case object RepoExists extends CheckResult
  case object RepoNotExists extends CheckResult
  case class RepoNeedsUpgrade(upgradeFun: () => Unit) extends CheckResult
  case class IncompatibleVersion(found: String, expected: String) extends CheckResult
  case object EncryptWrongPassword extends CheckResult
  case object EncryptBroken extends CheckResult
  case object EncryptPasswordMissing extends CheckResult
  case object EncryptSecretMissing extends CheckResult
  case object EncryptWrongCharInPassword extends CheckResult
  case object EncryptReEncrypt extends CheckResult

  def create(opts: ServerOptions, label: String, uuid: String): Unit = {
    val paths = new ServerPaths(opts)
    // Refuses to run over any earlier init, even a partial one: a single leftover uuid, label or
    // version file is enough to throw.
    if (Seq(paths.uuidFile, paths.labelFile, paths.versionFile).exists(Files.exists(_)))
      throw new IllegalStateException(s"Repository already initialised in ${paths.baseDir}; init refused")
    Seq(paths.baseDir, paths.backingStore, paths.objectDir).foreach(Files.createDirectories(_))
    Files.write(paths.uuidFile, uuid.getBytes)
    Files.write(paths.labelFile, label.getBytes)
    // The version file is written last, so check reports RepoNotExists until this final write has
    // succeeded.
    Files.write(paths.versionFile, VERSION.getBytes)
    logger.info(s"Created repository $label ($uuid) in ${paths.baseDir}")
  }

  /** Checks the password against the secret file (written on the first start with one), then the version. */
  def check(paths: ServerPaths): CheckResult =
    if (!Files.exists(paths.versionFile)) RepoNotExists
    else Encryption.checkPassword(paths.secretFile, "") match {
      case EncryptionState_WrongPassword => EncryptWrongPassword
      case EncryptionState_Broken => EncryptBroken
      case EncryptionState_MissingPassword => EncryptPasswordMissing
      case EncryptionState_MissingSecreteFile => EncryptSecretMissing
      case EncryptionState_WrongCharInPassword => EncryptWrongCharInPassword
      case EncryptionState_ReEncrypt => EncryptReEncrypt
      // Every other encryption state falls through to the version test; the contents are trimmed
      // so a trailing newline still matches.
      case _ =>
        val found = new String(Files.readAllBytes(paths.versionFile)).trim
        if (found == VERSION) RepoExists else IncompatibleVersion(found, VERSION)
    }

  /**
   * Opens the repository. An unfinished logfile that ends inside a page is cut back to its last
   * whole page, and one holding a corrupt page is cut before it; onBootError hears of each.
   */
  def apply(paths: ServerPaths, meta: Si3MetaData, atfDedupeEnabled: Boolean, minFree: Long,
            onBootError: (DataRange, RepairReport, Throwable) => Unit): FsRepository = {
    val dir = paths.backingStore
    val logfiles = LogfileDirectory.list(dir)
    // Sizes are taken before PageRemover may shorten the logfiles, so any logfile that became
    // shorter is reported below with the exact number of bytes cut.
    val sizes = logfiles.map { case (id, path) => id -> Files.size(path) }
    new PageRemover().inspectLogFiles(logfiles.values)
    for ((id, path) <- logfiles if Files.size(path) < sizes(id)) {
      val lost = sizes(id) - Files.size(path)
      // The reported range starts at the logfile's first offset and spans its length before the
      // cut; the report has no recovered pages, only lost bytes.
      onBootError(range(id << LOGFILE_OFFSET_SHIFT, sizes(id)), RepairReport(0, lost),
        new IncompleteWriteException(s"$path ended inside a page; $lost bytes cut"))
    }
    // Each CorruptionException cuts the logfile holding the bad offset at the page containing it
    // and retries, so several corrupt pages are dealt with one per attempt until the backing store
    // opens.
    def open(): FsBackingStore =
      try new FsBackingStore(dir, minFree) catch {
        case e: CorruptionException =>
          // The range is computed before truncateAt runs, so its length is that of the logfile
          // before the cut.
          val r = range(e.offset, Files.size(LogfileDirectory.logfilePath(dir, e.offset >>> LOGFILE_OFFSET_SHIFT)))
          onBootError(r, truncateAt(dir, e.offset), e)
          open()
      }
    val repo = new FsRepository(paths, meta, open(), minFree)
    GeneralEventer.publishEvent(GeneralEventer.RepositoryBooted)
    repo
  }

  /** The range of the logfile holding offset, given its length. */
  private def range(offset: Long, length: Long): DataRange = new DataRange {
    // Clearing the low bits gives the logfile's first offset; or-ing in the length acts as adding
    // it while the length fits in those bits, e.g. start = 3 << LOGFILE_OFFSET_SHIFT and length
    // 5000 give until = start + 5000.
    val start = offset & ~LOGFILE_OFFSET_MASK
    val until = start | length
  }

  /** Cuts an unfinished logfile at the page that holds offset. */
  private def truncateAt(dir: Path, offset: Long): RepairReport = {
    // The high bits of offset name the logfile; the low bits, masked below, are the position
    // within it.
    val path = LogfileDirectory.logfilePath(dir, offset >>> LOGFILE_OFFSET_SHIFT)
    val ch = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE)
    try {
      // Pages start right after the logfile header; if offset points before the first page, end
      // stays at HDR_SIZE and only the header is kept.
      var pos = HDR_SIZE
      var end = pos
      val hdr = ByteBuffer.allocate(DefaultFormatter.HDR_LENGTH)
      // walk page by page: a page is its header chunk followed by its chunks
      while (pos <= (offset & LOGFILE_OFFSET_MASK) && pos < ch.size) {
        // end keeps the start of the last page beginning at or before the target, and the file is
        // cut there: with pages at HDR_SIZE, A and B and a target between A and B, the file is
        // truncated to A.
        end = pos
        hdr.clear(); ch.read(hdr, pos)
        // The int at byte 2 of a header is the length that follows it, so this step skips the
        // page's header chunk.
        pos += DefaultFormatter.HDR_LENGTH + hdr.getInt(2)
        // The header chunk's length gives the number of chunks after it: a length of 72 means (72
        // - 16) / 28 = 2 chunks, each skipped by its own header length.
        val n = (hdr.getInt(2) - 16) / 28
        for (_ <- 0 until n) { hdr.clear(); ch.read(hdr, pos); pos += DefaultFormatter.HDR_LENGTH + hdr.getInt(2) }
      }
      // lost counts everything from the cut to the end of the file, not only the corrupt page.
      val lost = ch.size - end
      ch.truncate(end)
      RepairReport(0, lost)
    } finally ch.close()
  }

  /**
   * Encodes object headers for putObject; getObject decodes them directly with TBinaryProtocol.
   */
  private val serializer = new BinaryThriftStructSerializer[DedupImageHeader] { def codec = DedupImageHeader }

  /** The pages it was given, in order and without repeats; apply tells whether a page is new. */
  class DirtyPagesTracker extends (PageId => Boolean) {
    /**
     * Insertion-ordered, so getPageIdLog lists pages in the order they were first given.
     */
    private[this] val pages = mutable.LinkedHashSet.empty[PageId]
    def apply(pageId: PageId): Boolean = pages.add(pageId)
    def getPageIdLog(): immutable.Seq[PageId] = pages.toList
  }

  /** Asks for the finished logfiles (listLogFiles(true)), to be answered to ref as DataFilesKeeper.LocalDataFileList. */
  case class ListDataFiles(ref: ActorRef) extends GeneralEventer.Command

  /** A logfile: its name (the start offset as 19 digits, then .ddl) and length. */
  case class LogFile(fileName: String, size: Long, path: Path)
}

class FsRepository(paths: ServerPaths, meta: Si3MetaData, val backingStore: FsBackingStore, minFree: Long)
  extends Repository with MetadataRepository with Logging {
  import FsRepository._

  private[this] val dir = paths.backingStore
  /** pageId -> packed offset of its current copy */
  private[this] val pageTable = new ConcurrentHashMap[PageId, Long]()
  /**
   * Pages GC is rewriting right now; readPage and readDirectory return None for them, and GC
   * removes each again in a finally block.
   */
  private[this] val lockedPages = ConcurrentHashMap.newKeySet[PageId]()
  /**
   * Filled by handles' referencePage and by the mark callback, cleared at the start of each
   * performGC; GC keeps these pages whole.
   */
  private[this] val referencedPages = ConcurrentHashMap.newKeySet[PageId]()
  /**
   * Set by every page write, repair and GC clean; cleared by flush.
   */
  @volatile private[this] var dirty = false
  /**
   * Milliseconds of the last page write, for the idle test in needFlush.
   */
  @volatile private[this] var lastWrite = 0L

  {
    // A short-lived reader fills pageTable from every page in the store and is closed even if the
    // scan fails.
    val h = new FsBackingStoreHandle(dir, minFree)
    try h.allPages((pid, offset) => pageTable.put(pid, offset)) finally h.close()
  }
  /**
   * Ids continue after the highest loaded one, starting at 1 when empty: pages 1, 4 and 9 make the
   * next id 10.
   */
  private[this] val nextPageId = new AtomicLong(
    if (pageTable.isEmpty) 1L else pageTable.keySet.asScala.max + 1)
  // Answers ListDataFiles with finished logfiles only, each marked force = false.
  GeneralEventer.subscribe("FsRepository") {
    case ListDataFiles(ref) => ref ! LocalDataFileList(listLogFiles(finishedOnly = true).values.toSeq
      .map(f => LocalDataFile(f.fileName, f.size, f.path, force = false)))
  }
  logger.info(s"Repository ${meta.label} opened: ${pageTable.size} pages in ${paths.baseDir}")

  def isDirty: Boolean = dirty

  /** FSCK's lost+found records in baseDir/lostnfound; FSCK closes (merges) it after every run. */
  lazy val lostnFoundStore = SimpleRepositoryPool.Store(paths.baseDir.resolve("lostnfound")).repo("lostnfound")

  def newHandle(): RepositoryHandle = new Handle
  def newReadonlyHandle: ReadonlyRepositoryHandle = new Handle

  def fullSnapshot: Snapshot = incrementalSnapshot(0L)

  def incrementalSnapshot(fromOffset: Long): Snapshot = {
    val s = backingStore.mkSnapshot(Some(fromOffset))
    // The range runs from fromOffset to the store's current maximum offset; nextPageId - 1 is the
    // last id handed out.
    Snapshot(s.segments, new DataRange { val start = fromOffset; val until = s.maxOffset }, nextPageId.get - 1)
  }

  def isPageCovered(range: DataRange, pageId: PageId): Boolean =
    // True when the page's current copy lies in range, and also when the page is unknown, since
    // forall on an empty Option is true.
    Option(pageTable.get(pageId)).forall(range.contains(_))

  def affectedRange(offset: Long): DataRange = backingStore.affectedRange(offset)

  /**
   * Keeps the good pages of the logfile that holds range: they are copied to the logfile being
   * written and the old one is moved to the trash. Pages that fail their checks are dropped.
   */
  def repair(range: DataRange): RepairReport = synchronized {
    val id = range.start >>> LOGFILE_OFFSET_SHIFT
    // If the damaged logfile is the one being written, it is finished before its pages are copied
    // and before it is deleted below.
    if (id == backingStore.currentOfileId) backingStore.finish()
    var recovered = 0
    var kept = 0L
    val buf = DefaultFormatter.chunkdirBuffer(LOGFILE_CAPACITY)
    val reader = new FsBackingStoreHandle(dir, minFree)
    val ch = FileChannel.open(LogfileDirectory.logfilePath(dir, id), StandardOpenOption.READ)
    // Only pages whose current copy lies in this logfile are copied; superseded copies there
    // simply count toward lost.
    try for ((pid, offset) <- pageTable.asScala.toSeq if (offset >>> LOGFILE_OFFSET_SHIFT) == id) {
      try {
        buf.clear()
        val pageDir = reader.readPageDirectory(buf, offset)
        // After reading, buf's limit is the length of the page header, which splits header from
        // body below.
        val headerLength = buf.limit
        var end = offset + headerLength
        // end becomes the end of the last chunk the directory visits, so the page spans from its
        // offset to there.
        pageDir.sample(1)(md => end = md.offset + DefaultFormatter.HDR_LENGTH + md.bytesOnPage)
        val page = ByteBuffer.allocate((end - offset).toInt)
        while (page.hasRemaining)
          // Reads at the position within the file; a page running past the end of the file throws
          // and is treated as lost.
          if (ch.read(page, (offset & LOGFILE_OFFSET_MASK) + page.position) < 0) throw new java.io.EOFException(s"Page $pid ends past the logfile")
        val header = page.duplicate.position(0).limit(headerLength).asInstanceOf[ByteBuffer]
        val body = page.duplicate.position(headerLength).asInstanceOf[ByteBuffer]
        DefaultFormatter.validatePageBody(body.slice.position(body.remaining).asInstanceOf[ByteBuffer], pid)
        val blockHash = java.util.Arrays.copyOfRange(page.array, 7, DefaultFormatter.HDR_LENGTH)
        // The good page is appended again under the same id and pageTable points at the new copy.
        pageTable.put(pid, backingStore.append(blockHash, header, body, pid, ByteBuffer.allocate(0)))
        recovered += 1
        kept += page.limit
      } catch {
        case e: Exception =>
          logger.error(s"Page $pid at offset $offset is lost: $e")
          // remove(pid, offset) drops the entry only if it still points at this copy, so a page
          // written anew meanwhile stays.
          pageTable.remove(pid, offset)
      }
    } finally { ch.close(); reader.close() }
    // lost is the body minus what was copied: a logfile of HDR_SIZE + 10000 bytes with 7000 bytes
    // copied reports 3000 lost.
    val lost = Files.size(LogfileDirectory.logfilePath(dir, id)) - HDR_SIZE - kept
    // The copies are made durable before the old logfile is moved to the trash.
    backingStore.finish()
    backingStore.delete(id, paths.trash)
    dirty = true
    RepairReport(recovered, lost)
  }

  def stats: RepositoryStats = RepositoryStats(meta.uuid, meta.label, paths.baseDir.toString,
    backingStore.stats.size, pageTable.size, LogfileDirectory.list(dir).size, listObjectIds().size)

  /** Finishes the logfile being written, which makes it durable and lets it be copied elsewhere. */
  def flush(): Unit = {
    // dirty is cleared before finish, so a page written while finish runs sets it again and
    // needFlush still sees it.
    dirty = false
    backingStore.finish()
  }

  /**
   * True only with unflushed writes and no write for idleMillis: lastWrite 1000, now 6000 and
   * idleMillis 5000 give true, idleMillis 6000 gives false.
   */
  def needFlush(idleMillis: Long): Boolean = dirty && System.currentTimeMillis - lastWrite >= idleMillis

  def close(): Unit = backingStore.close()

  /* MetadataRepository: one file per object in objectDir */

  def listObjectIds(): Seq[String] = {
    val s = Files.list(paths.objectDir)
    // Every file name in objectDir counts as an object id; the directory stream is closed even if
    // listing fails.
    try s.iterator.asScala.map(_.getFileName.toString).toList finally s.close()
  }

  def getObject(oid: String): DedupImageHeader = {
    val file = paths.objectDir.resolve(oid)
    if (!Files.exists(file)) throw new ObjectNotFoundException(oid)
    DedupImageHeader.decode(new TBinaryProtocol(new TMemoryInputTransport(Files.readAllBytes(file))))
  }

  def existsObject(oid: String): Boolean = Files.exists(paths.objectDir.resolve(oid))

  /** Written to a temporary file first, so an object file is always whole. */
  def putObject(oid: String, hdr: DedupImageHeader): Unit = {
    val file = paths.objectDir.resolve(oid)
    // The temporary file sits beside objectDir rather than in it, so listObjectIds never sees a
    // half-written object.
    val tmp = paths.objectDir.resolveSibling(oid + ".tmp")
    Files.write(tmp, serializer.toBytes(hdr))
    // The object appears in one rename step, and the event is published only once the file is in
    // place.
    Files.move(tmp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    GeneralEventer.publishEvent(GeneralEventer.ObjectFileAdded(file))
  }

  def deleteObject(oid: String): Unit = Files.deleteIfExists(paths.objectDir.resolve(oid))

  /*
   * GC. Pages referenced by uploads since the GC started, and those mark keeps (reached from
   * running uploads), are kept whole. A page is locked while GC rewrites it.
   */
  def performGC[M, R](intr: SoftIntr)(
    mark: (SoftIntr, PageId => Boolean) => Future[((immutable.Seq[PageId], (Array[Byte], PageId) => Boolean, MainIndex), M)],
    sweep: (M, GCKaczmarekTask) => Future[R]): Future[R] = {
    // Clearing first means only pages referenced during this run are protected; uploads keep
    // adding through Handle.referencePage while mark runs.
    referencedPages.clear()
    mark(intr, pageId => referencedPages.add(pageId)).flatMap { case ((dirtyPages, live, metadataIndex), m) =>
      val task = new GcTask(dirtyPages, live, metadataIndex)
      // ensure closes the task's readers and buffers whether sweep succeeds or fails.
      sweep(m, task).ensure(task.close())
    }
  }

  private class GcTask(dirtyPages: Seq[PageId], live: (Array[Byte], PageId) => Boolean, metadataIndex: MainIndex)
    extends GCKaczmarekTask {
    import GCKaczmarekTask._
    import GCRecommender._

    /**
     * Only logfiles that exist and have their header written, the test listLogFiles uses for
     * finished ones, are offered, in reverse snapshot order.
     */
    val logfiles: Seq[BackingStoreSnapshot] =
      backingStore.mkSnapshot().segments.filter(_.path.exists(Encryption.isDdlHeaderWritten)).reverse

    private[this] val reader = new FsBackingStoreHandle(dir, minFree)
    private[this] val handle = new Handle
    private[this] val recoverEngine = new CachingRecoverEngine(handle, 10)
    /**
     * Two buffers, so readHash, called while a rewritten page is indexed, does not overwrite a
     * directory read into dirBuf.
     */
    private[this] val dirBuf, hashBuf = handle.newPageHeaderBuffer
    private[this] val chunkBuf = handle.newChunkDirBuffer // a chunk dir may be larger than a data chunk
    /**
     * Target for rebuilt chunk directories, apart from chunkBuf, which still holds the chunk being
     * rebuilt.
     */
    private[this] val cdirBuf = handle.newChunkDirBuffer
    private[this] val pageBuf = handle.newFormatterBuffer

    /** Unmarked pages go, pages with an unmarked chunk are rewritten, the others are kept whole. */
    private[this] val recommend: GCRecommender = new GCRecommender {
      // Checked in order: a page referenced during this run is kept whole; a page live rejects
      // with a null hash is deleted; otherwise one chunk live rejects is enough to rewrite the
      // page.
      def apply(d: PageDirectory, pageId: PageId, offset: Long): PageStatus =
        if (referencedPages.contains(pageId)) Ignore
        else if (!live(null, pageId)) Delete
        else {
          var dead = false
          d.sample(1)(md => dead ||= !live(md.hash, pageId))
          if (dead) GC else Ignore
        }
    }

    /**
     * The per-chunk filter rewrite uses: every chunk for Ignore, only live ones for GC, none for
     * Delete.
     */
    private[this] def keep(status: PageStatus, pageId: PageId): MetaData => Boolean = status match {
      case Ignore => _ => true
      case GC => md => live(md.hash, pageId)
      case Delete => _ => false
    }

    /** (pageId, offset) of the current copies in the logfile, in file order. */
    private[this] def pagesOf(l: BackingStoreSnapshot): Seq[(PageId, Long)] =
      // Matches by the high bits of each offset, so superseded copies in the logfile are skipped;
      // sorting by offset reads the file front to back.
      pageTable.asScala.toSeq.filter(_._2 >>> LOGFILE_OFFSET_SHIFT == l.startOffset >>> LOGFILE_OFFSET_SHIFT).sortBy(_._2)

    private[this] def readDir(offset: Long): PageDirectory = {
      dirBuf.clear()
      reader.readPageDirectory(dirBuf, offset)
    }

    private[this] def readHash(ref: Long): Array[Byte] = {
      hashBuf.clear()
      // A ref packs a page offset above its low 12 bits and an index below: (offset << 12) | 5
      // reads hash 5 of the directory at offset.
      reader.readPageDirectory(hashBuf, ref >>> 12).getHash((ref & 0xFFF).toInt)
    }

    def checkLogfile(l: BackingStoreSnapshot): CheckResult = {
      val pages = pagesOf(l)
      var kept, rewritten, deleted = 0
      var liveBytes = 0L
      for ((pageId, offset) <- pages) {
        val d = readDir(offset)
        val status = recommend(d, pageId, offset)
        status match {
          case Ignore => kept += 1
          case GC => rewritten += 1
          case Delete => deleted += 1
        }
        // Deleted pages add nothing; others add HDR_LENGTH + 16 plus 28 + HDR_LENGTH + bytesOnPage
        // per kept chunk, so one kept 1000-byte chunk gives 2 * HDR_LENGTH + 1044.
        if (status != Delete) {
          val isKept = keep(status, pageId)
          liveBytes += DefaultFormatter.HDR_LENGTH + 16
          d.sample(1)(md => if (isKept(md)) liveBytes += 28 + DefaultFormatter.HDR_LENGTH + md.bytesOnPage)
        }
      }
      // bytes is the logfile span past its header; garbageBytes subtracts liveBytes from it.
      CheckResult(pages.size, kept, rewritten, deleted, l.maxOffset - l.startOffset - HDR_SIZE, liveBytes)
    }

    def cleanLogfile(l: BackingStoreSnapshot, is: Strategy, needEncrypt: Boolean): AllCleanResult = {
      var metadata, rawdata = NothingCleaned
      // Every current page is rewritten, Ignore pages included, because the whole logfile is
      // deleted afterwards.
      for ((pageId, offset) <- pagesOf(l)) {
        lockedPages.add(pageId)
        try {
          val d = readDir(offset)
          val result = rewrite(d, offset, is, keep(recommend(d, pageId, offset), pageId)) {
            // With needEncrypt, data chunks are repacked through dataChunkPut with the encryption
            // algorithm; reference chunks go through appendMeta keeping the entry's own hash;
            // anything else is copied as is.
            case (f, _, data: Chunk.Data) if needEncrypt =>
              f.append(Chunk.dataChunkPut(Chunk.dataChunkGet(data), data.hash, 1.toByte, Encryption.encryptionAlgorithm.toByte))
            case (f, md, refs: Chunk.Refs) => f.appendMeta(md.hash, refs.hash, refs.payload)
            case (f, _, chunk) => f.append(chunk)
          }
          // The page's METADATA flag decides which total its result is added to.
          if ((d.flags & PageDirectoryFlags.METADATA) != 0) metadata += result else rawdata += result
        } finally lockedPages.remove(pageId)
      }
      // the copies are made durable before the logfile they came from goes
      backingStore.finish()
      // The logfile id is the high bits of the snapshot's start offset.
      backingStore.delete(l.startOffset >>> LOGFILE_OFFSET_SHIFT, paths.trash)
      dirty = true
      AllCleanResult(metadata, rawdata)
    }

    /**
     * In the chunk directories of the dirty pages, points each inner node that was not marked on its
     * page at a page where it was marked.
     */
    def optimizeMetadata(is: Strategy): OptimizeResult = {
      var pages, redirected = 0
      // Dirty pages no longer in pageTable are skipped.
      for (pageId <- dirtyPages; offset <- Option(pageTable.get(pageId))) {
        lockedPages.add(pageId)
        try {
          val d = readDir(offset)
          val moved = mutable.Map.empty[(ShaHash, PageId), PageId]
          d.sample(1) { md =>
            chunkBuf.clear()
            reader.readChunk(chunkBuf, md.offset) match {
              case refs: Chunk.Refs => DefaultFormatter.chunkDir(refs.payload).sample(1) { (h, p, _, t) =>
                // Only Refs entries that live rejects on their page are redirected, and only when
                // markedCopy finds a replacement; the rest stay as they were.
                if (t == ChunkType.Refs && !live(h, p)) markedCopy(h, p).foreach(moved((new ShaHash(h), p)) = _)
              }
              case _ =>
            }
          }
          if (moved.nonEmpty) {
            // Every chunk is kept; only reference chunks are rebuilt, with each moved entry
            // pointing at its new page.
            rewrite(d, offset, is, _ => true) {
              case (f, md, refs: Chunk.Refs) =>
                val cdir = DefaultFormatter.chunkDir(refs.payload)
                cdirBuf.clear()
                val cf = DefaultFormatter.chunkDirFormatter(cdir.pageId, cdirBuf, cdir.flags)
                cdir.sample(1)((h, p, o, t) => cf.append(h, moved.getOrElse((new ShaHash(h), p), p), o, t))
                val (hash, chunk) = cf.finish(cdir.pageId, cdir.leadId)
                // Skips the chunk header, so appendMeta gets only the body together with the hash
                // finish computed.
                chunk.position(chunk.position + DefaultFormatter.HDR_LENGTH)
                f.appendMeta(md.hash, hash, chunk)
              case (f, _, chunk) => f.append(chunk)
            }
            pages += 1
            // Counts distinct (hash, page) pairs redirected on the page, not entries rewritten.
            redirected += moved.size
          }
        } finally lockedPages.remove(pageId)
      }
      OptimizeResult(pages, redirected)
    }

    /** Another page on which the node was marked and which holds it. */
    private[this] def markedCopy(h: Array[Byte], pageId: PageId): Option[PageId] = {
      val key = new ShaHash(h)
      // Walks the index chain for the hash; each lookup gives a page plus what the next lookup
      // continues from.
      var candidate = metadataIndex.lookup(key)
      while (candidate.isDefined) {
        val c = candidate.get._1
        // A candidate must be another page, live for this hash, and really hold the chunk; a
        // failing existence check counts as no.
        if (c != pageId && live(h, c) && Try(recoverEngine.existsChunk(h, c)).getOrElse(false)) return Some(c)
        candidate = metadataIndex.lookup(key, candidate.get._2)
      }
      logger.error(s"Inner node $key on page $pageId was not marked and has no marked copy")
      None
    }

    /**
     * Writes the chunks of the page that keep accepts, each through put, into a replacement page
     * and indexes it. A page with nothing to keep is dropped.
     */
    private[this] def rewrite(d: PageDirectory, offset: Long, is: Strategy, keep: MetaData => Boolean)
                             (put: (Formatter, MetaData, Chunk.Type) => Unit): CleanResult = {
      pageBuf.clear()
      // A replacement formatter keeps the page id, so writing down repoints pageTable at the new
      // copy through Handle's callback.
      val f = handle.replacementFormatter(pageBuf, d.pageId)
      f.setFlags(d.flags)
      var result = NothingCleaned
      d.sample(1) { md =>
        if (keep(md)) {
          chunkBuf.clear()
          put(f, md, reader.readChunk(chunkBuf, md.offset))
          result += CleanResult(0, 1, md.bytesOnPage, 0, 0, 0)
        } else result += CleanResult(0, 0, 0, 0, 1, md.bytesOnPage)
      }
      // Nothing kept: no page is written, and the entry is removed only if it still points at the
      // old copy.
      if (result.chunks == 0) {
        pageTable.remove(d.pageId, offset)
        result + CleanResult(0, 0, 0, 1, 0, 0)
      } else {
        val (newOffset, length) = f.writeDown
        // An indexing failure is only logged; the page stays written and counted.
        try is.index(newOffset, f.bufferToPagedir(newOffset, length))(readHash) catch {
          case e: Exception => logger.error(s"Failed to index page ${d.pageId} at $newOffset: $e")
        }
        result + CleanResult(1, 0, 0, 0, 0, 0)
      }
    }

    def close(): Unit = {
      recoverEngine.cleanup()
      handle.close()
      reader.close()
      GCUtil.freeBuffer(pageBuf)
    }
  }

  /**
   * Unknown pages raise PageNotFoundException rather than giving None.
   */
  private[this] def offsetOf(pageId: PageId): Long =
    Option(pageTable.get(pageId)).getOrElse(throw new PageNotFoundException(pageId))

  private class Handle extends RepositoryHandle {
    private[this] val reader = new FsBackingStoreHandle(dir, minFree)

    def readPage(buf: ByteBuffer, pageId: PageId): Option[PageDirectory] = {
      // The offset is looked up first, so an unknown page throws even while locked; a known locked
      // page yields None.
      val offset = offsetOf(pageId)
      if (isPageLocked(pageId)) None else Some(reader.readPageDirectory(buf, offset))
    }

    def readChunk(buf: ByteBuffer, offset: Long): Chunk.Type = reader.readChunk(buf, offset)

    def isPageCovered(snap: Snapshot, pageId: PageId): Boolean =
      FsRepository.this.isPageCovered(snap.range, pageId)

    def close(): Unit = reader.close()

    def newFormatter(buf: ByteBuffer): Formatter = replacementFormatter(buf, nextPageId.getAndIncrement)

    def replacementFormatter(buf: ByteBuffer, pageId: PageId): Formatter =
      // The write-down callback appends to the backing store, points pageTable at the new offset
      // and records time and dirty flag for needFlush.
      DefaultFormatter((hash, header, body, bodyCopy) => {
        val offset = backingStore.append(hash, header, body, pageId, bodyCopy)
        pageTable.put(pageId, offset)
        lastWrite = System.currentTimeMillis
        dirty = true
        offset
      }, pageId, buf, LOGFILE_CAPACITY)

    def readDirectory(buf: ByteBuffer, offset: Long): Option[PageDirectory] =
      // Reads by offset, then hides the result if GC is rewriting that directory's page.
      Some(reader.readPageDirectory(buf, offset)).filterNot(d => isPageLocked(d.pageId))

    def pageOffset(pageId: PageId): Option[Long] = Option(pageTable.get(pageId))

    def referencePage(pageId: PageId): Unit = referencedPages.add(pageId)

    def isPageLocked(pageId: PageId): Boolean = lockedPages.contains(pageId)

    def pageOverwritten(pageId: PageId, offset: Long): Boolean =
      // True only when the page is known and its current copy is elsewhere; an unknown page gives
      // false.
      pageOffset(pageId).exists(_ != offset)
  }

  /** Logfiles by the number in their name (id << 31); finishedOnly leaves out the one being written. */
  def listLogFiles(finishedOnly: Boolean): Map[Long, LogFile] =
    // Keyed by each logfile's first offset; a logfile counts as finished once its header is
    // written.
    LogfileDirectory.list(dir).collect {
      case (id, p) if !finishedOnly || Encryption.isDdlHeaderWritten(p) =>
        (id << LOGFILE_OFFSET_SHIFT) -> LogFile(p.getFileName.toString, Files.size(p), p)
    }

  /**
   * (object id, file length); finishedOnly leaves out objects whose tree page (written after all
   * their chunks) is not in a finished logfile.
   */
  def listObjectIdsWithSize(finishedOnly: Boolean): Seq[(String, Long)] = {
    // lazy, so logfiles are listed only when finishedOnly needs them.
    lazy val finished = listLogFiles(true).keySet
    // Each object header is read to find its tree page; with finishedOnly an unknown tree page
    // leaves the object out. The size is that of the object file.
    listObjectIds().filter(oid => !finishedOnly || Option(pageTable.get(getObject(oid).stat.treePageId))
      .exists(offset => finished.contains(offset & ~LOGFILE_OFFSET_MASK)))
      .map(oid => oid -> Files.size(paths.objectDir.resolve(oid)))
  }
}
