/*
 * Checks that MissingDataManager, reloaded by init from its log, keeps reported missing pages and
 * chunks. It also checks removals by page, by chunk, by object name and by FSCK object list. A
 * page reported whole shows only as MissingPage even with chunk reports for it, and repeated chunk
 * reports collapse into one. The report for page -1 does not survive a reload.
 */
package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.nio.file.Files

import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class MissingDataManagerTest {
  private val log = Files.createTempDirectory("missing").resolve("recovery.log")
  private def hash(b: Int) = Array.fill[Byte](20)(b.toByte)

  /**
   * Takes a snapshot of the reported data, then turns chunk arrays into byte sequences, since
   * arrays compare by reference and Seq compares by content.
   */
  private def reported: Map[Long, Any] = {
    MissingDataManager.snapshotReportedMissingData()
    MissingDataManager.getCorruptedPages.mapValues {
      case CorruptedPage(_, chunks) => chunks.map(_.toSeq).toSet
      case other => other
    }
  }

  @Test def reportsSurviveReInitFromTheLog(): Unit = {
    MissingDataManager.init(log)
    MissingDataManager.reportMissingPage(5, "a")
    MissingDataManager.reportMissingChunk(5, hash(1), "a")
    MissingDataManager.reportMissingChunk(7, hash(1), "b")
    // The same hash, given as a ByteBuffer and again by another object, counts once.
    MissingDataManager.reportMissingChunk(7, ByteBuffer.wrap(hash(2)), "b")
    MissingDataManager.reportMissingChunk(7, hash(2), "c")
    MissingDataManager.reportMissingPage(-1, "d")

    MissingDataManager.init(log)

    assertTrue(MissingDataManager.isAnyDataMissing)
    assertEquals(Map(5L -> MissingPage(5), 7L -> Set(hash(1).toSeq, hash(2).toSeq)), reported)
  }

  @Test def removalsTakeEffectAndPersist(): Unit = {
    MissingDataManager.init(log)
    MissingDataManager.reportMissingPage(5, "a")
    MissingDataManager.reportMissingChunk(7, hash(1), "b")
    MissingDataManager.reportMissingChunk(7, hash(2), "b")
    MissingDataManager.reportMissingChunk(8, hash(3), "c")
    MissingDataManager.reportMissingChunk(9, hash(4), "d")

    MissingDataManager.removeMissingPage(5)
    MissingDataManager.removeMissingChunk(7, hash(1))
    // Drops page 8, which only object c reported.
    MissingDataManager.removeMissingByObjectName("c")
    MissingDataManager.init(log)
    assertEquals(Map(7L -> Set(hash(2).toSeq), 9L -> Set(hash(4).toSeq)), reported)

    // Keeps entries of objects named in the list and drops the rest, here page 7 of object b.
    MissingDataManager.removeMissingByObjectNotInFsck(List("d"))
    MissingDataManager.init(log)
    assertEquals(Map(9L -> Set(hash(4).toSeq)), reported)

    MissingDataManager.removeMissingChunk(9, hash(4))
    assertFalse(MissingDataManager.isAnyDataMissing)
    MissingDataManager.init(log)
    assertFalse(MissingDataManager.isAnyDataMissing)
  }
}
