package i2.dedup.streaming.server

import java.nio.file.Files

import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.{RepositoryRepairResult, RepositoryRepairSourcesOrder, SimulateRecoverResultStatus}
import org.junit.Assert._
import org.junit.Test

class RepositoryRepairTest {
  import TestServer._

  @Test def quickScanRestoresThePageFsckDroppedFromACopyOfTheLogfile(): Unit = {
    val opts = init()
    val (_, c) = start(opts)
    val a = data(100 * 4096, 1)
    val data0 = new ServerPaths(opts).backingStore
    val sources = Files.createTempDirectory("sources")
    // keep copies of two finished logfiles: the first holds a's page, the second only b's
    store(c, "a", a); await(c.flushRepo())
    store(c, "b", data(10 * 4096, 2)); await(c.flushRepo())
    for (f <- Seq("0000000000000000000.ddl", "0000000002147483648.ddl")) Files.copy(data0.resolve(f), sources.resolve(f))
    flipFirstChunkByte(data0.resolve("0000000000000000000.ddl"))
    assertEquals(Some(SimulateRecoverResultStatus.DataProblem), fsck(c).rcSummary.get.overallStatus)

    assertTrue(await(c.startRepositoryRepair(RepositoryRepairSourcesOrder.AsGiven, false, "", sources.toString)))
    while (await(c.getRepositoryRepairState()).running) Thread.sleep(50)
    // the quick scan reads only the copy whose header lists the page; the whole page is copied back
    assertEquals(RepositoryRepairResult(2, 1, 0, 0), await(c.getRepositoryRepairResult()))
    assertFalse(await(c.isAnyMissingDataReported()))
    assertEquals(Some(SimulateRecoverResultStatus.Ok), fsck(c).rcSummary.get.overallStatus)
    assertArrayEquals(a, read(c, "a", a.length))
  }
}
