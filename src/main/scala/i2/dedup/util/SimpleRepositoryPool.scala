/*
 * Hands out one SimpleFileRepository per resolved file path, cached in a map shared by all
 * callers. Each new repository gets its own single-thread executor and a shutdown hook that forces
 * a final write.
 */
package i2.dedup.util

import java.nio.file.Path
import java.util.concurrent.{ConcurrentHashMap, Executors}

import com.twitter.concurrent.NamedPoolThreadFactory
import com.twitter.util.{ExecutorServiceFuturePool, FuturePool}

object SimpleRepositoryPool extends Logging {
  private[util] val repos = new ConcurrentHashMap[String, SimpleFileRepository]()

  def openRepoAt(path: Path, file: String): SimpleFileRepository = Option(repos.get(path.resolve(file).toString)).getOrElse {
    // Re-checked under the lock so concurrent callers never create two repositories or executors
    // for one file; keyed by the file's full path.
    repos.synchronized {
      Option(repos.get(path.resolve(file).toString)).getOrElse {
        val filePath = path.resolve(file)
        val pool = createPool(s"sfr-$file")
        val repo = new SimpleFileRepository(filePath)(pool)
        logger.info("Created simple repository for file {}", filePath)
        // The repository is closed before its executor shuts down, because close submits the final
        // write to that same pool.
        sys.addShutdownHook {
          logger.info("Closing sfr-{} executor...", file)
          repo.close()
          pool.executor.shutdown()
        }
        repos.put(filePath.toString, repo)
        repo
      }
    }
  }

  /**
   * One thread means a repository's operations run one at a time, in submission order.
   */
  def createPool(name: String): ExecutorServiceFuturePool = FuturePool(Executors.newSingleThreadExecutor(
    new NamedPoolThreadFactory(name, makeDaemons = false)
  ))

  case class Store(storePath: Path) {
    /**
     * For example, Store(/data).repo("ids") opens /data/ids.simple.
     */
    def repo(repoPath: String): SimpleFileRepository = openRepoAt(storePath, repoPath + ".simple")
  }
}
