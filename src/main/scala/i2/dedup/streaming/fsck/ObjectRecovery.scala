/*
 * Checks whether one stored object could be recovered by walking its tree of chunk references in a
 * read-only repository. apply opens a read-only handle and a CachingRecoverEngine, both closed
 * when it returns, and can first run validate to sample chunk lengths. performRecovery then walks
 * the tree through RecoveryInfo, tallies good and failed chunks in RecoveryStats and reports
 * missing pages and chunks to MissingDataManager. A result with status Ok clears the object's
 * earlier missing-data entries. Failures come back as a Throw, except fatal errors, which are
 * rethrown.
 */
package i2.dedup.streaming.fsck

import java.nio.ByteBuffer

import com.twitter.util.{Return, Throw, Try}
import i2.dedup.repo2._
import i2.dedup.streaming.job.SoftIntr
import i2.dedup.streaming.repository.{PageNotFoundException, ReadonlyRepositoryHandle, Repository, MissingDataManager}
import i2.dedup.streaming.recovery._
import i2.dedup.streaming.thrift._
import i2.dedup.streaming.util.{AsyncIO, FutureWaiter}
import i2.dedup.util.Logging
import org.slf4j.LoggerFactory

import scala.util.control.NonFatal

object ObjectRecovery extends Logging with FutureWaiter {
  case class Job(repo: Repository, oid: String, md: ObjectMetadata, intr: SoftIntr, filter: RecoveryInfo.RRFilter, cmd: FsckObjectCheckCommandEnum, validateMetaData: FsckMetaDataCheck) {
    /**
     * Counts every failed chunk input seen for this job, whether reported or not; performRecovery
     * compares it with missingChunkNum to cap the reports.
     */
    var reportedChunkNum: Long = 0
  }

  /**
   * Separate logger for the per-object metadata check lines, apart from the class logger.
   */
  val fsckLog = LoggerFactory.getLogger("FsckProgressMeter")

  /**
   * missingChunkNum caps how many missing chunks are reported for the job; a negative value means
   * no cap. The handle is opened before the engine and closed after it.
   */
  def apply(job: Job, missingChunkNum: Long): Try[SimulateRecoverResult] = {
    try {
      logger.info("ObjectRecovery: starting check for {}, command: {}", job.oid, job.cmd)

      val res = withHandle(job.repo) { handle =>
        // Without metadata there is no tree to walk, so page -1 is reported as missing and a
        // DataProblem result with zero counts is returned.
        if (job.md == null) {
          MissingDataManager.reportMissingPage(-1, job.oid)

          SimulateRecoverResult(0, 0, false, Some(SimulateRecoverResultStatus.DataProblem),
            Some(FsckObjectCheckResultEnum.FullCheck), Some(FsckObjectMetaDataCheckResultEnum.None),
            Some(0), Some(0), 0, 0)
        } else {
          withEngine(handle) { engine =>
            // A def, not a val, so validate and performRecovery each get their own RecoveryInfo
            // and validate's seek does not affect the full walk.
            def recoveryInfo() = ObjectRecovery.recoveryInfo(job.repo, job, handle, engine)

            val validateRes = if (job.validateMetaData != FsckMetaDataCheck.Off) {
              try {
                // The asynchronous check is waited on for at most 60 seconds; its Try is unwrapped
                // with get, so a failure or timeout ends up in the catch below.
                Ops(validate(job, engine, recoveryInfo()).liftToTry).waitSeconds(60).map{res =>
                  val result = res match {
                    case FsckObjectMetaDataCheckResultEnum.Failed => "Failed"
                    case FsckObjectMetaDataCheckResultEnum.Ok => "Ok"
                    case _ => "None"
                  }

                  fsckLog.info(s"Metadata recoverability check of object ${job.oid} finished. Result: $result [Replicated: ${if (job.md.replicationRequest.isDefined) "True" else "False"}]")
                  res
                }.get
              } catch {
                // Any error in validation, including a timeout, is logged and counted as Failed,
                // and the recovery walk still runs.
                case t: Throwable =>
                  logger.error(s"validate(${job.oid}): ", t)
                  fsckLog.info(s"Metadata recoverability check of object ${job.oid} finished. Result: Failed [Replicated: ${if (job.md.replicationRequest.isDefined) "True" else "False"}]")
                  FsckObjectMetaDataCheckResultEnum.Failed
              }
            } else {
              FsckObjectMetaDataCheckResultEnum.None
            }
            performRecovery(job, engine, recoveryInfo(), missingChunkNum, validateRes)
          }
        }
      }
      logger.info("ObjectRecovery: check succeeded for {} [{}]", job.oid, if (res.overallStatus.isDefined) res.overallStatus.get.toString() else "unknown");
      // A missing status counts as InternalError, so only an explicit Ok clears the object's
      // missing-data entries.
      if (res.overallStatus.getOrElse(SimulateRecoverResultStatus.InternalError) == SimulateRecoverResultStatus.Ok)
        MissingDataManager.removeMissingByObjectName(job.oid)

      new Return[SimulateRecoverResult](res)
    } catch {
      // Missing pages and chunks are recorded against the object before they are returned as a
      // Throw.
      case t: PageNotFoundException =>
        MissingDataManager.reportMissingPage(t.pageId, job.oid)
        new Throw[SimulateRecoverResult](t)
      case t: ChunkNotFoundException =>
        MissingDataManager.reportMissingChunk(t.pageId, t.checksum, job.oid)
        new Throw[SimulateRecoverResult](t)
      case NonFatal(t) =>
        logger.error("ObjectRecovery: check failed for {}, {}:{}", job.oid, t.getClass.getSimpleName, t.getMessage: Any)
        new Throw[SimulateRecoverResult](t)
      // Fatal errors are logged and rethrown instead of being wrapped.
      case t: Throwable =>
        logger.error("ObjectRecovery: check failed for {}, {}:{}", job.oid, t.getClass.getSimpleName, t.getMessage: Any)
        throw t
    }
  }

  /**
   * Reads one chunk into a fresh buffer of the largest chunk size and returns its bytesInData; any
   * chunk type other than Raw, Compressed or Data throws IllegalChunkTypeException.
   */
  def  readChunkBytesInData(engine: CachingRecoverEngine, hash: Array[Byte], pageId: PageId): Int = {
    val decompressBuffer: ByteBuffer = ByteBuffer.allocate(Constants.MAX_CHUNK_SIZE)
    decompressBuffer.clear()
    val chunkType = engine.readChunk(decompressBuffer, hash, pageId)

    chunkType match {
      case i: Chunk.Raw => i.bytesInData
      case i: Chunk.Compressed => i.bytesInData
      case i: Chunk.Data => i.bytesInData
      case x => throw new IllegalChunkTypeException(Chunk.ctype(x))
    }
  }

  /**
   * Samples only the tail of the object: it seeks near the end and checks that each remaining
   * chunk's recorded length equals the bytesInData actually read. The work runs inside
   * AsyncIO.read.
   */
  def validate(job: Job, engine: CachingRecoverEngine, ri: RecoveryInfo) = {
    AsyncIO.read {
      var objectIsOk: FsckObjectMetaDataCheckResultEnum = FsckObjectMetaDataCheckResultEnum.Ok;
      var currentValidatePos = 0L
      var ri2 = ri
      
      // checker is the largest of 10000, 1000, 100 or 10 that size exceeds, else 1. Example: size
      // 12345 gives checker 10000, so 2345 bytes are checked after skipping 10000.
      val checker = if(ri.size > 10000) 10000 
      else if(ri.size > 1000) 1000
      else if(ri.size > 100) 100
      else if(ri.size > 10) 10
      else 1
      
      var restoreBytes = ri.size % checker
      var skipBytes = ri.size - restoreBytes
      
      // When size is an exact multiple of checker, the modulus is taken with checker+1 so a tail
      // usually remains. Example: size 20000 gives 20000 % 10001 = 9999, skipping 10001; size 5
      // gives 5 % 2 = 1, skipping 4.
      if( restoreBytes == 0 ){
        restoreBytes = ri.size % (checker+1)
        skipBytes = ri.size - restoreBytes
      }
      
      ri2 = ri2.seek(skipBytes)
      
      ri2.read{
        case (hash, pageId, length) => {
          val bytesRead = readChunkBytesInData(engine, hash, pageId)
          currentValidatePos += (bytesRead)
          
          if(length != bytesRead){
            logger.error("validate({}): length: {} != readedBytes: {}",job.oid, length, bytesRead);
            objectIsOk = FsckObjectMetaDataCheckResultEnum.Failed
          }
          
          // The callback's result is true only while no mismatch has been found.
          objectIsOk == FsckObjectMetaDataCheckResultEnum.Ok
        }
      }

      objectIsOk
    }
  }

  private def performRecovery(job: Job, engine: CachingRecoverEngine, ri: RecoveryInfo, missingChunkNum: Long, validateRes: FsckObjectMetaDataCheckResultEnum): SimulateRecoverResult = {
    val stats = new RecoveryStats
    
    // Chunks count as good only when the read succeeded and the chunk still exists; every other
    // input, including an RSuccess whose chunk is gone, counts as an error.
    val check: RecoveryInfo.RRInput => Unit = {
      case RecoveryInfo.RSuccess(hash, pageId, _, length) if existsChunk(engine, hash, pageId) =>
        stats.okChunk(length)
      case failed: RecoveryInfo.RRInput =>
        // only the first missingChunkNum missing chunks are reported, unless the limit is negative
        job.reportedChunkNum += 1
        if ( missingChunkNum < 0 || job.reportedChunkNum <= missingChunkNum ) {
          MissingDataManager.reportMissingChunk(failed.pageId, failed.hash, job.oid)
        }
        stats.errorChunk(failed.offset, failed.length, failed.pageId)
    }

    @scala.annotation.tailrec
    def recoverRec(ri: RecoveryInfo): FsckObjectCheckResultEnum = {
      ri match {
        // The walk goes on until the tree is exhausted or the job is interrupted. It is skipped
        // completely when only the metadata check was asked for, and then fullCheck decides the
        // result.
        case riNext if job.validateMetaData != FsckMetaDataCheck.Only && !job.intr() && riNext.hasNext =>
          recoverRec(riNext.resilientRead(job.filter, check))
        case emptyRi =>
          val (msg, res) = emptyRi.fullCheck match {
            case Some(true) =>
              ("Traversed the whole tree", FsckObjectCheckResultEnum.FullCheck)
            case Some(false) =>
              ("Traversed not the whole tree. Some checks has been skipped.", FsckObjectCheckResultEnum.Incremental)
            case None =>
              ("No checks has been performed", FsckObjectCheckResultEnum.Skip)
          }
          logger.info("Simulation recovery for {} finished. {}", job.oid, msg: Any)

          res
      }
    }

    val checkResult = recoverRec(ri)
    // An interrupt overrides the result of the walk.
    val interrupted = job.intr()
    stats.result(job.intr(), if (interrupted) FsckObjectCheckResultEnum.Interrupted else checkResult,
      validateRes)
  }

  /**
   * Loan pattern: the handle is closed even if h throws.
   */
  private def withHandle[A](repo: Repository)(h: ReadonlyRepositoryHandle => A): A = {
    val handle = repo.newReadonlyHandle
    try h(handle)
    finally handle.close()
  }

  /**
   * The engine is cleaned up even if h throws.
   */
  private def withEngine[A](handle: ReadonlyRepositoryHandle)(h: CachingRecoverEngine => A): A = {
    val engine = new CachingRecoverEngine(handle, 10)
    try h(engine)
    finally engine.cleanup()
  }

  private def recoveryInfo(repo: Repository, job: Job, handle: ReadonlyRepositoryHandle, engine: CachingRecoverEngine) = {
    // Receives a copy of the tree root's hash.
    val hash = new Array[Byte](20)
    try {
      job.md.treeHash.slice().get(hash)
      // The root is located by the tree hash and treePageId. Chunk directories are decoded through
      // readChunk, so the walk only accepts Refs chunks.
      RecoveryInfo(hash, job.md.treePageId, () => handle.newChunkDirBuffer, readChunk(engine) _)
    } catch {
      // A missing root chunk or page file is recorded against the object and then rethrown.
      case exn: ChunkNotFoundException =>
        MissingDataManager.reportMissingChunk(job.md.treePageId, hash, job.oid)
        throw exn
      case exn: PageFileNotFoundException =>
        MissingDataManager.reportMissingPage(job.md.treePageId, job.oid)
        throw exn
    }
  }

  /**
   * A missing page is treated as a missing chunk instead of an error, so check counts it as
   * failed.
   */
  @inline private def existsChunk(engine: CachingRecoverEngine, hash: Array[Byte], pageId: PageId): Boolean = {
    try {
      engine.existsChunk(hash, pageId)
    } catch {
      case _: PageNotFoundException =>
        false
    }
  }

  /**
   * Reads a tree chunk into the given buffer and decodes its payload as a chunk directory; other
   * chunk types throw.
   */
  private def readChunk(engine: CachingRecoverEngine)(hash: Array[Byte], pageId: PageId, buffer: ByteBuffer) = {
    val chunkType = engine.readChunk(buffer, hash, pageId)
    chunkType match {
      //single ChunkDir is in payload of the tree chunk
      case i: Chunk.Refs => DefaultFormatter.chunkDir(i.payload)
      case x => throw new IllegalChunkTypeException(Chunk.ctype(x))
    }
  }

}
