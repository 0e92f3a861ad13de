/*
 * Runs the data steps over JSON records and compares the output as JSON strings. Values are coded
 * and decoded through one code map and binned by width and by count. Trials are seeded per record,
 * the stream is summarised, and security.Keep passes only the records the user may access.
 */
package ambience.etl.data

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** The data steps, and security.Keep, as the etl module registers them, run as chains through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("analyst", List("mod-etl"))

  @AfterAll def stop(): Unit = server.stop()

  private def run(steps: (String, String)*)(init: String*) = server.runChain(user, steps.toList, init.map(Document(_))*).map(_.toJson())

  /**
   * pink has no code, so it gets neither code nor back. With width 3, 0.5 falls in the bin that
   * starts at 0.0 and 7.0 in the one that starts at 6.0. With two bins over 0.5 to 10, 0.5 lands
   * in bin 0, while 7.0 and 10 land in bin 1.
   */
  @Test def valuesAreCodedAndBinned(): Unit =
    assertEquals(List(
      """{"c": "red", "v": 0.5, "code": 1, "back": "red", "bin": 0.0, "bins": 0}""",
      """{"c": "blue", "v": 7.0, "code": 2, "back": "blue", "bin": 6.0, "bins": 1}""",
      """{"c": "pink", "v": 10, "bin": 9.0, "bins": 1}"""),
      run(
        "data.Encode" -> """{"field": "c", "output": "code", "codes": {"red": 1, "blue": 2}}""",
        "data.Decode" -> """{"field": "code", "output": "back", "codes": {"red": 1, "blue": 2}}""",
        "data.MakeBin" -> """{"field": "v", "output": "bin", "width": 3}""",
        "data.MakeBins" -> """{"field": "v", "output": "bins", "count": 2}"""
      )("""{"c": "red", "v": 0.5}""", """{"c": "blue", "v": 7.0}""", """{"c": "pink", "v": 10}"""))

  @Test def trialsAreSeededAndTheStreamSummarised(): Unit = {
    // Each input record becomes three, numbered 1 to 3. Their six seeds match six draws from a
    // java.util.Random seeded 42, taken in output order.
    val trials = server.runChain(user, List("data.SeedTrials" -> """{"trials": 3, "seed": 42}"""), Document("x" -> 1), Document("x" -> 2))
    val random = new java.util.Random(42)
    assertEquals(List(1, 2, 3, 1, 2, 3), trials.map(_("trial").asInt32.getValue))
    assertEquals(List.fill(6)(random.nextLong), trials.map(_("seed").asInt64.getValue))
    // For x, 1 and a are present and one null is counted missing; max is the string a and mean
    // comes from the number only. For y, the null and two absences make three missing.
    assertEquals(List(
      """{"field": "x", "count": 2, "missing": 1, "distinct": 2, "min": 1, "max": "a", "mean": 1.0}""",
      """{"field": "y", "count": 0, "missing": 3, "distinct": 0}"""),
      run("data.GenerateSummaryReport" -> """{}""")("""{"x": 1}""", """{"x": "a", "y": null}""", """{"x": null}"""))
  }

  @Test def keepPassesOnlyTheRecordsTheUserMayAccess(): Unit =
    // Only the record owned by this user passes. A record with another owner, a record whose
    // access lists only role r1, and an empty record are all dropped.
    assertEquals(List(s"""{"owner": "${user.id}"}"""),
      run("security.Keep" -> "{}")(s"""{"owner": "${user.id}"}""", """{"owner": "someone else"}""", """{"access": {"roles": ["r1"]}}""", "{}"))
}
