/*
 * Replicates two stored objects from one running server to another under new names and reads them
 * back; replicating an unknown object adds nothing.
 */
package i2.dedup.streaming.server

import i2.dedup.streaming.thrift.ReplicationRequest
import org.junit.Assert._
import org.junit.Test

class ReplicationTest {
  import TestServer._

  @Test def replicateToASecondServerAndReadBack(): Unit = {
    val src = init()
    val (_, s) = start(src)
    val (_, t) = start(init())
    val first = data(300 * 4096, 1)
    val second = first.clone
    System.arraycopy(data(4096, 2), 0, second, 7 * 4096, 4096)
    store(s, "a", first)
    store(s, "b", second)
    def replicate(oid: String, as: String): Unit = {
      val id = await(t.startReplicationTask(ReplicationRequest("127.0.0.1", src.port, oid, Some(as))))
      // A task is done once it drops out of the task list.
      while (await(t.listReplicationTasks()).contains(id)) Thread.sleep(50)
    }
    replicate("a", "a2")
    replicate("b", "b2")
    replicate("missing", "m")
    // The task for missing leaves no object m behind.
    assertEquals(Set("a2", "b2"), await(t.listObjectIds()).toSet)
    assertArrayEquals(first, read(t, "a2", first.length))
    assertArrayEquals(second, read(t, "b2", second.length))
  }
}
