package i2.dedup.streaming.repository

/** Flushes the repository once pages were written and no write came for idleThreshold ms. */
class RepositoryFlusher(idleThreshold: Long, repo: Repository) extends Runnable {
  def run(): Unit = if (repo.needFlush(idleThreshold)) repo.flush()
}
