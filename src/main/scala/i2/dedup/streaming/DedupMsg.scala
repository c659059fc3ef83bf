package i2.dedup.streaming

/** A message to the engine of an upload session, sent through its broker. */
trait DedupMsg

/** Ends the upload session's engine; userCanceled when the client aborted the object. */
case class End(userCanceled: Boolean) extends DedupMsg
