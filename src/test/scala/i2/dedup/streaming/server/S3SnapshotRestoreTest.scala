/*
 * Exercises the server's S3 mirroring end to end through its Thrift client. One in-process server
 * stores data, uploads it under a random key prefix and snapshots it there. A second repository,
 * run as child JVMs with the same S3 settings, then downloads that snapshot and serves the data
 * back. All polling goes through eventually, which treats an exception as "not yet", so calls made
 * before a server listens or before S3 reports Working simply retry.
 */
package i2.dedup.streaming.server

import java.nio.file.{Files, Path}
import java.util.UUID
import java.util.concurrent.TimeUnit

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import i2.dedup.streaming.ServerOptions
import i2.dedup.streaming.thrift.{DedupService, S3State}
import org.junit.Assert._
import org.junit.Test

/**
 * Against the S3 stand-in (stubs/s3proxy/start.sh; its port in S3PROXY_PORT, default 18080): stop and
 * start at once, remove more keys than one delete request takes, store, snapshot, list, restore into
 * a second repository, read back. The restoring server exits with 9 when its downloads are done, so
 * it runs in a JVM of its own and is started again to read.
 */
class S3SnapshotRestoreTest {
  import TestServer._

  private val s3 = Map("endpoint" -> s"http://127.0.0.1:${sys.env.getOrElse("S3PROXY_PORT", "18080")}",
    "pathStyle" -> "true", "accessKey" -> "local-identity", "secretKey" -> "local-credential",
    "bucket" -> "dedup-bucket", "prefix" -> s"test-${UUID.randomUUID}")

  /**
   * Retries f every 300 ms for up to 60 s and returns the first Some; a thrown Exception counts as
   * None, and running out of time raises an AssertionError naming what.
   */
  private def eventually[A](what: String)(f: => Option[A]): A = {
    val end = System.currentTimeMillis + 60000
    var r = Option.empty[A]
    while (r.isEmpty && System.currentTimeMillis < end) {
      r = try f catch { case _: Exception => None }
      if (r.isEmpty) Thread.sleep(300)
    }
    r.getOrElse(throw new AssertionError(s"timed out waiting for $what"))
  }

  private def s3Working(c: DedupService.FutureIface): Unit =
    // Polls s3Status until its state is S3State.Working.
    eventually("S3 Working")(Some(await(c.s3Status())).filter(_.state == S3State.Working))

  /** Runs the server program with the S3 settings in a new JVM. */
  private def child(opts: ServerOptions, log: Path): Process =
    // Prepends the flag that silences the SDK's deprecation notice, then turns each entry into a
    // -D flag, e.g. bucket becomes -Ds3.bucket=dedup-bucket.
    TestServer.child(opts, log, ("-Daws.java.v1.disableDeprecationAnnouncement=true" +: s3.map { case (k, v) => s"-Ds3.$k=$v" }.toSeq): _*)

  @Test def storeSnapshotListRestoreIntoSecondRepositoryAndReadBack(): Unit = {
    // This JVM builds its own v1 S3 client below, so the notice is silenced here too.
    System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true")
    // Renders each entry as a HOCON line such as s3.bucket = "dedup-bucket" for init.
    val settings = s3.map { case (k, v) => s"""s3.$k = "$v"""" }.mkString("\n")
    val (_, a) = start(init(settings))
    s3Working(a)
    await(a.s3Stop())
    assertTrue("start right after stop", await(a.s3Start(false)))
    // The direct client puts 1001 keys under prefix/object/ in parallel, one more than a single S3
    // multi-object delete accepts.
    val s3c = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
      .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3("endpoint"), "us-east-1"))
      .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(s3("accessKey"), s3("secretKey")))).build()
    (0 until 1001).par.foreach(i => s3c.putObject(s3("bucket"), s"${s3("prefix")}/object/bulk-$i", "x"))
    // Both the removed count and the empty listing must hold, so removal has to span more than one
    // delete request.
    assertEquals(1001, await(a.s3RemoveObjectFiles("bulk-*")).size)
    assertEquals(0, await(a.s3ListObjectFiles("bulk-*")).size)
    // 300 chunks of 4096 bytes.
    val first = data(300 * 4096, 1)
    await(a.s3Stop())
    store(a, "first", first)
    assertTrue(await(a.s3Start(false)))
    eventually("object file on S3")(await(a.s3ListObjectFiles("first")).headOption)
    await(a.flushRepo())
    store(a, "unflushed", data(4096, 2))
    // The name returned here must match the one reported once the status reaches FINISHED and the
    // only one listed.
    val name = await(a.s3SnapshotStart(false)).name.get
    val done = eventually("snapshot")(Some(await(a.s3SnapshotStatus())).filter(_.status == "FINISHED"))
    assertEquals(Some(name), done.name)
    assertEquals(Seq(name), await(a.s3SnapshotList("*")).map(_.name))
    val files = await(a.s3SnapshotInfo(name)).files.map(_.name).toSet
    assertTrue(files.contains("first") && files.exists(_.endsWith(".ddl")) && !files.contains("unflushed"))

    // A second repository with the same settings, hence the same bucket and prefix as the first.
    val optsB = init(settings)
    val log = Files.createTempFile("restore", ".log")
    val b = client(optsB.port)
    // A separate JVM, because the restoring server exits once its downloads end.
    val restoring = child(optsB, log)
    try {
      s3Working(b)
      assertEquals(files, await(b.s3DownloadFromSnapshot(name)).map(_.name).toSet)
      assertTrue(s"exit in time, see $log", restoring.waitFor(60, TimeUnit.SECONDS))
      assertEquals(9, restoring.exitValue)
    } finally restoring.destroy()

    // Restarted on the restored repository and the same log; listObjectIds is polled until the
    // server answers.
    val restarted = child(optsB, log)
    try {
      eventually("restarted server")(Some(await(b.listObjectIds())))
      assertArrayEquals(first, read(b, "first", first.length))
      // Storing the same bytes again sends 0 bytes, since every chunk hash is already in the
      // restored repository.
      assertEquals(0L, store(b, "again", first))
    } finally restarted.destroy()
  }
}
