/*
 * Recomputes SHA-1 tree hashes as replicated data arrives and checks each one against the expected
 * hash, without storing anything. A stack holds one digest per open tree level: push opens a
 * level, chunk and subtree hashes are fed into the top digest, and pop finishes that digest,
 * checks it, and feeds the result to the parent. When the stack is empty, the result is kept as
 * the root instead. verify runs last and compares that root.
 */
package i2.dedup.streaming.replication

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util

import com.twitter.util.Future
import i2.dedup.util.Logging
import i2.dedup.ShaHash
import i2.dedup.repo2.PageId

import scala.collection.immutable.Stack

/**
 * Verify uploaded data for correctness.
 */
class VerifyingObjectWriter extends ObjectWriter with Logging {
  private[this] var digests = Stack[(MessageDigest,Int)]()
  private[this] var rootHash: Option[Array[Byte]] = None
  /**
   * Throws on an empty stack, so chunk calls need an open push.
   */
  @inline private[this] def digest: MessageDigest = digests.head._1

  def push(tree: Array[Byte], level: Int): Future[Unit] = Future {
    digests = digests.push( (MessageDigest.getInstance("SHA-1"),level) )
  }

  def pop(expectedTreeHash: Array[Byte]): Future[PageId] = Future {
    val actualTreeHash = digest.digest()
    digests = digests.pop
    assertHash(expectedTreeHash, actualTreeHash)
    appendHash(actualTreeHash)
    -1L
  }

  def verify(expectedTreeHash: Array[Byte]): Unit = {
    assert(digests.isEmpty)
    assert(rootHash.isDefined)
    assertHash(expectedTreeHash, rootHash.get)
  }

  def linkToTree(tree: Array[Byte], pageId: PageId, size: Long, level: Int, useAbsOffset: Boolean): Future[Unit] = Future {
    assert(level == 0 || (level > 0 && !digests.isEmpty) )
    appendHash(tree)
  }

  private[this] def appendHash(tree: Array[Byte]): Unit = {
    if(digests.isEmpty) {
      rootHash = Some(tree)
    } else {
      digest.update(tree)
    }
  }

  def appendChunk(hash: Array[Byte], raw: ByteBuffer) {
    // Rehashes the raw bytes to confirm they match the claimed hash before folding it in.
    assert(util.Arrays.equals(ShaHash(raw).value, hash))
    digest.update(hash)
  }
  def linkToChunk(hash: Array[Byte], pageId: PageId, bytes: Long) {
    digest.update(hash)
  }

  private[this] def assertHash(expect: Array[Byte], got: Array[Byte]) {
    if(!util.Arrays.equals(expect, got)) {
      logger.error("Hash comparison failed. " +
        "Expected: %02x%02x%02x%02x got: %02x%02x%02x%02x level: %d".format(
          expect(0), expect(1), expect(2), expect(3),
          got(0), got(1), got(2), got(3),
          digests.size)
      )
      throw new RuntimeException("Hash comparison failed")
    }
  }

  override def snapshot: Future[Seq[Nothing]] = Future.value(Seq())
}
