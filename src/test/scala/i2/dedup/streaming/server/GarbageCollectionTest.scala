/*
 * Runs garbage collection through a running server. After one of two flushed objects is deleted, a
 * GC run must shrink the repository by more than that object's size and keep the other object
 * readable. It must also leave one trash entry, which deleteTrash removes only when given a cutoff
 * after it. A second test runs GC on the last two logfiles.
 */
package i2.dedup.streaming.server

import java.nio.file.Files

import i2.dedup.streaming.ServerPaths
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class GarbageCollectionTest {
  import TestServer._

  @Test def gcThroughTheServiceFreesTheDeletedObjectAndKeepsTheOther(): Unit = {
    val opts = init()
    val (_, c) = start(opts)
    val (kept, dropped) = (data(100 * 4096, 1), data(100 * 4096, 2))
    for ((oid, bytes) <- Seq("kept" -> kept, "dropped" -> dropped)) {
      store(c, oid, bytes)
      await(c.flushRepo()) // GC sweeps finished logfiles only
    }
    await(c.deleteObject("dropped"))
    val before = await(c.repositoryInfo()).stat
    val gcStart = System.currentTimeMillis

    assertTrue(await(c.startGc(false, -1)))
    // Polls until the GC run ends, then checks that it finished without abort or errors.
    while (await(c.gcProcessState()).running) Thread.sleep(50)
    val result = await(c.lastGcResult())
    assertFalse(result.toString, result.aborted || result.running)
    assertEquals(result.toString, 0, result.errors)

    val after = await(c.repositoryInfo()).stat
    assertTrue(s"$before -> $after", after.bytes < before.bytes - dropped.length)
    assertArrayEquals(kept, read(c, "kept", kept.length))

    val trash = new ServerPaths(opts).trash
    assertEquals(1, trash.toFile.list.length)
    // A cutoff taken before GC started removes nothing; a cutoff of now removes the entry.
    assertEquals(0L, await(c.deleteTrash(gcStart)))
    assertEquals(1, trash.toFile.list.length)
    assertEquals(1L, await(c.deleteTrash(System.currentTimeMillis)))
    assertEquals(0, trash.toFile.list.length)
    assertArrayEquals(kept, read(c, "kept", kept.length))
  }

  @Test def gcLastNFilesRewritesTheNewestLogfiles(): Unit = {
    val opts = init()
    val (_, c) = start(opts)
    // The zero-padded numeric names make the sorted order the write order.
    def logfiles = Files.list(new ServerPaths(opts).backingStore).iterator.asScala.map(_.getFileName.toString).toList.sorted
    for (i <- 1 to 3) { store(c, s"o$i", data(10 * 4096, i)); await(c.flushRepo()) }
    val before = logfiles
    assertTrue(await(c.startGc(false, 2)))
    while (await(c.gcProcessState()).running) Thread.sleep(50)
    // The names from before GC that still exist must be exactly all but the two newest.
    assertEquals(before.take(before.size - 2), logfiles.filter(before.contains))
  }
}
