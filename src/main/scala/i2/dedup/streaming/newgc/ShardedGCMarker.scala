package i2.dedup.streaming.newgc

import java.nio.ByteBuffer

import com.twitter.util.Future
import i2.dedup.BloomFilter

/**
 * Receives ByteBuffers and dispatches them to `NewGCMarker`s.
 *
 * Each ByteBuffer entry is a count flag byte followed by two hash longs.
 */
final class ShardedGCMarker(bfs: Array[BloomFilter])
  extends ((ByteBuffer, Int) => Future[Int]) {
  private[this] val markers = new Array[NewGCMarker](bfs.length)
  // One marker per filter, indexed like the filters, so shardIdx must be below bfs.length.
  for (i <- 0 until bfs.length) markers(i) = new NewGCMarker(bfs(i))

  override def apply(b: ByteBuffer, shardIdx: Int): Future[Int] = markers(shardIdx).markLeaf(b)
}
