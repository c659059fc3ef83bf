/*
 * Aliases page ids and references to Long, and hashes and lead ids to byte arrays.
 */
package i2.dedup

package object repo2 {
  type PageId = Long
  type ChunkHash = Array[Byte]
  type PageReference = Long
  type LeadId = Array[Byte]
}
