/*
 * Uploads a local data file to the configured S3 bucket through a TransferManager transfer, acting
 * as an uploader actor. uploadDataFile stores the transfer in currentUpload, waits for it off the
 * actor thread, tells the parent on success and then messages itself UploadDone; abortCurrent and
 * uploaded act on whichever transfer is stored there.
 */
package i2.dedup.streaming.s3.data

import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.transfer.TransferManager
import i2.dedup.streaming.s3.data.DataFilesKeeper.LocalDataFileUploaded
import i2.dedup.streaming.s3.data.DataFilesUploader.{DoneBytes, UploadDone}
import i2.dedup.streaming.s3.{LocalDataFile, S3Container, S3DataFile}
import i2.dedup.util.RichScala._

import scala.concurrent.Future

class HighLevelUploader(s3: S3Container,
                        tm: TransferManager) extends DataFilesUploader(s3) {
  override type Upload = com.amazonaws.services.s3.transfer.Upload

  import context.dispatcher

  override def preStart(): Unit = {
    super.preStart()
    log.info("High level upload data files actor is up!")
  }

  override def postStop(): Unit = log.info("High level upload data files actor is down!")

  override def uploadDataFile(dataFile: LocalDataFile): Unit = {
    val start = System.currentTimeMillis()
    val s3df = S3DataFile(dataFile.name, dataFile.length)
    val upldEntry = UploadingEntry(s3df,
      tm.upload(new PutObjectRequest(s3.bucket, s3df.key(s3.dataPrefix), dataFile.path.toFile)))
    // Set before the future starts, so abortCurrent and uploaded act on this transfer.
    currentUpload = upldEntry
    // The blocking wait runs on the dispatcher, not the actor's thread, so the actor keeps
    // handling messages while the transfer runs.
    Future {
      upldEntry.upload.waitForCompletion()
      log.info("Successfully upload {}. Took {}", dataFile.name, HumanDuration(System.currentTimeMillis() - start))
      // Reached only if the wait returned normally, so a failed transfer never notifies the
      // parent.
      context.parent ! LocalDataFileUploaded(upldEntry.s3DataFile)
    } recover { case error =>
      log.error(error, "Could not upload {} due to error", dataFile.name)
    } onComplete { case _ =>
      // Sent on success and failure alike, because recover has already turned any error into a
      // value.
      self ! UploadDone
    }
  }

  override def abortCurrent(): Unit = currentUpload.upload.abort()

  override def uploaded(): Future[DoneBytes] = {
    // Read once here so the future reports the transfer current at call time, even if
    // currentUpload is replaced before it runs.
    val entry = currentUpload
    Future {
      DoneBytes(entry.upload.getProgress.getBytesTransferred)
    }
  }
}
