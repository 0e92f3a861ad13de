/*
 * Writes a small JSON array file under the data folder that the reader may open and removes it
 * after the tests. run builds a chain from step id and settings pairs and returns each output
 * record as JSON text. The first test covers reading from a url template, from record bytes, from
 * the step's own settings, and converting JSON text to a document and back. The second test signs
 * claims into a token and verifies it with the right key and a wrong one.
 */
package ambience.etl.json

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.file.{Files, Paths}

/** The json steps as the etl module registers them, run as chains through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JsonStepsTest {
  private val server = new TestServer()
  private val user = server.etlUser("designer", List("mod-etl"))
  // a file under the default elixir.data.url.readable folder
  private val file = Paths.get("data/etl/json-steps-test.json")
  Files.createDirectories(file.getParent)
  // The middle element 2 is not an object, and the first assertion shows the reader passes on only
  // the two objects.
  Files.writeString(file, """[{"a": 1}, 2, {"a": 3}]""")

  @AfterAll def stop(): Unit = { Files.deleteIfExists(file); server.stop() }

  private def run(steps: (String, String)*)(init: Document*) = server.runChain(user, steps.toList, init*).map(_.toJson())

  @Test def jsonIsReadFromFilesBytesTextAndTheStep(): Unit = {
    // ${name} in the url is filled from the record, giving data/etl/json-steps-test.json.
    assertEquals(List("""{"a": 1}""", """{"a": 3}"""),
      run("json.JsonReader" -> """{"url": "data/etl/${name}.json"}""")(Document("name" -> "json-steps-test")))
    // With no url the reader parses the record's bytes field.
    assertEquals(List("""{"b": true}"""), run("json.JsonReader" -> "{}")(Document("bytes" -> """{"b": true}""".getBytes)))
    // A readable file that is not JSON fails with an IOException rather than producing records.
    assertThrows(classOf[java.io.IOException], () => run("json.JsonReader" -> """{"url": "pom.xml"}""")(Document()))
    // Each array element replaces the input record as a record of its own, so field y is gone.
    assertEquals(List("""{"x": 1}""", """{"x": 2}"""), run("json.JsonRecord" -> """{"json": [{"x": 1}, {"x": 2}]}""")(Document("y" -> 0)))
    // The writer's output is compact and drops the spaces of the original text, which is why t and
    // back differ.
    assertEquals(List("""{"t": "{\"k\": [1, 2]}", "v": {"k": [1, 2]}, "back": "{\"k\":[1,2]}"}"""),
      run("json.JsonStringReader" -> """{"field": "t", "output": "v"}""", "json.JsonStringWriter" -> """{"field": "v", "output": "back"}""")(
        Document("t" -> """{"k": [1, 2]}""")))
  }

  @Test def jwtIsSignedAndVerified(): Unit = {
    val secret = "0123456789abcdef0123456789abcdef"
    // The second record's exp of 1000 seconds is long past, so its token is rejected.
    val out = run(
      "json.JWTEncoder" -> s"""{"field": "claims", "output": "jwt", "secret": "$secret"}""",
      "json.JWTDecoder" -> s"""{"field": "jwt", "output": "ok", "secret": "$secret"}""",
      "json.JWTDecoder" -> s"""{"field": "jwt", "output": "bad", "secret": "${secret.reverse}"}"""
    )(Document("""{"claims": {"sub": "bob", "n": 2}}"""), Document("""{"claims": {"sub": "old", "exp": 1000}}"""))
    assertEquals(List("""{"sub": "bob", "n": 2}"""), out.take(1).map(Document(_)("ok").asDocument.toJson))
    // The reversed secret verifies neither token, so no record ever gets a bad field.
    assertTrue(out.forall(!_.contains("\"bad\"")), out.toString)
    // an expired token is refused
    assertFalse(out(1).contains("\"ok\""), out(1))
  }
}
