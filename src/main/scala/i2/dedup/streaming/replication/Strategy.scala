/*
 * Replays a spool of replication messages onto an ObjectWriter: raw chunks are appended or linked,
 * reference trees are pushed, linked and popped, and each completed level-0 tree yields its page
 * id and hash. Before each message, `algorithm` checks whether the next control message has
 * already arrived. A snapshot request is served before the message, and an abort ends the stream,
 * which `apply` turns into None. A DataBlock message stores the buffer that later raw New messages
 * slice their bytes from, so it must come before them. `apply` keeps only the last result the
 * stream produced.
 */
package i2.dedup.streaming.replication

import com.twitter.concurrent.Spool
import com.twitter.concurrent.Spool.*::
import com.twitter.util.{Future, Promise}
import i2.dedup.repo2.{ChunkDir, ChunkType, PageId}
import i2.dedup.util.Logging
import i2.dedup.ShaHash

import scala.collection.immutable.Queue

object Strategy extends Logging {
  import StreamMsg._

  final case class Session(id: String, writer: ObjectWriter)

  final private case class Work(tree: Array[Byte], page: PageId, offset: Long, level: Int)

  /**
   * Page id and hash of a finished level-0 tree, or None for messages that complete no such tree.
   */
  type Result = Option[(PageId, Array[Byte])]

  /**
   * Seeds a traversal with one Refs New message for the root at offset 0 and level 0, sized to the
   * whole object.
   */
  def makeSpool(root: Array[Byte], pageId: PageId, objectSize: Long): Future[Spool[TraversalDecision]] = {
    val msg = New(root, 0L, pageId, objectSize, 0, ChunkType.Refs)
    Future.value(msg *:: Future.value(Spool.empty[TraversalDecision]))
  }

  /** @return the last element yielded by the replication stream, or None if nothing was yielded. */
  def apply(s: Session, rmsgs: Spool[ReplicationMsg], cmsgs: Future[Spool[ControlMsg]]): Future[Result] = {
    (for (written <- rmsgs.flatMap(algorithm(s, cmsgs));
      result <- written.foldLeft[Result](None)((_, result) => result)) yield result).rescue { case Harakiri =>
      Future.value(None)
    }
  }

  private case object Harakiri extends Throwable

  private def algorithm(s: Session, cmsgs: Future[Spool[ControlMsg]]): ((ReplicationMsg) => Future[Spool[Result]]) = {
    // Shared by every call of the returned function; each consumed control message advances it to
    // that message's tail.
    @volatile var nextControlMsg = cmsgs
    val repl = replication(s)

    return { rmsg =>
      if (!nextControlMsg.isDefined) {
        repl(rmsg)
      } else {
        // peek into future
        logger.info("Got a Replication Control message")
        nextControlMsg.flatMap {
          // The empty stream is replaced by a promise that nothing here completes, so isDefined
          // stays false and later messages skip the control check.
          case ctl if ctl.isEmpty =>
            logger.info("Warning: control stream is empty. Returning placeholder")
            nextControlMsg = new Promise[Spool[ControlMsg]]()
            repl(rmsg)
          case chead *:: ctail =>
            nextControlMsg = ctail
            chead match {
              case Snapshot(p) =>
                logger.info("Snapshot request received")
                val result = s.writer.snapshot
                // The requester's promise gets the snapshot's outcome, and the current message is
                // replicated only after the snapshot succeeds.
                result.proxyTo(p)
                result.flatMap(_ => repl(rmsg))
              case Abort(p) =>
                p.setDone()
                // `apply` catches Harakiri wherever the stream meets it and yields None, so an
                // abort ends as None rather than as an error.
                Future.exception(Harakiri)
            }
        }
      }
    }
  }

  private def replication(s: Session) : (ReplicationMsg => Future[Spool[Result]]) = {
    // Holds the latest DataBlock buffer; each raw New advances its position by the chunk size, so
    // the chunks must arrive in buffer order.
    var data: Option[java.nio.ByteBuffer] = None

    return {
      case Dup(hash, _, pageId, bytes, level, ChunkType.Raw) =>
        Future {
          s.writer.linkToChunk(hash, pageId, bytes)
          Spool.empty
        }

      case Dup(hash, _, pageId, bytes, level, ChunkType.Refs) =>
        s.writer.linkToTree(hash, pageId, bytes, level, useAbsOffset = true).before {
          // Only a level-0 link yields a result; deeper links produce an empty spool.
          val written = if (level == 0) {
            Some(pageId -> hash) *:: Future.value(Spool.empty[Result])
          } else Spool.empty[Result]

          Future.value(written)
        }

      case n @ New(_, _, _, _, _, ChunkType.Raw) =>
        Future {
          appendChunk(s, data, n)
        }

      case New(hash, offset, pageId, bytes, level, ChunkType.Refs) =>
        // A Refs New only pushes the tree; its page id comes back later from pop on the matching
        // DoneTree.
        s.writer.push(hash, level).map(_ => Spool.empty)

      case DataBlock(buf) =>
        data = Some(buf)
        Future.value(Spool.empty)

      case DoneTree(hash, level) =>
        s.writer.pop(hash).flatMap { pageId =>
          val written = if (level == 0) {
            Some(pageId -> hash) *:: Future.value(Spool.empty[Result])
          } else Spool.empty[Result]
          Future.value(written)
        }
    }
  }

  private[this] def appendChunk(s: Session, data: Option[java.nio.ByteBuffer], n: New): Spool[Option[(PageId, Array[Byte])]] = {
    data match {
      // If no DataBlock has been seen or too few bytes remain, the state exception fails the
      // Future.
      case Some(chunks) if chunks.remaining >= n.bytes =>
        val chunk = shiftBuffer(chunks, n.bytes)
        val sha = ShaHash(chunk)
        val hash = new ShaHash(n.hash)
        // The sliced bytes are rehashed and must equal the declared hash, or replication fails
        // before anything is appended.
        if (sha != hash) {
            logger.error(f"Received illegal chunk content. Meta data info [hash: ${n.hash(0)}%02x${n.hash(1)}%02x${n.hash(2)}%02x${n.hash(3)}%02x bytes: ${n.bytes} ctype: ${n.ctype} offset: ${n.offset} pageId: ${n.pageId}]")
          throw new RuntimeException(f"Received illegal chunk content. Expected hash: ${n.hash(0)}%02x${n.hash(1)}%02x${n.hash(2)}%02x${n.hash(3)}%02x; got: ${sha.value(0)}%02x${sha.value(1)}%02x${sha.value(2)}%02x${sha.value(3)}%02x")
        }

        s.writer.appendChunk(n.hash, chunk)
        Spool.empty
      case _ =>
        throw new RuntimeException(f"Illegal replication state. n=${n} data=${data}")
    }
  }

  // Cuts the next `bytes` bytes off `chunks`, advancing its position past them.
  private[this] def shiftBuffer(chunks: java.nio.ByteBuffer, bytes: Long): java.nio.ByteBuffer = {
    require(bytes <= chunks.remaining)
    require(bytes >= 0)

    // Example: position 100 and bytes 40 give limit 140, so the result is a 40-byte view starting
    // at offset 100 and the source moves to 140.
    val limit = chunks.position + bytes.toInt
    val c = chunks.duplicate
    chunks.position(limit)
    c.limit(limit)
    c.slice
  }
}

trait ObjectWriter {
  def push(tree: Array[Byte], level: Int): Future[Unit]

  def pop(tree: Array[Byte]): Future[i2.dedup.repo2.PageId]

  def linkToTree(tree: Array[Byte], pageId: i2.dedup.repo2.PageId, bytes: Long, level: Int, useAbsOffset: Boolean): Future[Unit]

  def appendChunk(hash: Array[Byte], raw: java.nio.ByteBuffer)

  def linkToChunk(hash: Array[Byte], pageId: i2.dedup.repo2.PageId, bytes: Long)

  /**
   * Its completion gates replication of the message that follows a Snapshot request in
   * `algorithm`.
   */
  def snapshot: Future[Seq[ChunkDir]]
}

trait DedupProcess {
  def apply(
    cdir: ChunkDir,
    pageId: PageId,
    offset: Long,
    level: Int
  ): Future[Queue[StreamMsg.TraversalDecision]]

  def flush(): Unit
}
