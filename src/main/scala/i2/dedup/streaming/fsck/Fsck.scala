/*
 * Runs a consistency check in two phases and folds every step into a caller-supplied accumulator
 * through the eventer. First, data segment checks run one after another on the pool, and a segment
 * is repaired when its check throws DataException. Then object recovery simulations run with at
 * most parallelism jobs in flight. Start and finish events bracket each phase, and FsckCompleted
 * is folded last. The object phase starts only after the segment future succeeds, and a failure in
 * either phase fails the returned future.
 */
package i2.dedup.streaming.fsck

import com.twitter.util.{Future, FuturePool, Return, Throw, Try}
import com.typesafe.scalalogging.Logger
import i2.dedup.repo2.DataException
import i2.dedup.streaming.fsck.FsckEvents._
import i2.dedup.streaming.thrift.{FsckRequest, SimulateRecoverResult}
import org.slf4j.LoggerFactory

object Fsck extends FsckStatusLogging {

  private val mainLog = Logger(LoggerFactory.getLogger(Fsck.getClass))

  /**
   * Folds one event into the running accumulator and is called in the order events happen.
   */
  type Eventer[Sum] = (Sum, Event) => Sum

  def apply[Sum](
    dataChecks: Seq[DataCheck.Job],
    objectChecks: Seq[ObjectRecovery.Job],
    pool: FuturePool,
    parallelism: Int,
    eventer: Eventer[Sum],
    zero: Sum,
    missingChunkNum: Long,
    r: FsckRequest
  ): Future[Sum] = {
    for {
      sum1 <- checkSegments(dataChecks, eventer, zero, pool, r)
      sum2 = eventer(sum1, AllDataFilesChecked(r))
      sum3 <- checkObjects(objectChecks.toList, parallelism, eventer, sum2,
                           checkObject(pool, missingChunkNum))
      sum4 = eventer(sum3, AllObjectsChecked)
    } yield eventer(sum4, FsckCompleted)
  }

  private def checkSegments[Sum](
    dataChecks: Seq[DataCheck.Job],
    eventer: Eventer[Sum], zero: Sum, pool: FuturePool, req: FsckRequest
  ): Future[Sum] = pool {
    // The announced byte total is the sum of maxOffset minus startOffset over all jobs, including
    // jobs later skipped by intr. For example, segments spanning 0–100 and 50–80 give 130.
    val sum0 = eventer(zero, DataFilesCheckStarting(
      dataChecks.size,
      dataChecks.map(_.segment).map(s => s.maxOffset - s.startOffset).sum,
      req))
    // The iterator is lazy, so intr() is checked for each job only when the fold reaches it.
    dataChecks.iterator.filterNot(_.intr()).foldLeft(sum0) {
      case (sum, DataCheck.Job(segment, _, check, repair)) =>
        // The inner catch turns a DataException from check into a repair. Any other throwable,
        // including one from repair or the eventer, reaches the outer catch and aborts the whole
        // fold.
        try {
          try eventer(sum, DataFileChecked(segment, check(segment)))
          catch {
            case d: DataException =>
              mainLog.error("FSCK has reported DataException, repairing datafile", d)
              eventer(sum, DataFileRepaired(segment, repair(segment)))
          }
        } catch {
          case e: Throwable =>
            eventer(sum, FsckStoppedAbnormally)
            mainLog.error(s"Aborting FSCK after exception: ${e.getMessage}")
            throw e
        }
    }
  }

  private def checkObjects[Sum](
    objectChecks: List[ObjectRecovery.Job], parallelism: Int, eventer: Eventer[Sum],
    zero: Sum, check: ObjectRecovery.Job => CheckFuture
  ): Future[Sum] = {
    // Waits for any running check to finish and starts the next pending one in its place.
    def runChecks(
      sum: Sum, pending: List[ObjectRecovery.Job], running: Seq[CheckFuture]
    ): Future[Sum] = {
      if (pending.isEmpty && running.isEmpty) Future.value(sum)
      else {
        // select yields the first finished check and the rest. The next pending job takes the
        // finished one's place, so 5 jobs at parallelism 2 start 2 and launch one more per
        // completion.
        Future.select(running).flatMap {
          case (Return((oid, result)), runningRest) =>
            try {
              val sum2 = eventer(sum, ObjectChecked(oid, result))
              pending match {
                case (job :: pendingRest) => runChecks(
                  sum2, pendingRest, check(job) +: runningRest
                )
                case Nil => runChecks(sum2, pending, runningRest)
              }
            } catch {
              case e: Throwable =>
                mainLog.error("Fatal error waiting for object checks.", e)
                Future.exception(e)
            }
          case (Throw(e), _) =>
            mainLog.error("Fatal error running object check.", e)
            Future.exception(e)
        }
      }
    }

    // The first parallelism jobs start at once, and the rest wait in pending.
    val running = objectChecks.take(parallelism).map(check)
    val pending = objectChecks.drop(parallelism)
    val sum = eventer(zero, ObjectChecksStarting(objectChecks.length))
    runChecks(sum, pending, running)
  }

  private type CheckFuture = Future[(String, Try[SimulateRecoverResult])]

  def checkObject[Sum](pool: FuturePool, missingChunkNum: Long)
    (job: ObjectRecovery.Job): Future[(String, Try[SimulateRecoverResult])] = {
    pool {
      info(s"Starting check for ${job.oid}, " +
        s"size: ${if (job.md != null) job.md.totalBytes else -1}B, " +
        s"command: ${job.cmd}")
      (job.oid, ObjectRecovery.apply(job, missingChunkNum))
    } rescue {
      // A failure becomes a Throw result paired with the oid, so it is reported as ObjectChecked
      // instead of failing the phase.
      case e => Future.value((job.oid, Throw(e)))
    }
  }

  override def lastStatus: Option[String] = None

}
