/*
 * Runs S3 work through three child actors: a data-file keeper, an object keeper and a snapshot
 * actor. All three are created when the actor starts, and they share one transfer manager that is
 * shut down when the actor stops. Callers wrap work in SendMessage envelopes, which are unwrapped
 * and forwarded by payload type. Snapshot queries and data-file status requests are asked of the
 * matching child, and the reply is piped back to the original sender.
 */
package i2.dedup.streaming.s3

import java.util.concurrent.TimeUnit

import akka.actor.ActorRef
import akka.pattern.pipe
import akka.actor.Props
import akka.pattern.ask
import akka.util.Timeout
import com.amazonaws.services.s3.transfer.TransferManager
import i2.dedup.repo2.GeneralEventer.DataFileDeleted
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.s3.data.{DataFilesKeeper, SnapshotActor}
import i2.dedup.streaming.s3.objects.ObjectFilesKeeper.{BootedSi3Objects, PutSi3ObjectFile}
import S3CoordinatorActor._
import i2.dedup.streaming.s3.data.DataFilesKeeper._
import i2.dedup.streaming.s3.data.SnapshotActor._
import i2.dedup.streaming.s3.objects.ObjectFilesKeeper
object S3CoordinatorActor {

  case class SendMessage(message: Any)

  class S3FatalStateException(message: String, cause: Throwable)
    extends IllegalStateException(message, cause) {
    /**
     * Builds the exception from a message alone, with no cause.
     */
    def this(message: String) = this(message, null)
    /**
     * Reuses the cause's message as its own.
     */
    def this(cause: Throwable) = this(cause.getMessage, cause)
  }

  def props(s3: S3Container, paths: ServerPaths) =
    Props(classOf[S3CoordinatorActor], s3, paths)
}

class S3CoordinatorActor(s3: S3Container,
                         paths: ServerPaths)
  extends S3Actor {
  import context.dispatcher

  var dataKeeper: ActorRef = _
  var objectKeeper: ActorRef = _
  var snapshot: ActorRef = _
  var tm: TransferManager = _

  override def preStart() = {
    // Created before the children because the data-file keeper is handed this same manager.
    tm = s3.createTransferManager()
    dataKeeper = context.actorOf(
      DataFilesKeeper.props(s3, paths, tm), "df-keeper")
    objectKeeper = context.actorOf(
      ObjectFilesKeeper.props(s3), "obj-keeper")
    // Created after dataKeeper because the snapshot actor takes that reference.
    snapshot = context.actorOf(SnapshotActor.props(s3, dataKeeper, paths),
      "snapshot")

    log.info("S3Coordinator actor is up!")
    if (s3.isReadonly) {
      log.info("Readonly mode is enabled. No changes to S3 will be made")
    }
  }

  override def postStop() = {
    // Passing false leaves the underlying S3 client open while pending transfers are aborted.
    tm.shutdownNow(false)
    log.info("S3Coordinator actor is down!")
  }

  def receive: Receive = {
    case SendMessage(m: BootedSi3Objects) => objectKeeper ! m
    case SendMessage(m: PutSi3ObjectFile) => objectKeeper ! m

    case SendMessage(m: LocalDataFilePersisted) => dataKeeper ! m
    case SendMessage(m: DataFileDeleted) => dataKeeper ! m
    case SendMessage(m: DownloadDataFiles) => dataKeeper ! m
    case SendMessage(m: SyncRemote) => dataKeeper ! m
    case SendMessage(StopDownload) => dataKeeper ! StopDownload

    // This catch-all must stay after the typed cases above, or it would swallow every envelope.
    case SendMessage(unknownMessage) =>
      log.error("Could not delegate message `{}` to any known s3 actor",
        unknownMessage)

    case m @ (SnapshotStatus | _: SnapshotRequest) =>
      // If the child does not answer within one minute, pipeTo sends the sender a Status.Failure
      // instead of a reply.
      implicit val t = Timeout(1, TimeUnit.MINUTES)
      (snapshot ? m) pipeTo sender()

    case m: LocalDataFileUploaded => snapshot ! m

    case S3DataFilesStatusRequest =>
      // Passes self as the ask's sender, with a five-second timeout.
      dataKeeper.ask(S3DataFilesStatusRequest)(timeouts.fiveSec, self) pipeTo sender()
  }
}
