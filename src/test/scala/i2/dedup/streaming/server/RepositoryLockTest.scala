/*
 * Checks a repository lock file: a second lock fails with RepoLockedException while the first is
 * held, and succeeds after unlock.
 */
package i2.dedup.streaming.server

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class RepositoryLockTest {
  @Test def secondLockOnTheSameRepositoryIsRefusedUntilUnlocked(): Unit = {
    val file = Files.createTempDirectory("repolock").resolve("lock")
    val first = RepositoryLock(file)
    assertTrue(first.isRight)
    assertEquals(Left(RepoLockedException), RepositoryLock(file))

    first.right.get.unlock()
    val again = RepositoryLock(file)
    assertTrue(again.isRight)
    // Unlocked again, so no lock stays held.
    again.right.get.unlock()
  }
}
