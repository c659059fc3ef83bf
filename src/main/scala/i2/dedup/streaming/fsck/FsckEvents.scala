/*
 * Immutable event values reporting the progress of a consistency check over data files and
 * objects, plus how the run ended.
 */
package i2.dedup.streaming.fsck

import com.twitter.util.Try
import i2.dedup.repo2.BackingStoreSnapshot
import i2.dedup.streaming.repository.RepairReport
import i2.dedup.streaming.thrift.{DataCheckSummary, SimulateRecoverResult, FsckRequest}

object FsckEvents {
  /**
   * Sealed, so every subtype is declared here and the compiler can warn about pattern matches that
   * miss a case.
   */
  sealed trait Event
  case class DataFilesCheckStarting(logfiles: Int, bytes: Long, request: FsckRequest) extends Event
  case class DataFileChecked(segment: BackingStoreSnapshot, result: DataCheckSummary) extends Event
  case class DataFileRepaired(segment: BackingStoreSnapshot, report: RepairReport) extends Event
  case class AllDataFilesChecked(request: FsckRequest) extends Event
  case class ObjectChecksStarting(objects: Int) extends Event
  /**
   * A failed per-object check arrives as a Throw in result, not as a separate event.
   */
  case class ObjectChecked(oid: String, result: Try[SimulateRecoverResult]) extends Event
  case object AllObjectsChecked extends Event

  case object FsckCompleted extends Event
  case object FsckStoppedAbnormally extends Event
}
