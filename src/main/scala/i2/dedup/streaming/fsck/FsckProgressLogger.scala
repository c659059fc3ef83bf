package i2.dedup.streaming.fsck

import java.sql.Timestamp
import java.util.concurrent.RejectedExecutionException
import com.twitter.util.{Return, Throw}
import i2.dedup.streaming.fsck.FsckEvents._
import i2.dedup.streaming.fsck.FsckUtils.RichFsckRequest
import i2.dedup.streaming.thrift.{FsckObjectCheckResultEnum, FsckRequest}
import i2.dedup.util.SimpleFileRepository
import com.twitter.util.Await.result
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.DateTime

/**
  * Processes Fsck events, logs them and keeps a small state of things that have
  * happened during the FSCK process.
  *
  * @param fsckSfr A reference to a [[SimpleFileRepository]] instance that we will
  *             use to read the lastFullRunSuccess property and to persist the
  *             time of full object checks
  *
  * @tparam Sum type of user data associated with the whole fsck process
  */
class FsckProgressLogger[Sum](fsckSfr: SimpleFileRepository)
  extends Fsck.Eventer[Sum]
  with FsckStatusLogging {

  // Progress status fields:
  private[this] var totalLogfiles = 0l
  private[this] var logfileCounter = 0l
  private[this] var logfileBytesChecked = 0l
  private[this] var logfileBytesLost = 0l
  private[this] var logfileBytesTotal = 0l
  private[this] var logfileCheckStart = System.currentTimeMillis()
  private[this] var objectCheckStart = 0l

  private[this] var objectsTotal = 0l
  private[this] var objectsChecked = 0l
  private[this] var statusMsg_ : Option[String] = None

  private[this] var isIncremental = false
  /**
    * For incremental runs, this will reflect the date and time we are checking
    * from in the local time zone.
    *
    * For full runs, it's presented as "unknown"
    */
  private[this] var incrementalSince = "unknown"

  private[this] var _lastFullRunSuccess: Option[Timestamp] = None

  /**
    * Timestamp of the last successful full run, as loaded from the repository.
    * It is reset to [[None]] when a data or object check starts and loaded
    * again on the next event. Its initial value before any run will be [[None]]
    */
  def lastFullRunSuccess: Option[Timestamp] = _lastFullRunSuccess

  override def apply(summary: Sum, event: Event): Sum = {
    processEvent(event) match {
      case Right(msg) => status(msg)
      case Left((msg,None)) => errorstatus(msg)
      case Left((msg,Some(e))) => errorstatus(msg,e)
    }
    // This runs after processEvent, so the None set by DataFilesCheckStarting or
    // ObjectChecksStarting is reloaded within the same call. It blocks on the repository future.
    // While the repository has no timestamp, it is fetched again on every event.
    if (_lastFullRunSuccess.isEmpty) {
      // Lazy load timestamp
      _lastFullRunSuccess = result(fsckSfr.getTimestamp("lastFullRunSuccess"))
      // Log if found
      for {
        tm <- _lastFullRunSuccess
      } info(s"Last successful full FSCK ran at $tm")
    }
    summary
  }

  /** @return Last status message. */
  override def lastStatus = statusMsg_

  private def initIncrementalSince(request: FsckRequest): Unit = {
    // This reset is needed so a full run that follows an incremental one does not show the stale
    // date.
    incrementalSince = "unknown"

    val tz = DateTimeZone.getDefault
    val instant = DateTime.now.getMillis
    val name = tz.getName(instant)
    val offsetInMilliseconds = tz.getOffset(instant);
    // toHours truncates to whole hours, so a +5:30 offset prints as 5 in the label. The label's
    // offset is taken at the current instant; the date itself is printed in the default zone.
    val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(offsetInMilliseconds)
    val dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

    for {
      fsckInfo <- request.incremental
      // The first defined limit wins, in the order data, objects, metadata.
      timestamp <- List(
                    fsckInfo.limitDataSince.map(_.cdate),
                    fsckInfo.limitObjectsSince,
                    fsckInfo.limitMetadataSince.map(_.cdate)
                  ).flatten.headOption
    } {
      incrementalSince = dtf.print(new DateTime(timestamp, tz))
      // Only positive offsets get an explicit "+". A negative hour count carries its own minus
      // sign, and zero prints as "UTC0".
      info(f"Incremental data check starting date $incrementalSince (UTC${if(hours>0)"+"else""}$hours $name)")
    }
  }

  private def mode: String = if (isIncremental) "Incremental" else "Full"

  // Appendix to messages
  private def afterwords: String = if (isIncremental) s"(since $incrementalSince) " else ""

  /**
    * Helper method to process an [[Event]]
    * @param event The event of a fsck check. It can be logfilecheck related or objectcheck realted
    * @return Either a Right(msg) in case of success or a Left(msg, Option(exception)) in case of failure
    *         depending on the type of event
    */
  private def processEvent(event: Event): Either[(String, Option[Throwable]), String] = {
    event match {
      case DataFilesCheckStarting(logfiles,bytes,request) =>
        totalLogfiles = logfiles
        logfileBytesTotal = bytes
        logfileCheckStart = System.currentTimeMillis()
        // A new run counts from zero, also when this logger reported an earlier run.
        logfileCounter = 0l
        logfileBytesChecked = 0l
        logfileBytesLost = 0l
        objectsChecked = 0l
        isIncremental = request.incremental.isDefined
        // Reset to unkown
        _lastFullRunSuccess = None
        initIncrementalSince(request)

        val dataCheckMessage =
          request.logfileCheckState match {
            case NoLogfilesCheck =>
              s"Data files check will not be performed. $afterwords"

            case _ =>
              s"$mode data check is starting. Total Data files: $logfiles, total bytes: ${readableBytes(bytes)} $afterwords"
          }
        Right(s"$mode FSCK is starting. $dataCheckMessage")

      case DataFileChecked(segment, result) =>
        logfileCounter += 1l
        logfileBytesLost += result.lostBytes
        // Lost bytes count as checked too, so the checked total advances by the whole segment.
        logfileBytesChecked += result.processedBytes + result.lostBytes
        Right(formatMessage(segment.startOffset,logfileBytesChecked,logfileBytesTotal,logfileCheckStart))

      case DataFileRepaired(segment, status) =>
        logfileCounter += 1l
        logfileBytesLost += status.bytesLost
        // A repaired segment advances progress by its full offset span, whatever was lost.
        logfileBytesChecked +=  segment.maxOffset - segment.startOffset
        Right(formatMessage(segment.startOffset,logfileBytesChecked,logfileBytesTotal,logfileCheckStart))

      case AllDataFilesChecked(request) =>
        // The object phase clock starts here even when the data check was skipped.
        objectCheckStart = System.currentTimeMillis()
        request.logfileCheckState match {
          case NoLogfilesCheck =>
            Right("Skipped data files check as requested")

          case _ =>
            Right(s"$mode data files check finished. " +
              s"Bytes Processed: $logfileBytesChecked " +
              s"Lost: $logfileBytesLost $afterwords")
        }

      case ObjectChecksStarting(objects) =>
        objectsTotal = objects
        // Reset to unkown
        _lastFullRunSuccess = None
        Right(s"$mode objects check is starting Total object files: $objectsTotal $afterwords")

      case ObjectChecked(oid, result) =>
        objectsChecked += 1l
        result match {
          // An object counts as a success only when no bytes and no chunks are left unrecovered.
          case Return(r) if r.bytesNotRecovered64 == 0 && r.chunksNotRecovered64 == 0 =>
            val checkResult = r.checkResult.map(_.toString).getOrElse("-")
            if (r.checkResult.contains(FsckObjectCheckResultEnum.FullCheck)) {
              // Only full checks record a check time for the object. Other result modes do not
              // touch the repository.
              fsckSfr.persist(oid, System.currentTimeMillis())
            }
            Right(s"$mode recoverability check of object $oid ($objectsChecked/$objectsTotal) succeeded. " +
              s"FSCK result mode: $checkResult. " +
              s"Throughput: ${throughput(r.bytesRecovered, r.serverRuntime)} $afterwords")
          case Return(r) =>
            Left((s"$mode recoverability check of object $oid ($objectsChecked/$objectsTotal) failed. " +
              s"Bytes not recovered: ${r.bytesNotRecovered64}, " +
              s"Chunks not recovered: ${r.chunksNotRecovered64} $afterwords, " +
              s"Corrupted page id(s): ${r.corruptedPageIds.mkString(", ")}",None))
          // A rejected task is reported as a normal status rather than an error. The exception
          // goes only to the trace log.
          case Throw(e : RejectedExecutionException) =>
            trace(s"Caught RejectedExecutionException during fsck of object $oid",e)
            Right(s"$mode recoverability check of object $oid failed due to task rejecting $afterwords.")
          case Throw(e) =>
            Left((s"$mode recoverability check of object $oid failed with fatal error: ${e.getMessage} $afterwords",Some(e)))
        }

      case AllObjectsChecked =>
        Right(s"$mode object files check is finished. $objectsChecked of $objectsTotal were processed. $afterwords")

      case FsckCompleted =>
        // Runtime is measured from the start of the data check, so it includes the object phase.
        val runtime = (System.currentTimeMillis() - logfileCheckStart) / 1000.0
        if (isIncremental) {
          Right(f"Incremental FSCK finished. Total Runtime: ${runtime}%.02fs (since $incrementalSince)")
        } else {
          Right(f"Full FSCK finished. Total Runtime: ${runtime}%.02fs")
        }

      case FsckStoppedAbnormally =>
        val runtime = (System.currentTimeMillis() - logfileCheckStart) / 1000.0
        if (isIncremental)
          Right(f"Incremental FSCK stopped abnormally after: ${runtime}%.02fs (since $incrementalSince)")
        else
          Right(f"Full FSCK stopped abnormally after: ${runtime}%.02fs")
    }
  }

  /**
   * The status field and the log call are updated under one lock, so concurrent events cannot
   * interleave them.
   */
  override def status(msg: String): Unit = this.synchronized {
    statusMsg_ = Some(msg)
    super.status(msg)
  }

  override def errorstatus(msg: String, e: Throwable): Unit = this.synchronized {
    statusMsg_ = Some(msg)
    super.error(msg, e)
  }

  override def errorstatus(msg: String): Unit = this.synchronized {
    statusMsg_ = Some(msg)
    super.error(msg)
  }

  private def formatMessage(startOffset: Long, logfileBytesChecked: Long,
                            logfileBytesTotal: Long, logfileCheckStart: Long): String = {
    // This rounds the percentage to two decimals. For example, 1234 of 10000 bytes gives
    // round(1234.0) / 100.0 = 12.34. With a zero total and nothing checked, 0.0/0 is NaN, which
    // math.round turns into 0.
    val progress = math.round(1.0 * logfileBytesChecked / logfileBytesTotal * 10000)/100.0
    s"Data file $startOffset $mode check progress: " +
      s"Data files: $logfileCounter/$totalLogfiles " +
      s"Bytes: $logfileBytesChecked/$logfileBytesTotal " +
      s"Throughput: ${throughput(logfileBytesChecked,System.currentTimeMillis()-logfileCheckStart)} $afterwords" +
      s"$progress% done"
  }

  private[this] def throughput(bytes: Long, duration: Long) = {
    // Below one second the whole-second divisor would be zero
    if (duration < 1000)
      "- MiB/s"
    else {
      // duration / 1000 is Long integer division, so the divisor counts whole seconds only. For
      // example, 2500 ms divides by 2, not 2.5. The guard above keeps it from being zero.
      val bytesPerSec = bytes.toDouble / (duration / 1000)
      if (bytesPerSec < 1024 * 1024) "- MiB/s"
      else readableBytes(bytesPerSec) + "/s"
    }
  }

  private[this] def readableBytes(bytes: Double) = {
    // Zero or negative sizes print as "- MiB".
    if (bytes <= 0) "- MiB"
    else if (bytes < 1024 * 1024) "%.02f KiB".format(bytes / 1024)
    else "%.02f MiB".format(bytes / 1024 / 1024)
  }

  /**
   * The value is widened to Double so both overloads share one formatting path.
   */
  private[this] def readableBytes(bytes: Long): String = readableBytes(bytes.asInstanceOf[Double])
}
