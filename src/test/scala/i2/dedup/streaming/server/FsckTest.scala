/*
 * Runs FSCK through a running server. A flipped byte in stored data is reported as lost data and
 * as an unrecoverable object. A full FSCK stamps lastFullFsck into object metadata, separately for
 * each repository. The key-value store behind this keeps a value holding "=" across reopening.
 */
package i2.dedup.streaming.server

import java.nio.file.Files

import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.{FsckRunStatus, SimulateRecoverResultStatus}
import i2.dedup.util.{SimpleFileRepository, SimpleRepositoryPool}
import org.junit.Assert._
import org.junit.Test

class FsckTest {
  import TestServer._

  @Test def fsckReportsAByteFlippedInAStoredDataChunk(): Unit = {
    val opts = init()
    val (_, c) = start(opts)
    store(c, "a", data(100 * 4096, 1))
    // the first page of the logfile holds a's data: flip a payload byte of its first chunk
    flipFirstChunkByte(new ServerPaths(opts).backingStore.resolve("0000000000000000000.ddl"))

    val s = fsck(c)
    assertEquals(Some(FsckRunStatus.Stopped), s.runStatus)
    assertTrue(s.dcSummary.get.lostBytes > 0)
    assertEquals(Some(SimulateRecoverResultStatus.DataProblem), s.rcSummary.get.overallStatus)
    // All 100 chunks of a count as not recovered, in both the 64-bit and the Int field.
    assertEquals(100 * 4096L, s.rcResults.get("a").bytesNotRecovered64)
    assertEquals(Some(100 * 4096), s.rcResults.get("a").bytesNotRecovered)
    assertTrue(await(c.isAnyMissingDataReported()))
  }

  @Test def objectMetadataReportsTheLastFullFsck(): Unit = {
    val (_, c) = start(init())
    store(c, "fsck-time", data(10 * 4096, 2))
    assertEquals(None, await(c.getObjectMetadata("fsck-time")).lastFullFsck)
    // Taken before fsck, so the stamp must be at or after it.
    val before = System.currentTimeMillis
    fsck(c)
    assertTrue(await(c.getObjectMetadata("fsck-time")).lastFullFsck.exists(_ >= before))
    // another repository in this JVM keeps its own FSCK store
    val (_, other) = start(init())
    store(other, "fsck-time", data(10 * 4096, 2))
    assertEquals(None, await(other.getObjectMetadata("fsck-time")).lastFullFsck)
  }

  @Test def fsckStoreKeepsAValueHoldingAnEqualsSignOverARestart(): Unit = {
    val file = Files.createTempDirectory("sfr").resolve("fsck.simple")
    val pool = SimpleRepositoryPool.createPool("sfr-test")
    val repo = new SimpleFileRepository(file)(pool)
    await(repo.persist("k", "a=b"))
    repo.close()
    // Reopening the same file with the same pool reads the value back whole.
    assertEquals(Some("a=b"), await(new SimpleFileRepository(file)(pool).get("k")))
    // The pool's executor is shut down so its threads do not outlive the test.
    pool.executor.shutdown()
  }
}
