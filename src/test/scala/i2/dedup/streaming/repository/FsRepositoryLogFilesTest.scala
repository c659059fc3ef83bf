/*
 * Checks the repository's logfile listing. Each flush closes a logfile, and keys are the logfile
 * index shifted left by 31. Names are the key as 19 zero-padded digits plus ".ddl", and listed
 * sizes match the files on disk. The logfile still being written appears only when the listing is
 * asked for all files.
 */
package i2.dedup.streaming.repository

import java.nio.file.Files

import i2.dedup.db.{BufferSet, DefaultMainIndex}
import i2.dedup.repo2.fs.LogfileDirectory
import i2.dedup.streaming.DedupStats
import i2.dedup.streaming.indexing.MainIndexStrategy
import org.junit.Assert._
import org.junit.Test

class FsRepositoryLogFilesTest {
  import FsRepositoryTest._

  @Test def logFilesAreKeyedByTheirNameAndFinishedOnlyLeavesOutTheOneBeingWritten(): Unit = {
    val paths = newPaths()
    val repo = open(paths)
    val is = new MainIndexStrategy(new DefaultMainIndex(BufferSet(100000L * 10), 8, 500), 8)
    for (seed <- 1 to 2) { store(repo, is, data(10 * 4096, seed), new DedupStats); repo.flush() }
    // The third store is left unflushed, so its logfile is still being written.
    store(repo, is, data(10 * 4096, 3), new DedupStats)
    val finished = repo.listLogFiles(true)
    assertEquals(Set(0L, 1L << 31), finished.keySet)
    for ((key, f) <- finished) {
      assertEquals(f"$key%019d.ddl", f.fileName)
      assertEquals(Files.size(LogfileDirectory.logfilePath(paths.backingStore, key >>> 31)), f.size)
    }
    assertEquals(Set(0L, 1L << 31, 2L << 31), repo.listLogFiles(false).keySet)
  }
}
