/*
 * Creates the upload engine's timers, counters, histograms and meter through the default
 * registry's helpers when the object is first used; as fields of one object they are shared by
 * every caller.
 */
package i2.dedup.streaming.engine

import i2.dedup.metric.DefaultMetricRegistry._

object EngineMetric {
  val readHashLatency = timer("engine.readHashLatency")
  val pageWriteLatency = timer("engine.pageWriteLatency")
  val mdWriteLatency = timer("engine.mdWriteLatency")

  val snapshots = counter("engine.snapshots")
  val errorMsgs = counter("engine.errorMsgs")
  val writeBufferHits = counter("engine.writeBufferHits")

  val rawChunkSize = histogram("engine.rawChunkSize")
  val compressedChunkSize = histogram("engine.compressedChunkSize")
  val rawPageLength = histogram("engine.rawPageLength")
  val rawPageTotalBytes = histogram("engine.rawPageTotalBytes")

  val rawPageWrites = meter("engine.rawPageWrites")
}
