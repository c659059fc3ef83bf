package i2.dedup.streaming.job

/** A cooperative stop request; apply() tells a running job whether it should stop. */
trait SoftIntr extends (() => Boolean) {
  /** Requests the stop; true if it was taken. */
  def scheduleStop(): Boolean
  def isStopScheduled: Boolean
  def apply(): Boolean
}

class SimpleInterruptor extends SoftIntr {
  @volatile private[this] var stop = false

  def scheduleStop(): Boolean = {
    stop = true
    true
  }
  def isStopScheduled: Boolean = stop
  def apply(): Boolean = stop
}
