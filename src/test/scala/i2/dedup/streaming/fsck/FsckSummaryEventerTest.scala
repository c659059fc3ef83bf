/*
 * Tests how fsck events are handled: FsckSummaryEventer folds an event into a summary that starts
 * from zero, and FsckProgressLogger turns a sequence of events into status lines. The stub segment
 * spans offsets 0 to 5000 and enumerates no chunks, so only its byte range matters.
 */
package i2.dedup.streaming.fsck

import java.nio.file.Files

import com.twitter.util.Return
import i2.dedup.repo2.{BackingStoreSnapshot, Chunk}
import i2.dedup.streaming.fsck.FsckEvents._
import i2.dedup.streaming.repository.RepairReport
import i2.dedup.streaming.thrift.{FsckRequest, FsckSummary, SimulateRecoverResult}
import i2.dedup.util.SimpleRepositoryPool
import org.junit.Assert._
import org.junit.Test

class FsckSummaryEventerTest {
  val segment = new BackingStoreSnapshot {
    def maxOffset = 5000L
    def startOffset = 0L
    def enumerate(cb: (Long, Chunk.Type) => Unit) = ()
    def path = None
    def segments = Seq(this)
  }

  @Test def aLogfileThatLostBytesDoesNotAdvanceLimitDataSince(): Unit = {
    // A repair report losing 100 bytes must be counted as lost, and it must leave limitDataSince
    // unset.
    val s = FsckSummaryEventer(FsckSummaryEventer.zero(FsckRequest(0)), DataFileRepaired(segment, RepairReport(0, 100)))
    assertEquals(100L, s.dcSummary.get.lostBytes)
    assertEquals(None, s.restartInfo.get.limitDataSince)
  }

  @Test def progressMessagesScaleBytesAndEachRunCountsFromZero(): Unit = {
    // The logger is backed by a repository in a fresh temporary directory.
    val logger = new FsckProgressLogger[FsckSummary](SimpleRepositoryPool.Store(Files.createTempDirectory("fsck")).repo("fsck"))
    // The same event sequence runs twice and must print the same counts both times, so each start
    // message begins a run from zero.
    for (_ <- 1 to 2) {
      logger(null, DataFilesCheckStarting(1, 5000, FsckRequest(0)))
      // 5000 bytes divided by 1024 is 4.88 KiB, shown to two decimals.
      assertTrue(logger.lastStatus.get, logger.lastStatus.get.contains("total bytes: 4.88 KiB"))
      logger(null, DataFileRepaired(segment, RepairReport(0, 100)))
      assertTrue(logger.lastStatus.get, logger.lastStatus.get.contains("Data files: 1/1 Bytes: 5000/5000"))
      logger(null, AllDataFilesChecked(FsckRequest(0)))
      assertTrue(logger.lastStatus.get, logger.lastStatus.get.contains("Bytes Processed: 5000 Lost: 100"))
      logger(null, ObjectChecksStarting(1))
      logger(null, ObjectChecked("a", Return(SimulateRecoverResult(0, 0, false, bytesNotRecovered64 = 0, chunksNotRecovered64 = 0))))
      assertTrue(logger.lastStatus.get, logger.lastStatus.get.contains("object a (1/1)"))
    }
  }
}
