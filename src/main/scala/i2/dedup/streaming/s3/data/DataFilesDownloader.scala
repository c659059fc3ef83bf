/*
 * Downloads a queue of S3 data files one at a time into a tmp directory under the backing store,
 * then moves them into the repository as new log files and shuts the server down. The actor sends
 * itself Digest to start each download. A Future waits on the TransferManager download, then sends
 * Digest on success, schedules Retry after Amazon errors, or sends Digest for other errors. On an
 * empty queue it renames the tmp files into the repository under the backing-store lock and stops.
 * postStop then runs ShutdownSi3, which waits for IsSafeToShutdown before exiting the JVM.
 */
package i2.dedup.streaming.s3.data

import akka.actor._
import com.amazonaws.{AmazonClientException, AmazonServiceException}
import com.amazonaws.services.s3.transfer._
import i2.dedup.repo2.fs.LogfileDirectory
import i2.dedup.streaming.bridge.ScalaBridge
import i2.dedup.streaming.s3._
import i2.dedup.streaming.server.DedupServerInstance
import i2.dedup.streaming.util.Commons
import i2.dedup.streaming.{MessageLevel, ServerPaths}
import i2.dedup.util.Logging
import i2.dedup.util.RichScala._

import java.io.File
import java.nio.file.Files
import java.util.stream.Collectors
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.DurationInt
import scala.util.Try

class DataFilesDownloader(s3: S3Container,
                          tm: TransferManager,
                          s3Files: Seq[S3DataFile],
                          paths: ServerPaths) extends S3Actor {

  import DataFilesDownloader._
  import context._

  case class CurrentDownload(df: S3DataFile, download: Download, local: File)

  private var downloadQueue: Seq[S3DataFile] = s3Files

  /**
   * Null until the first Digest starts a download, which is why AppendDownloads tests for null.
   */
  private var currentDownload: CurrentDownload = _

  // monitoring
  private var total = s3Files.size
  /**
   * Incremented on every Digest before the download starts, so it is the 1-based position of the
   * current file.
   */
  private var done = 0

  override def preStart() = {
    DedupServerInstance.setS3DownloadState()
    log.info("Download data files actor is up!")
    log.info("Download queue contains {} data files", total)

    self ! Digest
  }

  override def postStop() = {
    log.info("Download data files actor is down!")
    DedupServerInstance.si3StatusFile.foreach {
      _.setShutdownMessage(MessageLevel.Info, "Si3 need to be restarted after downloading data files from S3")
    }

    new DataFilesDownloader.ShutdownSi3(system.scheduler)(system.dispatcher).run()
  }

  def receive = {
    case DataFilesKeeper.S3DataFilesStatusRequest =>
      val todo = downloadQueue.size + 1
      sender() ! DataFilesKeeper.S3DownloadStatus(
        dataFile = currentDownload.df.name,
        percentage = Commons.progressToPercentage(currentDownload.download.getProgress),
        done = total - todo,
        todo = todo)

    case DataFilesDownloader.AppendDownloads(s3Files) =>
      // Drops files that equal the current download or are already queued, so total only grows by
      // new entries.
      val unique = s3Files.filter(x => (currentDownload == null || currentDownload.df != x) && !downloadQueue.contains(x))
      val size = unique.size
      log.info(s"Appended $size more downloads to the queue")
      total += size
      downloadQueue ++= unique

    case Retry =>
      log.info("Retrying to download {} ({}/{}) into local repo", currentDownload.df.name, done + 1, total)
      // Only the Download handle is replaced; the key, local file and done count stay, so the
      // progress position is unchanged.
      currentDownload = currentDownload.copy(download = tm.download(s3.bucket, currentDownload.df.key(s3.dataPrefix), currentDownload.local))
      downloadDataFile(currentDownload)

    case Digest if downloadQueue.isEmpty =>
      done += 1
      log.info("Completed downloading pending data files")

      log.info("Closing current ddl to start appending new ddl from s3")
      val tmp = paths.backingStore.resolve("tmp")
      // Holding the backing store's lock while it is closed keeps other users out while ofile ids
      // advance and files move in.
      ScalaBridge.S3.backingStore.synchronized {
        ScalaBridge.S3.backingStore.close()
        if (Files.exists(tmp)) {
          val listing = Files.list(paths.backingStore.resolve("tmp"))
          try listing
            .sorted()
            .collect(Collectors.toList[java.nio.file.Path])
            .forEach(p => {
            // Each tmp file takes the next ofile id in sorted path order; with currentOfileId 7
            // and files a, b, they become ids 8 and 9.
            ScalaBridge.S3.backingStore.currentOfileId += 1
            val newPath = LogfileDirectory.logfilePath(paths.backingStore, ScalaBridge.S3.backingStore.currentOfileId)
            log.info(s"Appending ddl from s3 ${p.getFileName} into repository as ${newPath.getFileName}")
            Files.move(p, newPath)
          }) finally listing.close()
          // Files.delete needs an empty directory, which holds once every listed entry has been
          // moved.
          Files.delete(tmp)
        }
      }
      log.info(s"Appended all pending datafiles")
      stop(self)

    case Digest =>
      done += 1

      val s3f = downloadQueue.head
      downloadQueue = downloadQueue.tail

      // Every download lands in the same tmp directory that the empty-queue Digest later drains.
      val localFile = paths.backingStore.resolve("tmp").resolve(s3f.name).toFile

      currentDownload = CurrentDownload(
        df = s3f,
        download = tm.download(s3.bucket, s3f.key(s3.dataPrefix), localFile),
        local = localFile)

      log.info("Downloading {} ({}/{}) into local repo tmp data dir ({} bytes)",
        s3f.name, done, total, localFile.length())

      downloadDataFile(currentDownload)

    case DataFilesKeeper.StopDownload =>
      log.info("Stopping downloading by request")
      // Aborting skips the file move; postStop still runs and schedules the shutdown.
      currentDownload.download.abort()
      parent ! DataFilesDownloader.FinishedDownload
      stop(self)

    case x => handleUnknown(x, sender(), s"downloading ${currentDownload.df.name}")
  }

  private def downloadDataFile(entry: CurrentDownload): Unit = {
    import entry._

    Future {
      val start = System.currentTimeMillis()
      // Blocks a thread from the actor's dispatcher, which props sets to blocking-io-dispatcher.
      currentDownload.download.waitForCompletion()
      log.info("Successfully downloaded s3 data file {} into local repo tmp data dir. Took {}",
        df.name, HumanDuration(System.currentTimeMillis() - start))

      self ! Digest

    }.recover {
      case e @ (_: AmazonClientException | _: AmazonServiceException) =>
        log.error(e, "Could not download s3 data file {} due to amazon error, will try again in 30 secs", df.name)
        // Removes the partial file before retrying; a failed delete is swallowed by Try.
        if (entry.local.exists()) Try(entry.local.delete())
        system.scheduler.scheduleOnce(30.seconds, self, Retry)

      case err =>
        log.error(err, "Could not download s3 data file {} due to error", df.name)
        if (entry.local.exists()) Try(entry.local.delete())
        // Non-Amazon errors abandon this file and continue with the next queued one.
        self ! Digest
    }
  }

  private case object Digest
  private case object Retry
}

object DataFilesDownloader {

  /**
   * Re-schedules a fresh instance every 5 seconds until the flag is true, then a new thread shuts
   * the server down and calls sys.exit(9).
   */
  class ShutdownSi3(s: Scheduler)(implicit ec: ExecutionContext) extends Runnable with Logging {
    override def run(): Unit = {
      if (IsSafeToShutdown) {
        new Thread() {
          override def run(): Unit = {
            DedupServerInstance.server.foreach(_.shutdown())
            logger.info("Stopped server by download finish request. Trying to stop JVM")
            sys.exit(9)
          }
        }.start()
      } else {
        logger.info("It is not safe yet to stop Si3 after dll download. Re-trying in 5 seconds")
        s.scheduleOnce(5.seconds, new ShutdownSi3(s))
      }
    }
  }

  /**
   * Volatile so a value written by another thread is seen by the scheduler thread that checks it.
   */
  @volatile
  var IsSafeToShutdown = true

  def props(s3: S3Container,
            tm: TransferManager,
            s3Files: Seq[S3DataFile],
            paths: ServerPaths): Props =
    // The constructor arguments are passed positionally and must match the class's parameter
    // order.
    Props(classOf[DataFilesDownloader], s3, tm, s3Files, paths)
      .withDispatcher("blocking-io-dispatcher")

  case class AppendDownloads(s3Files: Seq[S3DataFile])
  case object FinishedDownload
}
