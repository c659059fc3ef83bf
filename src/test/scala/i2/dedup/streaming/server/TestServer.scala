package i2.dedup.streaming.server

import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path}
import java.nio.file.StandardOpenOption.{READ, WRITE}
import java.util.UUID

import com.twitter.finagle.Thrift
import com.twitter.util.{Await, Future}
import com.typesafe.config.ConfigFactory
import i2.dedup.ShaHash
import i2.dedup.streaming.ServerOptions
import i2.dedup.streaming.thrift.{DedupService, FsckRequest, FsckRunStatus, FsckSummary}
import org.apache.thrift.protocol.TBinaryProtocol

import scala.util.Random

/** Starts the server as the program does (init, then start) and talks to it over loopback. */
object TestServer {
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  def options(dir: Path, settings: String = ""): ServerOptions =
    ServerOptions(ConfigFactory.parseString(s"""repo.path = "$dir"\nport = ${freePort()}\nio.minFree = 0\n$settings""")
      .withFallback(ConfigFactory.load()))

  def init(settings: String = ""): ServerOptions = {
    val opts = options(Files.createTempDirectory("server").resolve("repo"), settings)
    DedupServerInstance.init(opts, "test", UUID.randomUUID.toString)
    opts
  }

  def start(opts: ServerOptions): (BinaryProtocolDedupServer, DedupService.FutureIface) = {
    val server = DedupServerInstance.start(opts).right.get
    server.setStarted(System.currentTimeMillis)
    (server, client(opts.port))
  }

  /** Runs the server program (Main start) on the repository of opts in a new JVM, with more -D settings. */
  def child(opts: ServerOptions, log: Path, settings: String*): Process =
    new ProcessBuilder((Seq(s"${System.getProperty("java.home")}/bin/java", "-cp", System.getProperty("java.class.path"),
      s"-Drepo.path=${opts.repoConfig.path}", s"-Dport=${opts.port}", "-Dio.minFree=0") ++ settings ++
      Seq("i2.dedup.streaming.server.Main", "start")): _*).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile)).start()

  def client(port: Int): DedupService.FinagledClient =
    new DedupService.FinagledClient(Thrift.client.newService(s"127.0.0.1:$port"), new TBinaryProtocol.Factory())

  def await[A](f: Future[A]): A = Await.result(f)

  def data(n: Int, seed: Int): Array[Byte] = { val a = new Array[Byte](n); new Random(seed).nextBytes(a); a }

  /** Stores data as 4 KiB chunks, sending only the chunks the server asks for; returns the bytes sent. */
  def store(c: DedupService.FutureIface, oid: String, data: Array[Byte]): Long = {
    val chunks = data.grouped(4096).toSeq
    await(c.beginObject())
    val needed = await(c.lookupChunks(chunks.map(ch => ByteBuffer.wrap(ShaHash(ch).value))))
    val sent = chunks.zip(needed).collect { case (ch, true) => ByteBuffer.wrap(ch) }
    await(c.putChunks(sent))
    await(c.finishObject(oid))
    sent.map(_.remaining.toLong).sum
  }

  def read(c: DedupService.FutureIface, oid: String, length: Int): Array[Byte] = {
    val b = await(c.readObject(oid, 0L, length))
    val a = new Array[Byte](b.remaining); b.get(a); a
  }

  /** Flips a payload byte of the first chunk of the logfile's first page (the first data stored). */
  def flipFirstChunkByte(logfile: Path): Unit = {
    val ch = FileChannel.open(logfile, READ, WRITE)
    val hdr = ByteBuffer.allocate(6); ch.read(hdr, 131072)
    val at = 131072 + 43 + (hdr.getInt(2) - 16) + 27 + 22 + 100
    val b = ByteBuffer.allocate(1); ch.read(b, at)
    b.put(0, (b.get(0) ^ 0xff).toByte); b.rewind(); ch.write(b, at); ch.close()
  }

  /** Runs an FSCK, full by default, and waits for its end. */
  def fsck(c: DedupService.FutureIface, req: FsckRequest = FsckRequest(0)): FsckSummary = {
    assert(await(c.startFsck(req)))
    var s = await(c.lastFsckSummary())
    while (s.runStatus.contains(FsckRunStatus.Running)) { Thread.sleep(50); s = await(c.lastFsckSummary()) }
    s
  }
}
