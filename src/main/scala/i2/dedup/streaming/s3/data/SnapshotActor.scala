/*
 * Takes S3 snapshots. On a request it asks the data keeper to sync, then lists object ids and log
 * files with their sizes from the repository. It waits for any log files still in the upload
 * queue, then writes a manifest of keys and sizes to a local file and uploads it under the
 * snapshots prefix. Progress lives in mutable fields shared by `receive` and the `waiting`
 * behaviour, which `makeSnapshot` pushes and `preFinish` pops. On start, snapshots that are in S3
 * but not on local disk are downloaded.
 */
package i2.dedup.streaming.s3.data

import java.nio.file.Files
import java.time.Instant

import akka.actor.{ActorRef, Props}
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.bridge.ScalaBridge
import i2.dedup.streaming.s3.data.DataFilesKeeper.{AskedSyncToUploadFiles, LocalDataFileUploaded, SyncRemote}
import i2.dedup.streaming.s3.data.SnapshotActor.{SnapshotRequest, SnapshotResponse, SnapshotStatus}
import i2.dedup.streaming.s3.{S3Actor, S3Api, S3Container, S3Parser}

import scala.collection.mutable
import scala.util._

class SnapshotActor (s3: S3Container, dataKeeper: ActorRef, paths: ServerPaths) extends S3Actor {

  import collection.JavaConverters._

  /**
   * Names of log files that must finish uploading before the manifest can be written; emptying it
   * triggers `preFinish`.
   */
  val waitingFor = mutable.Set.empty[String]
  /**
   * Manifest entries as (S3 key, size in bytes), in the order they were collected.
   */
  val snapshotFiles = mutable.ListBuffer.empty[(String, Long)]
  var finished: Boolean = true
  var finishedBytes: Long = 0
  var snapshotName: String = _
  var error: Throwable = _

  override def preStart(): Unit = {
    // download already taken snapshots
    Files.createDirectories(paths.s3SnapshotDir)
    val stream = Files.list(paths.s3SnapshotDir)
    val locals = stream.toArray.map(_.asInstanceOf[java.nio.file.Path].getFileName.toString).toSet
    stream.close()
    S3Api.listFiles(s3.client, s3.bucket, s3.snapshotsPrefix + "/")
      .view
      .map(_.getKey)
      .map(x => (x, S3Parser.getFileName(x)))
      .filter(x => !locals.contains(x._2))
      .foreach(x => S3Api.download(s3, x._1, paths.s3SnapshotPath(x._2)))
  }

  def status(): SnapshotResponse = {
    // An error is checked before `finished`, because `preFinish` sets `finished` to true even when
    // finishing failed.
    if (snapshotName == null) SnapshotResponse.NoneSnapshot
    else if (error != null) SnapshotResponse.ErrorOccurred(snapshotName, error)
    else if (finished) SnapshotResponse.Finished(snapshotName, finishedBytes)
    else SnapshotResponse.WaitingFor(snapshotName, waitingFor.toSet)
  }

  def receive: Receive = {
    case SnapshotStatus =>
      sender() ! status()
    case request: SnapshotRequest =>
      if (s3.isReadonly) respondReadOnly() else {
        val force = request.force
        // Keeps only the digits of the UTC instant text, so the name has no separators.
        val name = Instant.ofEpochMilli(System.currentTimeMillis()).toString.filter(c => c >= '0' && c <= '9')
        val st = status()
        // Only `NoneSnapshot` and `Finished` allow a new snapshot; one that is waiting or has
        // failed needs `force`.
        if (st.canGoNext) {
          sender() ! SnapshotResponse.Started(name)
          makeSnapshot(name)
        }
        else if (force) {
          snapshotFiles.clear()
          waitingFor.clear()
          sender() ! SnapshotResponse.Started(name, removedPrevious = true)
          makeSnapshot(name)
        } else sender() ! st
      }
    // Upload notices that arrive while no snapshot is waiting are ignored.
    case x: LocalDataFileUploaded =>
      // uninteresting, while unbecome
    case msg =>
      log.error("unknown message " + msg)
  }

  def makeSnapshot(name: String): Unit = {
    // `waiting` is tried first, and `receive` still answers status and new requests. `unbecome`
    // later returns to plain `receive`.
    context.become(waiting orElse receive)
    finished = false
    error = null
    snapshotFiles.clear()
    waitingFor.clear()
    snapshotName = name
    log.info("Starting snapshot " + name)
    // The keeper is expected to reply with `AskedSyncToUploadFiles`, which `waiting` handles.
    dataKeeper ! SyncRemote(Some(self))
  }

  def waiting: Receive = {
    case x: AskedSyncToUploadFiles =>
      val inUplQueue = x.list
      ScalaBridge.S3.repo2.listObjectIdsWithSize(true)
        .foreach(x => snapshotFiles += s"${s3.objectPrefix}/${x._1}" -> x._2)
      val neededDdls = ScalaBridge.S3.repo2.listLogFiles(true)
        .map(x => x._2.fileName -> x._2.size)
      // Maps each queued name to itself, so it serves only as a lookup of names that are still
      // uploading.
      val map = inUplQueue.map(x => x.name -> x.name).toMap
      neededDdls.foreach {
        case (ddl, size) =>
          // A log file still in the upload queue is awaited; any other file goes straight into the
          // manifest with its listed size.
          if (map.contains(ddl))
            waitingFor.add(ddl)
          else
            snapshotFiles += s"${s3.dataPrefix}/$ddl" -> size
      }
      // If nothing is queued, the snapshot finishes at once without any upload notices.
      if (waitingFor.isEmpty)
        preFinish()
      else
        log.info("Waiting for " + waitingFor.size + " data files to be uploaded for a snapshot")
    case LocalDataFileUploaded(df) =>
      if (snapshotName != null)
        if (waitingFor.contains(df.name)) {
          waitingFor.remove(df.name)
          snapshotFiles.append(df.key(s3.dataPrefix) -> df.length)
          if (waitingFor.isEmpty)
            preFinish()
        }
  }

  def preFinish(): Unit = {
    // Leaves `waiting` before finishing, so a failure does not keep the actor in that behaviour.
    context.unbecome()
    Try(finishSnapshot()) match {
      case Success(key) =>
        log.info("Successfully finished snapshot. S3 key '" + key + "'")
      case Failure(e) =>
        error = e
        log.error(e, "Could not finish snapshot of " + snapshotName)
    }
    finished = true
  }

  def finishSnapshot(): String = {
    val path = paths.s3SnapshotPath(snapshotName)
    val key = s"${s3.snapshotsPrefix}/$snapshotName"
    finishedBytes = snapshotFiles.map(_._2).sum
    Files.write(path, (finishedBytes.toString +: snapshotFiles.map(x => x._1 + ":" + x._2)).asJavaCollection)
    s3.client.putObject(s3.bucket, key, path.toFile)
    snapshotFiles.clear()
    log.info("Finished snapshot '" + key + "'")
    key
  }
}
object SnapshotActor {
  def props(s3: S3Container, dataKeeper: ActorRef, paths: ServerPaths) =
    // Runs on a blocking dispatcher because file I/O and the S3 calls block the actor's thread.
    Props(classOf[SnapshotActor], s3, dataKeeper, paths).withDispatcher("blocking-io-dispatcher")

  case object SnapshotStatus
  case class SnapshotRequest(force: Boolean)

  /**
   * `canGoNext` defaults to false and is true only for `NoneSnapshot` and `Finished`.
   */
  abstract class SnapshotResponse(val canGoNext: Boolean = false)
  object SnapshotResponse {
    case object NoneSnapshot extends SnapshotResponse(true)
    case class Finished(snapshot: String, size: Long) extends SnapshotResponse(true)
    case class Started(snapshot: String, removedPrevious: Boolean = false) extends SnapshotResponse
    case class WaitingFor(snapshot: String, ddls: Set[String]) extends SnapshotResponse
    case class ErrorOccurred(snapshot: String, error: Throwable) extends SnapshotResponse
  }
}
