/*
 * Runs GCProcess on a repository from FsRepositoryTest's helpers. One test deletes one of two
 * stored objects and expects the collector to rewrite one logfile, shrink byte and page counts,
 * forget the deleted root and keep the live object readable. Another forces recreation with
 * encryption on for an object large enough for big chunk directories. A third checks that sharded
 * bloom filters find every hash they were given.
 */
package i2.dedup.streaming.newgc

import java.nio.ByteBuffer

import com.twitter.conversions.time._
import com.twitter.util.{Await, Future}
import i2.dedup.BloomFilter
import i2.dedup.db.{BufferSet, DefaultMainIndex}
import i2.dedup.streaming.{DedupStats, GcProgressMeter}
import i2.dedup.streaming.indexing.MainIndexStrategy
import i2.dedup.streaming.repository.FsRepositoryTest._
import i2.dedup.streaming.thrift.{DedupImageHeader, GcRecreateMode, ObjectMetadata}
import org.junit.Assert._
import org.junit.Test

import scala.util.Random

class GcTest {

  @Test def gcFreesTheDeletedObjectAndKeepsTheLiveOne(): Unit = {
    val repo = open(newPaths())
    val mainIndex = new DefaultMainIndex(BufferSet(100000L * 10), 8, 500)
    val is = new MainIndexStrategy(mainIndex, 8)
    val (kept, dropped) = (data(100 * 4096, 1), data(100 * 4096, 2))
    // Each object is 100 pages' worth of seeded data; store returns the root hash and root page
    // id, which the header records and the checks below reuse.
    val Seq(keptRoot, droppedRoot) = for ((oid, bytes) <- Seq("kept" -> kept, "dropped" -> dropped)) yield {
      val root = store(repo, is, bytes, new DedupStats)
      repo.putObject(oid, DedupImageHeader(ObjectMetadata(ByteBuffer.wrap(root._1), root._2, bytes.length, 1L)))
      root
    }
    // The flush comes before the delete so both objects are on disk and the collector has garbage
    // to find.
    repo.flush()
    repo.deleteObject("dropped")
    val before = repo.stats

    // Logfiles with any garbage are rewritten, and cleanIndex drops index refs whose packed
    // offset, the ref without its 12 low index bits, falls inside the logfile.
    val params = GCProcess.GCParams(
      bfs = Array.fill(4)(new BloomFilter(1L << 20, 4)),
      persistentTrees = () => GCProcess.persistentObjects(repo),
      concurrentUploads = () => Future.value(Nil),
      repo = repo, mdRepo = repo, mainIS = is,
      metadataIndex = new DefaultMainIndex(BufferSet(10000L * 10), 8, 500),
      rewriteDecision = _.garbageBytes > 0,
      cleanIndex = l => mainIndex.clean(ref => l.startOffset <= (ref >>> 12) && (ref >>> 12) < l.maxOffset),
      pm = new GcProgressMeter, markConcurrency = 2, minDiskSpace = 0L, crypt = false,
      gcRecreateMode = GcRecreateMode.None, filename = None)
    val result = Await.result(GCProcess(params)._2, 30.seconds)

    // Only one logfile has a defined third element in its result, meaning it was rewritten.
    assertEquals(1, result.perLogfile.count(_._3.isDefined))
    val after = repo.stats
    // Byte usage must fall by more than the deleted object's size.
    assertTrue(s"$before -> $after", after.bytes < before.bytes - dropped.length)
    assertTrue(s"$before -> $after", after.pages < before.pages)
    val handle = repo.newHandle()
    assertTrue(handle.pageOffset(keptRoot._2).isDefined)
    assertEquals(None, handle.pageOffset(droppedRoot._2))
    handle.close()
    assertArrayEquals(kept, read(repo, keptRoot))
    assertFalse(params.pm.get.running)
  }

  @Test def recreateAllRewritesMetadataPagesWithChunkDirsLargerThanADataChunk(): Unit = {
    val repo = open(newPaths())
    val mainIndex = new DefaultMainIndex(BufferSet(100000L * 10), 8, 500)
    val is = new MainIndexStrategy(mainIndex, 8)
    // 4096 pages of 4096 bytes make the object's chunk directories large; rewriteDecision is
    // false, so only GcRecreateMode.All makes the collector rewrite.
    val bytes = data(4096 * 4096, 3)
    val root = store(repo, is, bytes, new DedupStats)
    repo.putObject("big", DedupImageHeader(ObjectMetadata(ByteBuffer.wrap(root._1), root._2, bytes.length, 1L)))
    repo.flush()
    val params = GCProcess.GCParams(
      bfs = Array.fill(4)(new BloomFilter(1L << 20, 4)),
      persistentTrees = () => GCProcess.persistentObjects(repo),
      concurrentUploads = () => Future.value(Nil),
      repo = repo, mdRepo = repo, mainIS = is,
      metadataIndex = new DefaultMainIndex(BufferSet(10000L * 10), 8, 500),
      rewriteDecision = _ => false, cleanIndex = _ => (),
      pm = new GcProgressMeter, markConcurrency = 2, minDiskSpace = 0L, crypt = true,
      gcRecreateMode = GcRecreateMode.All, filename = None)
    val result = Await.result(GCProcess(params)._2, 30.seconds)

    assertEquals(1, result.perLogfile.count(_._3.isDefined))
    // The recreation must finish without errors and the object must read back intact.
    assertEquals(0, params.pm.get.errors)
    assertArrayEquals(bytes, read(repo, root))
  }

  @Test def bloomFilterShardsHaveNoFalseNegativesForMarkedChunks(): Unit = {
    val bfs = Array.fill(4)(new BloomFilter(1L << 18, 4))
    val rnd = new Random(7)
    def chunks = Seq.fill(5000)((Array.fill(20)(rnd.nextInt.toByte), rnd.nextInt(1000).toLong))
    // chunks is a def, so each call draws 5000 new random pairs and the unmarked set differs from
    // the marked one.
    val (marked, unmarked) = (chunks, chunks)
    // The shard is chosen by the low two bits of hash1; BFShardedFilter must pick the same shard,
    // or marked chunks would be missed.
    for ((h, p) <- marked) bfs(BFHasher.hash1(h, p).toInt & 3).insert(BFHasher.hash1(h, p), BFHasher.hash2(h, p))
    val live = BFShardedFilter(bfs)
    assertTrue(marked.forall { case (h, p) => live(h, p) })
    // Fewer than 50 of 5000 unmarked pairs may match, a false-positive rate under 1%.
    assertTrue(unmarked.count { case (h, p) => live(h, p) } < 50)
  }
}
