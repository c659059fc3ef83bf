/*
 * Wires the streaming server to its S3 backup through an Akka coordinator actor and exposes
 * status, control and listing/deletion calls over S3 keys. Common holds server paths and metadata
 * set from outside; S3 keeps the current container, options, coordinator and status in volatile
 * fields, changed under the S3 lock by enable, start, stop and refresh. enable must run before
 * start, and start needs Common.paths set. Akka's scheduler restarts S3 through refresh whenever
 * the status shows Error, so a failure reported through error is retried about once a minute. Api
 * calls go straight to the S3 client and need only an enabled container.
 */
package i2.dedup.streaming.bridge

import akka.actor._
import akka.pattern._
import akka.util.Timeout
import com.amazonaws.services.s3.model._
import i2.dedup.repo2.GeneralEventer._
import i2.dedup.repo2._
import i2.dedup.repo2.fs.FsBackingStore
import i2.dedup.streaming
import i2.dedup.streaming.s3.S3Parser._
import i2.dedup.streaming._
import i2.dedup.streaming.domain.Si3MetaData
import i2.dedup.streaming.repository._
import i2.dedup.streaming.s3._
import i2.dedup.streaming.s3.data.DataFilesDownloader.IsSafeToShutdown
import i2.dedup.streaming.s3.data.DataFilesKeeper
import i2.dedup.streaming.s3.data.SnapshotActor._
import i2.dedup.streaming.s3.objects.ObjectFilesKeeper.{BootedSi3Objects, PutSi3ObjectFile, TotalSize}
import i2.dedup.streaming.thrift._
import i2.dedup.streaming.util.AsyncIO
import i2.dedup.util.Logging
import org.apache.commons.io.FileUtils

import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors
import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.Try
import scala.util.control.NonFatal

trait AkkaBridge extends Logging {
  this: ScalaBridge =>

  object Common {
    // Common
    @volatile private var _paths: ServerPaths = _
    /**
     * Set from outside; refresh uses its label as the S3 key prefix.
     */
    @volatile private var _si3Meta: Si3MetaData = _

    def paths = _paths
    /**
     * Overloads the getter name as a setter taking the new value.
     */
    def paths(serverPaths: ServerPaths): Unit = _paths = serverPaths
    def si3Meta = _si3Meta
    def si3Meta(si3MetaData: Si3MetaData): Unit = _si3Meta = si3MetaData
  }

  // Streaming
  object Akka {

    /**
     * Created on first use of Akka; the check below is scheduled when the Akka object is
     * initialised.
     */
    lazy val system = ActorSystem("si3")

    // keep S3 in working state
    system.scheduler.schedule(1.minute, 1.minute) {
      // Runs after one minute and then every minute on AsyncIO.readEc, and acts only in Error
      // state.
      if (S3.Control.status.state == S3State.Error) {
        logger.warn("Found that s3 is in error state. Trying to restart...")
        try {
          S3.Control.refresh()
          if (S3.Control.status.state == S3State.Working) {
            logger.info("S3 connector is working again")
          }
        } catch {
          case NonFatal(e) =>
            // A failed restart leaves the status in Error, so the next tick tries again.
            S3.Control.error(e)
            logger.error("Could not restart S3 due to error", e)
        }
      }
    }(AsyncIO.readEc)

  }

  object S3 {

    /**
     * Starts Off with no bucket details; enable fills them in and start, stop and error change
     * only state and message.
     */
    @volatile private var s3status = S3Status(S3State.Off)
    @volatile private var s3Container: S3Container = _
    @volatile private var s3Coordinator: ActorRef = _
    @volatile private var s3Opts: S3Options = _
    @volatile var repo2: streaming.repository.FsRepository = _
    @volatile var mdRepo: MetadataRepository = _
    @volatile var backingStore: FsBackingStore = _

    object Control {
      /**
       * Ask timeout for the snapshot and data-file status requests sent to the coordinator.
       */
      implicit val tm: Timeout = Timeout(15, TimeUnit.SECONDS)

      def status = s3status

      def isWorking = s3status.state == S3State.Working

      /**
       * Reads s3Container without a null check, so it needs enable to have run.
       */
      def isReadonly: Boolean = s3Container.isReadonly

      def requireWorking(): Unit = {
        if (isWorking == false) throw new S3IsNotWorkingException("S3 tool is not working now")
      }

      def requireAvailable(): Unit = {
        if (s3Container == null) throw new S3IsNotWorkingException("S3 API is not available")
      }

      def requireNonReadonly(): Unit = {
        if (isReadonly) throw new S3IsNotWorkingException("S3 is in readonly mode")
      }

      /**
       * For an actor that failed in its constructor, the message of the wrapped cause is reported
       * when there is one; pref is put before the message, for example "Caught error during
       * starting s3: " from start.
       */
      def error(cause: Throwable, pref: String = "") = {
        val message = cause match {
          case e: ActorInitializationException =>
            if (e.getCause != null) e.getCause.getMessage
            else e.getMessage
          case e: Throwable =>
            e.getMessage
        }
        updateStatus(S3State.Error, pref + message)
      }

      def enable(s3: S3Container, opts: S3Options): Unit = S3 synchronized {
        s3Container = s3
        s3Opts = opts
        // Only the bucket fields are set here; state and message stay as they were until start.
        s3status = s3status.copy(bucket = Some(s3Container.bucket),
          prefix = Some(s3Container.prefix),
          readonly = Some(s3Container.opts.readonly),
          uploadParallelism = Some(s3Container.opts.uploadParallelism),
          uploadPartSize = Some(s3Container.opts.uploadPartSize))

        // These events go through send. It drops them with a warning while S3 is not Working, so
        // events raised during downtime are lost; start has the object files S3 missed uploaded.
        GeneralEventer.subscribe("S3Handler") {
          case r: ObjectFileAdded => send(PutSi3ObjectFile(r.path))
          // Data-file deletions go to the coordinator unchanged; persisted files are converted to
          // LocalDataFile first.
          case r: DataFileDeleted => send(r)
          case r: DataFilePersisted => send(DataFilesKeeper.LocalDataFilePersisted(DataFilePersisted2LocalDataFile(r)))
          case S3ActorsFailed(cause) =>
            // Puts the status in Error and stops the coordinator; the scheduled check in Akka then
            // restarts S3 through refresh.
            error(cause)
            Akka.system.stop(s3Coordinator)
        }

        // Starts S3 on the first RepositoryBooted event only, since the handler unsubscribes
        // itself right after.
        GeneralEventer.subscribe("S3Bootstrap") {
          case RepositoryBooted =>
            S3.Control.start(false)
            GeneralEventer.unsubscribe("S3Bootstrap")
        }
      }

      /**
       * Returns whether S3 is Working afterwards: false with just a message when nothing is
       * enabled, unchanged when already Working. Any failure sets Error with the message prefixed
       * and is rethrown.
       */
      def start(restartContainer: Boolean): Boolean = S3 synchronized {
        try {
          if (s3Container == null) {
            val msg = "S3 is not enabled, could not start"
            logger.info(msg)
            updateMessage(msg)
          } else if (isWorking == false) {
            if (restartContainer) {
              // Rebuilds the container from the stored options while keeping the current key
              // prefix.
              s3Container = S3Api.provideS3(s3Opts, s3Container.prefix)
            }
            // A stopped coordinator keeps its name until it has terminated, so each start takes its own.
            s3Coordinator = Akka.system.actorOf(S3CoordinatorActor.props(s3Container, Common.paths), s"s3-${System.nanoTime}")
            // The state must be Working before the next send, which drops messages in any other
            // state.
            updateStatus(S3State.Working, None)
            // Hands the coordinator every file now in the local object directory.
            send(BootedSi3Objects(Common.paths.objectDir.toFile.listFiles.toSeq.map(_.toPath)))
          }
        } catch {
          case e: Throwable =>
            val msg = "Caught error during starting s3"
            logger.error(msg, e)
            error(e, s"$msg: ")
            throw e
        }

        isWorking
      }

      /**
       * Returns true when S3 is not Working afterwards; calling it while Off changes nothing and
       * returns true.
       */
      def stop(): Boolean = S3 synchronized {
        try {
          if (isWorking) {
            logger.info("Stopping S3 per user request")
            Akka.system.stop(s3Coordinator)
            updateStatus(S3State.Off, "Manually stopped")
          }
        } catch {
          case e: Throwable =>
            val msg = "Caught error during stopping s3"
            logger.error(msg, e)
            error(e, s"$msg: ")
            throw e
        }

        isWorking == false
      }

      def refresh(): Unit = {
        // The whole stop, reload, enable and start runs under one lock so no other start or stop
        // interleaves; the lock is reentrant, so the nested synchronized calls do not block.
        S3 synchronized {
          this.stop()
          ServerOptions.load(true).s3 match {
            case None =>
              val e = S3IllegalStateException("Could not read s3 configs")
              this.error(e)
              throw e
            case Some(s3Options) =>
              // The new container is built from freshly loaded options, with Common.si3Meta.label
              // as the prefix.
              Control.enable(S3Api.provideS3(s3Options, Common.si3Meta.label), s3Options)
              this.start(false)
          }
        }
      }

      def snapshotStart(force: Boolean): Future[S3SnapshotStatus] = {
        implicit val ec = Akka.system.dispatcher
        // The checks run inside the Future, so a stopped or readonly S3 turns into a failed Future
        // and is not thrown to the caller.
        Future {
          Control.requireWorking()
          Control.requireNonReadonly()
        } flatMap { case _ =>
          logger.info("Preparing for S3 snapshot")
          // Asked with the 15-second timeout tm; a late reply fails the Future with an ask
          // timeout.
          s3Coordinator.ask(SnapshotRequest(force)).mapTo[SnapshotResponse].map { r =>
            parseSnapshotResponse(r)
          }
        }
      }

      def snapshotStatus(): Future[S3SnapshotStatus] = {
        implicit val ec = Akka.system.dispatcher
        Future {
          Control.requireWorking()
        } flatMap { case _ =>
          logger.info("Preparing for S3 snapshot")
          s3Coordinator.ask(SnapshotStatus).mapTo[SnapshotResponse].map { r =>
            parseSnapshotResponse(r)
          }
        }
      }

      /**
       * Turns a coordinator reply into the Thrift status; a finished snapshot also gets its S3
       * key, for example snapshotsPrefix "p/snapshots" and snapshot "s1" give "p/snapshots/s1".
       */
      private def parseSnapshotResponse(r: SnapshotResponse) = {
        r match {
          case SnapshotResponse.NoneSnapshot =>
            S3SnapshotStatus("NONE")
          case m: SnapshotResponse.Started =>
            S3SnapshotStatus("STARTED", Some(m.snapshot), Some(m.removedPrevious))
          case m: SnapshotResponse.Finished =>
            S3SnapshotStatus("FINISHED", Some(m.snapshot), snapshot = Some(S3Snapshot(
              m.snapshot, m.size, s"${s3Container.snapshotsPrefix}/${m.snapshot}"
            )))
          case m: SnapshotResponse.WaitingFor =>
            // Data files still being waited for are listed in sorted order.
            S3SnapshotStatus("IN_PROGRESS", Some(m.snapshot), waitingFor = Some(m.ddls.toSeq.sorted))
          case m: SnapshotResponse.ErrorOccurred =>
            S3SnapshotStatus("ERROR", Some(m.snapshot), errorMessage = Some(m.error.getMessage))
        }
      }

      def dataFilesStatus: Future[S3DataFilesStatus] = {
        Future {
          requireWorking()
        }(imports.ec).flatMap { case _ =>
          s3Coordinator.ask(DataFilesKeeper.S3DataFilesStatusRequest).mapTo[DataFilesKeeper.S3DataFilesStatuses].map {
            // The match covers only replies with a non-null status; any other reply fails the
            // returned Future with a MatchError.
            case DataFilesKeeper.S3DataFilesStatuses(status, upl, dwn) if status != null =>
              val uplThrift = upl.map(s => S3DataFilesComponentStatus(s.dataFile, s.percentage, s.done, s.todo))
              val dwnThrift = dwn.map(s => S3DataFilesComponentStatus(s.dataFile, s.percentage, s.done, s.todo))
              S3DataFilesStatus(status.s3alive, status.s3total, status.lastUpload, status.timestamp, uplThrift, dwnThrift)
          }(imports.ec)
        }(imports.ec)
      }

      def downloadDataFiles(list: Seq[S3FileMeta]): Unit = {
        // Fire-and-forget: the files are queued with the coordinator and nothing is waited for.
        send(DataFilesKeeper.DownloadDataFiles(list.map(s3File => S3FileMeta2S3DataFile(s3File))))
      }

      def stopDownload(): Unit = send(DataFilesKeeper.StopDownload)

      def syncDataFilesNow(): Unit = {
        requireNonReadonly()
        send(DataFilesKeeper.SyncRemote())
      }

      /**
       * Wraps msg in SendMessage only when a coordinator exists and S3 is Working; otherwise it
       * logs and, only with raise, throws.
       */
      private def send(msg: Any, raise: Boolean = false): Unit = {
        Option(s3Coordinator) match {
          case Some(_) if Control.isWorking =>
            s3Coordinator ! S3CoordinatorActor.SendMessage(msg)
          case _ =>
            val warning = s"Will not send message `$msg` to s3 coordinator since it is OFF"
            logger.warn(warning)
            if (raise) throw S3IllegalStateException(warning)
        }
      }

      private def updateStatus(state: S3State, message: String): Unit = s3status = s3status.copy(state = state,
        message = Some(message))
      /**
       * None clears the message, while the String overload always sets one.
       */
      private def updateStatus(state: S3State, message: Option[String]): Unit = s3status = s3status.copy(state = state,
        message = message)
      private def updateMessage(message: String): Unit = s3status = s3status.copy(message = Some(message))
    }

    object Api {
      /**
       * Needs only an enabled container, so listing works while the coordinator is stopped.
       */
      def snapshotList(pattern: String): Seq[S3FileMeta] = {
        Control.requireAvailable()
        listS3Files(s3Container.snapshotsPrefix, pattern).map(S3ObjectSummary2S3FileMeta)
      }

      def snapshotRemove(pattern: String): Seq[S3FileMeta] = {
        Control.requireAvailable()
        Control.requireNonReadonly()
        // Forced, since snapshot files would otherwise be kept by the reference check in
        // removeS3Files.
        val x = removeS3Files(listS3Files(s3Container.snapshotsPrefix, pattern).map(_.getKey), forceRemove = true).concated
        // Local cached copies are deleted in the background, and the result is returned without
        // waiting for that.
        Future {
          x.foreach(n => removeLocalSnap(n.name))
        }(AsyncIO.readEc)
        x
      }

      private def removeLocalSnap(name: String): Unit = {
        if (Files.deleteIfExists(Common.paths.s3SnapshotPath(name)) == false) {
          logger.debug("Could not delete local copy of {} snapshot", name)
        }
      }
      def snapshotInfo(name: String): Option[S3Snapshot] = {
        Control.requireAvailable()
        val key = s"${s3Container.snapshotsPrefix}/$name"
        val local = Common.paths.s3SnapshotPath(name)
        // The local copy serves as a cache; S3 is read only when it is missing, and an empty
        // download result means no such snapshot.
        val hasLocalData = Files.exists(local) || S3Api.download(s3Container, key, local).nonEmpty
        if (!hasLocalData) None
        else Some(parseS3Snapshot(name, key, local))
      }

      /**
       * The first line holds the snapshot's total bytes, 0 if it is not a number; each further
       * line is "key:length", for example "p/objects/abc:42" gives key "p/objects/abc" and length
       * 42.
       */
      private def parseS3Snapshot(name: String, key: String, path: Path) = {
        import scala.collection.JavaConverters._
        var linesStream = Files.lines(path)
        val lines = linesStream.collect(Collectors.toList[String]).asScala
        // The stream keeps the file open until it is closed, which is why the lines are collected
        // into a list first.
        linesStream.close()
        val bytes = Try(lines.head.toLong).getOrElse(0L)
        val files = lines.tail.map { line =>
          val parts = line.split(':')
          S3FileMeta(name = getFileName(parts(0)), key = parts(0), length = parts(1).toLong, partsCount = 0)
        }
        S3Snapshot(name, bytes, key, files)
      }

      /**
       * A first element of "all" keeps every snapshot; otherwise only the named snapshots are kept
       * and all other snapshot files are deleted. Objects and non-alive data files are deleted
       * unless a kept snapshot lists their key.
       */
      def removeEverythingExcept(snapshots: Seq[String]): Future[Seq[S3FileMeta]] = {
        val t = Try {
          Control.requireAvailable()
          Control.requireNonReadonly()
        }
        if (t.isFailure) {
          // Turns a failed check into a failed Future so the caller sees one error path.
          return Future.failed(t.failed.get)
        }

        val isAll = snapshots.headOption.exists(_.toLowerCase() == "all")
        val allSnaps = snapshotList("*")
        val snaps = if (isAll) allSnaps.map(_.name) else snapshots
        // Fails when nothing is named, or when "all" is given and no snapshots exist.
        if (snaps.isEmpty) Future.failed(S3IllegalStateException("No snapshots found"))
        else Future {
          logger.info("Found {} snapshots. Files which is listed in snapshots won't be deleted", snaps.size)

          val uniqueSet = new collection.mutable.HashSet[String]()
          val proceedSnapKeys = new collection.mutable.HashSet[String]()
          snaps.foreach { name =>
            val snap = snapshotInfo(name) match {
              // An unknown snapshot name fails the whole Future before anything is deleted.
              case None => throw S3IllegalStateException(s"Could not find $name snapshot")
              case Some(x) => x
            }
            // Every key listed by a kept snapshot is protected from deletion below.
            snap.files.foreach(f => uniqueSet.add(f.key))
            if (isAll == false) proceedSnapKeys.add(snap.s3key)
          }

          // With "all" no snapshot files are deleted; otherwise every snapshot key except the kept
          // ones is deleted.
          val remSnaps = if (isAll) Nil else {
            val all = new collection.mutable.HashSet[String]()
            allSnaps.foreach(x => all.add(x.key))
            removeS3FilesExcept(proceedSnapKeys, all)(x => x)
          }

          val remObjs = removeS3FilesExcept(uniqueSet, listS3ObjectFiles("*"))(_.key)

          val remDatas = {
            // Data files named in the alive list are never offered for deletion here.
            val alive = listAliveDataFiles("*").map(_.name).toSet
            val delDataFiles = listDataFiles("*", alive = false).collect {
              case m if !alive.contains(m.name) => m.key
            }

            removeS3FilesExcept(uniqueSet, delDataFiles)(x => x)
          }
          Control.syncDataFilesNow() // todo: think about removing this line in favour of periodic sync instead

          logger.info("Removed {} snapshots, {} objects, {} data files", remSnaps.size, remObjs.size, remDatas.size)
          logger.debug("Data got from {} snapshots", snaps.size)
          remObjs.foreach(s3f => logger.debug("Deleted {}", s3f): Unit)

          // Deleted snapshots, objects and data files are returned in that order.
          remSnaps ++ remObjs ++ remDatas
        }(AsyncIO.readEc)
      }

      def downloadFromSnapshot(name: String): Seq[S3FileMeta] = {
        Control.requireAvailable()
        val info = snapshotInfo(name).getOrElse(throw new S3IsNotWorkingException(s"No such snapshot: '$name'"))

        // Entries ending in ".ddl" are data files; everything else is an object file.
        val (ddls, objs) = info.files.partition(_.name.endsWith(".ddl"))

        val locals = repo2.listLogFiles(true).keySet

        // Marks downloading as under way, so IsSafeToShutdown reports false until the object
        // downloads finish.
        IsSafeToShutdown = false
        val doneDdls = ddls.collect {
          // The number before the first dot is the log-file id, for example "123.ddl" gives 123;
          // only ids with no local log file are queued.
          case s3f if !locals.contains(s3f.name.substring(0, s3f.name.indexOf('.')).toLong) =>
            s3f.copy(status = Some("Added to the queue"))
        }

        Control.downloadDataFiles(doneDdls.sortBy(_.name))

        // Object files are downloaded one at a time here, while data files download through the
        // coordinator.
        val doneObjs = try objs.collect {
          case s3o if !repo2.existsObject(s3o.name) => try {
            downloadObject(s3o.name, s3o.key)
            // Reading the object's metadata right after the download is what the status calls
            // publishing.
            mdRepo.getObject(s3o.name)
            s3o.copy(status = Some("downloaded and published"))
          } catch {
            case NonFatal(e) =>
              logger.error(s"Error during download and publish of ${s3o.name}", e)
              // A failed object is reported in the result with its error and does not stop the
              // rest.
              s3o.copy(
                status = Some("ERROR: " + e.getMessage)
              )
          }
        } finally IsSafeToShutdown = true

        logger.info("Snapshot download from info: {} data files, {} object files", doneDdls.size: Integer, doneObjs.size: Integer)
        doneObjs ++ doneDdls
      }

      // object files
      def listS3ObjectFiles(prefix: String): Seq[S3FileMeta] = {
        Control.requireAvailable()
        listS3FilesWithMetaData(s3Container.objectPrefix, prefix).toList.map(S3ObjectSummaryWithMetadata2S3FileMeta)
      }

      def listS3ObjectFilesAlive(): Seq[S3FileMeta] = {
        Control.requireAvailable()

        // Groups the non-ddl entries of every snapshot by object name, so status becomes the
        // comma-separated names of the snapshots that reference it, for example "s1,s2".
        snapshotList("*")
          .flatMap(s => snapshotInfo(s.name).toList)
          .flatMap(s => s.files.collect {
            // TODO: fix this hack with ddl extension
            case f if !f.name.endsWith(".ddl") => (f.name, s.name)
          })
          .groupBy(x => x._1)
          .map { case (oid, pairs) =>
            val sids = pairs.map(x => x._2)
            // One metadata request per object; the length comes from the TotalSize user metadata
            // and is 0 when it is missing.
            val objectMetadata = S3Api.getFileMetadata(s3Container.client, s3Container.bucket, s3Container.objectPrefix + "/" + oid)
            val totalSize = if (objectMetadata != null && objectMetadata.isDefined) {
              objectMetadata.get.getUserMetaDataOf(TotalSize)
            } else null
            S3FileMeta(name = oid, partsCount = 0,
              length = if (totalSize != null) totalSize.toLong else 0,
              status = Some(sids.mkString(",")),
              key = "")
          }.toList
      }

      def downloadS3ObjectFile(prefix: String): (S3DownloadObjectsResult, List[S3FileMeta]) = {
        Control.requireAvailable()
        // Both lists are built by prepending, so they come out in reverse listing order.
        var success = List[S3FileMeta]()
        var error = List[S3FileMeta]()

        listS3Files(s3Container.objectPrefix, prefix).foreach { s3f =>
          val meta = S3ObjectSummary2S3FileMeta(s3f)
          try {
            val obj = s3Container.client.getObject(s3Container.bucket, s3f.getKey)
            val target = Common.paths.objectDir.resolve(meta.name).toFile
            // Overwrites any local object file with the same name.
            FileUtils.copyInputStreamToFile(obj.getObjectContent, target)
            obj.close()
            success = meta :: success
          } catch {
            case NonFatal(e) =>
              logger.error(s"Could not download object file ${meta.name} to local repository", e)
              error = meta.copy(status = Some(e.getMessage)) :: error
          }
        }
        val errorMsg = if (error.nonEmpty) s". Could not download ${error.size} objects" else ""
        logger.info("Downloaded {} objects {}", success.size, errorMsg)

        (S3DownloadObjectsResult(Map.empty, Nil, Nil, error), success)
      }

      private def downloadObject(name: String, key: String): Unit = {
        val obj = s3Container.client.getObject(s3Container.bucket, key)
        val target = Common.paths.objectDir.resolve(name).toFile
        FileUtils.copyInputStreamToFile(obj.getObjectContent, target)
        obj.close()
      }

      /**
       * Not forced, so keys that a snapshot references are kept and come back in the second list.
       */
      def removeS3ObjectFiles(objectFileName: String): Seq[S3FileMeta] = {
        Control.requireAvailable()
        Control.requireNonReadonly()
        removeS3Files(listS3Files(s3Container.objectPrefix, objectFileName).map(_.getKey)).concated
      }

      def removeObjectFilesTrash(): Seq[S3FileMeta] = {
        Control.requireAvailable()
        Control.requireNonReadonly()

        // Any S3 object whose name is not a local object id is treated as trash.
        val alive = repo2.listObjectIds()
        val keys = listS3Files(s3Container.objectPrefix, "*")
          .filterNot(x => alive.contains(S3ObjectSummary2S3FileMeta(x).name))
          .map(_.getKey)
        removeS3Files(keys).concated
      }

      // data files
      def removeDataFiles(dataFileName: String): Seq[S3FileMeta] = {
        Control.requireAvailable()
        Control.requireNonReadonly()
        val x = removeS3Files(listS3Files(s3Container.dataPrefix, dataFileName).map(_.getKey)).concated
        // Deleting data files is followed by a sync request to the coordinator.
        Control.syncDataFilesNow()
        x
      }

      def removeDataFilesTrash(): Seq[S3FileMeta] = {
        Control.requireAvailable()
        Control.requireNonReadonly()

        // Data files missing from the alive list on S3 are treated as trash.
        val alive: Set[String] = listAliveDataFiles("*").map(_.name).toSet
        val keys = listS3Files(s3Container.dataPrefix, "*")
          .filterNot(x => alive.contains(S3ObjectSummary2S3FileMeta(x).name))
          .map(_.getKey)

        val x = removeS3Files(keys).concated
        Control.syncDataFilesNow()
        x
      }

      def listDataFiles(dataFileName: String, alive: Boolean): Seq[S3FileMeta] = {
        Control.requireAvailable()
        if (alive) listAliveDataFiles(dataFileName)
        else listS3Files(s3Container.dataPrefix, dataFileName).map(S3ObjectSummary2S3FileMeta)
      }

      def listAliveDataFiles(dataFileName: String): Seq[S3FileMeta] = {
        // Only "*" is a wildcard; it becomes a lazy ".*?" and the whole name must match.
        val regex = dataFileName.replace("*", ".*?")

        // Each line of the alive list object is deserialized into data files, and their keys are
        // built under the data prefix.
        S3Api.getObjContent(s3Container.client, s3Container.bucket, s3Container.aliveDfList).flatMap { line =>
          streaming.s3.S3DataFile.deserialize(line).map { df =>
            S3FileMeta(df.name, 0, df.length, key = df.key(s3Container.dataPrefix))
          }.filter(_.name.matches(regex))
        }
      }

      // common
      private def listS3Files(prefix: String, pattern: String): Seq[S3ObjectSummary] = {
        val patternPrefix = pattern.takeWhile(_ != '*')
        val regex = prefix + "/" + pattern.replace("*", ".*?")

        val prefixKey: String = prefix + "/" + patternPrefix
        val listed = S3Api.listFiles(s3Container.client, s3Container.bucket, prefix + "/" + patternPrefix)
        if (patternPrefix == pattern) listed.filter(_.getKey == prefixKey)
        else listed.filter(_.getKey.matches(regex))
      }

      private def listS3FilesWithMetaData(prefix: String, pattern: String) = {
        // Keyed by summary, so the listing order is not kept; keys whose metadata lookup returns
        // nothing are dropped.
        var s3FilesListWithMeta = Map[S3ObjectSummary, com.amazonaws.services.s3.model.ObjectMetadata]()
        listS3Files(prefix, pattern).foreach{objectSummary => {
          val objectMetadata = S3Api.getFileMetadata(s3Container.client, objectSummary.getBucketName, objectSummary.getKey)
          if (objectMetadata.isDefined) {
            s3FilesListWithMeta += (objectSummary -> objectMetadata.get)
          }
        }}
        s3FilesListWithMeta
      }

      /**
        * Deletes in batches every key that is not banned.
        * @return Deleted objects
        */
      private def removeS3FilesExcept[T](banned: collection.Set[String], keys: Iterable[T])(getKey: T => String): Seq[S3FileMeta] = {
        val del = new GroupedDelete(s3Container.client, s3Opts.bucket)

        keys.foreach { el =>
          // Keys are compared and deleted by the value that getKey returns, not by the element
          // itself.
          if (banned.contains(getKey(el)) == false) del.add(getKey(el))
        }

        // Sends the final batch, which holds fewer than 50 keys.
        del.sendPending()

        del.result
      }

      /**
       * Unless forced, any key that a snapshot references is kept. It is returned in the second
       * list with status ERR_SNAP:<snapshot name>. The remaining keys go in DeleteObjects
       * requests of up to 1000 keys, and no request is made when none remain.
       */
      private def removeS3Files(keys: Seq[String], forceRemove: Boolean = false, snapshotsOpts: Option[Seq[S3Snapshot]] = None): (Seq[S3FileMeta], Seq[S3FileMeta]) = {
        import scala.collection.JavaConverters._
        val (newKeys: Seq[String], banned: Seq[S3FileMeta]) = {
          if (forceRemove) (keys, Nil)
          else {
            // Lazy, so the key set is built only when some snapshot has files to check.
            lazy val set = keys.toSet
            val snapshots = snapshotsOpts match {
              case Some(x) => x
              case None =>
                // Each snapshot file is downloaded to the local cache only when no copy exists
                // there.
                snapshotList("*").map { snap =>
                  val p = Common.paths.s3SnapshotPath(snap.name)
                  if (Files.exists(p) == false) {
                    S3Api.download(s3Container, snap.key, p)
                  }
                  parseS3Snapshot(snap.name, snap.key, p)
                }
            }
            val banned = snapshots.flatMap { snap =>
              // A key referenced by several snapshots appears once for each of them.
              snap.files.flatMap { case s3f if set.contains(s3f.key) => Option(s3f.copy(status = Some(s"ERR_SNAP:${snap.name}"))); case _ => None }
            }
            keys.filter(x => banned.exists(_.key == x) == false) -> banned
          }
        }

        val deleted = newKeys.grouped(1000).toSeq.flatMap(group => s3Container.client
          .deleteObjects(new DeleteObjectsRequest(s3Opts.bucket).withKeys(group: _*)).getDeletedObjects.asScala)
          .map { x =>
            S3FileMeta(key = x.getKey, name = getFileName(x.getKey), partsCount = 0, length = 0)
          }

        deleted -> banned
      }
    }
  }

  // Service
  case class S3ActorsFailed(error: Throwable) extends Command

  /**
   * Thrown by the require checks when S3 is not enabled, not Working or readonly.
   */
  class S3IsNotWorkingException(msg: String) extends IllegalStateException(msg)

}
