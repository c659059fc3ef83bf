package i2.dedup.streaming.server

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.nio.file.StandardCopyOption.{ATOMIC_MOVE, REPLACE_EXISTING}
import java.time.Instant

import i2.dedup.streaming.MessageLevel

/** The states of the server process, as external tools read them from the status file. */
object Si3Status extends Enumeration {
  type State = Value
  val Starting, Reindex, Running, Stopping, Stopped, Halted = Value
}

/**
 * The machine-readable status of the server process: state, level, message, time and PID as
 * key=value lines. Every write replaces the file atomically.
 */
class Si3StatusFile(val path: Path) {
  @volatile private[this] var shutdownMessage = Option.empty[(MessageLevel.Level, String)]

  def writeInfoMessage(s: Si3Status.State, msg: String): Unit = write(s, MessageLevel.Info, msg)
  def writeErrorMessage(s: Si3Status.State, msg: String): Unit = write(s, MessageLevel.Error, msg)

  /** Remembers the message the shutdown hook writes with the final state. */
  def setShutdownMessage(l: MessageLevel.Level, msg: String): Unit = shutdownMessage = Some((l, msg))

  /** Writes the final Stopped state with the remembered message, or an Info line without one. */
  def writeShutdownMessage(): Unit = {
    val (l, msg) = shutdownMessage.getOrElse((MessageLevel.Info, "Server stopped"))
    write(Si3Status.Stopped, l, msg)
  }

  private[this] def write(s: Si3Status.State, l: MessageLevel.Level, msg: String): Unit = synchronized {
    val pid = DedupServerInstance.getProcessId.fold("NA")(_.toString)
    val text = s"state=$s\nlevel=$l\nmessage=${String.valueOf(msg).replace('\n', ' ')}\n" +
      s"time=${Instant.now}\npid=$pid\n"
    val tmp = path.resolveSibling(path.getFileName.toString + ".tmp")
    Files.write(tmp, text.getBytes(UTF_8))
    Files.move(tmp, path, REPLACE_EXISTING, ATOMIC_MOVE)
  }
}
