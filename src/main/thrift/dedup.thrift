// Thrift interface of the dedup server (package i2.dedup.streaming.thrift); scrooge-maven-plugin
// generates its code with --finagle.

namespace java i2.dedup.streaming.thrift
#@namespace scala i2.dedup.streaming.thrift

// ---------------------------------------------------------------- enums
enum FsckRunStatus { Running, Stopped, StoppedExternally, StoppedAbnormally }
enum FsckDataCheck { Off, Only }          // Off: objects only; Only: logfiles only; absent: both
enum FsckMetaDataCheck { Off, Only }      // Off (or absent): no metadata validation; Only: no data read
enum FsckObjectCheckCommandEnum { Skip, IncrementalRecheck, IncrementalContinue, FullCheck }
enum FsckObjectCheckResultEnum { FullCheck, Incremental, Skip, Interrupted }
enum FsckObjectMetaDataCheckResultEnum { None, Ok, Failed }
enum SimulateRecoverResultStatus { Ok, DataProblem, StoppedByUser, InternalError }
enum GcRecreateMode { None, All, File, Older, Last }
enum S3State { Off, Working, Error }

// ---------------------------------------------------------------- fsck
struct RepositorySnapshot {
  1: i32 version
  2: i64 maxOffset
  3: i64 cdate                              // ms
  4: optional list<string> objects          // object ids, where the request asked for them
}

struct FsckObjectCheckCommand {
  1: string oid
  2: FsckObjectCheckCommandEnum cmd
}

struct FsckIncrementalInfo {
  1: i32 version = 2                        // the limits below apply only with version 2
  2: optional RepositorySnapshot limitDataSince
  3: optional RepositorySnapshot limitMetadataSince
  4: optional i64 limitObjectsSince         // ms
  5: optional list<FsckObjectCheckCommand> objectCommands
}

struct FsckRequest {
  1: i32 version
  2: optional FsckIncrementalInfo incremental
  3: optional FsckDataCheck dataCheckState
  4: optional FsckMetaDataCheck fsckMetaDataCheck
  5: optional list<string> fsckObjectsList
}

struct DataCheckSummary {
  1: i64 processedBytes
  2: i64 lostBytes
}

struct ObjectRegion {
  1: i64 offset
  2: optional i32 length32                  // length as i32
  3: i64 length
}

struct SimulateRecoverResult {
  1: i64 bytesRecovered
  2: i64 chunksRecovered
  3: bool aborted
  4: optional SimulateRecoverResultStatus overallStatus
  5: optional FsckObjectCheckResultEnum checkResult
  6: optional FsckObjectMetaDataCheckResultEnum validateMetaRes
  7: optional i32 bytesNotRecovered         // bytesNotRecovered64 capped at Int.MaxValue
  8: optional i32 chunksNotRecovered        // chunksNotRecovered64 capped at Int.MaxValue
  9: i64 bytesNotRecovered64
  10: i64 chunksNotRecovered64
  11: i64 serverRuntime = 0                 // ms
  12: list<ObjectRegion> failedRegions = []
  13: list<i64> corruptedPageIds = []
  14: optional i32 numRetries
  15: optional i32 numThreads
}

struct FsckSummary {
  1: i32 version
  2: i64 startTimestamp                     // ms; 0 = no FSCK ran yet
  3: optional i64 endTimestamp
  4: FsckRequest request
  5: optional FsckRunStatus runStatus
  6: optional DataCheckSummary dcSummary
  7: optional SimulateRecoverResult rcSummary
  8: optional map<string, SimulateRecoverResult> rcResults
  9: optional FsckIncrementalInfo restartInfo
  10: optional string lastStatus
  11: optional i64 lastFullRunSuccess       // ms
  12: optional i32 consolidatedDiscCount
}

// ---------------------------------------------------------------- objects / replication
struct ReplicationRequest {                 // pull objectId from the server at host:port; kept in the replica's ObjectMetadata
  1: string host
  2: i32 port
  3: string objectId
  4: optional string targetObjectId         // local name of the replica; default objectId
  5: bool force = false                     // overwrite an existing local object (forcePublishObject)
}

struct ObjectMetadata {
  1: binary treeHash                        // 20-byte SHA-1 of the root chunk dir
  2: i64 treePageId
  3: i64 totalBytes
  4: i64 ctime                              // seconds
  5: optional ReplicationRequest replicationRequest   // set on a replica: the request that made it
  6: optional i64 lastFullFsck              // ms of its last full FSCK; absent = none yet
}

struct DedupImageHeader {                   // what publishObject stores for an object
  1: ObjectMetadata stat
}

struct ProvenanceRecord {                   // where a replica came from: the source server and its object
  1: string uuid
  2: optional string hostname
  3: optional i32 port
  4: optional i64 ctime                     // ms
  5: optional string serverSoftwareVersion
  6: optional binary treeHash
  7: optional i64 treePageId
}

// ---------------------------------------------------------------- repository / server
struct RepositoryStat {
  1: i32 version                            // 1; -1 = no statistics taken yet
  2: i32 objects
  3: i32 logfiles                           // -1 = not known
  4: i64 bytes                              // size of all logfiles
  5: i64 pages
  6: i64 timestamp                          // ms when the statistics were taken
}

struct RepositoryInfo {
  1: string uuid
  2: string label
  3: optional string path
  4: RepositoryStat stat
  5: optional i64 maxPages                  // the main index's capacity in pages
}

struct ServerStatus {
  1: string serverSoftwareVersion
  2: list<RepositoryInfo> repositories
}

struct Configuration {
  1: map<string, string> config             // the server's settings, key to value
}

struct RepositorySnapshotRequest {          // makePhysicalSnapshotBlocking / startSnapshot
  1: bool listObjects = false               // fill RepositorySnapshot.objects with the object ids
}

struct RepositoryRepairResult {
  1: i32 allLogfilesCount
  2: i32 logfilesProcessedCount
  3: i32 allMissingChunksCount
  4: i32 foundChunksCount
}

struct DdlInfo {                            // one logfile (DDL)
  1: string encryptionHash                  // hash of its password; "" = not encrypted
  2: bool isDdlFinished
  3: bool isHashActive
}

struct PageHashParams {                     // the main-index geometry an index file was written with
  1: i64 maxPages
  2: i32 sampleRate
}

struct PageHashHeader {                     // header of the main-index file
  1: i32 version
  2: i64 timestamp
  3: i64 entries
  4: i64 maxOffset                          // the repository offset the index covers
  5: i64 maxPageId                          // -1 for a fresh header
  6: PageHashParams params
  7: RepositoryStat stat
  8: string serverVersion
}

struct GCStatResult {                       // progress of a GC run
  1: bool running
  2: bool aborted
  3: string status                          // the last status or error message
  4: i64 startTime                          // ms, 0 before the first start
  5: i64 endTime                            // ms, 0 while running
  6: i32 objectsTotal
  7: i32 objectsMarked
  8: i32 logfilesTotal
  9: i32 logfilesDone
  10: i32 errors
}
struct GcProcessState {
  1: bool running
  2: bool stopScheduled
}
struct RepositoryRepairState {
  1: bool running
  2: bool stopScheduled
}
// order of the repair sources; the full scan keeps the first logfile holding a chunk
enum RepositoryRepairSourcesOrder { AsGiven, OldestFirst, NewestFirst }

struct EncryptionSummary {                  // the repository's encryption and the password hashes of its logfiles
  1: string algorithm
  2: string state
  3: string status
  4: optional bool passwordChange
  5: i32 ddlsActive                         // DDLs on the active password hash
  6: i32 ddlsOld                            // DDLs on another (old) hash
  7: i32 ddlsPlain                          // DDLs without encryption
  8: i32 ddlsUnfinished                     // DDLs whose header is not written yet
}
struct EncryptionProcessState {             // re-encryption by GC crypt
  1: bool gcRunning
  2: i32 ddlsToReencrypt                    // finished DDLs not on the active hash
  3: optional string emergencyState         // why only GC crypt is allowed
}

// ---------------------------------------------------------------- S3
struct S3FileMeta {
  1: string name
  2: i32 partsCount = 0
  3: i64 length
  4: string key
  5: optional string status
  6: i64 lastModified = 0                   // ms
}

struct S3Snapshot {
  1: string name
  2: i64 size                               // bytes
  3: string s3key
  4: list<S3FileMeta> files = []
}

struct S3SnapshotStatus {
  1: string status                          // "NONE", "STARTED", "FINISHED", "IN_PROGRESS" or "ERROR"
  2: optional string name
  3: optional bool removedPrevious
  4: optional S3Snapshot snapshot
  5: optional list<string> waitingFor
  6: optional string errorMessage
}

struct S3DataFilesComponentStatus {         // progress of the logfile upload or download
  1: string dataFile
  2: i32 percentage
  3: i32 done
  4: i32 todo
}

struct S3DataFilesStatus {
  1: i32 s3alive
  2: i32 s3total
  3: i64 lastUpload                         // ms
  4: i64 timestamp                          // ms
  5: optional S3DataFilesComponentStatus upload
  6: optional S3DataFilesComponentStatus download
}

struct S3DownloadObjectsResult {
  1: map<string, string> published
  2: list<S3FileMeta> downloaded
  3: list<S3FileMeta> skipped
  4: list<S3FileMeta> errors
}

struct S3Status {
  1: S3State state
  2: optional string message
  3: optional string bucket
  4: optional string prefix
  5: optional bool readonly
  6: optional i32 uploadParallelism
  7: optional i64 uploadPartSize
}

// ---------------------------------------------------------------- exceptions
exception ObjectNotFound {
  1: string objectName
}
exception ChunkNotFoundException {
  1: binary checksum
  2: i32 pageId
}
exception CouldNotStartSnapshotException {
  1: string message
}
exception ServerInShutdownException {
}
exception S3IllegalStateException {
  1: string message
}

// ---------------------------------------------------------------- service
service DedupService {
  // what a replicating server reads from its source
  binary getSingleChunkBinary(1: binary hash, 2: i64 pageId) throws (1: ChunkNotFoundException notFound)
  binary getChunksFromTree(1: binary hash, 2: i64 pageId, 3: binary filter) throws (1: ChunkNotFoundException notFound)
  ObjectMetadata getObjectMetadata(1: string oid) throws (1: ObjectNotFound notFound)
  ServerStatus getServerStatus()
  // the server runs it when a connection closes
  void cleanup()

  // objects
  string publishObject(1: string objectId, 2: DedupImageHeader hdr)
  string forcePublishObject(1: string objectId, 2: DedupImageHeader hdr)
  bool refreshObject(1: string objectId) throws (1: ObjectNotFound notFound)   // reads the object file again; false = no such file
  void putObjectMetadata(1: string oid, 2: ObjectMetadata metadata)
  list<string> listObjectIds()
  void deleteObject(1: string oid)

  // repository maintenance
  void flushRepo()
  i32 purgePages()                                                // deprecated: deleteTrash(now); 1 = it deleted any
  i64 deleteTrash(1: i64 logfilesOlderThanMillis)                 // deletes GC trash logfiles older than the time (ms); returns how many
  map<string, DdlInfo> getDdlInfo()                               // by logfile name
  RepositoryInfo repositoryInfo()
  EncryptionSummary encryptionSummary()
  EncryptionProcessState encryptionProcessState()
  bool isAnyMissingDataReported()
  Configuration getConfiguration()

  // GC
  bool startGc(1: bool crypt, 2: i32 gcLastNFiles = -1)
  bool recreateGc(1: GcRecreateMode mode, 2: optional string filename)
  GcProcessState gcProcessState()
  bool stopGc()
  GCStatResult lastGcResult()
  GCStatResult currentGcResult()

  // repository repair
  bool startRepositoryRepair(1: RepositoryRepairSourcesOrder order, 2: bool isFullScan, 3: string range, 4: string repairSources)
  RepositoryRepairState getRepositoryRepairState()
  RepositoryRepairResult getRepositoryRepairResult()
  bool stopRepositoryRepair()

  // physical snapshot
  RepositorySnapshot startSnapshot(1: RepositorySnapshotRequest req) throws (1: CouldNotStartSnapshotException e)
  void stopSnapshot() throws (1: CouldNotStartSnapshotException e)
  bool snapshotStatus()
  RepositorySnapshot makePhysicalSnapshotBlocking(1: RepositorySnapshotRequest req)

  // FSCK
  bool startFsck(1: FsckRequest req)
  bool stopFsck()
  FsckSummary lastFsckSummary()

  // replication
  string startReplicationTask(1: ReplicationRequest req)
  bool abortReplicationTask(1: string processId)
  list<string> listReplicationTasks()                             // process ids of the running replications

  // S3
  S3Status s3Status()
  bool s3Start(1: bool restartContainer) throws (1: S3IllegalStateException e)
  bool s3Stop()
  S3SnapshotStatus s3SnapshotStart(1: bool force) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3SnapshotList(1: string pattern) throws (1: S3IllegalStateException e)
  S3Snapshot s3SnapshotInfo(1: string name) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3ListDataFiles(1: string dataFileName, 2: bool alive) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3ListObjectFiles(1: string prefix) throws (1: S3IllegalStateException e)
  S3SnapshotStatus s3SnapshotStatus() throws (1: S3IllegalStateException e)
  S3DataFilesStatus s3DataFilesStatus() throws (1: S3IllegalStateException e)
  void s3StopDownload()
  list<S3FileMeta> s3SnapshotRemove(1: string pattern) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3RemoveEverythingExcept(1: list<string> snapshots) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3DownloadFromSnapshot(1: string name) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3ListObjectFilesAlive() throws (1: S3IllegalStateException e)
  S3DownloadObjectsResult s3DownloadObjectFiles(1: string prefix) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3RemoveObjectFiles(1: string objectFileName) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3RemoveObjectFilesTrash() throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3RemoveDataFiles(1: string dataFileName) throws (1: S3IllegalStateException e)
  list<S3FileMeta> s3RemoveDataFilesTrash() throws (1: S3IllegalStateException e)

  // store and restore: a connection stores one object at a time
  void beginObject()                                            // starts storing an object
  list<bool> lookupChunks(1: list<binary> hashes)               // true = server needs the bytes of this chunk
  void putChunks(1: list<binary> chunks)                        // bytes of the next pending new chunks, in order
  string finishObject(1: string objectId)                       // publishes the object under objectId
  void abortObject()                                            // gives up the object being stored
  binary readObject(1: string objectId, 2: i64 offset, 3: i32 length)
      throws (1: ObjectNotFound notFound, 2: ChunkNotFoundException chunkNotFound)
}
