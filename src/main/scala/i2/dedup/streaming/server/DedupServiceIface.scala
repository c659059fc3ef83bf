/*
 * Serves one client connection by passing each thrift call to the server, to the S3 bridge, or to
 * a read-only recover engine that withEngine opens on the read pool. The connection's only state
 * is the volatile upload, which begins as None. beginObject sets it, then lookupChunks and
 * putChunks update its chunk queue and byte count, and finishObject, abortObject or cleanup clears
 * it again. Data calls go through guarded, so an emergency state refuses them before any work
 * starts.
 */
package i2.dedup.streaming.server

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import com.twitter.util.{Future, Return, Throw}
import i2.dedup.repo2.{Chunk, Constants, DefaultFormatter, PageId}
import i2.dedup.streaming.bridge.ScalaBridge.S3.{Api, Control}
import i2.dedup.streaming.bridge.ScalaBridge.ScalaFutureOpts
import i2.dedup.streaming.bridge.ScalaBridge.imports.ec
import i2.dedup.streaming.engine.Engine
import i2.dedup.streaming.recovery.CachingRecoverEngine
import i2.dedup.streaming.repository.{MetadataRepository, ObjectNotFoundException, PageTracker}
import i2.dedup.streaming.thrift._
import i2.dedup.streaming.util.AsyncIO
import i2.dedup.streaming.{ClientSession, SERVER_VERSION_STRING, ServerOptions}
import i2.dedup.util.Logging

import scala.collection.immutable.Queue

object DedupServiceIface {
  /**
   * Each connection's session gets the next number in this counter, starting at connection-1.
   */
  private val connections = new AtomicLong

  /** Room for any chunk a page holds, header included. */
  def chunkBuffer(): ByteBuffer = ByteBuffer.allocate(2 * Constants.MAX_CHUNK_SIZE)

  /**
   * The plain bytes of a data chunk. Compressed chunks (an older format) are read as unencrypted;
   * Data chunks carry their own key hash.
   */
  def plainData(c: Chunk.Type): ByteBuffer = c match {
    case d: Chunk.Data => Chunk.dataChunkGet(d)
    case r: Chunk.Raw => r.payload
    case z: Chunk.Compressed => Chunk.decompress(z, "").payload
    // Any other chunk kind throws, which fails the RPC that asked for the plain data.
    case other => throw new IllegalStateException(s"Not a data chunk: ${other.desc}")
  }

  /**
   * Copies the remaining bytes through a duplicate, so the source position does not move: a buffer
   * at position 4 with limit 10 gives 6 bytes and stays at position 4.
   */
  private def bytes(b: ByteBuffer): Array[Byte] = {
    val a = new Array[Byte](b.remaining)
    b.duplicate.get(a)
    a
  }
}

/**
 * The thrift service of one client connection: each RPC goes to the BinaryProtocolDedupServer
 * method or ScalaBridge.S3 function that does the work. An object upload (beginObject ..
 * finishObject) keeps its engine and chunk queue here; cleanup stops an unfinished one, so it is
 * never published.
 */
class DedupServiceIface(server: BinaryProtocolDedupServer, kvs: KvStore, mdRepo: MetadataRepository,
                        opts: ServerOptions) extends DedupService.FutureIface with Logging {
  import DedupServiceIface._

  /**
   * newEngine and stopEngine receive this session, which ties the upload engine to this
   * connection.
   */
  private[this] val sess = new ClientSession(s"connection-${connections.incrementAndGet}")
  /**
   * work holds the pending streaming work, which finishObject needs to be empty; bytes is the
   * object's running size that goes into its header.
   */
  private[this] case class Upload(engine: Engine, work: Queue[DedupServerInstance.StreamingWork], bytes: Long)
  /**
   * Replaced whole on each change because continuations may run on other threads; None means no
   * object is open.
   */
  @volatile private[this] var upload = Option.empty[Upload]

  /** Refuses data operations while the repository is in an emergency state. */
  private[this] def guarded[A](f: => Future[A]): Future[A] = DedupServerInstance.emergencyState match {
    // f is by-name, so nothing of the operation runs while the emergency message stands.
    case Some(msg) => Future.exception(new IllegalStateException(msg))
    case None => f
  }

  /**
   * Only the repository's ObjectNotFoundException becomes the thrift ObjectNotFound; any other
   * failure passes through unchanged.
   */
  private[this] def notFound[A](oid: String): PartialFunction[Throwable, Future[A]] = {
    case _: ObjectNotFoundException => Future.exception(new ObjectNotFound(oid))
  }

  /** S3 calls report their refusals (IllegalStateException) as the thrift S3IllegalStateException. */
  private[this] val s3Refused: PartialFunction[Throwable, Future[Nothing]] = {
    case e: IllegalStateException => Future.exception(new S3IllegalStateException(e.getMessage))
  }
  // S3 work runs on the read pool, not on the connection's network thread
  private[this] def s3[A](f: => A): Future[A] = AsyncIO.read(f).rescue(s3Refused)
  /**
   * The bridge returns a Scala future, so the read-pool future is flattened into it, and a refusal
   * from either stage is rescued.
   */
  private[this] def s3Async[A](f: => scala.concurrent.Future[A]): Future[A] = AsyncIO.read(f).flatMap(_.asTwitter).rescue(s3Refused)

  private[this] def withEngine[A](f: (CachingRecoverEngine, ByteBuffer) => A): Future[A] = {
    // A handle is opened for every call and closed in finally on the pool thread, whether f
    // returns or throws.
    val handle = server.newReadonlyHandle()
    AsyncIO.read { () =>
      try f(new CachingRecoverEngine(handle, 10), chunkBuffer()) finally handle.close()
    }
  }

  /* replication source */

  def getSingleChunkBinary(hash: ByteBuffer, pageId: Long): Future[ByteBuffer] = guarded(withEngine { (e, buf) =>
    // The chunk is read into buf, and the reply is a copy of buf's remaining bytes, so the
    // per-call buffer never leaves this method.
    e.readChunk(buf, bytes(hash), pageId)
    ByteBuffer.wrap(bytes(buf))
  })

  /** The plain bytes of the leaf chunk dir's entries whose bit (byte i/8, mask 1 << i%8) is set. */
  def getChunksFromTree(hash: ByteBuffer, pageId: Long, filter: ByteBuffer): Future[ByteBuffer] =
    guarded(withEngine { (e, buf) =>
      e.readChunk(buf, bytes(hash), pageId)
      val cdir = DefaultFormatter.chunkDir(buf)
      val out = new ByteArrayOutputStream
      val data = chunkBuffer()
      // The bit is tested at filter.position plus i/8 with an absolute get, so filter is not
      // moved. Entry 10 tests byte 1 with mask 4, and entries past the filter's end are skipped.
      for (i <- 0 until cdir.length if i / 8 < filter.remaining &&
        (filter.get(filter.position + i / 8) & (1 << (i % 8))) != 0) {
        val (h, pid, _, _) = cdir(i)
        // data is reused for every entry, so each payload is copied before the next read; the
        // payloads are joined in chunk-dir order.
        out.write(bytes(plainData(e.readChunk(data, h, pid))))
      }
      ByteBuffer.wrap(out.toByteArray)
    })

  def getObjectMetadata(oid: String): Future[ObjectMetadata] = server.getObjectMetadata(oid).rescue(notFound(oid))

  def getServerStatus(): Future[ServerStatus] =
    Future(ServerStatus(SERVER_VERSION_STRING, Seq(server.repositoryInfo())))

  /**
   * upload is cleared before the engine is stopped, so a later call already sees no open object.
   */
  def cleanup(): Future[Unit] = upload match {
    case Some(_) =>
      upload = None
      server.stopEngine(sess, userCanceled = true)
    case None => Future.Unit
  }

  /* objects */

  def publishObject(objectId: String, hdr: DedupImageHeader): Future[String] = guarded(server.publishObject(objectId, hdr))
  def forcePublishObject(objectId: String, hdr: DedupImageHeader): Future[String] =
    guarded(server.forcePublishObject(objectId, hdr))
  def refreshObject(objectId: String): Future[Boolean] =
    // refreshObject gives a Try of an Option, and a defined result becomes true.
    Future.const(server.refreshObject(objectId)).map(_.isDefined).rescue(notFound(objectId))
  def putObjectMetadata(oid: String, metadata: ObjectMetadata): Future[Unit] = server.putObjectMetadata(oid, metadata)
  def listObjectIds(): Future[Seq[String]] = server.listObjectIds().map(_.toSeq)
  def deleteObject(oid: String): Future[Unit] = server.deleteObject(oid)

  /* repository */

  def flushRepo(): Future[Unit] = server.flushRepo()
  def purgePages(): Future[Int] = server.purgePages()
  def deleteTrash(logfilesOlderThanMillis: Long): Future[Long] = server.deleteTrash(new Date(logfilesOlderThanMillis))
  def getDdlInfo(): Future[Map[String, DdlInfo]] = server.getDdlInfo()
  def repositoryInfo(): Future[RepositoryInfo] = Future(server.repositoryInfo())
  def encryptionSummary(): Future[EncryptionSummary] = server.encryptionSummary
  def encryptionProcessState(): Future[EncryptionProcessState] = server.encryptionProcessState
  def isAnyMissingDataReported(): Future[Boolean] = Future(server.isAnyMissingDataReported())
  def getConfiguration(): Future[Configuration] = server.getConfiguration()

  /* GC */

  def startGc(crypt: Boolean, gcLastNFiles: Int): Future[Boolean] = server.startGc(crypt, gcLastNFiles).map(_.isDefined)
  def recreateGc(mode: GcRecreateMode, filename: Option[String]): Future[Boolean] =
    server.recreateGc(mode, filename).map(_.isDefined)
  def gcProcessState(): Future[GcProcessState] = Future(server.gcProcessState())
  def stopGc(): Future[Boolean] = server.stopGc()
  def lastGcResult(): Future[GCStatResult] = Future(server.lastGcResult)
  /** The running GC's result so far, or the last one when none runs. */
  def currentGcResult(): Future[GCStatResult] = Future(server.currentGcResult.getOrElse(server.lastGcResult))

  /* repository repair */

  def startRepositoryRepair(order: RepositoryRepairSourcesOrder, isFullScan: Boolean, range: String,
                            repairSources: String): Future[Boolean] =
    server.startRepositoryRepair(order, isFullScan, range, repairSources)
  def getRepositoryRepairState(): Future[RepositoryRepairState] = Future(server.getRepositoryRepairState())
  def getRepositoryRepairResult(): Future[RepositoryRepairResult] = Future(server.getRepositoryRepairResult())
  def stopRepositoryRepair(): Future[Boolean] = server.stopRepositoryRepair()

  /* physical snapshot */

  def startSnapshot(req: RepositorySnapshotRequest): Future[RepositorySnapshot] = server.startSnapshot(req)
  def stopSnapshot(): Future[Unit] = server.stopSnapshot()
  def snapshotStatus(): Future[Boolean] = server.snapshotStatus()
  def makePhysicalSnapshotBlocking(req: RepositorySnapshotRequest): Future[RepositorySnapshot] =
    server.makePhysicalSnapshotBlocking(req)

  /* FSCK */

  def startFsck(req: FsckRequest): Future[Boolean] = server.startFsck(req)
  def stopFsck(): Future[Boolean] = server.stopFsck()
  def lastFsckSummary(): Future[FsckSummary] = server.lastFsckSummary()

  /* replication */

  def startReplicationTask(req: ReplicationRequest): Future[String] = guarded(server.startReplicationTask(req))
  def abortReplicationTask(processId: String): Future[Boolean] = server.abortReplicationTask(processId)
  /**
   * Only each task's session id is returned.
   */
  def listReplicationTasks(): Future[Seq[String]] = server.listReplicationTasks().map(_.map(_.sessionId).toSeq)

  /* S3 */

  def s3Status(): Future[S3Status] = Future(Control.status)
  def s3Start(restartContainer: Boolean): Future[Boolean] = s3(Control.start(restartContainer))
  def s3Stop(): Future[Boolean] = s3(Control.stop())
  def s3SnapshotStart(force: Boolean): Future[S3SnapshotStatus] = s3Async(Control.snapshotStart(force))
  def s3SnapshotStatus(): Future[S3SnapshotStatus] = s3Async(Control.snapshotStatus())
  def s3DataFilesStatus(): Future[S3DataFilesStatus] = s3Async(Control.dataFilesStatus)
  def s3StopDownload(): Future[Unit] = s3(Control.stopDownload())
  def s3SnapshotList(pattern: String): Future[Seq[S3FileMeta]] = s3(Api.snapshotList(pattern))
  def s3SnapshotInfo(name: String): Future[S3Snapshot] =
    // A missing snapshot fails the call with an S3IllegalStateException that names it.
    s3(Api.snapshotInfo(name).getOrElse(throw S3IllegalStateException(s"No such snapshot: '$name'")))
  def s3SnapshotRemove(pattern: String): Future[Seq[S3FileMeta]] = s3(Api.snapshotRemove(pattern))
  def s3RemoveEverythingExcept(snapshots: Seq[String]): Future[Seq[S3FileMeta]] =
    s3Async(Api.removeEverythingExcept(snapshots))
  def s3DownloadFromSnapshot(name: String): Future[Seq[S3FileMeta]] = s3(Api.downloadFromSnapshot(name))
  def s3ListDataFiles(dataFileName: String, alive: Boolean): Future[Seq[S3FileMeta]] =
    s3(Api.listDataFiles(dataFileName, alive))
  def s3ListObjectFiles(prefix: String): Future[Seq[S3FileMeta]] = s3(Api.listS3ObjectFiles(prefix))
  def s3ListObjectFilesAlive(): Future[Seq[S3FileMeta]] = s3(Api.listS3ObjectFilesAlive())

  /** Downloads the object files and publishes each downloaded one (refreshObject). */
  def s3DownloadObjectFiles(prefix: String): Future[S3DownloadObjectsResult] = s3(Api.downloadS3ObjectFile(prefix)).map {
    case (result, downloaded) =>
      // A failed refresh is recorded as that object's ERROR entry and does not fail the whole
      // call.
      val published = downloaded.map { f =>
        f.name -> (server.refreshObject(f.name) match {
          case Return(_) => "published"
          case Throw(e) => s"ERROR: ${e.getMessage}"
        })
      }.toMap
      result.copy(published = published, downloaded = downloaded)
  }
  def s3RemoveObjectFiles(objectFileName: String): Future[Seq[S3FileMeta]] = s3(Api.removeS3ObjectFiles(objectFileName))
  def s3RemoveObjectFilesTrash(): Future[Seq[S3FileMeta]] = s3(Api.removeObjectFilesTrash())
  def s3RemoveDataFiles(dataFileName: String): Future[Seq[S3FileMeta]] = s3(Api.removeDataFiles(dataFileName))
  def s3RemoveDataFilesTrash(): Future[Seq[S3FileMeta]] = s3(Api.removeDataFilesTrash())

  /* store / restore */

  def beginObject(): Future[Unit] = guarded {
    // A connection has at most one open object, so a second beginObject fails until the first is
    // finished or aborted.
    if (upload.isDefined) Future.exception(new IllegalStateException("An object is open already"))
    else {
      // References from this engine are ignored.
      val pages = new PageTracker { def reference(pageId: PageId): Unit = () }
      // upload is set only in newEngine's callback, with an empty queue and zero bytes.
      server.newEngine(sess, pages) { (_, engine) => upload = Some(Upload(engine, Queue.empty, 0L)) }
    }
  }

  private[this] def current: Future[Upload] =
    // Lets lookupChunks, putChunks and finishObject fail unless beginObject succeeded first.
    upload.map(Future.value).getOrElse(Future.exception(new IllegalStateException("No object is open")))

  // on the engine's own thread, like its appends and the snapshots GC asks for
  def lookupChunks(hashes: Seq[ByteBuffer]): Future[Seq[Boolean]] = current.flatMap { u =>
    // Each hash maps to an optional size. Known sizes are added to bytes, and the reply is true
    // where the hash is unknown: [Some(4096), None] adds 4096 and answers [false, true].
    Engine.appender(server.lookupChunks(u.engine, u.work, hashes)).map { case (work, known) =>
      upload = Some(u.copy(work = work, bytes = u.bytes + known.flatten.map(_.toLong).sum))
      known.map(_.isEmpty)
    }
  }

  /** A batch that fails part way has linked some of its chunks already: the object is given up. */
  def putChunks(chunks: Seq[ByteBuffer]): Future[Unit] = current.flatMap { u =>
    // bytes grows by the remaining bytes of each sent chunk.
    server.putChunks(u.engine, u.work, chunks).map { work =>
      upload = Some(u.copy(work = work, bytes = u.bytes + chunks.map(_.remaining.toLong).sum))
    }.rescue { case e => cleanup().flatMap(_ => Future.exception(e)) }
  }

  def finishObject(objectId: String): Future[String] = current.flatMap { u =>
    // Fails while the chunk queue still has entries, and the message gives their count.
    if (u.work.nonEmpty) Future.exception(new IllegalStateException(s"${u.work.size} chunks are still missing"))
    else Engine.appender(u.engine.cleanup()).flatten.flatMap { case (hash, pageId) =>
      // Cleared before the engine stops, so a cleanup or abort from here on does not stop it a
      // second time.
      upload = None
      // The creation time is in whole seconds since the epoch, and the size is the bytes counted
      // by lookupChunks and putChunks.
      val hdr = DedupImageHeader(ObjectMetadata(ByteBuffer.wrap(hash), pageId, u.bytes, System.currentTimeMillis / 1000))
      // The object is published only after the engine has stopped without a cancel.
      server.stopEngine(sess, userCanceled = false).flatMap(_ => server.publishObject(objectId, hdr))
    }
  }

  def abortObject(): Future[Unit] = cleanup()

  def readObject(objectId: String, offset: Long, length: Int): Future[ByteBuffer] =
    guarded(server.readObject(objectId, offset, length).rescue(notFound(objectId)))
}
