/*
 * Boots, stops and inspects a file-system deduplication repository server from one shared object.
 * start validates options and the on-disk layout, checks repository state through
 * FsRepository.check, opens the repository, schedules snapshot and flusher tasks, boots
 * BinaryProtocolDedupServer and verifies every DDL's encryption hash. Any failure returns Left
 * with a return code, and a JVM shutdown hook registered by start runs shutdown. The status file,
 * server reference, emergency state and ddlCryptMap are object-wide mutable state shared by these
 * paths. debugObject, printPage and fixObjectMeta are offline tools that open the repository
 * themselves to walk, print or rewrite an object's chunk directories, and the sizing helpers
 * derive index memory from configuration.
 */
package i2.dedup.streaming.server

import java.lang.management.ManagementFactory
import java.nio.ByteBuffer
import java.nio.file.{ Files, Path }
import java.util
import java.util.concurrent.{ ConcurrentHashMap, TimeUnit }
import java.util.stream.Collectors

import akka.actor.Cancellable
import com.twitter.util.{ Await, Duration, Try }
import i2.dedup
import i2.dedup.{ DirectAllocator, ShaHash }
import i2.dedup.db.{ BufferSet, DefaultMainIndex }
import i2.dedup.repo2._
import i2.dedup.repo2.fs.{ FsBackingStore, FsBackingStoreHandle, PathUtil }
import i2.dedup.streaming.bridge.ScalaBridge
import i2.dedup.streaming.domain.Si3MetaData
import i2.dedup.streaming.fsck.FsckSummaryEventer
import i2.dedup.streaming.indexing.MainIndexStrategy
import i2.dedup.streaming.recovery.CachingRecoverEngine
import i2.dedup.streaming.repository.{ FsRepository, MissingDataManager, PageNotFoundException, RepositoryFlusher }
import i2.dedup.streaming.s3.S3Api
import i2.dedup.streaming.thrift._
import i2.dedup.streaming._
import i2.dedup.streaming.util.{ AsyncIO, Commons, FutureWaiter, HexEncoder }
import i2.dedup.util.Logging

import scala.collection.mutable
import scala.collection.JavaConverters._
import scala.collection.mutable.SortedSet
import scala.concurrent.duration._
import scala.util.{ Failure, Success }

object DedupServerInstance extends Logging with ClientHelper with FutureWaiter {

  import ReturnCode._

  /**
   * Baseline fsck summary with a zero request, stopped run status, zero consolidated discs and
   * start timestamp 0; being lazy, it is built only on first use.
   */
  lazy val initialFsckSummary = FsckSummaryEventer.zero(FsckRequest(0)).copy(consolidatedDiscCount = Some(0), runStatus = Some(FsckRunStatus.Stopped), startTimestamp = 0)

  /**
   * Set by start just before boot; it stays None if start returns before construction. shutdown
   * and the replication check in shutdown read it.
   */
  var server: Option[BinaryProtocolDedupServer] = None
  /**
   * Assigned in start once the base directory is known to exist; start's later steps and shutdown
   * call .get on it, so they rely on that order.
   */
  var si3StatusFile: Option[Si3StatusFile] = None
  /**
   * None means normal operation; otherwise it holds the text of the restricted mode. Volatile so a
   * value written by one thread is seen by others without locking.
   */
  @volatile var emergencyState = Option.empty[String]

  val s3DownloadState = Some("S3 downloads data files, repository index is corrupted.")
  /**
   * These three setters overwrite emergencyState, so the last call wins and enableWorkingSi3
   * clears whichever mode was set.
   */
  def setS3DownloadState() = emergencyState = s3DownloadState
  def setOnlyGcCryptPossible() = emergencyState = Some("Re-encrypt mode initiated. GC Crypt should be run first")
  def enableWorkingSi3() = emergencyState = None

  /**
   * Maps a DDL or logfile name to its encryption hash hex. start fills it from the server's DDL
   * info, and fixObjectMeta adds each logfile it appends to. The ConcurrentHashMap backing lets
   * several threads put entries without external locking.
   */
  val ddlCryptMap: mutable.Map[String, String] = new ConcurrentHashMap[String, String]().asScala

  FsckSummary(version = 1, startTimestamp = 0, consolidatedDiscCount = Some(0), request = FsckRequest(0))

  // Runs once, when the object is first initialised, so system info is logged before any other
  // call completes.
  logSystemInfo()

  /**
   * Each assert throws AssertionError on a null argument before FsRepository.create touches the
   * disk.
   */
  def init(opts: ServerOptions, label: String, uuid: String): Unit = {
    assert(opts != null, "opts")
    assert(opts.repoConfig != null, "repoConfig")
    assert(opts.repoConfig.path != null, "path")
    assert(label != null, "label")
    assert(uuid != null, "uuid")
    FsRepository.create(opts, label, uuid)
  }

  /**
   * Returns Some only when the uuid, label and version files all yield a value. The secret file is
   * optional and is passed through as an Option. Any missing required file gives None, which every
   * caller here treats as a fatal repository error.
   */
  def provideSi3Meta(paths: ServerPaths): Option[Si3MetaData] = {
    (Commons.readStringOptional(paths.uuidFile),
      Commons.readStringOptional(paths.labelFile),
      Commons.readStringOptional(paths.versionFile)) match {
        case (Some(uuid), Some(label), Some(version)) ⇒
          Some(Si3MetaData(uuid, label, version, Commons.readStringOptional(paths.secretFile)))
        case _ ⇒ None
      }
  }

  private def prop(str: String): String = System.getProperty(str)

  private def logSystemInfo(): Unit = {
    logger.info("System OS: {} {} {}", prop("os.name"), prop("os.version"), prop("os.arch"))
    logger.info("java.version: {}", prop("java.version"))
    logger.info("java.runtime: {} {}", prop("java.runtime.name"), prop("java.runtime.version"))
    logger.info("java.vm: {} {} {}", prop("java.vm.vendor"), prop("java.vm.name"), prop("java.vm.version"))
    // The Int is cast to Any so that it is boxed for the logger's object argument.
    logger.info("availableProcessors: {}", Runtime.getRuntime.availableProcessors.asInstanceOf[Any])
  }

  /**
   * The order of steps matters: IO thread counts and credentials come first, then directory and
   * metadata checks, then the repository state check, and only then the lock, repository, tasks
   * and server. Each early failure writes Halted to the status file and returns Left. Failures
   * after the shutdown hook is registered are caught at the end and mapped to a return code.
   */
  def start(opts: ServerOptions): Either[RC, BinaryProtocolDedupServer] = {

    // The thread counts are assigned before readIo and writeIo are referenced below.
    AsyncIO.readThreads = opts.io.readThreads
    AsyncIO.writeThreads = opts.io.writeThreads
    val pwdfileEnv = System.getProperty("config.passwdfile")
    val pwdfileConfigured = opts.security.passwordFilePath
    val pwdEnv = System.getProperty("config.password")
    val pwdConfigured = opts.security.password
    // A system property that is already set wins. Otherwise a non-blank configured value is copied
    // into the property untrimmed: with the property unset and passwordFilePath " /p ",
    // config.passwdfile becomes " /p ". A blank configured value leaves the property unset.
    if (pwdfileEnv != null) {
      logger.info("Got pwdfile [{}]", pwdfileEnv)
    } else if (pwdfileConfigured.trim.isEmpty) {
      logger.info("Empty pwdfile [{}]", pwdfileConfigured)
    } else {
      logger.info("Set pwdfile [{}]", pwdfileConfigured)
      System.setProperty("config.passwdfile", pwdfileConfigured)
    }
    // Same precedence as for the password file; the password itself is never logged, only
    // asterisks.
    if (pwdEnv != null) {
      logger.info("Got pwd [{}", "*****")
    } else if (pwdConfigured.trim.isEmpty) {
      logger.info("Empty pwd [{}]", pwdConfigured)
    } else {
      logger.info("Set pwd [{}]", "*****")
      System.setProperty("config.password", pwdConfigured)
    }
    // Referenced only for the side effect of touching the read and write IO pools after their
    // thread counts are configured.
    AsyncIO.readIo; AsyncIO.writeIo;

    val paths = new ServerPaths(opts)

    if (!Files.exists(paths.baseDir)) {
      logger.error("Repository base directory does not exist: [{}]", paths.baseDir.toString)
      return Left(OtherError)
    }
    // From here on, every halting error is also written to the status file.
    si3StatusFile = Option(new Si3StatusFile(paths.statusFile))
    si3StatusFile.get.writeInfoMessage(Si3Status.Starting, "Starting server")

    if (!Files.exists(paths.backingStore)) {
      logger.error("Repository data directory does not exists [{}]", paths.backingStore.toString)
      si3StatusFile.get.writeInfoMessage(Si3Status.Halted, "Repository data directory does not exists [%s]".format(paths.backingStore.toString))
      return Left(OtherError)
    }

    if (!Files.exists(paths.objectDir)) {
      logger.error("Repository object directory does not exists [{}]", paths.objectDir.toString)
      si3StatusFile.get.writeInfoMessage(Si3Status.Halted, "Repository object directory does not exists [%s]".format(paths.objectDir.toString))
      return Left(OtherError)
    }

    val si3Meta = provideSi3Meta(paths)

    // The uuid, label and version files are checked after the directories, so a missing data or
    // object directory is reported first.
    if (!si3Meta.isDefined) {
      logger.error("label.si3/version.si3/uuid.si3 does not exists in repository base directory [{}]", paths.baseDir.toString)
      si3StatusFile.get.writeInfoMessage(Si3Status.Halted, "label.si3/version.si3/uuid.si3 does not exists in repository base directory [%s]".format(paths.baseDir.toString))
      return Left(OtherError)
    }
    // The repository uuid is published as a system property and the metadata to ScalaBridge before
    // the repository check, so later code can read them.
    System.setProperty("config.uuid", si3Meta.get.uuid)
    ScalaBridge.Common.si3Meta(si3Meta.get)

    // repoWithError is None to continue and Some(code) to abort. An upgrade runs inline and aborts
    // only if upgradeFun throws.
    val result = FsRepository.check(paths)
    val repoWithError =
      result match {

        case FsRepository.RepoExists ⇒ {
          // good case, just start the server
          None
        }

        case FsRepository.RepoNotExists ⇒ {
          val errorMsg = "Repository does not exist. Initialize Repository first."
          logger.error(errorMsg)
          si3StatusFile.get.writeInfoMessage(Si3Status.Halted, errorMsg)
          Some(NoSuchRepo)
        }

        case FsRepository.RepoNeedsUpgrade(upgradeFun) ⇒
          try {
            logger.info("Upgrading Repository to new format...")
            upgradeFun()
            logger.info("Repository Upgrade: Completed.")
            None
          } catch {
            case e: Throwable ⇒
              val errorMsg = s"Repository upgrade failed: ${e.getMessage}"
              logger.error(errorMsg, e)
              si3StatusFile.get.writeInfoMessage(Si3Status.Halted, errorMsg)
              Some(OtherError)
          }

        case FsRepository.IncompatibleVersion(foundVersion, expectedVersion) ⇒ {
          val errorMsg = s"Repository has incompatible version. $foundVersion, expected $expectedVersion"
          logger.error(errorMsg)
          si3StatusFile.get.writeInfoMessage(Si3Status.Halted, errorMsg)
          Some(OtherError)
        }
        case FsRepository.EncryptWrongPassword ⇒
          val errorMsg = "Encryption: Wrong password specified"
          logger.error(errorMsg)
          si3StatusFile.get.writeErrorMessage(Si3Status.Halted, errorMsg)
          Some(OtherError)
        case FsRepository.EncryptBroken ⇒
          val errorMsg = "Encryption: Encoding broken"
          logger.error(errorMsg)
          si3StatusFile.get.writeErrorMessage(Si3Status.Halted, errorMsg)
          Some(OtherError)
        case FsRepository.EncryptPasswordMissing ⇒
          val errorMsg = "Encryption: Password missing"
          logger.error(errorMsg)
          si3StatusFile.get.writeInfoMessage(Si3Status.Halted, errorMsg)
          Some(OtherError)
        case FsRepository.EncryptSecretMissing ⇒
          val errorMsg = "Encryption: Secret missing"
          logger.error(errorMsg)
          si3StatusFile.get.writeInfoMessage(Si3Status.Halted, errorMsg)
          Some(OtherError)
        case FsRepository.EncryptWrongCharInPassword ⇒
          val errorMsg = "Encryption: Password verification failed. Wrong character detected"
          logger.error(errorMsg)
          si3StatusFile.get.writeInfoMessage(Si3Status.Halted, errorMsg)
          Some(OtherError)
        // Re-encryption still lets startup continue; with allowOnlyGcCrypt the server starts in
        // the restricted GC Crypt mode.
        case FsRepository.EncryptReEncrypt ⇒
          logger.info("Encryption: Re-Encrypt")
          if (opts.gc.allowOnlyGcCrypt)
            setOnlyGcCryptPossible()
          None
      }
    repoWithError match {
      case Some(value) ⇒ Left(value)
      case None ⇒

        // The lost-and-found directory is created if absent before any repository state is loaded.
        PathUtil.createDirectoryIfNotExists(paths.baseDir.resolve("lostnfound"))
        logger.info("Encryption: {}", Encryption.getCryptAlgo)
        logger.info("DeDup Server starting up: now loading state. This might take some seconds")
        // The hook is registered only after all repository checks pass, so a Halted start never
        // runs shutdown. It also comes after si3StatusFile is set, which shutdown relies on.
        sys addShutdownHook shutdown()

        if (opts.repair.forceDbRepair) {
          logger.info("DB repair enforced by configuration")
        }

        try {
          // A second ServerPaths built from the same options is published to ScalaBridge for other
          // components.
          val repoPaths = new ServerPaths(opts)
          ScalaBridge.Common.paths(repoPaths)
          // A Left from the lock is thrown so it reaches the catch below, where
          // RepoLockedException becomes Left(RepoLocked).
          val repoLock =
            RepositoryLock(repoPaths.lockFile) match {
              case Left(e) ⇒ throw e
              case Right(lock) ⇒ lock
            }
          MissingDataManager.init(repoPaths.recoveryLog)

          logger.info("Checking S3 integration...")
          // S3 is optional: a failed connection is reported to ScalaBridge and logged, but startup
          // continues without S3.
          opts.s3 match {
            case None ⇒
              logger.info("S3 integration is OFF, credentials are not provided")
            case Some(s3Opts) ⇒
              Try(S3Api.provideS3(s3Opts, si3Meta.get.label)).asScala match {
                case Failure(e) ⇒
                  ScalaBridge.S3.Control.error(e)
                  logger.error("S3 integration is OFF, could not connect using provided credentials", e)
                case Success(s3) ⇒
                  ScalaBridge.S3.Control.enable(s3, s3Opts)
                  logger.info("S3 integration is ON")
                  logger.info("Connected to {} s3://{}/{}", s3Opts.endpoint.getOrElse("AWS S3"): Any, s3.bucket, s3.root)
              }
          }

          // This callback only logs a logfile that failed at boot together with its repair report;
          // it does not stop startup.
          val repo2 = FsRepository(repoPaths, si3Meta.get, opts.gc.atfDedupeEnabled, opts.io.minFree, { (range, repairReport, e) ⇒
            logger.error("Found logfile %d with error at boot time: %s".format(range.start, e))
            logger.error("Repair Report: " + repairReport)
            logger.info("Stacktrace: ", e)
          })
          ScalaBridge.S3.repo2 = repo2
          ScalaBridge.S3.backingStore = repo2.backingStore

          // Files.list is lazy, so the list is collected in full before the stream is closed to
          // release the directory handle.
          val zeroSizeObjectsStream = Files.list(repoPaths.objectDir)
          val zeroSizeObjectsList: util.List[Path] = zeroSizeObjectsStream.filter(_.toFile.length == 0).collect(Collectors.toList[Path])
          zeroSizeObjectsStream.close()

          // Each zero-length object file is logged and then deleted through the repository rather
          // than directly from disk.
          zeroSizeObjectsList.asScala.foreach { file ⇒
            logger.error("Zero size object detected: " + file.getFileName.toString)

            repo2.deleteObject(file.getFileName.toString)
          }

          import ScalaBridge.Akka.system
          var tasks = Set.empty[Cancellable]
          // A snapshot task exists only when S3 options are present and define an interval; it
          // first runs after one interval.
          opts.s3.flatMap(_.snapshotScheduleInterval).foreach { interval ⇒
            tasks = tasks + system.scheduler.schedule(interval, interval, new ScheduledSnapshotTask(repo2))(AsyncIO.readEc)
          }

          // The flusher is always scheduled, first after one minute and then every
          // flusherCheckInterval. All tasks are handed to the server below.
          tasks = tasks + system.scheduler.schedule(1.minute, opts.flusherCheckInterval,
            new RepositoryFlusher(opts.flusherIdleThreshold, repo2))(AsyncIO.readEc)
          logger.info("Started flusher, interval: {} ms, threshold: {} ms", opts.flusherCheckInterval.toMillis: java.lang.Long,
            opts.flusherIdleThreshold: Any)

          server = Some(new BinaryProtocolDedupServer(
            repo2,
            system,
            opts,
            repoLock,
            tasks
          ))

          // boot's result is the address logged once startup completes.
          val address = server.map(_.boot())

          // waitSeconds is given 15 * 60 = 900. The .get on its result rethrows a timeout or
          // failure, which the catch below turns into Left(OtherError).
          server.get.getDdlInfo().liftToTry.waitSeconds(15 * 60).map { ddls ⇒
            for ((k, v) ← ddls) {
              // A DDL is accepted if its hash equals the active or the old hash, or if its first
              // 14 characters select an old decryptor. Any other hash aborts startup, and the
              // message shows only the first 10 characters of each hash.
              if (v.encryptionHash != Encryption.hash1HexNew && v.encryptionHash != Encryption.hash1HexOld &&
                Encryption.getDecryptorOld(v.encryptionHash.take(14)).isEmpty)
                throw new Exception(s"DDL [$k] hash [${v.encryptionHash.take(10)}] differs from active [${if (Encryption.hash1HexNew.isEmpty) "none" else Encryption.hash1HexNew.take(10)}] and old [${if (Encryption.hash1HexOld.isEmpty) "none" else Encryption.hash1HexOld.take(10)}]")
              logger.debug("{} => {}", k: Any, if (v.encryptionHash.isEmpty) "[empty]" else v.encryptionHash: Any)
              ddlCryptMap.put(k, v.encryptionHash)
              // With allowOnlyGcCrypt, a single DDL that is unfinished or encoded with an inactive
              // key puts the whole server into GC Crypt only mode.
              if (opts.gc.allowOnlyGcCrypt && !(v.isDdlFinished && v.isHashActive)) {
                logger.warn("DDL {} has encoded with inactive key", k)
                setOnlyGcCryptPossible()
              }
            }
          }.get

          if (opts.gc.atfDedupeEnabled)
            logger.info("!!! DeDup Service has ATF enabled !!!")

          logger.info("DeDup Service now running. Address: %s".format(address))
          // The status file records the PID, or NA when the runtime name yields none.
          getProcessId match {
            case Some(pid) ⇒ si3StatusFile.get.writeInfoMessage(Si3Status.Running,
              "Server PID: %d".format(pid))
            case None ⇒ si3StatusFile.get.writeInfoMessage(Si3Status.Running,
              "Server PID: NA")
          }

          // The replication data interface is set up only with slowRepl; shutdown closes it under
          // the same condition.
          if (opts.replication.slowRepl) {
            ThriftReplicationDataInterface.init(opts)
          }

          Right(server.get)

        } catch {
          // Cases are tried in order. BufferSetTooBigException and RepoLockedException are objects
          // matched by identity. The final Throwable case maps everything else to OtherError and
          // puts its message in the status file.
          case e: OutOfMemoryError ⇒
            logger.error("Failed to allocate enough (index) memory. Please adjust JVM parameters accordingly.")
            logger.debug("OOM root cause: ", e)
            si3StatusFile.get.setShutdownMessage(MessageLevel.Error, "OOM root cause: " + e.getMessage)
            Left(OutOfMem)
          case dedup.db.BufferSetTooBigException ⇒
            val msg = "Index configuration invalid. Lower maxPages or increase sampleRate accordingly."
            logger.error(msg)
            logger.debug("Caused: ", dedup.db.BufferSetTooBigException)
            si3StatusFile.get.setShutdownMessage(MessageLevel.Error, msg)
            Left(OtherError)
          case RepoLockedException ⇒
            logger.error("Another process is using the repository already")
            logger.debug("Caused: ", RepoLockedException)
            si3StatusFile.get.setShutdownMessage(MessageLevel.Error, "Another process is using the repository already")
            Left(RepoLocked)
          case e: fs.DiskSpaceTooLowException ⇒
            logger.error("Disk space too low", e)
            si3StatusFile.get.setShutdownMessage(MessageLevel.Error, e.message)
            Left(OtherError)
          case e: Throwable ⇒
            logger.error(s"Failed to start server $e", e)
            si3StatusFile.get.setShutdownMessage(MessageLevel.Error, e.getMessage)
            Left(OtherError)
        }
    }
  }

  /**
   * sys.exit runs on a new thread, so the caller returns at once instead of blocking while
   * shutdown hooks run. The exit code is the return code's id.
   */
  override def exit(v: RC = OtherError): Unit = new Thread {
    override def run(): Unit = sys.exit(v.id)
  }.start()

  /**
   * Runs runCode on a new thread and then exits with OtherError's id. If runCode throws, that
   * thread ends before reaching sys.exit.
   */
  def exit(runCode: ⇒ Unit): Unit = new Thread {
    override def run(): Unit = {
      runCode
      sys.exit(OtherError.id)
    }
  }.start()

  /**
   * Steps run in a fixed order, each wrapped in Try so that a failure is logged and later steps
   * still run. The server is stopped as a task on AsyncIO.read and awaited for at most 40 seconds,
   * and the IO pools are force-shut only after that wait.
   */
  private def shutdown(): Unit = {
    si3StatusFile.get.writeInfoMessage(Si3Status.Stopping, "Stopping server")
    val f = AsyncIO.read(server.foreach(_.shutdown()))
    Try(Await.result(f, Duration(40, TimeUnit.SECONDS)))
      .onFailure { case e ⇒ logger.error("error during shutdown of server", e) }
    Try(i2.dedup.streaming.newgc.GCMarkingWorker.markPool.executor.shutdownNow())
      .onFailure { case e ⇒ logger.error("error while shutting down GC mark threads", e) }
    Try(AsyncIO.forceShutdown())
      .onFailure { case e ⇒ logger.error("error while shutting down io threads", e) }
    // The final status message is written after all pools are down.
    si3StatusFile.get.writeShutdownMessage()
    if (server.exists(_.serverOpts.replication.slowRepl)) {
      logger.info("Persisting replication cache into disk if any")
      Try(ThriftReplicationDataInterface.close()).onFailure { case e ⇒ logger.error("error while persisting replication cache into disk if any", e) }
    }
    logger.info("Shutdown completed.")
  }

  /**
   * The runtime name is split at '@' and its first part is parsed as a Long: "4242@host" gives
   * Some(4242). A name without '@' gives None, and a non-numeric first part makes toLong throw.
   */
  def getProcessId: Option[Long] = ManagementFactory.getRuntimeMXBean.getName match {
    case name: String if name.contains("@") && name.split("@").length > 0 ⇒ Some(name.split("@")(0).toLong)
    case _ ⇒ None
  }

  /**
   * Derives a memory figure from capacity, rounded up to a multiple of 50. maxPages / sampleRate
   * is integer division before the factor is applied. With gbNettoBytes 10 and sampleRate 4:
   * maxPages is 1000, 1000 / 4 = 250, and 250 * 23.5 / 1024 = 5.74 truncates to 5. Adding 250
   * gives 255, which rounds up to 300. A sampleRate of 0 throws ArithmeticException.
   */
  def serverMemoryUsage(gbNettoBytes: Long, sampleRate: Int): Long = {

    val maxPages = serverMaxPages(gbNettoBytes)
    val mainIndexSize = (maxPages / sampleRate) * 23.5 / 1024
    val otherMemory = 250
    val totalMemory = mainIndexSize.toLong + otherMemory

    val roundUp =
      if (totalMemory % 50 == 0) 0 else 50 - (totalMemory % 50)

    totalMemory + roundUp
  }

  /**
   * 100 pages per unit of gbNettoBytes, so 10 gives 1000.
   */
  def serverMaxPages(gbNettoBytes: Long): Long = {
    gbNettoBytes * 100
  }

  /**
   * Offline check of one object. It walks the chunk tree from the object's tree hash and page,
   * logs every chunk directory entry and any referenced chunk that does not exist, and with
   * printHashes also logs each visited chunk. Handles and recovery engines are released in finally
   * even if the walk throws.
   */
  def debugObject(objectId: String, opts: ServerOptions, printHashes: Boolean): Unit = {

    val paths = new ServerPaths(opts)

    val bufferSet = allocateBufferSet(opts)
    val mainIndex = new DefaultMainIndex(bufferSet, opts.index.maxLookupRetries, opts.index.maxCuckooRetries)
    val index = new MainIndexStrategy(mainIndex, opts.index.sampleRate)

    val si3Meta = provideSi3Meta(paths)

    if (!si3Meta.isDefined) {
      logger.error("label.si3/version.si3/uuid.si3 does not exists in repository base directory [{}]", paths.baseDir.toString)
      // exit only starts the process exit on another thread, so return is still needed to stop
      // this method.
      exit(OtherError)
      return
    }
    val repo = FsRepository(new ServerPaths(opts), si3Meta.get, false, opts.io.minFree,
      (range, report, e) ⇒ {
        logger.error("Found problem at %d. This is not supported by this tool".format(range.start))
        logger.error(s"What: $e", e)
        exit(OtherError)
      }
    )
    val rohandle = repo.newReadonlyHandle
    val handle = repo.newHandle

    // Two separate engine instances over the read-only handle: re reads directories for dirReader,
    // and re2 only answers existence checks for chunkChecker.
    val re = new CachingRecoverEngine(rohandle, 10)
    val re2 = new CachingRecoverEngine(rohandle, 10)

    // Reads the chunk directory into the supplied buffer, logs each entry with a running index and
    // the first four bytes of both hashes, and returns the parsed directory to RecoveryInfo.
    def dirReader(hash: Array[Byte], pageId: Long, buffer: ByteBuffer): ChunkDir = {
      logger.info("ChunkDir: %02x%02x%02x%02x / %d".format(hash(0), hash(1), hash(2), hash(3), pageId))

      re.readChunk(buffer, hash, pageId)

      val cdir = DefaultFormatter.chunkDir(buffer)
      var counter = 0
      cdir.sample(1) { (chash, pageId, offset, ctype) ⇒
        logger.info("ChunkDir: %02x%02x%02x%02x[%d]: pageId=%d hash=%02x%02x%02x%02x offset=%d ctype=%d".format(hash(0), hash(1), hash(2), hash(3), counter, pageId, chash(0), chash(1), chash(2), chash(3), offset, ctype))
        counter = counter + 1
      }

      cdir
    }

    def chunkChecker(hash: Array[Byte], pageId: Long): Unit = {
      if (!re2.existsChunk(hash, pageId)) {
        logger.info("ChunkNotFound: %02x%02x%02x%02x / %d".format(hash(0), hash(1), hash(2), hash(3), pageId))
      }
    }

    try {
      val objInfo = repo.getObject(objectId)
      // The tree hash is copied through a read-only view, so the stored buffer's position is not
      // moved. It must hold at least 20 bytes, or get throws BufferUnderflowException.
      val hash = new Array[Byte](20)
      objInfo.stat.treeHash.asReadOnlyBuffer().get(hash)
      // RecoveryInfo gets a factory for fresh chunk-directory buffers and dirReader to expand
      // directories. The callback returns true for every chunk it is given.
      val ri = RecoveryInfo(hash, objInfo.stat.treePageId, () ⇒ handle.newChunkDirBuffer, dirReader _)
      ri.read { (hash, pageId, size) ⇒
        chunkChecker(hash, pageId)
        if (printHashes) logger.info("Chunk:  %02x%02x%02x%02x / %d".format(hash(0), hash(1), hash(2), hash(3), pageId))
        true
      }
    } finally {
      re2.cleanup()
      re.cleanup()

      handle.close()
      rohandle.close()
    }
  }

  /**
   * Index buffer size: maxPages * 2048 / sampleRate entries at 10 bytes each, computed in Long.
   * With maxPages 1000 and sampleRate 4: 2,048,000 / 4 = 512,000 entries, which is 5,120,000
   * bytes.
   */
  def allocateBufferSet(opts: ServerOptions): BufferSet = {
    val entries = opts.index.maxPages * 2048L / opts.index.sampleRate

    val bytes = entries * 10L

    BufferSet(bytes)
  }

  /**
   * Prints a page header and each of its entries to stdout; for a chunk directory it also lists
   * the directory's entries and recomputes the lead id. A ServerException or a missing page is
   * reported on stderr, and the handle is closed in finally.
   */
  def printPage(opts: ServerOptions, pageId: PageId): Unit = {
    val paths = new ServerPaths(opts)
    val si3Meta = provideSi3Meta(paths)

    if (!si3Meta.isDefined) {
      logger.error("label.si3/version.si3/uuid.si3 does not exists in repository base directory [{}]", paths.baseDir.toString)
      exit(OtherError)
      return
    }
    val repo = FsRepository(paths, si3Meta.get, false, opts.io.minFree,
      (range, report, e) ⇒ {
        logger.error("Found problem at %d. This is not supported by this tool.".format(range.start))
        logger.error(s"What: $e", e)
        exit(OtherError)
      }
    )
    val handle = repo.newReadonlyHandle

    try {
      val buffer = handle.newPageHeaderBuffer
      val dir = handle.readPage(buffer, pageId).get
      println("Opened page. Reported values: pageId=%d: flags=%d length=%d".format(dir.pageId, dir.flags, dir.length))

      // One 128 * 1024 = 131072-byte direct buffer is reused for all entries and cleared before
      // each read, so every chunk is read from position zero.
      val chunkBuffer = DirectAllocator.allocate(128 * 1024)

      var iter = -1
      dir.sample(1) { metaData ⇒
        iter = iter + 1

        println("Page[%04d] offset=%d bytesOnPage=%d bytesInData=%d entry=%02x%02x%02x%02x%02x".format(
          iter,
          metaData.offset,
          metaData.bytesOnPage,
          metaData.bytesInData,
          metaData.hash(0),
          metaData.hash(1),
          metaData.hash(2),
          metaData.hash(3),
          metaData.hash(4)
        ))

        chunkBuffer.clear()
        val chunk = handle.readChunk(chunkBuffer, metaData.offset)

        println("Page[%04d] ctype=%d hash=%02x%02x%02x%02x%02x".format(
          iter,
          Chunk.ctype(chunk),
          chunk.hash(0),
          chunk.hash(1),
          chunk.hash(2),
          chunk.hash(3),
          chunk.hash(4)
        ))

        chunk match {
          case Chunk.Refs(body, _) ⇒
            val cdir = DefaultFormatter.chunkDir(body)
            println(" Now enumerating chunkdir. flags=%d leadId=%02x%02x%02x%02x%02x".format(
              cdir.flags,
              cdir.leadId(0),
              cdir.leadId(1),
              cdir.leadId(2),
              cdir.leadId(3),
              cdir.leadId(4)
            ))

            // The lead id is recomputed as SHA-1 over the entry hashes in directory order. Any
            // change in order or content gives a different digest, which is reported on stderr.
            var iter = -1
            val md = java.security.MessageDigest.getInstance("SHA-1")
            cdir.sample(1) { (hash, pageId, offset, entryType) ⇒
              iter = iter + 1
              println(" CEntry[%04d] pageId=%d offset=%d entry=%02x%02x%02x%02x%02x".format(
                iter,
                pageId,
                offset,
                hash(0),
                hash(1),
                hash(2),
                hash(3),
                hash(4)
              ))

              md.update(hash)
            }

            val leadId = md.digest()
            if (!util.Arrays.equals(leadId, cdir.leadId)) {
              System.err.println("LeadId is wrong!")
            }

            println("Computed leadId=%02x%02x%02x%02x%02x".format(
              leadId(0),
              leadId(1),
              leadId(2),
              leadId(3),
              leadId(4)
            ))

          // Raw and Data chunks print nothing beyond the lines above; any other chunk type throws
          // IllegalChunkTypeException.
          case z: Chunk.Raw ⇒

          case z: Chunk.Data ⇒

          case z ⇒ throw new IllegalChunkTypeException(Chunk.ctype(z))
        }

      }
    } catch {
      case e: ServerException ⇒
        System.err.println("Print page failed: " + e)
        e.printStackTrace()

      case _: PageNotFoundException ⇒
        System.err.println("Page not found: " + pageId)
    } finally {
      handle.close()
    }
  }

  private def upgradeRepository(upgradeFun: () ⇒ Unit): Unit = {
    Try(upgradeFun()).onFailure {
      case e =>
        logger.error(s"Repository upgrade failed: $e", e)
    }
  }

  private def toHex(bytes: Array[Byte]): String = HexEncoder(bytes)

  import PageDirectoryFlags._

  /**
   * Rewrites the metadata pages reachable from an object's tree page. Each chunk directory is
   * rebuilt from its entries with recomputed sizes, checked against the original, and appended to
   * a fresh page through replacementFormatter. Nothing is rewritten unless the tree page is
   * flagged METADATA and carries the tree page id.
   */
  def fixObjectMeta(objectId: String, printLogs: Boolean, opts: ServerOptions): Unit = {
    val fsBackStore = new FsBackingStoreHandle(new ServerPaths(opts).backingStore, opts.io.minFree)
    val paths = new ServerPaths(opts)

    val bufferSet = allocateBufferSet(opts)
    val mainIndex = new DefaultMainIndex(bufferSet, opts.index.maxLookupRetries, opts.index.maxCuckooRetries)
    val index = new MainIndexStrategy(mainIndex, opts.index.sampleRate)

    val si3Meta = provideSi3Meta(paths)

    if (!si3Meta.isDefined) {
      logger.error("label.si3/version.si3/uuid.si3 does not exists in repository base directory [{}]", paths.baseDir.toString)
      exit(OtherError)
      return
    }
    val repo = FsRepository(new ServerPaths(opts), si3Meta.get, false, opts.io.minFree,
      (range, report, e) ⇒ {
        logger.error("Found problem at %d. This is not supported by this tool".format(range.start))
        logger.error(s"What: $e", e)
        exit(OtherError)
      }
    )
    val rhandle = repo.newHandle
    val rohandle = repo.newReadonlyHandle
    val pageHdrBuffer = rhandle.newPageHeaderBuffer
    val formatterBuffer = rhandle.newFormatterBuffer
    val rewriteBuffer = rhandle.newChunkDirBuffer

    val backingStore = new FsBackingStore(paths.backingStore, opts.io.minFree)

    // Appends one formatted page to the backing store and returns its offset. It also records the
    // current logfile's name in ddlCryptMap with the active crypt hash hex, or with the hex of an
    // empty array when no crypt hash is set.
    def appendFormatter(pageId: Long, blockHash: Array[Byte], header: ByteBuffer, body: ByteBuffer, bodyCopy: ByteBuffer): Long = {
      val offset = backingStore.append(
        blockHash,
        header.asReadOnlyBuffer,
        body.asReadOnlyBuffer,
        pageId,
        bodyCopy.asReadOnlyBuffer
      )
      ddlCryptMap.put(fs.LogfileDirectory.logfilePath(paths.baseDir, backingStore.maxLogfileId).getFileName().toString, Encryption.toHex(Encryption.getCryptHashFull.getOrElse(Array.emptyByteArray)))
      logger.debug("adding page mapping pageId={} -> offset={}", pageId: Any, offset: Any)
      offset
    }

    // Builds a formatter for pageId that writes into backingBuffer and sends its output through
    // appendFormatter.
    def replacementFormatter(backingBuffer: ByteBuffer, pageId: Long): Formatter = {
      DefaultFormatter(appendFormatter(pageId, _, _, _, _), pageId, backingBuffer, 2048)
    }

    val re = new CachingRecoverEngine(rohandle, 10)

    val objInfo = repo.getObject(objectId)
    val hash = new Array[Byte](20)
    objInfo.stat.treeHash.asReadOnlyBuffer.get(hash)
    pageHdrBuffer.clear()
    // The tree page header is read first, only to decide whether the object has a metadata tree.
    val pageDirTmp = rhandle.readPage(pageHdrBuffer, objInfo.stat.treePageId).get

    // processedPages holds every page ever queued, so a page reachable from several directories is
    // rewritten only once. nonProcessedPages is the queue for the next round.
    val processedPages = SortedSet.empty[Long]
    val nonProcessedPages = SortedSet.empty[Long]

    if (pageDirTmp.flags == METADATA && pageDirTmp.pageId == objInfo.stat.treePageId) {
      logger.info("Metadata found: {}/{}, length: {}", Hexer(hash, 4), pageDirTmp.pageId: Any, pageDirTmp.length: Any)
      processedPages.add(pageDirTmp.pageId)
      nonProcessedPages.add(pageDirTmp.pageId)

      var leaveAsItIs = false

      // Walk all metadata pages reachable from the object's tree page, rewriting each one
      while (!nonProcessedPages.isEmpty) {
        // The queue is copied and cleared, so pages found while processing this round are handled
        // in the next one. The loop ends when a round finds no new page.
        val nonProcessedPagesTmp = nonProcessedPages.clone()
        nonProcessedPages.clear()
        for (pId ← nonProcessedPagesTmp) {
          var pageCounter = 0
          pageHdrBuffer.clear()
          val refsDir = rhandle.readPage(pageHdrBuffer, pId).get

          formatterBuffer.clear()
          // Each page gets its own formatter with the original page's flags. formatterBuffer is
          // reused, so writeDown must finish before the next page clears it.
          val formatter = replacementFormatter(formatterBuffer, pId)
          formatter.setFlags(refsDir.flags)
          logger.info("Opened page. Reported values: pageId={}: flags={} length={}", refsDir.pageId: Any, refsDir.flags: Any, refsDir.length: Any)

          val chunkBuffer = DirectAllocator.allocate(128 * 1024)

          var iter = -1

          refsDir.sample(1) { metaData ⇒
            leaveAsItIs = false
            // Recursively reads a chunk and returns its total bytesInData, bytesOnPage, type and
            // payload. A Refs chunk sums its children, and every non-Refs chunk reports
            // ChunkType.Raw with its own sizes. Only the top call (mainLoop 0) appends entries to
            // newCdir and emits the rebuilt directory; deeper calls only sum sizes and queue Refs
            // pages.
            def loop(hash: Array[Byte], pageId: Long, newCdir: DefaultChunkDirFormatter, mainLoop: Int = 0, includeString: String = ">"): (Long, Long, Byte, ByteBuffer) = {
              var bytesInData = 0L
              var bytesOnPage = 0L
              var maxOffset = 0L
              var chunkType = ChunkType.Refs
              var globalRawCounter = 0L

              // A fresh buffer is taken on every call, because a parent's payload is still in use
              // while its children are read.
              val into = DefaultFormatter.chunkdirBuffer(2048)
              val chunk: Chunk.Type = re.readChunk(into, hash, pageId)
              chunk match {
                case refs: Chunk.Refs ⇒
                  val cdir = DefaultFormatter.chunkDir(refs.payload)
                  if (printLogs) logger.info("{} Chunk[{}:{}]: {} - {}/{} / bytesInData: {} / bytesOnPage: {}\n", includeString, globalRawCounter: java.lang.Long, mainLoop: Integer, refs.desc, Hexer(hash, 4), pageId: Any, refs.bytesInData: Any, refs.bytesOnPage: Any)

                  if (!leaveAsItIs) cdir.sample(1) { (hash, pageId, offset, entryType) ⇒
                    val includeStringTmp = "=" + includeString
                    if (printLogs) logger.info("{} Chunk[{}:{}]: {} - {}/{} / offset: {} / chunkType: {}", includeString, globalRawCounter: java.lang.Long, mainLoop: Integer, refs.desc, Hexer(hash, 4), pageId: Any, offset: Any, entryType: Any)
                    if (!leaveAsItIs) {
                      val (bytesInDataTmp, bytesOnPageTmp, chunkTypeTmp, body) = loop(hash, pageId, newCdir, mainLoop + 1, includeStringTmp)
                      bytesInData += bytesInDataTmp
                      bytesOnPage += bytesOnPageTmp
                      maxOffset = offset
                      chunkType = chunkTypeTmp
                      // A child directory on a page not yet seen is queued for the next round of
                      // the outer loop.
                      if (chunkTypeTmp == ChunkType.Refs && !processedPages.contains(pageId)) {
                        processedPages.add(pageId)
                        nonProcessedPages.add(pageId)
                      }
                      // The entry stores the running bytesInData total, not the child's own size:
                      // children of 100 and 50 bytes are appended with 100 and then 150.
                      if (mainLoop < 1 && !leaveAsItIs) newCdir.append(hash, pageId, bytesInData, chunkTypeTmp)
                      globalRawCounter += 1
                    }
                  }

                  if (mainLoop < 1 && !leaveAsItIs) {
                    logger.info("cdir: {} - {}/{}, bytesInData: {}, bytesOnPage: {}, maxOffset: {}, chunkType: {}, mainLoop: {}", pageId: Any, Hexer(cdir.leadId, 4), Hexer(hash, 4), bytesInData: Any, bytesOnPage: Any, maxOffset: Any, chunkType: Any, mainLoop: Int)
                    // The rebuilt directory is finished with the original leadId, so the asserts
                    // below hold only if entries were appended in the original order and count.
                    val (finishedBytes, result) = newCdir.finish(pageId, cdir.leadId)
                    // Skip the chunk header of the finished buffer so the chunk directory can be
                    // parsed again. The asserts then check that the rewrite kept the entry count
                    // and the leadId unchanged.
                    result.position(result.position + DefaultFormatter.HDR_LENGTH)
                    val next = DefaultFormatter.chunkDir(result.asReadOnlyBuffer())
                    assert(next.length == cdir.length, s"next.length: ${next.length} != cdir.length: ${cdir.length}")
                    assert(util.Arrays.equals(next.leadId, cdir.leadId))
                    // The content hash is taken from the finished buffer at the position just set.
                    // The buffer is then appended to this page's formatter under the original
                    // chunk hash.
                    val contentHash = ShaHash(result).value
                    formatter.appendMeta(hash, contentHash, result)
                  }

                  (bytesInData, bytesOnPage, ChunkType.Refs, refs.payload)

                case other ⇒
                  if (printLogs) logger.info("{} Chunk[{}:{}]: {} - {}/{} / bytesInData: {} / bytesOnPage: {}\n", includeString, globalRawCounter: java.lang.Long, mainLoop: Integer, other.desc, Hexer(hash, 4), pageId: Any, other.bytesInData: Any, other.bytesOnPage: Any)

                  (other.bytesInData, other.bytesOnPage, ChunkType.Raw, other.payload)
              }
            }

            // rewriteBuffer is shared by all entries and cleared here, so each rebuilt directory
            // must reach the formatter before the next entry starts.
            rewriteBuffer.clear()
            val newCdir = DefaultFormatter.chunkDirFormatter(pId, rewriteBuffer)

            logger.info("PageEntry[%d]: offset=%d bytesOnPage=%d bytesInData=%d hash=%s".format(
              pageCounter,
              metaData.offset,
              metaData.bytesOnPage,
              metaData.bytesInData,
              Hexer(metaData.hash, 4)
            ))

            // The top-level call passes the page being rewritten as the chunk's page, with
            // mainLoop 0.
            val (bytesInData, bytesOnPage, _, body) = loop(metaData.hash, refsDir.pageId, newCdir)
            logger.info("bytesInData: {}, bytesOnPage: {}", bytesInData: Any, bytesOnPage: Any)
            if (leaveAsItIs) {
              newCdir.append(metaData.hash, refsDir.pageId, metaData.offset, ChunkType.Refs)
            }
            pageCounter += 1
          }

          // All rebuilt entries of this page are written as one new page before the next page is
          // read.
          formatter.writeDown
        }
      }

    }
    re.cleanup()
    rhandle.close()
    rohandle.close()
    backingStore.close()
    fsBackStore.close()
    repo.close()
  }

  /**
   * Unit of streaming work: either a new chunk identified by its hash, or an already stored chunk
   * given by hash, page id and length.
   */
  sealed trait StreamingWork
  case class NewChunk(h: ShaHash) extends StreamingWork
  case class ExistingChunk(hash: Array[Byte], pageId: Long, length: Int) extends StreamingWork
}
