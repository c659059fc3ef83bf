package i2.dedup.repo2.fs

import java.nio.file.{Files, Path}

import i2.dedup.repo2.Constants._

import scala.collection.JavaConverters._
import scala.collection.immutable.SortedMap

object LogfileDirectory {
  /**
   * Main-index references are (offset << 12) | idx, so logfile ids must stay below 2^20 for them
   * to remain non-negative; LOGFILE_ID_MAX_VALUE is looser than that.
   */
  val MAX_LOGFILE_ID: Long = (1L << 20) - 1

  private[this] val Name = """(\d{19})\.ddl""".r

  /** The file is named after the logfile's start offset, as 19 zero-padded decimal digits. */
  def logfilePath(dir: Path, id: Long): Path =
    dir.resolve(f"${id << LOGFILE_OFFSET_SHIFT}%019d.ddl")

  /** The logfiles in dir by id; anything else there (such as tmp/) is ignored. */
  def list(dir: Path): SortedMap[Long, Path] = {
    val files = Files.list(dir)
    try {
      SortedMap(files.iterator.asScala.map(p => (p, p.getFileName.toString)).collect {
        case (p, Name(start)) if (start.toLong & LOGFILE_OFFSET_MASK) == 0 && Files.isRegularFile(p) =>
          (start.toLong >>> LOGFILE_OFFSET_SHIFT) -> p
      }.toSeq: _*)
    } finally {
      files.close()
    }
  }
}

object PathUtil {
  def createDirectoryIfNotExists(p: Path): Unit =
    if (!Files.isDirectory(p)) Files.createDirectories(p)
}
