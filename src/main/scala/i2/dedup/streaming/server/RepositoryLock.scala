package i2.dedup.streaming.server

import java.nio.channels.{FileChannel, FileLock, OverlappingFileLockException}
import java.nio.file.Path
import java.nio.file.StandardOpenOption.{CREATE, WRITE}

import scala.util.control.NonFatal

/** One server per repository: an OS lock on the repository's lock file. */
object RepositoryLock {
  final class Lock private[RepositoryLock] (channel: FileChannel, lock: FileLock) {
    def unlock(): Unit = try lock.release() finally channel.close()
  }

  /** Left(RepoLockedException) when another process (or this one) holds the lock. */
  def apply(path: Path): Either[Throwable, Lock] = {
    val channel = FileChannel.open(path, CREATE, WRITE)
    try {
      Option(channel.tryLock()) match {
        case Some(l) => Right(new Lock(channel, l))
        case None => channel.close(); Left(RepoLockedException)
      }
    } catch {
      case _: OverlappingFileLockException => channel.close(); Left(RepoLockedException)
      case NonFatal(e) => channel.close(); Left(e)
    }
  }
}

object RepoLockedException extends RuntimeException("The repository is locked by another process")
