/*
 * Implements ObjectWriter as a sink that stores nothing: each call only logs its arguments and
 * returns an already-completed result, so callers chaining on the futures continue at once. Tree
 * and hash arrays are logged by their first four bytes in hex.
 */
package i2.dedup.streaming.replication

import java.nio.ByteBuffer

import com.twitter.util.Future
import i2.dedup.repo2.PageId
import i2.dedup.util._

// Writer that discards everything it is given and only logs the calls.
object NullObjectWriter extends ObjectWriter with Logging {
  override def push(tree: Array[Byte], level: Int): Future[Unit] = {
    // Arrays need at least four bytes, or formatting throws before any Future is returned; bytes
    // 0a 1b 2c 3d log as tree=0a1b2c3d.
    logger.debug(f"push: tree=${tree(0)}%02x${tree(1)}%02x${tree(2)}%02x${tree(3)}%02x / level=$level%d")
    Future.Done
  }

  override def pop(tree: Array[Byte]): Future[PageId] = {
    logger.debug(f"pop: tree=${tree(0)}%02x${tree(1)}%02x${tree(2)}%02x${tree(3)}%02x")
    // Answers -1 as the page id, since no page was ever stored.
    Future.value(-1L)
  }

  override def linkToTree(tree: Array[Byte], pageId: PageId, bytes: Long, level: Int, useAbsOffset: Boolean): Future[Unit] = {
    logger.debug(f"linkToTree: tree=${tree(0)}%02x${tree(1)}%02x${tree(2)}%02x${tree(3)}%02x pageId=$pageId%d level=$level%d")
    Future.Done
  }

  override def appendChunk(hash: Array[Byte], raw: ByteBuffer): Unit = {
    // Logged at trace rather than debug; the buffer appears only through its toString, so its
    // contents are not consumed.
    logger.trace(f"appendChunk: hash=${hash(0)}%02x${hash(1)}%02x${hash(2)}%02x${hash(3)}%02x raw=$raw")
  }

  override def linkToChunk(hash: Array[Byte], pageId: PageId, bytes: Long): Unit = {
    logger.debug(f"linkToChunk: hash=${hash(0)}%02x${hash(1)}%02x${hash(2)}%02x${hash(3)}%02x pageId=$pageId%d")
  }

  /**
   * Always empty, because no call keeps anything.
   */
  override def snapshot: Future[Seq[Nothing]] = Future.value(Seq())
}
