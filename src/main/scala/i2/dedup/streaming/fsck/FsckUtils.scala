/*
 * Turns a request's optional data-check setting into one of three logfile check states, through an
 * implicit extension method on FsckRequest.
 */
package i2.dedup.streaming.fsck

import i2.dedup.streaming.thrift.{FsckDataCheck, FsckRequest}

object FsckUtils {
  // Provides utility method to extract `LogfilesCheckState` from the request.
  implicit class RichFsckRequest(req: FsckRequest) {
    def logfileCheckState: LogfilesCheckState = {
      req.dataCheckState match {
        case Some(FsckDataCheck.Off) => NoLogfilesCheck
        case Some(FsckDataCheck.Only) => OnlyLogfilesCheck
        // A missing setting, or any value other than Off or Only, falls back to checking all
        // logfiles.
        case _ => AllLogfilesCheck
      }
    }
  }
}
/**
 * Sealed, so the compiler can check matches over these three states for exhaustiveness.
 */
sealed trait LogfilesCheckState
case object NoLogfilesCheck extends LogfilesCheckState
case object AllLogfilesCheck extends LogfilesCheckState
case object OnlyLogfilesCheck extends LogfilesCheckState
