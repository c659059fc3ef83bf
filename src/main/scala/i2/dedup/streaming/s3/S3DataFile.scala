package i2.dedup.streaming.s3

import com.amazonaws.services.s3.model.S3ObjectSummary

import scala.util.Try

case class S3DataFile(name: String, length: Long) extends DataFileApi {
  def key(prefix: String): String = s"$prefix/$name"
}

object S3DataFile {
  /** None for a folder marker (a key ending in '/'). */
  def of(s: S3ObjectSummary): Option[S3DataFile] =
    if (s.getKey.endsWith("/")) None
    else Some(S3DataFile(S3Parser.getFileName(s.getKey), s.getSize))

  /** Reads a "name:length" line of the alive list; None for a blank or malformed line. */
  def deserialize(line: String): Option[S3DataFile] = {
    val i = line.lastIndexOf(':')
    if (i <= 0) None
    else Try(S3DataFile(line.substring(0, i), line.substring(i + 1).trim.toLong)).toOption
  }
}
