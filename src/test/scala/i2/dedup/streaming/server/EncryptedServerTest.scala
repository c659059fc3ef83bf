package i2.dedup.streaming.server

import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.TimeUnit

import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.DdlInfo
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class EncryptedServerTest {
  import TestServer._

  def passwordFile(password: String): Path = Files.write(Files.createTempFile("passwd", ""), password.getBytes)

  @Test def startWithPasswordStoreReadBackAndRestartWithWrongOne(): Unit = {
    val opts = init("clientShutdownLingerTimeout = 0")
    val paths = new ServerPaths(opts)
    // Encryption reads the password once, when first used: this JVM serves with the right one
    System.setProperty("config.passwdfile", passwordFile("Secret-One").toString)
    val (server, c) = start(opts)
    val payload = data(50 * 4096, 7)
    store(c, "a", payload)
    assertArrayEquals(payload, read(c, "a", payload.length))
    val secret = new String(Files.readAllBytes(paths.secretFile))
    // the logfile being written reports the hash it gets when finished
    assertEquals(Seq(DdlInfo(secret, false, false)), await(c.getDdlInfo()).values.toSeq)
    await(c.flushRepo())
    assertEquals(Seq(DdlInfo(secret, true, true)), await(c.getDdlInfo()).values.toSeq)
    val logfile = Files.list(paths.backingStore).iterator.asScala.next
    assertFalse(new String(Files.readAllBytes(logfile), "ISO-8859-1").contains(new String(payload, 4096, 64, "ISO-8859-1")))
    server.shutdown()

    // the restart with a wrong password runs as the program in its own JVM; the password given as
    // config.password wins over the configured security.password
    val ini = Files.write(paths.baseDir.resolveSibling("ini"), s"SM_BIN_SESAM=${Paths.get("stubs/sm_client").toAbsolutePath}/".getBytes)
    val p = child(opts, paths.baseDir.resolveSibling("wrong-start.log"), s"-Dconfig.inifile=$ini",
      "-Dsecurity.password={s-1}Secret-One", "-Dconfig.password={s-1}Wrong-Pass")
    assertTrue(p.waitFor(60, TimeUnit.SECONDS) || { p.destroyForcibly(); false })
    assertEquals(ReturnCode.OtherError.id, p.exitValue)
    val status = new String(Files.readAllBytes(paths.statusFile))
    assertTrue(status, status.contains("state=Halted") && status.contains("message=Encryption: Wrong password specified"))
  }
}
