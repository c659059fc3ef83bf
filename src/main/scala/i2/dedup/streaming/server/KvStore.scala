package i2.dedup.streaming.server

/** Server-wide key/value store handed to every connection's service. */
class KvStore
