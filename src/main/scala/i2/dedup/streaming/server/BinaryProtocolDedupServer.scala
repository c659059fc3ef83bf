/*
 * Runs a deduplicating storage server that speaks a Thrift binary protocol over Finagle. It serves
 * on a plain port, a TLS port or both, around one repository, an in-memory main hash index and a
 * second index that GC, replication and repair also use. boot must run first: it loads the index
 * dump, cleans or rebuilds the index to match the repository end, creates the metadata cache
 * (mdRepo), starts the periodic writers and binds the servers, whose per-connection processors
 * capture mdRepo. GC, fsck, repair, replication and snapshots go to controllers that share the
 * plumbing task manager. Clients store data through lookupChunks and putChunks and read it through
 * readObject.
 */
package i2.dedup.streaming.server

import java.net.{InetAddress, InetSocketAddress, SocketAddress}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import com.twitter.finagle.builder.{Server, ServerBuilder}
import com.twitter.finagle._
import com.twitter.finagle.util.DefaultTimer
import com.twitter.scrooge.BinaryThriftStructSerializer
import com.twitter.util.{Time, _}
import i2.dedup.db.{BufferSet, DefaultMainIndex}
import i2.dedup.metric.Helper._
import i2.dedup.metric.DefaultMetricRegistry
import i2.dedup.repo2._
import i2.dedup.repo2.fs.FsBackingStoreHandle
import i2.dedup.streaming._
import i2.dedup.streaming.bridge.ScalaBridge
import i2.dedup.streaming.engine.{Engine, EngineTracker}
import i2.dedup.streaming.fsck.{FsckHelper, FsckProgressLogger, FsckSummaryStore}
import i2.dedup.streaming.indexing.{MainIndexStrategy, Strategy}
import i2.dedup.streaming.job.SoftIntr
import i2.dedup.streaming.recovery.CachingRecoverEngine
import i2.dedup.streaming.repair.RepositoryRepairProgressMeter
import i2.dedup.streaming.repository._
import i2.dedup.streaming.server.controller._
import i2.dedup.streaming.thrift.DedupService.FinagledService
import i2.dedup.streaming.thrift._
import i2.dedup.streaming.util.AsyncIO
import i2.dedup.util.{Logging, SimpleRepositoryPool}
import i2.dedup.TLSUtils
import org.apache.thrift.protocol.TBinaryProtocol

import scala.collection.concurrent.TrieMap
import scala.collection.immutable.{Queue, TreeMap}

/**
 * The server owns repoLock and cancellableTasks only for teardown: shutdown cancels every task in
 * cancellableTasks early and releases repoLock as its very last step.
 */
final class BinaryProtocolDedupServer(val repo2: Repository with MetadataRepository,
                                      val actorSystem: ActorSystem,
                                      private val opts: ServerOptions,
                                      private val repoLock: RepositoryLock.Lock,
                                      private val cancellableTasks : Set[akka.actor.Cancellable])
  extends DedupServer with Logging {

  /**
   * Exposed so TheServiceFactory can build each connection's processor from the same options.
   */
  val serverOpts = opts

  /**
   * Paths used below for the index dump and its temp file, the fsck dump file and the backing
   * store directory.
   */
  private[this] val repoPaths = new ServerPaths(opts)
  /**
   * Its "fsck" repository backs the fsck logger, the fsck helper, object metadata lookups and the
   * per-object record dropped by deleteObject.
   */
  val sfr = new SimpleRepositoryPool.Store(repoPaths.sfrStore)
  private[this] val pageCacheSize = 100

  /**
   * These buffers hold the main index. loadMainIndex fills them from the dump, and
   * writeDownMainIndex splits them for writing the dump back.
   */
  private[this] val bufferSet = DedupServerInstance.allocateBufferSet(opts)
  private[this] val mainIndex = new DefaultMainIndex(bufferSet, opts.index.maxLookupRetries, opts.index.maxCuckooRetries)
  /**
   * The single strategy handed to engines, GC, repair, replication and the index rebuilder, so
   * every one of them sees the same main index.
   */
  private[this] val mainIS = new MainIndexStrategy(mainIndex, opts.index.sampleRate)

  /**
   * Sized from opts.index.maxPages by allocateGcIndex, handed to GC and replication, and emptied
   * completely by repairRange.
   */
  private[this] val metadataIndex = allocateGcIndex()
  private[this] val metadataFuse = new FusedGcIndex.Fuse()

  /**
   * Lock object shared only by the publish and force-publish controllers.
   */
  private[this] val gcIntrLock = new Object
  private[this] val engineTracker = new EngineTracker
  private[this] val replicationTracker = new ReplicationTracker(opts.replication.replicationConcurrency)

  /**
   * Runs the periodic index and fsck-summary writers.
   */
  private[this] val mainScheduler = new MainScheduler

  /**
   * Task manager shared by every background job. startSnapshot checks isSomethingRunning on it,
   * and shutdown waits on stopTM.
   */
  private[this] val plumbing = new ServerPlumbing with TaskManager {}

  private[this] val kvs = new KvStore

  private val theService = new TheServiceFactory

  /**
   * Null until boot assigns it. metadataRepo() checks for this, but most methods dereference it
   * directly, so they need boot to have run.
   */
  private[this] var mdRepo : MetadataCache with ObjectKvStore = _
  /**
   * Header of the last index dump loaded or written. While it is None, the next snapshotMainIndex
   * call always writes a dump.
   */
  @volatile private[this] var mainIndexHeader = Option.empty[PageHashHeader]
  /**
   * Replaced through the callback GcController.StartGc receives, and read by lastGcResult.
   */
  @volatile private[this] var _lastGcResult : GCStatResult = new GcProgressMeter().get
  /**
   * Set through the GC controller's callback. While it is None, currentGcResult reports no running
   * GC.
   */
  @volatile private[this] var currentGcPM: Option[GcProgressMeter] = Option.empty
  private[this] var kvStore = TreeMap.empty[String, ByteBuffer]
  /**
   * Evaluating this initializer forces the lazy fsckSfr during construction. That works because
   * sfr is already initialized above. startFsck swaps in a new logger.
   */
  private[this] var fsckLogger_ : FsckProgressLogger[FsckSummary] = new FsckProgressLogger[FsckSummary](fsckSfr)
  /**
   * The first element is a function that yields the current summary. lastFsckSummary and the fsck
   * periodic writer call it on each use, and startFsck replaces the whole pair.
   */
  private[this] var fsckSummaryStorage = FsckSummaryStore(fsckLogger, DedupServerInstance.initialFsckSummary)
  /**
   * Both timer tasks are set by the start*PeriodicWriter methods in boot and cleared by
   * stopPeriodicWriter.
   */
  private[this] var periodicWriter = Option.empty[TimerTask]
  private[this] var fsckPeriodicWriter = Option.empty[TimerTask]
  @volatile private[this] var startedMillis = Option.empty[Long]
  private[this] var repositoryRepairProgressMeter: RepositoryRepairProgressMeter = new RepositoryRepairProgressMeter

  def setStarted(millis: Long) = startedMillis = Option(millis)
  def startTime: Option[Long] = startedMillis

  /**
   * Runs under gcIntrLock together with mdRepo, so it needs boot to have assigned mdRepo.
   */
  def publishObject(objectId: String, hdr: DedupImageHeader): Future[String] =
    PublishObjectController(gcIntrLock, mdRepo, objectId, hdr)

  /**
   * Synchronizing on mdRepo keeps the existence check and the reload together. The Try holds None
   * for an absent object and a Throw if the reload fails.
   */
  def refreshObject(objectId: String) = mdRepo.synchronized {
    Try[Option[DedupImageHeader]] {
      if (mdRepo.existsObject(objectId)) Some(mdRepo.reloadObject(objectId)) else None
    }
  }
  /* RepositoryManager */
  def repositoryInfo(): RepositoryInfo = {
    val rs = repo2.stats
    RepositoryInfo(rs.uuid, rs.label, Some(rs.path), StatsHelper(rs), Some(opts.index.maxPages))
  }

  def encryptionSummary = EncryptionController.Summary(this)
  def encryptionProcessState = EncryptionController.ProcessState(this)
  def isAnyMissingDataReported(): Boolean = MissingDataManager.isAnyDataMissing

  /**
   * A null message is logged as an empty string rather than failing on toString.
   */
  override def debugMsg(msg: Any): Unit = logger.debug(if (msg == null) "" else msg.toString)
  override def errorMsg(msg: Any): Unit = logger.error(if (msg == null) "" else msg.toString)
  override def infoMsg(msg: Any): Unit = logger.info(if (msg == null) "" else msg.toString)

  /**
   * The flush runs on the AsyncIO write pool, so the returned future completes when it is done.
   */
  def flushRepo(): Future[Unit] = AsyncIO.write{ () => repo2.flush() }
  def newHandle() = repo2.newHandle
  def newReadonlyHandle() = repo2.newReadonlyHandle
  def getSi3StatusFile= DedupServerInstance.si3StatusFile.get
  /**
   * Uses the current time as the cutoff and collapses the deleted count to a flag. For example, 37
   * deleted yields 1, and 0 deleted yields 0.
   */
  def purgePages(): Future[Int] = {
    logger.info("purgePages is deprecated.  Please Consider using deleteTrash instead.")
    deleteTrash(java.util.Calendar.getInstance().getTime()) map {
      case 0 =>
        0
      case _ =>
        1
    }
  }
  /**
   * Built on the first deleteTrash call, from the same repository paths.
   */
  private[this] lazy val deleteTrashCmd = new DeleteTrashCmd(repoPaths)

  def deleteTrash(logfilesOlderThan : Date): Future[Long] = deleteTrashCmd(logfilesOlderThan)
  /* EngineController */
  def stopEngine(sess: ClientSession, userCanceled: Boolean) =
    EngineController.StopEngine(this.engineTracker, sess, userCanceled)
  def newEngine(sess: ClientSession, pageTracker: PageTracker)(cb: (DedupStats, Engine) => Unit): Future[Unit] = {
    EngineController.NewEngine(engineTracker, repo2, mainIS, sess, pageTracker, cb)
  }

  /* GcController */
  def startGc(crypt : Boolean, iGcLastNFiles : Int = -1) =
    // The default of -1 is passed as the string "-1" in the filename slot. Crypt is taken from the
    // caller and no recreate mode is set. The two callbacks store the live progress meter and the
    // final result.
    GcController.StartGc(opts, engineTracker, replicationTracker, mainIS, metadataFuse, repo2, mdRepo,
      metadataIndex, plumbing, gcPm => currentGcPM = gcPm, gcStatRes => _lastGcResult = gcStatRes, crypt,
      GcRecreateMode.None, Some(iGcLastNFiles.toString))

  def recreateGc(gcRecreateMode: GcRecreateMode , filename : Option[String]): Future[Option[Future[Unit]]] =
    // Same as startGc except that crypt is always true and the recreate mode and filename come
    // from the caller.
    GcController.StartGc(opts, engineTracker, replicationTracker, mainIS, metadataFuse, repo2, mdRepo,
      metadataIndex, plumbing, gcPm => currentGcPM = gcPm, gcStatRes => _lastGcResult = gcStatRes, true,
      gcRecreateMode, filename)

  def gcProcessState(): GcProcessState = GcController.GcState(plumbing)
  def stopGc() = GcController.StopGc(plumbing)
  def lastGcResult = _lastGcResult
  def currentGcResult: Option[GCStatResult] = currentGcPM.map(_.get)

  /* RepositoryRepairController */
  def startRepositoryRepair(order: RepositoryRepairSourcesOrder, isFullScan: Boolean, range: String, repairSources: String) = {
    // An empty range string becomes None, so the controller receives no range restriction.
    RepositoryRepairController.Start(repositoryRepairProgressMeter, repo2, mainIS, plumbing, order, isFullScan,
      if (range == "") None else Some(range), repairSources)
  }
  def getRepositoryRepairState(): RepositoryRepairState = RepositoryRepairController.State(plumbing)
  /**
   * Read from the meter owned by this server, which the controller updates during a repair run.
   */
  def getRepositoryRepairResult(): RepositoryRepairResult = repositoryRepairProgressMeter.get
  def stopRepositoryRepair(): Future[Boolean] = RepositoryRepairController.Stop(plumbing)

  def makePhysicalSnapshotBlocking(req: RepositorySnapshotRequest): Future[RepositorySnapshot] =
    MakePhysicalSnapshotBlockingController(repoPaths, repo2, mdRepo, req)

  /**
   * Lazy so it can be forced by the fsckLogger_ initializer above, before its declaration line is
   * reached.
   */
  private[this] lazy val fsckSfr = sfr.repo("fsck")
  /**
   * Lazy, so it reads mdRepo when first used and must not be forced before boot. Its repair
   * callback is the repair(BackingStoreSnapshot) overload below, and it runs with a pool of 4.
   */
  private[this] lazy val fsckHelper = new FsckHelper(repo2, mdRepo,
    snap => repair(snap), futurePoolSize = 4, fsckSfr)
  override def fsckLogger(): FsckProgressLogger[FsckSummary] = fsckLogger_

  def startFsck(req: FsckRequest) =
    // The two callbacks install the new run's logger and summary storage, so fsckLogger(),
    // lastFsckSummary and the periodic fsck writer follow the latest run.
    FsckController.Start(plumbing, repo2, fsckHelper, sfr.repo("fsck"), opts.repair.reportMissingChunkNum,
      logger => fsckLogger_ = logger, sumStorage => fsckSummaryStorage = sumStorage, req)
  def stopFsck() = FsckController.Stop(plumbing)
  /**
   * Calls the stored summary function, so the result is whatever the current run reports at this
   * moment.
   */
  def lastFsckSummary(): Future[FsckSummary] = Future.value(fsckSummaryStorage._1())
  def getDdlInfo(): Future[Map[String, DdlInfo]] = DdlInfoController(repo2)

  // replication
  def listReplicationTasks(): Future[ReplicationTracker.SessionCollection] = replicationTracker.listSessions
  def abortReplicationTask(processId: String) = replicationTracker.abortSession(processId)

  def startReplicationTask(req: ReplicationRequest) =
    ReplicationTaskController.Start(this, opts, replicationTracker, metadataIndex, repo2, metadataFuse, mainIS, req)

  def forcePublishObject(oid: String, hdr: DedupImageHeader) = ForcePublishObjectController (mdRepo, gcIntrLock, oid, hdr)

  def getObjectMetadata(oid: String) = ObjectMetadataController(mdRepo, fsckSfr)(oid)
  def putObjectMetadata(oid: String, objectMetadata: ObjectMetadata) =
    PutObjectMetadataController(repoPaths, oid, objectMetadata)

  /**
   * A fresh interface is built per connection. All of them share kvs and capture the current
   * mdRepo, which boot sets before it first forces the servers.
   */
  def mkProcessor(serverOptions: ServerOptions): DedupService.FutureIface = new DedupServiceIface(
    server = this, kvs = kvs, mdRepo = mdRepo, opts = serverOptions)

  /**
   * Future.apply runs the body at once and turns the "not initialized" exception into a failed
   * future.
   */
  override def listObjectIds(): Future[Iterable[String]] = Future {
    metadataRepo().listObjectIds()
  }

  @throws[RuntimeException]
  private[this] def metadataRepo(): MetadataRepository = if (mdRepo == null) {
    throw new RuntimeException("Server not properly initialized yet")
  } else {
    mdRepo
  }

  /**
   * The fsck record is deleted synchronously before the metadata deletion is queued on the write
   * pool. If the latter fails, the fsck record is already gone.
   */
  def deleteObject(oid: String): Future[Unit] = {
    fsckSfr.delete(oid)
    AsyncIO.write{ () => metadataRepo().deleteObject(oid) }
  }

  /**
   * Helpers that let a snapshot register as a running task in plumbing: a thread that does nothing
   * until interrupted, plus an interrupt that stops it.
   */
  object SnapshotTask {
    // sleeps until its thread is interrupted
    def sleepTask: FutureTask[Unit] = FutureTask {
      try {
        while (true) Thread.sleep(Long.MaxValue)
      }
      catch {
        case e: InterruptedException =>
      }
    }

    // stopping this interrupt interrupts the given thread
    def threadIntr(thread: Thread): SoftIntr = new SoftIntr {
      def scheduleStop(): Boolean = {
        thread.interrupt()
        true
      }

      def isStopScheduled: Boolean = true
      def apply(): Boolean = scheduleStop()
    }
  }

  /**
   * A snapshot starts only when plumbing reports no running job. The physical snapshot is made
   * first. The sleeping thread then keeps plumbing busy until stopSnapshot interrupts it, which
   * blocks GC, fsck and repair meanwhile.
   */
  def startSnapshot(req: RepositorySnapshotRequest): Future[RepositorySnapshot] = {
    // Any failure, in making the snapshot or in registering it, is logged and becomes
    // CouldNotStartSnapshotException carrying the cause's message.
    def handler: PartialFunction[Throwable, Future[RepositorySnapshot]] = {
      case e: Throwable =>
        logger.error(s"Could not start repository snapshot", e)
        Future.exception(new CouldNotStartSnapshotException(e.getMessage))
    }

    if (!plumbing.isSomethingRunning) {
      makePhysicalSnapshotBlocking(req)
        .flatMap { snapshot =>
          val sleepTask = SnapshotTask.sleepTask

          val thread = new Thread(sleepTask)
          thread.start()

          // Registers the interrupt and task pair. The caller gets the snapshot only after
          // plumbing accepts it.
          plumbing.startRepoSnapshot(() => SnapshotTask.threadIntr(thread) -> sleepTask).map(_ => snapshot)
        }
        .rescue {
          handler
        }
    }
    else Future.exception(
      new CouldNotStartSnapshotException(
        if (plumbing.snapshotIntr.get.isDefined) "Repository snapshot is already running"
        else "GC/FSCK/RepositoryRepair is already running"))
  }

  /**
   * Fails when no snapshot is registered. Otherwise the stop future is returned unchanged, so a
   * stop failure is logged here and still reaches the caller.
   */
  def stopSnapshot(): Future[Unit] = {
    if (plumbing.snapshotIntr.get.isEmpty) {
      Future.exception(
        new CouldNotStartSnapshotException("Repository snapshot is not started"))
    } else {
      plumbing.stopRepoSnapshot().onFailure { ex: Throwable =>
        logger.error(s"Could not stop repository snapshot", ex)
      }
    }
  }

  def snapshotStatus(): Future[Boolean] = Future.value(plumbing.snapshotIntr.get.isDefined)

  def getConfiguration(): Future[Configuration] = Future { Configuration(opts.getConfigMap) }

  def shutdownInProgress(): Boolean = theService.shutdownInProgress()
  /**
   * Only the first shutdown marker proceeds. Finagle's close(deadline) also sets the marker, so
   * after it this method does nothing. All waiting here blocks the calling thread.
   */
  def shutdown(): Unit = {
    implicit val timer = DefaultTimer

    // True only for the very first marker. Later shutdown calls skip the whole body.
    val firstToShutdown = theService.prepareForShutdown()

    if (firstToShutdown) {

      // linger for a while, so clients that are still connected
      // get some time to disconnect on their own
      val timeout = opts.clientShutdownLingerTimeout
      logger.info("Now shutting down server as requested")
      logger.info(f"Now waiting $timeout%dms to give lingering clients a chance to quit.")
      Thread.sleep(timeout)

      // cancel periodic tasks before anything else
      cancellableTasks.foreach(_.cancel())

      // Flushes only when the repository reports pending data for the argument 0L, before
      // connections are torn down.
      if (repo2.needFlush(0L)) {
        repo2.flush()
      }

      logger.debug("Shutting down server")
      theService.closeConnections()

      Try(Engine.closeAppender()).onFailure{ ex: Throwable =>
        logger.error(s"Error while shutting down appender thread pool $ex", ex)
      }

      logger.debug("Stopping FSCK threads")
      fsckHelper.shutdown()
      logger.debug("FSCK threads shut down.")

      logger.debug("Stopping and Waiting on running tasks")
      // The same duration bounds both the stop request and the wait on it. A timeout or error is
      // swallowed so shutdown can continue.
      val shutdownDuration = Duration.fromMilliseconds(opts.shutdownTimeout)
      try {
        Await.result(plumbing.stopTM(shutdownDuration), shutdownDuration)
      } catch {
        case ex : Throwable =>
          // go on with the shutdown even if the tasks did not stop in time
      }
      logger.debug("All tasks finished")

      actorSystem.terminate()
      // Waits with no time limit for the actor system to finish terminating.
      scala.concurrent.Await.ready(actorSystem.whenTerminated, scala.concurrent.duration.Duration.Inf)

      // Cancelling here stops further scheduled index and fsck writes before the final index write
      // below.
      stopPeriodicWriter()

      logger.debug("Shutting down Backing Store")
      // Taken before close because the repository cannot be read once it is closed. The final
      // index write uses it.
      val snap = repo2.fullSnapshot

      Try(repo2.close()).onFailure{ ex: Throwable =>
        logger.error(s"Failed to shut down backing store: $ex", ex)
      }

      logger.debug("Shutting down Main Index")
      // The no-op throttle makes the final write unthrottled. It is still skipped if the snapshot
      // is not ahead of the stored header.
      Try(snapshotMainIndex(snap) { _ => }).onFailure{ ex: Throwable =>
        logger.error(s"Failed to store Main Index: $ex", ex)
      }

      // Released last, after the repository and index are written, so the lock covers the whole
      // teardown.
      Try(repoLock.unlock).onFailure{ ex: Throwable =>
        logger.error(s"Failed to unlock repository: $ex", ex)
      }
      logger.info("Server shut down")
    }
  }

  /**
   * Safe to call repeatedly, because each task is cancelled at most once and the options are then
   * cleared.
   */
  private[this] def stopPeriodicWriter(): Unit = {
    periodicWriter.foreach { t =>
      logger.debug("Stopping periodic main index writer")
      t.cancel()
    }
    periodicWriter = Option.empty
    fsckPeriodicWriter.foreach(_.cancel())
    fsckPeriodicWriter = Option.empty
  }

  /**
   * Reconciles the loaded index with the repository end. Behind means rebuild from maxOffset.
   * Ahead means drop every entry and rebuild from 0. Equal means only clean. Then it creates
   * mdRepo, starts the writers and binds the enabled servers, returning their addresses, which is
   * an empty list if both ports are 0.
   */
  def boot(): List[SocketAddress] = {
    // Read page hashes from index dump
    val hdr = loadMainIndex()

    // With no dump, or a dump without a header, the index counts as covering nothing (0). For
    // example, a missing file and a repository ending at 5000 take the rebuild path over [0,5000).
    val maxOffset = hdr.map{ _.maxOffset }.getOrElse(0L)
    val repoMaxOffset = repo2.fullSnapshot.range.until
    logger.debug(f"boot: Index maxOffset: $maxOffset%d, repository max offset: $repoMaxOffset%d")

    // Both index work steps complete before the server binds. For example, maxOffset 1000 against
    // a repository end of 5000 cleans entries at 1000 or beyond, then rebuilds [1000,5000)
    // synchronously.
    if (maxOffset < repoMaxOffset) {
      // Server did not shut down properly -- update index from logfiles
      cleanMainIndex(maxOffset)
      logger.info("Building index incrementally after unclean shutdown")
      val start = System.currentTimeMillis
      Await.result(startIndexRebuild(maxOffset))
      val end = System.currentTimeMillis
      logger.info(s"Re-Built index in ${end-start}ms")
    } else if (maxOffset > repoMaxOffset) {
      logger.error("Ugs! maxOffset > repoMaxOffset!!")
      logger.error("Enforcing a complete index rebuild")
      // Every entry has an offset >= 0, so the first case of doCleanMainIndex drops them all
      // before the full rebuild.
      cleanMainIndex(0L)
      Await.result(startIndexRebuild(0L))
    } else {
      logger.info("Starting up after clean shutdown.")
      // With maxOffset 0 and an equal repository end there is nothing indexed to clean.
      if (maxOffset > 0L) {
        cleanMainIndex(maxOffset)
      }
    }
    // Created only after the index is consistent and before the lazy servers are forced, so every
    // connection processor gets a non-null mdRepo.
    mdRepo = new MetadataCache(repo2, new ServerPaths(opts)) with RepositoryObjectKvStore
    // assign MetadataRepo to Scala Bridge object
    ScalaBridge.S3.mdRepo = mdRepo

    startPeriodicWriter()
    startFsckPeriodicWriter()

    // A period of 0 or less leaves metrics reporting off.
    if (opts.metrics.metricsReportingPeriod > 0L) {
      DefaultMetricRegistry.startReporting(opts.metrics.metricsReportingPeriod,
        TimeUnit.MILLISECONDS)
    }

    val listenList = new scala.collection.mutable.ListBuffer[SocketAddress]()
    // Port 0 disables that endpoint. Reading the lazy server builds and binds it on this line.
    if (opts.port != 0) {
      listenList += server.boundAddress
      logger.info("DeDup Service served on {}", server.boundAddress)
    }

    if (opts.security.port_tls != 0) {
      listenList += serverTLS.boundAddress
      logger.info("DeDup Service served on {} over TLS", serverTLS.boundAddress)

      // These lines only log which certificate files under tlsUtils.tlsDir apply, and they depend
      // on the verifyClientCert and verifyServerCert flags.
      val tlsUtils: TLSUtils = new TLSUtils
      if (opts.security.verifyClientCert)
        logger.info("Server verification: ON [" + tlsUtils.tlsDir + "ca/rootCA.pem; " +
          tlsUtils.tlsDir + "ssl/server.key(pem)]")
      else logger.info("Server verification: OFF")

      if (opts.security.verifyServerCert)
        logger.info("Client verification: ON [" + tlsUtils.tlsDir + "ca/rootCA.pem; " +
          tlsUtils.tlsDir + "x.509/client.key(pem)]")
      else logger.info("Client verification: OFF")
    }

    listenList.toList
  }

  /**
   * Schedules index snapshots every writeDownPeriod ms, after an initial delay of the same length.
   * isTaskRunning is captured by each run of task, so a run that finds it set only logs and
   * returns.
   */
  private[this] def startPeriodicWriter(): Unit = {
    @volatile var isTaskRunning = false

    // snapshot the main index, throttled to the configured write-down throughput
    def task(): Unit = try {
      if (!isTaskRunning) {
        isTaskRunning = true
        val start = System.currentTimeMillis
        var totalBytes = 0L
        // bytes per millisecond
        val expected = opts.index.writeDownThroughput / 1000L
        snapshotMainIndex(repo2.fullSnapshot) { bytes =>
          totalBytes += bytes
          // Clamped to at least 1 ms so the division below never divides by zero in the first
          // millisecond.
          val duration = (System.currentTimeMillis - start) max 1L
          val throughput = totalBytes / duration
          if (throughput > expected) {
            // Sleeps until the elapsed time matches the allowed rate. For example, 50000 bytes
            // after 200 ms at 100 bytes/ms gives an expected 500 ms, so it sleeps 300 ms.
            val expectedDuration = totalBytes / expected
            val sleepMS = expectedDuration - duration
            logger.trace(f"writer: bytes: $bytes measured throughput: $throughput expected throughput: $expected -> sleeping: $sleepMS")
            Thread.sleep(sleepMS max 0L)
          }
        }
      } else {
        logger.info("Not writing index. Background write is running already!")
        logger.info("Consider increasing mainIndex.syncPeriod.")
      }
    } catch {
      case e: Throwable =>
        logger.error("Failed to snapshot main index" + e, e)
    } finally {
      isTaskRunning = false
    }

    periodicWriter = Some(
      mainScheduler.periodic( opts.index.writeDownPeriod, opts.index.writeDownPeriod )(task())
    )
    logger.info("Started periodic main index writer. Period = {} ms",
      opts.index.writeDownPeriod)
  }

  /**
   * Binary Thrift codec for FsckSummary, used to write the periodic fsck dump.
   */
  object Serializer extends BinaryThriftStructSerializer[FsckSummary] {
    val codec = FsckSummary
  }

  /**
   * Writes the current fsck summary to fsckDumpFile every fsckDumpInterval ms. It is not scheduled
   * at all when the interval is 0 or less.
   */
  private[this] def startFsckPeriodicWriter(): Unit = {

    @volatile var isTaskRunning = false

    // write the current fsck summary to the incremental file
    def task(): Unit = try {
      // A start timestamp of 0 marks the initial summary, meaning no fsck has run yet, so nothing
      // is written.
      if (fsckSummaryStorage._1().startTimestamp == 0L) {
        logger.info("Not writing fsck incremental file. No fsck ran, no fsck result available thus!")
      } else if (isTaskRunning) {
        logger.info("Not writing fsck incremental file. Background write is running already!")
        logger.info("Consider increasing fsck incremental file synchronisation Period.")
      } else {
        isTaskRunning = true
        // Files.write with default options creates or truncates the file, so each run replaces the
        // previous dump.
        Files.write(repoPaths.fsckDumpFile, Serializer.toBytes(fsckSummaryStorage._1()))
      }
    } catch {
      case e: Throwable =>
        logger.error("Failed to write fsck incremental file" + e, e)
    } finally {
      isTaskRunning = false
    }

    // Fsck periodic dumper
    if (opts.fsck.fsckDumpInterval > 0L) {
      fsckPeriodicWriter = Some(
        mainScheduler.periodic(opts.fsck.fsckDumpInterval, opts.fsck.fsckDumpInterval)(task())
      )
      logger.info("Started periodic fsck incremental file writer. Period = {} ms",
        opts.fsck.fsckDumpInterval)
    }
  }

  /**
   * The duration of each call is recorded in the indexWriteDownLatency metric.
   */
  private[this] def snapshotMainIndex(s: Snapshot)(throttle: Int => Unit): Unit = time(ServerMetric.indexWriteDownLatency) {
    // With no header yet, a snapshot is always written. Otherwise one is written only when the
    // snapshot is ahead of the header's (maxPageId, maxOffset). None is written once S3 downloads
    // data files, so the header does not claim them and the next boot indexes them.
    if (DedupServerInstance.emergencyState == DedupServerInstance.s3DownloadState || !mainIndexNeedsSnapshot(s)) {
      logger.debug("Not snapshotting main index")
    } else {
      logger.info("Snapshotting main index")
      val snap = new SnapshotData(s)
      val stats = StatsHelper(repo2.stats)

      // The first write starts from the fresh header template. Later writes copy the previous
      // header and overwrite only the stats, offsets, timestamp and version.
      val oldHdr = mainIndexHeader.getOrElse(newMainIndexHeader)
      logger.debug("Current main index header - maxPageId: {}, maxOffset: {}", oldHdr.maxPageId, oldHdr.maxOffset)
      logger.debug("Now writing index snapshot: {}", snap)
      val hdr = oldHdr.copy( stat = stats,
        maxOffset = snap.maxOffset,
        maxPageId = snap.maxPageId,
        timestamp = System.currentTimeMillis,
        serverVersion = SERVER_VERSION_STRING)

      writeDownMainIndex(hdr)(throttle)
      // Updated only after writeDownMainIndex returns. If the write throws, the old header stays
      // and the next run tries again.
      mainIndexHeader = Some(hdr)
      logger.info("Index snapshot is persisted to disk - maxPageId: {}, maxOffset: {}",
        hdr.maxPageId, hdr.maxOffset)
    }
  }

  /**
   * Only a template for snapshotMainIndex, which overwrites stat, maxOffset, maxPageId, timestamp
   * and serverVersion. The other positional values and opts.pageHashParams are kept.
   */
  private[this] def newMainIndexHeader = PageHashHeader(
    1,
    System.currentTimeMillis,
    0L,
    0L,
    -1L,
    opts.pageHashParams,
    RepositoryStat(-1, 0, -1, 0L, 0L, 0L),
    SERVER_VERSION_STRING)

  /**
   * Compares the stored (maxPageId, maxOffset) with the snapshot's through SnapshotData ordering.
   * It is true when no header exists yet.
   */
  private[this] def mainIndexNeedsSnapshot(s: Snapshot): Boolean = {
    mainIndexHeader.map{ hdr =>
      val prev = new SnapshotData(hdr.maxPageId, hdr.maxOffset)
      val snap = new SnapshotData(s)

      prev < snap
    }.getOrElse(true)
  }

  /**
   * Writes the header and the index segments through PageHashDb.replace, which takes both the
   * final and the temporary file path. The throttle receives the byte counts it reports.
   */
  private[this] def writeDownMainIndex(hdr: PageHashHeader)(throttle: Int => Unit): Unit = {
    // allocate a bufferset according to the limit set by the configuration
    // to be used exclusively for writing down the index
    val bs2 = BufferSet.split(bufferSet, opts.index.writeDownSplitSize)

    PageHashDb.replace(repoPaths.indexFile, repoPaths.indexTmpFile, hdr, bs2.segments, throttle)
  }

  /**
   * Only the count of dropped entries is logged, and only when it is positive.
   */
  private[this] def cleanMainIndex(maxOffset: Long) {
    val dropped = doCleanMainIndex( repo2.fullSnapshot.segments, maxOffset, true)
    if (dropped > 0L) {
      logger.info(f"Cleaned index from $dropped%d entries!!")
    }
  }

  /**
   * An index value holds the data offset above its low 12 bits. Entries at or beyond maxOffset are
   * dropped when dropBeyondMaxOffset is set, offset 0 is kept, and any other entry is dropped
   * unless its logfile exists with a higher maxOffset. It returns the number dropped.
   */
  private[this] def doCleanMainIndex(segments: Seq[BackingStoreSnapshot],
                                     maxOffset: Long,
                                     dropBeyondMaxOffset: Boolean = true): Long = {
    val shandle = new FsBackingStoreHandle(repoPaths.backingStore, opts.io.minFree)
    try {
      // maximal offset of each existing logfile
      val logfileMaxOffsets = segments.foldLeft(Map.empty[Long, Long]){ case (map, seg) =>
        val logfileId = seg.startOffset >>> Constants.LOGFILE_OFFSET_SHIFT
        map + (logfileId -> seg.maxOffset)
      }

      // Drop index entries that do not belong to existing segments
      mainIndex.clean{ combinedOffset =>
        val offset = (combinedOffset >>> 12)
        val logfileId = offset >>> Constants.LOGFILE_OFFSET_SHIFT

        offset match {
          case big if big >= maxOffset => dropBeyondMaxOffset
          case 0L => false
          case any =>
            val res = logfileMaxOffsets.get(logfileId)
            // Dropped when the logfile is unknown or ends at or before this offset. An offset
            // below its logfile's maxOffset is kept.
            !res.isDefined ||  res.get <= offset
        }
      }
    } finally {
      shandle.close()
    }
  }

  /**
   * Fills bufferSet from the dump and records its header in mainIndexHeader. It returns None when
   * the file is missing or load yields no header.
   */
  private[this] def loadMainIndex(): Option[PageHashHeader] = {
    /* Load index if exists */
    if (Files.exists(repoPaths.indexFile)) {
      logger.info("Loading Index from Disk...")
      mainIndexHeader = PageHashDb.load(repoPaths.indexFile, opts.pageHashParams, bufferSet.segments)
      mainIndexHeader.foreach{ hdr =>
        logger.debug("Loaded repository statistics: " + hdr.stat.toString)
      }
      mainIndexHeader
    } else None
  }

  /**
   * Records a reindex status first, then indexes an incremental snapshot from startOffset on the
   * AsyncIO read pool with the configured concurrency.
   */
  private[this] def startIndexRebuild(startOffset: Long): Future[Unit] = {
    DedupServerInstance.si3StatusFile.get.writeInfoMessage(Si3Status.Reindex, "Reindexing")

    val concurrency = opts.index.rebuildConcurrency
    val snap = repo2.incrementalSnapshot(startOffset)
    val pool = AsyncIO.readIo
    IndexRebuilder(repo2, mainIS, snap, concurrency, pool)
  }

  /**
   * Both the plain and the TLS server use the single theService factory, so they share one
   * connection map and one shutdown marker.
   */
  def getService(tlsServer: Boolean): Server = {
    val localhost = InetAddress.getLocalHost()
    val server = ServerBuilder()
      .bindTo(new InetSocketAddress(if (tlsServer) opts.security.port_tls else opts.port))
      .stack(Thrift.server)
      .name(localhost + "_DeDupServer" + (if (tlsServer) "_TLS" else ""))
    // The builder is immutable: the TLS settings live in the builder newSslEngine returns.
    val builder = if (tlsServer) {
      // The engine factory calls createSSLContext on every invocation, so each engine it returns
      // uses freshly loaded key material and is in server mode.
      server.newSslEngine(() => {
        val engine = createSSLContext.createSSLEngine
        engine.setUseClientMode(false)
        if (opts.security.verifyClientCert) {
          engine.setNeedClientAuth(true)
        }
        engine
      })
    } else server

    builder.build(theService)
  }

  /**
   * The Try block exits the process with ReturnCode.OtherError if building the context fails, and
   * its result is discarded. The try below builds the returned context. It returns null on
   * NoSuchAlgorithmException or KeyManagementException, and the null passed to init selects the
   * default random source.
   */
  def createSSLContext(): javax.net.ssl.SSLContext = {
    import java.security._

    import javax.net.ssl._

    Try({
      val tlsUtils: TLSUtils = new TLSUtils
      val keyStorePassword = ""
      val keyStore: KeyStore = tlsUtils.convertPEMToPKCS12(tlsUtils.tlsDir + "ssl/server.key", tlsUtils.tlsDir + "ssl/server.pem", keyStorePassword)

      val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      keyManagerFactory.init(keyStore, keyStorePassword.toCharArray)

      val sslContext: SSLContext = SSLContext.getInstance("TLS")
      sslContext.init(keyManagerFactory.getKeyManagers, tlsUtils.getTrustCerts, null)
    })
      .onFailure {
        e =>
          logger.error("Exception during creating SSL context", e)
          sys.exit(ReturnCode.OtherError.id)
      }

    try {
      val tlsUtils: TLSUtils = new TLSUtils
      val keyStorePassword = ""
      val keyStore: KeyStore = tlsUtils.convertPEMToPKCS12(tlsUtils.tlsDir + "ssl/server.key", tlsUtils.tlsDir + "ssl/server.pem", keyStorePassword)

      val keyManagerFactory = KeyManagerFactory.getInstance(
        KeyManagerFactory.getDefaultAlgorithm
      )
      keyManagerFactory.init(keyStore, keyStorePassword.toCharArray)

      val sslContext: SSLContext = SSLContext.getInstance("TLS")
      sslContext.init(keyManagerFactory.getKeyManagers,
        tlsUtils.getTrustCerts, null)
      sslContext
    }
    catch {
      case e: NoSuchAlgorithmException =>
        e.printStackTrace()
        null
      case e: KeyManagementException =>
        e.printStackTrace()
        null
    }
  }
  /**
   * Bound on the first reference, which boot makes only when the matching port is non-zero.
   */
  private[this] lazy val server: Server = getService(false)
  private[this] lazy val serverTLS: Server = getService(true)

  private[streaming] def mainIndexStrategy: Strategy = mainIS

  // links the leading existing chunks into the engine and returns the remaining work
  private def consumeExistingChunks(work: Queue[DedupServerInstance.StreamingWork], engine: Engine): Queue[DedupServerInstance.StreamingWork] = {
    if (work.isEmpty) {
      work
    } else {
      work.dequeue match {
        case (DedupServerInstance.ExistingChunk(hash, pageId, length), work2) =>
          engine.linkToChunk(hash, pageId, length)

          consumeExistingChunks(work2, engine)
        case _ =>
          work
      }
    }
  }

  /**
   * Headroom is computed by integer division. For example, maxPages 1000000 gives 1200000 entries
   * and BufferSet(12000000).
   */
  private[this] def allocateGcIndex(): DefaultMainIndex = {
    val maxPages = opts.index.maxPages
    // allocate index with 20% headroom over the expected number of pages
    val nentries = (maxPages + maxPages/5)
    logger.info(f"Allocating GC Index (size=$nentries%d)")
    val bs = BufferSet(nentries * 10)

    new DefaultMainIndex(bs, opts.index.maxLookupRetries, opts.index.maxCuckooRetries)
  }

  /**
   * The engine is cleaned up after the callback's future completes, and the handle is closed after
   * that, whether the work succeeded or failed.
   */
  private[this] def performRecovery[A](hdr: DedupImageHeader, hash: Array[Byte])
                                      (cb: (ReadonlyRepositoryHandle, CachingRecoverEngine, RecoveryInfo) => Future[A])
  : Future[A] = {
    val handle = repo2.newReadonlyHandle

    val f = AsyncIO.read { () =>
      val engine = new CachingRecoverEngine(handle, 10)
      val chunkReader = (hash: Array[Byte], pageId: Long, into: ByteBuffer) => {
        // The existence check runs before every read, so the read finds the chunk index already
        // populated.
        engine.existsChunk(hash, pageId) // To make sure chunk index is populated
        engine.readChunk(into, hash, pageId)
        DefaultFormatter.chunkDir(into)
      }
      def ri = RecoveryInfo(hash, hdr.stat.treePageId, () => DefaultFormatter.chunkdirBuffer(2048), chunkReader)
      (engine, ri)
    }

    f.flatMap { case (engine, ri) =>
      cb(handle, engine, ri) ensure engine.cleanup()
    } ensure handle.close()
  }

  /**
   * limitObjectsSince is converted from milliseconds to seconds by integer division (5500 becomes
   * 5) and compared with ctime. Objects whose getObject throws are left out. Without the limit the
   * cutoff is 0, which keeps every readable object.
   */
  private[this] def findObjects(req: FsckRequest): Seq[String] = {
    val cdateLimit = req.incremental.flatMap(_.limitObjectsSince).getOrElse(0L) / 1000L
    val result = repo2.listObjectIds().map{ id =>
      (id, Try(repo2.getObject(id)))
    }.filter{ _._2.isReturn }
      // Filters objects by creation date
      // It's possible to find partially uploaded objects on fs
      // hence requiring GetObject to succeed
      .filter{ case (_, Return(obj)) => obj.stat.ctime >= cdateLimit }
      .map{ case(objId, _) => objId }

    result.toSeq
  }

  /**
   * The returned filter keeps its last pageId and result across calls. A first call with pageId 0
   * therefore returns the initial true without consulting the snapshot.
   */
  private[this] def recoveryFilter(handle: ReadonlyRepositoryHandle,
                                   snap: Option[Snapshot],
                                   intr: SoftIntr): RecoveryInfo.RRFilter = {
    var prevPageId = 0L
    var prevResult = true

    (hash: Array[Byte], pageId: Long, leafFollows: Boolean) => {
      // Checked before anything else, so an interrupt rejects every later call.
      if (intr()) {
        logger.debug("User aborted object check.")
        false
      } else if (leafFollows) {
        true
      } else if (pageId == prevPageId) {
        /* consecutive calls with the same pageId reuse the previous result */
        prevResult
      } else if (snap.isDefined) {
        val result = handle.isPageCovered(snap.get, pageId)
        prevResult = result
        prevPageId = pageId
        // The trace line shows only the first four bytes of the hash.
        logger.trace(f"recoveryFilter: hash ${hash(0)}%02x${hash(1)}%02x${hash(2)}%02x${hash(3)}%02x / $pageId%d = $result%s")
        result
      } else true
    }
  }

  /**
   * Repairs from the segment's startOffset up to its maxOffset. fsckHelper uses this overload as
   * its repair callback.
   */
  private def repair(snap: BackingStoreSnapshot): RepairReport = {
    val range = new i2.dedup.repo2.DataRange {
      val start = snap.startOffset
      val until = snap.maxOffset
    }
    repairRange(repo2, range)
  }

  private[this] def repair(repo: Repository, offset: Long): RepairReport = {
    val range = repo.affectedRange(offset)
    repairRange(repo, range)
  }

  /**
   * Drops main-index entries whose offset (above the low 12 bits) falls in the range, and empties
   * the whole metadata index, before repo.repair runs. This way no index entry points into the
   * range while it is rewritten. Lost bytes are logged at error level.
   */
  private[this] def repairRange(repo: Repository, range: DataRange): RepairReport = {
    fsckLogger.errorstatus(f"Now Repairing Range [${range.start}%d,${range.until}%d)")
    val entriesDropped = mainIndex.clean( offset => range.contains(offset >>> 12) )
    fsckLogger.info(f"Temporarily dropped $entriesDropped%d entries from index")
    metadataIndex.clean{ offset => true }

    val report = repo.repair(range)

    if ( report.bytesLost > 0 ) {
      fsckLogger.error(f"Repaired Range [${range.start}%d,${range.until}%d). bytesLost=${report.bytesLost}%d")
    } else {
      fsckLogger.info(f"Repaired Range [${range.start}%d,${range.until}%d). bytesLost=${report.bytesLost}%d")
    }

    report
  }

  /**
   * Every connection gets its own processor. connMap holds each connection's service and close
   * future until that future finishes, and the shutdowns counter tracks shutdown requests.
   */
  private class TheServiceFactory extends ServiceFactory[Array[Byte], Array[Byte]] with Logging {
    private[this] val shutdowns = new AtomicInteger(0)
    private[this] val connMap = TrieMap.empty[ClientConnection, (FinagledService, Future[Unit])]

    /**
     * newService throws before Future.value runs, so during shutdown the exception leaves apply
     * directly rather than as a failed future.
     */
    override def apply(c: ClientConnection): Future[FinagledService] = Future.value(newService(c))

    private def newService(c: ClientConnection): FinagledService = {
      if (shutdownInProgress()) {
        throw new ServerInShutdownException
      }
      val processor = mkProcessor(serverOpts)

      // Whether the close handling succeeds or fails, the processor is cleaned up, the connection
      // leaves connMap and the client gauge is decremented, which balances the increment below.
      val closingFuture = c.onClose
        .flatMap { _: Unit =>
          logger.debug("closing connection " + c)
          processor.cleanup()
        }
        .rescue { case t: Throwable =>
          logger.error("onClose error for connection "  + c, t)
          processor.cleanup()
        }
        .ensure {
          drop(c)
          ServerMetric.currentClients.dec()
        }

      val s = new FinagledService(processor, new TBinaryProtocol.Factory())
      connMap(c) = s -> closingFuture
      ServerMetric.clientSessions.mark()
      ServerMetric.currentClients.inc()
      s
    }

    private def drop(c: ClientConnection): Unit = {
      connMap -= c
    }

    def shutdownInProgress(): Boolean = shutdowns.intValue > 0

    /**
     * Called by Finagle. It only sets the shutdown marker and returns at once, without closing
     * anything.
     */
    def close(deadline: Time) = {
      prepareForShutdown()
      Future.Unit
    }

    /**
     * incrementAndGet makes this true for exactly one caller, even under concurrent calls.
     */
    def prepareForShutdown(): Boolean = {
      shutdowns.incrementAndGet() == 1
    }

    /**
     * Closes connections one at a time. Each waits for its close future for up to one minute, and
     * a timeout or error is logged without stopping the loop. TrieMap iteration works on a
     * snapshot, so entries removed during the loop do not disturb it.
     */
    def closeConnections(): Unit = {
      logger.debug("Triggering sequential shutdown of client connections, pending {} connections", connMap.size)
      for (((conn, (_, closingFuture)), i) <- connMap.zipWithIndex) {
        val conIdx = i + 1
        logger.debug("Closing pending connection: {}", conIdx)
        val closing = conn.close()
          .flatMap(_ => closingFuture)
          .respond {
            case Return(_) => logger.debug("Client connection {} has been closed", conIdx)
            case Throw(e) => logger.error(s"Failed to shutdown connection $conIdx", e)
          }

        Try(Await.ready(closing, Duration(1, TimeUnit.MINUTES))).onFailure { _ =>
          logger.error("Failed to shutdown connection {}. Connection shutdown exceeded 1 min", conIdx)
        }
      }
    }

    /**
     * Reports Closed from the first shutdown marker on.
     */
    override def status = shutdowns.get match {
      case 0  => Status.Open
      case _  => Status.Closed
    }
  }

  /* store and restore of objects, for DedupServiceIface */

  /**
   * Looks the hashes up in stream order and queues them behind work: a known chunk as
   * ExistingChunk (Some(its length)), an unknown one as NewChunk (None: the client must send its
   * bytes). The known chunks at the head of the queue are linked into the engine at once.
   */
  def lookupChunks(engine: Engine, work: Queue[DedupServerInstance.StreamingWork], hashes: Seq[ByteBuffer])
  : (Queue[DedupServerInstance.StreamingWork], Seq[Option[Int]]) = {
    // Each hash copies 20 bytes through duplicate, so the caller's buffer position does not move.
    // For example, hashes [a known with length 4096, b unknown, c known] yield [Some(4096), None,
    // Some(...)]. a is linked at once, and [New b, Existing c] is returned.
    var queue = work
    val known = hashes.map { b =>
      val hash = new Array[Byte](20)
      b.duplicate.get(hash)
      val req = Lookup(new i2.dedup.ShaHash(hash))
      engine.lookup(req.h) match {
        case Some((pageId, length)) =>
          queue = queue.enqueue(DedupServerInstance.ExistingChunk(hash, pageId, length))
          Some(length)
        case None =>
          queue = queue.enqueue(DedupServerInstance.NewChunk(req.h))
          None
      }
    }
    (consumeExistingChunks(queue, engine), known)
  }

  /**
   * Appends the chunks as the bytes of the pending NewChunks, in order. Each append finishes before
   * the known chunks behind it are linked, so the object's chunk order is kept.
   */
  def putChunks(engine: Engine, work: Queue[DedupServerInstance.StreamingWork], chunks: Seq[ByteBuffer])
  : Future[Queue[DedupServerInstance.StreamingWork]] =
    // The futures are chained so each chunk waits for the previous one. The first failure, whether
    // a hash mismatch or a chunk with no pending NewChunk at the head, skips every later chunk.
    chunks.foldLeft(Future.value(work)) { (fw, chunk) =>
      fw.flatMap { queue =>
        queue.dequeueOption match {
          case Some((DedupServerInstance.NewChunk(h), rest)) =>
            if (i2.dedup.ShaHash(chunk) != h) Future.exception(new IllegalArgumentException(s"Chunk content does not match hash $h"))
            else engine.append(h, chunk).map(_ => consumeExistingChunks(rest, engine))
          case _ => Future.exception(new IllegalStateException("No chunk was requested"))
        }
      }
    }

  /** Up to length bytes of the object from offset on; fewer at the end of the object. */
  def readObject(objectId: String, offset: Long, length: Int): Future[ByteBuffer] = Future {
    // Future.apply turns a failing metadata lookup into a failed future.
    mdRepo.getObject(objectId)
  }.flatMap { hdr =>
    val hash = new Array[Byte](20)
    hdr.stat.treeHash.duplicate.get(hash)
    // The size is min(totalBytes - offset, length), clamped at 0. For example, totalBytes 10000,
    // offset 9000 and length 4096 give 1000, and an offset at or past the end gives an empty
    // buffer with no recovery.
    val out = ByteBuffer.allocate((hdr.stat.totalBytes - offset).min(length).max(0L).toInt)
    if (!out.hasRemaining) Future.value(out)
    else performRecovery(hdr, hash) { (handle, engine, ri) =>
      AsyncIO.read { () =>
        val r = ri.seek(offset)
        // The seek lands at readOffset, at or before offset, so the first chunk read skips the
        // difference. skip is then reset to 0.
        var skip = offset - r.readOffset
        val buf = DedupServiceIface.chunkBuffer()
        r.read { (h, pageId, _) =>
          val data = DedupServiceIface.plainData(engine.readChunk(buf, h, pageId))
          data.position(data.position + skip.toInt)
          skip = 0
          // Trims the chunk to the space left, so out never overflows. Returning hasRemaining
          // stops the read once out is full.
          if (data.remaining > out.remaining) data.limit(data.position + out.remaining)
          out.put(data)
          out.hasRemaining
        }
        // Flipped so the caller reads from position 0 up to the bytes written.
        out.flip()
        out
      }
    }
  }

}
