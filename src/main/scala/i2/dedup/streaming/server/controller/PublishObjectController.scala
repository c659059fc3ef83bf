package i2.dedup.streaming.server.controller

import com.twitter.util.{Future, Try}
import i2.dedup.streaming.repository.MetadataRepository
import i2.dedup.streaming.thrift.DedupImageHeader
import i2.dedup.util.Logging

/** Registers a finished upload: writes its object file, refusing an object id that exists already. */
object PublishObjectController extends Logging {
  def apply(gcIntrLock: Object, mdRepo: MetadataRepository, objectId: String, hdr: DedupImageHeader): Future[String] =
    Future {
      gcIntrLock.synchronized {
        // getObject also finds an object file the cache has not loaded yet
        if (Try(mdRepo.getObject(objectId)).isReturn) throw new IllegalStateException(s"Object $objectId exists already")
        mdRepo.putObject(objectId, hdr)
      }
      logger.info(s"Published object $objectId")
      objectId
    }
}

/** Publishes like PublishObjectController, overwriting an existing object. */
object ForcePublishObjectController extends Logging {
  def apply(mdRepo: MetadataRepository, gcIntrLock: Object, objectId: String, hdr: DedupImageHeader): Future[String] =
    Future {
      gcIntrLock.synchronized(mdRepo.putObject(objectId, hdr))
      logger.info(s"Published object $objectId (forced)")
      objectId
    }
}
