package i2.dedup.repo2.fs

/** Thrown when the free space of the backing store directory is below the configured minimum. */
class DiskSpaceTooLowException(val message: String) extends java.io.IOException(message)

/** Thrown by the GC sweep; it reaches callers as a DiskSpaceTooLowException. */
class GcDiskSpaceTooLowException(msg: String) extends DiskSpaceTooLowException(msg)
