/*
 * Writes two rows to a CSV file in a temporary directory that is both readable and writable, then
 * reads them back through a definition and a reader. It also checks that reading a path outside
 * the allowed directories is refused with an exception.
 */
package ambience.etl.csv

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.file.Files
import scala.jdk.CollectionConverters._

/** A CSV file written by CSVFileWriter, then read back through a CSVDefinition and CSVReader. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CSVStepsTest {
  private val dir = Files.createTempDirectory("etl-csv").toFile
  private val server = new TestServer(Map(
    "elixir.data.csv.readable" -> List(dir.getPath).asJava, "elixir.data.csv.writable" -> List(dir.getPath).asJava))
  private val user = server.etlUser("etl", Nil)

  @AfterAll def stop(): Unit = server.stop()

  @Test def csvWrittenThenReadBack(): Unit = {
    val rows = List(Document("a" -> "1", "b" -> "x,y"), Document("a" -> "2", "b" -> "z"))
    // Columns are given one per line. The writer passes a single record that holds the row count.
    val List(written) = server.runChain(user, List("csv.CSVFileWriter" -> s"""{"columns": "a\\nb", "filename": "$dir/t.csv"}"""), rows*)
    assertEquals(Some(BsonInt32(2)), written.get[BsonInt32]("rowCount"))
    // The base document's fields are added to each row that is read.
    val read = server.runChain(user, List("csv.CSVDefinition" -> s"""{"url": "$dir/t.csv", "base": {"src": "t"}}""", "csv.CSVReader" -> "{}"), Document())
    // The value x,y comes back as one field despite its comma.
    assertEquals(rows.map(Document("src" -> "t") ++ _), read)
    // For a CSV definition outside the allowed directories, runChain throws; nothing is put on the
    // record.
    val refused = assertThrows(classOf[Exception], () => server.runChain(user, List("csv.CSVDefinition" -> """{"url": "/etc/hosts"}""", "csv.CSVReader" -> "{}"), Document()))
    assertTrue(refused.getMessage.contains("disallowed"), refused.getMessage)
  }
}
