package i2.dedup.streaming.util

import java.util.concurrent.{ExecutorService, Executors}

import scala.concurrent.ExecutionContext

import com.twitter.concurrent.NamedPoolThreadFactory
import com.twitter.util.{Future, FuturePool}

/**
 * The shared thread pools for blocking reads and writes. Set readThreads and writeThreads before
 * the pools are first used; they are created then.
 */
object AsyncIO {
  @volatile var readThreads: Int = 4
  @volatile var writeThreads: Int = 1

  private[this] lazy val readExecutor: ExecutorService =
    Executors.newFixedThreadPool(readThreads, new NamedPoolThreadFactory("io-read", makeDaemons = true))
  private[this] lazy val writeExecutor: ExecutorService =
    Executors.newFixedThreadPool(writeThreads, new NamedPoolThreadFactory("io-write", makeDaemons = true))

  lazy val readIo: FuturePool = FuturePool(readExecutor)
  lazy val writeIo: FuturePool = FuturePool(writeExecutor)

  /** The read pool for Scala futures and Akka schedules. */
  lazy val readEc: ExecutionContext = ExecutionContext.fromExecutorService(readExecutor)

  def read[A](f: => A): Future[A] = readIo(f)
  def read[A](f: () => A)(implicit d: DummyImplicit): Future[A] = readIo(f())
  def write[A](f: () => A): Future[A] = writeIo(f())

  /** Stops both pools, interrupting running tasks. */
  def forceShutdown(): Unit = {
    readExecutor.shutdownNow()
    writeExecutor.shutdownNow()
  }
}
