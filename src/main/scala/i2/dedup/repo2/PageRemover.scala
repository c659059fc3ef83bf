/*
 * Cuts an incomplete trailing page off log files whose header is all zero bytes. hasZeroHeader
 * reads the header and leaves the channel just past it. processLogfile then walks the pages from
 * there, sizing each one with readPageDir and getLastChunkOffset as they advance the shared
 * channel position. It returns the end of the last complete page, and the file is truncated there
 * if more bytes follow.
 */
package i2.dedup.repo2

import java.nio.channels.FileChannel
import java.nio.file._
import java.nio.ByteBuffer

import i2.dedup.util._
import DefaultFormatter.CHUNK_MAGIC

class PageRemover extends Logging {
  def inspectLogFiles(logfilePaths: Iterable[Path]) {

    for (logfilePath <- logfilePaths) {
      val channel = FileChannel.open(
        logfilePath,
        StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE
      )
      try {

        // A file shorter than the header, including one just created, reads as all zeros because
        // the buffer starts zeroed.
        if (hasZeroHeader(channel)) {
          logger.debug("Logfile %s has zero header".format(logfilePath))

          val lastPagePosition = processLogfile(channel, Constants.HDR_SIZE)

          if (lastPagePosition < channel.size()) {
            logger.debug("Remove last page from logfile %s".format(logfilePath))
            channel.truncate(lastPagePosition)
          } else {
            logger.debug("Logfile %s is OK".format(logfilePath))
          }

          channel.force(false)
        }

      } catch {
        // A bad magic or an I/O error skips truncation, so this file is left as it was.
        case e: Exception =>
          logger.error(s"Cannot repair logfile $logfilePath (error=$e)", e)
      } finally {
        channel.close()
      }
    }
  }

  /**
   * Each page spans a 43-byte directory header, 28 bytes per entry, the largest entry offset and
   * HDR_LENGTH per entry. For example, 2 entries with a largest offset of 1000 span 1099 + 2 *
   * HDR_LENGTH bytes.
   */
  private def processLogfile(channel: FileChannel, lastPagePosition: Long): Long = {
    var lastPagePosition_ = lastPagePosition

    while (true) {
      var filePosition = lastPagePosition_

      if (filePosition >= channel.size()) {
        // end of logfile
        return lastPagePosition_
      }

      filePosition += (4 + 1 + 4 + 4 + 1 + 8 + 1 + 8 + 8 + 4)

      if (filePosition >= channel.size()) {
        // channel should be completely read here
        logger.warn("Last page is NOT OK")
        return lastPagePosition_
      }

      val (pid, length) = readPageDir(channel)

      filePosition += 28 * length

      // A page without chunks (length 0) is its header alone and may end the file.
      if (filePosition > channel.size() || length < 0 || (length > 0 && filePosition == channel.size())) {
        logger.warn("Page {} is NOT OK", pid)
        return lastPagePosition_
      }

      val lastChunkOffset = if (length == 0) 0 else getLastChunkOffset(channel, length)

      filePosition += lastChunkOffset

      filePosition += DefaultFormatter.HDR_LENGTH * length

      if (filePosition > channel.size()) {
        logger.warn("Page {} is NOT OK", pid)
        return lastPagePosition_
      } else if (filePosition == channel.size()) {
        return filePosition
      } else {
        // there is next page
      }

      // Only directory bytes were read, so the position jumps over the chunk data to the next
      // header.
      channel.position(filePosition)
      lastPagePosition_ = filePosition
    }

    lastPagePosition_
  }

  private def getLastChunkOffset(channel: FileChannel, length: Int): Int = {
    // read rest of pagedir
    val offsets = for (i <- 1 to length) yield {
      val buffer = ByteBuffer.allocate(
        8 +
        8 +
        8 +
        4
      )
      channel.read(buffer)
      // Only the int at byte 20 of each 28-byte entry is kept.
      buffer.position(8 + 8 + 4)

      buffer.getInt()
    }

    offsets.max
  }

  /**
   * A byteSize of 72 gives (72 - 16) / 28 = 2 entries. The pid is the long at byte 31, after the
   * 2-byte magic, the 4-byte size and 25 skipped bytes.
   */
  private def readPageDir(channel: FileChannel): (Long, Int) = {
    val pageDirBuffer = ByteBuffer.allocate(4 + 1 + 4 + 4 + 1 + 8 + 1 + 8 + 8 + 4)
    channel.read(pageDirBuffer)
    pageDirBuffer.rewind()

    val magic = pageDirBuffer.getShort
    if (magic != CHUNK_MAGIC) {
      throw new IllegalMagicException(s"Illegal chunk magic detected. magicGot: $magic " +
        s"byteBuffer: ${byteBufferToHexString(pageDirBuffer)}")
    }

    val byteSize = pageDirBuffer.getInt
    val length = (byteSize - 4 - 8 - 4) / (8 + 8 + 8 + 4)

    // skip other header data
    pageDirBuffer.position(pageDirBuffer.position() + 1 + 8 + 8 + 4 + 4)

    val pid = pageDirBuffer.getLong

    (pid, length)
  }

  /**
   * Formats at most 64 bytes from the buffer's current position, for the error message.
   */
  private def byteBufferToHexString(buffer: ByteBuffer): String = {
    val MAX_LENGTH = 64
    val length = if (buffer.remaining() < MAX_LENGTH) buffer.remaining() else MAX_LENGTH
    val bytes = new Array[Byte](length)
    buffer.get(bytes)

    val formatter = new java.util.Formatter()
    bytes.foreach(byte => formatter.format("%02x", byte.asInstanceOf[Object]))

    formatter.toString
  }

  private def hasZeroHeader(channel: FileChannel): Boolean = {
    val headerBuffer = ByteBuffer.allocate(Constants.HDR_SIZE.toInt)
    channel.read(headerBuffer)
    headerBuffer.rewind()

    val byteArray = new Array[Byte](headerBuffer.remaining())
    headerBuffer.get(byteArray)

    java.util.Arrays.equals(byteArray, Array.fill[Byte](Constants.HDR_SIZE.toInt)(0))
  }
}
