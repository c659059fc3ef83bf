/*
 * Request that carries one ShaHash and extends DedupRequest with nothing else.
 */
package i2.dedup.streaming.server

import i2.dedup.ShaHash

case class Lookup(h: ShaHash) extends DedupRequest
