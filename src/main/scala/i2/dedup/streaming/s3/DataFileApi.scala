package i2.dedup.streaming.s3

/** A data file (.ddl) by name and length in bytes, local or on S3. */
trait DataFileApi {
  def name: String
  def length: Long
}
