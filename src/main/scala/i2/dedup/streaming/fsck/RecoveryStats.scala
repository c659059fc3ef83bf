/*
 * Accumulates per-chunk outcomes of a simulated recovery and turns them into a
 * SimulateRecoverResult. Callers report each chunk through okChunk or errorChunk, then call
 * result; runtime is measured from construction. Consecutive error chunks merge into one failed
 * region, and every failing page id is collected.
 */
package i2.dedup.streaming.fsck

import i2.dedup.repo2.PageId
import i2.dedup.streaming.thrift._

// not threadsafe
private[fsck] final class RecoveryStats() {
  private[this] var okChunks = 0l
  private[this] var errorChunks = 0l

  private[this] var okBytes = 0l
  private[this] var errorBytes = 0l

  private[this] val startTime = System.currentTimeMillis()

  private[this] var failedRegions = List.empty[ObjectRegion]

  private[this] var corruptedPageIds = Set.empty[PageId]

  /**
   * Counts error chunks since the last ok chunk; it decides whether errorChunk extends the head
   * region.
   */
  private[this] var contErrors: Int = 0

  final def result(interrupted: Boolean,
                   checkResult: FsckObjectCheckResultEnum, validateRes: FsckObjectMetaDataCheckResultEnum) = {
    SimulateRecoverResult(
      bytesRecovered = okBytes,
      chunksRecovered = okChunks,
      aborted = interrupted,
      overallStatus = overallStatus(interrupted),
      checkResult = Some(checkResult),
      validateMetaRes = Some(validateRes),

      bytesNotRecovered = i32(errorBytes),
      chunksNotRecovered = i32(errorChunks),
      bytesNotRecovered64 = errorBytes,
      chunksNotRecovered64 = errorChunks,
      serverRuntime = System.currentTimeMillis() - startTime,
      failedRegions = failedRegions.reverse.toSeq,
      corruptedPageIds = corruptedPageIds.toList
    )
  }

  final def okChunk(length: Long): Unit = {
    okChunks += 1l
    okBytes += length

    contErrors = 0
  }

  final def errorChunk(offset: Long, length: Long, pid: PageId): Unit = {
    errorChunks += 1l
    errorBytes += length

    contErrors += 1

    // Example: errors of length 10 at offset 0, then length 5, with no ok chunk between, leave one
    // region at offset 0 with length 15; the second chunk's offset is not checked.
    if (contErrors >= 2) {
      // expand the previous error region if we have continuous errors
      val h = failedRegions.head
      val len = h.length + length

      // copy all props except of the lengths
      val h2 = h.copy(h.offset, i32(len), len)
      failedRegions = h2 :: failedRegions.tail
    } else {
      val or = ObjectRegion(offset, i32(length), length)
      failedRegions ::= or
    }

    corruptedPageIds = corruptedPageIds + pid
  }

  /**
   * Clamps to Int.MaxValue for the 32-bit fields; the 64-bit fields keep the full values.
   */
  private[this] def i32(l: Long) = Some(l.min(Int.MaxValue).toInt)

  private[this] def overallStatus(interrupted: Boolean) =
    if (interrupted)
      Some(SimulateRecoverResultStatus.StoppedByUser)
    else if (errorBytes == 0 && errorChunks == 0)
      Some(SimulateRecoverResultStatus.Ok)
    else
      Some(SimulateRecoverResultStatus.DataProblem)
}
