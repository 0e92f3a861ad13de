/*
 * Stores a chain set named joins with a prices chain that emits three fixed records, plus one
 * chain per join type. Each of those chains joins its input on item = id against the prices chain.
 * run feeds the same three input records to a chain picked by name and renders every output as
 * JSON text, so both the results and their order are compared. The test then saves the cross join
 * step through the designer's step-save endpoint to see which settings it keeps.
 */
package ambience.etl.join

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainNameSpec
import ambience.etl.{ChainSetManager, ETLChain, ETLChainSet, ETLDesignerModule, ETLStep, ETLStepType}
import ambience.testkit.TestServer
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

/** The join steps of a stored chain set, joining the run's records with the records of another chain of the set. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JoinStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("designer", List("mod-etl"))

  /**
   * Settings literals must be valid JSON, since Option.get throws on a parse failure.
   */
  private def step(id: String, json: String) = ETLStep(ETLStepType(id), parse(json).toOption.get)
  private val joins = List("CrossJoin", "InnerJoin", "LeftJoin", "FullJoin", "OuterJoin")
  // The chain set is stored once, at construction and before any test, because every run looks its
  // chain up by name in this set.
  Elixir.get[ChainSetManager].add(user, BsonString("joins"), Document(ETLChainSet(name = "joins", chains = Map(
    "prices" -> ETLChain("prices", List(step("structure.Restructure",
      """{"spec": [{"id": 1, "price": 10}, {"id": 3, "price": 30}, {"name": "no id"}]}""")))) ++
    joins.map(j => j -> ETLChain(j, List(step(s"join.$j", """{"chainName": "prices", "leftKeys": ["item"], "rightKeys": ["id"]}""")))))
    .asJson.noSpaces)).runSyncUnsafe()

  @AfterAll def stop(): Unit = server.stop()

  /**
   * The three inputs are item 1, item 2 and a record without item. Only item 1 has a matching
   * price id.
   */
  private def run(chain: String) =
    Elixir.get[ChainRunner].runChain(user, ChainNameSpec("joins", chain),
      Observable(Document("item" -> 1), Document("item" -> 2), Document("other" -> 0))).toListL.runSyncUnsafe().map(_.toJson())

  @Test def recordsAreJoinedWithTheRecordsOfTheOtherChain(): Unit = {
    val matched = """{"item": 1, "id": 1, "price": 10}"""
    val (left2, left3) = ("""{"item": 2}""", """{"other": 0}""")
    val (right3, rightNoId) = ("""{"id": 3, "price": 30}""", """{"name": "no id"}""")
    // A left record without item and a right record without id never match, so the inner join
    // yields only the one pair.
    assertEquals(List(matched), run("InnerJoin"))
    assertEquals(List(matched, left2, left3), run("LeftJoin"))
    assertEquals(List(matched, left2, left3, right3, rightNoId), run("FullJoin"))
    // The outer join keeps only the unmatched records of both sides, which is the full join minus
    // the matched pair.
    assertEquals(List(left2, left3, right3, rightNoId), run("OuterJoin"))
    // Three left records times three right records gives 9 pairs.
    assertEquals(9, run("CrossJoin").size)
    // Pairs are ordered left-major, so index 4 is the second left record (item 2) with the second
    // right record (id 3).
    assertEquals("""{"item": 2, "id": 3, "price": 30}""", run("CrossJoin")(4))
    // the cross join's panel shows the chain alone, and is saved from that
    val pos = Json.obj("chainSetId" -> "".asJson, "chainName" -> "CrossJoin".asJson, "step" -> step("join.CrossJoin", "{}").asJson)
    // Saving with only a chainName in the results gives a step with empty key lists, so a cross
    // join keeps no keys.
    val saved = server.send("etl/ui/step/save", Some(Json.obj("stepPos" -> pos, "results" -> Json.obj("chainName" -> "prices".asJson)).noSpaces),
      Some("designer-token"))
    assertEquals(Right(step("join.CrossJoin", """{"chainName": "prices", "leftKeys": [], "rightKeys": []}""").asJson), parse(saved.body))
  }
}
