package i2.dedup.streaming.server

/** A failure of a server command. */
class ServerException(msg: String) extends Exception(msg)
