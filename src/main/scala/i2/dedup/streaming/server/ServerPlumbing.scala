package i2.dedup.streaming.server

import java.util.concurrent.atomic.AtomicReference

import com.twitter.finagle.util.DefaultTimer
import com.twitter.util.{Duration, Future}
import i2.dedup.streaming.job.SoftIntr

/**
 * The server's exclusive long-running tasks: one slot each for GC, FSCK, repository repair and
 * repository snapshot. A slot holds the task's interruptor and its result while it runs.
 */
trait ServerPlumbing {
  type Task = (SoftIntr, Future[Any])
  type Slot = AtomicReference[Option[Task]]

  def gcIntr: Slot
  def fsckIntr: Slot
  def repairIntr: Slot
  def snapshotIntr: Slot

  def isSomethingRunning: Boolean

  def startGc(task: () => Task): Future[Unit]
  def stopGc(): Future[Unit]
  def startFsck(task: () => Task): Future[Unit]
  def stopFsck(): Future[Unit]
  def startRepair(task: () => Task): Future[Unit]
  def stopRepair(): Future[Unit]
  def startRepoSnapshot(task: () => Task): Future[Unit]
  def stopRepoSnapshot(): Future[Unit]

  /** Asks every running task to stop; the result completes when all have ended, or fails after d. */
  def stopTM(d: Duration): Future[Unit]
}

/**
 * Only one task runs at a time. start* checks that no slot is taken, runs the factory and
 * registers its result under one lock; the slot is cleared when the task's future completes.
 * stop* asks the task to stop (scheduleStop, never apply(), which may itself stop a task) and
 * returns its future.
 */
trait TaskManager extends ServerPlumbing {
  val gcIntr, fsckIntr, repairIntr, snapshotIntr: Slot = new AtomicReference(Option.empty[Task])
  private[this] def slots = Seq(gcIntr, fsckIntr, repairIntr, snapshotIntr)

  def isSomethingRunning: Boolean = slots.exists(_.get.isDefined)

  def startGc(task: () => Task): Future[Unit] = start(gcIntr, "GC", task)
  def stopGc(): Future[Unit] = stop(gcIntr)
  def startFsck(task: () => Task): Future[Unit] = start(fsckIntr, "FSCK", task)
  def stopFsck(): Future[Unit] = stop(fsckIntr)
  def startRepair(task: () => Task): Future[Unit] = start(repairIntr, "Repository repair", task)
  def stopRepair(): Future[Unit] = stop(repairIntr)
  def startRepoSnapshot(task: () => Task): Future[Unit] = start(snapshotIntr, "Repository snapshot", task)
  def stopRepoSnapshot(): Future[Unit] = stop(snapshotIntr)

  def stopTM(d: Duration): Future[Unit] =
    Future.join(slots.map(stop)).within(DefaultTimer, d)

  private[this] def start(slot: Slot, name: String, task: () => Task): Future[Unit] = synchronized {
    if (isSomethingRunning) Future.exception(new IllegalStateException(
      s"$name not started: GC, FSCK, repository repair or repository snapshot is already running"))
    else Future {
      val t = task()
      slot.set(Some(t))
      t._2.ensure(synchronized { if (slot.get.exists(_ eq t)) slot.set(None) })
      ()
    }
  }

  private[this] def stop(slot: Slot): Future[Unit] = slot.get match {
    case Some((intr, f)) =>
      intr.scheduleStop()
      f.unit
    case None => Future.Done
  }
}
