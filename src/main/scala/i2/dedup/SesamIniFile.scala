package i2.dedup

import java.nio.file.{Files, Paths}

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * The server's ini file: `key=value` lines in the file named by `-Dconfig.inifile`.
 */
object SesamIniFile {
  def getRoot(name: String): String = Try {
    Files.readAllLines(Paths.get(System.getProperty("config.inifile"))).asScala
      .map(_.split("=", 2)).collectFirst { case Array(k, v) if k.trim == name => v.trim }.orNull
  }.getOrElse(null)
}
