package i2.dedup.streaming.newgc

import scala.collection.mutable

import i2.dedup.{Hashable, ShaHash}
import i2.dedup.db._
import i2.dedup.repo2._
import i2.dedup.util._
import i2.dedup.streaming._
import i2.dedup.streaming.repository.RepositoryHandle

private object GcIndex {
  /**
   * Thrown only by disabledHashReader and caught in store, where it is treated as a hash
   * collision.
   */
  private object CuckooCanary extends Throwable
}

trait GcIndexing {
  def clean(): Unit
  def store(pageId: PageId, hash: Array[Byte]): Unit
  def lookup(hash: Array[Byte]): Option[PageId]
}

final class GcIndex(handle: RepositoryHandle, dirCacheSize: Int, index: MainIndex) extends Logging with GcIndexing {
  import i2.dedup.db.MainIndex._
  import GcIndex._

  private val PAGEID_SHIFTS = 11

  // region data for hash promotion
  private[this] val cache = new DirectoryCache(handle, dirCacheSize) {
    // Maps each sampled hash to its page and its position within that page.
    override def addToHashMap(hashMap: mutable.HashMap[ShaHash, (Long, Int)], dir: PageDirectory, pageId: Long, offset: Long) {
      var counter = 0;
      dir.sample(rate = 1){ metaData =>
        hashMap += wrap(metaData.hash) -> (pageId, counter)
        counter += 1
      }
    }
  }

  def flush() {
    cache.cleanup()
  }

  /**
   * Empties the directory cache, then drops every index entry, because the predicate accepts all
   * of them.
   */
  def clean() {
    flush()
    index.clean(_ => true)
  }

  /**
   * Failures are logged and never rethrown. A colliding hash is simply left unindexed, so a later
   * lookup misses it.
   */
  def store(pageId: PageId, hash: Array[Byte]) = try {
    index.add(new ShaHash(hash), pageId)(disabledHashReader)
  } catch {
    case CuckooCanary =>
      // The log shows only the first four bytes, so the hash must be at least four bytes long.
      logger.debug(f"Not indexing hash ${hash(0)}%02x${hash(1)}%02x${hash(2)}%02x${hash(3)}%02x due to hash collision")
    case e: Throwable =>
      logger.error(f"Failed to index hash ${hash(0)}%02x${hash(1)}%02x${hash(2)}%02x${hash(3)}%02x / page $pageId%d / $e")
      logger.debug("What: ", e)
  }

  @inline def lookup(hash: Array[Byte]): Option[PageId] = lookup(new ShaHash(hash))

  def lookup(h: Hashable): Option[PageId] = try {
    lookup(h, None)
  } catch {
    // Any failure is reported as a miss.
    case t: Throwable =>
      logger.error("GC Index lookup failed: " + t)
      logger.debug("What: ", t)
      None
  }

  @annotation.tailrec
  private[this] def lookup(h: Hashable, token: Option[RetryToken]): Option[PageId] = {
    // Retries pass the token so the index moves past the candidate that was rejected.
    val lres = if (token.isDefined) index.lookup(h, token.get) else index.lookup(h)
    lres match {
      case None =>
        // deterministic
        None

      case Some((pageId, retryToken)) =>
        // we have to verify that it's not some hash collision
        val res = lookupHash(h.value, pageId)
        // The index may return a page whose key only collides with this hash. Verify the hit
        // against that page's directory, and if it fails keep searching until the index answers
        // None.
        if (!res) {
          lookup(h, Some(retryToken))
        } else Some(pageId)
    }
  }

  // the index must never need to read a stored hash; a read attempt is signalled as a collision
  private[this] def disabledHashReader(_ignored: Long): Array[Byte] = throw CuckooCanary

  private[this] def lookupHash(hash: Array[Byte], pageId: Long): Boolean = {
    // The page must be cached before verifying. If it has no offset, nothing is loaded and the
    // lookups below can only succeed from earlier cache contents.
    optCachePage(pageId)

    // the goal is to find out whether provided hash belongs to the provided page Id
    // it's a kind of verification of previous inconclusive answer, so we have to be determinstic here
    // if the requested page + hash combination can't be tested for sure we still return false (most probably there was a collision)
    val option: Option[(PageId, Int)] = cache.lookup(hash)
    if (option.exists(_._1 == pageId)) {
      return true
    }
    // we have found hash but it's in another page
    // in such case we have to re-enforce caching our requested page
    // and, again, look up the hash

    cache.reenforcePageKeys(pageId)
    val lres = cache.lookup(hash)
    logger.debug(f"#922 Re-enforcing caching: hash ${hash(0)}%02x${hash(1)}%02x${hash(2)}%02x${hash(3)}%02x / $pageId%d. lres=$lres")
    lres.isDefined && lres.get._1 == pageId
  }

  private[this] def optCachePage(pageId: PageId) {
    if (!cache.isPageCached(pageId)) {
      val offset = handle.pageOffset(pageId)
      if (offset.isDefined) {
        cache.warm(offset.get)
      }
    }
  }
}
