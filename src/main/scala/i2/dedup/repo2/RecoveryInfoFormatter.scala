/*
 * Builds a multi-level index of chunk directories. Leaf entries go in with append. When a
 * directory is full, or at pushUp, writeDown stores it keyed by a SHA-1 over its entry hashes. Its
 * resulting hash and page id then become a Refs entry in the parent, which ensureParent creates on
 * demand. finish closes each level bottom-up and returns the top level's hash and page id.
 */
package i2.dedup.repo2

import i2.dedup.repo2.ChunkType.Type
import i2.dedup.util.Logging
import java.nio.ByteBuffer
import java.security.MessageDigest

import HashUtil.isCut

object RecoveryInfoFormatter {
  private val MIN_SIZE = 512
}

final class RecoveryInfoFormatter(
    newBuffer: () => ByteBuffer,
    newFormatter: ByteBuffer => ChunkDirFormatter,
    writeDown: (ChunkDirFormatter, LeadId) => (Array[Byte], PageId)) extends Logging {

  private[this] val buffer = newBuffer()
  private[this] var formatter = newFormatter(buffer)

  private var parent: Option[RecoveryInfoFormatter] = None

  /**
   * offset counts bytes appended since the last pushUp, while absOffset counts all bytes from the
   * start and is copied into children by descend.
   */
  private var offset = 0L
  private var absOffset = 0L

  private[this] val md = MessageDigest.getInstance("SHA-1")
  private[this] var nchunks = 0

  def finish: (Array[Byte], PageId) = finish(absOffset)

  /**
   * Writes this level, then pushes it into the parent and repeats there, so the first level with
   * no parent yields the returned pair.
   */
  @annotation.tailrec
  private def finish(absOffset: Long): (Array[Byte], PageId) = {
    val (hash, pageId) = writeDown(formatter, md.digest())
    parent match {
      case None => (hash, pageId)
      case Some(p) =>
        p.push(hash, pageId, absOffset)
        p.finish(absOffset)
    }
  }

  def snapshot: Seq[ChunkDir] = {
    val snap = Seq(formatter.snapshot)
    // Parent levels come first, so the top level leads the sequence.
    parent.map(_.snapshot ++ snap).getOrElse(snap)
  }

  def pushUp(): LeadId = {
    val leadId = md.digest()
    val (hash, pageId) = writeDown(formatter, leadId)

    val p = ensureParent()
    // The parent takes over the bytes covered by this directory before the reset below zeroes
    // offset.
    p.offset += offset
    p.push(hash, pageId, absOffset)

    md.reset()
    buffer.clear()
    formatter = newFormatter(buffer)
    offset = 0
    nchunks = 0

    leadId
  }

  def descend(): RecoveryInfoFormatter = {
    logger.debug("descend: abs:{}, offset:{}, nchunks:{}", absOffset, offset, nchunks)
    val f = new RecoveryInfoFormatter(newBuffer, newFormatter, writeDown)
    f.parent = Some(this)
    f.absOffset = this.absOffset
    f
  }

  def ascend(): (RecoveryInfoFormatter, LeadId) = {
    logger.debug("ascend: abs:{}, offset:{}, nchunks:{}", absOffset, offset, nchunks)
    assert(parent.isDefined)
    val leadId = pushUp()
    (parent.get, leadId)
  }

  def canAppend: Boolean = formatter.canAppend

  def append(hash: Array[Byte], pageId: PageId, length: Long, ctype: Type = ChunkType.Raw,
    useAbsOffset: Boolean = false) {
    logger.trace("append[%s]: %x%x%x%x%x / %d / %d".format(
      this, hash(0), hash(1), hash(2), hash(3), hash(4), pageId, length))
    if (!formatter.canAppend) {
      pushUp()
    }
    offset += length
    absOffset += length
    if(useAbsOffset)
      formatter.append(hash, pageId, absOffset, ctype)
    else
      formatter.append(hash, pageId, offset, ctype)
    md.update(hash)
    nchunks += 1
  }

  /**
   * Pending entries are written out first so the linked directory lands after them in the parent;
   * size only advances absOffset.
   */
  def unsafeLinkToCDir(hash: Array[Byte], pageId: PageId, size: Long) {
    require(size >= 0)

    if (nchunks > 0) {
      pushUp()
    }

    absOffset += size
    val p = ensureParent()
    p.push(hash, pageId, absOffset)
  }

  private def push(hash: Array[Byte], pageId: PageId, pushOffset: Long) {
    // A level is cut early only after 512 entries and when the incoming hash satisfies isCut; a
    // full formatter is cut regardless.
    if ((nchunks >= RecoveryInfoFormatter.MIN_SIZE && isCut(hash)) || !formatter.canAppend) {
      val (thisHash, thisPageId) = writeDown(formatter, md.digest())

      val p = ensureParent()
      p.push(thisHash, thisPageId, absOffset)

      md.reset()
      buffer.clear()
      formatter = newFormatter(buffer)
      nchunks = 0
    }

    absOffset = pushOffset
    formatter.append(hash, pageId, absOffset, ChunkType.Refs)
    md.update(hash)
    nchunks += 1
  }

  private def ensureParent() = {
    if (!parent.isDefined) {
      parent = Some(new RecoveryInfoFormatter(newBuffer, newFormatter, writeDown))
    }
    parent.get
  }
}
