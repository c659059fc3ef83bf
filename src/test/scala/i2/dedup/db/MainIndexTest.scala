package i2.dedup.db

import org.junit.Assert._
import org.junit.Test

import i2.dedup.ShaHash

class MainIndexTest {
  private def index(slots: Int) = new DefaultMainIndex(BufferSet(slots * 10L), 8, 500)
  private def hash(i: Int) = ShaHash(BigInt(i).toByteArray)
  private val noRead = (_: Long) => fail("hashReader called").asInstanceOf[Array[Byte]]

  /** Two hashes that share bytes 0-9, i.e. bucket and tag, and differ only at byte 19. */
  private def twins = {
    val a = new Array[Byte](20); a(0) = 7; a(9) = 3
    val b = a.clone; b(19) = 1
    (new ShaHash(a), new ShaHash(b))
  }

  @Test def findsWhatItStoredInANearlyFullTable(): Unit = {
    val idx = index(1000)
    val n = 900 // 90% load needs cuckoo moves
    val base = 1L << 62
    (1 to n).foreach(i => idx.add(hash(i), base + i)(v => hash((v - base).toInt).value))
    // a short-key collision yields a wrong candidate first; the retry token moves past it
    def find(i: Int, r: Option[(Long, MainIndex.RetryToken)]): Option[Long] = r match {
      case Some((v, _)) if v == base + i => Some(v)
      case Some((_, t)) => find(i, idx.lookup(hash(i), t))
      case None => None
    }
    assertTrue((1 to n).forall(i => find(i, idx.lookup(hash(i))).isDefined))
  }

  @Test def shortKeyCollisionIsResolvedWithTheHashReader(): Unit = {
    val (a, b) = twins
    val idx = index(100)
    val stored = Map(1L -> a.value, 2L -> b.value, 3L -> a.value)
    idx.add(a, 1L)(noRead)
    idx.add(b, 2L)(stored) // reads value 1's hash: another key, so both are kept
    idx.add(a, 3L)(stored) // same key as value 1: replaces it
    val first = idx.lookup(a)
    assertEquals(3L, first.get._1)
    assertEquals(2L, idx.lookup(a, first.get._2).get._1)
    assertEquals(None, idx.lookup(a, idx.lookup(a, first.get._2).get._2))
  }

  @Test def hashReaderFailurePropagatesAndStoresNothing(): Unit = {
    val (a, b) = twins
    val idx = index(100)
    idx.add(a, 1L)(noRead)
    try { idx.add(b, 2L)(_ => throw new IllegalStateException); fail() }
    catch { case _: IllegalStateException => }
    assertEquals(1, idx.clean(_ => true))
  }

  @Test def cleanDropsWhatThePredicateSelects(): Unit = {
    val idx = index(100)
    (1 to 10).foreach(i => idx.add(hash(i), i)(noRead))
    assertEquals(5L, idx.clean(_ % 2 == 0))
    assertTrue((1 to 10).forall(i => idx.lookup(hash(i)).exists(_._1 == i) == (i % 2 == 1)))
  }

  @Test def splitViewsTheSameMemory(): Unit = {
    val bs = BufferSet(100)
    bs.segments.head.put(42, 9.toByte)
    val parts = BufferSet.split(bs, 30).segments
    assertEquals(Seq(30, 30, 30, 10), parts.map(_.remaining))
    assertEquals(9, parts(1).get(12))
  }
}
