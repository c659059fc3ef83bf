package i2.dedup

package object streaming {
  /** The server software version, stored in the index file header and reported to replication peers. */
  val SERVER_VERSION_STRING: String = "1.0"
}
