/*
 * Runs the boolean and filter steps over three fixed records. The first has booleans in a, b and
 * c, the second has a string in c, and the third has only nulls. The operations test removes each
 * input record's own keys from its output, so only the fields the steps added are compared. The
 * filter test maps each kept record back to its index in the input, which checks both which
 * records pass and their order.
 */
package ambience.etl.booleanops

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** The boolean and filter steps as the etl module registers them, run through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BooleanAndFilterStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("booleans", List("mod-etl"))
  private val records = List("""{"a": true, "b": false, "c": true, "flag": true}""", """{"a": false, "b": false, "c": "x"}""",
    """{"c": null, "flag": null}""").map(Document(_))

  @AfterAll def stop(): Unit = server.stop()

  /**
   * Every chain starts from the same three records, given in the same order.
   */
  private def run(steps: (String, String)*) = server.runChain(user, steps.toList, records*)

  @Test def operationsCombineBooleanFields(): Unit = {
    val out = run(
      "boolean.AndOperation" -> """{"fields": ["a", "b"], "output": "and"}""",
      "boolean.OrOperation" -> """{"fields": ["a", "b"], "output": "or"}""",
      "boolean.EitherOperation" -> """{"fields": ["a", "b"], "output": "either"}""",
      "boolean.SumTrues" -> """{"fields": ["a", "b"], "output": "trues"}""",
      // a field that is not a boolean: the record passes without a result
      "boolean.XOrOperation" -> """{"fields": ["a", "b", "c"], "output": "xor"}""",
      "boolean.BitsToInteger" -> """{"fields": ["a", "b", "c"], "output": "bits"}""",
      "boolean.NotOperation" -> """{"field": "a", "output": "na"}""",
      "boolean.Exists" -> """{"field": "flag", "output": "hasFlag"}""",
      "boolean.Simulate" -> """{"probability": 1, "output": "sim"}""")
    // First record, a=true and b=false: and is false, or is true, and trues is 1. xor and bits
    // also take c=true, so bits reads 1,0,1 as 5. In the second record c is a string, so xor and
    // bits add nothing. The third record has a null flag, yet hasFlag is true, so Exists counts a
    // null field as present.
    assertEquals(List(
      """{"and": false, "or": true, "either": true, "trues": 1, "xor": false, "bits": 5, "na": false, "hasFlag": true, "sim": true}""",
      """{"and": false, "or": false, "either": false, "trues": 0, "na": true, "hasFlag": false, "sim": true}""",
      """{"hasFlag": true, "sim": true}""").map(Document(_)), out.zip(records).map((o, r) => o -- r.keys))
  }

  @Test def filtersKeepTheirRecordsAndDescribeCounts(): Unit = {
    // indexOf finds each output in the inputs only because the filters pass records unchanged.
    def kept(id: String, json: String) = run(id -> json).map(d => records.indexOf(d))
    assertEquals(List(0), kept("boolean.Retain", """{"field": "a"}"""))
    assertEquals(List(1, 2), kept("boolean.Discard", """{"field": "a"}"""))
    // b is false in the first two records; the third has no b and is dropped.
    assertEquals(List(0, 1), kept("filter.BooleanFilter", """{"field": "b", "value": false}"""))
    // Only the first record has both fields. The second lacks flag and the third lacks a.
    assertEquals(List(0), kept("filter.MandatoryFilter", """{"fields": ["a", "flag"]}"""))
    // Describe replaces the stream with one count record per field. c is true once and never
    // false, and the string and the null make two others.
    assertEquals(List(Document("""{"field": "c", "true": 1, "false": 0, "other": 2}""")), run("boolean.Describe" -> """{"fields": ["c"]}"""))
  }
}
