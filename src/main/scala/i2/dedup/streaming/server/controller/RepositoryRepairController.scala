/*
 * Resolves the repair sources into an ordered list of logfiles before asking for the repair slot,
 * so a bad source or range fails before any repair starts.
 */
package i2.dedup.streaming.server.controller

import java.nio.file.{Files, Path, Paths}

import com.twitter.util.Future
import i2.dedup.repo2.Constants
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.repair.{RepositoryRepair, RepositoryRepairProgressMeter}
import i2.dedup.streaming.repository.Repository
import i2.dedup.streaming.server.ServerPlumbing
import i2.dedup.streaming.thrift.{RepositoryRepairSourcesOrder, RepositoryRepairState}
import i2.dedup.util.Logging

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Runs repair.RepositoryRepair in the plumbing's repair slot. repairSources is a comma-separated
 * list of logfiles and directories (a directory stands for its *.ddl files). range keeps the
 * logfiles whose id (file name number >>> 31) is "id" or within "first-last".
 */
object RepositoryRepairController extends Logging {
  def Start(pm: RepositoryRepairProgressMeter, repo2: Repository, mainIS: Strategy, plumbing: ServerPlumbing,
            order: RepositoryRepairSourcesOrder, isFullScan: Boolean, range: Option[String],
            repairSources: String): Future[Boolean] =
    // A bad source or range throws inside Future and fails the call rather than returning false.
    // Only the plumbing's IllegalStateException becomes false.
    Future(sources(order, range, repairSources)).flatMap { files =>
      plumbing.startRepair(() => RepositoryRepair(pm, repo2, mainIS, isFullScan, files))
    }.map(_ => true).handle {
      case e: IllegalStateException =>
        logger.warn(s"Repository repair refused: ${e.getMessage}")
        false
    }

  def State(plumbing: ServerPlumbing): RepositoryRepairState = {
    val slot = plumbing.repairIntr.get
    RepositoryRepairState(slot.isDefined, slot.exists(_._1.isStopScheduled))
  }

  /** false when no repair runs; otherwise true once the repair has stopped. */
  def Stop(plumbing: ServerPlumbing): Future[Boolean] =
    if (plumbing.repairIntr.get.isEmpty) Future.False else plumbing.stopRepair().map(_ => true)

  private def logfileId(p: Path): Option[Long] =
    // A name without leading digits, or with too many for a Long, gives None. With a shift of 31,
    // a name starting with 4294967296 gives id 2.
    Try(p.getFileName.toString.takeWhile(_.isDigit).toLong >>> Constants.LOGFILE_OFFSET_SHIFT).toOption

  private[controller] def sources(order: RepositoryRepairSourcesOrder, range: Option[String],
                                  repairSources: String): List[Path] = {
    // Empty entries from doubled or trailing commas are dropped; one missing path fails the whole
    // call.
    val files = repairSources.split(',').map(_.trim).filter(_.nonEmpty).toList.map(Paths.get(_)).flatMap { p =>
      if (Files.isDirectory(p)) {
        val s = Files.list(p)
        // A directory contributes only its .ddl entries, sorted by name; its subdirectories are
        // not entered.
        try s.iterator.asScala.filter(_.getFileName.toString.endsWith(".ddl")).toList.sortBy(_.getFileName.toString)
        finally s.close()
      } else if (Files.exists(p)) List(p)
      else throw new IllegalArgumentException(s"No such repair source: $p")
    }
    // "3-5" becomes Array(3, 5). "3-5-7" is rejected, and a non-number fails toLong with
    // NumberFormatException.
    val inRange = range.map(_.trim.split('-').map(_.trim.toLong)) match {
      case None => files
      // Any range drops files that have no id.
      case Some(Array(id)) => files.filter(logfileId(_).contains(id))
      case Some(Array(first, last)) => files.filter(logfileId(_).exists(id => first <= id && id <= last))
      case Some(_) => throw new IllegalArgumentException(s"Bad logfile range: ${range.get}")
    }
    order match {
      // Files without an id sort last for OldestFirst and first for NewestFirst; any other order
      // keeps the listing order.
      case RepositoryRepairSourcesOrder.OldestFirst => inRange.sortBy(logfileId(_).getOrElse(Long.MaxValue))
      case RepositoryRepairSourcesOrder.NewestFirst => inRange.sortBy(logfileId(_).getOrElse(Long.MaxValue)).reverse
      case _ => inRange
    }
  }
}
