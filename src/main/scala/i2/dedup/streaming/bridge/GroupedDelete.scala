/*
 * Deletes S3 keys in DeleteObjects requests of up to 50 keys and collects each deleted key as
 * S3FileMeta in result. Callers add keys, then call sendPending once at the end to delete the
 * rest.
 */
package i2.dedup.streaming.bridge

import java.util

import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.DeleteObjectsRequest
import i2.dedup.streaming.s3.S3Parser._
import i2.dedup.streaming.thrift._

import scala.collection.mutable

class GroupedDelete(s3: AmazonS3Client, bucket: String) {
  val list = new util.ArrayList[DeleteObjectsRequest.KeyVersion](50)
  val result = mutable.Buffer[S3FileMeta]()

  /**
   * A full buffer is sent and cleared before the new key goes in.
   */
  def add(key: String): Unit = {
    if (list.size() == 50) {
      sendPending()
      list.clear()
    }
    list.add(new DeleteObjectsRequest.KeyVersion(key))
  }

  def sendPending(): Unit = {
    if (list.isEmpty == false) {
      s3.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(list)).getDeletedObjects.forEach { x =>
        result.append(S3FileMeta(key = x.getKey, name = getFileName(x.getKey), partsCount = 0, length = 0))
      }
    }
  }
}
