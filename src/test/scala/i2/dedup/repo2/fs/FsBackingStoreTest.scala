/*
 * Tests FsBackingStore, which appends formatted pages to logfiles in a directory, together with
 * the FsBackingStoreHandle and ReadonlyDataFile readers. writePage routes DefaultFormatter's write
 * callback into store.append, so offsets come back as packed values with the logfile id above
 * LOGFILE_OFFSET_SHIFT. The tests read pages back, finish a logfile and check its header, roll
 * over after LOGFILE_CAPACITY pages, reopen a store on an existing directory, and enumerate
 * snapshot segments with a corrupted byte. The temporary directory is removed after each test.
 */
package i2.dedup.repo2.fs

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardOpenOption}
import java.util.concurrent.{CountDownLatch, TimeUnit}

import i2.dedup.ShaHash
import i2.dedup.repo2._
import i2.dedup.repo2.Constants._
import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.mutable

class FsBackingStoreTest {
  private val dir: Path = Files.createTempDirectory("fsbs")

  @After def cleanup(): Unit = FileUtils.deleteDirectory(dir.toFile)

  /**
   * Bytes depend only on seed and position, so the expected payloads can be rebuilt when reading
   * back.
   */
  private def bytes(seed: Int, n: Int) = Array.tabulate[Byte](n)(i => (i * 31 + seed).toByte)

  /** Writes one page through DefaultFormatter.writeDown, as a repository does; returns its offset. */
  private def writePage(store: FsBackingStore, pageId: Long, chunks: Int = 3): Long = {
    // Each page gets chunk i of 100+50i bytes from seed pageId*10+i, with even i as raw chunks and
    // odd i as data chunks (compress on, no encryption), so both kinds are read back.
    val f = DefaultFormatter((hash, hdr, body, copy) => store.append(hash, hdr, body, pageId, copy),
      pageId, DefaultFormatter.newBackingBuffer(8, 1024), 8)
    for (i <- 0 until chunks) {
      val data = bytes(pageId.toInt * 10 + i, 100 + i * 50)
      if (i % 2 == 0) f.append(Chunk.Raw(ByteBuffer.wrap(data), ShaHash(data).value))
      else f.append(Chunk.dataChunkPut(ByteBuffer.wrap(data), ShaHash(data).value, 1, 0))
    }
    f.writeDown._1
  }

  private def pagesOf(handle: FsBackingStoreHandle) = {
    val all = mutable.ArrayBuffer.empty[(PageId, Long)]
    handle.allPages((p, o) => all += ((p, o)))
    all.toList
  }

  @Test def pagesReadBackThroughHandle(): Unit = {
    val store = new FsBackingStore(dir, 0L)
    val offsets = (1L to 3L).map(pid => pid -> writePage(store, pid))
    // The first page of a new logfile starts right after its header.
    assertEquals(HDR_SIZE, offsets.head._2)
    val handle = new FsBackingStoreHandle(dir, 0L)
    try {
      val buf = ByteBuffer.allocate(128 * 1024)
      for ((pid, offset) <- offsets) {
        buf.clear()
        val pd = handle.readPageDirectory(buf, offset)
        assertEquals(pid, pd.pageId)
        assertEquals(3, pd.length)
        var i = 0
        pd.sample(1) { m =>
          // The buffer is sized for the largest raw chunk, so any chunk read fits.
          val chunkBuf = ByteBuffer.allocate(DefaultFormatter.rawChunkSize(MAX_CHUNK_SIZE))
          // A data chunk must be decoded by dataChunkGet before its bytes match the hash; other
          // chunk kinds are compared by payload directly.
          val payload = handle.readChunk(chunkBuf, m.offset) match {
            case d: Chunk.Data => Chunk.dataChunkGet(d)
            case c => c.payload
          }
          assertArrayEquals(m.hash, ShaHash(payload).value)
          assertEquals(ByteBuffer.wrap(bytes(pid.toInt * 10 + i, 100 + i * 50)), payload)
          i += 1
        }
      }
      // an unfinished logfile is listed by walking its pages
      assertEquals(offsets.toList, pagesOf(handle))
    } finally handle.close()
  }

  @Test def finishedLogfileHasHeader(): Unit = {
    val persisted = new CountDownLatch(1)
    // The subscription is made before finish so the persisted event cannot be missed; the latch
    // then waits up to 5 seconds for it.
    GeneralEventer.subscribe("fsbs-test") { case _: GeneralEventer.DataFilePersisted => persisted.countDown() }
    val store = new FsBackingStore(dir, 0L)
    val offsets = (1L to 3L).map(pid => pid -> writePage(store, pid))
    val hash = "0123456789abcdef0123456789abcdef01234567"
    // finish writes this hex hash into the logfile header, as the assertion at 478 shows; the
    // finally resets it so later tests start with an empty value.
    Encryption.hash1HexNew = hash
    try store.finish() finally Encryption.hash1HexNew = ""
    GeneralEventer.unsubscribe("fsbs-test")

    val path = LogfileDirectory.logfilePath(dir, 0)
    assertTrue(persisted.await(5, TimeUnit.SECONDS))
    assertTrue(Encryption.isDdlHeaderWritten(path))
    assertEquals("1.1", Encryption.getDDLVersion(path))
    assertEquals(hash, Encryption.getPasswordHashFromDDL(path))
    // The finished file's page directory lists every page with its packed offset, which must equal
    // what the appends returned.
    val file = new ReadonlyDataFile(ByteBuffer.allocate(HDR_SIZE.toInt), DefaultFormatter.chunkdirBuffer(2048), path)
    try {
      val listed = mutable.ArrayBuffer.empty[(PageId, Long)]
      file.pageDirectory.sample(1)((_, pid, offset, _) => listed += ((pid, offset)))
      assertEquals(offsets.toList, listed.toList)
    } finally file.close()
    // a finished logfile is listed from its header
    val handle = new FsBackingStoreHandle(dir, 0L)
    try assertEquals(offsets.toList, pagesOf(handle)) finally handle.close()
  }

  @Test def appendRollsOverWhenLogfileIsFull(): Unit = {
    val store = new FsBackingStore(dir, 0L)
    // LOGFILE_CAPACITY+1 single-chunk pages: all but the last have logfile id 0, and the last
    // opens logfile 1 right after its header.
    val offsets = (1 to LOGFILE_CAPACITY + 1).map(pid => writePage(store, pid, 1))
    assertTrue(offsets.init.forall(_ >>> LOGFILE_OFFSET_SHIFT == 0))
    assertEquals((1L << LOGFILE_OFFSET_SHIFT) | HDR_SIZE, offsets.last)
    assertEquals(1L, store.maxLogfileId)
    // Rolling over gives logfile 0 its header, while logfile 1 stays unfinished and headerless.
    assertTrue(Encryption.isDdlHeaderWritten(LogfileDirectory.logfilePath(dir, 0)))
    assertFalse(Encryption.isDdlHeaderWritten(LogfileDirectory.logfilePath(dir, 1)))
  }

  @Test def reopeningContinuesOnlyAnUnfinishedLogfile(): Unit = {
    val first = new FsBackingStore(dir, 0L)
    writePage(first, 1)
    writePage(first, 2)
    first.close()
    // The reopened store appends its next page at exactly this file size, continuing logfile 0.
    val end = Files.size(LogfileDirectory.logfilePath(dir, 0))

    val second = new FsBackingStore(dir, 0L)
    assertEquals(end, writePage(second, 3))
    assertEquals(0L, second.maxLogfileId)
    // Once finished, logfile 0 lists all three pages, including those written before the reopen.
    second.finish()
    val file = new ReadonlyDataFile(ByteBuffer.allocate(HDR_SIZE.toInt), DefaultFormatter.chunkdirBuffer(2048), LogfileDirectory.logfilePath(dir, 0))
    val listed = mutable.ArrayBuffer.empty[PageId]
    try file.pageDirectory.sample(1)((_, pid, _, _) => listed += pid) finally file.close()
    assertEquals(List(1L, 2L, 3L), listed.toList)

    val third = new FsBackingStore(dir, 0L)
    // A third store finds logfile 0 finished and starts logfile 1.
    assertEquals((1L << LOGFILE_OFFSET_SHIFT) | HDR_SIZE, writePage(third, 4))
  }

  @Test def snapshotSegmentsEnumerateWholeLogfiles(): Unit = {
    val store = new FsBackingStore(dir, 0L)
    writePage(store, 1)
    writePage(store, 2)
    // Finishing ends logfile 0, so page 3 opens logfile 1 and the snapshot has two segments;
    // bounded by the first segment's maxOffset, only logfile 1 is listed.
    store.finish()
    writePage(store, 3)
    val all = store.mkSnapshot()
    assertEquals(2, all.segments.size)
    val seg = all.segments.head
    assertEquals(List(1L), store.mkSnapshot(Some(seg.maxOffset)).segments.map(_.startOffset >>> LOGFILE_OFFSET_SHIFT))

    // Chunks lie back to back from just past the header, each advancing by its on-page size, and
    // must end exactly at maxOffset; two pages each yield one entry more than their three chunks,
    // hence 8.
    var next = seg.startOffset + HDR_SIZE
    var count = 0
    seg.enumerate { (offset, chunk) =>
      assertEquals(next, offset)
      next += DefaultFormatter.rawChunkSize(chunk.bytesOnPage)
      count += 1
    }
    assertEquals(seg.maxOffset, next)
    assertEquals(2 * (1 + 3), count)

    // a damaged chunk surfaces as CorruptionException
    val ch = FileChannel.open(seg.path.get, StandardOpenOption.WRITE)
    // The segment's startOffset maps to file position 0, so this overwrites the last byte of the
    // logfile.
    try ch.write(ByteBuffer.wrap(Array[Byte](0x55)), seg.maxOffset - seg.startOffset - 1) finally ch.close()
    try {
      seg.enumerate((_, _) => ())
      fail("corruption not detected")
    } catch {
      // The reported offset must lie past the first chunk position, since only the final byte was
      // changed.
      case e: CorruptionException => assertTrue(e.offset > seg.startOffset + HDR_SIZE)
    }
  }
}
