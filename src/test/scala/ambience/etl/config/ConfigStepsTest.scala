/*
 * Checks the config steps on a server whose readable prefix list holds only job.. Values of five
 * types are read into a record. State written in one run is then read back in a later run.
 */
package ambience.etl.config

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/** The config steps as the etl module registers them: settings under the readable prefixes, state kept between runs. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConfigStepsTest {
  /**
   * Only paths that start with job. may be read, so the last step in the read test, with a path
   * outside that prefix, adds no field.
   */
  private val server = new TestServer(Map("elixir.data.config.readable" -> List("job.").asJava,
    "job.on" -> true, "job.n" -> 7, "job.big" -> 9000000000L, "job.name" -> "nightly", "job.sub" -> Map("a" -> 1).asJava))
  private val user = server.etlUser("designer", List("mod-etl"))

  @AfterAll def stop(): Unit = server.stop()

  private def run(steps: (String, String)*)(init: String*) = server.runChain(user, steps.toList, init.map(Document(_))*).map(_.toJson())

  @Test def readableSettingsAreRead(): Unit =
    // With no output setting, the value lands under the path's last segment, for example job.big
    // becomes big. A missing path, a string read as Int and a path outside job. each add nothing.
    assertEquals(List("""{"x": 1, "on": true, "count": 7, "big": 9000000000, "name": "nightly", "sub": {"a": 1}}"""),
      run(
        "config.ReadConfigBoolean" -> """{"path": "job.on"}""",
        "config.ReadConfigInt" -> """{"path": "job.n", "output": "count"}""",
        "config.ReadConfigLong" -> """{"path": "job.big"}""",
        "config.ReadConfigString" -> """{"path": "job.name"}""",
        "config.ReadConfigObject" -> """{"path": "job.sub"}""",
        "config.ReadConfigString" -> """{"path": "job.missing"}""",
        "config.ReadConfigInt" -> """{"path": "job.name", "output": "bad"}""",
        "config.ReadConfigString" -> """{"path": "elixir.crypt.key", "output": "key"}"""
      )("""{"x": 1}"""))

  @Test def stateIsKeptBetweenRuns(): Unit = {
    // Before any write, ReadState leaves the record's v as it was.
    assertEquals(List("""{"v": 1}"""), run("config.ReadState" -> """{"key": "last", "field": "v"}""")("""{"v": 1}"""))
    // The last record carrying v sets the state to 2; the empty record after it does not clear it.
    run("config.WriteState" -> """{"key": "last", "field": "v"}""")("""{"v": 1}""", """{"v": 2}""", "{}")
    // The stored 2 replaces the record's own v of 1 and also fills an empty record.
    assertEquals(List("""{"v": 2}""", """{"v": 2}"""), run("config.ReadState" -> """{"key": "last", "field": "v"}""")("""{"v": 1}""", "{}"))
  }
}
