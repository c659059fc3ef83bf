package i2.dedup.streaming

import i2.dedup.ShaHash
import i2.dedup.repo2.{PageDirectory, PageId}
import i2.dedup.streaming.repository.RepositoryHandle

import scala.collection.mutable

object DirectoryCache {
  val DEFAULT_MAX_PAGES = 32

  /** warm skips an offset whose directory is still cached. */
  trait OffsetTracking extends DirectoryCache {
    override def warm(offset: Long): Unit =
      if (!isOffsetCached(offset)) super.warm(offset)
  }
}

/**
 * Maps the entry hashes of the last maxPages warmed page directories to (pageId, value), where
 * addToHashMap decides the value (by default the chunk's bytesInData). Pages hit by lookup are
 * remembered as referenced until cleanup.
 */
class DirectoryCache(handle: RepositoryHandle, maxPages: Int = DirectoryCache.DEFAULT_MAX_PAGES) {
  private[this] val buffer = handle.newPageHeaderBuffer
  private[this] val hashes = new mutable.HashMap[ShaHash, (Long, Int)]
  // pageId -> (offset, the page's entries); least recently used first
  private[this] val pages = new mutable.LinkedHashMap[PageId, (Long, Array[(ShaHash, (Long, Int))])]
  private[this] val referenced = new mutable.HashSet[PageId]

  protected def wrap(h: Array[Byte]): ShaHash = new ShaHash(h)

  protected def addToHashMap(map: mutable.HashMap[ShaHash, (Long, Int)], dir: PageDirectory, pageId: Long, offset: Long): Unit =
    dir.sample(rate = 1) { metaData =>
      map += wrap(metaData.hash) -> ((pageId, metaData.bytesInData))
    }

  protected def isOffsetCached(offset: Long): Boolean = pages.valuesIterator.exists(_._1 == offset)

  def lookup(hash: Array[Byte]): Option[(PageId, Int)] = {
    val hit = hashes.get(wrap(hash))
    hit.foreach { case (pageId, _) =>
      referenced += pageId
      pages.remove(pageId).foreach(pages.put(pageId, _))
    }
    hit
  }

  /** Loads every entry of the page directory at the packed offset; nothing if the page is locked. */
  def warm(offset: Long): Unit = {
    buffer.clear()
    handle.readDirectory(buffer, offset).foreach { dir =>
      val entries = new mutable.HashMap[ShaHash, (Long, Int)]
      addToHashMap(entries, dir, dir.pageId, offset)
      pages.remove(dir.pageId).foreach(drop(dir.pageId, _))
      pages.put(dir.pageId, (offset, entries.toArray))
      hashes ++= entries
      if (pages.size > maxPages) {
        val (pageId, page) = pages.head
        pages.remove(pageId)
        drop(pageId, page)
      }
    }
  }

  private[this] def drop(pageId: PageId, page: (Long, Array[(ShaHash, (Long, Int))])): Unit =
    for ((h, _) <- page._2 if hashes.get(h).exists(_._1 == pageId)) hashes -= h

  def isPageCached(pageId: PageId): Boolean = pages.contains(pageId)

  /** Points the page's entry hashes back at this page where another page took them over. */
  def reenforcePageKeys(pageId: PageId): Unit =
    pages.get(pageId).foreach(hashes ++= _._2)

  def foreachReferencedPage(f: PageId => Unit): Unit = referenced.foreach(f)

  def cleanup(): Unit = {
    hashes.clear()
    pages.clear()
    referenced.clear()
  }
}
