package i2.dedup.streaming.util

import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import scala.io.Codec
import scala.util.Try

import com.amazonaws.services.s3.transfer.TransferProgress
import i2.dedup.util.RichScala

object Commons {
  /** The file's content without surrounding white space, or None if it cannot be read. */
  def readStringOptional(p: Path): Option[String] =
    Try(new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim).toOption

  def fileName(p: Path): String = p.getFileName.toString

  def fileSize(p: Path): Long = Files.size(p)

  def progressToPercentage(p: TransferProgress): Int = p.getPercentTransferred.toInt

  /** done as a whole percentage of total; 100 when total is 0. */
  def toPercentage(total: Long, done: Long): Int = if (total == 0) 100 else (done * 100L / total).toInt

  def linesFromInputStream(is: InputStream)(implicit codec: Codec): Seq[String] =
    RichScala.HumanDuration.linesFromInputStream(is)
}
