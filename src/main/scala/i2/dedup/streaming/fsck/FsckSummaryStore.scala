/*
 * Pairs a store closure with an eventer that runs the logger on each event and saves the result
 * for the store to return.
 */
package i2.dedup.streaming.fsck

import i2.dedup.streaming.thrift._

object FsckSummaryStore {
  type Store = () => FsckSummary

  def apply(logger: FsckProgressLogger[FsckSummary], zero: FsckSummary) = {
    var summary = zero

    val store = () => summary
    val eventer: Fsck.Eventer[FsckSummary] = {
      case (s, e) =>
        val s2 = logger(s, e)

        // Only the saved copy carries the logger's status fields; s2 is returned unchanged.
        summary = s2.copy(
          lastStatus = logger.lastStatus,
          lastFullRunSuccess = logger.lastFullRunSuccess.map(_.getTime)) // state update
        s2
    }
    (store, eventer)
  }
}
