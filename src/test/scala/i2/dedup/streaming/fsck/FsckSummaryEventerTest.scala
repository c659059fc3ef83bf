package i2.dedup.streaming.fsck

import i2.dedup.repo2.{BackingStoreSnapshot, Chunk}
import i2.dedup.streaming.fsck.FsckEvents.DataFileRepaired
import i2.dedup.streaming.repository.RepairReport
import i2.dedup.streaming.thrift.FsckRequest
import org.junit.Assert._
import org.junit.Test

class FsckSummaryEventerTest {
  @Test def aLogfileThatLostBytesDoesNotAdvanceLimitDataSince(): Unit = {
    val segment = new BackingStoreSnapshot {
      def maxOffset = 5000L
      def startOffset = 0L
      def enumerate(cb: (Long, Chunk.Type) => Unit) = ()
      def path = None
      def segments = Seq(this)
    }
    val s = FsckSummaryEventer(FsckSummaryEventer.zero(FsckRequest(0)), DataFileRepaired(segment, RepairReport(0, 100)))
    assertEquals(100L, s.dcSummary.get.lostBytes)
    assertEquals(None, s.restartInfo.get.limitDataSince)
  }
}
