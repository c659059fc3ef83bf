/*
 * Holds an S3 client, bucket, key prefix and options, derives key prefixes for data, objects,
 * snapshots and the alive data-file list, and builds transfer managers that use the configured
 * upload part size and a fixed-size worker pool from the companion's executor factory.
 */
package i2.dedup.streaming.s3

import java.util.concurrent.{ExecutorService, Executors, ThreadFactory, ThreadPoolExecutor}

import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.transfer.{TransferManager, TransferManagerBuilder}
import i2.dedup.streaming.S3Options
import i2.dedup.streaming.s3.S3Container.ExecutorFactory

case class S3Container(
  client: AmazonS3Client,
  bucket: String,
  prefix: String,
  opts: S3Options
) {
  val root: String = prefix
  /**
   * Keys are joined with "/", so a prefix "backup" gives "backup/data".
   */
  val dataPrefix: String = s"$root/data"
  val objectPrefix: String = s"$root/object"
  val snapshotsPrefix: String = s"$root/snapshot"
  val aliveDfList: String = s"$root/alive.datafiles.list"

  def createTransferManager(): TransferManager = {
    TransferManagerBuilder
      .standard()
      .withMinimumUploadPartSize(opts.uploadPartSize)
      .withExecutorFactory(new ExecutorFactory(opts.uploadParallelism))
      .withS3Client(client)
      .build()
  }

  def isReadonly: Boolean = opts.readonly
}

object S3Container {
  class ExecutorFactory(threads: Int) extends com.amazonaws.client.builder.ExecutorFactory {
    /**
     * The pool is made once per factory, so each newExecutor call returns this same executor.
     */
    private val executor = createDefaultExecutorService(threads)

    override def newExecutor(): ExecutorService = executor

  }

  def createDefaultExecutorService(threads: Int): ThreadPoolExecutor = {
    val threadFactory = new ThreadFactory {
      private var threadCount = 1

      // Numbering starts at 1, so workers are named "s3-transfer-manager-worker-1", then "-2", and
      // so on.
      override def newThread(r: Runnable): Thread = {
        val thread = new Thread(r)
        thread.setName("s3-transfer-manager-worker-" + threadCount)
        threadCount += 1
        thread
      }
    }

    // The cast holds because newFixedThreadPool builds a ThreadPoolExecutor.
    Executors.newFixedThreadPool(threads, threadFactory).asInstanceOf[ThreadPoolExecutor]
  }
}
