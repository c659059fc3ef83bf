/*
 * Loads ServerOptions from a temporary config file named by config.file, with reload forcing a
 * fresh parse. It checks that values in the file override the defaults, that keys the file omits
 * keep their defaults, that durations and sizes turn into numbers, and that getConfigMap masks the
 * password and secret keys and leaves out akka settings.
 */
package i2.dedup.streaming

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class ServerOptionsTest {
  @Test def configFileOverridesDefaultsAndConfigMapMasksSecrets(): Unit = {
    val f = Files.createTempFile("server", ".conf")
    // The include pulls in the application defaults from the classpath, so keys this file omits
    // still resolve.
    Files.write(f, Seq(
      "include classpath(\"application\")",
      "repo.path = /tmp/r1",
      "mainIndex { maxPages = 5000, syncPeriod = 2 minutes }",
      "security.password = \"geheim\"",
      "flusherCheckInterval = 3s",
      "s3 { accessKey = ak, secretKey = sk, bucket = b, endpoint = \"http://127.0.0.1:9000\", uploadPartSize = 8M }"
    ).mkString("\n").getBytes("UTF-8"))
    System.setProperty("config.file", f.toString)
    val opts = ServerOptions.load(reload = true)

    assertEquals("/tmp/r1", opts.repoConfig.path)
    assertEquals(5000L, opts.index.maxPages)
    // syncPeriod of 2 minutes becomes 120000 milliseconds; sampleRate and flusherIdleThreshold are
    // absent from the file, so these are defaults.
    assertEquals(120000L, opts.index.writeDownPeriod)
    assertEquals(8, opts.index.sampleRate)
    assertEquals("geheim", opts.security.password)
    assertEquals(3.seconds, opts.flusherCheckInterval)
    assertEquals(30000L, opts.flusherIdleThreshold)
    // uploadPartSize 8M becomes 8 << 20 = 8388608 bytes, and the endpoint string becomes Some.
    assertEquals(Some(S3Options("ak", "sk", "b", Some("http://127.0.0.1:9000"), None, None, false, None, None,
      false, "high", 4, 8 << 20, None)), opts.s3)

    val m = opts.getConfigMap
    assertEquals("5000", m("mainIndex.maxPages"))
    assertEquals("*****", m("security.password"))
    assertEquals("*****", m("s3.secretKey"))
    assertFalse(m.keys.exists(_.startsWith("akka")))
    assertFalse(m.values.exists(_.contains("geheim")))
  }
}
