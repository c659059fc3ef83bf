/*
 * Wraps a two-thread Twitter timer for repeating work scheduled in milliseconds.
 */
package i2.dedup.streaming.server

import java.util.concurrent.TimeUnit

import com.twitter.util.{Duration, ScheduledThreadPoolTimer, TimerTask}

final class MainScheduler() {
  private[this] val stpt = new ScheduledThreadPoolTimer(2, "SCHEDULER")

  /**
   * f first runs after initial milliseconds, then repeats every period milliseconds until stop.
   */
  def periodic(initial: Long, period: Long)(f: => Unit): TimerTask = {
    val repeat = Duration(period, TimeUnit.MILLISECONDS)
    stpt.schedule(Duration(initial, TimeUnit.MILLISECONDS), repeat)(f)
  }

  def stop(): Unit = {
    stpt.stop()
  }
}
