/*
 * Converts persistence events and S3 SDK listings into the internal file records. S3 listings
 * become S3FileMeta, and S3FileMeta becomes S3DataFile.
 */
package i2.dedup.streaming.s3

import i2.dedup.repo2.GeneralEventer.DataFilePersisted
import i2.dedup.streaming.thrift.S3FileMeta
import i2.dedup.streaming.s3.objects.ObjectFilesKeeper
import i2.dedup.streaming.util.Commons
import com.amazonaws.services.s3.model.{ObjectMetadata, S3ObjectSummary}

object S3Parser {
  def DataFilePersisted2LocalDataFile(event: DataFilePersisted)
  : LocalDataFile = event match {
    case DataFilePersisted(path, length, force) =>
      // Uses the event's length when present, otherwise the file's size on disk.
      LocalDataFile(Commons.fileName(path),
        length.getOrElse(Commons.fileSize(path)),
        path, force)
  }

  def S3ObjectSummaryWithMetadata2S3FileMeta(
                                              s3File: (S3ObjectSummary, ObjectMetadata)): S3FileMeta = {
    // Reads the object's total size from user metadata instead of its stored size.
    val totalSize = s3File._2.getUserMetaDataOf(ObjectFilesKeeper.TotalSize)

    S3FileMeta(
      name = getFileName(s3File._1.getKey),
      lastModified = s3File._1.getLastModified.getTime,
      length = if (totalSize == null) 0L else totalSize.toLong,
      key = s3File._1.getKey
    )
  }

  /**
   * Uses the listed object size directly.
   */
  def S3ObjectSummary2S3FileMeta(s3File: S3ObjectSummary): S3FileMeta = {
    S3FileMeta(
      name = getFileName(s3File.getKey),
      lastModified = s3File.getLastModified.getTime,
      length = s3File.getSize,
      key = s3File.getKey
    )
  }

  def S3FileMeta2S3DataFile(s3File: S3FileMeta): S3DataFile =
    S3DataFile(s3File.name, s3File.length)

  /**
   * Gives the last key segment: "a/b/c.dat" becomes "c.dat", and "a/b/" becomes "b" because split
   * drops trailing empty parts.
   */
  def getFileName(s3Key: String): String = s3Key.split('/').last
}
