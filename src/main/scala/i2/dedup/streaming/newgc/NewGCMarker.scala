package i2.dedup.streaming.newgc

import java.nio.{ByteOrder, ByteBuffer}

import com.twitter.concurrent.Broker
import com.twitter.util.{Promise, Future}
import i2.dedup.BloomFilter
import i2.dedup.repo2.ChunkDir
import i2.dedup.util.Logging

object NewGCMarker {
  private sealed trait Msg
  private case object Done extends Msg

  private case class MarkLeafMsg(b: ByteBuffer) extends Msg {
    val result = new Promise[Int]()
  }
}

final class NewGCMarker(bf: BloomFilter) extends Logging {

  private[this] val broker = new Broker[NewGCMarker.Msg]
  private[this] val brokerResult: Future[Unit] = receiveLoop(broker)

  /**
   * Marks a whole leaf.
   * @return number of leaf elements that are maybe present in the old chunks.
   */
  def markLeaf(b: ByteBuffer): Future[Int] = {
    require(b.hasRemaining)
    require(b.order() == ByteOrder.LITTLE_ENDIAN)
    val msg = NewGCMarker.MarkLeafMsg(b)
    // sync completes once the receive loop takes the message; the loop handles one message at a
    // time, so filter updates are never concurrent.
    broker.send(msg).sync() before { msg.result }
  }

  /**
   * Stops receive loop.
   */
  def stopProcessing(): Future[Unit] = {
    // Serves as gracefully shutting down the receiveLoop() or waiting for
    // it to complete with an exception.
    brokerResult or (
      broker.send(NewGCMarker.Done).sync() before { brokerResult }
    )
  }

  private def bfMark(b: ByteBuffer): Int = {
    var maybeTrash = 0
    while (b.hasRemaining) {
      val count = b.get() != 0
      val h1 = b.getLong
      val h2 = b.getLong
      // Absent entries are inserted and present ones counted only when flagged; a flagged entry
      // repeated within one buffer counts on its repeat.
      if (!bf.maybeContained(h1, h2)) bf.insert(h1, h2) else if (count) maybeTrash += 1
    }
    maybeTrash
  }
  
  private def receiveLoop(broker: Broker[NewGCMarker.Msg]): Future[Unit] = {
    import NewGCMarker._
    broker.?.flatMap {
      case msg: MarkLeafMsg =>
        val b = msg.b
        val markFuture = GCMarkingWorker.markPool(bfMark(b))

        // Reply to have maybeTrash result
        msg.result.become(markFuture)

        // Continue the loop whatever the marking outcome
        markFuture.transform(_ => receiveLoop(broker))

      case Done =>
        logger.info(s"m=Done")
        Future.Done

    }.onFailure { e =>
      logger.error(s"receiveLoop() failed with fatal error $e", e)
    }
  }

  private def doResolve(cdir: ChunkDir): Future[Unit] = {
    logger.debug("doResolve:")
    Future.Done

  }

}
