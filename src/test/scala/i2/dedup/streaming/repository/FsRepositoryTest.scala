/*
 * Helpers and tests for the file-system repository. newPaths creates a fresh repository in a temp
 * directory, and open attaches to it while collecting repair reports. store writes bytes as 4 KiB
 * chunks through an Engine and returns the tree root, and read walks that root back to bytes
 * through a recovery engine. The tests cover dedup on a second store, reopening, boot-time repair
 * of a truncated or bit-flipped logfile, and writing and reloading the main index with PageHashDb.
 */
package i2.dedup.streaming.repository

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardOpenOption}

import com.twitter.util.Await
import com.typesafe.config.ConfigFactory
import i2.dedup.ShaHash
import i2.dedup.db.{BufferSet, DefaultMainIndex}
import i2.dedup.repo2._
import i2.dedup.repo2.fs.LogfileDirectory
import i2.dedup.streaming.{DedupStats, ServerOptions, ServerPaths}
import i2.dedup.streaming.domain.Si3MetaData
import i2.dedup.streaming.engine.{DefaultStatsHandle, Engine}
import i2.dedup.streaming.indexing.MainIndexStrategy
import i2.dedup.streaming.recovery.CachingRecoverEngine
import i2.dedup.streaming.thrift.{DedupImageHeader, ObjectMetadata, PageHashHeader, PageHashParams, RepositoryStat}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer
import scala.util.Random

object FsRepositoryTest {
  def newPaths(): ServerPaths = {
    val dir = Files.createTempDirectory("repo")
    // Only the repository path and io.minFree are set here; everything else falls back to the
    // loaded defaults.
    val opts = ServerOptions(ConfigFactory.parseString(s"""repo.path = "$dir"\nio.minFree = 0""")
      .withFallback(ConfigFactory.load()))
    // Uses the same label and uuid that open passes in Si3MetaData.
    FsRepository.create(opts, "label", "uuid")
    new ServerPaths(opts)
  }

  def open(paths: ServerPaths, errors: ArrayBuffer[(DataRange, RepairReport)] = ArrayBuffer()): FsRepository =
    // Every repair the repository reports while opening is appended to errors as (range, report);
    // the third callback argument is ignored.
    FsRepository(paths, Si3MetaData("uuid", "label", FsRepository.VERSION, None), false, 0L,
      (range, report, _) => errors += ((range, report)))

  /** Stores data as 4 KiB chunks through an Engine; returns the tree's root (leadId, pageId). */
  def store(repo: Repository, is: MainIndexStrategy, data: Array[Byte], stats: DedupStats): (Array[Byte], PageId) = {
    // The page tracker ignores every reference.
    val engine = new Engine(repo.newHandle(), new DefaultStatsHandle(stats), is, new PageTracker { def reference(p: PageId) = () })
    // Chunks go in one at a time, each with its own hash and each awaited before the next; the
    // last chunk is shorter when the length is not a multiple of 4096.
    data.grouped(4096).foreach(c => Await.result(engine.append(ShaHash(c), ByteBuffer.wrap(c))))
    // cleanup yields the root (leadId, pageId) of the tree the engine built.
    Await.result(engine.cleanup())
  }

  def read(repo: Repository, root: (Array[Byte], PageId)): Array[Byte] = {
    val handle = repo.newReadonlyHandle
    val re = new CachingRecoverEngine(handle, 10)
    val out = new ByteArrayOutputStream
    // One buffer, sized for the largest raw chunk, is reused for every data chunk read.
    val buf = ByteBuffer.allocate(DefaultFormatter.rawChunkSize(Constants.MAX_CHUNK_SIZE))
    // RecoveryInfo gets a factory for directory buffers and a reader that loads a tree chunk by
    // hash and page and parses it as a chunk directory.
    RecoveryInfo(root._1, root._2, () => handle.newChunkDirBuffer, (h: Array[Byte], p: PageId, b: ByteBuffer) => {
      re.readChunk(b, h, p); DefaultFormatter.chunkDir(b)
    }).read { (h, p, _) =>
      // Each leaf is read as a data chunk; the cast throws if another chunk type comes back.
      val data = Chunk.dataChunkGet(re.readChunk(buf, h, p).asInstanceOf[Chunk.Data])
      // Bytes are copied from the backing array at arrayOffset + position, so a buffer that views
      // part of an array is copied correctly.
      out.write(data.array, data.arrayOffset + data.position, data.remaining); true
    }
    // The recovery engine and handle are released before the bytes are returned.
    re.cleanup(); handle.close()
    out.toByteArray
  }

  /**
   * The same n and seed always give the same bytes, so tests can store identical or differing
   * content on purpose.
   */
  def data(n: Int, seed: Int): Array[Byte] = { val a = new Array[Byte](n); new Random(seed).nextBytes(a); a }
}

class FsRepositoryTest {
  import FsRepositoryTest._

  @Test def objectStoredThroughEngineReadsBackAndDedups(): Unit = {
    val repo = open(newPaths())
    val is = new MainIndexStrategy(new DefaultMainIndex(BufferSet(100000L * 10), 8, 500), 8)
    val bytes = data(300 * 4096, 1)
    val (first, second) = (new DedupStats, new DedupStats)
    val root = store(repo, is, bytes, first)
    assertArrayEquals(bytes, read(repo, root))
    // The first store writes at least the object's size, since every chunk is new.
    assertTrue(first.bytesWritten >= bytes.length)
    val again = store(repo, is, bytes, second)
    // The same MainIndexStrategy serves both stores, so the second store finds every chunk and
    // writes nothing.
    assertEquals(0L, second.bytesWritten)
    assertArrayEquals(bytes, read(repo, again))
  }

  @Test def reopenedRepositoryFindsPagesAndObjects(): Unit = {
    val paths = newPaths()
    val repo = open(paths)
    val is = new MainIndexStrategy(new DefaultMainIndex(BufferSet(100000L * 10), 8, 500), 8)
    val bytes = data(50 * 4096, 2)
    val root = store(repo, is, bytes, new DedupStats)
    // The object header records the root lead id, page id and length.
    repo.putObject("obj", DedupImageHeader(ObjectMetadata(ByteBuffer.wrap(root._1), root._2, bytes.length, 1L)))
    repo.close()
    val reopened = open(paths)
    assertEquals(Seq("obj"), reopened.listObjectIds())
    val md = reopened.getObject("obj").stat
    // The reloaded metadata supplies the tree page id, which is used with the original lead id.
    assertArrayEquals(bytes, read(reopened, (root._1, md.treePageId)))
    try { reopened.getObject("none"); fail() } catch { case _: ObjectNotFoundException => }
  }

  @Test def logfileCutInsideAPageIsRepairedAtBoot(): Unit = {
    val paths = newPaths()
    val repo = open(paths)
    val is = new MainIndexStrategy(new DefaultMainIndex(BufferSet(100000L * 10), 8, 500), 8)
    val bytes = data(20 * 4096, 3)
    val root = store(repo, is, bytes, new DedupStats)
    store(repo, is, data(20 * 4096, 4), new DedupStats)
    repo.close()
    val file = LogfileDirectory.list(paths.backingStore).last._2
    // Cutting 1000 bytes off the last logfile leaves a partial page at its end.
    val cut = Files.size(file) - 1000
    val ch = FileChannel.open(file, StandardOpenOption.WRITE)
    ch.truncate(cut); ch.close()
    val errors = ArrayBuffer[(DataRange, RepairReport)]()
    val reopened = open(paths, errors)
    // One repair is reported, and its bytesLost equals what the repair removed beyond the cut,
    // since the file ends up shorter than cut.
    assertEquals(Seq(cut - Files.size(file)), errors.map(_._2.bytesLost))
    assertTrue(Files.size(file) < cut)
    // The first object's data survives the cut.
    assertArrayEquals(bytes, read(reopened, root))
  }

  @Test def corruptPageInANewerUnfinishedLogfileIsCutThereAtBoot(): Unit = {
    val paths = newPaths()
    val repo = open(paths)
    val is = new MainIndexStrategy(new DefaultMainIndex(BufferSet(100000L * 10), 8, 500), 8)
    val bytes = data(20 * 4096, 5)
    val root = store(repo, is, bytes, new DedupStats)
    // The flush makes the second store go into a newer logfile.
    repo.flush()
    store(repo, is, data(20 * 4096, 6), new DedupStats)
    repo.close()
    val Seq(first, second) = LogfileDirectory.list(paths.backingStore).values.toSeq
    val firstSize = Files.size(first)
    val ch = FileChannel.open(second, StandardOpenOption.READ, StandardOpenOption.WRITE)
    // Flips the low bit of the byte 40 bytes past the header of the newer logfile.
    val b = ByteBuffer.allocate(1); ch.read(b, Constants.HDR_SIZE + 40); b.put(0, (b.get(0) ^ 1).toByte)
    // rewind is needed because the read moved the position to 1; without it the write would find
    // nothing left to write.
    b.rewind(); ch.write(b, Constants.HDR_SIZE + 40); ch.close()
    val errors = ArrayBuffer[(DataRange, RepairReport)]()
    val reopened = open(paths, errors)
    // The reported range starts at logfile index 1 shifted by LOGFILE_OFFSET_SHIFT, the start of
    // the second logfile.
    assertEquals(Seq(1L << Constants.LOGFILE_OFFSET_SHIFT), errors.map(_._1.start))
    // The older logfile keeps its size, while the newer one is cut back to its header alone.
    assertEquals((firstSize, Constants.HDR_SIZE), (Files.size(first), Files.size(second)))
    assertArrayEquals(bytes, read(reopened, root))
  }

  @Test def mainIndexWrittenWithPageHashDbLoadsBack(): Unit = {
    val paths = newPaths()
    val memory = BufferSet(1000L * 10)
    val index = new DefaultMainIndex(memory, 8, 500)
    val hashes = (1 to 50).map(i => ShaHash(Array(i.toByte)))
    // Each hash maps to page i + 1; the callback given to add fails the test if add ever calls it.
    hashes.zipWithIndex.foreach { case (h, i) => index.add(h, i + 1L)(_ => fail().asInstanceOf[Array[Byte]]) }
    val params = PageHashParams(1000L, 8)
    val hdr = PageHashHeader(1, 0L, 0L, 42L, 7L, params, RepositoryStat(-1, 0, -1, 0L, 0L, 0L), "v")
    // The index memory is written in 4000-byte segments to the index file, through the temp file.
    PageHashDb.replace(paths.indexFile, paths.indexTmpFile, hdr, BufferSet.split(memory, 4000L).segments, _ => ())
    val loaded = BufferSet(1000L * 10)
    // Loading with the same params returns the stored header and fills loaded.
    assertEquals(Some(hdr), PageHashDb.load(paths.indexFile, params, loaded.segments))
    val again = new DefaultMainIndex(loaded, 8, 500)
    hashes.zipWithIndex.foreach { case (h, i) => assertEquals(Some(i + 1L), again.lookup(h).map(_._1)) }
    // Loading with different params returns None.
    assertEquals(None, PageHashDb.load(paths.indexFile, PageHashParams(2000L, 8), loaded.segments))
  }
}
