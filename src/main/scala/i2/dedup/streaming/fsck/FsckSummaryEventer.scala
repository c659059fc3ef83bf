/*
 * Folds fsck events into an immutable FsckSummary, one copy per event: zero builds the starting
 * summary and apply maps each event to the next one. Data file results add into dcSummary and move
 * limitDataSince forward while no bytes are lost. Object results merge into rcSummary, are stored
 * by object id in rcResults and prepend a recheck command to restartInfo. Completion and abnormal
 * stop stamp the end time and the run status.
 */
package i2.dedup.streaming.fsck

import i2.dedup.repo2.BackingStoreSnapshot
import i2.dedup.streaming.repository.RepairReport
import i2.dedup.streaming.fsck.FsckEvents.Event
import i2.dedup.streaming.thrift._
import com.twitter.util.{Return, Throw}

/**
 * Calculate fsck result purely, based on fsck events.
 */
object FsckSummaryEventer extends Fsck.Eventer[FsckSummary] {
  def zero(r: FsckRequest) = {
    // Incremental snapshots lose their object lists, and objectCommands starts as an empty list in
    // both cases; the object path later calls get on it, so it must be Some here.
    val restartInfo = r.incremental match {
      case None =>
        // an empty non-incremental check is about to start
        FsckIncrementalInfo(objectCommands = Some(List.empty))

      case Some(ri) =>
        // a new incremental check is about to start
        ri.copy(
          limitDataSince = cleanSnapshot(ri.limitDataSince),
          limitMetadataSince = cleanSnapshot(ri.limitMetadataSince),
          objectCommands = Some(List.empty))
    }

    FsckSummary(
      version = 1,
      startTimestamp = System.currentTimeMillis,
      request = r,
      runStatus = Some(FsckRunStatus.Running),
      restartInfo = Some(restartInfo)
    )
  }

  override def apply(s: FsckSummary, e: Event) = {
    import FsckEvents._

    e match {
      case DataFileChecked(segment, result) =>
        add(s, segment, result)

      case DataFileRepaired(segment, r) =>
        // A repair counts only the bytes it lost, with zero processed bytes.
        add(s, segment, dcs(r))

      case AllDataFilesChecked(_) =>
        // Makes sure a summary of zero processed and zero lost bytes exists even when no data file
        // event arrived; an existing summary is kept as is.
        s.copy(dcSummary = s.dcSummary.orElse(Some(DataCheckSummary(0, 0))))

      case ObjectChecked(oid, tr) =>
        // a failed object check is counted as an internal error
        tr match {
          case Return(result) =>
            add(s, oid, result)
          case Throw(_) =>
            add(s, oid, internalError)
        }

      case FsckCompleted =>
        // A single stored object result with aborted set marks the whole run as stopped
        // externally.
        val stoppedByUser = s.rcResults.getOrElse(Map.empty).exists(_._2.aborted)
        val status = if (stoppedByUser)
          Some(FsckRunStatus.StoppedExternally)
        else
          Some(FsckRunStatus.Stopped)

        s.copy(
          endTimestamp = Some(System.currentTimeMillis),
          runStatus = status)

      case AllObjectsChecked =>
        s

      // ignore starting events
      case DataFilesCheckStarting(_, _, _) | ObjectChecksStarting(_) =>
        s

      // Like FsckCompleted, but the status is fixed to StoppedAbnormally without looking at object
      // results.
      case FsckStoppedAbnormally =>
        s.copy(
          endTimestamp = Some(System.currentTimeMillis),
          runStatus = Some(FsckRunStatus.StoppedAbnormally))
    }
  }

  private def dcs(repair: RepairReport) = DataCheckSummary(0, repair.bytesLost)

  private def add(s: FsckSummary, segment: BackingStoreSnapshot, result: DataCheckSummary): FsckSummary = {
    // The first result becomes the summary as it is; later ones are added field by field.
    val dcSummary = s.dcSummary.map(dcs => add(dcs, result)).orElse(Some(result))
    s.copy(dcSummary = dcSummary,
      restartInfo = restartInfo(s, segment, result))
  }

  private def restartInfo(s: FsckSummary, segment: BackingStoreSnapshot, result: DataCheckSummary) = {
    // The check uses the totals from before this file is added. Once a previous file or this one
    // has lost bytes, limitDataSince stays where it was for the rest of the run.
    if ((s ne null) && (s.dcSummary.exists(_.lostBytes > 0) || result.lostBytes > 0)) {
      // we cannot change limitDataSince if data is corrupted, shouldn't spoil it for future runs
      s.restartInfo
    } else {
      // Reaching this branch means no bytes were lost so far, which the assertion restates.
      s.dcSummary.foreach { dcs =>
        assert(dcs.lostBytes == 0)
      }

      val ri = s.restartInfo.getOrElse(FsckIncrementalInfo())
      // The limit moves to this file's maxOffset, stamped with the run start time rather than now;
      // for example, files ending at offsets 100 and then 250 with no loss leave the limit at 250.
      val snap = RepositorySnapshot(1, segment.maxOffset, s.startTimestamp)
      Some(ri.copy(limitDataSince = Some(snap)))
    }
  }

  private def add(all: DataCheckSummary, result: DataCheckSummary) = {
    all.copy(
      processedBytes = all.processedBytes + result.processedBytes,
      lostBytes = all.lostBytes + result.lostBytes)
  }

  private def add(s: FsckSummary, oid: String, r: SimulateRecoverResult): FsckSummary = {
    val rcResults = s.rcResults.getOrElse(Map.empty)
    s.copy(
      rcSummary = Some(s.rcSummary.foldLeft(r)(plus)),
      rcResults = Some(rcResults + (oid -> r)),
      restartInfo = restartInfo(s.restartInfo, oid, r))
  }

  private def restartInfo(optRi: Option[FsckIncrementalInfo], oid: String, result: SimulateRecoverResult) = {
    def cmd(result: SimulateRecoverResult) = {
      // Any unrecovered byte or chunk forces a full check of that object on the next run; a clean
      // object only needs an incremental recheck.
      if (result.bytesNotRecovered64 == 0 && result.chunksNotRecovered64 == 0)
        FsckObjectCheckCommandEnum.IncrementalRecheck
      else
        FsckObjectCheckCommandEnum.FullCheck
    }

    optRi.map { ri =>
      // get throws if objectCommands is None; zero sets it to Some. When restartInfo is None, no
      // command is recorded at all.
      val cmds = ri.objectCommands.get
      val fsckCmd = FsckObjectCheckCommand(oid, cmd(result))
      // Commands are prepended, so the list runs newest first.
      ri.copy(objectCommands = Some(fsckCmd +: cmds))
    }
  }

  private def plus(lhs: SimulateRecoverResult, rhs: SimulateRecoverResult): SimulateRecoverResult = {
    import SimulateRecoverResultStatus._

    val lStatus = lhs.overallStatus.getOrElse(SimulateRecoverResultStatus.Ok)
    val rStatus = rhs.overallStatus.getOrElse(SimulateRecoverResultStatus.Ok)

    // DataProblem wins over StoppedByUser, which wins over InternalError; the result is Ok only
    // when both sides are Ok, and a missing status counts as Ok. For example, (InternalError,
    // StoppedByUser) gives StoppedByUser.
    val overallStatus = (lStatus, rStatus) match {
      case (Ok, Ok) => Ok
      case (DataProblem, _) | (_, DataProblem) => DataProblem
      case (StoppedByUser, _) | (_, StoppedByUser) => StoppedByUser
      case _ => InternalError
    }

    lhs.copy(
      bytesRecovered = lhs.bytesRecovered + rhs.bytesRecovered,
      chunksRecovered = lhs.chunksRecovered + rhs.chunksRecovered,
      aborted = lhs.aborted || rhs.aborted,
      overallStatus = Some(overallStatus),
      bytesNotRecovered64 = lhs.bytesNotRecovered64 + rhs.bytesNotRecovered64,
      chunksNotRecovered64 = lhs.chunksNotRecovered64 + rhs.chunksNotRecovered64,
      serverRuntime = lhs.serverRuntime + rhs.serverRuntime,
      failedRegions = lhs.failedRegions ++ rhs.failedRegions)
  }

  private def cleanSnapshot(s: Option[RepositorySnapshot]): Option[RepositorySnapshot] =
    s match {
      // Drops the object list from a snapshot that has one; a snapshot without objects, or no
      // snapshot, is returned unchanged.
      case Some(s1) if !s1.objects.isEmpty => Some(s1.copy(objects = None))
      case _ => s
    }

  /**
   * One byte and one chunk are counted as not recovered, so cmd picks FullCheck for that object on
   * the next run. aborted stays false: no user stopped the check, so FsckCompleted reports Stopped.
   */
  private val internalError = SimulateRecoverResult(
    bytesRecovered = 0,
    chunksRecovered = 0,
    aborted = false,
    overallStatus = Some(SimulateRecoverResultStatus.InternalError),
    numRetries = Some(1),
    numThreads = Some(1),
    bytesNotRecovered64 = 1,
    chunksNotRecovered64 = 1,
    serverRuntime = 0,
    failedRegions = Seq(ObjectRegion(0, None, 0)))
}
