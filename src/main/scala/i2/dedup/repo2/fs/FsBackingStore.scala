package i2.dedup.repo2.fs

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardCopyOption}
import java.nio.file.StandardOpenOption._
import java.nio.file.attribute.FileTime

import i2.dedup.repo2._
import i2.dedup.repo2.Constants._
import i2.dedup.util.Logging

import scala.collection.mutable

/**
 * Appends pages to the logfiles in dir. Pages go back to back from HDR_SIZE; the header is written
 * only when a logfile is finished, so an unfinished logfile has an all-zero header. On opening,
 * appends continue in the newest logfile if its header is still zero, else in a new one.
 */
class FsBackingStore(dir: Path, minFree: Long) extends BackingStore with Logging {

  /** Id of the newest logfile, -1 while there is none; maxLogfileId is the same value. */
  @volatile var currentOfileId: Long = -1L
  def maxLogfileId: Long = currentOfileId

  // The logfile being appended to (null when the next append opens a new one), its length and
  // (page hash, pageId, in-file offset) of its pages for the finishing header.
  private[this] var channel: FileChannel = null
  private[this] var size = 0L
  private[this] val pages = mutable.ArrayBuffer.empty[(Array[Byte], PageId, Long)]

  LogfileDirectory.list(dir).lastOption.foreach { case (id, path) =>
    currentOfileId = id
    if (!Encryption.isDdlHeaderWritten(path)) {
      new PageRemover().inspectLogFiles(Seq(path))
      val file = new ReadonlyDataFile(ByteBuffer.allocate(0), DefaultFormatter.chunkdirBuffer(LOGFILE_CAPACITY), path,
        id << LOGFILE_OFFSET_SHIFT)
      try file.pages((hash, pageId, offset) => pages += ((hash, pageId, offset & LOGFILE_OFFSET_MASK))) finally file.close()
      channel = FileChannel.open(path, READ, WRITE)
      size = math.max(channel.size, HDR_SIZE)
      logger.info(s"Continuing logfile $path with ${pages.size} pages")
    }
  }

  /**
   * Writes header then body at the end of the current logfile and returns the packed offset of the
   * page. A logfile is finished and the next one opened when the page would reach past 2^31 bytes
   * or the logfile holds LOGFILE_CAPACITY pages.
   */
  def append(blockHash: Array[Byte], header: ByteBuffer, body: ByteBuffer, pageId: Long,
             bodyCopy: ByteBuffer): Long = synchronized {
    if (bodyCopy.hasRemaining) DefaultFormatter.validatePageBody(bodyCopy, pageId)
    val usable = dir.toFile.getUsableSpace
    if (usable < minFree)
      throw new DiskSpaceTooLowException(s"Free disk space of ${usable / 1024 / 1024} MB in $dir " +
        s"is below the configured minimum of ${minFree / 1024 / 1024} MB")
    val length = header.remaining + body.remaining
    if (channel != null && (size + length > (1L << LOGFILE_OFFSET_SHIFT) || pages.size >= LOGFILE_CAPACITY))
      finish()
    if (channel == null) create()
    write(header.duplicate, size)
    write(body.duplicate, size + header.remaining)
    pages += ((blockHash.clone, pageId, size))
    val offset = (currentOfileId << LOGFILE_OFFSET_SHIFT) | size
    size += length
    offset
  }

  /**
   * Writes the header of the logfile being appended to (a ChunkDir of its pages, the DDL version
   * and the password hash), forces and closes it and publishes DataFilePersisted. The next append
   * opens a new logfile. Does nothing when no pages were appended.
   */
  def finish(): Unit = synchronized {
    if (channel != null && pages.nonEmpty) {
      val dirFormatter = DefaultFormatter.chunkDirFormatter(currentOfileId, DefaultFormatter.chunkdirBuffer(LOGFILE_CAPACITY))
      for ((hash, pageId, offset) <- pages) dirFormatter.append(hash, pageId, offset, ChunkType.Page)
      val (_, dirChunk) = dirFormatter.finish(currentOfileId, ZERO_LEADID)
      val header = ByteBuffer.allocate(HDR_SIZE.toInt).put(dirChunk)
      header.position((HDR_SIZE - PSWD_HASH_SIZE - 2).toInt)
      header.put(DDL_VERSION_MAJ).put(DDL_VERSION_MIN).put(Encryption.hash1HexNew.getBytes("US-ASCII"))
      header.clear()
      channel.force(false) // the pages are on disk before the header says the logfile is whole
      write(header, 0)
      close()
      val path = LogfileDirectory.logfilePath(dir, currentOfileId)
      logger.info(s"Finished logfile $path")
      GeneralEventer.publishEvent(GeneralEventer.DataFilePersisted(path, Some(size)))
    }
  }

  /** Forces and closes the logfile being appended to without finishing it. */
  def close(): Unit = synchronized {
    if (channel != null) {
      channel.force(true)
      channel.close()
      channel = null
      pages.clear()
    }
  }

  /**
   * Moves a logfile into trash, replacing one of the same name there, closing it first if it is
   * being appended to, and publishes DataFileDeleted. Its modification time tells when it was retired.
   */
  def delete(id: Long, trash: Path): Unit = synchronized {
    if (id == currentOfileId) close()
    val path = LogfileDirectory.logfilePath(dir, id)
    if (Files.exists(path)) {
      val retired = Files.move(path, Files.createDirectories(trash).resolve(path.getFileName), StandardCopyOption.REPLACE_EXISTING)
      Files.setLastModifiedTime(retired, FileTime.fromMillis(System.currentTimeMillis))
      GeneralEventer.publishEvent(GeneralEventer.DataFileDeleted(path))
    }
  }

  def affectedRange(startOffset: Long): DataRange = {
    val id = startOffset >>> LOGFILE_OFFSET_SHIFT
    val length = logfiles.collectFirst { case (`id`, _, l) => l }.getOrElse(0L)
    new DataRange {
      val start = id << LOGFILE_OFFSET_SHIFT
      val until = start | length
    }
  }

  def stats: BackingStore.Stats = BackingStore.Stats(logfiles.map(_._3).sum)

  /** One segment per logfile whose maxOffset is past startOffset, each a whole logfile. */
  def mkSnapshot(startOffset: Option[Long] = None): BackingStoreSnapshot = {
    val from = startOffset.getOrElse(0L)
    val segs = logfiles.collect { case (id, p, l) if ((id << LOGFILE_OFFSET_SHIFT) | l) > from => new Segment(id, p, l) }
    new BackingStoreSnapshot {
      val startOffset = from
      val maxOffset = segs.lastOption.map(_.maxOffset).getOrElse(from)
      val path = None
      val segments = segs
      def enumerate(cb: (Long, Chunk.Type) => Unit): Unit = segs.foreach(_.enumerate(cb))
    }
  }

  /** (id, path, length) of each logfile; the one being appended to counts up to its last page. */
  private[this] def logfiles: Seq[(Long, Path, Long)] = synchronized {
    LogfileDirectory.list(dir).toSeq.map { case (id, p) =>
      (id, p, if (channel != null && id == currentOfileId) size else Files.size(p))
    }
  }

  private[this] def create(): Unit = {
    val id = currentOfileId + 1
    if (id > LogfileDirectory.MAX_LOGFILE_ID)
      throw new IOException(s"No logfile id left in $dir: the maximum ${LogfileDirectory.MAX_LOGFILE_ID} is in use")
    channel = FileChannel.open(LogfileDirectory.logfilePath(dir, id), CREATE_NEW, READ, WRITE)
    currentOfileId = id
    write(ByteBuffer.allocate(HDR_SIZE.toInt), 0)
    size = HDR_SIZE
  }

  private[this] def write(buf: ByteBuffer, pos: Long): Unit = {
    var p = pos
    while (buf.hasRemaining) p += channel.write(buf, p)
  }

  /** A whole logfile of the given length. */
  private[this] class Segment(id: Long, file: Path, length: Long) extends BackingStoreSnapshot {
    val startOffset = id << LOGFILE_OFFSET_SHIFT
    val maxOffset = startOffset | length
    val path = Some(file)
    def segments = Seq(this)
    def enumerate(cb: (Long, Chunk.Type) => Unit): Unit = {
      val f = new ReadonlyDataFile(ByteBuffer.allocate(0), DefaultFormatter.chunkdirBuffer(LOGFILE_CAPACITY), file, startOffset)
      try f.enumerateUntil(HDR_SIZE, length)(cb) finally f.close()
    }
  }
}
