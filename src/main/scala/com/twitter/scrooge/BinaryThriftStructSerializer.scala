// The project's own replacement for a library class not served at scrooge 4.18 (scrooge-serializer).
package com.twitter.scrooge

import java.util.Arrays

import org.apache.thrift.protocol.TBinaryProtocol
import org.apache.thrift.transport.TMemoryBuffer

trait BinaryThriftStructSerializer[T <: ThriftStruct] {
  def codec: ThriftStructCodec[T]

  def toBytes(obj: T): Array[Byte] = {
    val buf = new TMemoryBuffer(32)
    codec.encode(obj, new TBinaryProtocol(buf))
    Arrays.copyOfRange(buf.getArray, 0, buf.length)
  }
}
