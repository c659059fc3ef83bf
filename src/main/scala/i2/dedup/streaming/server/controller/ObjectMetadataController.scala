package i2.dedup.streaming.server.controller

import java.nio.file.Files

import com.twitter.util.Future
import i2.dedup.repo2.GeneralEventer
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.repository.MetadataRepository
import i2.dedup.streaming.thrift.{DedupImageHeader, ObjectMetadata}
import i2.dedup.util.SimpleFileRepository

/** An object's metadata and its last full FSCK (fsckSfr); an unknown object fails with ObjectNotFoundException. */
object ObjectMetadataController {
  def apply(mdRepo: MetadataRepository, fsckSfr: SimpleFileRepository)(oid: String): Future[ObjectMetadata] =
    Future(mdRepo.getObject(oid).stat).flatMap { md =>
      fsckSfr.getTimestamp(oid).map(t => md.copy(lastFullFsck = t.map(_.getTime)))
    }
}

/**
 * Writes the object file directly (temporary file, then rename), bypassing the metadata cache;
 * refreshObject makes the cache load it.
 */
object PutObjectMetadataController {
  def apply(paths: ServerPaths, oid: String, om: ObjectMetadata): Future[Unit] = Future {
    val file = paths.objectDir.resolve(oid)
    val tmp = paths.objectDir.resolveSibling(oid + ".tmp")
    Files.write(tmp, Serializer.toBytes(DedupImageHeader(om)))
    Files.move(tmp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    GeneralEventer.publishEvent(GeneralEventer.ObjectFileAdded(file))
  }

  private object Serializer extends com.twitter.scrooge.BinaryThriftStructSerializer[DedupImageHeader] {
    def codec = DedupImageHeader
  }
}
