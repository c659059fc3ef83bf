package i2.dedup.streaming.server

import java.util.Date

import com.twitter.util.Future
import i2.dedup.streaming.repository.Repository

/**
 * Deletes trash logfiles older than a date and counts them. The repository keeps no trash: a
 * logfile GC or repair retires is deleted at once (FsBackingStore.delete), so there is never
 * anything to delete here.
 */
class DeleteTrashCmd(repo: Repository) {
  def apply(olderThan: Date): Future[Long] = Future.value(0L)
}
