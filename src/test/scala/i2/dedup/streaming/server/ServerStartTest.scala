/*
 * Checks the server's lifecycle: a fresh repository starts and answers over loopback with the UUID
 * written at init, a second start on a locked repository is refused, init over an existing
 * repository leaves its UUID file unchanged, and starting without a repository halts.
 */
package i2.dedup.streaming.server

import java.nio.file.Files

import i2.dedup.streaming.ServerPaths
import org.junit.Assert._
import org.junit.Test

class ServerStartTest {
  import TestServer._

  @Test def initStartAndAnswerOverLoopback(): Unit = {
    val opts = init()
    val (_, client) = start(opts)
    val status = await(client.getServerStatus())
    val uuid = new String(Files.readAllBytes(new ServerPaths(opts).uuidFile))
    assertEquals(uuid, status.repositories.head.uuid)
    assertTrue(new String(Files.readAllBytes(new ServerPaths(opts).statusFile)).contains("state=Running"))
    // The first server still holds the repository, so a second start returns Left(RepoLocked)
    // instead of a server.
    assertEquals(Left(ReturnCode.RepoLocked), DedupServerInstance.start(opts))
  }

  @Test def initOverARepositoryIsRefusedAndKeepsIt(): Unit = {
    val opts = init()
    val uuid = new ServerPaths(opts).uuidFile
    val before = new String(Files.readAllBytes(uuid))
    assertThrows(classOf[IllegalStateException], () => DedupServerInstance.init(opts, "other", "ffff"))
    assertEquals(before, new String(Files.readAllBytes(uuid)))
  }

  @Test def startWithoutRepositoryHalts(): Unit = {
    val opts = options(Files.createTempDirectory("empty"))
    // Even a failed start writes the status file, here with state=Halted.
    assertEquals(Left(ReturnCode.OtherError), DedupServerInstance.start(opts))
    assertTrue(new String(Files.readAllBytes(new ServerPaths(opts).statusFile)).contains("state=Halted"))
  }
}
