/*
 * Copies the repository's counters into a thrift RepositoryStat.
 */
package i2.dedup.streaming.server

import i2.dedup.streaming.repository.RepositoryStats
import i2.dedup.streaming.thrift.RepositoryStat

/** The repository's statistics as the thrift RepositoryStat. */
object StatsHelper {
  def apply(rs: RepositoryStats): RepositoryStat =
    // version is fixed at 1, and timestamp is taken at conversion time, not when the counts were
    // gathered.
    RepositoryStat(version = 1, objects = rs.objects, logfiles = rs.logfiles, bytes = rs.bytes, pages = rs.pages,
      timestamp = System.currentTimeMillis)
}
