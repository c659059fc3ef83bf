/*
 * Checks two server tools. printPage is run on a page written by storing 30 chunks directly
 * through the repository, and its stdout and stderr are captured. The test also checks the memory
 * sizing helpers against fixed numbers.
 */
package i2.dedup.streaming.server

import java.io.{ByteArrayOutputStream, PrintStream}

import i2.dedup.db.{BufferSet, DefaultMainIndex}
import i2.dedup.repo2.Hexer
import i2.dedup.streaming.{DedupStats, ServerPaths}
import i2.dedup.streaming.indexing.MainIndexStrategy
import i2.dedup.streaming.repository.FsRepositoryTest
import org.junit.Assert._
import org.junit.Test

class ToolsTest {
  @Test def printPageEnumeratesAMetadataPage(): Unit = {
    val opts = TestServer.init()
    val repo = FsRepositoryTest.open(new ServerPaths(opts))
    // An in-memory main index for the direct store.
    val is = new MainIndexStrategy(new DefaultMainIndex(BufferSet(100000L * 10), 8, 500), 8)
    val (leadId, pageId) = FsRepositoryTest.store(repo, is, TestServer.data(30 * 4096, 1), new DedupStats)
    // The repository is closed before printPage opens the same paths.
    repo.close()
    val out = new ByteArrayOutputStream
    val err = new ByteArrayOutputStream
    // printPage reports a missing page on stderr, so stderr is redirected here, while
    // Console.withOut captures its normal output.
    System.setErr(new PrintStream(err, true))
    Console.withOut(out) {
      DedupServerInstance.printPage(opts, pageId)
      DedupServerInstance.printPage(opts, 999L)
    }
    val text = out.toString
    assertTrue(text.contains(s"Opened page. Reported values: pageId=$pageId: flags=1"))
    // Expects an entry labelled 0029 in the print-out of a page built from 30 chunks.
    assertTrue(text.contains(" CEntry[0029] "))
    assertTrue(text.contains("Computed leadId=" + Hexer(leadId, 5)))
    assertEquals("Page not found: 999", err.toString.trim)
  }

  @Test def memoryFollowsTheCommentsExample(): Unit = {
    // For 1000 and 8 the usage is 550; for 1000 the page limit is 100000.
    assertEquals(550L, DedupServerInstance.serverMemoryUsage(1000L, 8))
    assertEquals(100000L, DedupServerInstance.serverMaxPages(1000L))
  }
}
