package i2.dedup.streaming

/** Severity of the message written with the final state into the status file. */
object MessageLevel extends Enumeration {
  type Level = Value
  val Info, Error = Value
}
