package i2.dedup.db

import java.nio.ByteBuffer

/** Thrown by BufferSet(bytes) when the index would hold more slots than it can address. */
object BufferSetTooBigException extends Exception("Index memory too big")

/**
 * Index memory as heap ByteBuffers of at most 2 GiB each. Read back in order, the segments form one
 * byte range.
 */
final class BufferSet(val segments: Seq[ByteBuffer])

object BufferSet {
  /** Segment size of a new set; a multiple of 40 so no 10-byte slot or 4-slot bucket straddles two. */
  val SegmentBytes: Int = Int.MaxValue / 40 * 40

  /** The index addresses its 10-byte slots with an Int. */
  val MaxBytes: Long = Int.MaxValue * 10L

  def apply(bytes: Long): BufferSet = {
    if (bytes > MaxBytes) throw BufferSetTooBigException
    val sizes = (0L until bytes by SegmentBytes).map(start => math.min(SegmentBytes.toLong, bytes - start).toInt)
    new BufferSet(sizes.map(ByteBuffer.allocate))
  }

  /** The same memory, cut into pieces of at most maxSegmentBytes each. */
  def split(bs: BufferSet, maxSegmentBytes: Long): BufferSet = new BufferSet(
    bs.segments.flatMap { seg =>
      (0 until seg.capacity by math.min(maxSegmentBytes, Int.MaxValue).toInt).map { start =>
        val d = seg.duplicate
        d.limit(math.min(seg.capacity.toLong, start + maxSegmentBytes).toInt)
        d.position(start)
        d.slice
      }
    })
}
