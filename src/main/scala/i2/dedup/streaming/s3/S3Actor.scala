package i2.dedup.streaming.s3

import akka.actor.{Actor, ActorContext, ActorInitializationException, ActorLogging, ActorRef, OneForOneStrategy, Status, SupervisorStrategy}
import akka.util.Timeout
import i2.dedup.repo2.GeneralEventer
import i2.dedup.streaming.bridge.ScalaBridge
import i2.dedup.streaming.s3.S3CoordinatorActor.S3FatalStateException

import scala.concurrent.duration._

/**
 * Base of every S3 actor. A fatal S3 error of a child, or a child that fails to start, is
 * published as S3ActorsFailed, which puts S3 into the Error state; other failures get Akka's
 * default handling.
 */
trait S3Actor extends Actor with ActorLogging {
  import S3Actor._

  object timeouts {
    implicit val fiveSec: Timeout = Timeout(5.seconds)
  }

  /** Callable from any thread: the failure reaches the actor as a message. */
  def failEventually(msg: String, cause: Throwable): Unit = self ! Failed(msg, cause)

  /** Turns a failure from failEventually into an S3FatalStateException for the supervisor. */
  def errorsRaiseBehavior: Receive = {
    case Failed(msg, cause) => throw new S3FatalStateException(msg, cause)
  }

  def handleUnknown(msg: Any, sender: ActorRef, state: String): Unit =
    log.warning("Unexpected message {} from {} while {}", msg, sender, state)

  /** Fails the sender's ask at once instead of letting it time out. */
  def respondReadOnly(): Unit =
    sender() ! Status.Failure(new IllegalStateException("S3 is in readonly mode"))

  private def s3Failures: SupervisorStrategy.Decider = {
    case e @ (_: S3FatalStateException | _: ActorInitializationException) =>
      log.error(e, "S3 actor {} failed", sender())
      GeneralEventer.publishEvent(ScalaBridge.S3ActorsFailed(e))
      SupervisorStrategy.Stop
  }

  /** Partial: what neither decider handles (errors) is escalated. */
  override def supervisorStrategy: SupervisorStrategy =
    OneForOneStrategy()(s3Failures orElse SupervisorStrategy.defaultDecider)

  implicit class UnknownsContext(ctx: ActorContext) {
    /** Pushes b, logging what it does not handle; context.unbecome() returns to the previous behavior. */
    def becomeWithUnknowns(b: Receive): Unit =
      ctx.become(b orElse { case x => handleUnknown(x, sender(), "in a changed behavior") }, discardOld = false)
  }
}

object S3Actor {
  private case class Failed(msg: String, cause: Throwable)
}
