package i2.dedup.util

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.sql.Timestamp

import com.twitter.util.{Await, ExecutorServiceFuturePool, Future, Try}

import scala.collection.concurrent.TrieMap
import scala.io.Source

/**
  * Simple repository which loads it content into memory and merge changes once in 5 minutes
  *
  * @param pathToFile full path to file, containing K/V map
  */
class SimpleFileRepository(private[util] val pathToFile: Path)
                          (pool: ExecutorServiceFuturePool) extends SimpleRepository with Logging {
  private val cache = TrieMap.empty[String, String]
  /**
   * Zero means a newly created file is written on the first call; init resets it after loading an
   * existing file.
   */
  @volatile private var lastWrite: Long = 0

  override def persist(key: String, value: String): Future[Unit] = pool {
    cache.put(key, value)
    checkAndMerge()
  }

  override def delete(key: String): Future[Unit] = pool {
    cache.remove(key)
    checkAndMerge()
  }

  override def get(key: String): Future[Option[String]] = pool {
    checkAndMerge()
    cache.get(key)
  }

  override def getTimestamp(key: String): Future[Option[Timestamp]] = get(key).map(_.flatMap { str =>
    val millis = Try(new Timestamp(str.toLong))
    millis.onFailure(logger.warn(s"Could not parse timestamp at key:`$key`, repo:`$pathToFile`", _))
    millis.toOption
  })

  override def close(): Unit = {
    // Forces a final write regardless of elapsed time and blocks until it finishes; a failed write
    // fails close.
    Await.result(pool(merge())).get()
  }

  private def init(): Unit = {
    if (Files.exists(pathToFile)) {
      logger.info(s"Found repository file at {}", pathToFile)
      val source = Source.fromFile(pathToFile.toFile)(scala.io.Codec.UTF8)
      val lines = source.getLines().toList.filter(_.contains("=")).map(_.trim)
      source.close()
      require(lines.forall(!_.startsWith("=")), "Repo properties should not start from `=`, use this as delimiter")
      // Lines without "=" were dropped; the key ends at the first "=", the value may hold more.
      lines.map(_.split("=", 2))
        .foreach {
          case Array(key, value) => cache.put(key, value)
          case Array(key) => cache.put(key, "")
          case arr => logger.warn("Skip line `{}` at SFR repo: {}", arr.mkString("="), pathToFile)
        }
      lastWrite = System.currentTimeMillis()
    } else {
      Option(pathToFile.getParent).foreach(Files.createDirectories(_))
      Files.createFile(pathToFile)
    }
  }

  // writes the cache to disk when at least 5 minutes passed since the last write
  private def checkAndMerge(): Unit = {
    if (System.currentTimeMillis() - lastWrite >= 300000) {
      merge()
    }
  }

  private def merge(): Try[Path] = {
    // Set before writing, so a failed write is only retried after another five minutes.
    lastWrite = System.currentTimeMillis()
    Try {
      logger.debug("Persisting SFR repo {} into disk", pathToFile)
      Files.write(pathToFile, cache.map(tup => s"${tup._1}=${tup._2}").mkString("\n").getBytes(StandardCharsets.UTF_8))
    }.onFailure(logger.error(s"Could not persist SFR repo $pathToFile into disk due to error", _))
  }

  // Must run after cache and lastWrite are initialised, since constructor statements execute in
  // order.
  init()

}
