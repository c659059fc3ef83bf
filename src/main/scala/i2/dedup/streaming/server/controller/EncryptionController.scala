/*
 * Builds two thrift views of encryption from the repository-wide Encryption settings and the
 * per-logfile DdlInfo map that the server returns. Both wait on getDdlInfo and then count its
 * entries.
 */
package i2.dedup.streaming.server.controller

import com.twitter.util.Future
import i2.dedup.repo2.Encryption
import i2.dedup.streaming.server.{BinaryProtocolDedupServer, DedupServerInstance}
import i2.dedup.streaming.thrift.{EncryptionProcessState, EncryptionSummary}

/** Encryption state of the repository (repo2.Encryption) and of its logfiles (getDdlInfo). */
object EncryptionController {
  def Summary(server: BinaryProtocolDedupServer): Future[EncryptionSummary] = server.getDdlInfo().map { ddls =>
    // Only finished logfiles are classified. The rest count as unfinished, so active, old, plain
    // and unfinished add up to ddls.size.
    val infos = ddls.values.filter(_.isDdlFinished)
    EncryptionSummary(Encryption.getCryptAlgo, Encryption.encryptionState.toString, Encryption.sEncodingStatus,
      Encryption.bPasswordChange,
      ddlsActive = infos.count(i => i.isHashActive && i.encryptionHash.nonEmpty),
      ddlsOld = infos.count(i => !i.isHashActive && i.encryptionHash.nonEmpty),
      ddlsPlain = infos.count(_.encryptionHash.isEmpty),
      ddlsUnfinished = ddls.size - infos.size)
  }

  def ProcessState(server: BinaryProtocolDedupServer): Future[EncryptionProcessState] =
    server.getDdlInfo().map { ddls =>
      // The second field counts finished logfiles whose hash is not the active one.
      EncryptionProcessState(server.gcProcessState().running,
        ddls.values.count(i => i.isDdlFinished && !i.isHashActive), DedupServerInstance.emergencyState)
    }
}
