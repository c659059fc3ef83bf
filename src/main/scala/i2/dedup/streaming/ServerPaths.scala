package i2.dedup.streaming

import java.nio.file.{Path, Paths}

/** Where the repository keeps its files, all under `repo.path`. */
class ServerPaths(opts: ServerOptions) {
  val baseDir: Path = Paths.get(opts.repoConfig.path)

  val backingStore: Path = baseDir.resolve("data")
  val objectDir: Path = baseDir.resolve("objects")
  /** Where GC and repair move the logfiles they retire, until deleteTrash deletes them. */
  val trash: Path = backingStore.resolve("trash")

  val uuidFile: Path = baseDir.resolve("uuid.si3")
  val labelFile: Path = baseDir.resolve("label.si3")
  val versionFile: Path = baseDir.resolve("version.si3")
  val secretFile: Path = baseDir.resolve("secret.si3")
  val statusFile: Path = baseDir.resolve("status.si3")

  val lockFile: Path = baseDir.resolve("lock")
  val recoveryLog: Path = baseDir.resolve("recovery.log")
  val sfrStore: Path = baseDir.resolve("sfr")
  val fsckDumpFile: Path = baseDir.resolve("fsck.dump")

  /** The temp file sits next to the index file, so replacing it is an atomic move. */
  val indexFile: Path = baseDir.resolve("index.db")
  val indexTmpFile: Path = baseDir.resolve("index.db.tmp")

  val s3SnapshotDir: Path = baseDir.resolve("s3snapshots")
  def s3SnapshotPath(name: String): Path = s3SnapshotDir.resolve(name)

  /** The disk cache of slow (replication.slowRepl) replication. */
  val replicationCache: Path = baseDir.resolve("replication-cache")
}
