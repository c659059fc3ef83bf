/*
 * Marks live data for a deduplicating store's garbage collector by walking trees of chunk
 * directories asynchronously, depth first. MarkPhase first walks every chunk directory of
 * concurrent uploads at once, then walks persistent trees with bounded concurrency. For each walk
 * it builds a GCMarkingWorker wired to two GCIOCache readers, a GCResolver and Bloom-filter leaf
 * markers. The worker keeps an explicit command stack: it reads each referenced directory, asks
 * the resolver whether each entry should be descended, skipped or treated as cleanup, and marks a
 * node in the write index and Bloom filter once its children are done. Counters and dirty pages
 * gathered on the way come back as MarkResult values for the persistent trees.
 */
package i2.dedup.streaming.newgc

import java.io.IOException
import java.nio.ByteBuffer

import com.twitter.util.{Command => _, _}
import i2.dedup.{BloomFilter, ShaHash}
import i2.dedup.repo2._
import i2.dedup.repo2.RecoveryInfoVisitor.{Continue, MaybeCleanUp, Skip, Status}
import i2.dedup.streaming.GcProgressMeter
import i2.dedup.streaming.newgc.ConcurrentIndex.{NotFound, Probably, ROIndex, WIndex}
import i2.dedup.streaming.newgc.GCProcess.PersistentTreeRef
import i2.dedup.streaming.recovery.CachingRecoverEngine
import i2.dedup.streaming.repository.FsRepository.DirtyPagesTracker
import i2.dedup.streaming.repository._
import i2.dedup.streaming.thrift.ChunkNotFoundException
import i2.dedup.streaming.util.{AsyncIO, HexEncoder}
import i2.dedup.util.Logging
import java.util.concurrent.Executors

import scala.annotation.tailrec
import scala.collection.mutable

object GCMarkingWorker {
  val QUEUE_SIZE = 4
  val BF_CONCURRENCY = 8

  lazy val markPool = FuturePool(Executors.newFixedThreadPool(BF_CONCURRENCY))

  /**
   * Totals of one walk. error is set once any read or existence check hit a data error, and
   * interrupted means intr stopped the walk early. rawChunksMaybeGarbage starts as the sum of
   * markLeaf counts and later gains what the raw leaf marker's finish reports.
   */
  case class MarkResult(dirtyPages: Seq[PageId],
                        error: Boolean,
                        interrupted: Boolean,
                        leafNodesMarked: Long,
                        leafNodesSkipped: Long,
                        leafNodesGarbage: Long,
                        innerNodesMarked: Long,
                        innerNodesSkipped: Long,
                        innerNodesGarbage: Long,
                        rawChunksSeen: Long,
                        rawChunksBytesTotal: Long,
                        rawChunksMaybeGarbage: Long)

  /**
   * Outcome of resolving an inner node; the worker enqueues children only from a ContinueResult.
   */
  sealed trait LookupResult

  case object SkipResult extends LookupResult

  /**
   * perChunkStatuses is index-aligned with the entries of cdir. allErrors holds (entry index,
   * error) pairs from existence checks and is None when there were none.
   */
  final case class ContinueResult(cdir: ChunkDir,
                                  perChunkStatuses: Seq[Status],
                                  allErrors: Option[Seq[(Int, Throwable)]]) extends LookupResult

  private sealed trait Work
  private final case class ResolveWork(hash: Array[Byte], pageId: PageId) extends Work

  /**
   * Only the first entry's type is checked, and an empty directory counts as a leaf, so markLeaf
   * can be called with zero entries.
   */
  private def isLeaf(cdir: ChunkDir) = cdir.length == 0 || cdir(0)._4 == ChunkType.Raw

  /**
   * Ref asks for a directory to be read and visited. Done marks that directory once every Ref
   * pushed above it has been handled.
   */
  private sealed trait Command
  private case class Ref(hash: Array[Byte], pageId: PageId) extends Command
  private case class Done(cdir: ChunkDir,
                          hash: Array[Byte], pageId: PageId) extends Command
}
import i2.dedup.streaming.newgc.GCMarkingWorker._

/**
 * Each cont step chains on the previous future, and the stacks and counters are plain vars, so one
 * instance drives exactly one walk, as runGC uses it.
 */
final class GCMarkingWorker(intr: () => Boolean,
                            read: (Array[Byte], PageId) => Future[ChunkDir],
                            resolve: (ChunkDir) => Future[LookupResult],
                            markLeaf: (ChunkDir) => Future[Int],
                            markCDir: (Array[Byte], PageId, Boolean) => Future[Unit]
                             ) extends Logging {
  /**
   * dirty is set when resolving this node found cleanup entries or errors; popCDirStack then
   * records the pages of this node and its ancestors.
   */
  private case class CDirRef(cdir: ChunkDir, fromPage: Option[PageId], var dirty: Boolean)

  /**
   * Sticky: once true it stays true, so every later markCDir call of this walk receives error =
   * true and skips the index write.
   */
  private[this] var gotError: Boolean = false
  private[this] val dirtyPages = new DirtyPagesTracker
  // defined fromPage == inner node; empty fromPage == orphan / GC root node
  private[this] var cdirStack = List.empty[CDirRef]
  /**
   * Pending commands, top first. A node's Done sits below the Refs of its children, so the node is
   * marked only after its whole subtree.
   */
  private[this] var execStack = List.empty[Command]

  private[this] var leafNodesMarked, leafNodesSkipped, leafNodesGarbage = 0L
  private[this] var innerNodesMarked, innerNodesSkipped, innerNodesGarbage = 0L
  /**
   * rawChunksBytesTotal grows by one value per leaf (see updateChunksStat), and rawChunksGarbage
   * sums the counts markLeaf returns.
   */
  private[this] var rawChunksSeen, rawChunksBytesTotal, rawChunksGarbage = 0L

  /**
   * The root is pushed as a Ref, so it is read through the read callback and marked through a Done
   * like any inner node.
   */
  def exec(hash: Array[Byte], pageId: PageId): Future[MarkResult] = {
    execStack ::= Ref(hash, pageId)
    cont()
  }

  /**
   * Called by cont after a Ref was read, with fromPage set to that node's own page, or directly
   * for an orphan root with fromPage None. In the orphan case no Done is pushed, so the root never
   * reaches markCDir and its CDirRef stays at the bottom of cdirStack.
   */
  def exec(work: ChunkDir, fromPage: Option[PageId]): Future[MarkResult] = {
    cdirStack ::= CDirRef(work, fromPage, dirty = false)
    if (isLeaf(work)) {
      logger.debug(s"$this - marking a leaf")
      updateChunksStat(work)
      // The Int returned by markLeaf is counted as garbage raw chunks of this leaf.
      markLeaf(work).flatMap {
        (njunk: Int) =>
          logger.debug("markLeaf: njunk=" + njunk)
          rawChunksGarbage += njunk
          leafNodesMarked += 1
          cont()
      }
    } else {
      logger.debug(s"$this - marking a inner node")
      // resolve classifies the children, and fillQueue pushes Refs for the Continue entries before
      // cont takes the top one.
      resolve(work).flatMap {
        lookupRes =>
          fillQueue(lookupRes)
          cont()
      }
    }
  }

  private def fillQueue(lookupRes: LookupResult): Unit = lookupRes match {
    case c: ContinueResult =>
      innerNodesMarked += 1
      enqueueAll(c)
    case SkipResult =>
      assert(false, "Not implemented")
      innerNodesSkipped += 1
      cdirStack.head.dirty = true
      popCDirStack()
  }

  /**
   * Adds the entry count and only the third field of the last entry, not a sum over entries. For
   * example, three entries whose last third field is 12288 add 3 and 12288.
   */
  private[this] def updateChunksStat(work: ChunkDir): Unit = {
    val len = work.length
    if (len > 0) {
      rawChunksSeen += len
      rawChunksBytesTotal += work(len - 1)._3
    }
  }

  /**
   * The statuses arrive after verifyAllChunksExistence, which may already have turned MaybeCleanUp
   * entries into Continue, so those entries are descended like other children.
   */
  private[this] def enqueueAll(c: ContinueResult) {
    val cdir = c.cdir
    var nodesSkipped = 0
    var nodesToCleanUp = 0
    // Reverse iteration pushes the first entry last, so children run in directory order. For
    // example, statuses [Continue, Skip, Continue] push Ref(2) and then Ref(0), leaving Ref(0) on
    // top.
    for ((status, idx) <- c.perChunkStatuses.zipWithIndex.reverse) {
      status match {
        case Continue =>
          val (hash, pageId, _, _) = cdir(idx)
          execStack ::= Ref(hash, pageId)
        case Skip =>
          nodesSkipped += 1
          if (logger.underlying.isDebugEnabled) {
            val (hash, pageId, _, _) = cdir(idx)
            logger.debug("Skipping metadata entry: %d/%02x%02x%02x%02x".format(pageId, hash(0), hash(1), hash(2), hash(3)))
          }
        case up: MaybeCleanUp =>
          nodesToCleanUp += 1
          if (logger.underlying.isDebugEnabled) {
            val (hash, pageId, _, _) = cdir(idx)
            logger.debug("Found dirty metadata entry: %d/%02x%02x%02x%02x. Rewrite to page %d".
              format(pageId, hash(0), hash(1), hash(2), hash(3), up.destPageId))
          }
      }
    }
    // The node stays clean only when every entry is Continue or Skip and no existence check
    // failed.
    val dirty = nodesToCleanUp != 0 || c.allErrors.isDefined
    innerNodesGarbage += nodesToCleanUp
    innerNodesSkipped += nodesSkipped
    // The node being resolved is the one exec pushed just before calling resolve.
    assert(cdirStack.head.cdir eq cdir)
    cdirStack.head.dirty = dirty

    gotError ||= c.allErrors.isDefined
    if (c.allErrors.isDefined) logger.warn(s"Encounter ${c.allErrors.get.size} many errors at leaf level!")

    logger.debug(s"Inner Node mark result: nodesToCleanUp=$nodesToCleanUp,nodesSkipped=$nodesSkipped. cdirStack.top=${cdirStack.head}")
  }

  /**
   * Runs one command per step. The interrupt check comes first, so an interrupted walk returns its
   * partial counters and leaves both stacks as they are.
   */
  private def cont(): Future[MarkResult] = {
    if (intr()) {
      logger.debug(s"$this - processing interrupted.")
      Future(markResult(interrupted = true))
    } else if (execStack.isEmpty) {
      logger.debug(s"$this - done processing. rawChunksSeen=$rawChunksSeen")
      Future {
        // Only an orphan root started by exec(cdir, None) may remain at the end, since it has no
        // Done.
        assert(cdirStack.isEmpty || cdirStack.head.fromPage.isEmpty)
        markResult(false)
      }
    } else {
      execStack.head match {
        // After a successful read, the Ref is replaced by a Done for the same node, and exec then
        // pushes the children's Refs above that Done.
        case workRef@Ref(hash, pageId) =>
          read(hash, pageId).flatMap { cdir =>
            shiftQueue(workRef)
            execStack ::= Done(cdir, hash, pageId)
            exec(cdir, Some(pageId))
          }.rescue {
            // Only these data errors are absorbed. The node still goes to markCDir with the error
            // flag, its subtree is skipped and the walk goes on, while any other failure fails the
            // returned future.
            case e@(_: DataException | _: PageNotFoundException | _: ChunkNotFoundException) =>
              gotError = true
              logger.error(s"Fatal data error while reading chunk (pageId=$pageId,hash=${HexEncoder(hash)},error=$e): ", e)
              shiftQueue(workRef)
              markCDir(hash, pageId, gotError).before { cont() }
          }
        // Both stacks are popped only after markCDir completes, so a failing mark leaves this Done
        // on the stack.
        case doneRef@Done(cdir, hash, pageId) =>
          assert(cdirStack.nonEmpty)
          assert(cdirStack.head.cdir eq cdir)
          markCDir(hash, pageId, gotError).before {
            popCDirStack()
            shiftQueue(doneRef)
            cont()
          }
      }
    }
  }

  /**
   * For a dirty head, each defined fromPage on the stack goes to dirtyPages, root first. For
   * example, root(None), A(Some(3)), B(Some(9)) with B dirty records 3 and then 9.
   */
  private[this] def popCDirStack(): Unit = {
    if (cdirStack.head.dirty) {
      cdirStack.map(_.fromPage).reverse.foreach(_.foreach(
        fromPage =>
          if (dirtyPages(fromPage))
            logger.debug("PageTracking: marked page %d as dirty".format(fromPage))
      ))
    }
    cdirStack = cdirStack.tail
  }

  private[this] def markResult(interrupted: Boolean): MarkResult =
    MarkResult(dirtyPages.getPageIdLog, gotError, interrupted,
      leafNodesMarked, leafNodesSkipped, leafNodesGarbage,
      innerNodesMarked, innerNodesSkipped, innerNodesGarbage,
      rawChunksSeen, rawChunksBytesTotal, rawChunksGarbage)

  /**
   * The identity check ensures that only the command just handled is removed.
   */
  private[this] def shiftQueue(head: Command): Unit = {
    assert(execStack.nonEmpty)
    assert(execStack.head eq head)
    execStack = execStack.tail
  }
}

/**
 * Gives a walk its read side: a read-only repository handle behind a caching recovery engine,
 * closed by finishBlocking once runGC's walk ends.
 */
private final class GCIOCache(repo: Repository) extends Logging {
  private[this] val handle = repo.newReadonlyHandle
  private[this] val recoverEngine = new CachingRecoverEngine(handle, 10)

  /**
   * Runs on AsyncIO.read and walks entries with the same sample(1) call perChunkStatus used, so
   * statusIdx lines up with statuses. Skip entries are not checked, Continue entries must exist at
   * their page, and MaybeCleanUp entries may be rewritten in place to Continue.
   */
  def verifyAllChunksExistence(cdir: ChunkDir,
                               statuses: mutable.IndexedSeq[Status]): Future[Option[Seq[(Int, Throwable)]]] = AsyncIO.read {
    var result = List.empty[(Int, Throwable)]
    var statusIdx = -1
    cdir.sample(1) {
      (hash, pageId, _, _) =>
        statusIdx += 1
        val errorOpt = statuses(statusIdx) match {
          case Skip =>
            None
          case Continue =>
            chunkExists(hash, pageId)
          case c: MaybeCleanUp =>
            val (updateToContinue, maybeError) = maybeCleanUp(c, hash, pageId)
            if (updateToContinue) {
              statuses(statusIdx) = Continue
            }
            maybeError
        }
        // Errors are prepended and reversed at the end, giving ascending index order; errors at 1
        // and 4 yield Seq((1,e1),(4,e4)).
        if (errorOpt.isDefined) result ::= ((statusIdx, errorOpt.get))
    }
    result match {
      case Nil => None
      case _ => Some(result.reverse.toSeq)
    }
  }

  /**
   * If the chunk exists at destPageId, the entry stays MaybeCleanUp with no error. Otherwise it
   * becomes Continue, carrying the result of checking the original page, so an error appears only
   * when both pages fail.
   */
  @inline private[this] def maybeCleanUp(c: MaybeCleanUp, hash: Array[Byte], pageId: PageId): (Boolean, Option[Throwable]) = {
    chunkExists(hash, c.destPageId) match {
      case None => (false, None)
      case Some(unlikelyError) =>
        logger.debug("Re-writing is unsafe for hash %02x%02x%02x%02x at page %d: ".
          format(hash(0), hash(1), hash(2), hash(3), c.destPageId), unlikelyError)
        val secondOrderError = chunkExists(hash, pageId)
        secondOrderError match {
          case None => logger.debug("For hash %02x%02x%02x%02x rewriting is unsafe at page %d but safe at %d".
            format(hash(0), hash(1), hash(2), hash(3), c.destPageId, pageId))
          case _ => logger.debug("Re-writing chunk %02x%02x%02x%02x failed for both pages (%d/%d)".
            format(hash(0), hash(1), hash(2), hash(3), c.destPageId, pageId))
        }
        (true, secondOrderError)
    }
  }

  /**
   * Returns None when the engine confirms the chunk and a ChunkNotFoundException when it reports
   * it absent. Page and data exceptions are logged and returned instead of thrown, while other
   * exceptions propagate.
   */
  @inline private[this] def chunkExists(hash: Array[Byte], pageId: PageId): Option[Throwable] = {
    try {
      if (!recoverEngine.existsChunk(hash, pageId)) {
        // After flip, the buffer runs from position 0 to the hash length, so the exception sees
        // exactly the hash bytes.
        val h = ByteBuffer.allocate(20)
        h.put(hash).flip()
        Some(new ChunkNotFoundException(h, pageId.toInt))
      } else {
        None
      }
    } catch {
      case ex@(_: PageNotFoundException | _: DataException) =>
        logger.error(s"Fatal error while verifying chunk existence (pageId=$pageId,hash=${HexEncoder(hash)},error=$ex): ", ex)
        Some(ex)
    }
  }

  /**
   * Any chunk not of type Refs fails the assert. Failures are logged here and still reach the
   * caller, where the worker's rescue decides what is absorbed.
   */
  def read(hash: Array[Byte], pageId: PageId): Future[ChunkDir] = AsyncIO.read {
    logger.debug(s"read: pageId=$pageId")
    val buffer = handle.newChunkDirBuffer
    val chunk = recoverEngine.readChunk(buffer, hash, pageId)
    if (Chunk.ctype(chunk) != ChunkType.Refs) {
      logger.error(s"Illegal chunk type ${Chunk.ctype(chunk)}. Expected Refs type")
      assert(false)
    }
    DefaultFormatter.chunkDir(chunk.payload)
  }.onFailure {
    e =>
      logger.error(s"Failed to read chunkdir at page $pageId: ", e)
  }

  /**
   * Close errors are logged, not rethrown, so runGC's ensure chain still reaches the other cache.
   */
  def finishBlocking() = {
    try {
      handle.close()
    } catch {
      case ex: IOException => logger.error(s"Failed to close metadata handle: $ex", ex)
      case ex: RuntimeException => logger.error(s"Fatal error while closing GCIOCache: $ex", ex)
    }
  }
}

/**
 * Classifies each entry of an inner directory against the read-only index.
 */
object GCResolver extends Logging {
  /**
   * Looks up again with the previous hit until it meets the expected page, which gives Skip, or
   * NotFound, which gives MaybeCleanUp aimed at the page of indexLookup(p.h). For example, with
   * page 7 expected, a hit at page 3 followed by NotFound gives MaybeCleanUp(3), and page 3
   * followed by page 7 gives Skip.
   */
  @tailrec
  private[this] def resolve(indexLookup: ROIndex, pageIdExpect: PageId, p: Probably): Status = indexLookup(p) match {
    case NotFound => MaybeCleanUp(indexLookup(p.h).asInstanceOf[Probably].pageId)
    case probably: Probably if probably.pageId == pageIdExpect => Skip
    case probably: Probably => resolve(indexLookup, pageIdExpect, probably)
  }

  /**
   * NotFound means descend (Continue), and a first hit at the expected page means Skip. The
   * returned buffer is later mutated by verifyAllChunksExistence.
   */
  private def perChunkStatus(indexLookup: ROIndex, c: ChunkDir) = {
    val results = new mutable.ArrayBuffer[Status](c.length)
    c.sample(1) {
      (hash, pageIdExpect, _, _) =>
        val result = indexLookup(new ShaHash(hash)) match {
          case NotFound => Continue
          case probably: Probably =>
            if (probably.pageId == pageIdExpect) {
              Skip
            } else {
              resolve(indexLookup, pageIdExpect, probably)
            }
        }
        results += result
    }
    results
  }

  /**
   * The same statuses buffer is passed to the existence check and stored in ContinueResult, so
   * rewrites made during the check reach enqueueAll.
   */
  def apply(indexLookup: ROIndex,
            ioCache: GCIOCache): (ChunkDir) => Future[LookupResult] = {
    c => {
      val statuses = perChunkStatus(indexLookup, c)
      ioCache.verifyAllChunksExistence(c, statuses).map {
        allErrors => ContinueResult(c, statuses, allErrors)
      }
    }
  }
}

/**
 * Mark phase of the garbage collector.
 *
 * Garbage in tree chunks is detected by comparing hashes +
 * pageIds in the chunkdir against the index.
 */
object MarkPhase extends Logging {
  /**
   * Holds the settings and shared indexes and filters used by every walk of one run.
   */
  case class GCGlobalState(pm: GcProgressMeter,
                           intr: () => Boolean,
                           lockConcurrentPage: (PageId) => Boolean,
                           repo: Repository,
                           mdRepo: MetadataRepository,
                           roIndex: ROIndex,
                           wIndex: WIndex,
                           leafBFs: Array[BloomFilter],
                           leafBFBufferSize: Int = 1024,
                           concurrency: Int) {
    require(0 < concurrency)
    require(leafBFs.length > 0)
    // x & (x - 1) clears the lowest set bit: 8 & 7 = 0 passes, while 6 & 5 = 4 fails.
    require((leafBFs.length & (leafBFs.length - 1)) == 0, "size of leafBFs must be a power of 2")

    /**
     * One marker is shared by all walks, while each newLeafMarker call builds a fresh BFSharder
     * over it with one shard per filter.
     */
    private[MarkPhase] lazy val marker = new ShardedGCMarker(leafBFs)
    lazy val filter = BFShardedFilter(leafBFs)
    private[MarkPhase] def newResolver(ioCache: GCIOCache) = GCResolver(roIndex, ioCache)
    private[MarkPhase] def newLeafMarker() = new BFSharder(leafBFBufferSize, leafBFs.length, marker)

    def bfConcurrency = leafBFs.length
  }

  private type HashOrCDir = Either[PersistentTreeRef, ChunkDir]

  /**
   * All concurrent-upload directories are walked at once and their results dropped. Only after all
   * of them succeed are the persistent trees awaited, the progress meter told their count, and the
   * trees marked under the concurrency limit.
   */
  def apply(ggs: GCGlobalState,
            persistentTrees: Future[Seq[(String, Array[Byte], PageId)]],
            concurrentModifications: Future[Seq[ChunkDir]]): Future[Seq[MarkResult]] = {
    import ggs._
    logger.info(s"Starting a NewGC run. Mark concurrency=$concurrency, bf concurrency=$bfConcurrency")

    // Adds progress and logging around runGC without changing its result.
    def doGC(ref: PersistentTreeRef) = {
      val oid = ref._1
      logger.debug(s"Starting marking of pageId=${ref._3}/hash=${HexEncoder(ref._2)}")
      runGC(ggs, Left(ref)).onSuccess {
        _ =>
          pm.onObjectMarked()
          logger.info(s"Successfully marked object $oid")
      }.onFailure {
        e => logger.error(s"Fatal error while marking object $oid: $e", e)
      }
    }

    concurrentModifications.flatMap {
      currentUploads => Future.join {
        currentUploads.map(cdir => runGC(ggs, Right(cdir)))
      }.flatMap {
        _ =>
          for {
            pTrees <- persistentTrees
            _ = pm.onObjectMarkingStart(pTrees.size)
            objectResults <- concurrentGC(intr, concurrency, pTrees.toIterator, doGC)
          } yield objectResults
      }
    }
  }

  /**
   * Keeps at most targetConcurrency walks running, starting a new one whenever one finishes, and
   * collects the Some results.
   */
  private def concurrentGC(intr: () => Boolean,
                           targetConcurrency: Int,
                           objs: Iterator[PersistentTreeRef],
                           doGC: (PersistentTreeRef) => Future[Option[MarkResult]]): Future[Seq[MarkResult]] = {
    require(0 < targetConcurrency)
    val results = new mutable.ArrayBuffer[MarkResult](1024)

    // Example: with a limit of 2 and three trees, two walks start, select waits for the first to
    // finish, then the third starts and the rest are awaited.
    def run(running: Seq[Future[Option[MarkResult]]]): Future[Seq[MarkResult]] = {
      // On interrupt no new walk starts and all running ones are awaited. The first failure is
      // returned; otherwise the results gathered so far are returned together with the running
      // ones' Some results.
      if (intr()) {
        logger.info(s"Concurrent GC processing was interrupted. Now waiting on still running GC processes")
        Future.collectToTry(running).flatMap { tries =>

          var maybeThrow = Option.empty[Future[Seq[MarkResult]]]
          for (Throw(e) <- tries) {
            logger.error(s"Aborted concurrent GC processing ran into an error: $e", e)
            if (maybeThrow.isEmpty) {
              maybeThrow = Some(Future.exception(e))
            }
          }

          maybeThrow.getOrElse(Future(results ++ tries.flatMap(_.get())))
        }
      } else if (running.length < targetConcurrency && objs.hasNext) {
        // Each fill step recurses at once, so the running list grows to the limit before anything
        // is awaited.
        val oid = objs.next()
        logger.info(s"Starting concurrent GC for $oid")
        run(running :+ doGC(oid))
      } else if (running.nonEmpty) {
        logger.debug(s"Waiting on concurrent GCs (#running=${running.length})")
        // select yields the first finished future together with the ones still running.
        Future.select(running).flatMap {
          case (Return(Some(result)), running) =>
            results += result
            run(running)
          case (Return(None), running) => run(running)
          // One failure stops scheduling; the running futures are joined before the run fails with
          // e.
          case (Throw(e), _) => Future.join(running).before(Future.exception(e))
        }
      } else {
        assert(running.isEmpty)
        assert(!objs.hasNext)
        Future.value(results)
      }
    }
    run(Seq.empty)
  }

  /**
   * Each walk gets its own pair of leaf markers and its own pair of read handles, separating
   * metadata reads from raw-chunk checks.
   */
  private def runGC(ggs: GCGlobalState, hashOrCDir: HashOrCDir): Future[Option[MarkResult]] = {
    val metadataBFCache = ggs.newLeafMarker()
    val rawBFCache = ggs.newLeafMarker()

    val mdCache = new GCIOCache(ggs.repo)
    val rawCache = new GCIOCache(ggs.repo)

    // On error only the metadata Bloom-filter cache receives the node. Otherwise the node is also
    // written to wIndex and both futures are joined; the cache returns an optional future.
    def markCDir(hash: Array[Byte], pageId: PageId, error: Boolean): Future[Unit] = {
      if (error) {
        metadataBFCache(hash, pageId) match {
          case None => Future.Unit
          case Some(f) => f.unit
        }
      } else {
        val indexResult = ggs.wIndex(new ShaHash(hash), pageId).unit
        val markResult = metadataBFCache(hash, pageId)
        if (markResult.isDefined) {
          markResult.get.join(indexResult).unit
        } else {
          indexResult
        }
      }
    }

    // For concurrent uploads, every page is passed to lockConcurrentPage before reading; the
    // returned Boolean only controls logging.
    def lockPageFun(ioCache: GCIOCache,
                    hash: Array[Byte], pageId: PageId) = {
      val added = ggs.lockConcurrentPage(pageId)
      if (logger.underlying.isDebugEnabled && added) logger.debug("Locked page " + pageId)
      ioCache.read(hash, pageId)
    }

    val worker = new GCMarkingWorker(ggs.intr,
      if (hashOrCDir.isRight) {
        lockPageFun(mdCache, _: Array[Byte], _: PageId)
      } else {
        mdCache.read
      },
      ggs.newResolver(rawCache),
      rawBFCache,
      markCDir(_: Array[Byte], _: PageId, _: Boolean)
    )
    val workerFuture = hashOrCDir match {
      case Left((_, hash, pageId)) => worker.exec(hash, pageId)
      case Right(cdir) => worker.exec(cdir, None)
    }
    // The metadata marker is flushed before the raw one, whose count is added to
    // rawChunksMaybeGarbage. For example, a walk total of 5 plus 2 from finish gives 7.
    workerFuture.flatMap {
      case result =>
        metadataBFCache.finish().flatMap {
          _ =>
            rawBFCache.finish().map {
              rawGarbage =>
                val updated = result.copy(rawChunksMaybeGarbage = result.rawChunksMaybeGarbage + rawGarbage)
                logger.info(s"Result produced for ref=${hashOrCDir}: $updated")
                Some(updated)
            }
        }
    }.ensure {
      // Both caches are closed whether the walk succeeded or failed.
      rawCache.finishBlocking()
    }.ensure {
      mdCache.finishBlocking()
    }.onFailure {
      e => logger.error(s"Failed to run GC for ref=${hashOrCDir}: $e", e)
    }
  }

  private def getObject(mdRepo: MetadataRepository, oid: String) = Try {
    val md = mdRepo.getObject(oid)
    val hash = new Array[Byte](20)
    md.stat.treeHash.duplicate().get(hash)
    (hash, md.stat.treePageId)
  }

}
