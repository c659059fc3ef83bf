/*
 * Queues local data files and uploads them to S3 one at a time, switching the actor between a
 * waiting and an uploading behaviour. Upload requests append files to the queue, and a Digest
 * message takes the head, enters the uploading state and passes the file to the subclass's
 * uploadDataFile. The actor returns to waiting after an UploadDone message, then digests the next
 * file. A readonly container gets a behaviour that reports idle status and rejects everything
 * else.
 */
package i2.dedup.streaming.s3.data

import akka.actor.ActorRef
import akka.actor.Props
import akka.pattern.pipe
import com.amazonaws.services.s3.transfer.TransferManager
import i2.dedup.repo2.GeneralEventer.DataFileDeleted
import i2.dedup.streaming.s3.LocalDataFile
import i2.dedup.streaming.s3.S3Actor
import i2.dedup.streaming.s3.S3Container
import i2.dedup.streaming.s3.S3DataFile
import i2.dedup.streaming.util.Commons

import scala.concurrent._
import DataFilesKeeper._
import DataFilesUploader._

object DataFilesUploader {
  /**
   * Picks the subclass from s3.opts.uploadLevel: "high" also gets the transfer manager, "low" gets
   * only the container, and any other value throws. Both run on the blocking IO dispatcher.
   */
  def props(s3: S3Container, tm: => TransferManager) = {
    val res = s3.opts.uploadLevel match {
      case "high" =>
        Props(classOf[HighLevelUploader], s3, tm)
      case "low" =>
        Props(classOf[LowLevelUploader], s3)
      case unknown =>
        throw new IllegalArgumentException(s"unknown upload level '$unknown'")
    }
    res.withDispatcher("blocking-io-dispatcher")
  }

  case object UploadDone
  case class DoneBytes(bytes: Long)
}

abstract class DataFilesUploader(s3: S3Container) extends S3Actor {
  type Upload
  import context.dispatcher

  //state
  var doneCounter = 0
  /**
   * Files waiting behind the current upload; the head is uploaded next.
   */
  var uploadQueue = List[LocalDataFile]()
  case class UploadingEntry(s3DataFile: S3DataFile, upload: Upload)
  var currentUpload: UploadingEntry = _

  override def preStart(): Unit = {
    if (s3.isReadonly) context.become(readonly)
  }

  val readonly: Receive = {
    case S3DataFilesStatusRequest =>
      sender() ! S3UploadStatus("", 0, 0, 0, working = false)
    case unknown =>
      log.warning(s"Got msg $unknown, during readonly state")
      respondReadOnly()
  }

  def receive = {
    case UploadDataFileRequest(files) =>
      addToQueue(files, sender(), self ! Digest)

    case S3DataFilesStatusRequest =>
      sender() ! S3UploadStatus("", 0, 0, 0, working = false)

    // Only one file is in flight at a time; the remaining files wait in the queue.
    case Digest if uploadQueue.nonEmpty =>
      val dataFile = uploadQueue.head // TODO merge requests to same file
      uploadQueue = uploadQueue.tail
      log.info("Going to upload {} data file into s3", dataFile.name)
      context.becomeWithUnknowns(uploading)
      uploadDataFile(dataFile)

    case DataFileDeleted(_) => //ignore, no current uploads

    // Reached once the queue is empty, so the finished-files count restarts for the next batch.
    case Digest => //empty
      log.info("Finished all pending uploads")
      doneCounter = 0

    case unknown =>
      handleUnknown(unknown, sender(), "waiting")
  }

  val uploading: Receive = {
    case UploadDataFileRequest(files) =>
      // Sends no Digest here, because the next file is only taken after UploadDone.
      addToQueue(files, sender())

    case S3DataFilesStatusRequest =>
      // Read here: the callback runs on another thread, after UploadDone may have changed them.
      val (entry, doneFiles, todo) = (currentUpload, doneCounter, uploadQueue.size + 1)
      uploaded().map { done =>
        S3UploadStatus(entry.s3DataFile.name, Commons.toPercentage(entry.s3DataFile.length, done.bytes),
          doneFiles, todo, working = true)
      }.pipeTo(sender())

    case DataFileDeleted(path) =>
      // If the deleted file is the one uploading, the upload is aborted; otherwise it is dropped
      // from the queue.
      if (currentUpload.s3DataFile.name == path.getFileName.toString) {
        abortCurrent()
      } else {
        uploadQueue = uploadQueue.filterNot(_.path == path)
      }

    case UploadDone =>
      doneCounter += 1
      currentUpload = null
      // Goes back to the waiting behaviour, where the Digest below starts the next queued file.
      context.unbecome()
      self ! Digest

    case m: LocalDataFileUploaded => context.parent ! m

    case unknown =>
      handleUnknown(unknown, sender(), "uploading")
  }

  private def addToQueue(files: Seq[LocalDataFile], sender: ActorRef, postAction: => Unit = ()): Unit = {
    if (files.nonEmpty) {
      // A file already queued is skipped unless forced: with queue [a], a request for [a, b] adds
      // only b.
      uploadQueue ++= files.filter(l => l.force || !uploadQueue.contains(l))
      log.info("Added {} files to queue, current queue size: {}", files.size, uploadQueue.size)
      // Runs only for non-empty requests, so an empty request while waiting sends no Digest.
      postAction
    }
  }

  protected case object Digest

  /* abstract */

  def uploadDataFile(dataFile: LocalDataFile): Unit

  /**
   * Called when the file being uploaded is deleted.
   */
  def abortCurrent(): Unit

  /**
   * Supplies the byte count used in status replies.
   */
  def uploaded(): Future[DoneBytes]

}
