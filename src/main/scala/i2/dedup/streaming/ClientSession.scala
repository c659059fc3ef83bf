package i2.dedup.streaming

import i2.dedup.util.Logging

/** The client connection an upload engine works for; its messages are logged under its name. */
class ClientSession(val name: String) extends Logging {
  def error(msg: String): Unit = logger.error(s"[$name] $msg")
  def error(msg: String, e: Throwable): Unit = logger.error(s"[$name] $msg", e)
  def debug(msg: String): Unit = logger.debug(s"[$name] $msg")
}
