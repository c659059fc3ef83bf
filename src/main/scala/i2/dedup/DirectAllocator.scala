package i2.dedup

import java.nio.ByteBuffer

import scala.util.Try

object DirectAllocator {
  def allocate(n: Int): ByteBuffer = ByteBuffer.allocateDirect(n)

  /** A heap copy of the remaining bytes of b, at position 0; b does not move. */
  def cloneByteBuffer(b: ByteBuffer): ByteBuffer = {
    val copy = ByteBuffer.allocate(b.remaining)
    copy.put(b.duplicate)
    copy.flip
    copy
  }
}

object GCUtil {
  // Built for Java 8, so the JDK 9+ cleaner is reached by reflection.
  private lazy val unsafe = Try {
    val f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
    f.setAccessible(true)
    f.get(null)
  }.toOption
  private lazy val invokeCleaner =
    unsafe.flatMap(u => Try(u.getClass.getMethod("invokeCleaner", classOf[ByteBuffer])).toOption)

  /** Releases a direct buffer's memory now; heap buffers and views are left to the collector. */
  def freeBuffer(b: ByteBuffer): Unit =
    if (b != null && b.isDirect)
      invokeCleaner.foreach(m => Try(m.invoke(unsafe.get, b)))
}

object SizeUnits {
  implicit class IntSizes(val i: Int) extends AnyVal {
    def kb: Int = i * 1024
    def mb: Int = i * 1024 * 1024
  }
}

/**
 * The array behind a buffer's remaining bytes: the backing array itself for writable heap
 * buffers, else a copy starting at offset 0.
 */
case class ByteBufferArray(array: Array[Byte], offset: Int)

object ByteBufferArray {
  def apply(b: ByteBuffer): ByteBufferArray =
    if (b.hasArray) ByteBufferArray(b.array, b.arrayOffset + b.position)
    else {
      val copy = new Array[Byte](b.remaining)
      b.duplicate.get(copy)
      ByteBufferArray(copy, 0)
    }
}
