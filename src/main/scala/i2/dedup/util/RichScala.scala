/*
 * Implicit helpers add side-effect hooks to Option and Try, most of them returning the original
 * value for chaining, plus a minutes-and-seconds formatter.
 */
package i2.dedup.util

import java.io.InputStream

import scala.io.{Codec, Source}
import scala.util.{Failure, Try}

object RichScala {

  implicit class RichOption[+A](opt: Option[A]) {
    def tap(action: A => Unit): Option[A] = {
      opt.foreach(action)
      opt
    }

    /**
     * True only when the option is Some and its element equals el.
     */
    def contains[A1 >: A](el: A1) = opt.isDefined && opt.get == el
  }

  implicit class RichTry[+A](tr: Try[A]) {
    def onFailure(f: Throwable => Unit): Try[A] = {
      tr match {
        case Failure(e) => f(e)
        case _ =>
      }
      tr
    }

    def mapFailure(f: Throwable => Throwable): Try[A] = {
      tr match {
        // Unlike the other helpers, this replaces the failure's throwable.
        case Failure(e) => Failure(f(e))
        case _ => tr
      }
    }

    def onSuccess(f: A => Unit): Try[A] = {
      if (tr.isSuccess) f(tr.get)
      tr
    }

    def whenError(handler: Throwable => Unit): Try[A] = {
      if (tr.isFailure) tr.failed.foreach(handler)
      tr
    }
  }

  object HumanDuration {
    def apply(millis: Long): String = {
      // Integer division truncates, so 125000 ms gives "2 min 5 sec".
      val secs = millis / 1000
      val min = secs / 60
      val sec = secs % 60
      s"$min min $sec sec"
    }

    def linesFromInputStream(is: InputStream)(implicit codec: Codec): List[String] =
      Source.fromInputStream(is).getLines().toList
  }

}
