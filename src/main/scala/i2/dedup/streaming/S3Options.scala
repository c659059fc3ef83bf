/*
 * Reads the s3 config section into a typed case class, taking built-in defaults for unset keys and
 * giving None for optional keys that are absent.
 */
package i2.dedup.streaming

import java.util.concurrent.TimeUnit.MILLISECONDS

import com.typesafe.config.{Config, ConfigFactory}

import scala.concurrent.duration._

/** The optional `s3 { }` section. Times are in ms, uploadPartSize in bytes. */
case class S3Options(accessKey: String,
                     secretKey: String,
                     bucket: String,
                     endpoint: Option[String],
                     prefix: Option[String],
                     signer: Option[String],
                     pathStyle: Boolean,
                     socketTimeout: Option[Int],
                     connectionTimeout: Option[Int],
                     readonly: Boolean,
                     uploadLevel: String,
                     uploadParallelism: Int,
                     uploadPartSize: Int,
                     snapshotScheduleInterval: Option[FiniteDuration])

object S3Options {
  /**
   * Only these five keys have defaults; accessKey, secretKey and bucket must be present or
   * getString throws ConfigException.Missing.
   */
  private val Defaults = ConfigFactory.parseString(
    "pathStyle = false, readonly = false, uploadLevel = high, uploadParallelism = 4, uploadPartSize = 16M")

  def apply(config: Config): S3Options = {
    // withFallback keeps the caller's values and uses a default only where the key is missing.
    val c = config.withFallback(Defaults)
    // Turns an absent path into None instead of the exception the getters throw.
    def opt[A](path: String)(get: String => A): Option[A] = if (c.hasPath(path)) Some(get(path)) else None
    // "30s" gives 30000; a bare number is taken as ms.
    def ms(path: String): Long = c.getDuration(path, MILLISECONDS)
    // The default uploadPartSize of 16M is 16777216 bytes.
    S3Options(
      accessKey = c.getString("accessKey"),
      secretKey = c.getString("secretKey"),
      bucket = c.getString("bucket"),
      endpoint = opt("endpoint")(c.getString),
      prefix = opt("prefix")(c.getString),
      signer = opt("signer")(c.getString),
      pathStyle = c.getBoolean("pathStyle"),
      socketTimeout = opt("socketTimeout")(ms(_).toInt),
      connectionTimeout = opt("connectionTimeout")(ms(_).toInt),
      readonly = c.getBoolean("readonly"),
      uploadLevel = c.getString("uploadLevel"),
      uploadParallelism = c.getInt("uploadParallelism"),
      uploadPartSize = c.getBytes("uploadPartSize").toInt,
      snapshotScheduleInterval = opt("snapshotScheduleInterval")(ms(_).millis))
  }
}
