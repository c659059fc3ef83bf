package i2.dedup.streaming.server

/** Process exit codes. 9 is left out: DataFilesDownloader exits with 9 to ask for a restart. */
object ReturnCode extends Enumeration {
  type RC = Value
  val OtherError = Value(1)
  val NoSuchRepo = Value(2)
  val RepoLocked = Value(3)
  val OutOfMem = Value(4)
}
