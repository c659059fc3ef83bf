package i2.dedup.streaming.server.controller

import java.nio.file.Files

import i2.dedup.streaming.thrift.RepositoryRepairSourcesOrder
import org.junit.Test

class RepositoryRepairControllerTest {
  /** Else the full scan ends at the missing file, silently, and reads none of the sources after it. */
  @Test(expected = classOf[IllegalArgumentException])
  def aRepairSourceThatDoesNotExistIsRefused(): Unit = {
    val dir = Files.createTempDirectory("sources")
    RepositoryRepairController.sources(RepositoryRepairSourcesOrder.AsGiven, None, s"${dir.resolve("0000000000000000000.ddl")},$dir")
  }
}
