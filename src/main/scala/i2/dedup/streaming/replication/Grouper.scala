/*
 * Turns a stream of traversal decisions into replication messages, batching consecutive new raw
 * chunks under their Refs parent so their bytes come from upstream in one fetch bounded by the
 * group size. Refs chunks pass straight through and become the parent. New raw chunks are marked
 * in a bitset and queued. Raw dups and DoneTree either pass through or queue behind pending items
 * so output order is kept. apply builds one mutable state and returns a function closing over it,
 * so decisions must be fed one at a time in stream order.
 */
package i2.dedup.streaming.replication

import com.twitter.concurrent.Spool
import com.twitter.concurrent.Spool.seqToSpool
import com.twitter.util.Future
import i2.dedup.BufferedBitset
import i2.dedup.repo2.{ChunkType, Constants}
import i2.dedup.streaming.replication.StreamMsg._
import i2.dedup.util.Logging
import java.nio.ByteBuffer

import scala.collection.mutable

object Grouper {
  class UnsupportedStateException(d:AbstractMsg, g:GroupingState) extends RuntimeException(
    "Grouper: Invalid decision %s in state %s".format(d,g))

  private final class GroupingState(upstream:ReplicationDataInterface, maxGroupSize:Long) extends Logging {
    require(maxGroupSize <= Constants.REPLICATION_BUFFER)
    // The lower bound lets an empty group accept any chunk of up to MAX_CHUNK_SIZE bytes.
    require(maxGroupSize >= Constants.MAX_CHUNK_SIZE)

    private[this] var bytes = 0L
    /**
     * Position of the next raw chunk within the current parent, counting both New and Dup; only
     * reset per tree, not per group.
     */
    private[this] var index = 0
    private[this] var bs:BufferedBitset = _
    private[this] var pending = mutable.Queue.empty[ReplicationMsg]
      pending.sizeHint(1024)
    private[this] var parent:New = _

    reset()

    @inline private[this] def canFeed(n:New) = bytes + n.bytes <= maxGroupSize

    def feed(n:New) = {
      if (n.ctype == ChunkType.Refs) { // push downstream
        parent = n
        Future.value(n *:: Future.value(Spool.empty[ReplicationMsg]))
      } else {
        require(parent != null)
        require(n.ctype == ChunkType.Raw)
        // Shift runs before this chunk is recorded, so it starts the next group: with maxGroupSize
        // 100, bytes 80 and n.bytes 30, 110 > 100 flushes the 80-byte group and bytes becomes 30.
        val result = if (!canFeed(n)) shift else Future.value(Spool.empty[ReplicationMsg])
        bs.set(index)
        index += 1
        bytes += n.bytes
        pending += n
        assert(bytes <= maxGroupSize)
        result
      }
    }

    def feed(d:Dup) = {
      require(parent != null)
      require(d.ctype == ChunkType.Raw)
      index += 1
      // A dup can only pass through when nothing is queued; otherwise it would overtake earlier
      // queued messages.
      if (pending.isEmpty) { // push downstream
        Future.value(d *:: Future.value(Spool.empty[ReplicationMsg]))
      } else {
        pending += d
        Future.value(Spool.empty[ReplicationMsg])
      }
    }

    def feed(d:DoneTree) = {
      val result = if (pending.isEmpty) {
        Future.value(d *:: Future.value(Spool.empty[ReplicationMsg]))
      } else {
        pending += d
        shift
      }
      // shift has already captured parent, bs and pending, so clearing them here does not touch the
      // pending fetch. The next tree must start with a new Refs parent.
      reset()
      result
    }

    private[this] def shift = {
      // take state
      val total = bytes
      val tree = parent.hash
      val pageId = parent.pageId
      val bitset = bs.buffer
      // Captured before the queue is cleared below, so the emitted spool keeps this group's
      // messages.
      val spool = pending.toSpool
      logger.trace("Grouped {} / {} items; bytes={}; spool={}", pending.length, spool.isEmpty, total, spool)

      // reset state
      pending.clear()
      bytes = 0L
      bs = BufferedBitset(2048)

      upstream.getChunksFromTree(ByteBuffer.wrap(tree), pageId, bitset).map { buf:ByteBuffer =>
        logger.trace("getChunks() returned: {}", buf)
        assert(buf.remaining() == total, s"Wrong buffer size in Grouper, total=$total, buf.remaining=${buf.remaining()}.")
        val block = new DataBlock(buf)
        // Downstream gets the fetched data block first, then the New and Dup messages it belongs
        // to.
        block *:: Future.value(spool)
      }.onFailure(e => logger.error("G: getChunksFromTree failed: " + e))
    }

    def reset() = {
      bytes = 0L
      index = 0
      bs = BufferedBitset(2048)
      parent = null
      pending.clear() // invariant: empty anyway
    }

    override def toString() =
      "G(maxGroupSize=" + maxGroupSize + ",bytes=" + bytes + ",index=" + index +",parent=" + parent +",q=" + pending + ")"
  }

  type Fn = TraversalDecision => Future[Spool[ReplicationMsg]]

  def apply(c:ReplicationDataInterface, maxGroupSize:Long):Fn = {
    val g = new GroupingState(c, maxGroupSize)
    loop(g) _
  }

  def loop(g:GroupingState)(d:TraversalDecision):Future[Spool[ReplicationMsg]] = d match {
    case n:New if n.ctype==ChunkType.Refs || n.ctype==ChunkType.Raw => g.feed(n)
    // Refs dups leave the grouping state untouched.
    case d:Dup if d.ctype==ChunkType.Refs => Future.value(d *:: Future.value(Spool.empty[ReplicationMsg]))
    case d:Dup if d.ctype==ChunkType.Raw => g.feed(d)
    case d:DoneTree => g.feed(d)
  }

}
