/*
 * Accumulates write statistics from chunk events and flushes them into DedupStats and EngineMetric
 * meters when a page completes. Data bytes and raw-chunk counts build up until doneRawPage;
 * metadata bytes and chunks build up until doneMetadataPage or a Chunk.Page, and each flush zeroes
 * its counters.
 */
package i2.dedup.streaming.engine

import i2.dedup.repo2.Chunk
import i2.dedup.streaming.DedupStats

class DefaultStatsHandle(objStats: DedupStats) extends StatsHandle {
	import EngineMetric._
	private[this] var newBytes: Long = 0
	private[this] var newMdBytes: Long = 0
	private[this] var avoidedBytes: Long = 0
	private[this] var compressedBytes = 0L
	private[this] var rawChunks = 0
	private[this] var mdChunks = 0

	override def compressionEffect() = compressedBytes

	override def newChunk(chunk: Chunk.Type) {
		chunk match {
			case c: Chunk.Raw =>
				rawChunkSize.update(c.bytesOnPage)
				newBytes += c.bytesOnPage
				rawChunks += 1

			case c: Chunk.Compressed =>
				rawChunkSize.update(c.bytesInData)
				compressedChunkSize.update(c.bytesOnPage)
				newBytes += c.bytesOnPage
				// Savings are input size minus stored size, e.g. 4096 data bytes stored in 1500
				// gives 2596; no page flush resets this total.
				compressedBytes += c.bytesInData - c.bytesOnPage

			case c: Chunk.Data =>
				rawChunkSize.update(c.bytesInData)
				newBytes += c.bytesOnPage
				// A compress value of 0 counts as raw; compressed Data chunks add to savings but
				// not to rawChunks.
				if (c.compress == 0) {
					rawChunks += 1
				} else {
					compressedChunkSize.update(c.bytesOnPage)
					compressedBytes += c.bytesInData - c.bytesOnPage
				}

			case c: Chunk.Refs =>
				newMdBytes += c.bytesOnPage
				mdChunks += 1

			case _: Chunk.Page =>
				objStats.incrementMetadata(newMdBytes, mdChunks)
				newMdBytes = 0
				mdChunks = 0
		}
	}

	override def avoidedChunk(chunkSize: Int) {
		avoidedBytes += chunkSize
	}

	override def doneRawPage() {
		objStats.incrementBytesWritten(newBytes)
		objStats.incrementChunksWritten(rawChunks)
		rawPageWrites.mark()
		rawPageLength.update(rawChunks)
		rawPageTotalBytes.update(newBytes)
		rawChunks = 0
		newBytes = 0
		avoidedBytes = 0
	}

	override def newMetadataChunk(chunkSize: Int) {
		newMdBytes += chunkSize
		mdChunks += 1
	}

	override def doneMetadataPage() {
		objStats.incrementMetadata(newMdBytes, mdChunks)
		newMdBytes = 0
		mdChunks = 0
	}

	override def errorEvent() {
		errorMsgs.inc()
	}

	override def writeBufferHit() {
		writeBufferHits.inc()
	}
}
