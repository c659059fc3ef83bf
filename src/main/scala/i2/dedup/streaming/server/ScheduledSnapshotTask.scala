/*
 * Runnable that checks whether the S3 bridge is working, flushes the repository only when dirty,
 * then starts a non-forced S3 snapshot and logs its outcome asynchronously.
 */
package i2.dedup.streaming.server

import i2.dedup.streaming.bridge.ScalaBridge
import i2.dedup.streaming.repository.FsRepository
import i2.dedup.util.Logging

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success}

class ScheduledSnapshotTask(repo2: FsRepository) extends Runnable with Logging {
  override def run(): Unit = {
    // Returns at once while S3 control is not working, so neither the flush nor the snapshot
    // happens.
    if (!ScalaBridge.S3.Control.isWorking) {
      return
    }

    logger.info("Running scheduled snapshot")
    if (repo2.isDirty) {
      logger.info("Flushing repository")
      repo2.flush()
    } else {
      logger.info("Not flushing repository since it's not dirty")
    }

    logger.info("Triggering S3 Snapshot")
    // run returns before the snapshot future completes; the result is only logged.
    ScalaBridge.S3.Control.snapshotStart(force = false).onComplete {
      case Success(res) =>
        logger.info(s"Initiated scheduled snapshot: '${res.name}'")

      case Failure(e) =>
        logger.error(s"Failed to init scheduled snapshot", e)
    }
  }
}
