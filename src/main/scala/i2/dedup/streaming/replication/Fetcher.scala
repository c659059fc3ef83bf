/*
 * Builds functions that expand one `TraversalDecision` into a lazy spool of decisions while
 * walking a chunk tree. `replicate` fetches a `Refs` chunk's directory upstream and turns it into
 * child `New` decisions followed by a `DoneTree` marker. `recursive` and `dedup` wrap such a
 * fetcher and reapply it down the tree. `dedup` first consults a `Lookup`, so chunks it finds
 * become `Dup` and are not descended into.
 */
package i2.dedup.streaming.replication

import java.nio.ByteBuffer

import com.twitter.concurrent.Spool
import com.twitter.util.Future
import i2.dedup.repo2.{ChunkDir, ChunkType}
import i2.dedup.streaming.replication.MainIndexDedupProcess.Lookup
import i2.dedup.streaming.replication.StreamMsg.{Dup, DoneTree, New, TraversalDecision}
import i2.dedup.util.Logging

import scala.collection.immutable.IndexedSeq

// Fetches nested layers of Refs via `f`
object Fetcher extends Logging {
  type Fetcher = TraversalDecision => Future[Spool[TraversalDecision]]

  /**
   * Emits `n` before its children, giving a pre-order walk in which each child's subtree is
   * expanded recursively. Other decisions pass through as single-element spools.
   */
  def recursive(f: Fetcher): Fetcher = {
    case n@New(_, _, _, _, _, ChunkType.Refs) =>
      Future {
        n *:: f(n).flatMap(_.flatMap(recursive(f)))
      }
    case other =>
      Future.value(other *:: Future.value(Spool.empty[TraversalDecision]))
  }

  def replicate(c: ReplicationDataInterface): Fetcher = {
    case n@New(_, _, _, _, _, ChunkType.Refs) =>
      fetchUpstream(c, n)
    case other => Future.value(other *:: Future.value(Spool.empty[TraversalDecision]))
  }

  /**
   * A hit from `l` yields `Dup` with the destination page and stops descent. A miss on a `Raw`
   * chunk is a leaf, and any other miss is expanded through `f`.
   */
  def dedup(l: Lookup, f: Fetcher): Fetcher = {
    case New(hash, offset, pageId, len, level, ctype) =>
      Future {
        l(hash, pageId, ctype) match {
          case Some(dstPid) =>
            Dup(hash, offset, dstPid, len, level, ctype) *:: Future.value(Spool.empty[TraversalDecision])
          case None =>
            ctype match {
              case ChunkType.Raw =>
                New(hash, offset, pageId, len, level, ctype) *:: Future.value(Spool.empty[TraversalDecision])
              case _ =>
                New(hash, offset, pageId, len, level, ctype) *:: f(New(hash, offset, pageId, len, level, ctype)).
                  flatMap(_.flatMap(dedup(l, f)))
            }
        }
      }
    // Input must contain only `New` and `DoneTree`, since `Dup` is produced here and never
    // consumed.
    case Dup(hash, offset, dstPid, len, level, ctype) => throw new RuntimeException("Illegal usage of Fetcher.dedup")
    case x@DoneTree(hash, level) => Future.value(x *:: Future.value(Spool.empty[TraversalDecision]))
  }

  private[this] def fetchUpstream(c: ReplicationDataInterface, n: New): Future[Spool[TraversalDecision]] = {
    var totalBytesSeen = 0l

    c.getChunkDir(ByteBuffer.wrap(n.hash), n.pageId) map { cdir =>
      val level = n.level + 1
      // An empty directory counts as metadata. Metadata children carry absolute offsets starting
      // at the parent's offset, while data children start at 0.
      val isMetadata = cdir.length == 0 || cdir(0)._4 == ChunkType.Refs
      val startOffset = if (isMetadata) n.offset else 0

      val (seq_, endOffset) = cdirToSpool(startOffset, cdir, level)
      val expectedEnd = n.offset + n.bytes
      val seq =
        // Data children must end exactly at the parent's length.
        if (!isMetadata && endOffset == n.bytes) {
          seq_
        } else if (isMetadata && endOffset == expectedEnd) {
          seq_
        } else if (isMetadata && endOffset != expectedEnd) {
          // Example: `n.offset` = 100 and `n.bytes` = 50 give an expected end of 150. An
          // `endOffset` of 160 gives `diff` = 10, so the first child shrinks by 10 and the rest
          // move back 10, ending at 150.
          val diff = endOffset - expectedEnd

          val firstNew_ = seq_.head
          val firstNew = firstNew_.copy(bytes = firstNew_.bytes - diff)

          val others_ = seq_.drop(1)
          val others = others_.map(e => e.copy(offset = e.offset - diff))

          val result = firstNew +: others

          logger.debug("fetchUpstream: shifted result by {} bytes", diff)
          assert(result.last.offset + result.last.bytes == n.offset + n.bytes)
          assert(result.head.offset == n.offset)
          assert(result.map(_.bytes).sum == n.bytes)
          result.foldLeft(startOffset) { case (offset, next) => assert(next.offset == offset); next.offset + next.bytes }
          result
        } else {
          assert(false, s"fetchUpstream fatal error: isMetadata=$isMetadata, startOffset=$startOffset," +
            s"endOffset=$endOffset,n=$n")
          null
        }
      // The marker follows all children and carries the parent's level, closing that subtree.
      val fini = Seq(DoneTree(n.hash, level - 1))
      Spool.seqToSpool(seq ++ fini).toSpool
    }
  }

  /**
   * Each directory entry's offset is that child's end. With start 0 and offsets [40, 100], the
   * children are (0, 40) and (40, 60), and the end is 100.
   */
  private[this] def cdirToSpool(startOffset: Long, cdir: ChunkDir, level: Int): (IndexedSeq[New], Long) = {
    var prev = startOffset
    val seq =
      for (id <- 0 until cdir.length) yield {
        val (hash, pageId, offset, ctype) = cdir(id)
        val length = offset - prev
        val result = New(hash, prev, pageId, length, level, ctype)
        // Offsets must not decrease, except at the first entry.
        require(offset >= prev || id == 0, s"Wrong offset found - pageId: $pageId, offset: $offset, prev: $prev, id: $id, ctype: $ctype, length: $length, level: $level")
        prev = offset
        result
      }
    (seq, prev)
  }
}
