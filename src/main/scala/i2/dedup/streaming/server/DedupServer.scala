package i2.dedup.streaming.server

import com.twitter.util.Future
import i2.dedup.streaming.fsck.FsckProgressLogger
import i2.dedup.streaming.thrift.FsckSummary

/** What controllers and sessions use of the server: a log sink, the FSCK logger and the object list. */
trait DedupServer {
  def debugMsg(msg: Any): Unit
  def errorMsg(msg: Any): Unit
  def infoMsg(msg: Any): Unit
  def fsckLogger(): FsckProgressLogger[FsckSummary]
  def listObjectIds(): Future[Iterable[String]]
}
