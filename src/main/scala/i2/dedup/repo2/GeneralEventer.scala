package i2.dedup.repo2

import i2.dedup.util.Logging

import java.nio.file.Path
import scala.concurrent.Future
import scala.util.{Failure, Success}

/**
 * Synchronized static event publisher, that allows to react on repository events.
 */
object GeneralEventer extends Logging {

  type EventHandler = PartialFunction[Event, Unit]

  // object to hold subscribers data
  case class EventStore(subscribers: Map[String, EventHandler])

  @volatile
  private var eventStore = EventStore(Map.empty)

  def publishEvent(event: Event): Unit = {
    import concurrent.ExecutionContext.Implicits.global
    // Reads one volatile snapshot without a lock; subscription changes apply from the next event.
    eventStore.subscribers.collect {
      case (subscriber, handler) if handler.isDefinedAt(event) =>
        // Each handler runs on its own future in the global pool, so handlers run concurrently in
        // no set order; errors are only logged, never returned to the publisher.
        Future(handler(event)) onComplete {
          case Success(_) =>
            logger.debug("Event of type {} handled by {}",
              event.getClass.getSimpleName, subscriber)
          case Failure(e) =>
            logger.error(s"$subscriber could not handle $event due to error", e)
        }
    }
  }

  /**
   * Synchronized so concurrent updates are never lost; an existing name's handler is replaced.
   */
  def subscribe(subscriber: String)(handler: EventHandler): Unit = synchronized {
    eventStore = EventStore(eventStore.subscribers + (subscriber -> handler))
  }

  def unsubscribe(subscriber: String): Unit = synchronized {
    eventStore = EventStore(eventStore.subscribers - subscriber)
  }

  def containsSubscriber(subscriber: String) = eventStore.subscribers.contains(subscriber)

  sealed trait Event
  trait Command extends Event

  /**
   * Published when data file writing ended.
   *
   * @param path file path.
   * @param length file length, if known.
   * @param force whether the file should be forced.
   */
  case class DataFilePersisted(path: Path, length: Option[Long] = None, force: Boolean = false) extends Event

  /**
   * Published when data file removed.
   *
   * @param path file path.
   */
  case class DataFileDeleted(path: Path) extends Event

  /**
   * Published when object file was added.
   *
   * @param path file path
   */
  case class ObjectFileAdded(path: Path) extends Event

  /**
   * Published when repository finished booting.
   */
  case object RepositoryBooted extends Event
}
