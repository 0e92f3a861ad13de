/*
 * Starts an in-memory MongoDB server on a port the OS chooses and configures it as pool "shop" on
 * database shop-db. The first test writes two records through the tee writer and reads back with a
 * query. The second runs the version updater twice on the same collection and checks how a record
 * missing the key field is treated. Each runChain call is a separate chain, so state is carried
 * between calls only in the MongoDB collections.
 */
package ambience.etl.mongodb

import ambience.testkit.TestServer
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** Records teed into a pool's collection through the ChainRunner, then read back by a definition and the reader. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MongoDBStepsTest {
  private val pools = new MongoServer(new MemoryBackend())
  pools.bind("127.0.0.1", 0)
  private val server = new TestServer(Map(
    "ambience.mongodb-pools.local.uri" -> s"mongodb://127.0.0.1:${pools.getLocalAddress.getPort}",
    "ambience.mongodb-pools.local.databases.shop" -> "shop-db"))
  private val user = server.etlUser("etl", Nil)

  @AfterAll def stop(): Unit = { server.stop(); pools.shutdownNow() }

  @Test def teedRecordsPassOnAndReadBack(): Unit = {
    val in = List(Document("_id" -> "a", "n" -> 1), Document("_id" -> "b", "n" -> 2))
    // Both records fit within one batch of 10, and the read below finds b, so a partly filled
    // final batch is still written.
    val teed = server.runChain(user, List("mongodb.TeeWriter" -> """{"pool": "shop", "collection": "items", "batchSize": 10}"""), in*)
    // The tee passes its input records on unchanged.
    assertEquals(in, teed)
    val read = server.runChain(user, List(
      "mongodb.Definition" -> """{"pool": "shop", "collection": "items", "query": "{\"n\": {\"$gt\": 1}}", "base": {}}""",
      "mongodb.Reader" -> "{}"), Document())
    assertEquals(List(Document("_id" -> "b", "n" -> 2)), read)
    val missing = assertThrows(classOf[Exception], () => server.runChain(user, List("mongodb.TeeWriter" -> """{"pool": "none", "collection": "items", "batchSize": 10}"""), in*))
    assertTrue(missing.getMessage.contains("MongoDB pool none not available"), missing.getMessage)
  }

  /**
   * The record without k must neither close the open version for k=1 nor add a version of its own.
   * So exactly one document remains, and it has no validUntil.
   */
  @Test def aRecordWithoutTheKeyClosesNoVersion(): Unit = {
    val step = List("mongodb.VersionUpdater" -> """{"pool": "shop", "collection": "versions", "keys": ["k"]}""")
    server.runChain(user, step, Document("k" -> 1))
    server.runChain(user, step, Document("other" -> 2))
    val read = server.runChain(user, List(
      "mongodb.Definition" -> """{"pool": "shop", "collection": "versions", "query": "{}", "base": {}}""",
      "mongodb.Reader" -> "{}"), Document())
    assertEquals(1, read.size)
    assertFalse(read.head.contains("validUntil"))
  }
}
