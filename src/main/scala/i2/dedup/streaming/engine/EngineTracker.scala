/*
 * Keeps the list of live engine brokers inside a single receive loop, so all list changes and
 * broadcasts go through one tracker broker. Public methods only post messages; the loop takes one
 * message at a time, updates the list and re-arms itself.
 */
package i2.dedup.streaming.engine

import com.twitter.util.{Future, Promise}
import i2.dedup.streaming.{DedupMsg, End}
import com.twitter.concurrent.Broker
import i2.dedup.streaming.engine.EngineTracker._
import scala.collection.mutable.ArrayBuffer
import i2.dedup.util.Logging

object EngineTracker {
	sealed trait TrackerMsg
	final case class New(broker: Broker[DedupMsg]) extends TrackerMsg
	final case class StopEngine(broker: Broker[DedupMsg], msg: End) extends TrackerMsg
	final case class Broadcast[A](promise: Promise[Seq[A]], msg: Broker[DedupMsg] => Future[A]) extends TrackerMsg
}

class EngineTracker extends Logging {
	private val tracker = new Broker[TrackerMsg]

	// Started from the constructor, so the loop is already waiting before any caller can send.
	receiveLoop(ArrayBuffer.empty[Broker[DedupMsg]])

	// Handles one message, then re-arms itself with the current engine list
	private[this] def receiveLoop(engines: ArrayBuffer[Broker[DedupMsg]]) {
		tracker.recv {
			case New(broker) =>
				logger.debug("Now tracking " + broker)
				receiveLoop(engines += broker)

			case StopEngine(broker, msg) =>
				logger.debug("Stopping engine " + broker)
				engines -= broker
				logger.debug("Dumping list of tracked engines (total %d):".format(engines.length))
				engines.foreach(engine => logger.debug("Engine: " + engine))
				logger.debug("Finished engine list.")
				// The End message reaches the engine only after it has left the list, so later
				// broadcasts skip it.
				broker ! msg
				receiveLoop(engines)

			case Broadcast(promise, msg) =>
				// Results come back in list order; if any engine's future fails, the promise
				// fails.
				Future.collect(engines map msg) proxyTo promise
				receiveLoop(engines)
		}.sync() onFailure { e =>
			logger.error("Failed to execute EngineTracker: " + e, e)
		}
	}

	def track(broker: Broker[DedupMsg]) = tracker ! New(broker)

	def stopEngine(broker: Broker[DedupMsg], msg: End) = tracker ! StopEngine(broker, msg)

	def broadcast[A](msg: Broker[DedupMsg] => Future[A]): Future[Seq[A]] = {
		val p = new Promise[Seq[A]]
		tracker ! Broadcast(p, msg)
		p
	}
}
