package i2.dedup.streaming.server

import i2.dedup.streaming.{ServerOptions, ServerPaths}
import i2.dedup.util.Logging

import scala.util.control.NonFatal

/**
 * The server's commands; settings come from application.conf and -Dconfig.file=...:
 *   start (default) | init <label> <uuid> | print-page <pageId> | debug-object <oid> [--hashes]
 *   | fix-object-meta <oid> [--verbose] | memory <gbNetto> <sampleRate>
 */
object Main extends Logging {
  import ReturnCode._

  def main(args: Array[String]): Unit = {
    val opts = ServerOptions.load()
    args.toList match {
      case Nil | List("start") =>
        val started = try DedupServerInstance.start(opts) catch {
          case NonFatal(e) =>
            logger.error(s"Failed to start server: $e", e)
            Left(OtherError)
        }
        started match {
          case Left(rc) => sys.exit(rc.id)
          // the server's threads keep the JVM running; the shutdown hook stops it
          case Right(server) => server.setStarted(System.currentTimeMillis)
        }
      case List("init", label, uuid) => offline(DedupServerInstance.init(opts, label, uuid))
      case List("print-page", pageId) => offline(DedupServerInstance.printPage(opts, pageId.toLong), Some(opts))
      case "debug-object" :: oid :: flags =>
        offline(DedupServerInstance.debugObject(oid, opts, flags.contains("--hashes")), Some(opts))
      case "fix-object-meta" :: oid :: flags =>
        offline(DedupServerInstance.fixObjectMeta(oid, flags.contains("--verbose"), opts), Some(opts))
      case List("memory", gb, sampleRate) => offline {
        println(s"JVM heap: ${DedupServerInstance.serverMemoryUsage(gb.toLong, sampleRate.toInt)} MB")
        println(s"mainIndex.maxPages: ${DedupServerInstance.serverMaxPages(gb.toLong)}")
      }
      case _ =>
        System.err.println("usage: start | init <label> <uuid> | print-page <pageId> | debug-object <oid> [--hashes]" +
          " | fix-object-meta <oid> [--verbose] | memory <gbNetto> <sampleRate>")
        sys.exit(OtherError.id)
    }
  }

  /** Runs a command that does not serve; pools and hooks are non-daemon, so it ends with an exit. */
  private def offline(command: => Unit, repository: Option[ServerOptions] = None): Unit = {
    val rc = try { command; 0 } catch {
      case NonFatal(e) =>
        logger.error(s"Command failed: $e", e)
        OtherError.id
    }
    // a tool that found no repository has asked DedupServerInstance.exit for its own code already
    if (rc != 0 || repository.forall(o => DedupServerInstance.provideSi3Meta(new ServerPaths(o)).isDefined)) sys.exit(rc)
  }
}
