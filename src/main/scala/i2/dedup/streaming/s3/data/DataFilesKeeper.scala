/*
 * Keeps the S3 data-file store in step with the local one. It lists both sides and uploads each
 * local file that S3 lacks, holds at a different length, or that is flagged force. It then
 * rewrites an alive-list object that names the files S3 already holds intact. Listing replies
 * arrive while the actor runs the synchronization behavior, which falls back to receive for
 * everything else; the merge returns to receive, notifies waiting callers and schedules the next
 * sync an hour later. Single persisted or uploaded files bypass the full sync, a lazily created
 * child handles downloads, and status requests combine the sync counters with live reports from
 * both children.
 */
package i2.dedup.streaming.s3.data

import akka.actor.{ActorRef, Cancellable, Props}
import com.amazonaws.services.s3.transfer.TransferManager
import i2.dedup.repo2.GeneralEventer
import i2.dedup.repo2.GeneralEventer.DataFileDeleted
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.repository.FsRepository.ListDataFiles
import i2.dedup.streaming.s3.{DataFileApi, LocalDataFile, S3Actor, S3Api, S3Container, S3DataFile}

import scala.concurrent.duration._
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}
import akka.pattern.{ask, pipe}

class DataFilesKeeper(s3: S3Container, paths: ServerPaths, tm: TransferManager) extends S3Actor {

  import DataFilesKeeper._
  import context.dispatcher

  /**
   * The uploader is created in preStart. The downloader stays null until the first non-empty
   * DownloadDataFiles; while it is set, merges are held off and status replies include a download
   * report.
   */
  var uploader: ActorRef = _
  var downloader: ActorRef = _

  /**
   * Null means that side's listing has not arrived in the current round; a completed merge resets
   * both to null.
   */
  var locals: Map[String, LocalDataFile] = _
  var remotes: Map[String, S3DataFile] = _

  var syncTask: Cancellable = _
  /**
   * Actors waiting for the outcome of a sync; all are answered once by the next completed merge,
   * then the list is cleared.
   */
  var syncCallers = List.empty[ActorRef]

  /**
   * The -1 counts mean no merge has completed yet; appendAliveS3DfList keeps them at -1 until one
   * does.
   */
  var state = S3SyncStatus(0, 0, -1, -1)

  override def preStart(): Unit = {
    uploader = context.actorOf(DataFilesUploader.props(s3, tm), "df-uploader")

    log.info("DataFilesKeeper actor is up!")
    // Calling the behavior directly rather than sending a message starts the first sync before any
    // queued message is handled; in read-only mode it only logs.
    receive(SyncRemote())
  }

  override def postStop(): Unit = {
    log.info("DataFilesKeeper actor is down!")
  }

  override def receive: Receive = errorsRaiseBehavior orElse {
    case SyncRemote(ref) if s3.isReadonly =>
      log.warning(
        "Synchronization local store to s3 will not be performed, since S3 is in read only mode")

    case SyncRemote(ref) =>
      // A read-only refusal records no caller, so such a requester never gets
      // AskedSyncToUploadFiles.
      ref foreach { syncCallers ::= _ }
      context.become(synchronization)
      requestRemote()
      // The local listing is requested through the event bus and comes back as LocalDataFileList.
      GeneralEventer.publishEvent(ListDataFiles(self))

    case LocalDataFilePersisted(df) =>
      uploader ! UploadDataFileRequest(df :: Nil)

    case evt @ LocalDataFileUploaded(createdS3) =>
      // One upload adds one entry to the counters and the alive list without a full resync.
      appendAliveS3DfList(createdS3)
      context.parent ! evt

    // forward this message to uploader, let it decide what to do
    case e: DataFileDeleted => uploader ! e

    case S3DataFilesStatusRequest =>
      import timeouts.fiveSec

      val status = S3DataFilesStatuses(state)
      // The uploader's report is kept only while it is working. A timeout gives None, but any
      // other failure fails the whole reply.
      val upl = (uploader ? S3DataFilesStatusRequest)
        .mapTo[S3UploadStatus]
        .map { x =>
          if (x.working) Some(x) else None
        }
        .recover { case _: akka.pattern.AskTimeoutException => None }
      val dwn = {
        if (downloader == null) Future successful None
        else
          (downloader ? S3DataFilesStatusRequest)
            .map(x => Some(x.asInstanceOf[S3DownloadStatus]))
            .recover { case _: akka.pattern.AskTimeoutException => None }
      }
      // zip waits for both parts, and pipeTo sends either the combined status or the failure to
      // the sender captured now.
      upl.zip(dwn) map {
        case (up, dn) => status.copy(upload = up, download = dn)
      } pipeTo sender()

    case DownloadDataFiles(dfs) => if (dfs.nonEmpty) downloadDataFiles(dfs)

    case StopDownload =>
      if (downloader != null) {
        downloader ! StopDownload
      }
  }

  // Tried before receive, whose own SyncRemote case would start a second listing. Once both lists
  // are here and the merge waits, a new request lists again.
  def synchronization: Receive =
    ({
      case SyncRemote(ref) if locals == null || remotes == null =>
        ref foreach { syncCallers ::= _ }
        log.warning("Already synchronizing s3 repository")

      case S3DataFilesList(list) =>
        remotes = list.map(f => f.name -> f).toMap
        log.info("Retrieved remote repository meta data, total datafiles {}.", list.size)

        if (locals != null) {
          // Whichever listing lands second triggers the merge, so the arrival order does not
          // matter.
          self ! MergeRemoteNow
        }

      case LocalDataFileList(list) =>
        // Keyed by name, so a later entry with the same name replaces an earlier one.
        locals = Map.empty
        list.foreach { l =>
          locals += l.name -> l
        }
        log.info("Retrieved local repository meta data.")

        if (remotes != null) {
          self ! MergeRemoteNow
        }

      // Pending downloads hold the merge. Both lists stay filled and the actor stays in
      // synchronization.
      case MergeRemoteNow if downloader != null =>
        log.info("Could not start merging repositories since there's pending downloads")

      // An empty local store facing a non-empty bucket is not merged, so the alive list is not
      // replaced by an empty one and nothing is uploaded.
      case MergeRemoteNow if locals.isEmpty && remotes.nonEmpty =>
        log.info("Local repository is empty, however s3 contains some data files")

      case MergeRemoteNow =>
        context.unbecome()

        // compare remotes and locals, detect inconsistent args
        // upload local data file if it's absent in s3 OR different length
        // upload local data file if it's force uploaded
        log.debug("Collecting data to sync remote repos")
        val (toUpload, aliveS3): (Seq[LocalDataFile], Seq[LocalDataFile]) = digestDataFiles()
        val now = System.currentTimeMillis()
        // timestamp and lastUpload both start at the merge time. For example, 40 intact files out
        // of 45 remote ones give s3alive 40 and s3total 45.
        state = S3SyncStatus(now, now, aliveS3.size, remotes.size)

        log.debug(
          "Sync result: {} local df will be uploaded, {} s3 df are considered as alive",
          toUpload.size,
          aliveS3.size
        )

        newAliveS3DfList(aliveS3)
        // Uploads are queued in ascending name order.
        uploader ! UploadDataFileRequest(toUpload.sortWith(_.name < _.name))
        syncCallers foreach { _ ! AskedSyncToUploadFiles(toUpload) }
        syncCallers = Nil

        scheduleSyncTask()

        // Clearing both maps makes the next round wait for two fresh listings.
        remotes = null
        locals = null
    }: Receive) orElse receive

  private def requestRemote(): Unit = {
    // Listing runs off the actor thread, and its result comes back as a message so that actor
    // state is only touched while handling messages.
    Future {
      // Keys for which S3DataFile.of yields nothing are dropped.
      S3Api.listFiles(s3.client, s3.bucket, s3.dataPrefix + "/") flatMap S3DataFile.of
    } onComplete {
      case Success(list) =>
        log.info("Retrieved list of all remote data files, size - {}", list.size)
        self ! S3DataFilesList(list)
      case Failure(e) =>
        failEventually("Could not list s3 data files due to error", e)
    }
  }

  private def appendAliveS3DfList(s3df: DataFileApi): Unit = {
    val now = System.currentTimeMillis()
    // For example, s3alive 10 becomes 11, while -1 stays -1 before the first merge.
    val alive = if (state.s3alive == -1) -1 else state.s3alive + 1
    val total = if (state.s3total == -1) -1 else state.s3total + 1
    state = state.copy(lastUpload = now, s3alive = alive, s3total = total)

    Try {
      // This is a read-modify-write of the whole object, so each call rewrites every entry plus
      // one line in name:length form.
      val content = S3Api.getObjContentSafe(s3.client, s3.bucket, s3.aliveDfList) :+
        s"${s3df.name}:${s3df.length}"
      S3Api.putObject(s3.client, s3.bucket, s3.aliveDfList, content)
      content.size
    } match {
      case Success(size) =>
        log.info("Appended {} entries to {}", size, s3.aliveDfList)
      case Failure(e) =>
        failEventually(s"Could not append entries to ${s3.aliveDfList}", e)
    }
  }

  private def newAliveS3DfList(dfs: Seq[DataFileApi]): Unit = {
    Try {
      val content = dfs.map(l => l.name + ":" + l.length)
      S3Api.putObject(s3.client, s3.bucket, s3.aliveDfList, content)
      content.size
    } match {
      case Success(size) =>
        log.info("New {} has been uploaded with {} entries", s3.aliveDfList, size)
      case Failure(e) =>
        failEventually(s"Could not upload ${s3.aliveDfList}", e)
    }
  }

  private def digestDataFiles(): (Seq[LocalDataFile], Seq[LocalDataFile]) = {
    val (inS3, notInS3OrForced) =
      // Forced files go to upload even when S3 already holds a matching copy.
      locals.values.toSet.partition(l => remotes.contains(l.name) && !l.force)
    // For example, local a (length 5, remote 5) stays alive, b (length 7, remote 6) uploads, and c
    // (absent remotely) uploads.
    val (inS3Exact, inS3DiffLength) = inS3.partition(l => remotes(l.name).length == l.length)
    val toUpload = inS3DiffLength ++ notInS3OrForced
    toUpload.toVector -> inS3Exact.toVector
  }

  private def scheduleSyncTask(): Unit = {
    // Cancelling first keeps at most one pending scheduled sync.
    if (syncTask != null) syncTask.cancel()
    syncTask =
      context.system.scheduler.scheduleOnce(1.hour, self, SyncRemote())(context.dispatcher, self)
  }

  case object MergeRemoteNow

  def downloadDataFiles(list: Seq[S3DataFile]): Unit = {
    if (downloader == null) {
      // Later requests are appended to the running downloader rather than starting a second child.
      downloader = context.actorOf(DataFilesDownloader.props(s3, tm, list, paths), "df-downloader")
    } else {
      downloader ! DataFilesDownloader.AppendDownloads(list)
    }
  }
}

object DataFilesKeeper {

  def props(s3: S3Container, paths: ServerPaths, tm: TransferManager): Props =
    // The actor runs on the blocking-io dispatcher, which also executes the synchronous S3 calls
    // made inside its handlers.
    Props(classOf[DataFilesKeeper], s3, paths, tm).withDispatcher("blocking-io-dispatcher")

  case class SyncRemote(ref: Option[ActorRef] = None)

  case class LocalDataFileList(list: Seq[LocalDataFile])

  case class S3DataFilesList(list: Seq[S3DataFile])

  case class LocalDataFilePersisted(df: LocalDataFile)

  case class LocalDataFileUploaded(createdS3: S3DataFile)

  case object S3DataFilesStatusRequest
  case class S3SyncStatus(timestamp: Long, lastUpload: Long, s3alive: Int, s3total: Int)
  /**
   * Only a report with working true is included in status replies.
   */
  case class S3UploadStatus(dataFile: String,
                            percentage: Int,
                            done: Int,
                            todo: Int,
                            working: Boolean)
  case class S3DownloadStatus(dataFile: String, percentage: Int, done: Int, todo: Int)
  case class S3DataFilesStatuses(sync: S3SyncStatus,
                                 upload: Option[S3UploadStatus] = None,
                                 download: Option[S3DownloadStatus] = None)

  case class DownloadDataFiles(list: Seq[S3DataFile])
  case object StopDownload

  /** Uploading next files to s3
    */
  case class UploadDataFileRequest(dataFiles: Seq[LocalDataFile])

  /**
   * Sent to each waiting sync caller with the files just queued for upload, which may be empty.
   */
  case class AskedSyncToUploadFiles(list: Seq[LocalDataFile])
}
