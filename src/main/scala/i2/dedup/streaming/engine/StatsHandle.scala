/*
 * Defines the callbacks a write engine uses to report chunk, page, error and buffer events.
 */
package i2.dedup.streaming.engine

import i2.dedup.repo2.Chunk

trait StatsHandle {
	def newChunk(chunk: Chunk.Type)
	def newMetadataChunk(chunkSize: Int)
	def avoidedChunk(chunkSize: Int)
	def doneRawPage()
	def doneMetadataPage()
	def errorEvent()
	def writeBufferHit()
	def compressionEffect(): Long
}
