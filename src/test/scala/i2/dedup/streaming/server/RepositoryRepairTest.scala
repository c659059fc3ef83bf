/*
 * Repairs a repository from copies of its logfiles, started through a running server. A quick scan
 * restores a page that FSCK dropped, and a full scan restores a damaged tree chunk in a page that
 * is still listed. A full scan also passes over a logfile written with another password and uses
 * the next source. Each test damages data, confirms that FSCK reports DataProblem and polls the
 * repair until it stops. It then checks the result counts, that no missing data is reported and
 * that the object reads back.
 */
package i2.dedup.streaming.server

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption.{READ, WRITE}

import i2.dedup.repo2.{Chunk, Constants, DefaultFormatter}
import i2.dedup.repo2.fs.ReadonlyDataFile
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.{FsckDataCheck, FsckRequest, RepositoryRepairResult, RepositoryRepairSourcesOrder, SimulateRecoverResultStatus}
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
    // The copies are taken after both flushes, so they hold the undamaged pages.
    for (f <- Seq("0000000000000000000.ddl", "0000000002147483648.ddl")) Files.copy(data0.resolve(f), sources.resolve(f))
    // The damage is done only after copying, so the source still has the good chunk.
    flipFirstChunkByte(data0.resolve("0000000000000000000.ddl"))
    assertEquals(Some(SimulateRecoverResultStatus.DataProblem), fsck(c).rcSummary.get.overallStatus)

    // false selects the quick scan, and the sources are given as one directory.
    assertTrue(await(c.startRepositoryRepair(RepositoryRepairSourcesOrder.AsGiven, false, "", sources.toString)))
    while (await(c.getRepositoryRepairState()).running) Thread.sleep(50)
    // the quick scan reads only the copy whose header lists the page; the whole page is copied back
    assertEquals(RepositoryRepairResult(2, 1, 0, 0), await(c.getRepositoryRepairResult()))
    assertFalse(await(c.isAnyMissingDataReported()))
    assertEquals(Some(SimulateRecoverResultStatus.Ok), fsck(c).rcSummary.get.overallStatus)
    assertArrayEquals(a, read(c, "a", a.length))
  }

  @Test def fullScanRestoresADamagedTreeChunkOfAPageThatStillListsIt(): Unit = {
    val opts = init()
    val (_, c) = start(opts)
    // more chunks than a tree chunk holds: an inner tree chunk, written first, and the root
    val a = data(2100 * 4096, 1)
    val logfile = new ServerPaths(opts).backingStore.resolve("0000000000000000000.ddl")
    val sources = Files.createTempDirectory("sources")
    store(c, "a", a); await(c.flushRepo())
    Files.copy(logfile, sources.resolve("copy.ddl"))
    // Opens the logfile read-only, with a header buffer and a directory buffer big enough for a
    // whole logfile.
    val file = new ReadonlyDataFile(ByteBuffer.allocate(Constants.HDR_SIZE.toInt), DefaultFormatter.chunkdirBuffer(Constants.LOGFILE_CAPACITY), logfile)
    var tree = List[Long]()
    // Offsets are prepended, so tree.last is the first Refs chunk in the file, the inner one;
    // finally closes the file even if enumerate throws.
    try file.enumerate(Constants.HDR_SIZE) { case (offset, _: Chunk.Refs) => tree ::= offset; case _ => } finally file.close()
    val ch = FileChannel.open(logfile, READ, WRITE)
    // Overwrites one byte inside that first tree chunk, past its start, in the live logfile only.
    ch.write(ByteBuffer.wrap(Array[Byte](0x55)), tree.last + 27 + 100); ch.close()
    // without the data check FSCK keeps the page and reports the tree chunk, by the lead id its page lists
    val objectsOnly = FsckRequest(0, dataCheckState = Some(FsckDataCheck.Off))
    assertEquals(Some(SimulateRecoverResultStatus.DataProblem), fsck(c, objectsOnly).rcSummary.get.overallStatus)

    // This time it is a full scan (true), with the untouched copy as the only source.
    assertTrue(await(c.startRepositoryRepair(RepositoryRepairSourcesOrder.AsGiven, true, "", sources.toString)))
    while (await(c.getRepositoryRepairState()).running) Thread.sleep(50)
    assertEquals(RepositoryRepairResult(1, 1, 1, 1), await(c.getRepositoryRepairResult()))
    assertFalse(await(c.isAnyMissingDataReported()))
    assertEquals(Some(SimulateRecoverResultStatus.Ok), fsck(c, objectsOnly).rcSummary.get.overallStatus)
    assertArrayEquals(a, read(c, "a", a.length))
  }

  @Test def fullScanSkipsALogfileOnAnotherPasswordAndReadsTheNextOne(): Unit = {
    // a logfile written with a password, by a server in its own JVM; this one runs without
    val other = init()
    val passwd = Files.write(Files.createTempFile("passwd", ""), "Other-Pass".getBytes)
    val p = child(other, new ServerPaths(other).baseDir.resolveSibling("other.log"), s"-Dconfig.passwdfile=$passwd")
    val o = client(other.port)
    // Polls flushRepo until the child server answers.
    while (scala.util.Try(await(o.flushRepo())).isFailure) Thread.sleep(200)
    store(o, "x", data(10 * 4096, 3)); await(o.flushRepo())
    // The child is stopped so that only its logfile is left for the repair.
    p.destroy(); p.waitFor()

    val opts = init()
    val (_, c) = start(opts)
    val a = data(100 * 4096, 1)
    val data0 = new ServerPaths(opts).backingStore
    store(c, "a", a); await(c.flushRepo())
    val sources = Files.createTempDirectory("sources")
    // The other server's first logfile, written with its password, is put first among the sources.
    val encrypted = Files.copy(new ServerPaths(other).backingStore.resolve("0000000000000000000.ddl"), sources.resolve("other.ddl"))
    val copy = Files.copy(data0.resolve("0000000000000000000.ddl"), sources.resolve("copy.ddl"))
    flipFirstChunkByte(data0.resolve("0000000000000000000.ddl"))
    assertEquals(Some(SimulateRecoverResultStatus.DataProblem), fsck(c).rcSummary.get.overallStatus)

    // Sources are passed as a comma-separated list and taken in the order given: the encrypted
    // copy first, then the plain copy.
    assertTrue(await(c.startRepositoryRepair(RepositoryRepairSourcesOrder.AsGiven, true, "", s"$encrypted,$copy")))
    while (await(c.getRepositoryRepairState()).running) Thread.sleep(50)
    // a reads back although the first source came from a server with another password.
    assertEquals(RepositoryRepairResult(2, 2, 0, 0), await(c.getRepositoryRepairResult()))
    assertFalse(await(c.isAnyMissingDataReported()))
    assertArrayEquals(a, read(c, "a", a.length))
  }
}
