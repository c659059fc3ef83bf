/*
 * Checks the Thrift service over TLS with client-certificate checking enabled. keyPair makes
 * self-signed localhost key pairs with keytool and writes them as PEM files into a temporary TLS
 * directory. The test points config.tlsdir at that directory, puts both certificates in
 * ca/rootCA.pem and starts a server on a free TLS port. A client holding a certificate then gets
 * the status, and one without a certificate must fail in the handshake.
 */
package i2.dedup.streaming.server

import java.net.InetSocketAddress
import java.nio.file.{Files, Paths}
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLHandshakeException}

import com.twitter.finagle.Thrift
import com.twitter.finagle.builder.ClientBuilder
import i2.dedup.TLSUtils
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.DedupService
import org.apache.thrift.protocol.TBinaryProtocol
import org.junit.Assert._
import org.junit.Test

class ServerStatusTlsTest {
  import TestServer._

  /**
   * keyPair writes into this directory, and the test sets config.tlsdir to it before init.
   */
  private[this] val tlsDir = Files.createTempDirectory("tls")

  /** A self-signed key pair for localhost made by the JDK's keytool, written as <name>.key|pem; returns the PEM certificate. */
  private[this] def keyPair(name: String): Array[Byte] = {
    // Both calls write to one gen.p12 with one password, so the second call adds its alias next to
    // the first.
    val store = tlsDir.resolve("gen.p12")
    val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString
    assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", name, "-dname", "CN=localhost",
      "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", store.toString, "-storepass", "secret")
      .inheritIO.start.waitFor)
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(Files.newInputStream(store), "secret".toCharArray)
    // The MIME encoder wraps Base64 lines at 76 characters, as PEM readers expect.
    def pem(kind: String, der: Array[Byte]) =
      s"-----BEGIN $kind-----\n${Base64.getMimeEncoder.encodeToString(der)}\n-----END $kind-----\n".getBytes
    // Names such as "ssl/server" contain a directory, which must exist before the files are
    // written.
    Files.createDirectories(tlsDir.resolve(name).getParent)
    Files.write(tlsDir.resolve(name + ".key"), pem("PRIVATE KEY", ks.getKey(name, "secret".toCharArray).getEncoded))
    val cert = pem("CERTIFICATE", ks.getCertificate(name).getEncoded)
    Files.write(tlsDir.resolve(name + ".pem"), cert)
    cert
  }

  /** A Thrift client over TLS that checks the server's certificate, built as ThriftReplicationClient builds one. */
  private[this] def tlsClient(port: Int, withCert: Boolean): DedupService.FinagledClient = {
    val t = new TLSUtils
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    // Loads the client key pair from x.509/client.key and client.pem under t.tlsDir, with an empty
    // password.
    kmf.init(t.convertPEMToPKCS12(t.tlsDir + "x.509/client.key", t.tlsDir + "x.509/client.pem", ""), Array.empty[Char])
    val ctx = SSLContext.getInstance("TLSv1.2") // TLS 1.3 refuses a client certificate only after the handshake
    // With null key managers the client offers no certificate; trust comes from t.getTrustCerts
    // either way.
    ctx.init(if (withCert) kmf.getKeyManagers else null, t.getTrustCerts, null)
    // One connection, and "localhost" as the TLS host name, which matches the CN and SAN keytool
    // was given.
    val service = ClientBuilder().hosts(new InetSocketAddress("127.0.0.1", port)).stack(Thrift.client)
      .hostConnectionLimit(1).tls(ctx, Some("localhost")).build()
    new DedupService.FinagledClient(service, new TBinaryProtocol.Factory())
  }

  @Test def getServerStatusOverTlsAndRefuseAClientWithoutCertificate(): Unit = {
    // The two self-signed certificates concatenated, so each side trusts the other's certificate.
    Files.write(Files.createDirectories(tlsDir.resolve("ca")).resolve("rootCA.pem"),
      keyPair("ssl/server") ++ keyPair("x.509/client"))
    System.setProperty("config.tlsdir", tlsDir.toString)
    // Asks the server to demand client certificates on a free TLS port.
    val opts = init(s"security.port_tls = ${freePort()}\nsecurity.verifyClientCert = true")
    start(opts)
    val status = await(tlsClient(opts.security.port_tls, withCert = true).getServerStatus())
    assertEquals(new String(Files.readAllBytes(new ServerPaths(opts).uuidFile)), status.repositories.head.uuid)
    // The call without a certificate must throw; its cause chain is walked to the end to find an
    // SSLHandshakeException anywhere inside the wrapping.
    try { await(tlsClient(opts.security.port_tls, withCert = false).getServerStatus()); fail() } catch {
      case e: Exception =>
        assertTrue(e.toString, Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[SSLHandshakeException]))
    }
  }
}
