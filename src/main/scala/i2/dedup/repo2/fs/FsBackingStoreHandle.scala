package i2.dedup.repo2.fs

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path

import i2.dedup.repo2._
import i2.dedup.repo2.Constants._

import scala.collection.mutable

/** Read side of the logfiles in dir; all offsets are packed. */
class FsBackingStoreHandle(dir: Path, minFree: Long) extends BackingStoreHandle {

  private[this] val channels = mutable.Map.empty[Long, FileChannel]

  private[this] def channel(id: Long): FileChannel = synchronized {
    channels.getOrElseUpdate(id, ReadonlyDataFile.open(LogfileDirectory.logfilePath(dir, id)))
  }

  /** Reads the chunk at offset into buffer from its position; the chunk's payload is a slice of it. */
  def readChunk(buffer: ByteBuffer, offset: Long): Chunk.Type =
    ReadonlyDataFile.readChunkAt(channel(offset >>> LOGFILE_OFFSET_SHIFT), offset & LOGFILE_OFFSET_MASK, buffer)

  def readPageDirectory(buffer: ByteBuffer, offset: Long): PageDirectory =
    readChunk(buffer, offset) match {
      case Chunk.Page(body, _) => DefaultFormatter.pageDirectory(offset, body)
      case c => throw new IllegalChunkTypeException(Chunk.ctype(c))
    }

  /**
   * (pageId, offset) of every page, logfile by logfile in file order: from the header of finished
   * logfiles, by walking the pages of unfinished ones.
   */
  def allPages(cb: (PageId, Long) => Unit): Unit =
    for ((id, path) <- LogfileDirectory.list(dir)) {
      val start = id << LOGFILE_OFFSET_SHIFT
      val file = new ReadonlyDataFile(ByteBuffer.allocate(HDR_SIZE.toInt), DefaultFormatter.chunkdirBuffer(LOGFILE_CAPACITY), path, start)
      try {
        if (Encryption.isDdlHeaderWritten(path))
          file.pageDirectory.sample(1)((_, pageId, offset, _) => cb(pageId, start | offset))
        else
          file.pages((_, pageId, offset) => cb(pageId, offset))
      } finally file.close()
    }

  override def close(): Unit = synchronized {
    channels.values.foreach(_.close())
    channels.clear()
  }
}
