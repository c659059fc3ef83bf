/*
 * Builds a membership test over a power-of-two set of Bloom filters, hashing the content hash plus
 * page id, or the page id alone when the hash is null.
 */
package i2.dedup.streaming.newgc

import i2.dedup.BloomFilter
import i2.dedup.repo2.PageId

private object BFShardedFilter {

  def apply(bfs: Array[BloomFilter]): (Array[Byte], PageId) => Boolean = {
    require((bfs.length & (bfs.length - 1)) == 0, "bfs.length must be a power of 2")
    require(bfs.length > 0, "bfs must not be empty")

    val mask = bfs.length - 1
    (hash: Array[Byte], pageId: PageId) => {
      val h1 = {
        if (hash != null) BFHasher.hash1(hash, pageId)
        else BFHasher.hash1(pageId)
      }
      val h2 = {
        if (hash != null) BFHasher.hash2(hash, pageId)
        else BFHasher.hash2(pageId)
      }
      // The low bits of h1 pick the shard, the same routing BFSharder uses.
      bfs(h1.toInt & mask).maybeContained(h1, h2)
    }
  }

}
