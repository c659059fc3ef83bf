/*
 * Looks up one timer, one meter and one counter by name in DefaultMetricRegistry.
 */
package i2.dedup.streaming.server

import i2.dedup.metric.DefaultMetricRegistry._

object ServerMetric {
  val indexWriteDownLatency = timer("server.indexWriteDownLatency")
  val clientSessions = meter("server.clientSessions")
  val currentClients = counter("server.currentClients")
}
