package i2.dedup.streaming

import i2.dedup.repo2.{BackingStoreSnapshot, DataRange, PageId}

/** A point-in-time view of the repository's logfiles; range covers the segments. */
case class Snapshot(segments: Seq[BackingStoreSnapshot], range: DataRange, maxPageId: PageId)

/** The position a main-index snapshot covers. */
class SnapshotData(val maxPageId: Long, val maxOffset: Long) {
  def this(s: Snapshot) = this(s.maxPageId, s.range.until)
  def <(o: SnapshotData): Boolean = maxPageId < o.maxPageId || maxOffset < o.maxOffset
  override def toString = s"SnapshotData(maxPageId=$maxPageId, maxOffset=$maxOffset)"
}
