package i2.dedup

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.security.cert.{Certificate, CertificateFactory}
import java.security.spec.PKCS8EncodedKeySpec
import java.security.{KeyFactory, KeyStore, PrivateKey}
import java.util.Base64
import javax.net.ssl.{TrustManager, TrustManagerFactory}

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * TLS material read from PEM files under tlsDir (`-Dconfig.tlsdir`, default `tls/`):
 * `ca/rootCA.pem`, `ssl/server.key|pem` and `x.509/[host-]client.key|pem`.
 */
class TLSUtils {
  val tlsDir: String = {
    val dir = System.getProperty("config.tlsdir", "tls")
    if (dir.endsWith("/")) dir else dir + "/"
  }

  /** A PKCS12 key store holding the private key of keyFile with the certificate chain of certFile. */
  def convertPEMToPKCS12(keyFile: String, certFile: String, password: String): KeyStore = {
    val ks = KeyStore.getInstance("PKCS12")
    ks.load(null, null)
    ks.setKeyEntry("key", readKey(keyFile), password.toCharArray, readCerts(certFile).toArray)
    ks
  }

  /** Trust managers that accept the certificates of `ca/rootCA.pem`. */
  def getTrustCerts(): Array[TrustManager] = {
    val ks = KeyStore.getInstance(KeyStore.getDefaultType)
    ks.load(null, null)
    readCerts(tlsDir + "ca/rootCA.pem").zipWithIndex.foreach { case (c, i) => ks.setCertificateEntry("ca" + i, c) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(ks)
    tmf.getTrustManagers
  }

  private[this] def readCerts(file: String): Seq[Certificate] =
    CertificateFactory.getInstance("X.509")
      .generateCertificates(new ByteArrayInputStream(Files.readAllBytes(Paths.get(file)))).asScala.toSeq

  /** An unencrypted PKCS#8 key ("PRIVATE KEY", RSA or EC) or PKCS#1 RSA key ("RSA PRIVATE KEY"). */
  private[this] def readKey(file: String): PrivateKey = {
    val pem = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.US_ASCII)
    val rsa = pem.contains("BEGIN RSA PRIVATE KEY")
    // only the block: openssl puts "Bag Attributes" lines before it
    val body = pem.replaceAll("(?s)^.*?-----BEGIN [A-Z ]+-----|-----END [A-Z ]+-----.*$", "").replaceAll("\\s", "")
    val der = Base64.getDecoder.decode(body)
    val spec = new PKCS8EncodedKeySpec(if (rsa) pkcs1ToPkcs8(der) else der)
    Try(KeyFactory.getInstance("RSA").generatePrivate(spec))
      .getOrElse(KeyFactory.getInstance("EC").generatePrivate(spec))
  }

  // PrivateKeyInfo { version 0, AlgorithmIdentifier rsaEncryption, OCTET STRING pkcs1 }
  private[this] def pkcs1ToPkcs8(pkcs1: Array[Byte]): Array[Byte] = {
    val rsaAlg = Array[Byte](0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86.toByte, 0x48,
      0x86.toByte, 0xf7.toByte, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00)
    der(0x30, rsaAlg ++ der(0x04, pkcs1))
  }

  private[this] def der(tag: Int, body: Array[Byte]): Array[Byte] = {
    val n = body.length
    val len =
      if (n < 0x80) Array(n.toByte)
      else {
        val bytes = BigInt(n).toByteArray.dropWhile(_ == 0)
        (0x80 | bytes.length).toByte +: bytes
      }
    (tag.toByte +: len) ++ body
  }
}
