/*
 * Repairs a deduplicating repository by finding pages and chunks reported missing in it inside a
 * list of logfiles and writing them back. apply runs the whole job on a one-thread interruptible
 * future pool and returns the interruptor together with the future. The job first turns corrupted
 * pages that have no offset into missing pages. doRepair can narrow the logfiles with a
 * header-only quick scan, then walks each logfile, copying missing pages at once and recording
 * where missing chunks sit. fixPages then rewrites each corrupted page from those chunks plus its
 * surviving repository chunks; the interruptor is polled during scanning and once before fixing.
 */
package i2.dedup.streaming.repair

import java.nio.ByteBuffer
import java.nio.file.Path
import java.util.concurrent.Executors

import com.twitter.util.{Future, ExecutorServiceFuturePool, FuturePool}
import i2.dedup.DirectAllocator
import i2.dedup.repo2.Chunk.{Refs, Data, Compressed, Raw}
import i2.dedup.repo2._
import i2.dedup.repo2.fs.ReadonlyDataFile
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.job.{SimpleInterruptor, SoftIntr}
import i2.dedup.streaming.repository._

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer

object RepositoryRepair {
  // (logfile, relative offset in logfile, chunk hash, metadata hash)
  type FoundChunk = (Path, Long, ChunkHash, ChunkHash)

  /**
   * One thread means jobs from separate apply calls queue and run one after another; the
   * interruptible pool lets raising on the returned future interrupt that thread.
   */
  private[this] val pool: ExecutorServiceFuturePool = FuturePool.interruptible(Executors.newFixedThreadPool(1));

  /**
   * Returns at once; the work runs on the pool. The interruptor is polled between logfiles and
   * before fixing, and any exception thrown by the job fails the returned future.
   */
  def apply(progressMeter: RepositoryRepairProgressMeter,
            repository: Repository,
            indexStrategy: Strategy,
            isFullScan: Boolean,
            repairSources: List[Path]): (SoftIntr, Future[Unit]) = {

    val intr = new SimpleInterruptor

    val future = pool {
      progressMeter.info(s"Start repository repair. isFullScan=$isFullScan. repairSources=${repairSources.mkString(",")}")

      MissingDataManager.snapshotReportedMissingData()

      // A corrupted page whose page has no offset becomes a MissingPage, so the whole page is
      // sought instead of its chunks.
      val missingAndCorruptedPages: Map[PageId, MissingData] =
        checkIfAllPagesExists(progressMeter, repository.newHandle(), MissingDataManager.getCorruptedPages)

      missingAndCorruptedPages foreach {
        case (pageId, _: MissingPage) => progressMeter.info(s"Page $pageId is reported as missing in repository")
        case (pageId, missingPage: CorruptedPage) => progressMeter.info(s"Page $pageId has ${missingPage.missingChunks.size} reported missing chunks")
      }
      // Only pages still corrupted after the check above count. For example, corrupted pages with
      // 3 and 2 missing chunks plus one missing page give 5.
      val allMissingChunks = missingAndCorruptedPages.values.flatMap({ case x: CorruptedPage => Some(x); case _ => None }).flatMap(_.missingChunks)
      val allMissingChunksCount: Int = allMissingChunks.size

      // The logfile total is every repair source, taken before any quick-scan filtering.
      progressMeter.onStart(repairSources.size, allMissingChunksCount)

      doRepair(intr, progressMeter, repository, indexStrategy, missingAndCorruptedPages, isFullScan, repairSources)

      progressMeter.info(s"Repository repair finished")
    }

    (intr, future)
  }

  private[this] def doRepair(intr: SoftIntr,
                       progressMeter: RepositoryRepairProgressMeter,
                       repository: Repository,
                       indexStrategy: Strategy,
                       missingAndCorruptedPages: Map[PageId, MissingData],
                       isFullScan: Boolean,
                       repairSources: List[Path]) = {

    // missingChunkHashes flattens the per-page lists, so a hash missing from two pages appears
    // twice.
    val missingPages  = missingAndCorruptedPages.values.collect({ case x: MissingPage => x })
    val missingPageIds  = missingPages.map(_.pageId)
    val corruptedPages  = missingAndCorruptedPages.values.collect({ case x: CorruptedPage => x })
    val corruptedPageIds  = corruptedPages.map(_.pageId)
    val missingChunkHashes  = corruptedPages.flatMap(_.missingChunks)

    // The quick scan keeps only logfiles whose header lists a missing or corrupted page id; a full
    // scan uses every source in the given order.
    val filteredPages: List[Path] = if (!isFullScan) {
      progressMeter.info(s"Start quick scan for pages")
      quickScanForPages2(intr, progressMeter, missingPageIds.toList ::: corruptedPageIds.toList, repairSources)
    } else {
      repairSources
    }

    progressMeter.info(s"Starting full scan on logfiles=${filteredPages.mkString(",")}")
    val (restoredPagesFromRepairFiles, foundChunks) = searchForPagesAndChunks(intr, progressMeter, repository.newHandle(), missingPageIds.toList, missingChunkHashes.toList, Nil, Nil, filteredPages)

    progressMeter.info("Full scan has completed. Starting fixing pages")
    // An interrupt during the scan skips fixing entirely; pages already copied by the scan stay
    // written.
    if (!intr()) {
      fixPages(progressMeter, repository, repository.newHandle(), indexStrategy, corruptedPages.toList, foundChunks)
    }
  }

  /**
   * Recursive form of the header scan that leaves a header at the first matching page id. Matching
   * logfiles are prepended, so the result is in reverse source order.
   */
  private[this] def quickScanForPages(intr: SoftIntr,
                         progressMeter: RepositoryRepairProgressMeter,
                         pageIds: List[PageId],
                         repairSources: List[Path],
                         filteredSources: List[Path]
                        ): List[Path] = {

    // TODO! missingChunkHashes are ignored here. Consider the case when user has
    // only logfile with missing chunks in it. In this case this logfile will be excluded here
    if (intr() || repairSources.isEmpty) {
      filteredSources
    } else {
      val repairSource = repairSources.head
      progressMeter.debug(s"Quick scan logfile $repairSource")
      try {
        listPagesInLogfileHeader(repairSource) { pageId =>
          if (pageIds.contains(pageId)) {
            // This non-local return is thrown as a control throwable, not an Exception, so the
            // catch below does not swallow it, while the finally in listPagesInLogfileHeader still
            // closes the file.
            return quickScanForPages(intr, progressMeter, pageIds, repairSources.drop(1), repairSource :: filteredSources)
          }
        }
      } catch {
        // An unreadable header drops the logfile and the scan moves on to the next source.
        case e: Exception => progressMeter.info(s"Failed to read logfile header. logfile=$repairSource; e=$e")
      }
      quickScanForPages(intr, progressMeter, pageIds, repairSources.drop(1), filteredSources)
    }
  }

  /**
   * Loop form of the header scan. Each header is read to the end, matching logfiles are prepended
   * (reverse source order), and an interrupt returns what was selected so far.
   */
  private[this] def quickScanForPages2(
    intr: SoftIntr,
    progressMeter: RepositoryRepairProgressMeter,
    pageIds: List[PageId],
    repairSources: List[Path]
  ): List[Path] = {
    var sourceAdded = false;
    var filteredSources = List[Path]()
    repairSources.foreach {
      repairSource => {
        if (intr()) {
          return filteredSources
        }

        progressMeter.debug(s"Quick scan logfile $repairSource")
        try {
          sourceAdded = false
          listPagesInLogfileHeader(repairSource) {
            pageId => {
              // The header callback cannot be stopped early, so sourceAdded only keeps a logfile from
              // being added more than once. Only page ids are matched; a logfile holding just the
              // missing chunks of a listed page is not selected unless its header lists that page.
              if (!sourceAdded && pageIds.contains(pageId)) {
                progressMeter.debug(s"quickScanForPages2: $repairSource contains at least one missing pages")
                sourceAdded = true
                filteredSources = repairSource :: filteredSources
              }
            }
          }
        } catch {
          // A logfile whose header fails to read is left out of the result, so a quick scan never
          // full-scans it.
          case e: Exception => progressMeter.error(s"Failed to read logfile header for logfile ${repairSource}. ${e.getMessage}")
        }
      }
    }
    filteredSources
  }

  /**
   * Opens the logfile, hands cb the page id of each entry its page directory's sample(1) yields,
   * and closes the file even if cb throws.
   */
  private[this] def listPagesInLogfileHeader(path: Path)(cb: PageId => Unit) = {
    val objectFile = getObjectFile(path)

    try {

      objectFile.pageDirectory.sample(1) {
        (chunkHash: ChunkHash, pageId: PageId, lastModified: Long, state: Byte) =>
          cb(pageId)
      }
    } finally {
      objectFile.close()
    }
  }

  /**
   * Tail-recursive over the sources, carrying the shrinking lists of what is still missing and the
   * growing results. Pages are copied into the repository as soon as they are seen; chunks are
   * only located as (logfile, relative offset) for fixPage to read later.
   */
  @tailrec private[this] def searchForPagesAndChunks(
                                intr: SoftIntr,
                                progressMeter: RepositoryRepairProgressMeter,
                                handle: RepositoryHandle,
                                missingPages: List[PageId],
                                missingChunks: List[ChunkHash],
                                restoredPages: List[PageId],
                                foundChunks: List[FoundChunk],
                                repairSources: Iterable[Path]
                               ): (List[PageId], List[FoundChunk]) = {

    // Stops as soon as nothing is left to find, so later logfiles are never opened.
    if (intr() || (missingPages.isEmpty && missingChunks.isEmpty) || repairSources.isEmpty) {
      (restoredPages, foundChunks)
    } else {
      val repairSource = repairSources.head

      progressMeter.info(s"Reading logfile $repairSource")

      // A logfile on another password is skipped; the scan goes on with the next one.
      if (!Encryption.compareWithActiveHash(repairSource)) {
        progressMeter.error(s"Failed reading file $repairSource. Data file crypt password different then active one" )
        progressMeter.onLogfileProcessed()
        searchForPagesAndChunks(intr, progressMeter, handle, missingPages, missingChunks, restoredPages, foundChunks, repairSources.drop(1))
      } else {

        // This logfile's finds are buffered so the missing lists can be narrowed before the next
        // logfile.
        val restoredPagesBuffer = ListBuffer.empty[PageId]
        val foundChunksBuffer = ListBuffer.empty[FoundChunk]

        // If the file fails partway, finds made before the failure stay in the buffers and still
        // count.
        try {
          listsPagesInLogfile(repairSource) { pageDir =>
            progressMeter.debug(s"Found page ${pageDir.pageId}")
            // The page directory's chunks are still scanned below, so a copied page can also
            // supply chunks missing from other pages.
            if (missingPages.contains(pageDir.pageId)) {
              progressMeter.info(s"Page ${pageDir.pageId} is missing in repository. Copy page into repository")
              copyPageToRepository(repairSource, handle, pageDir)
              MissingDataManager.removeMissingPage(pageDir.pageId)
              progressMeter.info(s"Page ${pageDir.pageId} successfully copied")
              restoredPagesBuffer += pageDir.pageId
            }
            // Opens a second handle on the same logfile for each page directory.
            listsChunksInPagedir(repairSource, pageDir) { (metaData, chunk) =>
              progressMeter.trace(f"Chunk found ${chunk.hash(0)}%x${chunk.hash(1)}%x${chunk.hash(2)}%x${chunk.hash(3)}%x${chunk.hash(4)}%x${chunk.hash(5)}%x")
              // The masked offset is relative to this logfile, which is what readChunkInLogfile
              // expects later.
              val relativeOffset = metaData.offset & Constants.LOGFILE_OFFSET_MASK
              // This only checks finds in the current logfile. Chunks found in earlier logfiles
              // were already removed from missingChunks, so each hash is recorded once overall.
              // Chunks are reported and matched by the hash the page directory lists, which for a
              // tree chunk is its lead id, not the chunk hash.
              val isThisChunkAlreadyFound = foundChunksBuffer.exists(foundChunk => areHashesEqual(foundChunk._4, metaData.hash))
              val isThisChunkReportedMissing = missingChunks.exists(missingChunk => areHashesEqual(missingChunk, metaData.hash))
              if (isThisChunkReportedMissing && !isThisChunkAlreadyFound) {
                progressMeter.info(s"Found chunk ${chunk.hexHash()}/${pageDir.pageId} which is missing in repository")
                // Both hashes are cloned so the stored tuple shares no arrays with the objects
                // passed to the callback.
                foundChunksBuffer += ((repairSource, relativeOffset, chunk.hash.clone(), metaData.hash.clone()))
              }
            }
          }
        } catch {
          case e: Exception => {
            progressMeter.error(s"Failed reading file $repairSource. Error: $e", e)
          }
        }
        progressMeter.onLogfileProcessed()

        // Example: with missingChunks [A, B] and A found here, the next call looks only for B;
        // this logfile's finds are prepended to earlier ones.
        searchForPagesAndChunks(
          intr,
          progressMeter,
          handle,
          missingPages.filterNot(restoredPagesBuffer.contains),
          missingChunks.filterNot(mc => foundChunksBuffer.exists(fc => areHashesEqual(fc._4, mc))),
          restoredPagesBuffer.toList ::: restoredPages,
          foundChunksBuffer.toList ::: foundChunks,
          repairSources.drop(1)
        )
      }
    }
  }

  /**
   * A found chunk is matched by its metadata hash and can serve several pages, because foundChunks
   * is not narrowed between pages. Reports are cleared only for pages whose fix succeeds. With 3
   * missing and 2 found, the page is rewritten and the third chunk stays reported.
   */
  private[this] def fixPages(progressMeter: RepositoryRepairProgressMeter,
                       repository: Repository,
                       handle: RepositoryHandle,
                       indexStrategy: Strategy,
                       corruptedPages: List[CorruptedPage],
                       foundChunks: List[FoundChunk]): List[FixedPage] = {

    val fixedPagesBuffer = ListBuffer.empty[FixedPage]

    corruptedPages.foreach { corruptedPage =>
      val foundChunksInPage = foundChunks.filter(foundChunk =>
        corruptedPage.missingChunks.exists(mc => areHashesEqual(foundChunk._4, mc))
      )

      progressMeter.info(s"Page ${corruptedPage.pageId} has ${corruptedPage.missingChunks.length} missing chunks. ${foundChunksInPage.length} were found" );

      if(foundChunksInPage.nonEmpty) {
        progressMeter.info(s"Start fixing page ${corruptedPage.pageId}");
        if (fixPage(progressMeter, repository, handle, indexStrategy, corruptedPage, foundChunksInPage)) {
          foundChunksInPage.foreach(c => {
            MissingDataManager.removeMissingChunk(corruptedPage.pageId, c._4)
          })
          progressMeter.onChunksFound(foundChunksInPage.length)
          // FixedPage records the chunk hashes, while the reports above are cleared by metadata
          // hash.
          fixedPagesBuffer += FixedPage(corruptedPage.pageId, foundChunksInPage.map(_._3))
        }
      } else {
        progressMeter.info("No missing chunks found for this page. Do nothing")
      }
    }

    fixedPagesBuffer.toList
  }

  /**
   * Builds a replacement page: found chunks from logfiles first, then surviving repository chunks
   * in page-directory order, then writeDown. Any exception returns false.
   */
  private[this] def fixPage(progressMeter: RepositoryRepairProgressMeter,
                       repository: Repository,
                       handle: RepositoryHandle,
                       indexStrategy: Strategy,
                       corruptedPage: CorruptedPage,
                       foundChunksInThisPage: List[FoundChunk]): Boolean = {

    val buffer = handle.newFormatterBuffer
    val formatter = handle.replacementFormatter(buffer, corruptedPage.pageId)

    try {
      foundChunksInThisPage.foreach(foundChunk => {
        readChunkInLogfile(foundChunk._1, foundChunk._2) {
          case refs: Refs => {
            // Ref chunks go through appendMeta with the page-directory hash, the same call used
            // for surviving chunks and copied pages.
            formatter.appendMeta(/*metaHash*/ foundChunk._4, refs.hash, refs.payload)
          }
          case raw: Raw => formatter.append(raw)
          case compressed: Compressed => formatter.append(compressed)
          case data: Data => formatter.append(data)
          // Any other chunk type aborts this page through the catch below; the message shows the
          // first four hash bytes.
          case otherCtype => throw new RuntimeException(f"fixPage() got illegal chunk type: ctype=${Chunk.ctype(otherCtype)} hash=${otherCtype.hash(0)}%02x${otherCtype.hash(1)}%02x${otherCtype.hash(2)}%02x${otherCtype.hash(3)}%02x")
        }
      })

      // One buffer is reused for every surviving chunk and cleared before each read.
      val indexBuffer: ByteBuffer = handle.newChunkDirBuffer
      handle.readPage(handle.newPageHeaderBuffer, corruptedPage.pageId).foreach(pageDir => {

        // The page's old entries are dropped from the index at its current offset before the
        // rewrite; a page with no offset skips this.
        val offset = handle.pageOffset(corruptedPage.pageId)

        if (offset.isDefined) {
          indexStrategy.drop(offset.get, pageDir)
        }

        pageDir.sample(1) {
          // Only the surviving chunks are read; the missing ones are not in the repository.
          meta => if (!corruptedPage.missingChunks.exists(mc => areHashesEqual(mc, meta.hash))) {
            indexBuffer.clear()

            handle.readChunk(indexBuffer, meta.offset) match {
              case refs: Refs => {
                formatter.appendMeta(/*metaHash*/ meta.hash, refs.hash, refs.payload)
              }
              case raw: Raw => formatter.append(raw)
              case compressed: Compressed => formatter.append(compressed)
              case data: Data => formatter.append(data)
              case otherCtype => throw new RuntimeException(f"fixPage() got illegal chunk type: ctype=${Chunk.ctype(otherCtype)} hash=${otherCtype.hash(0)}%02x${otherCtype.hash(1)}%02x${otherCtype.hash(2)}%02x${otherCtype.hash(3)}%02x")
            }
          }
        }

        // Commits the replacement only after every found and surviving chunk has been appended.
        formatter.writeDown
      })

      progressMeter.info(s"Successfully fixed page ${corruptedPage.pageId}")
      true
    } catch {
      case e: Exception => {
        progressMeter.error(s"Failed fixing page ${corruptedPage.pageId}. Error: $e", e)
        false
      }
    }
  }

  /**
   * Reads each chunk the page directory lists at its masked offset in this logfile and hands it to
   * cb with its metadata; the file is closed in finally.
   */
  private[this] def listsChunksInPagedir(path: Path, pageDir: PageDirectory)(cb: (PageDirectory.MetaData, Chunk.Type) => Unit) = {
    val objectFile = getObjectFile(path)

    try {

      pageDir.sample(1) {
        metaData: PageDirectory.MetaData =>
          val relativeOffset = metaData.offset & Constants.LOGFILE_OFFSET_MASK
          objectFile.read(relativeOffset)(cb(metaData, _))
      }
    } finally {
      objectFile.close()
    }
  }

  /**
   * Enumeration starts after the header; only Page chunks become page directories and all other
   * chunks are ignored.
   */
  private[this] def listsPagesInLogfile(path: Path)(cb: PageDirectory => Unit) = {
    val objectFile = getObjectFile(path)

    try {
      objectFile.enumerate(Constants.HDR_SIZE) {
        case (offset, Chunk.Page(body, _)) => cb(DefaultFormatter.pageDirectory(offset, body))
        case _ =>
      }
    } finally {
      objectFile.close()
    }
  }

  /**
   * Opens, reads one chunk and closes, so fixPage opens the logfile once per found chunk.
   */
  private[this] def readChunkInLogfile(path: Path, relativeOffset:Long)(cb: Chunk.Type => Unit) = {
    val objectFile = getObjectFile(path)

    try {
      objectFile.read(relativeOffset)(cb)
    } finally {
      objectFile.close()
    }
  }

  /**
   * Only CorruptedPage entries are checked; MissingPage entries pass through unchanged.
   */
  private[this] def checkIfAllPagesExists(progressMeter: RepositoryRepairProgressMeter, handle: RepositoryHandle, missingAndCorruptedPages: Map[PageId, MissingData]): Map[PageId, MissingData] = {
    missingAndCorruptedPages.map {
      case pageIdToMissingData @ (pageId, _: CorruptedPage) =>
        if (!doesPageExist(handle, pageId)) {
          progressMeter.debug(s"Entire page $pageId is missing in repository not just chunks!")
          pageId -> MissingPage(pageId)
        } else {
          pageIdToMissingData
        }
      case (pageId, missingData) =>
        pageId -> missingData
    }
  }

  /**
   * Any lookup exception counts as absent, which turns a corrupted page into a missing page.
   */
  private[this] def doesPageExist(handle: RepositoryHandle, pageId: PageId): Boolean = {
    try {
      handle.pageOffset(pageId).isDefined
    } catch {
      case e: Exception => false
    }
  }

  /**
   * Each call allocates a fresh header buffer and a chunk-directory buffer sized to
   * LOGFILE_CAPACITY; callers must close the file.
   */
  private[this] def getObjectFile(path: Path) = {
    new ReadonlyDataFile(
      DirectAllocator.allocate(Constants.HDR_SIZE.toInt),
      DefaultFormatter.chunkdirBuffer(Constants.LOGFILE_CAPACITY),
      path
    )
  }

  /**
   * If a read throws, the finally closes the logfile, writeDown is skipped and the exception
   * reaches the caller's catch.
   */
  private[this] def copyPageToRepository(
    objectFilePath: Path,
    handle: RepositoryHandle,
    pageDir: PageDirectory)
  {
    val buffer = handle.newFormatterBuffer
    val formatter = handle.replacementFormatter(buffer, pageDir.pageId)

    val objectFile = getObjectFile(objectFilePath)

    try {
      pageDir.sample(1) {
        metaData => {
          val relativeOffset = metaData.offset & Constants.LOGFILE_OFFSET_MASK
          objectFile.read(relativeOffset) {
            case refs: Refs => {
              formatter.appendMeta(/*metaHash*/ metaData.hash, refs.hash, refs.payload)
            }
            case raw: Raw => formatter.append(raw)
            case compressed: Compressed => formatter.append(compressed)
            case data: Data => formatter.append(data)
            case otherCtype => throw new RuntimeException(f"copyPageToRepository() got illegal chunk type: ctype=${Chunk.ctype(otherCtype)} hash=${otherCtype.hash(0)}%02x${otherCtype.hash(1)}%02x${otherCtype.hash(2)}%02x${otherCtype.hash(3)}%02x")
          }
        }
      }
    } finally {
      objectFile.close()
    }

    // Runs after the logfile is closed, once every chunk has been appended.
    formatter.writeDown
  }

  /**
   * Compares array contents; == on arrays would compare references only.
   */
  private[this] def areHashesEqual(a: ChunkHash, b:  ChunkHash) = {
    java.util.Arrays.equals(a, b)
  }
}

/**
 * restoredChunks holds chunk hashes, the third FoundChunk field, not metadata hashes.
 */
case class FixedPage(pageId: PageId, restoredChunks: List[ChunkHash])
