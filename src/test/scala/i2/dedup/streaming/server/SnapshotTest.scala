/*
 * Checks that a repository snapshot pins the repository: it lists the stored object, reports as
 * its max offset the size of the newest logfile, blocks GC and a second snapshot, and releases
 * both when stopped.
 */
package i2.dedup.streaming.server

import java.nio.file.Files

import i2.dedup.repo2.Constants.LOGFILE_OFFSET_MASK
import i2.dedup.repo2.fs.LogfileDirectory
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.{CouldNotStartSnapshotException, RepositorySnapshotRequest}
import org.junit.Assert._
import org.junit.Test

class SnapshotTest {
  import TestServer._

  @Test def snapshotFreezesTheRepositoryUntilStopped(): Unit = {
    val opts = init()
    val (_, c) = start(opts)
    store(c, "a", data(20 * 4096, 1))
    val snap = await(c.startSnapshot(RepositorySnapshotRequest(listObjects = true)))
    assertTrue(await(c.snapshotStatus()))
    assertEquals(Some(Seq("a")), snap.objects)
    // LogfileDirectory.list is taken in order here, so its last entry is the newest logfile; only
    // the bits in LOGFILE_OFFSET_MASK of maxOffset must equal that file's size.
    val newest = LogfileDirectory.list(new ServerPaths(opts).backingStore).last._2
    assertEquals(Files.size(newest), snap.maxOffset & LOGFILE_OFFSET_MASK)
    assertFalse(await(c.startGc(false, -1)))
    try { await(c.startSnapshot(RepositorySnapshotRequest())); fail() }
    catch { case e: CouldNotStartSnapshotException => assertEquals("Repository snapshot is already running", e.message) }
    await(c.stopSnapshot())
    assertFalse(await(c.snapshotStatus()))
    // Stopping twice throws CouldNotStartSnapshotException with "not started".
    try { await(c.stopSnapshot()); fail() }
    catch { case e: CouldNotStartSnapshotException => assertEquals("Repository snapshot is not started", e.message) }
    assertTrue(await(c.startGc(false, -1)))
  }
}
