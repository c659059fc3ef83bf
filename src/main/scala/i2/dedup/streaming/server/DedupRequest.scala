/*
 * Marker trait with no members; request types such as Lookup extend it.
 */
package i2.dedup.streaming.server

trait DedupRequest
