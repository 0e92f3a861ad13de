/*
 * Starts the ETL engine against an in-memory Mongo server and stores one chain set before any test
 * runs. main adds a label from name and uppercases it, adds 10 to n, skips a disabled step, and
 * calls sub to sum xs; bad holds an unknown step type. Tests run main by name through the
 * ChainRunner, run chains as batch jobs through Jobs and read their results and logs, and load and
 * save a step's settings panel. The job and panel tests find the set by the _id that start keeps
 * in setId.
 */
package ambience.etl.engine

import ambience.etl._

import ambience.api.ChainRunner.{ChainNameSpec, ChainRunnerException}
import ambience.api.Jobs.RunRequest
import ambience.api.{ChainRunner, Jobs}
import ambience.etl.serverui.{PanelBuilder, PanelSaver}
import ambience.module.UserDB.User
import ambience.panel.Panel
import com.alvator.api.AuditAPI.AuditAppender
import com.alvator.arch.{Clock, CustomSysConfig, Elixir, SystemClock}
import com.alvator.codex.CodexDB
import com.alvator.codex.mongodb.MongoDBCodexDB
import com.alvator.mongodb.MongoDB
import com.typesafe.config.{Config, ConfigFactory}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/** A chain set stored in MongoDB (the in-process stand-in), run by name, as a job, and edited through its panels. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ETLEngineTest {
  /**
   * Bound to a free local port in start, and shut down last in stop.
   */
  private val server = new MongoServer(new MemoryBackend())
  /**
   * Set in start once the server is bound.
   */
  private var mongo: MongoDB = null
  private val user = User("u1", "alice", "alice@example.com", Set.empty, Set("mod-etl"), enabled = true)
  /**
   * The stored set's _id, filled in by start.
   */
  private var setId = ""

  private def step(id: String, json: String) = ETLStep(ETLStepType(id), parse(json).toOption.get)

  /**
   * The disabled Upper on name must be skipped, so name keeps its case while label, copied from
   * $name, is uppercased.
   */
  private val chainSet = ETLChainSet(name = "set", chains = Map(
    "main" -> ETLChain("main", List(
      step("structure.AddFields", """{"spec": {"label": "$name"}}"""),
      step("string.Upper", """{"field": "label"}"""),
      step("number.integer.Add", """{"field": "n", "value": 10, "output": "n10"}"""),
      step("string.Upper", """{"field": "name"}""").copy(disabled = true),
      step("structure.ChainCall", """{"chainName": "sub"}"""))),
    "sub" -> ETLChain("sub", List(step("array.reduce.Sum", """{"field": "xs", "output": "total"}"""))),
    "bad" -> ETLChain("bad", List(step("nope.Step", "{}")))))

  @BeforeAll def start(): Unit = {
    // Port 0 lets the system choose; the port chosen is read back for the URI.
    server.bind("127.0.0.1", 0)
    val config = ConfigFactory.parseMap(Map(
      "elixir.mongo.uri" -> s"mongodb://127.0.0.1:${server.getLocalAddress.getPort}",
      "elixir.mongo.database" -> "etl").asJava)
    mongo = new MongoDB(new CustomSysConfig(config))
    val codexDB = new MongoDBCodexDB(mongo)
    // The config, codex DB and clock are registered before the engine starts and before the
    // ChainSetManager is looked up.
    Elixir.registerInstance[Config](config)
    Elixir.registerInstance[CodexDB](codexDB)
    Elixir.registerInstance[Clock](SystemClock)
    // This audit appender drops every message it receives.
    ETLEngine.start(codexDB, new AuditAppender { def append(access: com.alvator.api.AuditAPI.AuditMessage): Unit = () })
    val added = Elixir.get[ChainSetManager].add(user, BsonString("set"), Document(chainSet.asJson.noSpaces)).runSyncUnsafe()
    // add returns an Either; if the set was not stored, toOption.get throws and start fails.
    setId = added.toOption.get[BsonString]("_id").getValue
  }

  /**
   * Elixir is shut down before the Mongo client is closed and the server stopped.
   */
  @AfterAll def stop(): Unit = { Elixir.shutdown(); mongo.close(); server.shutdownNow() }

  /**
   * Converts each result to circe Json through its JSON text so that records compare as Json
   * values.
   */
  private def json(doc: Document): Json = parse(doc.toJson()).toOption.get

  @Test def chainRunsByName(): Unit = {
    val init = Observable(Document("name" -> "a", "n" -> 1, "xs" -> BsonArray(1, 2, 3)), Document("name" -> "b", "n" -> 2, "xs" -> BsonArray(4)))
    val out = Elixir.get[ChainRunner].runChain(user, ChainNameSpec("set", "main"), init).toListL.runSyncUnsafe()
    // n10 is n plus 10. total comes from the called sub chain as a double, 1+2+3 = 6.0.
    assertEquals(List(
      Json.obj("name" -> "a".asJson, "n" -> 1.asJson, "xs" -> List(1, 2, 3).asJson, "label" -> "A".asJson, "n10" -> 11.asJson, "total" -> 6.0.asJson),
      Json.obj("name" -> "b".asJson, "n" -> 2.asJson, "xs" -> List(4).asJson, "label" -> "B".asJson, "n10" -> 12.asJson, "total" -> 4.0.asJson)),
      out.map(json))
  }

  @Test def recordErrorIsLoggedAndTheJobGoesOn(): Unit = {
    val jobs = Elixir.get[Jobs]
    // n is the string one, so the Add step fails for this record. The job still completes with one
    // record, which lacks n10 but carries every other field.
    val jd = jobs.runBatch(user, RunRequest(setId, "main", Json.obj("name" -> "x".asJson, "n" -> "one".asJson, "xs" -> List(1).asJson), None, "")).runSyncUnsafe()
    assertEquals(("Completed", 1L), (jd.status, jd.recordCount))
    val result = jobs.getResults(jd.id, 0, None).toListL.runSyncUnsafe().map(json)
    assertEquals(List(Json.obj("name" -> "x".asJson, "n" -> "one".asJson, "xs" -> List(1).asJson, "label" -> "X".asJson, "total" -> 1.0.asJson)), result)
    val logs = jobs.getLogs(jd.id, 0, None).runSyncUnsafe()[BsonArray]("logs").getValues.asScala.map(v => Document(v.asDocument))
    // The Error entry holds both the message and the record that failed.
    val error = logs.find(_.get[BsonString]("level").map(_.getValue).contains("Error")).get
    assertEquals("Field:n is not numerical", error[BsonString]("msg").getValue)
    assertEquals("x", error[org.bson.BsonDocument]("record").getString("name").getValue)
  }

  @Test def unknownStepTypeIsABuildError(): Unit = {
    // An unknown step type fails while the chain is built. Run directly, it throws
    // ChainRunnerException; run as a job, the job ends Failed with the message in its log.
    val ex = assertThrows(classOf[ChainRunnerException],
      () => Elixir.get[ChainRunner].runChain(user, ChainNameSpec("set", "bad"), Observable(Document())).toListL.runSyncUnsafe())
    assertTrue(ex.getMessage.contains("Unknown step type nope.Step"), ex.getMessage)
    val jobs = Elixir.get[Jobs]
    val jd = jobs.runBatch(user, RunRequest(setId, "bad", Json.obj(), None, "")).runSyncUnsafe()
    assertEquals("Failed", jd.status)
    val msgs = jobs.getLogs(jd.id, 0, None).runSyncUnsafe()[BsonArray]("logs").getValues.asScala.map(_.asDocument.getString("msg").getValue)
    assertTrue(msgs.exists(_.contains("Unknown step type nope.Step")), msgs.toString)
  }

  @Test def stepPanelIsBuiltAndSaved(): Unit = {
    val call = step("structure.ChainCall", """{"chainName": "sub"}""")
    // The ChainCall panel's first item has the current chain name as its value and the set's
    // chains, in name order, as its choices.
    val panel = PanelBuilder(user, LoadUI(StepPos(setId, "main", call))).runSyncUnsafe()
    val setup = panel.items.map(_.setup).head
    assertEquals(Some("sub".asJson), setup.hcursor.downField("value").focus)
    assertEquals(List("bad", "main", "sub"), setup.hcursor.downField("choices").as[List[Json]].toOption.get.flatMap(_.hcursor.downField("label").as[String].toOption))
    // Saving returns the step with its settings replaced by the submitted JSON. A chain name that
    // is not a string gives Left.
    assertEquals(Right(call.copy(json = Json.obj("chainName" -> "main".asJson))),
      PanelSaver(user, SaveUI(StepPos(setId, "main", call), Json.obj("chainName" -> "main".asJson))).runSyncUnsafe())
    assertTrue(PanelSaver(user, SaveUI(StepPos(setId, "main", call), Json.obj("chainName" -> 5.asJson))).runSyncUnsafe().isLeft)
    val unknown = step("nope.Step", "{}")
    // A step type with no known panel gets an empty panel, and saving it returns the step
    // unchanged.
    assertEquals(Panel.empty, PanelBuilder(user, LoadUI(StepPos(setId, "main", unknown))).runSyncUnsafe())
    assertEquals(Right(unknown), PanelSaver(user, SaveUI(StepPos(setId, "main", unknown), Json.obj())).runSyncUnsafe())
  }
}
