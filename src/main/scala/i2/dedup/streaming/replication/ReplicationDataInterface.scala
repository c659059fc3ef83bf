/*
 * Fetches chunk binaries for replication, and getChunkDir parses a fetched chunk into a ChunkDir
 * and checks its lead id against the requested hash.
 */
package i2.dedup.streaming.replication

import java.util
import java.nio.ByteBuffer
import i2.dedup.repo2._
import com.twitter.util.Future

trait ReplicationDataInterface {

  def getChunksFromTree(hash: ByteBuffer, pageId: PageId, filter: ByteBuffer): Future[ByteBuffer]

  def getSingleChunkBinary(hash: ByteBuffer, pageId:PageId): Future[ByteBuffer]

  def getChunkDir(hashRaw: ByteBuffer, pageId: PageId): Future[ChunkDir] = {
    getSingleChunkBinary(hashRaw, pageId).flatMap{
      chunk =>
        Future{
          val cdir = DefaultFormatter.chunkDir(chunk)

          // verify hash
          val hash = new Array[Byte](20)
          // duplicate leaves the caller's position unchanged; the first 20 bytes are compared, and
          // a shorter buffer throws BufferUnderflowException.
          hashRaw.duplicate().get(hash)
          if (!util.Arrays.equals(cdir.leadId, hash)) throw new HashMismatchException(cdir.leadId, hash)

          cdir
        }
    }
  }

}
