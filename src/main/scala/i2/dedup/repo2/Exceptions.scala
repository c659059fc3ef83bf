/*
 * Supplies a short hex formatter for messages and the exception types for repository data faults,
 * mostly under DataException, plus IO exceptions for incomplete writes and for data files that are
 * missing or unreadable.
 */
package i2.dedup.repo2

import java.io.IOException
import java.nio.file.{FileSystemException, NoSuchFileException}

object Hexer {
  val hex = Array[Char]('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
  @inline def hexOf(i: Int): Char = {
    hex(i & 0x0f)
  }
  /**
   * Renders at most the first size bytes (default 7) as two lowercase hex digits each, so a
   * 20-byte hash prints as 14 characters.
   */
  def apply(arr: Array[Byte], size: Int = 7): String = {
    val sb = new StringBuilder
    for (i <- 0 until math.min(size, arr.length)) {
      // Shifting a negative byte sign-extends, but hexOf keeps only the low four bits: 0xAB is
      // -85, and -85 >> 4 = -6 masks to 10 ('a'), then -85 masks to 11 ('b').
      sb.append(hexOf(arr(i) >> 4))
      sb.append(hexOf(arr(i)))
    }
    sb.toString()
  }
}

class DataException(msg: String) extends Exception(msg)
class IllegalMagicException(msg: String) extends DataException(msg)
class HashMismatchException(hashGot: Array[Byte], hashExpect: Array[Byte])
  extends DataException("Found illegal hash " + Hexer(hashGot) + ", expected " + Hexer(hashExpect))
class IllegalChunkTypeException(t: ChunkType.Type)
  extends DataException("Illegal chunk type found: " + t)
class IllegalChunkSizeException(size: Int) extends DataException("Illegal chunk size " + size)
class IllegalUncompressedChunkSizeException(val chunk: Chunk.Compressed)
  extends IllegalChunkSizeException(chunk.bytesInData)
class IllegalUncompressedDataChunkSizeException(val chunk: Chunk.Data)
  extends IllegalChunkSizeException(chunk.bytesInData)

/**
 * Reuses the wrapped error's message and copies its stack trace, so the reported trace is that of
 * e, not of this wrapper's construction.
 */
case class CorruptionException(offset: Long, e: DataException) extends DataException(e.getMessage) {
  this.setStackTrace(e.getStackTrace)
}

class IncompleteWriteException(msg: String) extends IOException(msg)

class DataFileNotFoundException(file: String, other: String, reason: String)
  extends NoSuchFileException(file, other, reason)
class DataFileNotReadableException(file: String, reason: String)
  extends FileSystemException(file, null, reason)

class UnsupportedCompressionAlgorithm(val magic: Byte) extends DataException("Wrong compression magic: " + magic + ".")
class UnsupportedEncryptAlgorithm(val magic: Byte) extends DataException("Wrong crypt magic: " + magic + ".")
/**
 * The message shows the two key hashes found and the one the chunk expects, each cut to 7 bytes by
 * Hexer.
 */
class EncryptKeyMismatch(val chunkKeyHash: Array[Byte], val keyHash: Array[Byte], val keyHashOld: Array[Byte])
  extends DataException("Encryption key mismatch: " +
    "found: '" + Hexer(keyHash) + "'/'" + Hexer(keyHashOld) + "' expect: '" + Hexer(chunkKeyHash) + "'.")
class EncryptKeyMismatchStr(val chunkKeyHash: String, val keyHash: String, val keyHashOld: String)
  extends DataException("Encryption key mismatch: " +
    "found: '" + keyHash + "'/'" + keyHashOld + "' expect: '" + chunkKeyHash + "'.")
