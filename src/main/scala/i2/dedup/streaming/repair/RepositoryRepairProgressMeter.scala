/*
 * Tracks the progress of one repository repair run and forwards log messages to an SLF4J logger.
 * `onStart` sets the two totals and zeroes both progress counters. The `on…` hooks then increment
 * those counters, and `get` copies all four values into a `RepositoryRepairResult`.
 */
package i2.dedup.streaming.repair

import i2.dedup.streaming.thrift.RepositoryRepairResult
import org.slf4j.LoggerFactory

class RepositoryRepairProgressMeter() {

  private val logger = LoggerFactory.getLogger("RepositoryRepairProgressMeter")

  /**
   * Total given to `onStart`; the instance never changes it afterwards, unlike
   * `logfilesProcessedCount`.
   */
  private[this] var allLogfilesCount: Int = 0

  private[this] var logfilesProcessedCount: Int = 0

  private[this] var allMissingChunksCount: Int = 0

  private[this] var foundChunksCount: Int = 0

  /**
   * Resets both progress counters, so one meter can be reused across runs. Counts recorded before
   * this call are discarded.
   */
  def onStart(logfilesCount: Int, missingChunksCount: Int) = {
    this.allLogfilesCount = logfilesCount
    this.logfilesProcessedCount = 0
    this.allMissingChunksCount = missingChunksCount
    this.foundChunksCount = 0
  }

  def onLogfileProcessed() = this.logfilesProcessedCount += 1

  def onChunksFound(chunksCount: Int) = this.foundChunksCount += chunksCount

  def onChunkFound() = this.foundChunksCount += 1

  def trace(message: String) = logger.trace(message)

  def debug(message: String) = logger.debug(message)

  def info(message: String) = logger.info(message)

  def error(message: String) = logger.error(message)

  def warn(message: String) = logger.warn(message)

  def error(message: String, e: Throwable) = logger.error(message, e)

  def debug(message: String, e: Throwable) = logger.debug(message, e)

  /**
   * Builds a fresh result from the current values, so it can be called mid-run to report partial
   * progress.
   */
  def get() = RepositoryRepairResult(allLogfilesCount, logfilesProcessedCount, allMissingChunksCount, foundChunksCount)

}
