/*
 * Verifies one backing-store snapshot by walking its chunks in order and cross-checking them
 * against the page directories that come before them. apply drives snapshot.enumerate. While no
 * directory is pending, the current chunk must be a Chunk.Page, and its entries become an
 * iterator. chunkCheckPhase then compares each following chunk with the next entry until the
 * iterator runs out. Offsets must be contiguous from the header onward, and one scratch buffer is
 * shared by decompression and lead-id hashing. Any mismatch raises a CorruptionException, which
 * apply logs and rethrows.
 */
package i2.dedup.streaming.fsck

import i2.dedup.ShaHash
import i2.dedup.repo2.{BackingStoreSnapshot, Chunk, Constants, CorruptionException, DataException}
import java.nio.ByteBuffer
import i2.dedup.repo2.PageDirectory.MetaData
import i2.dedup.streaming.repository.RepairReport
import i2.dedup.streaming.job.SoftIntr
import java.util.Arrays
import i2.dedup.streaming.server.DedupServerInstance
import i2.dedup.streaming.thrift.DataCheckSummary
import i2.dedup.util.Logging
import scala.collection.mutable.ArrayBuffer
import i2.dedup.repo2.DefaultFormatter._

object DataCheck extends ((BackingStoreSnapshot) => DataCheckSummary) with Logging {
  /**
   * Entries of the current page directory; apply consumes exactly one per chunk that follows the
   * directory.
   */
  private type PageIterator = Iterator[MetaData]

  private case class PR(hash: Array[Byte], offset: Long, uncompressed: Int, compressed: Int)
  
  /**
   * Concatenates into tmp the hashes that sample(1) yields from the refs chunk's directory and
   * hashes the result with ShaHash. It then checks that result against the directory's own leadId,
   * then the page entry's expected hash against that same leadId; the first mismatch wins.
   */
  private[this] def compareLeadId(tmp: ByteBuffer, c: Chunk.Refs, expect: Array[Byte]) : Option[String] = {
    tmp.clear()
    val cdir = chunkDir(c.payload.slice())
    cdir.sample(1) { (hash, pageid, offset, typ) =>
      tmp.put(hash)
    }
    tmp.flip()
    val expectLeadId = ShaHash(tmp).value
    compareHash("Computed and actual lead id differ.", expectLeadId, cdir.leadId) orElse
      compareHash("Directory and actual lead id differ.", expect, cdir.leadId)
  }
  
  private def compareHash(expect: Array[Byte], got: Array[Byte]) : Option[String] = {
    compareHash("Illegal checksum in page detected", expect, got)
  }

  /**
   * Only the first five bytes of each array appear in the message.
   */
  private def compareHash(msg: String, expect: Array[Byte], got: Array[Byte]) : Option[String] = {
    if (!Arrays.equals(expect, got)) {
      Some(msg + ". Expected %02x%02x%02x%02x%02x. Found: %02x%02x%02x%02x%02x.".
        format(expect(0), expect(1), expect(2), expect(3), expect(4),
          got(0), got(1), got(2), got(3), got(4)))
    } else {
      None
    }
  }
  
  private[this] def compareOffset(expect: Long, got: Long) : Option[String] = {
    if (expect != got) {
      Some("Illegal offset in page detected. Expected %d got %d".format(expect, got))
    } else {
      None
    }
  }

  private[this] def compareLength(expect: Long, got: Long) : Option[String] = {
    if (expect != got) {
      Some("Illegal length in page detected. Expected %d got %d".format(expect, got))
    } else {
      None
    }
  }

  private[this] def compareCompressedLength(expect: Long, got: Long) : Option[String] = {
    if (expect != got) {
      Some("Illegal compressed length in page detected. Expected %d got %d".format(expect, got))
    } else {
      None
    }
  }

  /**
   * An empty directory yields None, so apply keeps expecting a page directory at the next chunk.
   */
  private[this] def pageIterator(offset: Long, chunk: Chunk.Page) : Option[PageIterator] = {
    val b = new ArrayBuffer[MetaData](2048)
    pageDirectory(offset, chunk.payload).sample(1) { x =>
      b += x
    }
    if (b.isEmpty) {
      None
    } else {
      Some(b.iterator)
    }
  }

  /**
   * Any chunk other than a page where a directory is expected is corruption, reported at that
   * chunk's offset.
   */
  private[this] def pageDirCheckPhase(chunk: Chunk.Type, offset: Long): Option[PageIterator] = {
    chunk match {
      case c: Chunk.Page =>
        pageIterator(offset, c)
      case other =>
        throw new CorruptionException(offset,
          new DataException(s"Expected a chunk or ChunkDir. offset=$offset,chunk=$other"))
    }
  }

  /**
   * The caller only invokes this while iter.hasNext, so next() always has an entry. Failures are
   * reported at pageDirOffset, the directory's position, not the chunk's own offset.
   */
  private def chunkCheckPhase(iter: PageIterator, tmp: ByteBuffer, chunk: Chunk.Type, offset: Long, pageDirOffset: Long, ofileHash: String): Unit = {
    val pr = iter.next()
    val failure : Option[String] = chunk match {
      case c: Chunk.Compressed =>
        tmp.clear()
        val rawContents = Chunk.decompressBody(tmp, c, ofileHash)
        compareHash(pr.hash, c.hash) orElse
          compareLength(pr.bytesInData, c.bytesInData) orElse
          compareLength(c.bytesInData, rawContents.remaining) orElse
          compareCompressedLength(pr.bytesOnPage, c.bytesOnPage) orElse
          compareOffset(offset, pr.offset) orElse
          compareLength(pr.bytesOnPage, c.payload.remaining)
      case c: Chunk.Data =>
        tmp.clear()
        val rawContents = Chunk.dataChunkGet(c)
        compareHash(pr.hash, c.hash) orElse
          compareLength(pr.bytesInData, c.bytesInData) orElse
          compareLength(c.bytesInData, rawContents.remaining) orElse
          compareCompressedLength(pr.bytesOnPage, c.bytesOnPage) orElse
          compareOffset(offset, pr.offset) orElse
          // A data chunk's on-page size includes its header, so the payload alone is
          // CHUNK_HEADER_BYTES short.
          compareLength(pr.bytesOnPage, c.payload.remaining + Constants.CHUNK_HEADER_BYTES)
      case c: Chunk.Refs =>
        // Refs chunks are stored uncompressed, so their data and on-page lengths must match.
        compareLength(pr.bytesInData, pr.bytesOnPage) orElse
          compareLeadId(tmp, c, pr.hash) orElse
          compareOffset(offset, pr.offset) orElse
          compareLength(pr.bytesOnPage, c.payload.remaining)
      case c: Chunk.Raw =>
        compareLength(pr.bytesOnPage, pr.bytesInData) orElse
          compareHash(pr.hash, c.hash) orElse
          compareOffset(offset, pr.offset) orElse
          compareLength(pr.bytesOnPage, c.payload.remaining)
      // A page directory may not appear until the current directory's entries are used up.
      case _: Chunk.Page =>
        Some("Found page expecting a regular chunk.")
    }

    failure match {
      case None =>
      case Some(errorMessage) =>
        logger.error("chunkCheck failed: pr={},chunk={},offset={},pageDirOffset={}", pr, chunk, offset, pageDirOffset)
        throw new CorruptionException(pageDirOffset, new DataException(errorMessage))
    }
  }

  final override def apply(snapshot: BackingStoreSnapshot) : DataCheckSummary = {
    try {
      // This throws IllegalArgumentException, which the CorruptionException handler below does not
      // catch.
      require(snapshot.maxOffset >= snapshot.startOffset)

      var totalChunks = 0L
      var totalBytes = 0L

      // the first chunk is expected 128 KiB after the segment start
      var expectedOffset = snapshot.startOffset + Constants.HDR_SIZE
      // One scratch buffer is reused across all chunks; each user clears it first.
      val tmpBuf = ByteBuffer.allocate(Constants.MAX_CHUNK_SIZE)

      var pageDir: Option[PageIterator] = None
      var pageDirOffset = snapshot.startOffset

      snapshot.enumerate({ (offset, chunk) =>
        if (expectedOffset != offset) {
          throw new CorruptionException(offset, new DataException(s"Expected chunk offset: $expectedOffset but found $offset"))
        }
        // Each chunk's on-disk size, derived by rawChunkSize from bytesOnPage, gives where the
        // next chunk must start.
        expectedOffset += rawChunkSize(chunk.bytesOnPage)
        totalChunks += 1

        pageDir match {
          case None => {
            // If the previous chunk was not a page directory, expect to find
            // a pageDirectory now.
            // pageDirCheckPhase() will initialise "pageDir" with Some(iterator)
            // so that we will no longer be in this case during the next
            // callback.
            pageDir = pageDirCheckPhase(chunk, offset)
            if (pageDir.isDefined) {
              // We have a page
              pageDirOffset = offset
            }
          }
          case Some(dir) if dir.hasNext => {
            // Shifting right then left rounds startOffset down to its log-file boundary. For
            // example, if the shift were 4, a start of 37 gives id 2 and the name
            // 0000000000000000032.ddl.
            val ofileId = snapshot.startOffset >>> Constants.LOGFILE_OFFSET_SHIFT
            val ofileName =  f"${ofileId << Constants.LOGFILE_OFFSET_SHIFT}%019d.ddl"
            // The name is the key into ddlCryptMap; names not in the map pass an empty string to
            // the decompressor.
            chunkCheckPhase(dir, tmpBuf, chunk, offset, pageDirOffset, DedupServerInstance.ddlCryptMap.getOrElse(ofileName, ""))
            // Resetting here makes the next chunk go through the directory branch again.
            if (!dir.hasNext) {
              pageDir = None
            }
          }
        }
      })

      logger.debug("Checked {} of {}.", totalChunks, snapshot.startOffset)
      // The summary reports the byte span from startOffset to maxOffset, with 0 as its second
      // field.
      DataCheckSummary(snapshot.maxOffset - snapshot.startOffset, 0)
    } catch {
      case ce@CorruptionException(offset, e) =>
        logger.error(s"dataCheck: Data Corruption detected at offset $offset (error=$e)", e)
        throw ce
    }
  }

  /**
   * Pairs a segment and a SoftIntr with the check and repair functions to run on it; DataCheck
   * itself fits the check signature.
   */
  final case class Job(segment: BackingStoreSnapshot,
                       intr: SoftIntr,
                       check: BackingStoreSnapshot => DataCheckSummary,
                       repair: BackingStoreSnapshot => RepairReport)
}
