/*
 * Runs each null step once, in one chain over a single record, through the ChainRunner.
 */
package ambience.etl.nullops

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** The null steps as the etl module registers them, run through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NullStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("nulls", List("mod-etl"))

  @AfterAll def stop(): Unit = server.stop()

  @Test def nullsAreReplacedOrRemoved(): Unit = {
    // a and b take typed values, and the decimal is parsed from the string 2.5. x is not null, so
    // it stays 1. The pattern n.* fills both n1 and n2 with 7, m|z removes m, and k matches no
    // step and stays null.
    val out = server.runChain(user, List(
      "null.NullToBoolean" -> """{"field": "a", "value": true}""",
      "null.NullToDecimal" -> """{"field": "b", "value": "2.5"}""",
      "null.NullToString" -> """{"field": "x", "value": "none"}""",
      "null.NullsToInt" -> """{"field": "n.*", "value": 7}""",
      "null.RemoveNulls" -> """{"field": "m|z"}"""),
      Document("""{"a": null, "b": null, "n1": null, "n2": null, "m": null, "x": 1, "k": null}"""))
    assertEquals(List(Document("""{"a": true, "b": {"$numberDecimal": "2.5"}, "n1": 7, "n2": 7, "x": 1, "k": null}""")), out)
  }
}
