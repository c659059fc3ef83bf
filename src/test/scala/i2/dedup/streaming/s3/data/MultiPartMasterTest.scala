package i2.dedup.streaming.s3.data

import org.junit.Assert._
import org.junit.Test

class MultiPartMasterTest {
  @Test def partsAreNumberedFromOneWithoutGapsAndCoverTheFile(): Unit = {
    val MiB = 1024 * 1024
    val settings = MultiPartMaster.createSettings(23 * MiB, 2, 5 * MiB)
    assertEquals(Seq(1 -> 3, 3 -> 6), settings.map(w => w.startPartId -> w.toPartId))
    assertEquals(23 * MiB, settings.map(_.totalBytes).sum)
  }
}
