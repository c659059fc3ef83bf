/*
 * Defines sealed message types for a replication stream: chunk decisions can travel both as
 * traversal decisions and as replication messages, raw buffers only as replication messages, and
 * control requests carry a promise for the receiver to complete.
 */
package i2.dedup.streaming.replication

import java.nio.ByteBuffer

import com.twitter.util.Promise
import i2.dedup.repo2.{ChunkDir, ChunkType, PageId}

object StreamMsg {
  sealed trait AbstractMsg

  sealed trait ReplicationMsg extends AbstractMsg
  sealed trait TraversalDecision extends AbstractMsg

  /**
   * Because hash is an Array, case-class equality compares it by reference, not by content.
   */
  final case class Dup(hash: Array[Byte], offset: Long, pageId: PageId, bytes: Long,
                       level: Int, ctype: ChunkType.Type) extends TraversalDecision with ReplicationMsg
  final case class New(hash: Array[Byte], offset: Long, pageId: PageId, bytes: Long,
                       level: Int, ctype: ChunkType.Type) extends TraversalDecision with ReplicationMsg

  final case class DoneTree(hash: Array[Byte], level: Int) extends TraversalDecision with ReplicationMsg
  final case class DataBlock(buf: ByteBuffer) extends ReplicationMsg

  /**
   * ControlMsg does not extend AbstractMsg, so control requests sit apart from the data messages.
   */
  sealed trait ControlMsg
  final case class Snapshot(p: Promise[Seq[ChunkDir]]) extends ControlMsg
  final case class Abort(p: Promise[Unit]) extends ControlMsg
}
