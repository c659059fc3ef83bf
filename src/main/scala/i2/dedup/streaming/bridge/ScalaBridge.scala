/*
 * Merges both bridges' conversions into one importable object, adds tuple concatenation, and
 * offers a global execution context.
 */
package i2.dedup.streaming.bridge

import scala.concurrent.ExecutionContext

trait ScalaBridge extends TwitterBridge with AkkaBridge {
  implicit class RichTupleList[T](tup: (Seq[T], Seq[T])) {
    def concated: Seq[T] = tup._1 ++ tup._2
  }

  object imports {
    implicit val ec: ExecutionContext = ExecutionContext.Implicits.global
  }
}

object ScalaBridge extends ScalaBridge
