package i2.dedup.metric

import java.util.concurrent.atomic.{AtomicLong, LongAdder}

/** A registered metric; report is its line in the periodic log. */
trait Metric {
  def report: String
}

class Counter extends Metric {
  private[this] val n = new AtomicLong
  def inc(): Unit = n.incrementAndGet()
  def dec(): Unit = n.decrementAndGet()
  def count: Long = n.get
  def report: String = s"count=$count"
}

/** Counts events; reports the total and the mean rate per second since creation. */
class Meter extends Metric {
  private[this] val start = System.nanoTime
  private[this] val n = new LongAdder
  def mark(): Unit = n.increment()
  def count: Long = n.sum
  def report: String = f"count=$count%d rate=${count * 1e9 / math.max(1L, System.nanoTime - start)}%.2f/s"
}

/** Count, min, max and mean of the values seen. */
class Histogram extends Metric {
  private[this] var n, sum = 0L
  private[this] var min = Long.MaxValue
  private[this] var max = Long.MinValue
  def update(v: Long): Unit = synchronized {
    n += 1
    sum += v
    min = math.min(min, v)
    max = math.max(max, v)
  }
  protected def fmt(v: Double): String = f"$v%.1f"
  def report: String = synchronized {
    if (n == 0) "count=0" else s"count=$n min=${fmt(min)} max=${fmt(max)} mean=${fmt(sum.toDouble / n)}"
  }
}

/** Durations, updated in nanoseconds and reported in milliseconds. */
class Timer extends Histogram {
  override protected def fmt(v: Double): String = f"${v / 1e6}%.3fms"
}
