/*
 * Stores two objects through a running server, the second differing from the first in one 4 KiB
 * block. It then checks the dedup byte counts, full and ranged reads, metadata refresh and
 * deletion.
 */
package i2.dedup.streaming.server

import i2.dedup.streaming.thrift.ObjectNotFound
import org.junit.Assert._
import org.junit.Test

class BackupRestoreTest {
  import TestServer._

  @Test def storeDedupAndReadBackThroughTheService(): Unit = {
    val (_, c) = start(init())
    val first = data(200 * 4096, 1)
    val second = first.clone
    System.arraycopy(data(4096, 2), 0, second, 50 * 4096, 4096)
    assertEquals(first.length.toLong, store(c, "a", first))
    // Only the replaced 4096-byte block is new for b.
    assertEquals(4096L, store(c, "b", second))
    assertEquals(Set("a", "b"), await(c.listObjectIds()).toSet)
    assertArrayEquals(first, read(c, "a", first.length))
    assertArrayEquals(second, read(c, "b", second.length))
    // The range starts 100 bytes before block 50, so it spans two chunks.
    val middle = await(c.readObject("b", 50 * 4096 - 100, 300))
    assertEquals(java.nio.ByteBuffer.wrap(second, 50 * 4096 - 100, 300), middle)
    val md = await(c.getObjectMetadata("a"))
    assertEquals(first.length.toLong, md.totalBytes)
    // metadata written into the object file is read again on refresh
    await(c.putObjectMetadata("a", md.copy(ctime = 42L)))
    assertTrue(await(c.refreshObject("a")))
    assertEquals(42L, await(c.getObjectMetadata("a")).ctime)
    assertFalse(await(c.refreshObject("c")))
    await(c.deleteObject("a"))
    // b still reads back after a is deleted, although it shared all but one block with a.
    assertArrayEquals(second, read(c, "b", second.length))
    try { await(c.readObject("a", 0, 10)); fail() } catch { case _: ObjectNotFound => }
  }
}
