package i2.dedup.metric

import java.util.concurrent.{ConcurrentHashMap, Executors, TimeUnit}

import scala.collection.JavaConverters._

import com.twitter.concurrent.NamedPoolThreadFactory
import i2.dedup.util.Logging

/**
 * Metrics by name. Asking twice for a name gives the same metric; asking for it as another kind
 * fails with a ClassCastException.
 */
object DefaultMetricRegistry extends Logging {
  private[this] val metrics = new ConcurrentHashMap[String, Metric]

  private[this] def register[M <: Metric](name: String)(create: => M): M =
    metrics.computeIfAbsent(name, _ => create).asInstanceOf[M]

  def timer(name: String): Timer = register(name)(new Timer)
  def counter(name: String): Counter = register(name)(new Counter)
  def meter(name: String): Meter = register(name)(new Meter)
  def histogram(name: String): Histogram = register(name)(new Histogram)

  private[this] lazy val reporter =
    Executors.newSingleThreadScheduledExecutor(new NamedPoolThreadFactory("metrics", makeDaemons = true))

  /** Logs every registered metric, sorted by name, each period. */
  def startReporting(period: Long, unit: TimeUnit): Unit =
    reporter.scheduleAtFixedRate(new Runnable {
      def run(): Unit = metrics.asScala.toSeq.sortBy(_._1).foreach { case (name, m) =>
        logger.info(s"metric $name ${m.report}")
      }
    }, period, period, unit)
}
