/*
 * Mixin with an overridable no-op hook for each checked object's result.
 */
package i2.dedup.streaming.fsck

import i2.dedup.streaming.thrift._

trait Reporting {
  def objectChecked(oid: String, result: SimulateRecoverResult): Unit = { }
}
