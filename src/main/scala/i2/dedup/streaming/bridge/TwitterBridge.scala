/*
 * Converts between Twitter and Scala Try and Future by matching each outcome, or by completing a
 * promise of the other kind.
 */
package i2.dedup.streaming.bridge

import com.twitter.{util => T}
import scala.{util => SU}
import scala.{concurrent => C}
import scala.concurrent.duration._

trait TwitterBridge {
  implicit class TwitterTryOpts[T](t: T.Try[T]) {
    def asScala: SU.Try[T] = t match {
      case T.Return(x) => SU.Success(x)
      case T.Throw(e) => SU.Failure(e)
    }
  }

  implicit class ScalaTryOpts[T](t: SU.Try[T]) {
    def asTwitter: T.Try[T] = t match {
      case SU.Success(x) => T.Return(x)
      case SU.Failure(e) => T.Throw(e)
    }
  }

  implicit class TwitterFutureOpts[T](f: T.Future[T]) {
    def asScala: C.Future[T] = {
      val promise = C.Promise[T]()
      // respond fires on success and on failure, so the Scala promise mirrors either outcome.
      f.respond(x => promise.complete(x.asScala))
      promise.future
    }

    def awaitCompletion(): T = T.Await.result(f)
  }

  implicit class ScalaFutureOpts[T](f: C.Future[T]) {
    /**
     * The implicit context runs the callback; ScalaBridge.imports supplies a global one.
     */
    def asTwitter(implicit ec: C.ExecutionContext): T.Future[T] = {
      val promise = T.Promise[T]()
      f.onComplete { x =>
        promise.update(x.asTwitter)
      }
      promise
    }

    /**
     * Blocks with no timeout and rethrows the future's failure.
     */
    def awaitCompletion(): T = C.Await.result(f, Duration.Inf)
  }
}
