/*
 * Checks that an FsckSummary encoded by a Scrooge binary serializer decodes back to an equal value
 * through the generated codec.
 */
package i2.dedup.streaming.thrift

import com.twitter.scrooge.BinaryThriftStructSerializer
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TMemoryInputTransport
import org.junit.Assert.assertEquals
import org.junit.Test

class FsckSummarySerializerTest {
  /**
   * toBytes encodes with the Thrift binary protocol, using FsckSummary as the codec.
   */
  object Serializer extends BinaryThriftStructSerializer[FsckSummary] {
    val codec = FsckSummary
  }

  @Test def fsckSummaryWrittenWithTheSerializerReadsBackEqual(): Unit = {
    // Fills optional, enum, list and nested fields, so each kind of field takes part in the round
    // trip.
    val result = SimulateRecoverResult(10, 2, false, Some(SimulateRecoverResultStatus.DataProblem),
      Some(FsckObjectCheckResultEnum.FullCheck), Some(FsckObjectMetaDataCheckResultEnum.Ok), Some(3), Some(1), 3, 1,
      failedRegions = Seq(ObjectRegion(7, Some(3), 3)), corruptedPageIds = Seq(42L))
    // Every optional field of the summary is set, including a map of results and nested restart
    // info.
    val summary = FsckSummary(
      version = 1,
      startTimestamp = 1000L,
      endTimestamp = Some(2000L),
      request = FsckRequest(0, fsckObjectsList = Some(Seq("obj1"))),
      runStatus = Some(FsckRunStatus.Stopped),
      dcSummary = Some(DataCheckSummary(100, 0)),
      rcSummary = Some(result),
      rcResults = Some(Map("obj1" -> result)),
      restartInfo = Some(FsckIncrementalInfo(limitDataSince = Some(RepositorySnapshot(1, 500, 1000)),
        objectCommands = Some(Seq(FsckObjectCheckCommand("obj1", FsckObjectCheckCommandEnum.FullCheck))))),
      lastStatus = Some("done"))

    val bytes = Serializer.toBytes(summary)

    // Decodes through a plain TBinaryProtocol over an in-memory transport rather than the
    // serializer, so any mismatch between the encode and decode paths breaks equality.
    assertEquals(summary, FsckSummary.decode(new TBinaryProtocol(new TMemoryInputTransport(bytes))))
  }
}
