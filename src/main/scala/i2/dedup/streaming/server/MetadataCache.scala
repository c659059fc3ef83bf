package i2.dedup.streaming.server

import java.util.concurrent.ConcurrentHashMap

import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.repository.{MetadataRepository, Repository}
import i2.dedup.streaming.thrift.DedupImageHeader

/**
 * The repository's object files with their headers cached in memory. existsObject tells whether
 * the object file exists: getObject loads it from the object file on a miss, reloadObject reads it
 * again (publishing an object file written directly into the object directory).
 */
class MetadataCache(repo: Repository with MetadataRepository, paths: ServerPaths) extends MetadataRepository {
  private[this] val cache = new ConcurrentHashMap[String, DedupImageHeader]

  def listObjectIds(): Seq[String] = repo.listObjectIds()
  def existsObject(oid: String): Boolean = repo.existsObject(oid)
  def getObject(oid: String): DedupImageHeader = cache.computeIfAbsent(oid, repo.getObject(_))
  def reloadObject(oid: String): DedupImageHeader = { val hdr = repo.getObject(oid); cache.put(oid, hdr); hdr }

  def putObject(oid: String, hdr: DedupImageHeader): Unit = {
    repo.putObject(oid, hdr)
    cache.put(oid, hdr)
  }

  def deleteObject(oid: String): Unit = {
    cache.remove(oid)
    repo.deleteObject(oid)
  }
}

/** Per-object key/values kept with the objects. */
trait ObjectKvStore

/** An ObjectKvStore kept in the repository. */
trait RepositoryObjectKvStore extends ObjectKvStore
