/*
 * Provides a checked S3 client and thin helpers for listing, reading, writing and downloading
 * objects. provideS3 probes the configured credentials with short-timeout clients built by
 * createS3Client and tested by testCreds. testCreds turns failures into CouldNotConnectToS3, whose
 * flags tell the retry loop whether to switch to a legacy signer or to path-style access. Once a
 * probe passes, the chosen settings are copied into the options and a client with normal timeouts
 * is returned in an S3Container.
 */
package i2.dedup.streaming.s3

import java.net.{ConnectException, UnknownHostException}
import java.nio.charset.Charset
import java.util.UUID

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.services.s3.model._
import com.amazonaws.services.s3.{AmazonS3, AmazonS3Client, S3ClientOptions}
import com.amazonaws.{AmazonClientException, ClientConfiguration}
import i2.dedup.streaming.S3Options
import i2.dedup.streaming.util.Commons._
import i2.dedup.util.Logging

import java.nio.file.{Files, Path}
import scala.collection.convert.ImplicitConversionsToScala._
import scala.io.Codec
import scala.util.{Failure, Success, Try}

object S3Api extends Logging {

  /**
   * The two flags are hints read by provideS3's retry loop; a false pair means the failure is
   * final.
   */
  class CouldNotConnectToS3(message: String, cause: Throwable, val maybeWrongSigner: Boolean = false, val maybePathStyleRequired: Boolean = false)
    extends RuntimeException(message, cause)

  def provideS3(s3Opts: S3Options, label: String): S3Container = {
    val s3prefix = s3Opts.prefix.getOrElse(label)

    // A def, so each probe gets a fresh configuration, because createS3Client mutates the one it
    // is given.
    def testConf = new ClientConfiguration()
      // to fail faster on connection problem detection
      .withSocketTimeout(2000)
      .withConnectionTimeout(2000)

    var signer = s3Opts.signer
    var pathStyle = s3Opts.pathStyle
    createS3Client(s3Opts, signer, pathStyle, testConf)
    var finished = false
    // retry with a legacy signer or path-style access when the failure hints at it
    while (!finished) {
      try {
        finished = testCreds(createS3Client(s3Opts, signer, pathStyle, testConf), s3Opts, s3prefix)
      } catch {
        case e: CouldNotConnectToS3 if e.maybeWrongSigner && signer.isEmpty =>
          logger.warn("Could not connect using default signer, will try with legacy S3SignerType")
          signer = Some("S3SignerType")
        case e: CouldNotConnectToS3 if e.maybePathStyleRequired && !pathStyle =>
          // The cause is the wrapped AmazonClientException; its own cause, when present, is the
          // UnknownHostException naming the host.
          var c = e.getCause
          if (c.getCause != null) c = c.getCause
          logger.warn("Could not connect to host {}", c.getMessage)
          logger.info("Try to re-connect with 'pathStyle=true' option")
          pathStyle = true
      }
    }

    val opts = s3Opts.copy(
      signer = signer,
      pathStyle = pathStyle
    )

    // Built without testConf, so only timeouts set in the options apply here.
    S3Container(createS3Client(opts, signer, pathStyle), opts.bucket, s3prefix, opts)
  }

  private def createS3Client(s3Opts: S3Options,
                             signer: Option[String],
                             pathStyle: Boolean,
                             conf: ClientConfiguration = new ClientConfiguration()
                            ): AmazonS3Client = {
    val creds = new BasicAWSCredentials(s3Opts.accessKey, s3Opts.secretKey)

    // Options in s3Opts override the values already in conf, including the 2000 ms probe timeouts.
    signer.foreach(conf.setSignerOverride)
    s3Opts.socketTimeout.foreach(conf.setSocketTimeout)
    s3Opts.connectionTimeout.foreach(conf.setConnectionTimeout)

    val client = new AmazonS3Client(creds, conf)

    s3Opts.endpoint.foreach(client.setEndpoint)

    if (pathStyle) {
      client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
    }

    client
  }

  /**
   * Returns true or throws. It maps SDK errors to CouldNotConnectToS3, and only host-lookup and
   * signer-shaped errors carry retry hints.
   */
  private def testCreds(client: AmazonS3, s3Opts: S3Options, s3prefix: String): Boolean = {
    try {
      // Checks list, put and delete under one key prefix by uploading an empty temp file under a
      // random UUID key. The local file is removed even if the upload fails.
      def testPrefix(key: String): Unit = {
        try {
          client.listObjects(s3Opts.bucket, key)
          val uuid = UUID.randomUUID().toString
          val f = Files.createTempFile(uuid, "1").toFile
          try client.putObject(s3Opts.bucket, s"$key$uuid", f) finally f.delete()
          client.deleteObject(s3Opts.bucket, s"$key$uuid")
        } catch {
          case e: AmazonS3Exception if e.getErrorCode == "AccessDenied" =>
            failS3(s"Provided credentials do not have read/write access under '$key' key prefix", e)
        }
      }

      // With prefix "backup" this probes "backup/", "backup/object/" and "backup/data/".
      testPrefix(s"$s3prefix/")
      testPrefix(s"$s3prefix/object/")
      testPrefix(s"$s3prefix/data/")
      true

    } catch {
      case e: AmazonClientException if (e.getCause.isInstanceOf[UnknownHostException]) =>
        throw new CouldNotConnectToS3(s"Could not connect to host ${e.getCause.getMessage}", e, maybePathStyleRequired = true)

      case e: AmazonClientException if (
        e.getCause.isInstanceOf[ConnectException] &&
          e.getCause.getMessage.contains("Connection refused")
        ) =>
        failS3(s"Connection refused ${s3Opts.endpoint.map(x => s"to $x").getOrElse("")}", e)

      case e: AmazonS3Exception if e.getStatusCode == 403 => e.getErrorCode match {
        case "InvalidAccessKeyId" => failS3(s"Invalid access key id", e)
        case "SignatureDoesNotMatch" => failS3(s"Secret key does not match", e)
        case "AccessDenied" => failS3(s"Provided credentials do not have access to the bucket or read/write under '$s3prefix' prefix key", e)
        case _ => throw e
      }

      // A 400 InvalidArgument with no request ids is treated as a sign that the signer is wrong.
      case e: AmazonS3Exception if (
        e.getStatusCode == 400 && e.getErrorCode == "InvalidArgument"
          && e.getRequestId == null && e.getExtendedRequestId == null
        ) =>
        throw new CouldNotConnectToS3(s"Maybe invalid signer", e, maybeWrongSigner = true)

      // Rethrown unchanged so the catch-all below does not re-wrap it and drop its flags,
      // including access failures raised inside testPrefix.
      case e: CouldNotConnectToS3 => throw e

      case e: Throwable => failS3(e.getMessage, e)
    }
  }

  /**
   * Always throws, so its type is Nothing and it fits any case branch.
   */
  private def failS3(msg: String, cause: Throwable = null) =
    throw new CouldNotConnectToS3(msg, cause)

  // wrappers for java API:

  def listFiles(client: AmazonS3Client, bucket: String, prefix: String): Vector[S3ObjectSummary] = {
    // Pages are appended to the first page's summary list until the listing is no longer
    // truncated.
    var listing = client.listObjects(bucket, prefix)
    val list = listing.getObjectSummaries
    while (listing.isTruncated) {
      listing = client.listNextBatchOfObjects(listing)
      list.addAll(listing.getObjectSummaries)
    }
    list.toVector
  }

  /**
   * Any S3 service error is logged and turned into None rather than thrown.
   */
  def getFileMetadata(client: AmazonS3Client, bucket: String, key: String): Option[ObjectMetadata] =
    try {
      Some(client.getObjectMetadata(bucket, key))
    } catch {
      case e: AmazonS3Exception =>
        logger.error("Failed to get metadata fot {}. {}", key, e.getMessage)
        None
    }

  def getObjContentSafe(client: AmazonS3Client, bucket: String, key: String): Seq[String] =
    // A missing key yields an empty sequence instead of an error.
    if (!client.doesObjectExist(bucket, key)) {
      Vector.empty
    } else {
      getObjContent(client, bucket, key)
    }

  def getObjContent(client: AmazonS3Client, bucket: String, key: String): Seq[String] = {
    val obj = client.getObject(bucket, key)
    // Decodes with the platform's fallback codec and closes the S3 object whether or not reading
    // succeeds.
    try linesFromInputStream(obj.getObjectContent)(Codec.fallbackSystemCodec) finally obj.close()
  }

  def putObject(client: AmazonS3Client, bucket: String, key: String, content: Seq[String]): PutObjectResult = {
    // The lines are staged in a temp file in the default charset, and the file is deleted after
    // the upload whether or not it succeeds.
    val path = Files.createTempFile("s3-", "-put")
    logger.debug("Uploading s3 object, bucket: {}, key: {}, tmpFile: {}", bucket, key, path)
    import scala.collection.JavaConverters._
    Files.write(path, content.asJava, Charset.defaultCharset())
    try client.putObject(bucket, key, path.toFile) finally Files.delete(path)
  }

  def download(s3: S3Container, key: String, path: Path): Option[ObjectMetadata] = {
    Try(s3.client.getObject(new GetObjectRequest(s3.bucket, key), path.toFile)) match {
      case Success(m) => Some(m)
      // Only a missing key becomes None; any other failure is rethrown.
      case Failure(e: AmazonS3Exception) if e.getErrorCode == "NoSuchKey" => None
      case Failure(e) => throw e
    }
  }

}
