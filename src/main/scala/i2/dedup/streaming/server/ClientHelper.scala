package i2.dedup.streaming.server

import ReturnCode._

/** Ends the process of a command with a return code. */
trait ClientHelper {
  def exit(v: RC = OtherError): Unit
}
