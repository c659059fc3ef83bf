/*
 * Checks TLSUtils against an RSA key and self-signed certificate that keytool generates for each
 * test instance in a temporary directory. The conversion test writes the key as PEM in both PKCS8
 * ("PRIVATE KEY") and PKCS1 ("RSA PRIVATE KEY") form and expects the same key back with the
 * certificate at the head of its chain. The trust test expects getTrustCerts to read ca/rootCA.pem
 * under the directory named by the config.tlsdir property. The directory is deleted after each
 * test.
 */
package i2.dedup

import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.X509TrustManager

import org.apache.commons.io.FileUtils
import org.junit.Assert._
import org.junit.{After, Test}

class TLSUtilsTest {
  private[this] val dir = Files.createTempDirectory("tls")

  @After def cleanup(): Unit = FileUtils.deleteDirectory(dir.toFile)

  // A self-signed RSA key pair made by the JDK's keytool, read back from its PKCS12 store.
  private[this] val (key, cert) = {
    val store = dir.resolve("gen.p12")
    val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString
    // keytool is taken from the running JDK's java.home rather than the PATH; inheritIO sends its
    // output to the test log, and the exit-code check stops the test before it reads a store that
    // was never written.
    val p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "k",
      "-dname", "CN=test", "-storetype", "PKCS12", "-keystore", store.toString, "-storepass", "secret", "-keypass", "secret")
      .inheritIO.start
    assertEquals(0, p.waitFor)
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(Files.newInputStream(store), "secret".toCharArray)
    (ks.getKey("k", "secret".toCharArray), ks.getCertificate("k").asInstanceOf[X509Certificate])
  }

  /**
   * The parent is created because the trust test writes into a ca subdirectory that does not exist
   * yet. The MIME encoder breaks the base64 into lines, like real PEM files, and the path comes
   * back as a String because that is what TLSUtils takes.
   */
  private[this] def pem(file: Path, kind: String, der: Array[Byte]): String = {
    Files.createDirectories(file.getParent)
    // openssl's export puts "Bag Attributes" lines before the block
    Files.write(file, s"Bag Attributes\n    friendlyName: k\n-----BEGIN $kind-----\n${Base64.getMimeEncoder.encodeToString(der)}\n-----END $kind-----\n".getBytes)
    file.toString
  }

  // The RSAPrivateKey inside a PrivateKeyInfo: after the outer header, version (3 bytes), the
  // algorithm (15 bytes) and the octet string's header.
  private[this] def pkcs1(pkcs8: Array[Byte]): Array[Byte] = {
    // A DER header is a tag byte and then a length: a length byte below 0x80, which is
    // non-negative as a signed byte, is the length itself (2-byte header). Otherwise its low 7
    // bits count the length bytes that follow, so 0x82 gives a 4-byte header.
    def skipHeader(a: Array[Byte]) = a.drop(if (a(1) >= 0) 2 else 2 + (a(1) & 0x7f))
    skipHeader(skipHeader(pkcs8).drop(3 + 15))
  }

  @Test def pkcs8AndPkcs1KeysBothLoadWithTheirCertificate(): Unit = {
    val certFile = pem(dir.resolve("c.pem"), "CERTIFICATE", cert.getEncoded)
    // Both encodings of one key go through the same k.pem, which each pass overwrites; the
    // assertion message names the kind that failed.
    for ((kind, der) <- Seq("PRIVATE KEY" -> key.getEncoded, "RSA PRIVATE KEY" -> pkcs1(key.getEncoded))) {
      val ks = new TLSUtils().convertPEMToPKCS12(pem(dir.resolve("k.pem"), kind, der), certFile, "pw")
      // The comparison is with the PKCS8 encoding in both passes, so a key supplied as PKCS1 must
      // come back out of the store in PKCS8 form.
      assertArrayEquals(kind, key.getEncoded, ks.getKey("key", "pw".toCharArray).getEncoded)
      assertEquals(cert, ks.getCertificateChain("key").head)
    }
  }

  @Test def trustCertsComeFromRootCaUnderTlsDir(): Unit = {
    // The property is set before TLSUtils is constructed because tlsDir is read from it; the
    // assertion shows a trailing slash is added, which is why the CA path below is built by plain
    // concatenation.
    System.setProperty("config.tlsdir", dir.toString)
    val tls = new TLSUtils()
    assertEquals(dir.toString + "/", tls.tlsDir)
    pem(Paths.get(tls.tlsDir + "ca/rootCA.pem"), "CERTIFICATE", cert.getEncoded)
    val tm = tls.getTrustCerts().collect { case t: X509TrustManager => t }.head
    assertEquals(Seq(cert), tm.getAcceptedIssuers.toSeq)
    // checkServerTrusted throws on a chain it rejects, so returning normally is the pass; the
    // self-signed certificate is its own issuer.
    tm.checkServerTrusted(Array(cert), "RSA")
  }
}
