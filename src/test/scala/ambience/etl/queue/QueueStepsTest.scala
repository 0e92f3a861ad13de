/*
 * Exercises the queue steps against the system queue of the test server. The first test builds a
 * request from a template, queues it and reads its status in one chain. The second stores a chain
 * set, queues a job that runs its main chain, polls the SystemQueueManager directly until the job
 * has replied, and reads the result through GetResult. The order matters: the chain set must exist
 * before the job is queued, and the result is read only after the reply.
 */
package ambience.etl.queue

import ambience.etl.{ChainSetManager, ETLChain, ETLChainSet, ETLStep, ETLStepType}
import ambience.queue.SystemQueueManager
import ambience.testkit.TestServer
import com.alvator.arch.Elixir
import io.circe.parser.parse
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** An ETL job request built, put on the system job queue and its status read, through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QueueStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("etl", Nil)

  @AfterAll def stop(): Unit = server.stop()

  @Test def requestQueuedAndItsStatusRead(): Unit = {
    // parameters is JSON text whose ${n} is filled from the record before it is parsed, so
    // request.parameters.n becomes the string 7.
    val List(out) = server.runChain(user, List(
      "queue.ETLQueueDefinition" -> """{"chainSet": "set", "chainName": "main", "parameters": "{\"n\": \"${n}\"}"}""",
      "queue.AddToQueue" -> """{"requestField": "request"}""",
      "queue.GetStatus" -> """{"queueIdField": "queueId", "statusField": "status"}"""), Document("n" -> "7"))
    assertEquals(Some(BsonString("7")), out.get[BsonDocument]("request").map(_.getDocument("parameters").getString("n")))
    assertTrue(out.get[BsonString]("queueId").exists(_.getValue.nonEmpty), out.toJson())
    // The status right after queuing depends on timing, so the test checks only that the queue id
    // is known.
    assertNotEquals(Some(BsonString("NotFound")), out.get[BsonString]("status"), out.toJson())
  }

  @Test def queuedETLJobIsRunAndItsRecordsRead(): Unit = {
    val upper = ETLStep(ETLStepType("string.Upper"), parse("""{"field": "n"}""").toOption.get)
    // Stored before queuing so the queued job can find chain set jobs and its main chain.
    Elixir.get[ChainSetManager].add(user, BsonString("jobs"),
      Document(ETLChainSet(name = "jobs", chains = Map("main" -> ETLChain("main", List(upper)))).asJson.noSpaces)).runSyncUnsafe()
    val List(queued) = server.runChain(user, List(
      "queue.ETLQueueDefinition" -> """{"chainSet": "jobs", "chainName": "main", "parameters": "{\"n\": \"${n}\"}"}""",
      "queue.AddToQueue" -> """{"requestField": "request"}"""), Document("n" -> "seven"))
    val qId = queued.get[BsonString]("queueId").get.getValue
    // Polls every 100 ms for up to 10 seconds. On timeout the loop simply ends and the result
    // assertion below fails instead.
    val until = System.currentTimeMillis + 10000
    while (!Elixir.get[SystemQueueManager].getStatus(qId).runSyncUnsafe().contains("Replied") && System.currentTimeMillis < until)
      Thread.sleep(100)
    val List(out) = server.runChain(user, List("queue.GetResult" -> """{"queueIdField": "queueId", "resultField": "result"}"""), Document("queueId" -> qId))
    // Falling back to the whole record makes a missing result show up in the failure message.
    assertEquals("""{"records": [{"n": "SEVEN"}]}""", out.get[BsonDocument]("result").map(_.toJson).getOrElse(out.toJson()))
  }
}
