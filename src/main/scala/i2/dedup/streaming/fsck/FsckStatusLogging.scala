/*
 * Sends fsck progress and error messages to a single SLF4J logger named FsckProgressMeter; status
 * maps to info and errorstatus to error, and implementers supply lastStatus.
 */
package i2.dedup.streaming.fsck

import org.slf4j.LoggerFactory

trait FsckStatusLogging {
  def status(msg: String): Unit = info(msg)
  def errorstatus(msg: String): Unit = error(msg)
  def errorstatus(msg: String, e: Throwable): Unit = error(msg, e)

  def lastStatus: Option[String]

  // plumbing
  val loggerName = "FsckProgressMeter"
  /**
   * Lazy, so the logger is looked up on first use, after loggerName is set.
   */
  private[this] lazy val logger = LoggerFactory.getLogger(loggerName)
  def info(msg: String): Unit = logger.info(msg)
  def info(msg: String, e: Throwable): Unit = logger.info(msg, e)
  def error(msg: String): Unit = logger.error(msg)
  def debug(msg: String, e: Throwable): Unit = logger.debug(msg, e)
  def error(msg: String, t: Throwable) = logger.error(msg, t)
  def trace(msg: String, e: Throwable) = if(logger.isTraceEnabled) {logger.trace(msg, e)}
}
