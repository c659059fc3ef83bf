/*
 * Uploads one contiguous range of parts of a local file into an existing S3 multipart upload, one
 * part at a time. preStart sends the first part; each successful upload posts Done back to the
 * actor, which advances the offset and part number, keeps the ETag and starts the next part. When
 * the range is exhausted the parent receives WorkerFinished with the collected ETags; an Abort
 * sends WorkerFailed and stops the actor.
 */
package i2.dedup.streaming.s3.data

import java.nio.file.Path

import akka.actor.Props
import com.amazonaws.services.s3.model._
import i2.dedup.streaming.s3.data.DataFilesUploader.DoneBytes
import i2.dedup.streaming.s3.{S3Actor, S3Container}

import scala.collection.mutable
import scala.concurrent.Future
import scala.util.control.NonFatal

class MultiPartWorker(s3: S3Container,
                      path: Path,
                      key: String,
                      uploadId: String,
                      settings: MultiPartMaster.WorkerSettings) extends S3Actor {

  import MultiPartMaster._
  import MultiPartWorker._

  var partId = settings.startPartId
  var partSize = settings.partSize
  /**
   * Part numbers are 1-based and Long arithmetic avoids Int overflow, e.g. startPartId 3 with
   * partSize 5 MiB starts reading at 10 MiB.
   */
  var fileOffset = (partId - 1) * partSize.toLong

  val file = path.toFile
  val partETags = mutable.ListBuffer.empty[PartETag]

  override def preStart(): Unit = {
    // upload next part
    if (nextRequest()) {
      log.debug(s"upload worker has started")
    }
  }

  def receive: Receive = {
    case DataFilesKeeper.S3DataFilesStatusRequest =>
      // Progress is the count of completed parts times partSize.
      sender() ! DoneBytes((partId - settings.startPartId) * partSize.toLong)

    // State is changed only here, inside the actor, never in the upload Future, which only sends
    // this message.
    case Done(res, fileBytes) =>
      fileOffset += fileBytes
      partId += 1
      partETags.append(res.getPartETag)
      nextRequest()

    case Abort(id, e) =>
      log.error(s"Failed to upload part $id after 3 retries or fatal error caught")
      context.parent ! WorkerFailed(e)
      context.stop(self)
  }

  /**
   * preparing and deploying next part upload
   *
   * @return boolean do we have parts to upload
   */
  def nextRequest(): Boolean =
    // toPartId is exclusive, so the range is startPartId until toPartId.
    if (partId >= settings.toPartId) {
      context.parent ! WorkerFinished(settings.id, partETags)
      false
    } else {
      // checking would it be the last batch and if it is starting fewer data
      val newPartSize = if (partId == settings.toPartId - 1 && settings.lastPartSize.isDefined) {
        settings.lastPartSize.get
      } else {
        partSize
      }

      val p: UploadPartRequest = new UploadPartRequest()
        .withBucketName(s3.bucket)
        .withKey(key)
        .withUploadId(uploadId)
        .withPartNumber(partId)
        .withFile(file)
        .withFileOffset(fileOffset)
        .withPartSize(newPartSize)

      uploadNextPart(p)
      true
    }

  /**
   * uploading data and restart in case of error
   *
   * @param req     -- request
   * @param retries -- num of retries
   */
  def uploadNextPart(req: UploadPartRequest, retries: Int = 0): Future[Unit] = {
    import context.dispatcher
    Future {
      val res = s3.client.uploadPart(req)
      // go to the next
      self ! Done(res, req.getPartSize.toInt)
    }.recoverWith {
      // Up to three retries, so at most four attempts per part.
      case NonFatal(e) if retries < 3 =>
        log.warning(s"Failed to upload part ${req.getPartNumber}: '${e.getMessage}', retry upload")
        uploadNextPart(req, retries + 1)

      // Reached for fatal errors and for failures once retries are used up.
      case e: Throwable =>
        self ! Abort(req.getPartNumber, e)
        Future.failed(e)
    }
  }

  case object Continue

  case class Abort(id: Int, e: Throwable)

  case class Done(res: UploadPartResult, size: Int)
}

object MultiPartWorker {
  case class WorkerFailed(error: Throwable)

  def props(s3: S3Container, path: Path, key: String, uploadId: String, settings: MultiPartMaster.WorkerSettings) =
    Props.apply(classOf[MultiPartWorker], s3, path, key, uploadId, settings)

}
