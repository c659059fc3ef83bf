/*
 * Tests password checking and encrypted chunks, which depend on Encryption's global password
 * state. The companion object writes a password file, names it in config.passwdfile and checks the
 * password against a secret file before any test runs. The class body touches that object first,
 * and the page helpers come from FormatTest.
 */
package i2.dedup.repo2

import java.nio.ByteBuffer
import java.nio.file.Files

import i2.dedup.ShaHash
import org.junit.Assert._
import org.junit.Test

/** Encryption is global state: this class runs in its own JVM (surefire reuseForks=false). */
object EncryptionTest {
  val dir = Files.createTempDirectory("crypt")
  Files.write(dir.resolve("passwd"), "secret1".getBytes)
  System.setProperty("config.passwdfile", dir.resolve("passwd").toString)
  val salt = "test-salt"
  // Every later check, including the one at the end of wrongPasswordIsRefused, is made against
  // this same secret path and salt.
  assertEquals(EncryptionState_OK, Encryption.checkPassword(dir.resolve("secret"), salt))
}

class EncryptionTest {
  import EncryptionTest._
  import FormatTest._
  // Reading dir forces the companion object to initialise, so the password is configured before
  // any test calls Encryption.
  assertTrue(Files.exists(dir)) // sets the password up before Encryption is first touched

  @Test def wrongPasswordIsRefused(): Unit = {
    val other = Files.createTempFile(dir, "secret", "")
    // The file holds the hex SHA hash of a different password plus the same salt, so the check
    // must report WrongPassword; the next assertion shows a refusal leaves the original setup
    // usable.
    Files.write(other, Encryption.toHex(ShaHash(("secret2" + salt).getBytes).value).getBytes)
    assertEquals(EncryptionState_WrongPassword, Encryption.checkPassword(other, salt))
    assertEquals(EncryptionState_OK, Encryption.checkPassword(dir.resolve("secret"), salt))
  }

  @Test def encryptedDataChunkRoundTripsThroughAPage(): Unit = {
    val inputs = Seq(repeated(20000), bytes(3000, 1))
    val chunks = inputs.map(b => Chunk.dataChunkPut(b, ShaHash(b).value, 1, 1))
    assertEquals(Seq[Byte](1, 1), chunks.map(_.crypt))
    // The random input does not compress, so a payload that differs from it shows the bytes were
    // encrypted.
    assertFalse(chunks(1).payload.equals(inputs(1)))
    val (_, p) = page(5L, 0L, chunks)
    var seen = Seq[ByteBuffer]()
    directory(p, 0L).sample(1)(md => seen :+= Chunk.dataChunkGet(chunkAt(p, 0L, md.offset).asInstanceOf[Chunk.Data]))
    assertEquals(inputs, seen)
  }

  @Test def legacyCompressedChunkDecryptsAtAnyBufferOffset(): Unit = {
    val raw = repeated(5000)
    val c = Chunk.compress(Chunk.Raw(raw, ShaHash(raw).value))
    val shifted = ByteBuffer.allocate(c.bytesOnPage + 100)
    // The payload starts at index 100 of a larger buffer, and slice makes that byte index 0, so
    // decompress must not assume the data starts at the array's beginning.
    shifted.position(100); shifted.put(c.payload); shifted.position(100)
    val hash = Encryption.toHex(Encryption.getCryptHashFull().get)
    assertEquals(raw, Chunk.decompress(Chunk.Compressed(shifted.slice, c.hash), hash).payload)
  }
}
