/*
 * Starts a pull replication of one object and runs it in the background. Start registers a session
 * and returns its id at once. run builds a client, lookups and a writer, then streams the remote
 * tree through dedup, grouping and the replication Strategy. It publishes the resulting root,
 * reports metrics and releases its resources whatever the outcome.
 */
package i2.dedup.streaming.server.controller

import java.nio.ByteBuffer

import com.twitter.util.{Duration, Future, Return, Throw}
import i2.dedup.db.MainIndex
import i2.dedup.repo2.ChunkType
import i2.dedup.streaming.indexing
import i2.dedup.streaming.newgc.GcIndex
import i2.dedup.streaming.replication.MainIndexDedupProcess.{CombinedLookup, MetadataLookup, RawdataLookup}
import i2.dedup.streaming.replication.StreamMsg.{Dup, New, TraversalDecision}
import i2.dedup.streaming.replication._
import i2.dedup.streaming.repository.Repository
import i2.dedup.streaming.server.{BinaryProtocolDedupServer, ThriftReplicationDataInterface}
import i2.dedup.streaming.thrift.{DedupImageHeader, ReplicationRequest}
import i2.dedup.streaming.util.AsyncIO
import i2.dedup.streaming.{FusedGcIndex, ReplicationTracker, ServerOptions}
import i2.dedup.util.Logging

/**
 * Pulls an object from another server: its tree is walked top down, subtrees and chunks found
 * locally are linked (Fetcher.dedup), the rest is fetched in groups (Grouper) and written by an
 * RIObjectWriter (replication.Strategy). The new tree is then published under the object's name.
 */
object ReplicationTaskController extends Logging {
  /**
   * Cache size given to each run's GcIndex.
   */
  private val DirCacheSize = 64

  /** The process id of the started replication, which runs on in the background. */
  def Start(server: BinaryProtocolDedupServer, opts: ServerOptions, replicationTracker: ReplicationTracker,
            metadataIndex: MainIndex, repo2: Repository, metadataFuse: FusedGcIndex.Fuse,
            mainIS: indexing.Strategy, req: ReplicationRequest): Future[String] =
    // register returns None when no further session is allowed, which fails the returned future.
    replicationTracker.register(req.objectId) match {
      case Some(session) =>
        // a failure while setting the run up frees the session too
        Future(run(server, opts, metadataIndex, repo2, metadataFuse, mainIS, req, session)).flatten
          .ensure(replicationTracker.deregister(session))
        // The id is returned without waiting for the run; its outcome is visible only through
        // MetricsReporter.
        Future.value(session.sessionId)
      case None => Future.exception(new IllegalStateException("Too many replications running"))
    }

  private def run(server: BinaryProtocolDedupServer, opts: ServerOptions, metadataIndex: MainIndex, repo2: Repository,
                  metadataFuse: FusedGcIndex.Fuse, mainIS: indexing.Strategy, req: ReplicationRequest,
                  session: ReplicationTracker.Session): Future[Unit] = {
    val r = opts.replication
    val metrics = new Metrics.Collector()
    val client = new ThriftReplicationClient(req.host, req.port, Duration.fromMilliseconds(r.requestTimeout), metrics,
      r.useTls, opts.security.verifyServerCert, r.requestRetries, r.requestFailFast, r.zipkinHost, r.zipkinPort,
      r.zipkinSampleRate)
    val data = ThriftReplicationDataInterface(client) // the slowRepl disk cache when it is on
    val gcHandle = repo2.newHandle()
    val gcIndex = new GcIndex(gcHandle, DirCacheSize, metadataIndex)
    val rawLookup = RawdataLookup(repo2.newHandle(), mainIS)
    val lookup = CombinedLookup(MetadataLookup(gcIndex), rawLookup)
    val writer = new RIObjectWriter(mainIS, new FusedGcIndex(gcIndex, metadataFuse), repo2.newHandle(),
      AsyncIO.writeIo, session)

    // Everything below waits for the remote metadata. A failure there goes straight to reporting
    // and cleanup.
    val result = client.getObjectMetadata(req.objectId).flatMap { om =>
      // Copies 20 bytes from a duplicate, leaving om.treeHash's position unchanged. A shorter
      // buffer makes get throw, which fails the run.
      val root = new Array[Byte](20)
      om.treeHash.duplicate.get(root)
      // Every traversal decision is counted before Grouper groups the fetches using maxGroupSize.
      val rmsgs = Strategy.makeSpool(root, om.treePageId, om.totalBytes)
        .flatMap(_.flatMap(Fetcher.dedup(lookup, Fetcher.replicate(data))))
        .map(_.map { d => metrics.onDecision(d); d })
        .flatMap(_.flatMap(Grouper(data, r.maxGroupSize)))
      rmsgs.flatMap(Strategy(Strategy.Session(session.sessionId, writer), _, session.controlStream)).flatMap {
        // The Strategy yields the page id and hash of the newly written root. targetObjectId
        // renames the copy, and force overwrites an existing object.
        case Some((pageId, hash)) =>
          val oid = req.targetObjectId.getOrElse(req.objectId)
          // lastFullFsck is cleared so the copy carries no FSCK time from the source.
          val hdr = DedupImageHeader(om.copy(treeHash = ByteBuffer.wrap(hash), treePageId = pageId,
            replicationRequest = Some(req), lastFullFsck = None))
          if (req.force) server.forcePublishObject(oid, hdr) else server.publishObject(oid, hdr)
        // None publishes nothing and fails the run.
        case None =>
          Future.exception(new RuntimeException("Replication aborted"))
      }
    }
    // On failure the report includes the source host and port. ensure then frees the client,
    // writer, raw lookup and GC handle.
    result.respond {
      case Return(_) => MetricsReporter.report(session.sessionId, req.objectId, metrics.toLiveStats)
      case Throw(e) => MetricsReporter.reportError(session.sessionId, req.objectId, metrics.toLiveStats,
        s"${req.host}:${req.port}", e)
    }.ensure {
      client.release()
      writer.cleanup()
      rawLookup.cleanup()
      gcHandle.close()
    }.unit
  }
}
