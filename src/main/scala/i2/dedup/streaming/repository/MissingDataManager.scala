package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}

import i2.dedup.repo2.{ChunkHash, Hexer, PageId}

import scala.collection.JavaConverters._
import scala.collection.mutable

sealed trait MissingData
case class MissingPage(pageId: PageId) extends MissingData
case class CorruptedPage(pageId: PageId, missingChunks: List[ChunkHash]) extends MissingData

/**
 * Register of the pages and chunks FSCK found missing, each with the object that needs it. It
 * lives in the log file given to init, one line per report: pageId, hex hash ("-" for the whole
 * page) and object id, tab-separated. Reports are appended; removals rewrite the file.
 */
object MissingDataManager {
  private case class Entry(pageId: PageId, hash: String, oid: String)
  private val WholePage = "-"

  private[this] var log: Path = _
  private[this] val entries = mutable.LinkedHashSet.empty[Entry]
  private[this] var snapshot = Set.empty[Entry]

  def init(log: Path): Unit = synchronized {
    this.log = log
    entries.clear()
    if (Files.exists(log))
      for (line <- Files.readAllLines(log, UTF_8).asScala if line.nonEmpty) {
        val Array(pageId, hash, oid) = line.split("\t", 3)
        entries += Entry(pageId.toLong, hash, oid)
      }
  }

  private[this] def report(e: Entry): Unit = synchronized {
    if (entries.add(e) && log != null)
      Files.write(log, s"${e.pageId}\t${e.hash}\t${e.oid}\n".getBytes(UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }

  private[this] def remove(p: Entry => Boolean): Unit = synchronized {
    val before = entries.size
    entries.retain(e => !p(e))
    if (entries.size != before && log != null) {
      val tmp = log.resolveSibling(log.getFileName.toString + ".tmp")
      Files.write(tmp, entries.toSeq.map(e => s"${e.pageId}\t${e.hash}\t${e.oid}").asJava, UTF_8)
      Files.move(tmp, log, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
  }

  private[this] def hex(hash: Array[Byte]): String = Hexer(hash, hash.length)

  def reportMissingPage(pageId: PageId, oid: String): Unit = report(Entry(pageId, WholePage, oid))

  def reportMissingChunk(pageId: PageId, hash: Array[Byte], oid: String): Unit = report(Entry(pageId, hex(hash), oid))

  def reportMissingChunk(pageId: PageId, hash: ByteBuffer, oid: String): Unit = {
    val b = new Array[Byte](hash.remaining)
    hash.duplicate.get(b)
    reportMissingChunk(pageId, b, oid)
  }

  def removeMissingByObjectName(oid: String): Unit = remove(_.oid == oid)

  def removeMissingByObjectNotInFsck(allOids: List[String]): Unit = {
    val oids = allOids.toSet
    remove(e => !oids.contains(e.oid))
  }

  /** A page copied back whole also brings back its chunks. */
  def removeMissingPage(pageId: PageId): Unit = remove(_.pageId == pageId)

  def removeMissingChunk(pageId: PageId, hash: ChunkHash): Unit = {
    val h = hex(hash)
    remove(e => e.pageId == pageId && e.hash == h)
  }

  /** Fixes the reports getCorruptedPages works on. */
  def snapshotReportedMissingData(): Unit = synchronized {
    snapshot = entries.toSet
  }

  /**
   * The pages of the last snapshot: MissingPage if the whole page was reported, else its missing
   * chunks. Page id -1 (an object without metadata) is not a page and is left out.
   */
  def getCorruptedPages: Map[PageId, MissingData] = synchronized {
    snapshot.filter(_.pageId >= 0).groupBy(_.pageId).map { case (pageId, es) =>
      val hashes = es.map(_.hash)
      pageId -> (if (hashes(WholePage)) MissingPage(pageId)
                 else CorruptedPage(pageId, hashes.toList.map(h => h.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray)))
    }
  }

  def isAnyDataMissing: Boolean = synchronized(entries.nonEmpty)
}
