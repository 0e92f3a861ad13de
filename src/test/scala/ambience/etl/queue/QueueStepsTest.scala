package ambience.etl.queue

import ambience.testkit.TestServer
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
    val List(out) = server.runChain(user, List(
      "queue.ETLQueueDefinition" -> """{"chainSet": "set", "chainName": "main", "parameters": "{\"n\": \"${n}\"}"}""",
      "queue.AddToQueue" -> """{"requestField": "request"}""",
      "queue.GetStatus" -> """{"queueIdField": "queueId", "statusField": "status"}"""), Document("n" -> "7"))
    assertEquals(Some(BsonString("7")), out.get[BsonDocument]("request").map(_.getDocument("parameters").getString("n")))
    assertTrue(out.get[BsonString]("queueId").exists(_.getValue.nonEmpty), out.toJson())
    assertNotEquals(Some(BsonString("NotFound")), out.get[BsonString]("status"), out.toJson())
  }
}
