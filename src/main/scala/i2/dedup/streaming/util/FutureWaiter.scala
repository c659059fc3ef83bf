package i2.dedup.streaming.util

import com.twitter.util.{Await, Duration, Future}

trait FutureWaiter {
  implicit class Ops[A](f: Future[A]) {
    /** The future's value; throws its failure, or a TimeoutException after s seconds. */
    def waitSeconds(s: Int): A = Await.result(f, Duration.fromSeconds(s))
  }
}
