package i2.dedup.repo2

import java.nio.ByteBuffer
import scala.annotation.tailrec
import i2.dedup.util.Logging

/**
 * Caught in tryDescend: the visit ends with no call to the visitor's error handler.
 */
object StopGc extends Throwable

trait RecoveryInfo {
  import RecoveryInfo._

  /** Reads the leaf chunks of this [[RecoveryInfo]] and all its descendants,
    * advancing the position past each chunk accepted by the callback.
    *
    * @param reader the callback; return `true` from the callback to
    *               continue reading, return `false` to abort
    * @return the [[RecoveryInfo]] at which reading stopped
    */
  def read(reader: (Array[Byte], PageId, Int) => Boolean): RecoveryInfo

  /** Visits all items in this [[RecoveryInfo]] and all its descendants with
    * the given visitor. Errors are reported to the visitor's error handlers,
    * which decide whether processing continues.
    *
    * @return the [[RecoveryInfo]] at which visiting stopped
    */
  def visit(visitor: RecoveryInfoVisitor): RecoveryInfo

  /** Advances one step through the tree. `filter` decides whether an inner
    * node is descended into; `reader` receives an [[RecoveryInfo.RSuccess]]
    * for each leaf chunk and an [[RecoveryInfo.RFailed]] for each subtree
    * that could not be entered.
    *
    * @return the [[RecoveryInfo]] to continue from
    */
  def resilientRead[A](filter: RRFilter, reader: ResilientReader[A]): RecoveryInfo

  /** The completeness flag maintained by [[resilientRead]]: `None` until it
    * is set, `Some(false)` once a child was skipped, otherwise `Some(true)`.
    * Note that [[read]] and [[visit]] will not set the value this method
    * returns.
    */
  def fullCheck: Option[Boolean]

  def size: Long

  def readOffset: Long

  def hasNext: Boolean

  /** Seeks the next item according to the `offset` given. The returned
    * [[RecoveryInfo]] is the item that covers the byte at `offset`. If there
    * are no more items after `offset`, the returned [[RecoveryInfo]] is set
    * to the end. */
  def seek(offset: Long): RecoveryInfo
}

object RecoveryInfo extends Logging {
  import ChunkType._
  import PageDirectoryFlags._

  sealed trait RRInput {
    def offset: Long
    def length: Long
    def hash: Array[Byte]
    def pageId: PageId
  }
  final case class RSuccess(hash: Array[Byte], pageId: PageId, offset: Long, length: Long) extends RRInput
  final case class RFailed(e: Throwable, hash: Array[Byte], pageId: PageId, offset: Long, length: Long) extends RRInput

  type ResilientReader[A] = RRInput => A
  type RRFilter = (Array[Byte], PageId, Boolean) => Boolean

  private object RI {
    /**
     * Leaf entries hold end offsets relative to baseOffset; inner entries hold absolute end
     * offsets. The walk stops at the first entry ending after `offset`, descending through inner
     * nodes.
     */
    @tailrec def seek(ri: RI, offset: Long): RI = {
      if (ri.position >= ri.cdir.length) {
        // current RI is exhausted, time to ascend to our parent
        assert(ri.cdir.length > 0 || ri.parent == None) // empty root page?
        ri.position = ri.cdir.length
        ri.parent match {
          case Some(parent) =>
            // The parent is rescanned from its first child, not resumed from where it stood.
            parent.position = 0
            seek(parent, offset)
          case None => ri
        }
      } else if (offset >= ri.absOffset) {
        ri.position += 1
        seek(ri, offset)
      } else if (!ri.leaf) {
        seek(ri.currentChild, offset)
      } else ri
    }
  }

  /**
   * @constructor
   * @param parent the "parent" RecoveryInfo
   * @param buffer the buffer of the cdir
   * @param baseOffset the `offset` at the beginning of the cdir (i.e., the
   *                   `offset` after the last hash in `parent` at the
   *                   point where the `reader` for this RI was called)
   */
  private case class RI(parent: Option[RI] = None,
                        buffer: ByteBuffer, bufferGen: () => ByteBuffer,
                        baseOffset: Long, cdir: ChunkDir,
                        reader: (Array[Byte], PageId, ByteBuffer) => ChunkDir)
    extends RecoveryInfo with Logging {
    private[RecoveryInfo] var position = 0
    private[RI] var _fullCheck: Option[Boolean] = None

    def fullCheck: Option[Boolean] = _fullCheck

    /**
     * Any non-root defers to its parent, so every node reports the size of the whole tree.
     */
    override def size: Long = cdir match {
      case _ if cdir.length == 0 => 0L // empty page
      case _ if parent.isDefined => parent.get.size
      // Example: baseOffset 1000 with end offsets 10, 25, 40 gives size 1040.
      case _ if leaf => baseOffset + cdir(cdir.length - 1)._3
      case _ => cdir(cdir.length - 1)._3
    }

    /**
     * An empty cdir counts as a leaf, so no child is ever read from it.
     */
    private[RecoveryInfo] val leaf = cdir.length == 0 || cdir(0)._4 == Raw

    private[this] val mdFlag = (cdir.flags & METADATA) != 0

    /**
     * Only valid while position < cdir.length.
     */
    final private def absOffset: Long = leaf match {
      case false => cdir(position)._3
      case true => baseOffset + cdir(position)._3
    }

    def relativeOffset = if (position > 0) cdir(position - 1)._3 else 0L

    /**
     * Absolute start of the entry at `position`; in the example above, position 1 gives 1010.
     */
    override def readOffset =
      if (position == 0) baseOffset
      else if (leaf) baseOffset + cdir(position - 1)._3
      else cdir(position - 1)._3

    override def hasNext: Boolean = position < cdir.length || (parent.isDefined && parent.get.hasNext)

    /**
     * Seeking always restarts from the root at position 0.
     */
    override def seek(offset: Long): RecoveryInfo = {
      require(0 <= offset)
      if (cdir.length == 0) this
      else if (parent.isDefined) parent.get.seek(offset)
      else {
        this.position = 0
        RI.seek(this, offset)
      }
    }

    def currentChild: RI = {
      assert(!leaf); assert(position < cdir.length)
      val (hash, pageId, _, _) = cdir(position)
      newChild(hash, pageId)
    }

    private[this] def newChild(hash: Array[Byte], pageId: PageId): RI = {
      val childBuffer = bufferGen()
      val childCdir = reader(hash, pageId, childBuffer)
      // The child's baseOffset is the absolute start of its entry in this cdir.
      val childOffset = readOffset
      RI(Some(this), childBuffer, bufferGen, childOffset, childCdir, reader)
    }

    final override def read(cb: (Array[Byte], PageId, Int) => Boolean): RecoveryInfo =
      RecoveryInfo.read(this, cb)

    final override def visit(v: RecoveryInfoVisitor): RecoveryInfo =
      RecoveryInfo.visit(this, v)

    // hand this RI's check state down to `c`
    private def makeDirty(c: RI): RI = {c._fullCheck =
      // A false flag is inherited; otherwise the child starts as fully checked.
      if (fullCheck.contains(false)) Some(false) else Some(true); c}

    final def resilientRead[A](filter: RRFilter, cb: ResilientReader[A]): RecoveryInfo = {
      if (!leaf && position < cdir.length) {
        try {
          val (hash, pageId, _, _) = cdir(position)
          // The filter runs inside the try, so its exceptions are also reported as RFailed.
          val cont = filter(hash, pageId, mdFlag)
          logger.trace("filter: %02x%02x%02x%02x / %d = %s".format(hash(0),
            hash(1), hash(2), hash(3), pageId, cont))
          if (cont) {
            makeDirty(newChild(hash, pageId))
          }
          else {
            position += 1 /* skip child */
            this._fullCheck = Some(false) /* skipped child means it's dirty */
            this
          }
        } catch {
          case e: Throwable =>
            // entering the child failed: report it and skip the entire subtree
            val (hash, pageId, offset, _) = cdir(position)
            // Inner offsets are absolute, so this is the byte length of the whole failed subtree.
            val length = offset - readOffset
            cb(RFailed(e, hash, pageId, readOffset, length))
            position += 1
            this
        }
      } else if (leaf && position < cdir.length) {
        val (hash, pageId, offset, _) = cdir(position)
        // Leaf offsets are relative, so both ends use relative values; RSuccess still gets the
        // absolute start.
        val length = offset - relativeOffset
        cb(RSuccess(hash, pageId, readOffset, length))
        position += 1
        makeDirty(this)
      } else {
        parent match {
          case Some(p) =>
            // The parent still points at this child until it is advanced here.
            p.position += 1

            // update the parent's full check flag:
            if (p._fullCheck.isEmpty && (this._fullCheck.isDefined)) {
              p._fullCheck = this._fullCheck
            } else if (p._fullCheck.contains(true) && this._fullCheck.contains(false)) {
              p._fullCheck = this._fullCheck
            }

            p
          // An exhausted root returns itself on every later call; hasNext is then false.
          case None => this // the root RI has no parent
        }
      }
    }
  }

  def apply(hash: Array[Byte], pageId: PageId, bufferGen: () => ByteBuffer,
            reader: (Array[Byte], PageId, ByteBuffer) => ChunkDir): RecoveryInfo = {
    val buffer = bufferGen()
    RecoveryInfo(reader(hash, pageId, buffer), buffer, bufferGen, reader)
  }

  def apply(cdir: ChunkDir, cdirBuffer: ByteBuffer, bufferGen: () => ByteBuffer,
            reader: (Array[Byte], PageId, ByteBuffer) => ChunkDir): RecoveryInfo = {
    // The root starts at offset 0.
    RI(None, cdirBuffer, bufferGen, 0L, cdir, reader)
  }

  private[this] def innerNodeVisited(ri: RI, v: RecoveryInfoVisitor) {
    val (hash, pageId, _, _) = ri.cdir(ri.position)
    v.innerNodeVisited(hash, pageId)
  }

  // as long as there are more siblings available (potentially visiting
  // more parents' siblings), call innerNodeVisited on the parents
  @tailrec private[this] def ascend(ri: RI, v: RecoveryInfoVisitor): Option[RI] = {
    ri.parent match {
      case Some(p) if p.position < p.cdir.length => {
        // Only notify the visitor if the parent still points at a valid child.
        innerNodeVisited(p, v)

        // If the parent has no further child, it is finished too and its own parent is notified in
        // turn.
        if (p.position + 1 < p.cdir.length) {
          p.position += 1
          Some(p)
        } else ascend(p, v) // recurse on ascend
      }
      case _ => None /* no parent, or the parent is exhausted */
    }
  }

  @tailrec final private def visit(ri: RI, v: RecoveryInfoVisitor): RI = {
    if (ri.position >= ri.cdir.length) {// heading-up recursion
      ascend(ri, v) match {
        case Some(p) => visit(p, v) // tail-call
        case None => ri
      }
    }
    else if (ri.leaf) {
      // Starting from relativeOffset keeps the first length right when resuming mid-cdir.
      var prevOffset = ri.relativeOffset
      var keepRunning = true
      do {
        val (hash, pageId, offset, ctype) = ri.cdir(ri.position)
        logger.trace("visit(): hash=%s / pageId=%d / type=%d / offset=%d / prevOffset=%d / thisLength=%d"
          .format(Hexer(hash, 5), pageId, ctype, offset, prevOffset, offset - prevOffset))
        assert(ctype == Raw)
        val thisLength = offset - prevOffset
        assert(offset >= prevOffset)
        // Chunk lengths must fit in an Int.
        keepRunning = tryVisit(v, hash, pageId, thisLength.toInt)
        prevOffset = offset
        // On false the position stays on this chunk, so the returned RI resumes with it.
        if (keepRunning) ri.position += 1
      } while (keepRunning && ri.position < ri.cdir.length)
      if (keepRunning) visit(ri, v)
      else ri
    }
    else {
      val (hash, pageId, _, _) = ri.cdir(ri.position)
      // A skipped subtree never gets innerNodeVisited.
      if (v.visitInnerNode(hash, pageId) != RecoveryInfoVisitor.Continue) {
        // the visitor skips this subtree
        ri.position += 1
        visit(ri, v)
      } else {
        val optRI = tryDescend(ri, v)
        if (optRI.isDefined) visit(optRI.get, v)
        else ri
      }
    }
  }

  private[this] def tryDescend(ri: RI, v: RecoveryInfoVisitor): Option[RI] = {
    try Some(ri.currentChild) catch {
      case StopGc => // the GC was aborted, don't visit this subtree
        logger.debug("Not visiting subtree, GC already aborted.")
        None

      case e: Throwable =>
        logger.debug("Failed to visit subtree: offset=%d".format(ri.readOffset), e)
        val (failedHash, failedPageId, _, _) = ri.cdir(ri.position)
        val cont = v.handleInnerNodeError(e, failedHash, failedPageId)
        // Continuing skips only the failed child; false stops the whole visit.
        if (cont) {
          ri.position += 1
          Some(ri)
        } else None /* abort processing siblings */
    }
  }

  @tailrec final private def read(ri: RI, cb: (Array[Byte], PageId, Int) => Boolean): RI = {
    if (!ri.leaf && ri.position < ri.cdir.length) {
      // Unlike visit and resilientRead, read descends into every inner node without asking anyone.
      read(ri.currentChild, cb)
    } else {
      if(ri.position != ri.cdir.length) {
        var prevOffset = ri.relativeOffset
        var visited = true
        do {
          val (hash, pageId, offset, ctype) = ri.cdir(ri.position)
          logger.trace("readChunk(): hash=%s / pageId=%d / type=%d / offset=%d / prevOffset=%d / thisLength=%d"
            .format(Hexer(hash, 5), pageId, ctype, offset, prevOffset, offset - prevOffset))
          assert(ctype == Raw)
          val thisLength = offset - prevOffset
          assert(offset >= prevOffset)
          visited = cb(hash, pageId, thisLength.toInt)
          prevOffset = offset
          if (visited) ri.position += 1
        } while(visited && ri.position < ri.cdir.length)
        if(visited) read(ri, cb)
        else ri
      } else {
        // find the nearest ancestor that still has a next child
        var ancestor = ri.parent
        // An ancestor positioned on its last child has nothing left and is passed over.
        while (ancestor.isDefined && ancestor.get.position + 1 >= ancestor.get.cdir.length)
          ancestor = ancestor.get.parent
        ancestor match {
          case Some(p) if p.position + 1 < p.cdir.length =>
            p.position += 1
            read(p, cb)
          case Some(p) => ri
          case None => ri
        }
      }
    }
  }

  private[this] def tryVisit(v: RecoveryInfoVisitor, hash: Array[Byte], pageId: PageId,
                             length: Int): Boolean = {
    try {
      v.visitLeafChunk(hash, pageId, length)
    } catch {
      case e: Throwable =>
        logger.debug("Failed to visit chunk: pageId=%d hash=%02x%02x%02x%02x"
          .format(pageId, hash(0), hash(1), hash(2), hash(3)))
        v.handleLeafChunkError(e, hash, pageId)
    }
  }
}
