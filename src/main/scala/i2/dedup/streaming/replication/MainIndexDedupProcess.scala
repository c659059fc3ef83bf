/*
 * Answers whether a chunk hash already has a stored PageId, returning None when it does not. Each
 * Lookup is a function of hash, page id and chunk type plus a flush method. Raw-data lookups check
 * a directory cache first and warm it from an index strategy on a miss; metadata lookups query a
 * GcIndex. Perturbator and CombinedLookup wrap other lookups and pass flush down to them.
 */
package i2.dedup.streaming.replication

import i2.dedup.ShaHash
import i2.dedup.repo2.{ChunkType, PageId}
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.newgc.GcIndex
import i2.dedup.streaming.repository.RepositoryHandle
import i2.dedup.streaming.DirectoryCache
import i2.dedup.util.Logging

object MainIndexDedupProcess extends Logging {
  trait Lookup extends ((Array[Byte], PageId, ChunkType.Type) => Option[PageId]) {
    def flush(): Unit
  }

  object NullLookup extends Lookup {
    override def apply(hash: Array[Byte], pageId: PageId, _ctype: ChunkType.Type) = None

    def cleanup(): Unit = {}

    override def flush(): Unit = {}
  }

  case class RawdataLookup(handle: RepositoryHandle, indexStrategy: Strategy) extends Lookup {

    private[this] val dirCache = new DirectoryCache(handle) with DirectoryCache.OffsetTracking

    /**
     * Unlike flush, this also closes the handle, so the instance should not be used afterwards.
     */
    def cleanup(): Unit = {
      dirCache.cleanup()
      handle.close()
    }

    override def flush(): Unit = {
      logger.debug(s"flush called()")
      dirCache.cleanup()
    }

    /**
     * Calls are serialized on this instance; only the PageId of the cached (PageId, Int) pair is
     * returned.
     */
    override def apply(hash: Array[Byte], pageId: PageId, _ctype: ChunkType.Type): Option[PageId] = synchronized {
      var lres = dirCache.lookup(hash)
      if (!lres.isDefined)
        lres = indexLookup(hash)

      lres.map(_._1)
    }

    /**
     * An index hit only warms the cache and then re-queries it, so the answer always comes from
     * the cache; e.g. chunkRef 0x5003 warms offset 5.
     */
    private[this] def indexLookup(hash: Array[Byte]): Option[(PageId, Int)] = {
      indexStrategy.lookup(new ShaHash(hash)) match {
        case Some((chunkRef, _)) => {
          // the directory offset sits above the low 12 bits of the chunk reference
          val offset = chunkRef >>> 12
          dirCache.warm(offset)
          dirCache.lookup(hash)
        }
        case _ => None
      }
    }
  }

  case class MetadataLookup(index: GcIndex) extends Lookup {
    override def flush(): Unit = {
      logger.debug("flush() called")
      index.flush()
    }
    /**
     * The page id and chunk type are ignored.
     */
    override def apply(hash: Array[Byte], pageId: PageId, _ctype: ChunkType.Type): Option[PageId] = {
      index.lookup(hash)
    }
  }

  /**
   * p is the chance of hiding a hit: random lies in [0, 1), so p = 0 always delegates and p = 1
   * never does.
   */
  case class Perturbator(l: Lookup, p: Double, metadataDedupe: Boolean = true) extends Lookup {
    require(0.0 <= p)
    require(p <= 1.0)

    override def apply(hash: Array[Byte], pageId: PageId, ctype: ChunkType.Type) = {
      // With metadataDedupe off, Refs chunks always miss.
      if (!metadataDedupe && ctype == ChunkType.Refs)
        None
      else {
        if (scala.math.random >= p)
          l(hash, pageId, ctype)
        else
          None
      }
    }

    override def flush(): Unit =  { l.flush() }
  }

  /**
   * Refs chunks go to metadata, all other types to rawdata; flush runs metadata first.
   */
  case class CombinedLookup(metadata: Lookup, rawdata: Lookup) extends Lookup {
    override def apply(hash: Array[Byte], pageId: PageId, ctype: ChunkType.Type) = {
      if (ctype == ChunkType.Refs)
        metadata(hash, pageId, ctype)
      else
        rawdata(hash, pageId, ctype)
    }

    override def flush(): Unit = {
      metadata.flush()
      rawdata.flush()
    }
  }
}
