package i2.dedup.streaming.server.controller

import com.twitter.util.Future
import i2.dedup.streaming.fsck.FsckEvents.FsckStoppedAbnormally
import i2.dedup.streaming.fsck.{Fsck, FsckHelper, FsckProgressLogger, FsckSummaryEventer, FsckSummaryStore}
import i2.dedup.streaming.repository.Repository
import i2.dedup.streaming.server.ServerPlumbing
import i2.dedup.streaming.thrift.{FsckRequest, FsckRunStatus, FsckSummary}
import i2.dedup.util.{Logging, SimpleFileRepository}

/** Runs fsck.FsckHelper in the plumbing's FSCK slot; each run gets a fresh logger and summary store. */
object FsckController extends Logging {
  def Start(plumbing: ServerPlumbing, repo2: Repository, fsckHelper: FsckHelper, fsckSfr: SimpleFileRepository,
            missingChunkNum: Long, setLogger: FsckProgressLogger[FsckSummary] => Unit,
            setStore: ((FsckSummaryStore.Store, Fsck.Eventer[FsckSummary])) => Unit,
            req: FsckRequest): Future[Boolean] =
    plumbing.startFsck { () =>
      val logger = new FsckProgressLogger[FsckSummary](fsckSfr)
      setLogger(logger)
      val zero = FsckSummaryEventer.zero(req)
      val (store, storeEv) = FsckSummaryStore(logger, zero)
      setStore((store, storeEv))
      // FsckProgressLogger returns the summary unchanged, so FsckSummaryEventer computes it
      val eventer: Fsck.Eventer[FsckSummary] = (s, e) => storeEv(FsckSummaryEventer(s, e), e)
      val (intr, result) = fsckHelper(req, eventer, zero, missingChunkNum)
      // a failed run that sent no end event must not stay Running
      (intr, result.onFailure { _ =>
        if (store().runStatus.contains(FsckRunStatus.Running)) eventer(store(), FsckStoppedAbnormally)
      }.unit)
    }.map(_ => true).handle {
      case e: IllegalStateException =>
        logger.warn(s"FSCK refused: ${e.getMessage}")
        false
    }

  /** false when no FSCK runs; otherwise true once it has stopped. */
  def Stop(plumbing: ServerPlumbing): Future[Boolean] =
    if (plumbing.fsckIntr.get.isEmpty) Future.False else plumbing.stopFsck().map(_ => true)
}
