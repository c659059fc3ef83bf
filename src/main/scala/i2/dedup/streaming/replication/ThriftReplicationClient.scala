/*
 * Wraps a Finagle Thrift client for a remote dedup service and turns replication fetches into
 * Futures. The Finagle service is built from the constructor's host, timeout, retry, fail-fast and
 * buffer settings, with client-certificate TLS added when useTls is set. Because the strict client
 * field reads the lazy service, that build happens as soon as an instance is constructed. The
 * chunk fetch methods charge fixed request and response sizes to the metrics collector and copy
 * each returned buffer, and each remote call logs its failure with live stats.
 */
package i2.dedup.streaming.replication

import java.net.{InetAddress, InetSocketAddress}
import java.nio.ByteBuffer
import java.security._

import com.twitter.finagle.thrift.ThriftClientRequest
import com.twitter.finagle.transport.Transport
import com.twitter.finagle.{Service, Thrift}
import com.twitter.util.{Duration, Future}
import i2.dedup.repo2.{Constants, PageId}
import i2.dedup.streaming.thrift.{DedupService, ObjectMetadata, ProvenanceRecord}
import i2.dedup.{DirectAllocator, TLSUtils}
import i2.dedup.util.Logging
import org.apache.thrift.protocol.TBinaryProtocol

import com.twitter.finagle.builder.ClientBuilder
import javax.net.ssl._

object ThriftReplicationClient {
  /**
   * Only the receive buffer is sized, via Transport.BufferSizes below; the send buffer is left at
   * its default.
   */
  val BufferSize = Constants.REPLICATION_BUFFER  //custom buffer size
  /**
   * Caps the number of open connections to the single configured host.
   */
  val ConnectionLimit = 4

  /**
   * Fixed byte counts: one is charged as sent for every chunk request, the other is added to each
   * response's payload length before it is recorded.
   */
  private val RequestMessageSize = 56
  private val ResponseMessageSize = 96
}

class ThriftReplicationClient(hostname: String, port: Int,
                              requestTimeout: Duration,
                              metrics: Metrics.Collector,
                              useTls: Boolean, verifyServerCert: Boolean,
                              requestRetries: Int,
                              requestFailFast: Boolean,
                              zipkinHost: String, zipkinPort: Int,
                              zipkinSampleRate: Float) extends ReplicationDataInterface with Logging {
  import ThriftReplicationClient._

  private[this] def getService: Service[ThriftClientRequest, Array[Byte]] = {
    val localhost = InetAddress.getLocalHost
    // A var because the TLS branch below replaces it with a new builder.
    var clientBuilder: ClientBuilder.Complete[ThriftClientRequest, Array[Byte]] =
      ClientBuilder()
      .hosts(new InetSocketAddress(hostname, port))
      .stack(Thrift.client)
      .hostConnectionLimit(ConnectionLimit)
      .failFast(requestFailFast)
      .configured(Transport.BufferSizes(None, Some(BufferSize)))
      .requestTimeout(requestTimeout)
      .retries(requestRetries)
      .name(localhost + "_Replication" + (if(useTls) "_TLS" else ""))
    // the builder is immutable, so the TLS settings live in the returned copy
    if(useTls) {
      // With verification, the context from CreateSSLContext is used and the hostname is passed to
      // check the server certificate; otherwise the channel is encrypted but the certificate is
      // not checked.
      if(verifyServerCert) {
        clientBuilder = clientBuilder.tls(CreateSSLContext(), Some(hostname))
      } else {
        clientBuilder = clientBuilder.tlsWithoutValidation()
      }
    }
    clientBuilder.build()
  }

  private[this] lazy val service = getService
  private[this] val client = new DedupService.FinagledClient(service, new TBinaryProtocol.Factory())

  /**
   * Metrics are removed before the service is closed.
   */
  def release(): Unit = {
    metrics.removeMetrics()
    service.close()
  }

  override def getSingleChunkBinary(hashRaw:ByteBuffer,pageId: PageId): Future[ByteBuffer] = {
    metrics.onTxBytes(RequestMessageSize)
    // Trace: a reply with 1000 bytes remaining is recorded as 1000 + 96 = 1096. The copy is made
    // in map, so onSuccess measures the cloned buffer.
    client.getSingleChunkBinary(hashRaw,pageId)
      .map(DirectAllocator.cloneByteBuffer)
      .onSuccess(binary => {
      metrics.onGetMetadataRequest(binary.remaining() + ResponseMessageSize)
    }).onFailure { e =>
      logger.error("ThriftReplicationClient: getSingleChunkBinary failed: " + e +
        " [" + metrics.toLiveStats + "]")
    }
  }

  override def getChunksFromTree(hashRaw: ByteBuffer, pageId: PageId, filter: ByteBuffer): Future[ByteBuffer] = {
    metrics.onTxBytes(RequestMessageSize)
    // The filter buffer goes to the server unchanged; accounting matches getSingleChunkBinary but
    // is recorded as a chunks request.
    client.getChunksFromTree(hashRaw, pageId, filter)
      .map(DirectAllocator.cloneByteBuffer)
      .onSuccess(binary => {
      metrics.onGetChunksRequest(binary.remaining() + ResponseMessageSize)
    }).onFailure { e =>
      logger.error("ThriftReplicationClient: getChunksFromTree failed: " + e +
        " [" + metrics.toLiveStats + "]")
    }
  }

  def getObjectMetadata(oid: String): Future[ObjectMetadata] = {
    client.getObjectMetadata(oid).onFailure { e =>
      logger.error("ThriftReplicationClient: getObjectMetadata failed: " + e +
        " [" + metrics.toLiveStats + "]")
    }
  }

  /**
   * Makes a server status call and builds the record from the first repository's uuid plus this
   * client's host and port. If the repository list is empty, head throws inside flatMap and the
   * returned Future fails.
   */
  def getProvenanceRecord(om: ObjectMetadata): Future[ProvenanceRecord] = {
    client.getServerStatus.flatMap{ status=>
      val uuid = status.repositories.head.uuid
      val prov = ProvenanceRecord(uuid = uuid,
        hostname = Some(hostname),
        port = Some(port),
        ctime = Some(om.ctime * 1000), //ObjectMetadata.ctime is in seconds
        serverSoftwareVersion = Some(status.serverSoftwareVersion),
        treeHash = Some(om.treeHash.duplicate()),
        treePageId = Some(om.treePageId)
      )
      Future.value(prov)
    }.onFailure { e =>
      logger.error("ThriftReplicationClient: getServerStatus failed: " + e +
        " [" + metrics.toLiveStats + "]")
    }
  }

  /**
   * Uses the key and pem files named after the hostname under the x.509 directory when both exist,
   * and otherwise falls back to the generic client pair with a warning. The chosen pair is turned
   * into a PKCS12 key store that feeds the key managers, and TLSUtils supplies the trust
   * certificates.
   */
  def CreateSSLContext():SSLContext = {
    try {
      val tlsUtils = new TLSUtils()
      val TlsVersion = "TLS"
      val keyStorePassword = ""
      // file names for hostname, if not present use default client cert
      val (clientKey, clientPem) = if(java.nio.file.Files.exists(java.nio.file.Paths.get(tlsUtils.tlsDir + "x.509/" + hostname + "-client.key"))
        && java.nio.file.Files.exists(java.nio.file.Paths.get(tlsUtils.tlsDir + "x.509/" + hostname + "-client.pem"))){
        (tlsUtils.tlsDir + "x.509/" + hostname + "-client.key", tlsUtils.tlsDir + "x.509/" + hostname + "-client.pem")
      }else{
        logger.warn("ThriftReplicationClient: {} and/or {} not found",
          tlsUtils.tlsDir + "x.509/" + hostname + "-client.key", tlsUtils.tlsDir + "x.509/" + hostname + "-client.pem")
        (tlsUtils.tlsDir + "x.509/client.key", tlsUtils.tlsDir + "x.509/client.pem")
      }
      val keyStore = tlsUtils.convertPEMToPKCS12(clientKey, clientPem, keyStorePassword)
      val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      keyManagerFactory.init(keyStore, keyStorePassword.toCharArray())
      val sslContext = SSLContext.getInstance(TlsVersion)
      sslContext.init(keyManagerFactory.getKeyManagers(), tlsUtils.getTrustCerts(), new SecureRandom())
      sslContext
    }catch {
      case nsae: NoSuchAlgorithmException => nsae.printStackTrace()
        null
      case kme: KeyManagementException => kme.printStackTrace()
        null
    }
  }
}
