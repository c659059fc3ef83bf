/*
 * Starts, reports and stops garbage collection through the plumbing's GC slot. StartGc builds the
 * GCProcess parameters inside the slot's factory, so nothing is created until the plumbing has
 * confirmed that no other task runs. The factory blows the metadata fuse, publishes a progress
 * meter and returns the GC's interruptor and result.
 */
package i2.dedup.streaming.server.controller

import com.twitter.util.{Future, Promise}
import i2.dedup.BloomFilter
import i2.dedup.db.MainIndex
import i2.dedup.repo2.ChunkDir
import i2.dedup.streaming.engine.EngineTracker
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.newgc.GCProcess
import i2.dedup.streaming.replication.StreamMsg
import i2.dedup.streaming.repository.{MetadataRepository, Repository}
import i2.dedup.streaming.server.{DedupServerInstance, ServerPlumbing}
import i2.dedup.streaming.thrift.{GCStatResult, GcProcessState, GcRecreateMode}
import i2.dedup.streaming.{FusedGcIndex, GcProgressMeter, ReplicationTracker, ServerOptions}
import i2.dedup.util.Logging

/** Runs newgc.GCProcess in the plumbing's GC slot. */
object GcController extends Logging {

  /** None when refused: another task runs, or only GC crypt is allowed (emergency state). */
  def StartGc(opts: ServerOptions, engineTracker: EngineTracker, replicationTracker: ReplicationTracker,
              mainIS: Strategy, metadataFuse: FusedGcIndex.Fuse, repo2: Repository, mdRepo: MetadataRepository,
              metadataIndex: MainIndex, plumbing: ServerPlumbing, setPm: Option[GcProgressMeter] => Unit,
              setResult: GCStatResult => Unit, crypt: Boolean, mode: GcRecreateMode,
              filename: Option[String]): Future[Option[Future[Unit]]] = {
    // In emergency state only a crypt GC may run, and the early return never touches the plumbing.
    DedupServerInstance.emergencyState match {
      case Some(msg) if !crypt =>
        logger.warn(s"GC refused: $msg")
        return Future.value(None)
      case _ =>
    }
    // The factory sets this before startGc's future completes. So the map below yields the GC's
    // own completion, not Future.Unit.
    @volatile var task = Future.Unit
    plumbing.startGc { () =>
      val pm = new GcProgressMeter
      // With bloomFilterCapacity 1000000 and 4 shards, each BloomFilter gets 250000 * 10 = 2500000
      // as its first argument. The division runs before the multiplication.
      val params = GCProcess.GCParams(
        bfs = Array.fill(opts.gc.bloomFilterShards)(new BloomFilter(opts.gc.bloomFilterCapacity / opts.gc.bloomFilterShards * 10, 7)),
        persistentTrees = () => GCProcess.persistentObjects(mdRepo),
        concurrentUploads = () => Future.collect(Seq(
          engineTracker.broadcast { b =>
            // Each upload engine answers the Snapshot on its appender thread with the chunk dirs
            // it holds in memory. The per-engine lists are then flattened.
            val p = new Promise[Seq[ChunkDir]]
            b ! EngineController.Snapshot(p)
            p
          }.map(_.flatten),
          replicationTracker.listSessions.flatMap(sessions => Future.collect(sessions.map { s =>
            val p = new Promise[Seq[ChunkDir]]
            s.send(StreamMsg.Snapshot(p))
            p
          })).map(_.flatten))).map(_.flatten),
        repo = repo2, mdRepo = mdRepo, mainIS = mainIS, metadataIndex = metadataIndex,
        rewriteDecision = cr => cr.garbageBytes >= opts.gc.rewriteThreshold * cr.bytes,
        cleanIndex = seg => mainIS.dropRange(seg.startOffset, seg.maxOffset),
        pm = pm, markConcurrency = opts.gc.markConcurrency, minDiskSpace = opts.gc.minDiskSpace,
        crypt = crypt, gcRecreateMode = mode, filename = filename)

      // GCProcess rebuilds metadataIndex, so replication writers stop feeding it
      metadataFuse.blow()
      setPm(Some(pm))
      val (intr, result) = GCProcess(params, s"GC started (crypt=$crypt, mode=$mode)")
      // respond runs on success and on failure alike, so the last progress is always stored as the
      // result and the meter is cleared.
      task = result.respond { r =>
        setResult(pm.get)
        setPm(None)
        if (crypt && r.isReturn && !intr()) DedupServerInstance.enableWorkingSi3()
      }.unit
      (intr, task)
    }.map(_ => Option(task)).handle {
      // startGc fails with IllegalStateException when another task holds a slot. That refusal
      // becomes None, like the emergency case.
      case e: IllegalStateException =>
        logger.warn(s"GC refused: ${e.getMessage}")
        None
    }
  }

  /**
   * Reads the slot once, so both flags describe the same task.
   */
  def GcState(plumbing: ServerPlumbing): GcProcessState = {
    val slot = plumbing.gcIntr.get
    GcProcessState(slot.isDefined, slot.exists(_._1.isStopScheduled))
  }

  /** false when no GC runs; otherwise true once the GC has stopped. */
  def StopGc(plumbing: ServerPlumbing): Future[Boolean] =
    if (plumbing.gcIntr.get.isEmpty) Future.False else plumbing.stopGc().map(_ => true)
}
