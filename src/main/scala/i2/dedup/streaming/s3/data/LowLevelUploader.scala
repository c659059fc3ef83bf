/*
 * Uploads local data files to S3 by initializing a multipart upload per file and tracking the
 * resulting child actor as the current upload. abortCurrent and uploaded both reach that child
 * through currentUpload, so they rely on uploadDataFile having set it. An init failure, like an
 * abort, is reported to self as UploadDone.
 */
package i2.dedup.streaming.s3.data

import akka.actor.{ActorRef, OneForOneStrategy, SupervisorStrategy}
import akka.pattern.ask
import akka.util.Timeout
import i2.dedup.streaming.s3.data.DataFilesKeeper.S3DataFilesStatusRequest
import i2.dedup.streaming.s3.data.DataFilesUploader.{DoneBytes, UploadDone}
import i2.dedup.streaming.s3.data.MultiPartMaster.AbortUpload
import i2.dedup.streaming.s3._

import scala.concurrent.Future
import scala.concurrent.duration._

class LowLevelUploader(s3: S3Container) extends DataFilesUploader(s3) {
  override type Upload = Master

  /**
   * started is taken before multipart init, so elapsed time includes initialization.
   */
  case class Master(started: Long, ref: ActorRef)
  /**
   * Bounds the ask in uploaded; after two minutes that future fails with a timeout.
   */
  implicit val timeout = Timeout(2, MINUTES)

  override def preStart(): Unit = {
    super.preStart()
    log.info("Low level upload data files actor is up!")
  }

  override def postStop(): Unit = log.info("Low level upload data files actor is down!")

  override def supervisorStrategy = OneForOneStrategy() {
    case other =>
      // defer to the inherited decider, escalating whatever it does not handle
      super.supervisorStrategy.decider.applyOrElse(other, { error: Throwable =>
        // this should not happen
        log.error(error, "Unknown error. This is not expected. Please open a call")
        SupervisorStrategy.Escalate
      })
  }

  override def uploadDataFile(dataFile: LocalDataFile): Unit = {
    val start = System.currentTimeMillis()
    val s3df = S3DataFile(dataFile.name, dataFile.length)
    try {
      val (props, uplId) = MultiPartMaster.init(s3, s3df.key(s3.dataPrefix), dataFile)
      currentUpload = UploadingEntry(s3df, Master(start, context.actorOf(props, s3df.name)))
    } catch { case error: Throwable =>
      log.error(error, s"Could not init multipart upload for ${s3df.name}")
      // Without this message the uploader would wait on a file whose upload never started.
      self ! UploadDone
    }
  }

  override def abortCurrent(): Unit = {
    currentUpload.upload.ref ! AbortUpload
    self ! UploadDone // clean up
  }

  /**
   * Asks the child for progress; a reply that is not DoneBytes fails the future.
   */
  override def uploaded(): Future[DoneBytes] = (currentUpload.upload.ref ? S3DataFilesStatusRequest)
    .mapTo[DoneBytes]
}
