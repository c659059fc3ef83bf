/*
 * Writes replication outcome lines to a logger. report logs a summary line and a full key-value
 * line for one object. reportError logs the same two lines prefixed with failure text, plus a line
 * with a readable error description. The trait leaves the logger abstract; the companion object
 * binds it lazily to a named logger.
 */
package i2.dedup.streaming.replication

import java.nio.channels.UnresolvedAddressException

import i2.dedup.streaming.thrift.ObjectNotFound
import org.slf4j.{Logger, LoggerFactory}

trait MetricsReporter {

  protected def logger: Logger

  def report(sessionId:String, oid: String, s: Metrics.LiveStats): Unit = {
    // Object size is skipped plus new raw plus duplicate raw bytes; received bytes in the line
    // below are metadata plus raw.
    val objectSize = s.skippedBytes + s.newRawBytes + s.dupRawBytes
    // Clamped at zero so a clock earlier than the start time never logs a negative runtime.
    val runtime = (System.currentTimeMillis() - s.start) max 0
    logger.info(s"ReplicationStats: oid=$oid,sessionId=$sessionId,runtime=$runtime,objectSize=$objectSize,txBytes=${s.txBytes}," +
      s"rxBytes=${s.rxMdBytes+s.rxRawBytes},newBytes=${s.newRawBytes},newDataChunks=${s.newRawChunks}," +
      s"newMetadataChunks=${s.newMdChunks}")

    logger.info(s"ReplicationReport: oid=$oid,sessionId=$sessionId,runtime=$runtime,${s.toKeyValueString}")
  }

  def reportError(sessionId:String, oid: String, s: Metrics.LiveStats, targetHost: String, err:Throwable): Unit = {
    val errorDescription = err match {
      case ObjectNotFound(objectName) =>
        s"Object $objectName doesn't exists"
      case x: UnresolvedAddressException =>
        // Drops the text from the last colon, e.g. a target of "h:80" is logged as "h".
        s"Unresolved address ${targetHost.substring(0, targetHost.lastIndexOf(":"))}"
      case e =>
        // Other errors log their text with stack frames joined by " at ", then the cause's message
        // if there is one.
        val errLine = e + " " + e.getStackTrace.mkString(" at ")
        val cause = if(e.getCause != null) " Caused by: " + e.getCause.getMessage else " "
        errLine + cause
    }

    // same computation as in report
    val objectSize = s.skippedBytes + s.newRawBytes + s.dupRawBytes
    val runtime = (System.currentTimeMillis() - s.start) max 0
    logger.info(s"Failed to replicate: ReplicationStats: oid=$oid,sessionId=$sessionId,runtime=$runtime,objectSize=$objectSize,txBytes=${s.txBytes}," +
      s"rxBytes=${s.rxMdBytes+s.rxRawBytes},newBytes=${s.newRawBytes},newDataChunks=${s.newRawChunks}," +
      s"newMetadataChunks=${s.newMdChunks}")

    logger.info(s"Failed to replicate: ReplicationReport: oid=$oid,sessionId=$sessionId,runtime=$runtime,${s.toKeyValueString}")

    logger.info(s"Failed to replicate: (session=$sessionId,oid=$oid,upstream=$targetHost): " + errorDescription)
  }

  def reportInfo(message: String): Unit = {
    logger.info(message)
  }
}

object MetricsReporter extends MetricsReporter {
  protected lazy val logger: Logger = LoggerFactory.getLogger("ReplicationMetricsReporter")
}
