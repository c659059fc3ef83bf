package i2.dedup.db

import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.ThreadLocalRandom

import i2.dedup.Hashable
import i2.dedup.util.Logging

object DefaultMainIndex {
  private val SlotBytes = 10
  private val BucketSlots = 4
  /** Set in the stored word of a used slot; an empty slot is all zero. */
  private val Used = Long.MinValue
}

/**
 * Bucketised cuckoo hash table in the memory of bs. A slot is 10 bytes: a 16-bit tag (hash bytes 8-9)
 * and a word holding the value with the top bit set. Buckets hold 4 slots. A key lives in bucket b1
 * (hash bytes 0-7) or b2 = alt(b1, tag); alt is its own inverse, so entries can be moved between
 * their two buckets without knowing their full hash. An insert moves at most maxCuckooRetries entries;
 * if none finds room, the last one moved is dropped. Lookups return the values of the key's slots with
 * its tag in slot order; after maxLookupRetries retries a lookup answers None.
 */
final class DefaultMainIndex(bs: BufferSet, maxLookupRetries: Int, maxCuckooRetries: Int) extends MainIndex with Logging {
  import DefaultMainIndex._
  import MainIndex.RetryToken

  private[this] val segs = bs.segments.toArray
  private[this] val segBytes = segs(0).capacity.toLong
  private[this] val buckets = segs.map(_.capacity.toLong).sum / (SlotBytes * BucketSlots)

  private[this] def seg(slot: Long) = segs((slot * SlotBytes / segBytes).toInt)
  private[this] def pos(slot: Long) = (slot * SlotBytes % segBytes).toInt
  private[this] def tagAt(slot: Long): Int = seg(slot).getShort(pos(slot)) & 0xFFFF
  private[this] def wordAt(slot: Long): Long = seg(slot).getLong(pos(slot) + 2)
  private[this] def put(slot: Long, tag: Int, word: Long): Unit = {
    seg(slot).putShort(pos(slot), tag.toShort)
    seg(slot).putLong(pos(slot) + 2, word)
  }

  private[this] def tagOf(h: Hashable): Int = ByteBuffer.wrap(h.value).getShort(8) & 0xFFFF
  private[this] def alt(bucket: Long, tag: Int): Long =
    java.lang.Math.floorMod(((tag + 1) * 0x9E3779B97F4A7C15L >>> 1) - bucket, buckets)

  /** The slots h may occupy: those of its first bucket, then those of its second. */
  private[this] def candidates(h: Hashable, tag: Int): Array[Long] = {
    val b1 = java.lang.Math.floorMod(ByteBuffer.wrap(h.value).getLong(0), buckets)
    val b2 = alt(b1, tag)
    val both = if (b1 == b2) Array(b1) else Array(b1, b2)
    both.flatMap(b => (0 until BucketSlots).map(b * BucketSlots + _))
  }

  private[this] def emptySlot(bucket: Long): Long =
    (0 until BucketSlots).map(bucket * BucketSlots + _).find(wordAt(_) >= 0).getOrElse(-1L)

  def clean(dropIf: Long => Boolean): Long = synchronized {
    var dropped = 0L
    var slot = 0L
    while (slot < buckets * BucketSlots) {
      val w = wordAt(slot)
      if (w < 0 && dropIf(w & ~Used)) {
        put(slot, 0, 0L)
        dropped += 1
      }
      slot += 1
    }
    dropped
  }

  def add(h: Hashable, value: Long)(hashReader: Long => Array[Byte]): Unit = synchronized {
    val tag = tagOf(h)
    val cands = candidates(h, tag)
    // an entry of the same key is overwritten; one with the same value needs no reading
    val same = cands.find { slot =>
      val w = wordAt(slot)
      w < 0 && tagAt(slot) == tag && (w == (value | Used) || Arrays.equals(hashReader(w & ~Used), h.value))
    }
    val free = same.orElse(cands.find(wordAt(_) >= 0))
    if (free.isDefined) {
      put(free.get, tag, value | Used)
    } else {
      // cuckoo: evict a random entry of the bucket and move it to its other bucket
      val rnd = ThreadLocalRandom.current
      var bucket = cands(rnd.nextInt(cands.length)) / BucketSlots
      var t = tag
      var w = value | Used
      var kicks = 0
      var slot = -1L
      while (slot < 0 && kicks < maxCuckooRetries) {
        val victim = bucket * BucketSlots + rnd.nextInt(BucketSlots)
        val (vt, vw) = (tagAt(victim), wordAt(victim))
        put(victim, t, w)
        t = vt
        w = vw
        bucket = alt(bucket, t)
        slot = emptySlot(bucket)
        kicks += 1
      }
      if (slot >= 0) put(slot, t, w)
      else logger.debug(f"Index full after $kicks%d moves, dropped value ${w & ~Used}%d")
    }
  }

  def lookup(h: Hashable): Option[(Long, RetryToken)] = find(h, 0, 0)

  def lookup(h: Hashable, t: RetryToken): Option[(Long, RetryToken)] =
    if (t.returned > maxLookupRetries) None else find(h, t.next, t.returned)

  private[this] def find(h: Hashable, from: Int, returned: Int): Option[(Long, RetryToken)] = synchronized {
    val tag = tagOf(h)
    val cands = candidates(h, tag)
    (from until cands.length).find(i => wordAt(cands(i)) < 0 && tagAt(cands(i)) == tag)
      .map(i => (wordAt(cands(i)) & ~Used, new RetryToken(i + 1, returned + 1)))
  }
}
