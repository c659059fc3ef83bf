/*
 * Routes each chunk directory's hash pairs into per-shard byte buffers, chosen by the low bits of
 * the first hash, and passes each full buffer with its shard index to submit. apply makes two
 * passes: content entries flagged 1, then page-id entries flagged 0 with recent repeats dropped.
 * It keeps up to four pending result futures, so callers run behind the marking. finish must be
 * called last to submit partial buffers and gather the pending results.
 */
package i2.dedup.streaming.newgc

import java.nio.{ByteOrder, ByteBuffer}

import com.twitter.util.Future
import i2.dedup.repo2.{PageId, ChunkDir}
import i2.dedup.util.Logging

import scala.collection.mutable

/**
 * Receive input and shard it according to BF shards to which they belong.
 */
final class BFSharder(perShardCapacity: Int,
                      nshards: Int,
                      submit: (ByteBuffer, Int) => Future[Int])
  extends (ChunkDir => Future[Int])
  with Logging {
  require((nshards & (nshards - 1)) == 0, "nshards must be a power of 2")
  require(nshards <= 127)

  val MAX_QUEUE_DEPTH = 4

  private[this] val mask = nshards - 1
  private[this] def allocate(i: Int): ByteBuffer = {
    val pref = buffers(i)
    // Each entry is one flag byte plus two longs, 17 bytes, so a buffer holds exactly
    // perShardCapacity entries. The old buffer is returned, which is null on the first call.
    buffers(i) = ByteBuffer.allocate(perShardCapacity * (8 + 8 + 1))
    buffers(i).order(ByteOrder.LITTLE_ENDIAN)
    pref
  }
  private[this] val buffers = new Array[ByteBuffer](nshards)
  for (i <- 0 until nshards) allocate(i)

  private[this] val asyncQueue = mutable.Queue.empty[Future[Int]]

  override def apply(c: ChunkDir): Future[Int] = {
    val firstRes = Future.value(0)
    var res = firstRes
    c.sample(1) { (hash, pageId, cstart, clen) =>
      val r = buffer(hash, pageId)
      if (r.isDefined) res = res.join(r.get).map(l => l._1 + l._2)
    }
    c.sample(1) { (_, pageId, _, _) =>
      val r = markPageId(pageId)
      if (r.isDefined) res = res.join(r.get).map(l => l._1 + l._2)
    }
    if (res eq firstRes) {
      res
    } else {
      asyncQueue.enqueue(res)
      // With a depth of four, the fourth enqueue returns the oldest future, so from then on each
      // call waits on work three calls older. Earlier calls return 0.
      if(asyncQueue.length >= MAX_QUEUE_DEPTH) asyncQueue.dequeue() else Future.value(0)
    }
  }

  def apply(hash: Array[Byte], pageId: PageId): Option[Future[Int]] = {
    val res1 = buffer(hash, pageId)
    val res2 = buffer(pageId)
    if (res1.isDefined) {
      if (res2.isDefined) {
        Some(res1.get.join(res2.get).map(l => l._1 + l._2))
      } else {
        res1
      }
    } else if (res2.isDefined) {
      res2
    } else None
  }

  /**
   * A page id that matches any of the last four marked ones is skipped, so pages A, B, A yield
   * only two entries.
   */
  private[this] val previousPageIds = Array[PageId](-1, -1, -1, -1)
  private[this] def markPageId(pageId: PageId): Option[Future[Int]] = {
    if ((pageId != previousPageIds(0)) &&
      (pageId != previousPageIds(1)) &&
      (pageId != previousPageIds(2)) &&
      (pageId != previousPageIds(3))) {
      // Remember the four most recently marked pageIds

      previousPageIds(3) = previousPageIds(2)
      previousPageIds(2) = previousPageIds(1)
      previousPageIds(1) = previousPageIds(0)
      previousPageIds(0) = pageId

      buffer(pageId)
    } else {
      None
    }
  }

  private type AppendResult = Option[Future[Int]]
  private[this] def buffer(pageId: PageId): AppendResult = {
    buffer(
      h1 = BFHasher.hash1(pageId),
      h2 = BFHasher.hash2(pageId),
      countJunk = false)
  }

  private[this] def buffer(hash: Array[Byte], pageId: PageId): AppendResult = {
    buffer(
      h1 = BFHasher.hash1(hash, pageId),
      h2 = BFHasher.hash2(hash, pageId),
      countJunk = true)
  }

  private[this] def buffer(h1: Long,
                     h2: Long,
                     countJunk: Boolean): AppendResult = {
    var result: AppendResult = None
    val shardIdx = h1.toInt & mask
    // Fullness is checked before writing, so a full buffer is submitted only when the next entry
    // for its shard arrives.
    if (!buffers(shardIdx).hasRemaining) {
      logger.debug(s"Allocating and yieled a (new) buffer at shard $shardIdx")
      val previousBuffer = allocate(shardIdx)
      previousBuffer.flip()
      result = Some(submit(previousBuffer, shardIdx))
    }
    //todo pack instead?
    buffers(shardIdx)
      .put(if (countJunk) 1: Byte else 0: Byte)
      .putLong(h1)
      .putLong(h2)
    result
  }

  /**
   * Submits every non-empty buffer, flipped for reading, together with the queued futures, and
   * sums their counts.
   */
  def finish(): Future[Int] = {
    Future.collect(
      buffers.
        zipWithIndex.
        filter(_._1.position > 0).
        map(v => submit(v._1.flip().asInstanceOf[ByteBuffer], v._2)) ++ asyncQueue
    ).map(_.sum)
  }
}
