/*
 * Turns one Typesafe Config into grouped case classes of server settings, each read once at
 * construction, so a missing or mistyped key throws while the instance is built. The nested s3
 * section is parsed by S3Options only when present. getConfigMap exposes the same settings as
 * strings for display, and the companion's load builds an instance from the default config files,
 * optionally after clearing their cache.
 */
package i2.dedup.streaming

import java.util.concurrent.TimeUnit.MILLISECONDS

import com.typesafe.config.{Config, ConfigFactory, ConfigUtil}
import i2.dedup.streaming.thrift.PageHashParams

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
 * The server's settings, read from one Typesafe Config. Defaults are in application.conf; times are
 * durations ("10s", a plain number is ms) read as ms, sizes are byte sizes ("64M").
 */
class ServerOptions(val config: Config) {
  import ServerOptions._

  /**
   * Both helpers read the key from config on each call and throw if it is missing.
   */
  private[this] def ms(path: String): Long = config.getDuration(path, MILLISECONDS)
  /**
   * "64M" gives 67108864.
   */
  private[this] def bytes(path: String): Long = config.getBytes(path)

  val repoConfig = RepoConfig(config.getString("repo.path"))
  val port: Int = config.getInt("port")

  /**
   * Config keys and field names differ here: mainIndex.syncPeriod feeds writeDownPeriod.
   */
  val index = IndexOptions(
    maxPages = config.getLong("mainIndex.maxPages"),
    sampleRate = config.getInt("mainIndex.sampleRate"),
    maxLookupRetries = config.getInt("mainIndex.maxLookupRetries"),
    maxCuckooRetries = config.getInt("mainIndex.maxCuckooRetries"),
    rebuildConcurrency = config.getInt("mainIndex.rebuildConcurrency"),
    writeDownPeriod = ms("mainIndex.syncPeriod"),
    writeDownSplitSize = bytes("mainIndex.writeDownSplitSize"),
    writeDownThroughput = bytes("mainIndex.writeDownThroughput"))

  /**
   * Positional: read threads, write threads, then the free-space floor in bytes.
   */
  val io = IoOptions(config.getInt("io.readThreads"), config.getInt("io.writeThreads"), bytes("io.minFree"))

  val gc = GcOptions(
    allowOnlyGcCrypt = config.getBoolean("gc.allowOnlyGcCrypt"),
    atfDedupeEnabled = config.getBoolean("gc.atfDedupeEnabled"),
    markConcurrency = config.getInt("gc.markConcurrency"),
    minDiskSpace = bytes("gc.minDiskSpace"),
    bloomFilterShards = config.getInt("gc.bloomFilterShards"),
    bloomFilterCapacity = config.getLong("gc.bloomFilterCapacity"),
    rewriteThreshold = config.getDouble("gc.rewriteThreshold"))

  /**
   * The password is held as given; only the map from getConfigMap masks it.
   */
  val security = SecurityOptions(
    passwordFilePath = config.getString("security.passwordFilePath"),
    password = config.getString("security.password"),
    port_tls = config.getInt("security.port_tls"),
    verifyClientCert = config.getBoolean("security.verifyClientCert"),
    verifyServerCert = config.getBoolean("security.verifyServerCert"))

  val repair = RepairOptions(config.getBoolean("repair.forceDbRepair"), config.getLong("repair.reportMissingChunkNum"))

  /**
   * maxGroupSize is read as a byte size and narrowed to Int; zipkinSampleRate is read as Double
   * and narrowed to Float.
   */
  val replication = ReplicationOptions(
    replicationConcurrency = config.getInt("replication.replicationConcurrency"),
    slowRepl = config.getBoolean("replication.slowRepl"),
    requestTimeout = ms("replication.requestTimeout"),
    requestRetries = config.getInt("replication.requestRetries"),
    requestFailFast = config.getBoolean("replication.requestFailFast"),
    useTls = config.getBoolean("replication.useTls"),
    zipkinHost = config.getString("replication.zipkinHost"),
    zipkinPort = config.getInt("replication.zipkinPort"),
    zipkinSampleRate = config.getDouble("replication.zipkinSampleRate").toFloat,
    maxGroupSize = bytes("replication.maxGroupSize").toInt)

  val metrics = MetricsOptions(ms("metrics.metricsReportingPeriod"))
  val fsck = FsckOptions(ms("fsck.fsckDumpInterval"))

  /**
   * An absent s3 section gives None; when present, S3Options applies its own defaults and requires
   * credentials and a bucket.
   */
  val s3: Option[S3Options] = if (config.hasPath("s3")) Some(S3Options(config.getConfig("s3"))) else None

  val clientShutdownLingerTimeout: Long = ms("clientShutdownLingerTimeout")
  val shutdownTimeout: Long = ms("shutdownTimeout")
  /**
   * Kept as a FiniteDuration, unlike the Long ms fields around it.
   */
  val flusherCheckInterval: FiniteDuration = ms("flusherCheckInterval").millis
  val flusherIdleThreshold: Long = ms("flusherIdleThreshold")

  /** Written into the index file header; an index file written with other params is not loaded. */
  val pageHashParams: PageHashParams = PageHashParams(index.maxPages, index.sampleRate)

  /** The server's own settings, flattened to "a.b" -> value, with the password and S3 secret key masked. */
  def getConfigMap: Map[String, String] = config.entrySet.asScala.collect {
    // Keeps only keys whose first path segment is in Sections, so other entries ConfigFactory.load
    // merges in, such as JVM system properties, are left out.
    case e if Sections(ConfigUtil.splitPath(e.getKey).get(0)) =>
      // unwrapped turns list values into Java collections, whose toString is used as is.
      val v = e.getValue.unwrapped.toString
      // An empty secret stays empty, so the map shows it is unset; any other value becomes five
      // asterisks.
      e.getKey -> (if (Secrets(e.getKey) && v.nonEmpty) "*****" else v)
  }.toMap
}

object ServerOptions {
  case class RepoConfig(path: String)
  case class IndexOptions(maxPages: Long, sampleRate: Int, maxLookupRetries: Int, maxCuckooRetries: Int,
                          rebuildConcurrency: Int, writeDownPeriod: Long, writeDownSplitSize: Long,
                          writeDownThroughput: Long)
  case class IoOptions(readThreads: Int, writeThreads: Int, minFree: Long)
  case class GcOptions(allowOnlyGcCrypt: Boolean, atfDedupeEnabled: Boolean, markConcurrency: Int,
                       minDiskSpace: Long, bloomFilterShards: Int, bloomFilterCapacity: Long,
                       rewriteThreshold: Double)
  case class SecurityOptions(passwordFilePath: String, password: String, port_tls: Int,
                             verifyClientCert: Boolean, verifyServerCert: Boolean)
  case class RepairOptions(forceDbRepair: Boolean, reportMissingChunkNum: Long)
  case class ReplicationOptions(replicationConcurrency: Int, slowRepl: Boolean, requestTimeout: Long,
                                requestRetries: Int, requestFailFast: Boolean, useTls: Boolean,
                                zipkinHost: String, zipkinPort: Int, zipkinSampleRate: Float, maxGroupSize: Int)
  case class MetricsOptions(metricsReportingPeriod: Long)
  case class FsckOptions(fsckDumpInterval: Long)

  /**
   * Top-level names of the server's own settings; a new top-level setting shows in getConfigMap
   * only once listed here.
   */
  private val Sections = Set("repo", "port", "mainIndex", "io", "gc", "security", "repair", "replication",
    "metrics", "fsck", "s3", "clientShutdownLingerTimeout", "shutdownTimeout", "flusherCheckInterval",
    "flusherIdleThreshold")
  /**
   * Full dotted keys whose non-empty values are masked.
   */
  private val Secrets = Set("security.password", "s3.secretKey")

  def apply(config: Config): ServerOptions = new ServerOptions(config)

  /** application.conf plus -Dconfig.file=...; reload re-reads the files. */
  def load(reload: Boolean = false): ServerOptions = {
    // invalidateCaches drops the cached system properties and loaded config, so the next load
    // reads the files again.
    if (reload) ConfigFactory.invalidateCaches()
    // Throws ConfigException when any key read during construction is missing.
    ServerOptions(ConfigFactory.load())
  }
}
