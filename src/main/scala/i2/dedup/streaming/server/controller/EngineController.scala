package i2.dedup.streaming.server.controller

import com.twitter.concurrent.Broker
import com.twitter.util.{Future, Promise}
import i2.dedup.repo2.ChunkDir
import i2.dedup.streaming.engine.{DefaultStatsHandle, Engine, EngineTracker}
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.repository.{PageTracker, Repository}
import i2.dedup.streaming.{ClientSession, DedupMsg, DedupStats, End}
import i2.dedup.util.Logging

import scala.collection.concurrent.TrieMap

/**
 * One engine per upload session, tracked by the EngineTracker through a broker. The broker's
 * loop runs Snapshot (sent by GC) and End on Engine.appender, the thread of the engine's appends.
 */
object EngineController extends Logging {
  /** Asks an upload engine for the chunk dirs it holds in memory, for a concurrent GC. */
  final case class Snapshot(p: Promise[Seq[ChunkDir]]) extends DedupMsg

  private[this] val brokers = TrieMap.empty[ClientSession, Broker[DedupMsg]]

  def NewEngine(engineTracker: EngineTracker, repo2: Repository, mainIS: Strategy, sess: ClientSession,
                pageTracker: PageTracker, cb: (DedupStats, Engine) => Unit): Future[Unit] = Future {
    val stats = new DedupStats
    val engine = new Engine(repo2.newHandle(), new DefaultStatsHandle(stats), mainIS, pageTracker, Some(sess))
    val broker = new Broker[DedupMsg]
    brokers(sess) = broker
    receive(broker, engine)
    engineTracker.track(broker)
    cb(stats, engine)
  }

  /**
   * End(userCanceled = false) follows engine.cleanup() of a finished object; a canceled engine
   * only closes its handle, so nothing of the half-stored object is published.
   */
  def StopEngine(engineTracker: EngineTracker, sess: ClientSession, userCanceled: Boolean): Future[Unit] =
    brokers.remove(sess) match {
      case Some(broker) => engineTracker.stopEngine(broker, End(userCanceled))
      case None => Future.Unit
    }

  private[this] def receive(broker: Broker[DedupMsg], engine: Engine): Unit = broker.recv.sync().onSuccess {
    case Snapshot(p) =>
      Engine.appender(engine.snapshot()).proxyTo(p)
      receive(broker, engine)
    case End(true) =>
      Engine.appender(engine.shandle.close())
    case End(false) =>
    case other =>
      logger.warn(s"Engine ignores message $other")
      receive(broker, engine)
  }
}
