/*
 * Builds and starts one fsck run over a repository. It turns an FsckRequest into data-check jobs
 * over log segments and object-recovery jobs for each object id, then passes both lists to Fsck on
 * a fixed-size interruptible future pool. apply returns the interruptor with the future so the
 * caller can stop the run. Callbacks on that future clear missing-data records, store the last
 * full-run time and close the lost-and-found store. shutdownNow stops the pool's threads and
 * interrupts any running work.
 */
package i2.dedup.streaming.fsck

import i2.dedup.repo2.{BackingStoreSnapshot, DataRange, RecoveryInfo}
import i2.dedup.streaming.job.{SimpleInterruptor, SoftIntr}
import i2.dedup.streaming.repository.{FsRepository, MetadataRepository, MissingDataManager, ObjectNotFoundException, RepairReport, Repository}
import i2.dedup.streaming.thrift.{FsckIncrementalInfo, FsckMetaDataCheck, FsckObjectCheckCommandEnum, FsckRequest, RepositorySnapshot}
import i2.dedup.util.{Logging, SimpleFileRepository}
import java.util.concurrent.Executors
import com.twitter.util.{ExecutorServiceFuturePool, Future, Return, Throw, Try}
import scala.collection.mutable.ArrayBuffer

import FsckUtils.RichFsckRequest

class FsckHelper(repo: Repository,
                 mdRepo: MetadataRepository,
                 repair: (BackingStoreSnapshot) => RepairReport,
                 futurePoolSize: Int,
                 fsckSfr: SimpleFileRepository) extends Logging {

  // The same size is passed to Executors.newFixedThreadPool and to Fsck, so a zero or negative
  // value fails here at construction.
  require(futurePoolSize > 0)
  private[this] val pool: ExecutorServiceFuturePool = {
    com.twitter.util.FuturePool.interruptible(
      Executors.newFixedThreadPool(futurePoolSize)
    )
  }

  def shutdown() { pool.executor.shutdownNow() }

  def apply[A](r: FsckRequest, eventer: Fsck.Eventer[A], zero: A, missingChunkNum: Long): (SoftIntr, Future[A]) = {
    val intr = new SimpleInterruptor
    // Jobs are built on the pool rather than the caller's thread, so listing metadata and taking
    // snapshots don't block apply; the nested Future from Fsck is flattened.
    val result = pool {
      val dcj = dataCheckJobs(r, intr)
      val ocj = objectCheckJobs(r, intr)
      Fsck(dcj, ocj, pool, futurePoolSize, eventer, zero, missingChunkNum, r)
    }.flatten
    // Only a run with no object list, or an empty one, passes the current object ids to
    // MissingDataManager on success.
    if(!r.fsckObjectsList.exists(_.nonEmpty)) {
      result.onSuccess {
        _ => MissingDataManager.removeMissingByObjectNotInFsck(mdRepo.listObjectIds().toList)
      }
    }
    if (r.incremental.isEmpty) {
      // Only a non-incremental run that checks all logfiles and all objects records
      // "lastFullRunSuccess"; for example, fsckObjectsList = Some(List("a")) leaves it unchanged.
      if ((r.logfileCheckState == AllLogfilesCheck) && (!r.fsckObjectsList.exists(_.nonEmpty))) {
        result.onSuccess {
          _ => fsckSfr.persist("lastFullRunSuccess", System.currentTimeMillis)
        }
      }
    }
    // respond fires on success and on failure, so the store is closed however the run ends; repo
    // must be an FsRepository or the cast throws.
    result.respond {
      _ =>
        repo.asInstanceOf[FsRepository].lostnFoundStore.close()
    }
    (intr, result)
  }

  private def dataCheckJobs(r: FsckRequest,
                            intr: SoftIntr): Seq[DataCheck.Job] = {

    // The limit applies only for incremental info of version 2 whose limitDataSince snapshot has
    // version 1; any other case yields None and falls back to the full snapshot.
    val snapSegments = for {
      incr <- r.incremental
      if incr.version == 2
      snap <- incr.limitDataSince
      if snap.version == 1
    } yield repo.incrementalSnapshot(snap.maxOffset).segments

    val segments = r.logfileCheckState match {
      case NoLogfilesCheck => Seq.empty  // no check
      case _ => snapSegments.getOrElse(repo.fullSnapshot.segments)  // all (no limit) or incremental v2
    }

    segments.map(
      x => new DataCheck.Job(x, intr, DataCheck, repair)
    )
  }

  private def objectCheckJobs(r: FsckRequest,
                              intr: SoftIntr): Seq[ObjectRecovery.Job] = {

    // A range is None when the request is not incremental or lacks that snapshot, and
    // recoveryFilter then accepts every page.
    val dataRange = range(r, _.limitDataSince)
    val metadataRange = range(r, _.limitMetadataSince)
    // A def, so each job gets its own filter: the jobs run in parallel and a filter keeps the
    // previous page of its own traversal.
    def filters: Map[FsckObjectCheckCommandEnum, RecoveryInfo.RRFilter] = Map(
      FsckObjectCheckCommandEnum.Skip -> {
        (hash: Array[Byte], pageId: Long, leafFollows: Boolean) => false
      },
      FsckObjectCheckCommandEnum.IncrementalRecheck -> {
        // IncrementalRecheck keeps pages covered by the data range, and IncrementalContinue keeps
        // pages covered by the metadata range.
        recoveryFilter(dataRange)
      },
      FsckObjectCheckCommandEnum.IncrementalContinue -> {
        recoveryFilter(metadataRange)
      },
      FsckObjectCheckCommandEnum.FullCheck -> {
        (hash: Array[Byte], pageId: Long, leafFollows: Boolean) => true
      }
    )

    val commands = perObjectCommands(r)

    val buffer = commands.foldLeft(new ArrayBuffer[ObjectRecovery.Job](commands.size)) {
      case (buf, (oid, cmd)) =>
        Try {
            mdRepo.getObject(oid)
        } match {
          // A missing object is logged and dropped, so it gets no job.
          case Throw(e: ObjectNotFoundException) =>
            logger.warn(s"Failed to retrieve object metadata for ${oid}: ${e}")
            logger.warn(s"Skipping check of object ${oid}")
            buf
          case Throw(e) =>
            logger.error(s"Failed to retrieve object metadata for ${oid}: ${e}")
            logger.debug("What: ", e)
            // Other metadata failures still yield a job, with null md and metadata validation off.
            buf += new ObjectRecovery.Job(
              repo = repo, oid = oid, intr = intr, filter = filters(cmd),
              md = null, cmd = cmd, validateMetaData = FsckMetaDataCheck.Off)
          case Return(md) =>
            logger.info(s"Going to check object ${oid} in mode ${cmd}")
            buf += new ObjectRecovery.Job(
              repo, oid, md.stat, intr, filters(cmd),
              cmd, r.fsckMetaDataCheck.getOrElse(FsckMetaDataCheck.Off))
        }
    }

    // Jobs with null md come first, then the rest by totalBytes, largest first; sizes 5, null, 9
    // become null, 9, 5.
    buffer.sortWith{
      case (lhs,rhs) => if(rhs.md == null) false
                        else if(lhs.md == null) true
                        else rhs.md.totalBytes < lhs.md.totalBytes
    }
  }

  private def range(r: FsckRequest,
                    arrow: FsckIncrementalInfo => Option[RepositorySnapshot]): Option[DataRange] =
    for {
      incr <- r.incremental
      until <- arrow(incr)
    } yield repo.incrementalSnapshot(until.maxOffset).range

  private def perObjectCommands(r: FsckRequest):
                                Map[String, FsckObjectCheckCommandEnum] = {
    val allObjects = mdRepo.listObjectIds.foldLeft(
      Map[String, FsckObjectCheckCommandEnum]() ){
        (m, oid) => m + (oid -> FsckObjectCheckCommandEnum.FullCheck)
      }

    // OnlyLogfilesCheck gives no object jobs. An explicit list keeps only listed ids that are
    // present in the listing. Otherwise incremental objectCommands override the command for each
    // id and may add ids that are not listed.
    val custom: Option[Map[String, FsckObjectCheckCommandEnum]] = r.logfileCheckState match {
      case OnlyLogfilesCheck => Some(Map())
      case _ if r.fsckObjectsList.exists(_.nonEmpty) =>
        Some(allObjects.filter {
          oidcmd => r.fsckObjectsList.get.contains(oidcmd._1)
        })
      case _ => for {
          incr <- r.incremental
          objs <- incr.objectCommands
        } yield objs.foldLeft(allObjects) {
            (map, cmd) => map + (cmd.oid -> cmd.cmd)
          }
    }
    // Without a custom map, every listed object gets FullCheck.
    custom.getOrElse(allObjects)
  }

  private def recoveryFilter(range: Option[DataRange]): RecoveryInfo.RRFilter = {
    // This cache lets a run of entries on one page cost a single isPageCovered query, so one
    // filter must not be shared between concurrent traversals.
    var prevPageId: Long = 0
    var prevResult: Boolean = true

    // filtering is based on the assumption that RecoveryReader will
    // read leaf hash first, then a list of (Hash, PageId) pairs
    (hash: Array[Byte], pageId: Long, leafFollows: Boolean) => {
      // Leaf entries always pass. Because the cache starts at page 0 with true, a first lookup of
      // page 0 passes without a coverage query.
      if (leafFollows) true
      else if (pageId == prevPageId) prevResult
      else if (range.isDefined) {
        prevResult = repo.isPageCovered(range.get, pageId)
        prevPageId = pageId
        prevResult
      } else {
        true
      }
    }
  }

}
