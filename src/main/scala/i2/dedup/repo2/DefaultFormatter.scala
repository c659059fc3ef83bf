/*
 * Lays out and reads back pages in a byte buffer: a 27-byte chunk-header slot, then a directory of
 * per-chunk entries, then a body of chunks, each led by its own 27-byte header. The Formatter
 * built by apply appends each chunk to the body and its entry to the directory in one step. mark
 * and revert can roll both back together. writeDown hashes the directory, stamps the slot as a
 * Page chunk and passes header, body and an optional copy to the caller's WriteDownFun.
 * pageDirectory and chunkDir turn directories into indexable views; parse, validatePageBody and
 * findPossibleChunkStart decode, check and scan chunk bodies.
 */
package i2.dedup.repo2

import java.nio.ByteBuffer

import java.util

import i2.dedup.{DirectAllocator, GCUtil, ShaHash}
import i2.dedup.repo2.ChunkType._
import i2.dedup.util.Logging
import i2.dedup.repo2.PageDirectory.MetaData

import scala.annotation.tailrec

/** Format a chunk-file for storing chunks on disk. Header format:
  *
  * magic: Int             4 bytes
  * pageId: Long           8 bytes
  * flags: Int             4 bytes
  * chunkId: ShaHash       20 bytes
  * chunkEndOffset: Int    4 bytes
  * bytesInData: Int       4 bytes (compressed format only)
  */
object DefaultFormatter extends Logging {
  /**
   * writeDown calls this with the directory hash, the stamped header region, the written body and
   * a copy buffer (empty when none is given), and returns its PageReference unchanged.
   */
  type WriteDownFun = (Array[Byte], ByteBuffer, ByteBuffer, ByteBuffer) => PageReference

  val HDR_MAGIC = 0x35364241
  val HDR_COMPRESSED_MAGIC = 0x35634243
  val CHUNKDIR_MAGIC = 0x36334142
  val CHUNKDIR_MAGIC_DEPR_1 = 0x36334440
  val CHUNKDIR_ACTIVE_MAGIC = 0x36330443
  val CHUNK_MAGIC: Short = 0x37c8
  val CHUNK_TYPE_PAGE: Byte = 1
  /**
   * Every chunk header is 2 bytes CHUNK_MAGIC, 4 bytes size, 1 byte type and a 20-byte hash, so
   * 2+4+1+20 = 27; the page's header slot uses the same layout.
   */
  val HDR_LENGTH = 27

  private[this] def directorySize(capacity: Int, compressed: Boolean): Int =
    // 16 fixed bytes hold the page id, magic and flags. Each entry is a 20-byte hash and a 4-byte
    // end offset, plus a 4-byte bytesInData when compressed. Capacity 10 compressed gives 16 +
    // 10*28 = 296.
    8 + 4 + 4 + capacity * (if (compressed) 28 else 24)

  private[this] def chunkdirSize(capacity: Int): Int =
    // 4 magic + 8 id + 1 flag + 20 lead id = 33 fixed bytes, then 37 per entry (20 hash, 8 page
    // id, 8 offset, 1 type), the same stride chunkDir reads.
    4 + 8 + 1 + 20 + capacity * (20 + 8 + 8 + 1)

  private[this] def headerSize(capacity: Int, compressed: Boolean): Int =
    // This is the whole region in front of the body; capacity 10 compressed gives 27 + 296 = 323
    // bytes.
    HDR_LENGTH + directorySize(capacity, compressed)

  def newBackingBuffer(capacity: Int, avgChunkSize: Int): ByteBuffer =
    // Each chunk gets room for its 27-byte header and an average payload. Capacity 10 with an
    // average of 4096 gives 323 + 10*4123 = 41553 bytes.
    DirectAllocator.allocate(
      headerSize(capacity, compressed = true) + capacity * (HDR_LENGTH + avgChunkSize))

  def newPageHeaderBuffer(capacity: Int): ByteBuffer =
    DirectAllocator.allocate(headerSize(capacity, compressed = true))

  def chunkdirBuffer(capacity: Int): ByteBuffer =
    ByteBuffer.allocate(HDR_LENGTH + chunkdirSize(capacity))

  def chunkDirFormatter(_id: Long,
                        backingBuffer: ByteBuffer,
                        flags: Byte = 0x0): DefaultChunkDirFormatter = {
    // The buffer goes to DefaultChunkDirFormatter untouched, so it must start at position zero.
    require(backingBuffer.position() == 0)
    new DefaultChunkDirFormatter(_id, backingBuffer, flags)
  }

  def validatePageBody(bodyCopy: ByteBuffer,
                       pageId: PageId,
                       offset: Int = 0): (Int) = try {
    // The walk starts at iteration 1, and any failure is rethrown with the page id in the message;
    // the result is the number of chunks walked.
    validatePageBody(bodyCopy, offset, 1)
  } catch {
    case ex: Throwable =>
      throw new RuntimeException(
        s"DefaultFormatter:validatePageBody:: Failed for PageId [${pageId}] - ${ex.getMessage}",
        ex);
  }

  private[this] def validatePageBody(bodyCopy: ByteBuffer,
                                     offset: Int,
                                     iterationNum: Int): Int = {
    val hashBuffer = new Array[Byte](20)
    // parse works on a read-only view, so bodyCopy's position and limit stay put. Afterwards b's
    // position is at the payload start and its limit at this chunk's end.
    val b = bodyCopy.asReadOnlyBuffer()
    b.position(offset)
    val chunk = parse(b, hashBuffer)
    chunk match {
      case data: Chunk.Data => {
        val bodyPayload =
          try {
            Chunk.dataChunkGet(data)
          } catch {
            case ex: Throwable => {
              // Extraction failures carry the iteration number so the failing chunk can be
              // located.
              val msg = s"DefaultFormatter:validatePageBody:: [${iterationNum}], " +
                s"${ex.getMessage}"
              throw new RuntimeException(msg)
            }
          }
        // Raw, Page and Refs bodies have already been hash-checked inside parse through verified.
        ShaHash.assertHash(data.hash, ShaHash(bodyPayload).value, iterationNum)
      }
      case _ => {}
    }

    // A flipped bodyCopy (limit below capacity) ends at its limit; an unflipped one, as
    // validateBody passes, ends at its position. The walk goes on from b.limit while that is
    // before the end and the payload was non-empty. Example: an unflipped body at position 204
    // holding raw payloads of 100 and 50 bytes. The first chunk ends at 127 < 204, so the walk
    // continues there; the second ends at 204, so 2 is returned.
    val keepGoing: Boolean =
      (bodyCopy.limit != bodyCopy.capacity && b.limit < bodyCopy.limit && b.position < b.limit) ||
        (bodyCopy.limit == bodyCopy.capacity && b.limit < bodyCopy.position && b.position < b.limit)
    if (keepGoing) {
      validatePageBody(bodyCopy, b.limit, iterationNum + 1)
    } else {
      iterationNum
    }
  }

  def chunkDir(buf: ByteBuffer) = {
    // TODO bulk gets?
    require(buf.remaining >= chunkdirSize(0))
    // Entries fill whatever follows the 33-byte fixed part: 181 remaining bytes give (181 - 33) /
    // 37 = 4 entries.
    val capacity = (buf.remaining - chunkdirSize(0)) / (20 + 8 + 8 + 1)

    val magicBytes = new Array[Byte](4)
    // These reads advance buf past the fixed part, so the slice taken below begins at entry 0.
    buf.get(magicBytes)

    val id = buf.getLong
    val flagByte = buf.get
    val leadIdBytes = new Array[Byte](20)
    buf.get(leadIdBytes)

    val magicGot = magicBytes.map("%02X".format(_)).mkString
    // Each magic byte is printed as two hex digits and the string parsed as base 16, giving the
    // big-endian value.
    val magicGotInt = Integer.parseInt(magicGot, 16)

    require(magicGotInt == CHUNKDIR_MAGIC || magicGotInt == CHUNKDIR_MAGIC_DEPR_1 || magicGotInt == CHUNKDIR_ACTIVE_MAGIC,
      s"magicGot=[$magicGotInt] " +
        s"CHUNKDIR_MAGIC=[$CHUNKDIR_MAGIC] " +
        s"CHUNKDIR_MAGIC_DEPR_1=[$CHUNKDIR_MAGIC_DEPR_1] " +
        s"CHUNKDIR_ACTIVE_MAGIC=[$CHUNKDIR_ACTIVE_MAGIC]")

    new ChunkDir {

      private val page = buf.slice

      val length = capacity
      val pageId = id
      val leadId = leadIdBytes
      val flags = flagByte

      private def chunkOffset(idx: Int) = page.getInt(idx * (20 + 8 + 8 + 1) + (20 + 8))

      // Visits entries 0, rate, 2*rate and so on, skipping the rest once intr returns true, and
      // returns intr's final answer. Rate 3 over 10 entries visits 0, 3, 6 and 9. Each callback
      // gets a fresh hash array, so it may keep it.
      def sample(rate: Int, intr: () => Boolean)
                (cb: ChunkDir.MetadataEnumeratee): Boolean = {
        val iter = page.duplicate
        for (idx <- 0 until length by rate if !intr()) {
          val hash = new Array[Byte](20)
          iter.position(idx * (20 + 8 + 8 + 1))
          iter.get(hash)
          val pid = iter.getLong
          val off = iter.getLong
          val chunkType = iter.get
          cb(hash, pid, off, chunkType)
        }
        intr()
      }

      def sample(rate: Int)(cb: ChunkDir.MetadataEnumeratee): Unit = {
        sample(rate, () => false)(cb)
      }

      // Decodes entry idx at the 37-byte stride through a duplicate, so page's own position never
      // moves; idx is not checked against length.
      def apply(idx: Int) = {
        val b = page.duplicate
        b.position(idx * (20 + 8 + 8 + 1))
        val hash = new Array[Byte](20)
        b.get(hash)
        val pid = b.getLong
        val off = b.getLong
        val ctype = b.get
        (hash, pid, off, ctype)
      }
    }
  }

  def apply(
             writeDownFun: WriteDownFun,
             pageId_ : PageId,
             buffer: ByteBuffer,
             capacity_ : Int)
  : Formatter =
    new Formatter {

      // The buffer must start at zero and hold at least the compressed header region for capacity
      // entries; the body gets the rest.
      require(buffer.position == 0)
      require(buffer.limit >= headerSize(capacity_, compressed = true))

      val pageId = pageId_
      val capacity = capacity_
      // This is the running end offset within the body, leaving out every 27-byte chunk header;
      // pageDirectory adds those back when it computes absolute offsets.
      private var offset = 0

      // The first 27 bytes are left for writeDown. Magic, page id and zero flags follow, leaving
      // position at 27 + 16 = 43, where 28-byte entries begin. The limit is exactly headerSize, so
      // the view is full after capacity entries.
      private val chunkFile = buffer
        .duplicate
        .limit(headerSize(capacity, compressed = true)).asInstanceOf[ByteBuffer]
        .slice
        .position(HDR_LENGTH).asInstanceOf[ByteBuffer]
        .putInt(HDR_COMPRESSED_MAGIC)
        .putLong(pageId)
        .putInt(0) // no flags
        .position(HDR_LENGTH + 4 /*magic*/ + 8 /*pageId*/ + 4 /*flags*/).asInstanceOf[ByteBuffer]

      private val body = buffer
        .duplicate
        .position(chunkFile.limit).asInstanceOf[ByteBuffer]
        .slice()

      // for revert
      private var chunkFilePos = 0
      private var bodyPos = 0
      private var offsetPos = 0
      // Running mark here lets revert, before any explicit mark, put both positions and the
      // running offset back to their initial state.
      mark()

      // Saves both write positions and the running offset; revert returns to the last mark, or to
      // the empty state if none was made after construction.
      def mark(): Unit = {
        chunkFilePos = chunkFile.position
        bodyPos = body.position
        offsetPos = offset
      }

      // Bytes past the restored positions stay in place, but later appends overwrite them and the
      // flipped views in writeDown leave them out.
      def revert(): Unit = {
        chunkFile.position(chunkFilePos)
        body.position(bodyPos)
        offset = offsetPos
      }

      def setFlags(flags: Int): Unit = {
        // Absolute write at 27 + 4 + 8 = 39, right after magic and page id, so the directory
        // position does not move.
        chunkFile.putInt(HDR_LENGTH + 4 /* magic */ + 8 /* pageId */ , flags)
      }

      def getFlags(): Int = {
        val currentPos = chunkFile.position
        val flags = chunkFile.getInt(HDR_LENGTH + 4 /* magic */ + 8 /* pageId */)
        chunkFile.position(currentPos)
        flags
      }

      def append(chunk: Chunk.Type): Unit = {
        appendMod(chunk)
      }

      def bodyRemaining(): Int = body.remaining

      // Writes header and payload to the body, and hash, end offset and bytesInData to the
      // directory; put consumes chunk.payload up to its limit.
      private def appendMod(chunk: Chunk.Type): Unit = {
        val chunkSize = chunk.payload.remaining
        // canAppend needs room for bytesOnPage plus the 27-byte header, and a free directory slot.
        assert(canAppend(chunk.bytesOnPage),
          s"Chunk size: ${chunk.bytesOnPage + HDR_LENGTH}, body.remaining: ${body.remaining} [chunkType: ${chunk}]")
        chunk match {
          case data: Chunk.Data => {
            assert(data.bytesOnPage == chunkSize + Constants.CHUNK_HEADER_BYTES,
              s"bytesOnPage: ${data.bytesOnPage}, chunkSize + Constants.CHUNK_HEADER_BYTES: ${chunkSize + Constants.CHUNK_HEADER_BYTES}")
            // The inner header follows the 27 bytes: version at 0, bytesInData at 2, reserved at
            // 6, compress at 10, crypt at 11, three zero bytes, then cryptHash from 15. These are
            // the offsets dataChunk reads back.
            body.putShort(CHUNK_MAGIC)
              // chunk header
              .putInt(data.bytesOnPage)
              .put(Chunk.ctype(data))
              .put(data.hash)
              .put(data.chunkVersion)
              .putInt(data.bytesInData)
              .putInt(0) // reserved
              .put(data.compress)
              .put(data.crypt)
              .put(Array[Byte](0, 0, 0))
              .put(data.cryptHash)
              // payload
              .put(data.payload)

            // A 1000-byte payload moves offset by 1000 + CHUNK_HEADER_BYTES, the size written in
            // the header.
            offset += data.bytesOnPage

            // add chunk to file header
            chunkFile
              .put(data.hash)
              .putInt(offset)
              .putInt(data.bytesInData)
          }
          // These chunks have no inner header, so the size field is the bare payload length and
          // offset grows by exactly that.
          case _ => {
            // chunk header - just for consistency checks
            body.putShort(CHUNK_MAGIC)
              .putInt(chunkSize)
              .put(Chunk.ctype(chunk))
              .put(chunk.hash)
              // payload
              .put(chunk.payload)

            offset += chunkSize

            // add chunk to file header
            chunkFile
              .put(chunk.hash)
              .putInt(offset)
              .putInt(chunk.bytesInData)
          }
        }
      }

      // The directory is keyed by indexHash, while the body header carries chunkHash.
      private def append(indexHash: ChunkHash, chunkHash: ChunkHash, chunk: ByteBuffer,
                         chunkType: Byte, bytesInData: Int): Unit = {
        val chunkSize = chunk.remaining
        assert(canAppend(chunkSize), s"Chunk size: ${chunkSize + HDR_LENGTH}, " +
          s"body.remaining: ${body.remaining} [chunkType: ${chunkType}]")

        // chunk header - just for consistency checks
        body.putShort(CHUNK_MAGIC)
          .putInt(chunkSize)
          .put(chunkType)
          .put(chunkHash)
          // payload
          .put(chunk)

        offset += chunkSize

        // add chunk to file header
        chunkFile
          .put(indexHash)
          .putInt(offset)
          .putInt(bytesInData)
      }

      def appendMeta(leadId: LeadId, chunkHash: ChunkHash, chunk: ByteBuffer): Unit = {
        // Refs chunks are listed under the lead id; bytesInData is the payload length, read before
        // put consumes the buffer.
        append(leadId, chunkHash, chunk, ChunkType.Refs, chunk.remaining)
      }

      def canAppend(chunkSize: Int) =
        // The directory region is exactly 43 + 28*capacity bytes and each entry moves position by
        // 28, so hasRemaining holds exactly while fewer than capacity entries exist.
        body.remaining >= chunkSize + HDR_LENGTH && chunkFile.hasRemaining

      def cleanBuffer(): Unit = {
        buffer.clear()
        GCUtil.freeBuffer(buffer)
      }

      def bufferToPagedir(offset: Long, byteSize: Int): PageDirectory = {
        // byteSize is the directory length, such as the size writeDown returns. Three compressed
        // entries give 16 + 3*28 = 100, so the view spans bytes 27 to 127.
        val buf = buffer.asReadOnlyBuffer().position(HDR_LENGTH).limit(HDR_LENGTH + byteSize).asInstanceOf[ByteBuffer]
        pageDirectory(offset, buf)
      }

      def validateBody(offset: Int = 0): Int = {
        // The body is never flipped, so the walk ends at its position, which is restored
        // afterwards.
        val pos = body.position
        val chunkNum = validatePageBody(body, pageId, offset)
        body.position(pos)
        chunkNum
      }

      def writeDown(copyPage: ByteBuffer): (PageReference, Int) = {
        // hdr spans the header region up to the last entry and rest spans the body up to its
        // position; both share memory with buffer.
        val hdr = chunkFile.duplicate.flip.asInstanceOf[ByteBuffer]
        val rest = body.duplicate.flip.asInstanceOf[ByteBuffer].asReadOnlyBuffer
        hdr.position(HDR_LENGTH)
        val hdrSize = hdr.remaining
        val hash = ShaHash(hdr)
        hdr.position(0)
        // The first 27 bytes become a Page chunk header over the directory, so the header region
        // parses as a chunk whose hash parse checks through verified.
        hdr
          .putShort(CHUNK_MAGIC)
          .putInt(hdrSize)
          .put(Page)
          .put(hash.value)
        // Rewound so writeDownFun sees the region from the slot onward; hdrSize is returned too,
        // for bufferToPagedir.
        hdr.position(0)

        (writeDownFun(hash.value, hdr.asReadOnlyBuffer(), rest.asReadOnlyBuffer(),
          copyPage.duplicate.flip.asInstanceOf[ByteBuffer]
            .asReadOnlyBuffer()), hdrSize)
      }

      def writeDown: (PageReference, Int) = {
        // Same steps as the overload above, but writeDownFun receives an empty buffer as the copy.
        val hdr = chunkFile.duplicate.flip.asInstanceOf[ByteBuffer]
        val rest = body.duplicate.flip.asInstanceOf[ByteBuffer].asReadOnlyBuffer
        hdr.position(HDR_LENGTH)
        val hdrSize = hdr.remaining
        val hash = ShaHash(hdr)
        hdr.position(0)
        hdr
          .putShort(CHUNK_MAGIC)
          .putInt(hdrSize)
          .put(Page)
          .put(hash.value)
        hdr.position(0)

        (writeDownFun(hash.value, hdr.asReadOnlyBuffer(), rest.asReadOnlyBuffer(),
          ByteBuffer.allocate(0)), hdrSize)
      }

    }

  def pageDirectory(relOffset: Long, buf: ByteBuffer) = {
    // The fixed-part reads below advance buf, so the slice starts at entry 0.
    require(buf.remaining >= directorySize(0, compressed = true),
      "Empty buffer in pageDirectory.")
    val magicGot = buf.getInt()
    val pid = buf.getLong()
    val flagsValue = buf.getInt()

    // Plain entries hold hash and end offset in 24 bytes; compressed ones add a 4-byte
    // bytesInData.
    val entrySize = magicGot match {
      case HDR_MAGIC => (4 + 20)
      case HDR_COMPRESSED_MAGIC => (4 + 4 + 20)
      case somethingUnexpected => throw new IllegalMagicException(
        s"Wrong magic in pageDirectory. " +
          s"relOffset=${relOffset}, " +
          s"magicGot=${somethingUnexpected}. " +
          s"buffer=${byteBufferToHexString(buf)}")
    }

    // The added and subtracted 16 cancel, leaving the entry bytes divided by the entry size; 84
    // bytes of compressed entries give 3.
    val count = (buf.remaining + (4 + 8 + 4) - directorySize(0, compressed = true)) / entrySize

    new PageDirectory {
      private val page = buf.slice

      private def chunkOffset(idx: Int) =
        page.getInt(idx * entrySize + 20)

      val pageId = pid
      val length = count
      val flags = flagsValue

      def sample(rate: Int)(cb: (MetaData) => Unit): Unit = {
        val iter = page.duplicate
        // The first chunk header sits right after this page's header region, at relOffset + 27 +
        // 16 + length*entrySize.
        val offset = relOffset + headerSize(length, compressed = magicGot == HDR_COMPRESSED_MAGIC)

        for (idx <- 0 until length by rate) {
          iter.position(idx * entrySize)
          val hash = new Array[Byte](20)
          iter.get(hash)
          val endOffset = iter.getInt
          val prevEnd = if (idx == 0) 0 else chunkOffset(idx - 1)

          // Plain directories store no size, so the on-page length is used; compressed ones read
          // the value after the end offset.
          val bytesInData: Int = magicGot match {
            case HDR_MAGIC => endOffset - prevEnd
            case HDR_COMPRESSED_MAGIC => iter.getInt
            case somethingUnexpected => throw new IllegalMagicException(
              s"Wrong magic in pageDirectory. " +
                s"relOffset=${relOffset}, " +
                s"magicGot=${somethingUnexpected}. " +
                s"buffer=${byteBufferToHexString(iter)}")
          }

          val bytesOnPage = endOffset - prevEnd

          if (idx == 0) {
            cb(MetaData(offset, bytesOnPage, bytesInData, hash))
          } else {
            // Each earlier chunk adds its 27-byte header. Take relOffset 0, three compressed
            // entries (header region 127) and end offsets 100, 250, 300. Chunk 1 starts at 127 +
            // 27 + 100 = 254 and chunk 2 at 127 + 54 + 250 = 431.
            val absOffset = offset + idx * HDR_LENGTH + prevEnd
            cb(MetaData(absOffset, bytesOnPage, bytesInData, hash))
          }
        }
      }
      def getHash(index: Int): Array[Byte] = {
        val buf = page.duplicate
        buf.position(index * entrySize)
        val hash = new Array[Byte](20)
        buf.get(hash)
        hash
      }
    }
  }

  /**
   * Page bytes for a payload of chunkLength, its 27-byte header included; dataChunkSize also
   * counts the inner data header.
   */
  final def rawChunkSize(chunkLength: Int): Int = {
    HDR_LENGTH + chunkLength
  }

  final def dataChunkSize(chunkLength: Int): Int = {
    HDR_LENGTH + Constants.CHUNK_HEADER_BYTES + chunkLength
  }

  final def parse(chunk: ByteBuffer): Chunk.Type =
    parse(chunk, new Array[Byte](20))

  /**
   * Reads the header from the current position, then sets the limit to the chunk's end so the
   * caller finds the next chunk at chunk.limit. hashBuffer is filled in place and passed to the
   * result.
   */
  final def parse(chunk: ByteBuffer, hashBuffer: Array[Byte]): Chunk.Type = {

    // extract chunk header params
    val chunkMagic: Short = chunk.getShort
    if (chunkMagic != CHUNK_MAGIC) {
      throw new IllegalMagicException(s"Illegal chunk magic detected. magicGot: ${chunkMagic} " +
        s"byteBuffer: ${byteBufferToHexString(chunk)}")
    }
    val chunkSize: Int = chunk.getInt
    if (chunkSize < 0) {
      throw new IllegalChunkSizeException(chunkSize)
    }
    val chunkType: Byte = chunk.get
    chunk.get(hashBuffer)

    // make sure hash is read before any exception is thrown so one can skip the chunk and continue with the
    // following:

    if (!ChunkType.isValid(chunkType)) {
      throw new IllegalChunkTypeException(chunkType)
    }

    // A size that runs past the capacity makes limit throw IllegalArgumentException.
    chunk.limit(chunk.position() + chunkSize)

    // instantiate
    if (ChunkType.Data == chunkType) {
      dataChunk(chunk.slice(), hashBuffer)
    } else if (ChunkType.Compressed == chunkType) {
      compressedChunk(chunk.slice(), hashBuffer)
    } else if (ChunkType.Raw == chunkType) {
      // Raw, Page and Refs payloads are hash-checked here; Data and Compressed chunks get only the
      // size range check.
      Chunk.Raw(verified(chunk.slice(), hashBuffer), hashBuffer)
    } else if (ChunkType.Page == chunkType) {
      Chunk.Page(verified(chunk.slice(), hashBuffer), hashBuffer)
    } else if (ChunkType.Refs == chunkType) {
      Chunk.Refs(verified(chunk.slice(), hashBuffer), hashBuffer)
    } else {
      throw new IllegalChunkTypeException(chunkType)
    }
  }

  /**
   * Renders at most 64 bytes from the position as lowercase hex and advances the buffer's
   * position.
   */
  private def byteBufferToHexString(buffer: ByteBuffer) : String = {
    val MAX_LENGTH = 64
    val length = if (buffer.remaining() < MAX_LENGTH) buffer.remaining() else MAX_LENGTH
    val bytes = new Array[Byte](length)
    buffer.get(bytes)
    val formatter = new util.Formatter()
    for (b <- bytes) {
      formatter.format("%02x", b.asInstanceOf[Object])
    }
    formatter.toString
  }

  private[this] def compressedChunk(body: ByteBuffer, hash: Array[Byte]): Chunk.Compressed = {
    val chunk = Chunk.Compressed(body, hash)
    // The uncompressed size must lie between 0 and MAX_CHUNK_SIZE, both included.
    if (chunk.bytesInData <= Constants.MAX_CHUNK_SIZE && chunk.bytesInData >= 0) {
      chunk
    } else {
      throw new IllegalUncompressedChunkSizeException(chunk)
    }
  }

  private[this] def dataChunk(body: ByteBuffer, hash: Array[Byte]): Chunk.Data = {
    // These offsets mirror appendMod's inner header: payload after CHUNK_HEADER_BYTES, version at
    // 0 and cryptHash at 15 for 7 bytes.
    body.position(Constants.CHUNK_HEADER_BYTES)
    val payload = body.slice

    body.position(0)
    val version: Array[Byte] = Array[Byte](0, 0)
    body.get(version, 0, 2)

    body.position(15)
    val cryptHash: Array[Byte] = Array[Byte](0, 0, 0, 0, 0, 0, 0)
    body.get(cryptHash, 0, 7)

    // Back at 0, remaining is the full chunk size with the inner header; indexed getInt and get do
    // not move the position.
    body.position(0)
    val chunk = Chunk.Data(payload,
      hash,
      version,
      body.getInt(2),
      body.remaining,
      body.get(10),
      body.get(11),
      cryptHash)

    if (chunk.bytesInData <= Constants.MAX_CHUNK_SIZE && chunk.bytesInData >= 0) {
      chunk
    } else {
      throw new IllegalUncompressedDataChunkSizeException(chunk)
    }
  }

  /** checks that the hash of the body matches the expected one */
  private[this] def verified(body: ByteBuffer, expected: Array[Byte]): ByteBuffer = {
    // On a mismatch, HashMismatchException carries both hashes, with the expected one copied to 20
    // bytes.
    val got = ShaHash(body).value
    if (!util.Arrays.equals(got, expected)) {
      throw new HashMismatchException(got, util.Arrays.copyOf(expected, 20))
    }
    body
  }

  /** tries to find the start of the next valid chunk. starts off the current position */
  final def findPossibleChunkStart(buffer: ByteBuffer): Int = {
    // Returns the distance from the current position to the next candidate and leaves the position
    // unchanged.
    val pos = buffer.position
    findPossibleChunkStart(buffer, pos) - pos
  }

  /** tries to find the start of the next valid chunk. starts off the given position */
  @tailrec
  final def findPossibleChunkStart(buffer: ByteBuffer, position: Int): Int = {
    // Each offset is checked with an absolute getShort, and a match can lie inside a payload. With
    // nothing found from 0 and limit 10, offsets 0 to 8 are checked and 9 is returned.
    if (buffer.limit() < position + 2) {
      // Overrun.
      position
    } else if (buffer.getShort(position) == CHUNK_MAGIC) {
      position
    } else {
      // Not found, check next.
      findPossibleChunkStart(buffer, position + 1)
    }
  }

}
