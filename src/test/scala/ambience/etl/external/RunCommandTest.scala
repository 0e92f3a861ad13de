/*
 * Runs a shell command for each record through the ChainRunner, filling ${name} in its arguments
 * from the record. It checks the stdout, stderr and exitCode fields written back. A second run
 * with a one-second timeout on a five-second sleep must leave an error field on the record.
 */
package ambience.etl.external

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** A command run for each record through the ChainRunner, its arguments from the record; one that overruns stopped. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RunCommandTest {
  private val server = new TestServer()
  private val user = server.etlUser("etl", Nil)

  @AfterAll def stop(): Unit = server.stop()

  @Test def commandRunWithTheRecordsValues(): Unit = {
    // In sh -c, the first argument after the script is $0, so echo $0 prints the value put in
    // place of ${name}.
    val List(out) = server.runChain(user, List("external.RunCommand" ->
      """{"command": "sh", "arguments": ["-c", "echo $0; echo oops >&2; exit 3", "${name}"]}"""), Document("name" -> "bob"))
    assertEquals(Some(BsonString("bob\n")), out.get[BsonString]("stdout"))
    assertEquals(Some(BsonString("oops\n")), out.get[BsonString]("stderr"))
    assertEquals(Some(BsonInt32(3)), out.get[BsonInt32]("exitCode"))
    // The error comes back on the record, not as an exception from runChain.
    val List(late) = server.runChain(user, List("external.RunCommand" -> """{"command": "sleep", "arguments": ["5"], "timeout": 1}"""), Document())
    assertTrue(late.get[BsonString]("error").exists(_.getValue.contains("did not end")), late.toJson())
  }
}
