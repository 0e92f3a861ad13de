/*
 * Stores a chain set named rules through the ChainSetManager and runs its main chain. The
 * rules-check steps can only find the positive chain by name within a stored set. positive keeps a
 * record only when v is more than zero. RulesCheckChain names that chain in its settings, and
 * RulesCheckField takes the chain name from each record's rules field. A second test ranks the
 * same records by v with TopX and BottomX.
 */
package ambience.etl.compare

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainNameSpec
import ambience.etl.{ChainSetManager, ETLChain, ETLChainSet, ETLDesignerModule, ETLStep, ETLStepType}
import ambience.testkit.TestServer
import com.alvator.arch.Elixir
import io.circe.parser.parse
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/** The compare steps as the etl module registers them, run through the ChainRunner (the rules checks in a stored set). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CompareStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("compare", List("mod-etl"))
  private val records = List("""{"v": 5, "arr": [1, 5], "x": 5, "rules": "positive"}""",
    """{"v": -2, "arr": [1], "x": 2, "rules": "none"}""", """{"v": 9.5, "arr": [], "x": 1}""").map(Document(_))

  @AfterAll def stop(): Unit = server.stop()

  /**
   * Builds a step from its type id and JSON settings. A settings string that is not valid JSON
   * throws here, when the test builds it.
   */
  private def step(id: String, json: String) = ETLStep(ETLStepType(id), parse(json).toTry.get)

  @Test def comparisonsAndRulesChecksGiveBooleans(): Unit = {
    val set = ETLChainSet(name = "rules", chains = Map(
      "positive" -> ETLChain("positive", List(step("compare.MoreThan", """{"field": "v", "value": 0, "resultField": "ok"}"""),
        step("filter.BooleanFilter", """{"field": "ok"}"""))),
      "main" -> ETLChain("main", List(
        step("compare.ArrayContainsField", """{"arrayField": "arr", "valueField": "x", "resultField": "has"}"""),
        step("compare.CompareType", """{"field": "v", "bsonType": "INT32", "resultField": "isInt"}"""),
        step("compare.RulesCheckChain", """{"chain": "positive", "resultField": "pos"}"""),
        step("compare.RulesCheckField", """{"chainField": "rules", "resultField": "byField"}""")))))
    // The set must be stored before the run, since the runner looks the chain up by set name and
    // chain name.
    assertTrue(Elixir.get[ChainSetManager].add(user, BsonString("rules"), Document(set.asJson.noSpaces)).runSyncUnsafe().isRight)
    // First record: arr [1,5] holds x=5, and v=5 is INT32 and positive. Second: x=2 is not in [1],
    // v=-2 fails the filter so pos is false, and its rules field names none, which is not a chain
    // in the set, so byField is false. Third: v=9.5 is not INT32, and with no rules field byField
    // is absent. Removing the first record's keys covers all the inputs' keys.
    val out = Elixir.get[ChainRunner].runChain(user, ChainNameSpec("rules", "main"), Observable.fromIterable(records)).toListL.runSyncUnsafe()
    // the record passes the rules chain unchanged; a chain that cannot be built gives false
    assertEquals(List(
      """{"has": true, "isInt": true, "pos": true, "byField": true}""",
      """{"has": false, "isInt": true, "pos": false, "byField": false}""",
      """{"has": false, "isInt": false, "pos": true}""").map(Document(_)), out.map(_ -- records.head.keys))
  }

  @Test def topAndBottomKeepTheExtremeRecordsInOrder(): Unit = {
    // x is the count kept. From v values 5, -2 and 9.5, TopX gives the two highest in descending
    // order and BottomX the two lowest in ascending order.
    def rank(id: String) = server.runChain(user, List(id -> """{"field": "v", "x": 2}"""), records*).map(_("v").asNumber.doubleValue)
    assertEquals(List(9.5, 5.0), rank("compare.TopX"))
    assertEquals(List(-2.0, 5.0), rank("compare.BottomX"))
  }
}
