/*
 * Records the state of one GC run in volatile fields that the GC updates phase by phase, from
 * onStart through marking and sweeping to onFinish or onAbort, and that get copies into a
 * GCStatResult; error and onObjectMarked increment under the instance lock.
 */
package i2.dedup.streaming

import i2.dedup.repo2.BackingStoreSnapshot
import i2.dedup.streaming.thrift.GCStatResult
import i2.dedup.util.Logging

/** Logs the progress of one GC run and reports it as a GCStatResult. */
class GcProgressMeter extends Logging {
  @volatile private[this] var running, aborted = false
  @volatile private[this] var statusMsg = ""
  @volatile private[this] var startTime, endTime = 0L
  /**
   * Counts start at 0 and onStart does not reset them, so a second run on the same meter adds to
   * the earlier totals.
   */
  @volatile private[this] var objectsTotal, objectsMarked, logfilesTotal, logfilesDone, errors = 0

  def onStart(msg: String): Unit = {
    running = true
    startTime = System.currentTimeMillis
    status("GC started " + msg)
  }

  def info(msg: String): Unit = logger.info(msg)

  def status(msg: String): Unit = {
    statusMsg = msg
    logger.info(msg)
  }

  /**
   * Passes a null cause yet still counts the error and sets the status.
   */
  def error(msg: String): Unit = error(msg, null)

  def error(msg: String, e: Throwable): Unit = synchronized {
    errors += 1
    statusMsg = msg
    logger.error(msg, e)
  }

  def onObjectMarkingStart(n: Int): Unit = {
    objectsTotal = n
    status(s"Marking $n objects")
  }

  def onObjectMarked(): Unit = synchronized { objectsMarked += 1 }

  def onSweepPhaseStart(logfiles: Seq[BackingStoreSnapshot]): Unit = {
    logfilesTotal = logfiles.size
    status(s"Sweeping ${logfiles.size} data files")
  }

  def onCollectionStart(logfile: BackingStoreSnapshot): Unit =
    status(s"Collecting data file ${logfile.startOffset}")

  def onProgress(logfile: BackingStoreSnapshot): Unit = logfilesDone += 1

  def onFinish(): Unit = end(abort = false)

  def onAbort(): Unit = end(abort = true)

  private[this] def end(abort: Boolean): Unit = {
    running = false
    aborted = abort
    endTime = System.currentTimeMillis
  }

  /**
   * Reads each field separately, so a result taken mid-run may mix values from different moments.
   */
  def get: GCStatResult = GCStatResult(running, aborted, statusMsg, startTime, endTime,
    objectsTotal, objectsMarked, logfilesTotal, logfilesDone, errors)
}
