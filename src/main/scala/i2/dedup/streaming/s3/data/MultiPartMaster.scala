/*
 * Uploads one local data file to S3 as a multipart upload by splitting it into ranges of part ids
 * and giving each range to a child worker actor. The companion starts the upload and computes each
 * worker's range; the actor spawns the workers in preStart and tracks them in a map keyed by
 * worker id. Progress queries add live counts from busy workers to the full totals of finished
 * ones. Once every worker has reported its ETags, the upload is completed, the parent is told and
 * the actor stops; a worker failure or an abort request aborts the S3 upload instead.
 */
package i2.dedup.streaming.s3.data

import java.util.concurrent.TimeUnit

import akka.actor._
import akka.pattern._
import akka.util.Timeout
import com.amazonaws.services.s3.model._
import i2.dedup.streaming.s3._
import i2.dedup.streaming.s3.data.DataFilesKeeper.S3DataFilesStatusRequest
import i2.dedup.streaming.s3.data.DataFilesUploader.{DoneBytes, UploadDone}
import i2.dedup.streaming.s3.data.MultiPartWorker._

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.Future

object MultiPartMaster {

  /**
   * The upload is initiated with S3 before any actor exists, so the upload id is returned
   * alongside the Props for the caller to keep.
   */
  def init(s3: S3Container, key: String, df: LocalDataFile): (Props, String) = {
    val res = s3.client.initiateMultipartUpload(new InitiateMultipartUploadRequest(s3.bucket, key))
    Props(classOf[MultiPartMaster], s3, key, df, res.getUploadId) -> res.getUploadId
  }

  case object AbortUpload

  case class WorkerFinished(id: Int, etags: Seq[PartETag])

  case class WorkerSettings(id: Int, startPartId: Int, toPartId: Int, partSize: Int,
                            lastPartSize: Option[Int], fileSize: Long) {
    /**
     * Part ids run from startPartId up to but not including toPartId; for example, parts 1 to 4
     * with lastPartSize Some(100) give 2 * partSize + 100 bytes.
     */
    lazy val totalBytes = lastPartSize match {
      case None => (toPartId - startPartId) * partSize.toLong
      case Some(bytes) => (toPartId - startPartId - 1) * partSize.toLong + bytes
    }
  }

  /**
    * Splits the file into parts and distributes them between the workers;
    * the last worker also takes the trailing partial part, if any.
    */
  def createSettings(fileSize: Long, workers: Int, givenPartSize: Int): Seq[WorkerSettings] = {
    val MinS3PartSizeBytes = 5 * 1024 * 1024

    // Every part except the last must be at least 5 MiB in S3, so smaller configured sizes are
    // raised to that.
    val partSize = math.max(MinS3PartSizeBytes, givenPartSize)

    val fullParts = (fileSize / partSize).toInt
    val lastPartSize = (fileSize % partSize).toInt
    val avgPartsPerWorker = fullParts / workers
    var modPerWorker = fullParts % workers

    println(s"partSize:$partSize, fullParts:$fullParts, avgPartsPerWorker:$avgPartsPerWorker, modPerWorker:$modPerWorker")

    val workerParts = for (i <- 1 to workers) yield {
      // The first fullParts % workers workers take one extra part each, because modPerWorker drops
      // by one per worker. For example, 23 MiB with 2 workers and 5 MiB parts gives 4 full parts
      // and 3 MiB left: worker 1 gets parts 1 to 3 and worker 2 gets parts 3 to 6, including the 3
      // MiB tail.
      val parts1 = if (modPerWorker > 0) 1 + avgPartsPerWorker else avgPartsPerWorker
      val parts2 = if (i == workers && lastPartSize > 0) parts1 + 1 else parts1
      modPerWorker -= 1
      (i, parts2)
    }
    println(workerParts)

    var id = 1
    val list = workerParts.map { case (i, numParts) =>
      val startId = id
      id += numParts
      val mod =
        if (workers == i && lastPartSize > 0) Some(lastPartSize)
        else None

      WorkerSettings(i, startId, id, partSize, mod, fileSize)
    }

    // toPartId is exclusive, so 10001 allows part number 10000, the S3 maximum.
    require(list.last.toPartId <= 10001, "Calculated number of parts is too big")
    list
  }
}

class MultiPartMaster(s3: S3Container, key: String, df: LocalDataFile, uploadId: String)
  extends S3Actor {

  import MultiPartMaster._
  import context.dispatcher

  implicit val timeout = Timeout(2, TimeUnit.MINUTES)

  case class Worker(settings: WorkerSettings, ref: ActorRef, working: Boolean, etags: Seq[PartETag])

  var workers = mutable.Map.empty[Int, Worker]

  override def preStart() = {
    val workersSize = s3.opts.uploadParallelism
    val partSize = s3.opts.uploadPartSize

    createSettings(df.length, workersSize, partSize)
      .map(newWorker)
      .foreach(w => workers.put(w.settings.id, w))

    log.info(s"Created multipart upload master for ${df.name} with ${workers.size} concurrent workers." +
      s" Part size: ${workers.last._2.settings.partSize} bytes")
  }

  def receive = {
    case WorkerFailed(e) =>
      log.error(e, "Worker failed, aborting upload")
      abort()
      context.stop(self)
      context.parent ! UploadDone

    case AbortUpload =>
      log.info("Abort uploading by request")
      abort()
      context.stop(self)

    case S3DataFilesStatusRequest =>
      // Only busy workers are asked for their progress; finished workers count their full
      // totalBytes. The reply is piped to the sender, so the actor never blocks while it waits up
      // to the two-minute timeout.
      val (doing, done) = workers.values.toList.partition(_.working)
      Future
        .sequence(doing.map(w => (w.ref ? S3DataFilesStatusRequest).mapTo[DoneBytes]))
        .map(_.map(_.bytes).sum + done.map(_.settings.totalBytes).sum)
        .map(DoneBytes)
        .pipeTo(sender())

    case WorkerFinished(id, etags) =>
      val worker: Worker = workers(id)
      workers.put(id, worker.copy(working = false, etags = etags))
      log.debug(s"worker $id finished")

      // The upload is completed only when no worker is still working, with all ETags joined into
      // one list.
      if (workers.forall(!_._2.working)) {
        log.debug("All workers finished uploading")
        finish(workers.map(_._2.etags).reduce(_ ++ _).asJava)
      }
  }

  private def abort(): Unit = {
    s3.client.abortMultipartUpload(
      new AbortMultipartUploadRequest(s3.bucket, key, uploadId)
    )
  }

  /**
   * LocalDataFileUploaded goes to the parent only on success; either way the actor stops and sends
   * UploadDone.
   */
  private def finish(etags: java.util.List[PartETag]): Unit = {
    try {
      s3.client
        .completeMultipartUpload(new CompleteMultipartUploadRequest(s3.bucket, key, uploadId, etags))
      context.parent ! DataFilesKeeper.LocalDataFileUploaded(S3DataFile(df.name, df.length))
    } catch {
      case e: Throwable =>
        log.error(e, s"Could not finish upload of $key. Aborting")
        abort()
    } finally {
      context.stop(self)
      context.parent ! UploadDone
    }
  }

  /**
   * Each child is named after its worker id and starts as working with no ETags.
   */
  private def newWorker(settings: WorkerSettings): Worker =
    Worker(
      settings,
      context.actorOf(
        MultiPartWorker.props(s3, df.path, key, uploadId, settings),
        s"worker-${settings.id}"),
      working = true,
      etags = Nil
    )

}
