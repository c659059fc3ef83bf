package i2.dedup.streaming.server

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.{READ, WRITE}

import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.{FsckRequest, FsckRunStatus, SimulateRecoverResultStatus}
import org.junit.Assert._
import org.junit.Test

class FsckTest {
  import TestServer._

  @Test def fsckReportsAByteFlippedInAStoredDataChunk(): Unit = {
    val opts = init()
    val (_, c) = start(opts)
    store(c, "a", data(100 * 4096, 1))
    // the first page of the logfile holds a's data: flip a payload byte of its first chunk
    val ch = FileChannel.open(new ServerPaths(opts).backingStore.resolve("0000000000000000000.ddl"), READ, WRITE)
    val hdr = ByteBuffer.allocate(6); ch.read(hdr, 131072)
    val at = 131072 + 43 + (hdr.getInt(2) - 16) + 27 + 22 + 100
    val b = ByteBuffer.allocate(1); ch.read(b, at)
    b.put(0, (b.get(0) ^ 0xff).toByte); b.rewind(); ch.write(b, at); ch.close()

    assertTrue(await(c.startFsck(FsckRequest(0))))
    var s = await(c.lastFsckSummary())
    while (s.runStatus.contains(FsckRunStatus.Running)) { Thread.sleep(50); s = await(c.lastFsckSummary()) }
    assertEquals(Some(FsckRunStatus.Stopped), s.runStatus)
    assertTrue(s.dcSummary.get.lostBytes > 0)
    assertEquals(Some(SimulateRecoverResultStatus.DataProblem), s.rcSummary.get.overallStatus)
    assertEquals(100 * 4096L, s.rcResults.get("a").bytesNotRecovered64)
    assertTrue(await(c.isAnyMissingDataReported()))
  }
}
