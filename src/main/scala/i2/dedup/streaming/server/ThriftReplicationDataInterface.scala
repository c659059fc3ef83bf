package i2.dedup.streaming.server

import java.nio.ByteBuffer
import java.nio.file.{Files, Path}
import java.nio.file.StandardCopyOption.{ATOMIC_MOVE, REPLACE_EXISTING}
import java.security.MessageDigest

import com.twitter.util.Future
import i2.dedup.repo2.PageId
import i2.dedup.streaming.{ServerOptions, ServerPaths}
import i2.dedup.streaming.replication.ReplicationDataInterface
import i2.dedup.streaming.util.HexEncoder
import i2.dedup.util.Logging

/**
 * Replication over slow links (replication.slowRepl): the chunk dirs and chunk blocks a
 * replication fetches are kept in a disk cache, one file per (hash, pageId, filter), so an
 * interrupted replication resumes without fetching them again. init turns the cache on, close
 * turns it off; the entries stay on disk.
 */
object ThriftReplicationDataInterface extends Logging {
  @volatile private[this] var cacheDir = Option.empty[Path]

  def init(opts: ServerOptions): Unit = {
    val dir = new ServerPaths(opts).replicationCache
    Files.createDirectories(dir)
    logger.info("Slow replication: caching fetched chunks in {}", dir)
    cacheDir = Some(dir)
  }

  def close(): Unit = cacheDir = None

  /** The client itself while the cache is off. */
  def apply(client: ReplicationDataInterface): ReplicationDataInterface =
    cacheDir.fold(client)(dir => new Cached(client, dir))

  private class Cached(client: ReplicationDataInterface, dir: Path) extends ReplicationDataInterface {
    def getChunksFromTree(hash: ByteBuffer, pageId: PageId, filter: ByteBuffer): Future[ByteBuffer] = {
      val md = MessageDigest.getInstance("SHA-1")
      md.update(filter.duplicate())
      cached(s"${hex(hash)}-$pageId-${HexEncoder(md.digest())}")(client.getChunksFromTree(hash, pageId, filter))
    }

    def getSingleChunkBinary(hash: ByteBuffer, pageId: PageId): Future[ByteBuffer] =
      cached(s"${hex(hash)}-$pageId")(client.getSingleChunkBinary(hash, pageId))

    private def hex(b: ByteBuffer): String = {
      val a = new Array[Byte](b.remaining)
      b.duplicate().get(a)
      HexEncoder(a)
    }

    private def cached(name: String)(fetch: => Future[ByteBuffer]): Future[ByteBuffer] = {
      val file = dir.resolve(name)
      if (Files.exists(file)) Future(ByteBuffer.wrap(Files.readAllBytes(file)))
      else fetch.onSuccess { buf =>
        val a = new Array[Byte](buf.remaining)
        buf.duplicate().get(a)
        val tmp = dir.resolve(name + ".tmp")
        Files.write(tmp, a)
        Files.move(tmp, file, REPLACE_EXISTING, ATOMIC_MOVE)
      }
    }
  }
}
