package i2.dedup.streaming.server.controller

import java.nio.channels.FileChannel
import java.nio.file.{Files, StandardOpenOption}

import com.twitter.util.Future
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.repository.{MetadataRepository, Repository}
import i2.dedup.streaming.thrift.{RepositorySnapshot, RepositorySnapshotRequest}
import i2.dedup.streaming.util.AsyncIO

import scala.collection.JavaConverters._

/**
 * Brings the repository to a consistent point on disk: finishes the logfile being written and
 * syncs the object files. The snapshot names the end of the data (maxOffset).
 */
object MakePhysicalSnapshotBlockingController {
  def apply(paths: ServerPaths, repo2: Repository, mdRepo: MetadataRepository,
            req: RepositorySnapshotRequest): Future[RepositorySnapshot] = AsyncIO.write { () =>
    repo2.flush()
    val s = Files.list(paths.objectDir)
    try s.iterator.asScala.filter(Files.isRegularFile(_)).foreach { f =>
      val ch = FileChannel.open(f, StandardOpenOption.READ)
      try ch.force(true) finally ch.close()
    } finally s.close()
    RepositorySnapshot(1, repo2.fullSnapshot.range.until, System.currentTimeMillis,
      if (req.listObjects) Some(mdRepo.listObjectIds()) else None)
  }
}
