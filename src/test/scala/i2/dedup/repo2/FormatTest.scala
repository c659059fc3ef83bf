/*
 * Tests DefaultFormatter's page layout and the readers built on it. The companion helpers format
 * chunks into one page through a write callback that copies header and body into a single buffer
 * and returns the caller's offset, then parse that buffer back into a page directory and into
 * single chunks at packed offsets. The tests cover data-chunk round trips, hash-mismatch
 * detection, mark and revert, chunk directories, two-level recovery info with seek, and
 * PageRemover trimming a truncated last page. EncryptionTest reuses these helpers.
 */
package i2.dedup.repo2

import java.nio.ByteBuffer
import java.nio.file.{Files, StandardOpenOption}

import scala.collection.mutable.ArrayBuffer
import scala.util.Random

import i2.dedup.ShaHash
import org.junit.Assert._
import org.junit.Test

object FormatTest {
  def bytes(n: Int, seed: Int): ByteBuffer = {
    val a = new Array[Byte](n); new Random(seed).nextBytes(a); ByteBuffer.wrap(a)
  }
  /**
   * A period-7 pattern compresses well and seeded random bytes do not; the first test shows the
   * compress flags come out as 1 and 0.
   */
  def repeated(n: Int): ByteBuffer = ByteBuffer.wrap(Array.tabulate[Byte](n)(i => (i % 7).toByte))

  /** Formats one page of chunks; returns its packed offset and the page's bytes (header + body). */
  def page(pageId: Long, offset: Long, chunks: Seq[Chunk.Type]): (Long, ByteBuffer) =
    formatted(pageId, offset)(f => chunks.foreach(f.append))

  /**
   * out is set only when the formatter calls the write callback, so it is read after writeDown;
   * the callback returns offset, and writeDown's first element carries it back as the page's
   * packed offset.
   */
  def formatted(pageId: Long, offset: Long)(fill: Formatter => Unit): (Long, ByteBuffer) = {
    var out: ByteBuffer = null
    val f = DefaultFormatter((_, hdr, body, _) => {
      out = ByteBuffer.allocate(hdr.remaining + body.remaining).put(hdr).put(body)
      out.flip(); offset
    }, pageId, DefaultFormatter.newBackingBuffer(64, 8192), 64)
    fill(f)
    (f.writeDown._1, out)
  }

  /** The chunk at a packed offset inside a page written at pageOffset. */
  def chunkAt(page: ByteBuffer, pageOffset: Long, offset: Long): Chunk.Type = {
    // Chunk offsets are packed file offsets, so subtracting the page's own offset gives the index
    // inside the page buffer; duplicate leaves page's position untouched for the next call.
    val b = page.duplicate; b.position((offset - pageOffset).toInt)
    DefaultFormatter.parse(b.slice)
  }

  def directory(page: ByteBuffer, offset: Long): PageDirectory =
    // Only a page is handled, so a buffer that parses as anything else throws a MatchError.
    DefaultFormatter.parse(page.duplicate) match {
      case Chunk.Page(body, _) => DefaultFormatter.pageDirectory(offset, body)
    }
}

class FormatTest {
  import FormatTest._

  @Test def dataChunksRoundTripThroughAPage(): Unit = {
    val inputs = Seq(repeated(20000), bytes(3000, 1))
    val chunks = inputs.map(b => Chunk.dataChunkPut(b, ShaHash(b).value, 1, 0))
    assertEquals(Seq[Byte](1, 0), chunks.map(_.compress))
    // Logfile id 3 sits in the bits from LOGFILE_OFFSET_SHIFT up, and HDR_SIZE is the position
    // just past the logfile header.
    val offset = (3L << Constants.LOGFILE_OFFSET_SHIFT) | Constants.HDR_SIZE
    val (ref, p) = page(42L, offset, chunks)
    assertEquals(offset, ref)
    val dir = directory(p, offset)
    assertEquals((42L, 2), (dir.pageId, dir.length))
    val seen = ArrayBuffer[ByteBuffer]()
    // A rate of 1 visits every entry, in the order the chunks were appended, which is the order
    // seen must match.
    dir.sample(1) { md =>
      chunkAt(p, offset, md.offset) match {
        case d: Chunk.Data =>
          assertArrayEquals(md.hash, d.hash)
          seen += Chunk.dataChunkGet(d)
      }
    }
    assertEquals(inputs, seen)
    // encryption asked for without a password: the chunk is stored plain and reads back
    val plain = Chunk.dataChunkPut(inputs(1), ShaHash(inputs(1)).value, 0, 1)
    assertEquals((0: Byte, inputs(1)), (plain.crypt, Chunk.dataChunkGet(plain)))
  }

  @Test def corruptPayloadRaisesHashMismatch(): Unit = {
    val raw = bytes(100, 2)
    val (_, p) = page(1L, 0L, Seq(Chunk.Raw(raw, ShaHash(raw).value)))
    // Flipping the low bit of the page's last byte damages the only chunk's payload, so reading
    // that chunk must fail its hash check.
    val end = p.limit - 1
    p.put(end, (p.get(end) ^ 1).toByte)
    try { directory(p, 0L).sample(1)(md => chunkAt(p, 0L, md.offset)); fail() }
    catch { case _: HashMismatchException => }

    val d = Chunk.dataChunkPut(bytes(100, 3), ShaHash(bytes(100, 3)).value, 0, 0)
    // The payload is from seed 4 but the hash from seed 3, so dataChunkGet must detect the
    // mismatch itself, without any page parsing.
    val wrong = Chunk.Data(bytes(100, 4), d.hash, d.chunkVersion, 100, d.bytesOnPage, 0, 0, d.cryptHash)
    try { Chunk.dataChunkGet(wrong); fail() } catch { case _: HashMismatchException => }
  }

  @Test def revertDropsTheChunksAppendedAfterMark(): Unit = {
    val raws = (7 to 10).map(i => Chunk.Raw(bytes(100 * i, i), ShaHash(bytes(100 * i, i)).value))
    val (_, p) = formatted(1L, 0L) { f =>
      // revert discards raws(1), appended after mark, and keeps raws(0), so the page holds chunks
      // 0, 2 and 3 in that order.
      f.append(raws(0)); f.mark(); f.append(raws(1)); f.revert(); f.append(raws(2)); f.append(raws(3))
    }
    var seen = Seq[ByteBuffer]()
    directory(p, 0L).sample(1)(md => seen :+= chunkAt(p, 0L, md.offset).payload)
    assertEquals(Seq(0, 2, 3).map(raws(_).payload), seen)
  }

  @Test def chunkDirReadsBack(): Unit = {
    val f = DefaultFormatter.chunkDirFormatter(0L, DefaultFormatter.chunkdirBuffer(8))
    val hashes = (1 to 3).map(i => ShaHash(Array(i.toByte)).value)
    // Entry i gets page id 10+i and offset 100*(i+1), so entry 1 reads back as (11, 200, Raw).
    hashes.zipWithIndex.foreach { case (h, i) => f.append(h, 10L + i, 100L * (i + 1), ChunkType.Raw) }
    // finish returns the directory's hash with its buffer; the parsed page must carry that same
    // hash.
    val (hash, buf) = f.finish(9L, Constants.ZERO_LEADID)
    val cdir = DefaultFormatter.parse(buf) match {
      case Chunk.Page(body, h) => assertArrayEquals(hash, h); DefaultFormatter.chunkDir(body)
    }
    assertEquals((9L, 3), (cdir.pageId, cdir.length))
    assertEquals((11L, 200L, ChunkType.Raw), { val (_, p, o, t) = cdir(1); (p, o, t) })
    assertArrayEquals(hashes(2), cdir(2)._1)
  }

  @Test def recoveryInfoReadsChunksInOrderOverTwoLevels(): Unit = {
    // Directories are kept in memory by pageId and referred to by leadId; capacity 4 forces inner nodes.
    val stored = scala.collection.mutable.Map[Long, ByteBuffer]()
    var nextPage = 0L
    // The writer finishes each full directory under the next page id and stores a copy, because
    // the buffer it came in is reused, then returns the leadId with that page id for the parent
    // level.
    val ri = new RecoveryInfoFormatter(() => DefaultFormatter.chunkdirBuffer(4),
      b => DefaultFormatter.chunkDirFormatter(0L, b),
      (f, leadId) => { nextPage += 1; stored(nextPage) = i2.dedup.DirectAllocator.cloneByteBuffer(f.finish(nextPage, leadId)._2); (leadId, nextPage) })
    // Eleven entries of lengths 10 to 110 (660 bytes in all) do not fit in one directory of 4, so
    // the root must point to inner directories.
    val chunks = (1 to 11).map(i => (ShaHash(Array(i.toByte)).value, 100L + i, 10 * i))
    chunks.foreach { case (h, p, len) => ri.append(h, p, len) }
    val (rootHash, rootPage) = ri.finish
    // The reader reloads a stored page into the buffer it is handed and checks the directory's
    // leadId against the hash the parent used to refer to it.
    def reader(h: Array[Byte], p: PageId, buf: ByteBuffer): ChunkDir = {
      buf.clear(); buf.put(stored(p).duplicate); buf.flip()
      val cdir = DefaultFormatter.parse(buf) match { case Chunk.Page(body, _) => DefaultFormatter.chunkDir(body) }
      assertArrayEquals(h, cdir.leadId); cdir
    }
    val read = ArrayBuffer[(Long, Int)]()
    val info = RecoveryInfo(rootHash, rootPage, () => DefaultFormatter.chunkdirBuffer(4), reader _)
    assertEquals(chunks.map(_._3).sum.toLong, info.size)
    info.read((_, p, len) => { read += ((p, len)); true })
    assertEquals(chunks.map(c => (c._2, c._3)), read)
    // chunk 7 starts at 10+20+...+60 = 210
    read.clear()
    // The callback returns false to stop after one entry; 215 lies in chunk 7 (offsets 210 to
    // 279), so that chunk is the one returned.
    info.seek(215L).read((_, p, len) => { read += ((p, len)); false })
    assertEquals(Seq((107L, 70)), read)
    // seeking to the end leaves nothing to read
    read.clear()
    info.seek(info.size).read((_, p, len) => { read += ((p, len)); true })
    assertEquals(Seq(), read)
  }

  @Test def pageRemoverCutsOnlyAnIncompleteLastPageAndKeepsEmptyPages(): Unit = {
    val file = Files.createTempFile("logfile", ".ddl")
    val (_, p1) = page(1L, Constants.HDR_SIZE, Seq(Chunk.Raw(bytes(500, 5), ShaHash(bytes(500, 5)).value)))
    val (_, p2) = page(2L, 0L, Seq(Chunk.Raw(bytes(700, 6), ShaHash(bytes(700, 6)).value)))
    val (_, empty) = page(3L, 0L, Seq())
    val ch = Files.newByteChannel(file, StandardOpenOption.WRITE)
    // The file holds a zeroed logfile header, an empty page, a whole page and then a page cut 10
    // bytes short; whole is the size before the cut page.
    ch.write(ByteBuffer.allocate(Constants.HDR_SIZE.toInt)); ch.write(empty); ch.write(p1.duplicate)
    val whole = ch.size
    ch.write(p2.duplicate.limit(p2.limit - 10).asInstanceOf[ByteBuffer]); ch.close()
    new PageRemover().inspectLogFiles(Seq(file))
    assertEquals(whole, Files.size(file))
    // A second pass must keep the size unchanged, so trimming stops at the last complete page and
    // does not remove the empty one.
    new PageRemover().inspectLogFiles(Seq(file))
    assertEquals(whole, Files.size(file))
    Files.delete(file)
  }
}
