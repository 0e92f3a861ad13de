/*
 * Runs all five sequence steps in one chain over four records. Each step keeps its counter across
 * the records of the run, so the expected values depend on record order. The comparison removes
 * every input field, leaving only the numbers the steps wrote.
 */
package ambience.etl.sequence

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** The sequence steps as the etl module registers them, run through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SequenceStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("sequences", List("mod-etl"))

  @AfterAll def stop(): Unit = server.stop()

  @Test def recordsAreNumbered(): Unit = {
    val records = List("""{"g": "a"}""", """{"g": "b", "from": {"$numberLong": "10"}}""", """{"g": "a"}""", """{"g": "a"}""").map(Document(_))
    val out = server.runChain(user, List(
      "sequence.SequencePerRecord" -> """{"output": "n"}""",
      "sequence.SequencePerGroup" -> """{"group": "g", "output": "grp", "start": 0, "step": 10}""",
      "sequence.SequencePerRecordPerGroup" -> """{"group": "g", "output": "inGrp"}""",
      "sequence.SequenceRoundRobin" -> """{"output": "rr", "start": 0, "size": 3}""",
      "sequence.SequenceFromField" -> """{"field": "from", "output": "ff", "step": 5}"""), records*)
    // grp gives group a 0 and the next group b 0+10, and later a records reuse 0. inGrp counts
    // within each group, and rr cycles 0, 1, 2 with size 3. ff is absent until a from value
    // appears: it starts at 10 on the second record and then adds 5 per record.
    assertEquals(List(
      """{"n": 1, "grp": 0, "inGrp": 1, "rr": 0}""",
      """{"n": 2, "grp": 10, "inGrp": 1, "rr": 1, "ff": {"$numberLong": "10"}}""",
      """{"n": 3, "grp": 0, "inGrp": 2, "rr": 2, "ff": {"$numberLong": "15"}}""",
      """{"n": 4, "grp": 0, "inGrp": 3, "rr": 0, "ff": {"$numberLong": "20"}}""").map(Document(_)),
      out.zip(records).map((o, r) => o -- r.keys))
  }
}
