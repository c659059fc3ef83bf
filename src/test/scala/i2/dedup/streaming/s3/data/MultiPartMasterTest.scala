/*
 * Checks that MultiPartMaster.createSettings splits a file into per-worker part ranges that start
 * at 1, leave no gaps and add up to the file size, even past the Int range.
 */
package i2.dedup.streaming.s3.data

import org.junit.Assert._
import org.junit.Test

class MultiPartMasterTest {
  @Test def partsAreNumberedFromOneWithoutGapsAndCoverTheFile(): Unit = {
    val MiB = 1024 * 1024
    val settings = MultiPartMaster.createSettings(23 * MiB, 2, 5 * MiB)
    // 23 MiB in 5 MiB parts needs 5 parts: the first worker takes parts 1-2 and the second parts
    // 3-5, so toPartId is exclusive.
    assertEquals(Seq(1 -> 3, 3 -> 6), settings.map(w => w.startPartId -> w.toPartId))
    assertEquals(23 * MiB, settings.map(_.totalBytes).sum)
    // 5 GiB and 3 MiB: past Int, each of the two workers too
    val large = 5L * 1024 * MiB + 3 * MiB
    assertEquals(large, MultiPartMaster.createSettings(large, 2, 5 * MiB).map(_.totalBytes).sum)
  }
}
