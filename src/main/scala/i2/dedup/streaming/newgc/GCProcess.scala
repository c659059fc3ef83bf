/*
 * Runs garbage collection over a deduplicating repository in two phases that are handed to
 * repo.performGC. The mark phase walks persistent trees and concurrent uploads into Bloom filters
 * and collects dirty pages. The sweep phase runs on its own thread: it optimizes metadata, then
 * decides for each logfile whether to rewrite it. apply clears the metadata index, creates the
 * interruptor both phases share, and maps the final outcome to finish, abort or error calls on the
 * progress meter.
 */
package i2.dedup.streaming.newgc

import java.io.File

import com.twitter.util.{Future, FutureTask, Return, Throw}
import i2.dedup.repo2._
import i2.dedup.db.MainIndex
import i2.dedup.repo2.fs.{DiskSpaceTooLowException, GcDiskSpaceTooLowException}
import i2.dedup.streaming.repository.FsRepository.DirtyPagesTracker
import i2.dedup.streaming.repository.GCKaczmarekTask.{AllCleanResult, CheckResult, OptimizeResult}
import i2.dedup.streaming.repository.{GCKaczmarekTask, MetadataRepository, Repository}
import i2.dedup.streaming.{GcProgressMeter, indexing}
import i2.dedup.streaming.job.{SimpleInterruptor, SoftIntr}
import i2.dedup.streaming.thrift.GcRecreateMode
import i2.dedup.util.Logging
import i2.dedup.BloomFilter

import GCMarkingWorker.MarkResult

object GCProcess extends Logging {

  /**
   * Counter shared by every GC run in the process; it is used only to give each sweeper thread a
   * distinct name.
   */
  private lazy val gcProcessCounter = new java.util.concurrent.atomic.AtomicInteger

  case class GCParams(bfs:              Array[BloomFilter],
                      persistentTrees:  () => Future[Seq[PersistentTreeRef]],
                      concurrentUploads:() => Future[Seq[ChunkDir]],
                      // GC main input/output:
                      repo:             Repository,
                      mdRepo:           MetadataRepository,
                      mainIS:           indexing.Strategy,
                      metadataIndex:    MainIndex,
                      rewriteDecision:  CheckResult => Boolean,
                      cleanIndex:       BackingStoreSnapshot => Unit,
                      pm:               GcProgressMeter,
                      // GC tuning params:
                      markConcurrency:  Int,
                      minDiskSpace:     Long,
                      crypt:            Boolean,
                      gcRecreateMode:   GcRecreateMode,
                      filename:         Option[String]) {
    require(0 < markConcurrency)
    require(bfs.nonEmpty, "bfs must not be empty")
    // A power of two has one bit set, so n & (n - 1) is zero: 4 & 3 = 0 passes, while 6 & 5 = 4
    // fails. The nonEmpty check above rules out 0, which would also give zero here.
    require((bfs.length & (bfs.length - 1)) == 0, "sizeof(bfs) must be a power of 2")
    require(minDiskSpace >= 0, "minDiskSpace must be positive")
  }

  final case class Result(
    perLogfile:      Seq[(BackingStoreSnapshot, CheckResult, Option[AllCleanResult])],
    metadataOptStep: OptimizeResult,
    allCleaning:     Option[AllCleanResult],
    markResults:     Seq[MarkResult])

  /**
   * Returns the interruptor together with the future, so the caller can request a soft abort while
   * GC is still running.
   */
  def apply(opts:       GCParams,
            gcStartMsg: String = ""): (SoftIntr, Future[Result]) = {
    // start the whole GC process
    opts.metadataIndex.clean(_ != 0)
    // The same interruptor goes to performGC and the sweep phase, and is read again once the
    // result arrives to tell an abort from a normal finish.
    val intr = new SimpleInterruptor()
    val gcResult: Future[Result] =
      opts.repo.performGC(intr)(
        markPhase(opts, gcStartMsg),
        (markResults: Seq[MarkResult], kaczmarek: GCKaczmarekTask) => sweepPhase(opts, intr, kaczmarek, markResults))
          .respond {
            // A successful future is not enough to count as finished: if the interruptor was set,
            // the run is reported as aborted. A DiskSpaceTooLowException aborts without logging an
            // error here.
            case Return(_) if !intr() =>
              opts.pm.info("GC finished")
              opts.pm.onFinish()
            case Return(_) =>
              opts.pm.info("GC was aborted.")
              opts.pm.onAbort()
            case Throw(_:DiskSpaceTooLowException) =>
              opts.pm.onAbort()
            case Throw(e) =>
              opts.pm.error("Fatal error running Sweep Phase: " + e, e)
              opts.pm.onAbort()
          }
    (intr, gcResult)
  }

  /**
   * Curried so that apply can bind opts up front, while performGC later supplies the interruptor
   * and page-locking callback. Yields the dirty pages, the Bloom-filter predicate, the metadata
   * index and the raw mark results.
   */
  private
  def markPhase(opts: GCParams, gcStartMsg: String = "")
               (intr:    SoftIntr,
                lockPage:PageId => Boolean): Future[((scala.collection.immutable.Seq[PageId],
                                                      (Array[Byte], PageId) => Boolean,
                                                      MainIndex),
                                                      Seq[MarkResult])] = {
    import opts._

    // Splits the metadata index into read-only and writable views, both handed to the shared mark
    // state.
    val (roIndex, wIndex) = ConcurrentIndex(metadataIndex)

    val ggs = new MarkPhase.GCGlobalState(pm, intr, lockPage,
      repo, mdRepo, roIndex, wIndex, bfs, concurrency = markConcurrency)

    opts.pm.onStart(gcStartMsg)
    // The persistentTrees and concurrentUploads thunks are called here, when marking starts, not
    // when GCParams is built.
    MarkPhase(ggs, persistentTrees(), concurrentUploads()) map { results =>
      opts.pm.info("MarkPhase finished")

      val pages = dirtyPages(results)
      for ((page, index) <- pages.zipWithIndex) {
        logger.debug("Dirty page[%d]: %d".format(index, page))
      }
      ((pages, ggs.filter, metadataIndex), results)

    } respond {
      // respond only logs; a failure still reaches performGC through the returned future.
      case Throw(th)  => pm.error("Fatal error in mark phase: " + th, th)
      case Return(_)  => pm.info("Mark phase finished.")
    }
  }

  def sweepPhase(opts:        GCParams,
                 intr:        SoftIntr,
                 k:           GCKaczmarekTask,
                 markResults: Seq[MarkResult]): Future[Result] = {
    // FutureTask is both the Runnable given to the thread and the returned future. An exception
    // thrown by the blocking sweep therefore becomes a failed Result.
    val sweepTask = FutureTask {
      val (logfile, metadata, cresult) = sweepPhaseBlocking(opts, k, intr)
      Result(logfile, metadata, cresult, markResults)
    }
    new Thread(sweepTask, "GC-Sweeper-" + gcProcessCounter.incrementAndGet).start()
    sweepTask
  }

  private[this]
  def sweepPhaseBlocking(opts:     GCParams,
                         kaczmarek:GCKaczmarekTask,
                         intr:     SoftIntr): (Seq[(BackingStoreSnapshot, CheckResult, Option[AllCleanResult])], OptimizeResult, Option[AllCleanResult]) = {
    import opts._

    opts.pm.status("Optimizing Metadata")
    // Metadata is optimized before any logfile is checked or rewritten.
    val optResult = kaczmarek.optimizeMetadata(mainIS)
    opts.pm.info("Optimization Result: " + optResult)
    opts.pm.onSweepPhaseStart(kaczmarek.logfiles)

    // These counters persist across loop iterations, so every log line shows running totals.
    var totalCResult = Option.empty[AllCleanResult]
    var processedDdlNum = 0
    var regularRewrite = 0L
    var forceRewrite = 0L
    var skipRewrite = 0L
    
    val perLogfileResult =
      // The interruptor is tested before each logfile. A logfile already started runs to
      // completion, and the result lists only processed logfiles.
      for (logfile <- kaczmarek.logfiles if !intr()) yield {
        if (logfile.path.isDefined) {
          // Only logfiles with a path are checked. For example, with minDiskSpace at 10 GiB and
          // 5.7 GiB usable, the exception message reads 5 and 10, because integer division
          // truncates. The exception ends the whole sweep.
          val usableSpace: Long = new File(logfile.path.get.toString).getUsableSpace
          if (usableSpace < minDiskSpace) {
            val errorMessage: String = "Free disk space is too low to continue GC. Free space of %d GB is below configured minfree GC space of %d GB".
              format(usableSpace / 1024 / 1024 / 1024, minDiskSpace / 1024 / 1024 / 1024)
            throw new GcDiskSpaceTooLowException(errorMessage)
          }
        }

        opts.pm.onCollectionStart(logfile)
        // re-encrypt if the DDL does not match the active password hash
        var gcCurrentDDL = true
        // If the logfile matches neither the active hash nor any accepted hash, it is neither
        // re-encrypted nor rewritten, and it counts as skipped.
        var needEncrypt = !Encryption.compareWithActiveHash(logfile.path.getOrElse(null))
        if (needEncrypt && !Encryption.compareWithHashs(logfile.path.getOrElse(null))) {
          //Read hashData from DDL are different with old and current password
          opts.pm.error(s"Re-Encrypt: DDL ${logfile.path} encrypted with different password then Old password. Skip re-encryption and current DDL GC process.")
          needEncrypt = false
          gcCurrentDDL = false
        }

        val checkResult = kaczmarek.checkLogfile(logfile)
        opts.pm.info(s"Data file ${logfile.startOffset}: gcCurrentDDL=$gcCurrentDDL, checkResult=$checkResult, needEncrypt=$needEncrypt, gcRecreateMode=$gcRecreateMode, filename=${filename.getOrElse("None")}")
        var cleanDdlMessage = ""
        // The first matching case wins, so order matters. In None mode the filename count is tried
        // first, then encryption, and only then rewriteDecision.
        val bCleanDdl = gcCurrentDDL match {
          case false =>
            skipRewrite += 1
            false
          case true => gcRecreateMode match {
            // Here filename is read as a count N, and logfiles are force-rewritten while fewer
            // than N have been rewritten. With filename "3", rewrites are forced until
            // processedDdlNum reaches 3. With no filename, the default of processedDdlNum - 1
            // never exceeds processedDdlNum, so the guard fails. A non-numeric filename makes
            // toLong throw.
            case GcRecreateMode.None if (filename.getOrElse((processedDdlNum - 1).toString).toLong > 0 && processedDdlNum < filename.getOrElse((processedDdlNum - 1).toString).toLong) =>
              cleanDdlMessage = "Force rewrite decision - Re-create last " + filename.getOrElse("None") + " (" + (processedDdlNum + 1) + "/" + filename.getOrElse("None") + ")"
              forceRewrite += 1
              true
            case GcRecreateMode.None if crypt && needEncrypt =>
              cleanDdlMessage = "Force rewrite decision - Re-create all DDL's with different encryption"
              forceRewrite += 1
              true
            // rewriteDecision is evaluated only when both earlier None guards fail.
            case GcRecreateMode.None if opts.rewriteDecision(checkResult) =>
              cleanDdlMessage = "Regular rewrite decision"
              regularRewrite += 1
              true
            case GcRecreateMode.All =>
              cleanDdlMessage = "Force rewrite decision - Re-create all DDL's"
              forceRewrite += 1
              true
            // Here filename is a start offset; only the logfile with exactly that offset is
            // rewritten. A missing filename defaults to -1.
            case GcRecreateMode.File if (filename.getOrElse("-1").toLong == logfile.startOffset) =>
              cleanDdlMessage = "Force rewrite decision - Re-create only " + logfile.startOffset + " DDL"
              forceRewrite += 1
              true
            // Rewrites logfiles whose start offset is below filename. A missing filename defaults
            // to the logfile's own offset, which is never greater, so the logfile is skipped.
            case GcRecreateMode.Older if (filename.getOrElse(logfile.startOffset.toString).toLong > logfile.startOffset) =>
              cleanDdlMessage = "Force rewrite decision - Re-create older DDL's then " + filename.getOrElse("None")
              forceRewrite += 1
              true
            // Uses the same count rule as the None case but without the N > 0 check.
            case GcRecreateMode.Last if (processedDdlNum < filename.getOrElse((processedDdlNum - 1).toString).toLong) =>
              cleanDdlMessage = "Force rewrite decision - Re-create last " + filename.getOrElse("None") + " (" + (processedDdlNum + 1) + "/" + filename.getOrElse("None") + ")"
              forceRewrite += 1
              true
            // Catches every mode whose guard failed, counting the logfile as skipped.
            case _ =>
              skipRewrite += 1
              false
          }
        }

        val cleanResult = bCleanDdl match {
          case true =>
            opts.pm.info(s"Data file ${logfile.startOffset}: ${cleanDdlMessage} (Regular rewrite: ${regularRewrite}, Force rewrite: ${forceRewrite}, Skip rewrite: ${skipRewrite})")
            // clean the index before rewriting the logfile
            opts.cleanIndex(logfile)
            // needEncrypt is passed exactly as computed, whichever rule chose the rewrite and
            // whatever the crypt flag.
            val cresult = kaczmarek.cleanLogfile(logfile, mainIS, needEncrypt)
            opts.pm.info("Clean Result: log[" + logfile.startOffset + "]: metadata=" + cresult.metadata)
            opts.pm.info("Clean Result: log[" + logfile.startOffset + "]: rawdata=" + cresult.rawdata)
            // The first clean result seeds the total through orElse, and later ones are merged
            // into it.
            totalCResult = totalCResult.map(_.merge(cresult)) orElse Option(cresult)
            // Counts only rewritten logfiles; the None and Last count rules compare against it.
            processedDdlNum += 1
            Option(cresult)
          case false =>
            opts.pm.info(s"Data file ${logfile.startOffset}: Rewrite skipped (Regular rewrite: ${regularRewrite}, Force rewrite: ${forceRewrite}, Skip rewrite: ${skipRewrite})")
            opts.pm.info("Clean Result: log[" + logfile.startOffset + "]: skipped")
            Option.empty
        }
        // Progress is reported for rewritten and skipped logfiles alike.
        opts.pm.onProgress(logfile)
        (logfile, checkResult, cleanResult)
      }

    // The overall result is logged only when at least one logfile was rewritten.
    totalCResult.foreach( (cresult) => {
      opts.pm.info("Overall Clean Result: metadata=" + cresult.metadata)
      opts.pm.info("Overall Clean Result: rawdata=" + cresult.rawdata)
    })

    (perLogfileResult, optResult, totalCResult)
  }

  /**
   * Each reference holds the object id, a 20-byte tree hash and the tree's root page.
   */
  type PersistentTreeRef = (String, Array[Byte], PageId)
  def persistentObjects(mdRepo: MetadataRepository):Future[Seq[PersistentTreeRef]] = {
    // Twitter's Future.apply evaluates the block on the calling thread, so the listing is
    // synchronous, and any exception becomes a failed future.
    Future {
      for {
        oid <- mdRepo.listObjectIds().toSeq
        md = mdRepo.getObject(oid).stat
        h = new Array[Byte](20)
        // A read-only view has its own position, so copying 20 bytes leaves treeHash's position
        // unchanged. If fewer than 20 bytes remain, get throws BufferUnderflowException and the
        // future fails.
        _ = md.treeHash.asReadOnlyBuffer.get(h)
      } yield (oid, h, md.treePageId)
    }
  }

  private
  def dirtyPages(markings: Seq[MarkResult]): scala.collection.immutable.Seq[PageId] = {
    // The tracker is applied as a function to every dirty page of every mark result, and then
    // returns its accumulated page log.
    val pageLog = new DirtyPagesTracker()
    for (markResult <- markings)
      markResult.dirtyPages.foreach(pageLog)
    pageLog.getPageIdLog()
  }
  
}
