/*
 * Encodes, decodes and verifies the chunks a deduplicating repository stores, and declares the
 * traits through which pages, chunk directories and backing stores are read and written. Each
 * Chunk.Type wraps a ByteBuffer body with the hash its plain content must have. Compressed chunks
 * carry their own header (uncompressed length, algorithm byte, encryption marker), while Data
 * chunks keep compression, encryption and key-hash fields beside the body. Writing compresses with
 * LZ4 and then optionally encrypts; reading undoes encryption first, then decompression, and ends
 * by comparing a ShaHash of the result with the stored hash. The LZ4 and cipher objects are lazy
 * vals, built on first use and shared by every call.
 */
package i2.dedup
package repo2
import util.Logging

import java.nio.ByteBuffer
import java.nio.file._

import net.jpountz.lz4._

/**
 * One-byte tags for the chunk kinds; isValid accepts 1 through 4 or 5, so 0 and anything above 5
 * are rejected.
 */
object ChunkType {
  type Type = Byte
  val Page       : Type = 1
  val Raw        : Type = 2
  val Refs       : Type = 3
  val Compressed : Type = 4
  val Data       : Type = 5
  def isValid(t : Type) : Boolean = t >= Page && t <= Compressed || t == Data
}

object Chunk extends Logging {
  /**
   * Compressed header is a 4-byte uncompressed length plus the 1-byte algorithm marker (5); the
   * encrypted layout adds a 4-byte encryption marker, giving 9.
   */
  val compressionHeaderBytes = 5
  val encryptedHeaderBytes = compressionHeaderBytes + 4

  private val lz4Magic: Byte = 0x2A
  private val encryptMagicOn: Int = 0xAAAAAAA

  private val encryptMagicOff: Int = 0xAA00AAA
  /**
   * fastestInstance picks the quickest LZ4 implementation available on the JVM; compressor and
   * decompressor below are derived from this one factory.
   */
  lazy val factory = LZ4Factory.fastestInstance
  lazy val compressor = factory.fastCompressor
  lazy val decompressor = factory.fastDecompressor
  /**
   * Options: when undefined, writers skip encryption and readers fall back to the next key source.
   */
  lazy val encryptor = Encryption.getEncryptor()
  lazy val decryptor = Encryption.getDecryptor()
  lazy val decryptorOld = Encryption.getDecryptorOld()
  
  sealed trait Type {
    def hash : Array[Byte]
    def bytesOnPage : Int
    def bytesInData : Int
    def payload : ByteBuffer

    /**
     * Equality compares the kind tag, hash contents and payload; ByteBuffer.equals compares only
     * the remaining bytes, so buffers with different positions but the same remaining content
     * compare equal.
     */
    override def equals(o : Any) : Boolean =
      o.isInstanceOf[Type] && {
        val t = o.asInstanceOf[Type]
        ctype(t) == ctype(this) &&
        java.util.Arrays.equals(t.hash, this.hash) &&
        t.payload.equals(payload)
      }

    /**
     * With the default argument the whole hash is rendered.
     */
    def hexHash(take: Int = hash.length) = ShaHash.hexHash(hash, take)
    def desc : String
  }

  case class Raw(private val body : ByteBuffer, hash : Array[Byte]) extends Type {
    /**
     * Captured once from the body's remaining bytes at construction; payload hands out duplicates,
     * so callers moving position or limit do not change this value, though writes through a
     * duplicate do change the shared bytes.
     */
    val bytesOnPage = body.remaining
    def bytesInData = bytesOnPage
    def payload = body.duplicate
    val desc = "Raw"
  }

  case class Page(private val body : ByteBuffer, hash : Array[Byte]) extends Type {
    val bytesOnPage = body.remaining
    def bytesInData = bytesOnPage
    def payload = body.duplicate
    val desc = "Page"
  }

  case class Refs(private val body : ByteBuffer, hash : Array[Byte]) extends Type {
    val bytesOnPage = body.remaining
    def bytesInData = bytesOnPage
    def payload = body.duplicate
    val desc = "Refs"
  }

  /**
   * Header fields are read at absolute indexes 0, 4 and 5, so the body must start with the header
   * at index 0 whatever its position is. bytesInData is the uncompressed length, bytesOnPage the
   * stored size including the header.
   */
  case class Compressed(private val compressedBody : ByteBuffer, hash : Array[Byte]) extends Type {
    val bytesOnPage = compressedBody.remaining
    val bytesInData = compressedBody.getInt(0)
    val compressionMagic = compressedBody.get(4)
    val encryptionMagic =  compressedBody.getInt(5)
    def payload = compressedBody.duplicate
    val desc = "Compressed"
  }

  /**
   * All sizes and algorithm codes come from the caller; in dataChunkPut bytesOnPage includes
   * Constants.CHUNK_HEADER_BYTES and dataChunkGet subtracts it again.
   */
  case class Data(private val body : ByteBuffer,
                  hash : Array[Byte], chunkVersion : Array[Byte],
                  bytesInData : Int, bytesOnPage : Int,
                  compress : Byte, crypt : Byte,
                  cryptHash : Array[Byte]) extends Type {
    def payload = body.duplicate
    val desc = "Data"
  }

  /**
   * Maps each variant to its ChunkType tag; the trait is sealed, so the match covers every case.
   */
  def ctype(chunk : Type) = {
    chunk match {
      case _ : Raw => ChunkType.Raw
      case _ : Page => ChunkType.Page
      case _ : Refs => ChunkType.Refs
      case _ : Compressed => ChunkType.Compressed
      case _ : Data => ChunkType.Data
    }
  }

  /**
   * Decompresses into target starting at its position and returns a slice of exactly bytesInData
   * bytes, leaving target positioned after it with its old limit. Example: position 100,
   * bytesInData 4096 gives a slice over 100..4196, and target ends at position 4196.
   */
  def decompressBody(target : ByteBuffer, chunk : Compressed, ofileHash : String) : ByteBuffer = {
    require(target.remaining >= chunk.bytesInData)
    var headerBytes = compressionHeaderBytes
    chunk.compressionMagic match {
      case `lz4Magic` =>
        val oldLimit = target.limit
        target.limit(target.position + chunk.bytesInData)
        val input = ByteBufferArray(chunk.payload)

        var reallyOldCompressed = false
        // Either marker means the 9-byte header layout; any other value means no marker was
        // written, so the header is 5 bytes and no decryption is attempted.
        if (chunk.encryptionMagic == encryptMagicOn || chunk.encryptionMagic == encryptMagicOff) {
          headerBytes = encryptedHeaderBytes
        } else reallyOldCompressed = true

        // Decryption is attempted only when the header has a marker and a file hash is given; its
        // first 14 characters select the key by matching the hex of the current key hash, then the
        // old one.
        if (!reallyOldCompressed && !ofileHash.isEmpty) {
          if (decryptor.isDefined && ofileHash.take(14).equalsIgnoreCase(
                Encryption.toHex(Encryption.getCryptHash().getOrElse(Array[Byte](0,0,0,0,0,0,0))))) {
            // Decrypts in place over the payload's backing array, from just after the header to
            // bytesOnPage, so the Compressed chunk's own body is altered.
            decryptor.get.crypt(input.array, input.offset + headerBytes, input.offset + chunk.bytesOnPage)
          } else if (decryptorOld.isDefined && ofileHash.take(14).equalsIgnoreCase(
                Encryption.toHex(Encryption.getCryptHashOld().getOrElse(Array[Byte](0,0,0,0,0,0,0))))) {
            decryptorOld.get.crypt(input.array, input.offset + headerBytes, input.offset + chunk.bytesOnPage)
          } else {
            /* look for the old unsupported key in the key store */
            var decryptorSupport = Encryption.getDecryptorOld(ofileHash.take(14))
            if (decryptorSupport.isDefined) {
               decryptorSupport.get.crypt(input.array, input.offset + headerBytes, input.offset + chunk.bytesOnPage)
            } else throw new EncryptKeyMismatchStr(ofileHash.take(14),
              Encryption.toHex(Encryption.getCryptHash().getOrElse(Array[Byte](0,0,0,0,0,0,0))),
              Encryption.toHex(Encryption.getCryptHashOld().getOrElse(Array[Byte](0,0,0,0,0,0,0))))
          }
        }
        val bytesConsumed =
          try {
            // Array-backed targets receive the output directly; otherwise a temporary array is
            // decompressed and copied in.
            if (target.hasArray) {
              val output = ByteBufferArray(target)
              decompressor.decompress(input.array, input.offset + headerBytes,
                                      output.array, output.offset,
                                      chunk.bytesInData)
            } else {
              // TODO: optimize this
              val uncompressedArray = new Array[Byte](chunk.bytesInData)
              val bytesConsumed =
                decompressor.decompress(input.array, input.offset + headerBytes,
                                        uncompressedArray, 0,
                                        chunk.bytesInData)
              target.put(uncompressedArray, 0, chunk.bytesInData)
              // put advanced the position by bytesInData; moving it back makes the slice below
              // start at the decompressed bytes.
              target.position(target.position - chunk.bytesInData)
              bytesConsumed
            }
          } catch {
            case e: net.jpountz.lz4.LZ4Exception =>
              throw new DataException("Decompression failed with exception: " + e + ".")
          }
        // The fast decompressor returns the compressed bytes it read; with the header they must
        // add up to the stored size, catching truncated or padded bodies.
        assert(bytesConsumed + headerBytes == chunk.bytesOnPage)
        val result = target.slice()
        target.position(target.limit)
        target.limit(oldLimit)
        // Hash is taken over the decompressed plain bytes, so a wrong key or corrupt data surfaces
        // here.
        val hash = ShaHash(result)
        if (!java.util.Arrays.equals(hash.value, chunk.hash)) {
          throw new HashMismatchException(hash.value, chunk.hash)
        }
        result
      // Any algorithm byte other than the LZ4 marker is rejected.
      case x => throw new UnsupportedCompressionAlgorithm(x)
    }
  }

  /**
   * Fresh buffer sized exactly to the uncompressed length, so the returned Raw owns its bytes.
   */
  def decompress(chunk : Compressed, ofileHash : String) : Raw = {
    val target = ByteBuffer.allocate(chunk.bytesInData)
    Raw(decompressBody(target, chunk, ofileHash), chunk.hash)
  }

  /**
   * Keeps the compressed form only if it plus 5 more bytes is still smaller. Example: raw 100
   * bytes, compressed length 90 gives bytesOnPage 99; 99 + 5 = 104 is not below 100, so None.
   */
  def compressOpt(raw : Raw) : Option[Compressed] = {
    val compressedChunk = compress(raw)
    if (compressedChunk.bytesOnPage + compressionHeaderBytes < raw.bytesOnPage)
      Some(compressedChunk)
    else
      None
  }

  /**
   * Output always uses the 9-byte header, with the marker recording whether an encryptor was
   * present; only the compressed bytes are encrypted, never the header.
   */
  def compress(chunk : Raw) : Compressed = {
    val bytesInData = chunk.payload.remaining
    val maxCompressedLength = compressor.maxCompressedLength(bytesInData)
    // Sized for LZ4's worst case, since incompressible input can grow.
    val compressedArray = new Array[Byte](maxCompressedLength)
    val input = ByteBufferArray(chunk.payload)
    val compressedLength =
      compressor.compress(
        input.array, input.offset, bytesInData,
        compressedArray, 0, maxCompressedLength)
    // Trimmed to the actual compressed length plus the full 9-byte header.
    val compressedBody = ByteBuffer.allocate(compressedLength + encryptedHeaderBytes)
    if (encryptor.isDefined)
      encryptor.get.crypt(compressedArray, 0, compressedLength)
    compressedBody.
      putInt(bytesInData).
      put(lz4Magic).
      putInt(if (encryptor.isDefined) encryptMagicOn else encryptMagicOff).
      put(compressedArray, 0, compressedLength)
    // Flip sets position 0 and limit to the written length, so bytesOnPage equals compressedLength
    // + 9 and header reads at index 0 work.
    compressedBody.flip
    Compressed(compressedBody, chunk.hash)
  }

  /**
   * Encrypts the entire backing array of the payload in place and returns the same chunk; the
   * stored hash stays that of the plain bytes, which decrypt relies on.
   */
  def encrypt(chunk : Raw) : Raw = {
    if (encryptor.isDefined)
      encryptor.get.crypt(ByteBufferArray(chunk.payload).array)
    chunk
  }

  /**
   * A payload already hashing to the stored hash is taken as plain and returned untouched;
   * otherwise it is decrypted in place with a key chosen as in decompressBody and rehashed. With
   * an empty file hash and a mismatch, it throws.
   */
  def decrypt(chunk : Raw, ofileHash : String) : Raw = {
    var hash = ShaHash(chunk.payload)
    if (!java.util.Arrays.equals(hash.value, chunk.hash)) {
      if (!ofileHash.isEmpty) {

        if (decryptor.isDefined &&
          ofileHash.take(14).equalsIgnoreCase(
            Encryption.toHex(Encryption.getCryptHash().getOrElse(Array[Byte](0,0,0,0,0,0,0))))) {
          decryptor.get.crypt(ByteBufferArray(chunk.payload).array)
        } else if (decryptorOld.isDefined &&
          ofileHash.take(14).equalsIgnoreCase(
            Encryption.toHex(Encryption.getCryptHashOld().getOrElse(Array[Byte](0,0,0,0,0,0,0))))) {
          decryptorOld.get.crypt(ByteBufferArray(chunk.payload).array)
        } else {
          /* look for the old unsupported key in the key store */
          var decryptorSupport = Encryption.getDecryptorOld(ofileHash.take(14))
          if (decryptorSupport.isDefined) {
            decryptorSupport.get.crypt(ByteBufferArray(chunk.payload).array)
          } else throw new EncryptKeyMismatchStr(ofileHash.take(14),
            Encryption.toHex(Encryption.getCryptHash().getOrElse(Array[Byte](0,0,0,0,0,0,0))),
            Encryption.toHex(Encryption.getCryptHashOld().getOrElse(Array[Byte](0,0,0,0,0,0,0))))
        }
      }
      hash = ShaHash(chunk.payload)
      if (!java.util.Arrays.equals(hash.value, chunk.hash))
        throw new HashMismatchException(hash.value, chunk.hash)
    }
    chunk
  }

  /**
   * Copies from index 0 up to the original's limit into a new buffer of equal capacity, then flips
   * so the copy's limit is the byte count; the original's position is left at 0.
   */
  def clone(original: ByteBuffer) : ByteBuffer = {
    //Create a new byte buffer with the same capacity of the original.
    var clone: ByteBuffer = ByteBuffer.allocate(original.capacity());

    original.rewind();//copy from the beginning
    clone.put(original);
    original.rewind();
    clone.flip();
    return clone;
  }

  /**
   * Reverses dataChunkPut: undoes encryption, then compression, and returns the plain payload only
   * if it hashes to chunk.hash.
   */
  def dataChunkGet(chunk : Data) : ByteBuffer = {
    // Extract the metadata
    var bytesOnPage = chunk.bytesOnPage
    var bytesInData = chunk.bytesInData
    var compressAlgo = chunk.compress
    var encryptAlgo = chunk.crypt
    var chunkPayload = chunk.payload.duplicate
    var chunkHash = chunk.hash

    // A payload that already matches the hash despite nonzero flags is only logged; processing
    // still continues.
    if ((compressAlgo != 0 || encryptAlgo != 0) &&
      java.util.Arrays.equals(ShaHash(chunkPayload).value, chunkHash)) {
        logger.error("dataChunkGet: Looks like plain text but compress=" + compressAlgo +
            " and crypt=" + encryptAlgo + " %s".format(Hexer(chunkHash,6)))
    }

    // Copies bytes 0 to limit whatever the position, so decryption below works on a copy and the
    // chunk's own body is left unchanged.
    var data : Array[Byte] = new Array[Byte](chunkPayload.limit)
    chunkPayload.duplicate.clear.asInstanceOf[ByteBuffer].get(data)

    /* see if there is encryption to undo */
    if (encryptAlgo != 0) {
      encryptAlgo match {
        // Algorithm 1 picks the key by comparing chunk.cryptHash with the current key hash, then
        // the old one, then a key-store lookup; the length excludes CHUNK_HEADER_BYTES because
        // dataChunkPut added it to bytesOnPage.
        case 1 =>
          if (decryptor.isDefined && java.util.Arrays.equals(
                Encryption.getCryptHash().getOrElse(Array[Byte](0,0,0,0,0,0,0)), chunk.cryptHash)) {
            decryptor.get.crypt(data, 0, bytesOnPage - Constants.CHUNK_HEADER_BYTES)
            chunkPayload = ByteBuffer.wrap(data)
          } else if (decryptorOld.isDefined && java.util.Arrays.equals(
                Encryption.getCryptHashOld().getOrElse(Array[Byte](0,0,0,0,0,0,0)), chunk.cryptHash)) {
            decryptorOld.get.crypt(data, 0, bytesOnPage - Constants.CHUNK_HEADER_BYTES)
            chunkPayload = ByteBuffer.wrap(data)
          } else {
            /* look for the old unsupported key in the key store */
            var decryptorSupport = Encryption.getDecryptorOld(Hexer(chunk.cryptHash, 7))
            if (decryptorSupport.isDefined) {
              decryptorSupport.get.crypt(data, 0, bytesOnPage - Constants.CHUNK_HEADER_BYTES)
              chunkPayload = ByteBuffer.wrap(data)
            } else {
              logger.error("dataChunkGet: bytesOnPage " + chunk.bytesOnPage + ", bytesInData "
                      + chunk.bytesInData + ", crypt " + chunk.crypt + ", compress "
                      + chunk.compress + ", " + "chunkVersion " + Hexer(chunk.chunkVersion, 2)
                      + ", " + "chunkCryptHash " + Hexer(chunk.cryptHash, 7) + ", "
                      + "chunkHash " + Hexer(chunk.hash, 7))
              throw new EncryptKeyMismatch(chunk.cryptHash,
                      Encryption.getCryptHash().getOrElse({ new Array[Byte](7)}),
                      Encryption.getCryptHashOld().getOrElse({ new Array[Byte](7)}))
            }
          }
        // Any nonzero encryption code other than 1 is rejected.
        case x =>
          throw new UnsupportedEncryptAlgorithm(x)
      }
    }

    /* see if there is compression to undo */
    if (compressAlgo != 0) {
      compressAlgo match {
        case 1 => {
          // Decompresses from the start of the (possibly decrypted) payload into a buffer sized to
          // the stored uncompressed length.
          val target = ByteBuffer.allocate(chunk.bytesInData)
          val bytesConsumed =
            try {
              val output = ByteBufferArray(target)
              val input = ByteBufferArray(chunkPayload)
              decompressor.decompress(input.array, input.offset,
                                      output.array, output.offset,
                                      chunk.bytesInData)
            } catch {
              case e: net.jpountz.lz4.LZ4Exception =>
                logger.error("dataChunkGet: bytesOnPage " + chunk.bytesOnPage + ", bytesInData "
                        + chunk.bytesInData + ", crypt " + chunk.crypt + ", compress "
                        + chunk.compress + ", " + "chunkVersion " + Hexer(chunk.chunkVersion, 2)
                        + ", " + "chunkCryptHash " + Hexer(chunk.cryptHash, 7) + ", "
                        + "chunkHash " + Hexer(chunk.hash, 7))
                throw new DataException("Decompression failed with exception: " + e + ".")
            }
             // Bytes consumed must equal the stored body size, i.e. bytesOnPage minus the header
             // it includes.
             assert(chunk.bytesOnPage - Constants.CHUNK_HEADER_BYTES == bytesConsumed ,
               "Expected chunk.bytesOnPage %d but found %d".
                 format(chunk.bytesOnPage - Constants.CHUNK_HEADER_BYTES, bytesConsumed))
          chunkPayload = target.duplicate
        }
        case x => throw new UnsupportedCompressionAlgorithm(x)
      }
    }

    // Final check over the fully decoded bytes; on mismatch every metadata field is logged before
    // throwing.
    val hash = ShaHash(chunkPayload)
    if (!java.util.Arrays.equals(hash.value, chunkHash)) {
      logger.error("dataChunkGet: bytesOnPage " + chunk.bytesOnPage + ", bytesInData "
              + chunk.bytesInData + ", crypt " + chunk.crypt + ", compress "
              + chunk.compress + ", " + "chunkVersion " + Hexer(chunk.chunkVersion, 2)
              + ", " + "chunkCryptHash " + Hexer(chunk.cryptHash, 7) + ", "
              + "chunkGotHash " + Hexer(hash.value, 7) + ", " + "chunkExpectHash " + Hexer(chunk.hash, 7))
      throw new HashMismatchException(hash.value, chunk.hash)
    }
    chunkPayload
  }

  /**
   * Checks the input against hash first, then compresses and encrypts as requested, recording in
   * the result the algorithms actually applied so dataChunkGet reverses exactly those.
   */
  def dataChunkPut(chunkPayload :  ByteBuffer, hash : Array[Byte],
                   compressAlgo : Byte, encryptAlgo : Byte) : Data = {
    var comprAlgo : Byte = compressAlgo
    var cryptAlgo : Byte = encryptAlgo
    var bytesInData= chunkPayload.remaining
    var bytesOnPage= chunkPayload.remaining
    // Stays at this default when no encryption is applied.
    var cryptHash : Array[Byte] = Array[Byte](0,0,0,0,0,0,0)

    var payload : ByteBuffer = chunkPayload.duplicate
    val hash0 = ShaHash(payload)
    if (!java.util.Arrays.equals(hash0.value, hash)) {
      logger.error("dataChunkPut: crypt " + encryptAlgo + ", compress " + compressAlgo +
                   "chunkGotHash " + Hexer(hash0.value,7) + ", " +
                   "chunkExpectHash " + Hexer(hash,7))
      throw new HashMismatchException(hash0.value, hash)
    }

    /* see if there is compression to do */
    compressAlgo match {
      case 0 => ()
      case 1 => {
        val maxCompressedLength = compressor.maxCompressedLength(bytesOnPage)
        val compressedArray = new Array[Byte](maxCompressedLength)
        val input = ByteBufferArray(chunkPayload)
        val compressedLength =
          compressor.compress(
            input.array, input.offset, bytesOnPage,
            compressedArray, 0, maxCompressedLength)

        /* only compress if there's a benefit */
        if( bytesOnPage  > compressedLength ) {
          bytesOnPage = compressedLength
          // Trimmed to compressedLength so the payload's limit equals bytesOnPage.
          payload = clone(ByteBuffer.wrap(compressedArray.take(compressedLength)))
        } else comprAlgo = 0
      }
      case x => throw new UnsupportedCompressionAlgorithm(x)
    }

    /* see if there is encryption to do */
    encryptAlgo match {
      case 0 => ()
      case 1 =>
        // Without an encryptor the chunk is stored plain and cryptAlgo is reset to 0, so readers
        // will not try to decrypt it.
        if(encryptor.isDefined) {
          var data : Array[Byte] = new Array[Byte](bytesOnPage)
          // Reads bytesOnPage bytes from the payload, which is a duplicate or clone, so the
          // caller's buffer position and bytes are untouched.
          payload.get(data)
          encryptor.get.crypt(data, 0, bytesOnPage)
          payload = clone(ByteBuffer.wrap(data))
          // Records which key was used, so dataChunkGet can pick the matching decryptor.
          cryptHash = Encryption.getCryptHash().getOrElse(cryptHash)
        } else cryptAlgo = 0
      case x => throw new UnsupportedEncryptAlgorithm(x)
    }

    // Transformed output still hashing like the input is only logged, not rejected.
    if ((comprAlgo != 0 || cryptAlgo != 0) &&
      java.util.Arrays.equals(hash0.value, ShaHash(payload).value)) {
      logger.error("dataChunkPut: Looks like plain text but compress=" + comprAlgo +
               " and crypt=" + cryptAlgo + " %s".format(Hexer(hash0.value,7)))
    }

    // Version is fixed at {0,1}; bytesOnPage gains CHUNK_HEADER_BYTES, which the reader subtracts
    // again.
    return Data( payload, hash, Array[Byte](0,1), bytesInData,
                bytesOnPage + Constants.CHUNK_HEADER_BYTES,
                comprAlgo, cryptAlgo, cryptHash)
  }

  def getHashStr(hash : Array[Byte]) = "%s".format(Hexer(hash,6))
}

trait ChunkDir  {
  def pageId : Long
  def length : Int
  def flags : Byte
  def leadId: LeadId
  def sample(rate : Int, intr : Function0[Boolean])(cb : ChunkDir.MetadataEnumeratee) : Boolean
  def sample(rate : Int)(cb : ChunkDir.MetadataEnumeratee) : Unit
  def apply(idx : Int) : Tuple4[Array[Byte], PageId, Long, ChunkType.Type]
}

object ChunkDir {
  type Offset = Long
  type MetadataEnumeratee = (Array[Byte], PageId, ChunkDir.Offset, ChunkType.Type) => Unit

}

object PageDirectoryFlags {
  type Type = Int
  val METADATA : Int = 0x1
}

trait PageDirectory {
  /**
   * The page ID.
   */
  def pageId: PageId
  /**
   * Page flags.
   */
  def flags: PageDirectoryFlags.Type
  /**
   * Number of chunks on page.
   */
  def length: Int
  /**
   * Sample chunks.
   */
  def sample(rate: Int)(cb: PageDirectory.MetadataEnumeratee): Unit
  /**
   * Return hash of the chunk at the specified index.
   */
  def getHash(index : Int) : Array[Byte]
}

object PageDirectory {
  type ChunkOffset = Long
  type ChunkLength = Int

  /**
   * @param offset Offset within a page
   * @param bytesOnPage How many bytes chunk occupies on a page.
   * @param bytesInData How many bytes there is in chunk data
   */
  case class MetaData(offset : ChunkOffset, bytesOnPage : ChunkLength, bytesInData: ChunkLength,
    hash: Array[Byte])

  type MetadataEnumeratee = (MetaData) => Unit
}

/**
 * Half-open range [start, until): with start 0 and until 4096, contains(4095) is true and
 * contains(4096) false.
 */
trait DataRange {
  def start: Long
  def until: Long

  final def contains(offset : Long) = start <= offset  && offset < until
}

trait BackingStore {
  /**
   *  Given an offset, determine the affected range.
   */
  def affectedRange( startOffset : Long ) : DataRange

  /**
   *  Current stats for the backing store.
   */
  def stats : BackingStore.Stats

  /**
   *  Prepare a point-in-time view of the backing store.
   */
  def mkSnapshot( startOffset : Option[Long] = None ) : BackingStoreSnapshot
}

object BackingStore {


  /**
   * Outcomes of a repair pass: a chunk recovered at an offset, a byte span lost with its cause, or
   * Done as the end marker.
   */
  sealed trait RepairType
  final case class Recovered ( offset: Long, chunk: Chunk.Type ) extends RepairType
  final case class Lost( offset: Long, length: Int, causedBy: Throwable ) extends RepairType
  object Done extends RepairType
  sealed case class Stats(size: Long)

  /**
   * A def, so each call builds a new zero-size Stats.
   */
  final def StatsZero = Stats(0L)
}

/**
 * Reads chunks and page directories from offsets; readPageDirectory declares
 * IllegalChunkTypeException.
 */
trait BackingStoreHandle {
  def readChunk(buffer : java.nio.ByteBuffer, offset : Long) : Chunk.Type
  @throws(classOf[IllegalChunkTypeException])
  def readPageDirectory(buffer : java.nio.ByteBuffer, offset: Long) : repo2.PageDirectory
  /** Enumerates all valid pages in the backing store. */
  def allPages( cb : (PageId, Long /* offset */) => Unit) : Unit

  def close : Unit
}

/**
 * Point-in-time view whose enumerate passes each chunk with its offset; segments exposes its parts
 * as snapshots of the same shape.
 */
trait BackingStoreSnapshot {
  def maxOffset: Long
  def startOffset: Long
  def enumerate(cb: (Long, Chunk.Type) => Unit): Unit
  def path : Option[Path]
  def segments : Seq[BackingStoreSnapshot]
}

/**
 * Builds a chunk directory: call canAppend before each append, then finish with the id and lead id
 * to get the bytes to write.
 */
trait ChunkDirFormatter {

  def capacity: Int

  /**
   * The append method presumes that canAppend() was called before and returned
   * true. Expect exceptions otherwise.
   */
  def append(hash: ChunkHash, pageId: PageId, offset: Long, chunkType: ChunkType.Type): Unit

  /**
   * Check if we have enough space in the local buffer to append the chunk data.
   * If true is returned the next call to append is going to succeed.
   */
  def canAppend: Boolean

  /**
   * Sets the id and lead ID fields and generates a byte array representation
   * ready to be written to disk.
   */
  def finish(id: Long, leadId: LeadId): Tuple2[Array[Byte], ByteBuffer]

  /**
   * Returns the size in bytes of the generated metadata.
   */
  def byteSize: Int

  /**
   * Return a readable chunkDir interface to the data, without finalizing any of the data.
   */
  def snapshot: ChunkDir

}

/**
 * Builds a page: check canAppend with the chunk size before each append, and use mark and revert
 * to roll back appends.
 */
trait Formatter {

  def pageId: PageId

  def capacity: Int

  /**
   * The append method presumes that canAppend() was called before and returned
   * true. Expect exceptions otherwise.
   */
  def append( chunk: Chunk.Type ): Unit

  /**
   * @param leadId this metadata chunk points to.
   * @param chunkHash represents hash of the chunk directory.
   * @param chunk bytes.
   */
  def appendMeta(leadId: LeadId, chunkHash : ChunkHash, chunk: ByteBuffer)  : Unit

  /**
   * Check if we have enough space in the local buffer to append the chunk data.
   * The parameter chunkSize is used to check for buffer overruns. If true is
   * returned the next call to append is going to succeed.
   */
  def canAppend( chunkSize : Int ): Boolean

  /** Reset internal buffer state. */
  def cleanBuffer() : Unit

  /**
   * Generate a PageDirectory interface to the page being formatted.
   */
  def bufferToPagedir(offset: Long, byteSize : Int): PageDirectory

  def validateBody(offset : Int): Int

  /**
   * Finalizes formatting and returns the tuple (offset, length) representing the formatted chunk
   * data within the buffer.
   */
  def writeDown: (Long, Int)

  /**
   * Finalizes formatting and returns the tuple (offset, length) representing the formatted chunk
   * data within the buffer.
   */
  def writeDown(copyPage:ByteBuffer): (Long, Int)

  /**
   * Flags are PageDirectoryFlags values, such as the METADATA bit.
   */
  def setFlags( flags : PageDirectoryFlags.Type ): Unit
  def getFlags( ): PageDirectoryFlags.Type
  /** Mark the current state of the buffer so that it could be reverted to. */
  def mark() : Unit
  def revert() : Unit
  def bodyRemaining(): Int
}

/**
 * A page pairs its directory with reads of chunks at directory offsets.
 */
trait Page {
  /** Returns page directory of the current page. */
  def directory : PageDirectory

  /** Locates the beginning of the chunk in the page and copies it to the output buffer. */
  def readChunk(buffer : ByteBuffer, offset : PageDirectory.ChunkOffset) : Unit
}
