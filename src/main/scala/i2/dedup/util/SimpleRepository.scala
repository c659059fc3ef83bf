package i2.dedup.util

import java.sql.Timestamp

import com.twitter.util.Future

/**
  * Simple repository, which able to persist String values in k/v manner.
  */
trait SimpleRepository {
  def persist(key: String, value: String): Future[Unit]

  /**
   * Stores any value by toString; getTimestamp expects the stored text to be epoch milliseconds.
   */
  def persist[A](key: String, value: A): Future[Unit] = persist(key, value.toString)

  def delete(key: String): Future[Unit]

  def get(key: String): Future[Option[String]]

  def getTimestamp(key: String): Future[Option[Timestamp]]

  def close(): Unit
}
