package i2.dedup.repo2

import RecoveryInfoVisitor._

trait RecoveryInfoVisitor {
  /** @return is chunk needs to be added. */
  def visitLeafChunk(hash: ChunkHash, pageId: PageId, length: Int): Boolean

  /**
   * The result is one of the three RecoveryInfoVisitor statuses; the sealed trait lets the
   * compiler check matches for exhaustiveness.
   */
  def visitInnerNode(hash: ChunkHash, pageId: PageId): Status

  /** Should be called after @see visitInnerNode returned Continue marker. */
  def innerNodeVisited(hash: ChunkHash, pageId: PageId)

  /** @return true if we can continue. */
  def handleInnerNodeError(e: Throwable, failedHash: ChunkHash, failedPageId: PageId): Boolean

  /** @return true if we can continue. */
  def handleLeafChunkError(e: Throwable, failedHash: ChunkHash, failedPageId: PageId): Boolean
}

object RecoveryInfoVisitor {
  sealed trait Status
  case object Continue extends Status
  case object Skip extends Status
  /**
   * Unlike the other statuses, this one carries a destination page id.
   */
  final case class MaybeCleanUp(destPageId: PageId) extends Status
}
