package i2.dedup.streaming.server.controller

import com.twitter.util.Future
import i2.dedup.repo2.Encryption
import i2.dedup.streaming.repository.Repository
import i2.dedup.streaming.thrift.DdlInfo
import i2.dedup.streaming.util.AsyncIO

/** Password hash and state of every logfile (DDL), keyed by its file name. */
object DdlInfoController {
  def apply(repo2: Repository): Future[Map[String, DdlInfo]] = AsyncIO.read { () =>
    repo2.fullSnapshot.segments.flatMap(_.path).map { p =>
      p.getFileName.toString -> DdlInfo(Encryption.getPasswordHashFromDDL(p), Encryption.isDdlHeaderWritten(p),
        Encryption.compareWithActiveHash(p))
    }.toMap
  }
}
