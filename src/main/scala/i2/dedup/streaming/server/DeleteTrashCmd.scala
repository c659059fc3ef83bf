package i2.dedup.streaming.server

import java.nio.file.Files
import java.util.Date

import com.twitter.util.Future
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.util.AsyncIO

import scala.collection.JavaConverters._

/**
 * Deletes trash logfiles older than a date and counts them: those GC or repair retired into
 * paths.trash (FsBackingStore.delete) before it, by their modification time.
 */
class DeleteTrashCmd(paths: ServerPaths) {
  def apply(olderThan: Date): Future[Long] = AsyncIO.write { () =>
    if (!Files.isDirectory(paths.trash)) 0L
    else {
      val s = Files.list(paths.trash)
      try s.iterator.asScala.count(p => Files.getLastModifiedTime(p).toMillis < olderThan.getTime && Files.deleteIfExists(p)).toLong
      finally s.close()
    }
  }
}
