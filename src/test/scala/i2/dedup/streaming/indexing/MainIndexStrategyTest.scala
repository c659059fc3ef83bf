/*
 * Tests MainIndexStrategy over a real DefaultMainIndex with a sample rate of 4: indexing two
 * hand-built page directories, looking hashes up and dropping one page's entries while the other
 * page's stay.
 */
package i2.dedup.streaming.indexing

import java.nio.ByteBuffer

import org.junit.Assert._
import org.junit.Test

import i2.dedup.ShaHash
import i2.dedup.db.{BufferSet, DefaultMainIndex}
import i2.dedup.repo2.DefaultFormatter

class MainIndexStrategyTest {
  private def hash(i: Int) = ShaHash(BigInt(i).toByteArray)

  /** A page directory of 10 entries hashed from first.., as the formatter writes it after the chunk header. */
  private def directory(first: Int) = {
    // A 16-byte header (magic, page id 77, a zero int) followed by 10 entries of 28 bytes: the
    // 20-byte hash, an offset of 100*(i+1) and a length of 100.
    val b = ByteBuffer.allocate(16 + 28 * 10)
    b.putInt(DefaultFormatter.HDR_COMPRESSED_MAGIC).putLong(77L).putInt(0)
    (0 until 10).foreach(i => b.put(hash(first + i).value).putInt(100 * (i + 1)).putInt(100))
    b.flip()
    DefaultFormatter.pageDirectory(0L, b)
  }

  @Test def indexesEverySampleRateThEntryAndDropRemovesThem(): Unit = {
    val s = new MainIndexStrategy(new DefaultMainIndex(BufferSet(1000), 8, 100), 4)
    val (page, other) = ((3L << 31) | 131072, (3L << 31) | 200000)
    s.index(page, directory(0))(_ => Array.emptyByteArray)
    s.index(other, directory(100))(_ => Array.emptyByteArray)
    val refs = (0 until 10).map(i => s.lookup(hash(i)).map(_._1))
    // The reference is the page's packed offset shifted left 12 with the entry index in the low
    // bits, and with rate 4 only entries 0, 4 and 8 are indexed.
    assertEquals((0 until 10).map(i => Some((page << 12) | i).filter(_ => i % 4 == 0)), refs)

    s.drop(page, directory(0))
    assertTrue((0 until 10).forall(i => s.lookup(hash(i)).isEmpty))
    // Entry 0 of the other page is the only one of its entries checked, and it must survive the
    // drop.
    assertEquals(Some(other << 12), s.lookup(hash(100)).map(_._1))
  }
}
