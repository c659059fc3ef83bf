/*
 * Saves and restores a main index: a 4-byte length, the Thrift-encoded PageHashHeader, then each
 * segment's bytes in order. load refuses a file whose parameters or total segment size differ from
 * the caller's, and replace writes a new file beside the old one, forces it to disk and renames it
 * into place.
 */
package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}

import com.twitter.scrooge.BinaryThriftStructSerializer
import i2.dedup.streaming.thrift.{PageHashHeader, PageHashParams}
import i2.dedup.util.Logging
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TMemoryInputTransport

/**
 * The main-index file: the length of the header, the header (a PageHashHeader), then the bytes of
 * the index segments back to back.
 */
object PageHashDb extends Logging {
  private val serializer = new BinaryThriftStructSerializer[PageHashHeader] { def codec = PageHashHeader }

  /** Fills the segments from file; None, with the segments untouched, if params or sizes differ. */
  def load(file: Path, params: PageHashParams, segments: Seq[ByteBuffer]): Option[PageHashHeader] = {
    val ch = FileChannel.open(file, StandardOpenOption.READ)
    try {
      val len = ByteBuffer.allocate(4)
      readFully(ch, len, 0)
      val bytes = ByteBuffer.allocate(len.getInt(0))
      readFully(ch, bytes, 4)
      val hdr = PageHashHeader.decode(new TBinaryProtocol(new TMemoryInputTransport(bytes.array)))
      val dataStart = 4L + bytes.capacity
      // A 120-byte header puts data at 124, so two 1000-byte segments need a 2124-byte file.
      if (hdr.params != params || ch.size - dataStart != segments.map(_.capacity.toLong).sum) {
        logger.warn(s"Index file $file does not fit this index, it is not loaded")
        None
      } else {
        var pos = dataStart
        // Reads through a cleared duplicate, filling the whole capacity without moving the
        // segment's own position and limit.
        for (s <- segments) { readFully(ch, s.duplicate.clear().asInstanceOf[ByteBuffer], pos); pos += s.capacity }
        Some(hdr)
      }
    } catch {
      case e: Exception =>
        logger.error(s"Could not load index file $file", e)
        None
    } finally ch.close()
  }

  /** Writes the index to tmpFile, calling throttle after each piece, then moves it over file. */
  def replace(file: Path, tmpFile: Path, hdr: PageHashHeader, segments: Seq[ByteBuffer], throttle: Int => Unit): Unit = {
    val ch = FileChannel.open(tmpFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
      StandardOpenOption.TRUNCATE_EXISTING)
    try {
      val bytes = serializer.toBytes(hdr)
      // The length prefix is big-endian, ByteBuffer's default, matching getInt in load.
      writeFully(ch, ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).flip().asInstanceOf[ByteBuffer])
      for (s <- segments) {
        writeFully(ch, s.duplicate.clear().asInstanceOf[ByteBuffer])
        throttle(s.capacity)
      }
      ch.force(true)
    } finally ch.close()
    // The rename comes only after force, so file holds either the old index or the complete new
    // one.
    Files.move(tmpFile, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
  }

  private def readFully(ch: FileChannel, b: ByteBuffer, pos: Long): Unit = {
    var p = pos
    while (b.hasRemaining) {
      // A read may return fewer bytes than asked, so it loops; -1 means the file ended early.
      val n = ch.read(b, p)
      if (n < 0) throw new java.io.EOFException(s"Index file ends at $p")
      p += n
    }
  }

  private def writeFully(ch: FileChannel, b: ByteBuffer): Unit = while (b.hasRemaining) ch.write(b)
}
