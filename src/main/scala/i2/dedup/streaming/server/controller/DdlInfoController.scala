package i2.dedup.streaming.server.controller

import com.twitter.util.Future
import i2.dedup.repo2.Encryption
import i2.dedup.streaming.repository.Repository
import i2.dedup.streaming.thrift.DdlInfo
import i2.dedup.streaming.util.AsyncIO

/**
 * Password hash and state of every logfile (DDL), keyed by its file name. An unfinished logfile has
 * no hash in its header yet; it gets the active one when finished (FsBackingStore.finish), so that
 * one is reported.
 */
object DdlInfoController {
  def apply(repo2: Repository): Future[Map[String, DdlInfo]] = AsyncIO.read { () =>
    repo2.fullSnapshot.segments.flatMap(_.path).map { p =>
      val finished = Encryption.isDdlHeaderWritten(p)
      p.getFileName.toString -> DdlInfo(if (finished) Encryption.getPasswordHashFromDDL(p) else Encryption.hash1HexNew,
        finished, Encryption.compareWithActiveHash(p))
    }.toMap
  }
}
