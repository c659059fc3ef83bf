package i2.dedup.streaming

import java.util.UUID

import com.twitter.concurrent.Spool
import com.twitter.util.{Future, Promise}
import i2.dedup.streaming.ReplicationTracker._
import i2.dedup.streaming.replication.StreamMsg.{Abort, ControlMsg}
import i2.dedup.util.Logging

import scala.collection.mutable

object ReplicationTracker {
  /**
   * One running replication of object oid. Messages sent to it (Snapshot, Abort) appear in order on
   * controlStream, which the session hands to replication.Strategy.
   */
  final class Session(val sessionId: String, val oid: String) {
    private[this] var tail = new Promise[Spool[ControlMsg]]
    val controlStream: Future[Spool[ControlMsg]] = tail

    def send(m: ControlMsg): Unit = synchronized {
      val next = new Promise[Spool[ControlMsg]]
      tail.setValue(m *:: next)
      tail = next
    }

    override def toString = s"Session($sessionId, $oid)"
  }

  type SessionCollection = Seq[Session]
}

/** The running replication sessions, at most concurrency at a time. */
class ReplicationTracker(concurrency: Int) extends Logging {
  private[this] val sessions = mutable.LinkedHashMap.empty[String, Session]

  /** A new session for oid, or None when concurrency sessions are already running. */
  def register(oid: String): Option[Session] = synchronized {
    if (sessions.size >= concurrency) None
    else {
      val s = new Session(UUID.randomUUID.toString, oid)
      sessions(s.sessionId) = s
      logger.debug("Now tracking " + s)
      Some(s)
    }
  }

  def deregister(s: Session): Unit = synchronized { sessions -= s.sessionId }

  /** The running sessions, oldest first. */
  def listSessions: Future[SessionCollection] = Future.value(synchronized(sessions.values.toList))

  /**
   * Sends Abort to the session; Strategy acts on it with the next message it handles. False when no
   * session has this id.
   */
  def abortSession(sessionId: String): Future[Boolean] = synchronized(sessions.get(sessionId)) match {
    case Some(s) =>
      logger.info("Aborting replication " + s)
      s.send(Abort(new Promise[Unit]))
      Future.True
    case None => Future.False
  }
}
