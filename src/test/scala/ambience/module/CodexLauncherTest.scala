package ambience.module

import ambience.api.WebStore
import ambience.api.WebStore.Expires
import ambience.codex.DiskWebStoreAPI
import ambience.testkit.TestServer.{eventually, freePort}
import com.alvator.arch.{DataBytes, Elixir}
import com.alvator.arch.info.{JVMMinuteMinder, RunInfo}
import com.alvator.codex.{CodexDB, CodexIndex}
import com.alvator.codex.CodexFilter.Eq
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler.Implicits.global
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{BeforeAll, MethodOrderer, Order, Test, TestInstance, TestMethodOrder}
import org.mongodb.scala.bson.{BsonDateTime, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.Files
import scala.jdk.CollectionConverters.*

/** The Repertoire server started as CodexLauncher starts it, on a folder of its own, with no licence. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class CodexLauncherTest {
  private val data = Files.createTempDirectory("codex-launcher")
  private val client = HttpClient.newBuilder.followRedirects(HttpClient.Redirect.NEVER).build
  private var launcher: CodexLauncher = null
  private var base = ""

  private def start(): Unit = {
    val port = freePort
    base = s"http://127.0.0.1:$port"
    launcher = new CodexLauncher(ConfigFactory.parseMap(Map(
      "ambience.bindPort" -> port, "ambience.web.url" -> base,
      "ambience.codex.on-disk-root" -> data.resolve("codex").toString,
      "ambience.web-store.on-disk-root" -> data.resolve("web-store").toString).asJava).withFallback(ConfigFactory.load()))
  }

  @BeforeAll def startServer(): Unit = start()

  private def get(path: String): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build, HttpResponse.BodyHandlers.ofString)

  @Test @Order(1) def answersAliveServesTheDiskWebStoreAndItsTickExpires(): Unit = {
    assertEquals("Elixir Ambience Running", get("/alive").body)
    val db = Elixir.get[CodexDB]
    val admin = Elixir.get[UserDB].getUserByName("admin").runSyncUnsafe().get
    db.getCodexCollection("APITokens").flatMap(_.insertOneT(Document("token" -> "t1", "enabled" -> true,
      "userId" -> BsonObjectId(admin.id)))).runSyncUnsafe()
    val store = Elixir.get[WebStore]
    store.add("kept.txt", DataBytes("kept")).runSyncUnsafe()
    store.add("old.txt", DataBytes("old"), Expires.AtMs(System.currentTimeMillis - 1000)).runSyncUnsafe()
    assertEquals("kept", get("/web-store/kept.txt?elx.token=t1").body)
    assertEquals(401, get("/web-store/kept.txt").statusCode)

    val old = db.getCodexCollection("Reminders").runSyncUnsafe()
    old.createIndexT(CodexIndex.ExpireAt("expireAt")).runSyncUnsafe()
    old.insertOneT(Document("expireAt" -> BsonDateTime(System.currentTimeMillis - 1000))).runSyncUnsafe()
    launcher.tick(Elixir.get[JVMMinuteMinder], db)
    assertTrue(eventually(!DiskWebStoreAPI.getFile("old.txt").exists))
    assertTrue(eventually(old.countDocumentsT().runSyncUnsafe() == 0))
    assertTrue(DiskWebStoreAPI.getFile("kept.txt").exists)
  }

  @Test @Order(2) def keepsStoredDocumentsAcrossARestartOnTheSameFolder(): Unit = {
    val before = Elixir.get[CodexDB]
    before.getCodexCollection("Kept").flatMap(_.insertOneT(Document("_id" -> "doc", "text" -> "kept"))).runSyncUnsafe()
    val run = Elixir.get[RunInfo].runId
    Elixir.shutdown()
    start()
    assertEquals(200, get("/alive").statusCode)
    val after = Elixir.get[CodexDB]
    assertNotSame(before, after)
    val doc = after.getCodexCollection("Kept").flatMap(_.findOneO(Eq("_id", BsonString("doc"))).firstOptionL).runSyncUnsafe()
    assertEquals(Some("kept"), doc.flatMap(_.get[BsonString]("text")).map(_.getValue))
    assertEquals(run + 1, Elixir.get[RunInfo].runId)
  }
}
