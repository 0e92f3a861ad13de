/*
 * Runs the per-record number steps in one chain over two records and compares what each step
 * writes, and separately summarises the stream with Describe. fields strips the input fields so
 * only step outputs are compared. The accumulators keep a running total across records, which is
 * why the second record's values are the sums of both. Describe emits one summary record per named
 * field instead of the inputs.
 */
package ambience.etl.number

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** The number steps (number, decimal, float, integer, long) as the etl module registers them, run through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NumberStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("numbers", List("mod-etl"))
  /**
   * The second record adds s and has h = -1, the case where no log10 is written.
   */
  private val records = List(
    """{"i": 5, "j": 3, "l": {"$numberLong": "7"}, "d": 2.5, "m": {"$numberDecimal": "1.5"}, "h": 100, "e": 8}""",
    """{"i": 6, "j": 4, "l": {"$numberLong": "7"}, "d": 2.5, "m": {"$numberDecimal": "1.5"}, "h": -1, "e": 2, "s": "x"}"""
  ).map(Document(_))

  @AfterAll def stop(): Unit = server.stop()

  @Test def perRecordStepsWriteTheirResults(): Unit = {
    val out = server.runChain(user, List(
      "number.integer.Accumulate" -> """{"field": "i", "output": "iacc"}""",
      "number.long.Accumulate" -> """{"field": "l", "output": "lacc"}""",
      "number.float.Accumulate" -> """{"field": "d", "output": "dacc"}""",
      "number.decimal.Accumulate" -> """{"field": "m", "output": "macc"}""",
      "number.integer.AddFields" -> """{"fields": ["i", "j"], "output": "sum"}""",
      "number.integer.DivideRemainderField" -> """{"field1": "i", "field2": "j", "output": "q", "remainder": "r"}""",
      "number.integer.DivideSeparateField" -> """{"field1": "i", "field2": "j", "output": "parts"}""",
      "number.integer.Random" -> """{"min": 4, "max": 4, "output": "rnd"}""",
      "number.Log10" -> """{"field": "h", "output": "lg"}""",
      "number.LogN" -> """{"field": "e", "base": 2, "output": "ln"}"""), records*)
    // Removes the first record's input fields and then s, which only the second record has,
    // leaving just the outputs.
    def fields(d: Document) = d -- records.head.keys - "s"
    // First record: 5+3 = 8, and 5/3 is 1 remainder 2. parts splits 5 into j = 3 near-equal parts
    // [2, 2, 1], log10 100 = 2, and Random with min = max = 4 can only give 4.
    assertEquals(Document("""{"iacc": 5, "lacc": {"$numberLong": "7"}, "dacc": 2.5, "macc": {"$numberDecimal": "1.5"},
      "sum": 8, "q": 1, "r": 2, "parts": [2, 2, 1], "rnd": 4, "lg": 2.0}"""), fields(out.head) - "ln")
    // log2 8 = 3 is compared with a tolerance, so ln is removed from the exact comparison above.
    assertEquals(3.0, out.head("ln").asDouble.getValue, 1e-9)
    // a non-positive value has no logarithm: the record passes without lg
    assertEquals(Document("""{"iacc": 11, "lacc": {"$numberLong": "14"}, "dacc": 5.0, "macc": {"$numberDecimal": "3.0"},
      "sum": 10, "q": 1, "r": 2, "parts": [2, 2, 1, 1], "rnd": 4, "ln": 1.0}"""), fields(out(1)))
  }

  @Test def describeSummarisesTheStream(): Unit = {
    // For i (5 and 6): mean 5.5, sample std sqrt(0.5), and quartiles interpolated linearly between
    // the two values. s has no numeric value, so its count is 0 and every statistic is null.
    val out = server.runChain(user, List("number.Describe" -> """{"fields": ["i", "s"]}"""), records*)
    assertEquals(List(
      Document(s"""{"field": "i", "count": {"$$numberLong": "2"}, "mean": 5.5, "std": ${math.sqrt(0.5)}, "min": 5.0,
        "25%": 5.25, "50%": 5.5, "75%": 5.75, "max": 6.0}"""),
      Document("""{"field": "s", "count": {"$numberLong": "0"}, "mean": null, "std": null, "min": null, "25%": null,
        "50%": null, "75%": null, "max": null}""")), out)
  }
}
