package ambience.etl.array

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** The array and array.reduce steps as the etl module registers them, run through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ArrayStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("arrays", List("mod-etl"))

  @AfterAll def stop(): Unit = server.stop()

  @Test def arrayStepsReshapeTheArrays(): Unit = {
    val out = server.runChain(user, List(
      "array.Slice" -> """{"field": "xs", "from": 1, "to": 5, "output": "tail"}""",
      "array.SortAsc" -> """{"field": "xs"}""",
      "array.RemoveNulls" -> """{"field": "ns"}""",
      "array.reduce.Concat" -> """{"field": "ss", "output": "cat"}""",
      // only strings are concatenated: an array holding numbers gives nothing
      "array.reduce.Concat" -> """{"field": "xs", "output": "nocat"}"""),
      Document("""{"xs": [3, 1, 2], "ns": [1, null, 2], "ss": ["a", "b", "c"]}"""))
    assertEquals(List(Document("""{"xs": [1, 2, 3], "ns": [1, 2], "ss": ["a", "b", "c"], "tail": [1, 2], "cat": "abc"}""")), out)
  }
}
