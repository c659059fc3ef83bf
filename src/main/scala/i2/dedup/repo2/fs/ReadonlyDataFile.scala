package i2.dedup.repo2.fs

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{NoSuchFileException, Path, StandardOpenOption}

import i2.dedup.GCUtil
import i2.dedup.repo2._
import i2.dedup.repo2.DefaultFormatter.HDR_LENGTH

/**
 * Read access to one logfile, possibly a foreign one. Chunks handed to callbacks live in chunkBuf
 * and are valid only inside the callback. Offsets given to callbacks are in-file offsets plus
 * base; base is the logfile's start offset when packed offsets are wanted.
 */
class ReadonlyDataFile(headerBuf: ByteBuffer, chunkBuf: ByteBuffer, path: Path, base: Long = 0L) {
  import ReadonlyDataFile._

  private[this] val channel = open(path)

  /** The page list written into the header when the logfile was finished; throws if there is none. */
  def pageDirectory: ChunkDir = {
    headerBuf.clear()
    readChunkAt(channel, 0, headerBuf) match {
      case Chunk.Page(body, _) => DefaultFormatter.chunkDir(body)
      case c => throw new IllegalChunkTypeException(Chunk.ctype(c))
    }
  }

  def read(relOffset: Long)(cb: Chunk.Type => Unit): Unit = {
    chunkBuf.clear()
    cb(readChunkAt(channel, relOffset, chunkBuf))
  }

  def enumerate(from: Long)(cb: (Long, Chunk.Type) => Unit): Unit =
    enumerateUntil(from, channel.size)(cb)

  /** Every chunk in [from, until), in file order; bad data raises CorruptionException. */
  private[fs] def enumerateUntil(from: Long, until: Long)(cb: (Long, Chunk.Type) => Unit): Unit = {
    var pos = from
    while (pos < until) {
      val chunk = readAt(pos)
      cb(base | pos, chunk)
      pos += HDR_LENGTH + chunk.bytesOnPage
    }
  }

  /**
   * Walks the pages from HDR_SIZE to the end of the file, passing (page hash, pageId, offset) of
   * each; only the page directories are read.
   */
  private[fs] def pages(cb: (Array[Byte], PageId, Long) => Unit): Unit = {
    val until = channel.size
    var pos = Constants.HDR_SIZE
    while (pos < until) {
      val chunk = readAt(pos)
      val dir = corrupt(pos) {
        chunk match {
          case Chunk.Page(body, _) => DefaultFormatter.pageDirectory(pos, body)
          case c => throw new IllegalChunkTypeException(Chunk.ctype(c))
        }
      }
      var end = pos + HDR_LENGTH + chunk.bytesOnPage
      dir.sample(1)(m => end = m.offset + HDR_LENGTH + m.bytesOnPage)
      if (end > until)
        throw CorruptionException(base | pos, new DataException(s"Page ${dir.pageId} ends past the end of $path"))
      cb(chunk.hash, dir.pageId, base | pos)
      pos = end
    }
  }

  private[this] def readAt(pos: Long): Chunk.Type = corrupt(pos) {
    chunkBuf.clear()
    readChunkAt(channel, pos, chunkBuf)
  }

  private[this] def corrupt[T](pos: Long)(f: => T): T = try f catch {
    case e: CorruptionException => throw e
    case e: DataException => throw CorruptionException(base | pos, e)
  }

  def close(): Unit = {
    channel.close()
    GCUtil.freeBuffer(headerBuf)
  }
}

object ReadonlyDataFile {
  private[fs] def open(path: Path): FileChannel =
    try FileChannel.open(path, StandardOpenOption.READ)
    catch {
      case e: NoSuchFileException => throw new DataFileNotFoundException(path.toString, null, "logfile is missing")
    }

  /**
   * Reads the chunk at in-file offset pos into buf, starting at buf's position, and parses it. The
   * returned chunk's payload is a slice of buf.
   */
  private[fs] def readChunkAt(channel: FileChannel, pos: Long, buf: ByteBuffer): Chunk.Type = {
    val start = buf.position
    buf.limit(start + HDR_LENGTH)
    readFully(channel, buf, pos)
    val size = buf.getInt(start + 2)
    if (size < 0 || size > buf.capacity - start - HDR_LENGTH) throw new IllegalChunkSizeException(size)
    buf.limit(start + HDR_LENGTH + size)
    readFully(channel, buf, pos + HDR_LENGTH)
    buf.position(start)
    DefaultFormatter.parse(buf)
  }

  private[this] def readFully(channel: FileChannel, buf: ByteBuffer, pos: Long): Unit = {
    var p = pos
    while (buf.hasRemaining) {
      val n = channel.read(buf, p)
      if (n < 0) throw new DataException(s"Unexpected end of logfile at $p")
      p += n
    }
  }
}
