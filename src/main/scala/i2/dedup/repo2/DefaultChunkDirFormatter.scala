/*
 * Builds a chunk directory inside a slice of a caller buffer. The constructor writes magic, id and
 * flags after HDR_LENGTH, and append adds 37-byte entries. finish sets the id and lead id, hashes
 * the body and writes a chunk header at the slice start.
 */
package i2.dedup.repo2

import i2.dedup.ShaHash
import java.nio.ByteBuffer
import DefaultFormatter._

class DefaultChunkDirFormatter(_id: Long,
                               backingBuffer: ByteBuffer,
                               flags: Byte = 0) extends ChunkDirFormatter {
  /**
   * Positions are relative to the slice; the write position skips the 20-byte lead id slot that
   * finish fills in.
   */
  private[this] val dir = backingBuffer.slice().position(HDR_LENGTH).asInstanceOf[ByteBuffer]
    .putInt(CHUNKDIR_ACTIVE_MAGIC).putLong(_id)
    .put(flags).position(HDR_LENGTH + 4 + 8 + 1 + 20).asInstanceOf[ByteBuffer]
  
  // each entry: hash(20) + pageId(8) + offset(8) + chunkType(1)
  override val capacity: Int = dir.remaining() / (20 + 8 + 8 + 1)
  
  override def append(hash: ChunkHash, pageId: PageId, offset: Long, chunkType: ChunkType.Type) {
    dir.put(hash).putLong(pageId).putLong(offset).put(chunkType)
  }
  
  override def canAppend: Boolean = dir.remaining() >= 20 + 8 + 8 + 1
  
  override def byteSize = dir.position() - HDR_LENGTH
  
  override def finish(id: Long, leadId: LeadId): (Array[Byte], ByteBuffer) = {
    require(leadId.length == 20)
    dir.putLong(HDR_LENGTH + 4, id)
    
    // Flipping a duplicate caps the limit at the written end without moving dir; the hash covers
    // HDR_LENGTH up to there.
    val hdr = dir.duplicate().flip().asInstanceOf[ByteBuffer]
    hdr.position(HDR_LENGTH + 4 + 8 + 1)
    hdr.put(leadId)
    hdr.position(HDR_LENGTH)
    
    val hdrSize = hdr.remaining()
    val hash = ShaHash(hdr)
    hdr.position(0)
    
    hdr.putShort(CHUNK_MAGIC).putInt(hdrSize).put(ChunkType.Page).put(hash.value)
    hdr.position(0)
    (hash.value, hdr)
  }
  
  override def snapshot = {
    val buf = dir.asReadOnlyBuffer()
    // The read-only view's flip leaves dir untouched, and the copy keeps magic, id and flags ahead
    // of the entries.
    buf.flip().position(HDR_LENGTH)
    val bufCopy = ByteBuffer.allocate(buf.remaining())
    bufCopy.put(buf).flip()
    DefaultFormatter.chunkDir(bufCopy)
  }
}
