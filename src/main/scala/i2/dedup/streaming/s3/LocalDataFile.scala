package i2.dedup.streaming.s3

import java.nio.file.Path

/** A finished local logfile; force uploads it even when S3 has one of the same name and length. */
case class LocalDataFile(name: String, length: Long, path: Path, force: Boolean) extends DataFileApi
