package i2.dedup.metric

object Helper {
  /** Runs body, records its duration in t (also when it throws) and returns its value. */
  def time[A](t: Timer)(body: => A): A = {
    val start = System.nanoTime
    try body finally t.update(System.nanoTime - start)
  }
}
