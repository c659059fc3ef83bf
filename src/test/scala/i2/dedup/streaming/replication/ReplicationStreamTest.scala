/*
 * Tests the replication pipeline from a root hash to a rebuilt object. An in-memory Upstream
 * serves chunk directories and raw chunk data, and a map-backed Lookup says which hashes the
 * downstream side already holds. Strategy.makeSpool, Fetcher.dedup and Grouper turn the root into
 * traversal decisions and then into replication messages, and the Tree fixture wires these stages
 * together. The tests collect the resulting spools, check the recorded upstream calls and filter
 * bytes, and feed the messages to Strategy with different writers and control streams. They also
 * exercise ReplicationTracker session limits and aborts.
 */
package i2.dedup.streaming.replication

import java.nio.ByteBuffer

import scala.collection.mutable.ArrayBuffer

import com.twitter.concurrent.Spool
import com.twitter.util.{Await, Future, FuturePool, Promise}
import i2.dedup.ShaHash
import i2.dedup.db.{BufferSet, DefaultMainIndex}
import i2.dedup.repo2.{Chunk, ChunkType, Constants, DefaultFormatter, PageId}
import i2.dedup.streaming.{FusedGcIndex, ReplicationTracker}
import i2.dedup.streaming.indexing.MainIndexStrategy
import i2.dedup.streaming.newgc.GcIndex
import i2.dedup.streaming.repository.FsRepositoryTest
import i2.dedup.streaming.replication.MainIndexDedupProcess.Lookup
import i2.dedup.streaming.replication.StreamMsg._
import org.junit.Assert._
import org.junit.Test

object ReplicationStreamTest {
  /**
   * Hashes the concatenation of all given arrays, so a parent's hash is sha(child hashes...) in
   * child order; reduce needs at least one array and throws on none.
   */
  def sha(a: Array[Byte]*): Array[Byte] = ShaHash(a.reduce(_ ++ _)).value

  /**
   * An upstream server over in-memory trees: chunk dirs by pageId, raw data by hash. Records the
   * fetches; getChunksFromTree reads bit i of the filter as byte i >>> 3, mask 1 << (i & 7).
   */
  class Upstream extends ReplicationDataInterface {
    /**
     * Directory bodies by page id; looking up a page that was never stored throws
     * NoSuchElementException, so an unexpected directory fetch fails the test.
     */
    val dirs = collection.mutable.Map[PageId, ByteBuffer]()
    val data = collection.mutable.Map[Seq[Byte], Array[Byte]]()
    /**
     * Calls in order, as "dir <page>" or "chunks <page> <indices>"; the tests compare the whole
     * list.
     */
    val calls = ArrayBuffer[String]()
    /**
     * A copy of each filter as received, so the tests can check its exact bytes.
     */
    val filters = ArrayBuffer[Seq[Byte]]()

    /** Stores a directory of (hash, pageId, size, type) under the given lead id. */
    def dir(pageId: PageId, leadId: Array[Byte], entries: Seq[(Array[Byte], PageId, Long, ChunkType.Type)]): Unit = {
      val f = DefaultFormatter.chunkDirFormatter(0L, DefaultFormatter.chunkdirBuffer(entries.size))
      // Entries are appended with cumulative end offsets: sizes 10 and 11 give ends 10 and 21.
      entries.foldLeft(0L) { case (end, (h, p, len, t)) => f.append(h, p, end + len, t); end + len }
      // The finished page is parsed back and only its body is kept, which is what both fetch
      // methods serve.
      dirs(pageId) = DefaultFormatter.parse(f.finish(pageId, leadId)._2) match { case Chunk.Page(body, _) => body }
    }

    def getSingleChunkBinary(hash: ByteBuffer, pageId: PageId) = {
      calls += s"dir $pageId"
      // duplicate gives each reader its own position over the same bytes, so repeated fetches see
      // the full body.
      Future.value(dirs(pageId).duplicate)
    }

    def getChunksFromTree(hash: ByteBuffer, pageId: PageId, filter: ByteBuffer) = {
      val cdir = DefaultFormatter.chunkDir(dirs(pageId).duplicate)
      // Copies the filter through a duplicate so the caller's buffer position is left alone.
      val bytes = new Array[Byte](filter.remaining); filter.duplicate.get(bytes); filters += bytes.toSeq
      // Entry i is picked when bit i & 7 of filter byte i >>> 3 is set: for i = 9 that is byte 1
      // with mask 0x02.
      val picked = (0 until cdir.length).filter(i => (filter.get(i >>> 3) & (1 << (i & 7))) != 0)
      calls += s"chunks $pageId ${picked.mkString(",")}"
      // Returns the raw bytes of the picked entries concatenated in directory order.
      Future.value(ByteBuffer.wrap(picked.flatMap(i => data(cdir(i)._1.toSeq)).toArray))
    }
  }

  def lookup(found: Map[Seq[Byte], PageId]): Lookup = new Lookup {
    // Answers by hash alone; the page id and chunk type are ignored, and a hash absent from the
    // map gives None.
    def apply(h: Array[Byte], p: PageId, t: ChunkType.Type) = found.get(h.toSeq)
    def flush(): Unit = ()
  }

  /**
   * Blocks until the whole spool is materialized.
   */
  def collect[A](s: Future[Spool[A]]): Seq[A] = Await.result(s.flatMap(_.toSeq))

  /**
   * Root R (page 10) over T1 (page 11, ten raw leaves, leaf i has 10+i bytes) and T2 (page 12,
   * 500 bytes). Leaves 1 and 3-7 and the whole of T2 are already present downstream.
   */
  class Tree {
    val up = new Upstream
    /**
     * Leaf i holds 10+i copies of byte i, so sizes run from 10 to 19 and every leaf hash differs.
     */
    val leaves = (0 until 10).map(i => Array.fill(10 + i)(i.toByte))
    val hashes = leaves.map(sha(_))
    leaves.foreach(l => up.data(sha(l).toSeq) = l)
    /**
     * No data exists for T2; its hash only has to differ from the others, since the expected calls
     * never fetch page 12.
     */
    val t1 = sha(hashes: _*)
    val t2 = sha("t2".getBytes)
    val root = sha(t1, t2)
    /**
     * 10+11+...+19 = 145, so the object size is 645.
     */
    val t1Size = leaves.map(_.length.toLong).sum
    val size = t1Size + 500
    // Leaves get page ids 100 to 109; their cumulative ends in T1's directory run 10, 21, ... 145.
    up.dir(11, t1, hashes.zipWithIndex.map { case (h, i) => (h, 100L + i, leaves(i).length.toLong, ChunkType.Raw) })
    up.dir(10, root, Seq((t1, 11L, t1Size, ChunkType.Refs), (t2, 12L, 500L, ChunkType.Refs)))
    /**
     * The new leaves are therefore 0, 2, 8 and 9, 59 bytes in all; the present leaves 1 and 3-7
     * hold 86 bytes.
     */
    val present = Seq(1, 3, 4, 5, 6, 7).map(i => hashes(i).toSeq -> (1000L + i)).toMap + (t2.toSeq -> 77L)

    def decisions: Future[Spool[TraversalDecision]] =
      // The root's decision stream is flat-mapped through dedup against the present map; the
      // expected calls show directories fetched only for R and T1.
      Strategy.makeSpool(root, 10, size).flatMap(_.flatMap(Fetcher.dedup(lookup(present), Fetcher.replicate(up))))

    def replicationMsgs: Future[Spool[ReplicationMsg]] =
      // Grouper turns the decisions into messages, with REPLICATION_BUFFER as its buffer size.
      decisions.flatMap(_.flatMap(Grouper(up, Constants.REPLICATION_BUFFER)))
  }
}

class ReplicationStreamTest {
  import ReplicationStreamTest._

  @Test def treeBecomesDirFetchesAndOneFilteredChunkFetchInStreamOrder(): Unit = {
    val t = new Tree
    val msgs = collect(t.replicationMsgs)
    // Only the directories of new trees are fetched, and the new leaves of T1 in one group.
    assertEquals(Seq("dir 10", "dir 11", "chunks 11 0,2,8,9"), t.up.calls)
    // Labels each message: Refs messages by whether they carry the root, leaf messages by their
    // index in hashes.
    val shape = msgs.map {
      case New(h, _, _, _, _, ChunkType.Refs) => if (h sameElements t.root) "R" else "T1"
      case New(h, _, _, _, _, _) => "new" + t.hashes.indexWhere(_ sameElements h)
      case Dup(h, _, p, _, _, ChunkType.Refs) => "dupT2@" + p
      case Dup(h, _, p, _, _, _) => "dup" + t.hashes.indexWhere(_ sameElements h)
      case DataBlock(b) => "data" + b.remaining
      case DoneTree(h, l) => "done" + l
    }
    // The DataBlock carries the four new leaves' 10+12+18+19 = 59 bytes and comes right after T1's
    // New, ahead of the leaf decisions; T1 ends with done1, before T2's Dup on page 77 and the
    // root's done0.
    assertEquals(Seq("R", "T1", "data" + (10 + 12 + 18 + 19), "new0", "dup1", "new2", "dup3", "dup4", "dup5",
      "dup6", "dup7", "new8", "new9", "done1", "dupT2@77", "done0"), shape)
  }

  @Test def filterBitIsByteOfIndexShiftedThreeMaskedByLowBits(): Unit = {
    val t = new Tree
    // Leaves 0 and 2 set bits 0 and 2 of byte 0 (0x05), and leaves 8 and 9 set bits 0 and 1 of
    // byte 1 (0x03); a single 256-byte filter is sent.
    collect(t.replicationMsgs)
    // new leaves 0, 2, 8 and 9 of T1
    assertEquals(Seq(Seq[Byte](0x05, 0x03) ++ Seq.fill(254)(0.toByte)), t.up.filters)
  }

  @Test def fullGroupIsFetchedBeforeTheChunkThatOverflowsItAndPositionsKeepCounting(): Unit = {
    val up = new Upstream
    // Three 40000-byte leaves; with MAX_CHUNK_SIZE as the buffer size, the expected calls show
    // each leaf fetched on its own.
    val leaves = (0 until 3).map(i => Array.fill(40000)(i.toByte))
    leaves.foreach(l => up.data(sha(l).toSeq) = l)
    val parent = sha(leaves.map(sha(_)): _*)
    // All three leaves share page id 1 but keep directory positions 0, 1 and 2, which become the
    // filter indices of the three fetches.
    up.dir(5, parent, leaves.map(l => (sha(l), 1L, l.length.toLong, ChunkType.Raw)))
    // The leaves sit at offsets 0, 40000 and 80000 under a 120000-byte parent, and the DoneTree
    // closes the parent.
    val in: Seq[TraversalDecision] = New(parent, 0, 5, 120000, 0, ChunkType.Refs) +:
      leaves.zipWithIndex.map { case (l, i) => New(sha(l), 40000L * i, 1, 40000, 1, ChunkType.Raw) } :+
      DoneTree(parent, 0)
    val out = collect(Future.value(Spool.seqToSpool(in).toSpool).flatMap(_.flatMap(Grouper(up, Constants.MAX_CHUNK_SIZE))))
    assertEquals(Seq("chunks 5 0", "chunks 5 1", "chunks 5 2"), up.calls)
    // Each DataBlock comes just before a leaf New, matching one fetch per leaf.
    assertEquals(Seq("New", "DataBlock", "New", "DataBlock", "New", "DataBlock", "New", "DoneTree"),
      out.map(_.getClass.getSimpleName))
  }

  @Test def strategyRebuildsTheTreeAndVerifiesEveryHash(): Unit = {
    val t = new Tree
    val w = new VerifyingObjectWriter
    // Future.never as the control stream means no abort, so the run ends only with the message
    // stream.
    val res = Await.result(t.replicationMsgs.flatMap(Strategy(Strategy.Session("s", w), _, Future.never)))
    // The result holds -1 first and the root hash second, and verify must pass for the root.
    assertEquals(-1L, res.get._1)
    assertArrayEquals(t.root, res.get._2)
    w.verify(t.root)
  }

  @Test def riWriterSnapshotWritesAndIndexesTheOpenRawPage(): Unit = {
    val repo = FsRepositoryTest.open(FsRepositoryTest.newPaths())
    // Separate main indexes serve the dedup strategy and the GC index.
    val is = new MainIndexStrategy(new DefaultMainIndex(BufferSet(100000L * 10), 8, 500), 8)
    val gc = new GcIndex(repo.newHandle(), 10, new DefaultMainIndex(BufferSet(10000L * 10), 8, 500))
    val w = new RIObjectWriter(is, new FusedGcIndex(gc, new FusedGcIndex.Fuse), repo.newHandle(), FuturePool.immediatePool,
      new ReplicationTracker.Session("s", "obj"))
    val t = new Tree
    // The writer is opened on T1 before its leaves are appended.
    Await.result(w.push(t.t1, 0))
    // Leaves go in raw, each with its own hash.
    t.leaves.foreach(l => w.appendChunk(sha(l), ByteBuffer.wrap(l)))
    // only raw chunks are buffered, no metadata page is open: the snapshot names their page
    val pageId = Await.result(w.snapshot).head(0)._2
    // The page named by the snapshot must already be in the repository, and leaf 0 must already be
    // in the index.
    assertTrue(repo.newHandle().pageOffset(pageId).isDefined)
    assertTrue(is.lookup(new ShaHash(t.hashes(0))).isDefined)
  }

  @Test def objectSizeIsSkippedPlusNewRawPlusDupRaw(): Unit = {
    val t = new Tree
    val m = new Metrics.Collector
    // Each decision passes through the collector unchanged, so counting does not alter the stream.
    collect(t.decisions.map(_.map { d => m.onDecision(d); d }))
    val s = m.toLiveStats
    // T2's 500 skipped bytes plus 59 new and 86 duplicate raw bytes give 645; the two new metadata
    // chunks are R and T1.
    assertEquals(t.size, s.skippedBytes + s.newRawBytes + s.dupRawBytes)
    assertEquals((500L, 10L + 12 + 18 + 19, 4L, 2L), (s.skippedBytes, s.newRawBytes, s.newRawChunks, s.newMdChunks))
  }

  @Test def trackerLimitsSessionsAndStopEngineAbortsTheReplication(): Unit = {
    // With one session allowed, a second registration returns None while the first stays
    // registered.
    val tracker = new ReplicationTracker(1)
    val s = tracker.register("obj").get
    assertEquals(None, tracker.register("other"))
    // Aborting an unknown session id yields false.
    assertFalse(Await.result(tracker.abortSession("nope")))
    assertTrue(Await.result(tracker.abortSession(s.sessionId)))
    val t = new Tree
    // The session was aborted before the stream began, so Strategy returns None instead of a
    // result.
    val res = Await.result(t.replicationMsgs.flatMap(Strategy(Strategy.Session(s.sessionId, NullObjectWriter), _, s.controlStream)))
    assertEquals(None, res)
    tracker.deregister(s)
    // an abort met after a message that yielded the tree ends the replication as None too
    val s2 = tracker.register("obj").get
    // The rest of the stream stays open until setValue, so the abort lands between the first
    // message and the last.
    val rest = new Promise[Spool[ReplicationMsg]]
    val res2 = Strategy(Strategy.Session(s2.sessionId, NullObjectWriter),
      Dup(t.root, 0, 77, t.size, 0, ChunkType.Refs) *:: rest, s2.controlStream)
    tracker.abortSession(s2.sessionId)
    rest.setValue(DoneTree(t.root, 0) *:: Future.value(Spool.empty[ReplicationMsg]))
    assertEquals(None, Await.result(res2))
    tracker.deregister(s2)
    // After both deregistrations no session is left.
    assertEquals(Nil, Await.result(tracker.listSessions))
  }
}
