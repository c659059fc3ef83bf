package i2.dedup.streaming.s3.objects

import java.nio.file.{Files, Path}

import akka.actor.Props
import com.amazonaws.services.s3.model.{ObjectMetadata, PutObjectRequest}
import i2.dedup.streaming.s3.{S3Actor, S3Api, S3Container, S3Parser}
import i2.dedup.streaming.thrift.DedupImageHeader
import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TMemoryInputTransport

/**
 * Uploads object files to objectPrefix/<object id>, with the image's total bytes in the user
 * metadata x-amz-meta-total-size. Nothing is uploaded in readonly mode.
 */
class ObjectFilesKeeper(s3: S3Container) extends S3Actor {
  import ObjectFilesKeeper._

  override def preStart(): Unit = log.info("ObjectFilesKeeper actor is up!")

  override def postStop(): Unit = log.info("ObjectFilesKeeper actor is down!")

  def receive: Receive = {
    case _: PutSi3ObjectFile | _: BootedSi3Objects if s3.isReadonly =>

    case PutSi3ObjectFile(path) => upload(path)

    case BootedSi3Objects(paths) =>
      val remote = S3Api.listFiles(s3.client, s3.bucket, s3.objectPrefix + "/").map(s => S3Parser.getFileName(s.getKey)).toSet
      val missing = paths.filterNot(p => remote.contains(p.getFileName.toString))
      log.info("{} of {} object files are missing on S3", missing.size, paths.size)
      missing.foreach(upload)
  }

  private def upload(path: Path): Unit = {
    val key = s"${s3.objectPrefix}/${path.getFileName}"
    val bytes = Files.readAllBytes(path)
    val hdr = DedupImageHeader.decode(new TBinaryProtocol(new TMemoryInputTransport(bytes)))
    val meta = new ObjectMetadata()
    meta.addUserMetadata(TotalSize, hdr.stat.totalBytes.toString)
    s3.client.putObject(new PutObjectRequest(s3.bucket, key, path.toFile).withMetadata(meta))
    log.info("Uploaded object file {} to {}", path.getFileName, key)
  }
}

object ObjectFilesKeeper {
  val TotalSize = "x-amz-meta-total-size"

  def props(s3: S3Container): Props =
    Props(classOf[ObjectFilesKeeper], s3).withDispatcher("blocking-io-dispatcher")

  /** An object file written to the repository. */
  case class PutSi3ObjectFile(path: Path)

  /** The object files present at boot; those missing on S3 are uploaded. */
  case class BootedSi3Objects(paths: Seq[Path])
}
