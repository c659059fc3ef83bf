/*
 * Holds repository-wide sizes and format constants, several derived from one another.
 */
package i2.dedup.repo2

object Constants {
  import i2.dedup.SizeUnits._
  
  val DDL_VERSION_MAJ: Byte = 1
  val DDL_VERSION_MIN: Byte = 1
  val ZERO_LEADID: LeadId = new Array[Byte](20)
  
  val HDR_SIZE: Long = 128.kb
  
  val PSWD_HASH_SIZE = 40
  
  val LOGFILE_CAPACITY: Int = 2048
  val LOGFILE_OFFSET_SHIFT: Int = 31
  /**
   * With a shift of 31, the offset mask is 2^31-1 and the id limit is 2^(63-31)-1 = 4294967295, so
   * together they fit in 63 bits.
   */
  val LOGFILE_OFFSET_MASK: Long = (1L << LOGFILE_OFFSET_SHIFT) - 1
  val LOGFILE_ID_MAX_VALUE: Long = (1L << (63 - LOGFILE_OFFSET_SHIFT)) - 1
  
  val REPLICATION_BUFFER: Int = 2.mb
  
  val CHUNK_HEADER_BYTES: Int = 22
  val MAX_CHUNK_BODY_SIZE: Int = 64.kb
  val MAX_CHUNK_SIZE: Int = CHUNK_HEADER_BYTES + MAX_CHUNK_BODY_SIZE
  val AVG_CHUNK_SIZE: Int = 12.kb
}
