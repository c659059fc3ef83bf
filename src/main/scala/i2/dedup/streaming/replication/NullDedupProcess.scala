/*
 * Dedup process that treats every chunk as new: for one chunk directory it yields a New Refs
 * message for the directory, a New message per sampled entry, then DoneTree.
 */
package i2.dedup.streaming.replication

import com.twitter.util.Future
import i2.dedup.repo2.{ChunkDir, ChunkType, PageId}
import i2.dedup.streaming.replication.StreamMsg._

import scala.collection.immutable.Queue

object NullDedupProcess extends DedupProcess {
  override def flush() = ()

  override def apply(cdir:ChunkDir, pageId:PageId, offset:Long, level:Int) = Future{
    var q = Queue.empty[TraversalDecision]
    q = q.enqueue(New(cdir.leadId, offset, pageId, cdirBytes(cdir), level, ChunkType.Refs))
    var prevOffset = 0L
    cdir.sample(1){ (hash, pageId, nextOffset, ctype) =>
      // Entries carry end offsets, so size is the difference from the previous end: ends 10 and 25
      // give sizes 10 and 15 at offset+0 and offset+10.
      q = q.enqueue(New(hash, offset+prevOffset, pageId, nextOffset-prevOffset, level+1, ctype))
      prevOffset = nextOffset
    }
    q.enqueue(DoneTree(cdir.leadId, level))
  }

  /**
   * The last entry's end offset is the directory's byte count; 0 when empty.
   */
  private[this] def cdirBytes(cdir:ChunkDir):Long = if (cdir.length == 0) 0L else cdir(cdir.length-1)._3
}
