/*
 * Exercises the file steps inside one temporary directory that the settings make both readable and
 * writable. A file is written, appended and read back in one chain, then served by the result step
 * from a relative path. A write outside the directory must be refused, and records are zipped,
 * unzipped and listed.
 */
package ambience.etl.file

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.{BsonBinary, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.file.Files
import scala.jdk.CollectionConverters._

/** File steps through the ChainRunner, inside the folder that `elixir.data.file` allows, and refused outside it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FileStepsTest {
  private val dir = Files.createTempDirectory("etl-file").toFile
  private val server = new TestServer(Map(
    "elixir.data.file.readable" -> List(dir.getPath).asJava, "elixir.data.file.writable" -> List(dir.getPath).asJava))
  private val user = server.etlUser("etl", Nil)
  /**
   * Reads a binary field of a record as text, from bytes unless another field is named; a missing
   * field throws.
   */
  private def text(d: Document, f: String = "bytes") = new String(d.get[BsonBinary](f).get.getData)

  @AfterAll def stop(): Unit = server.stop()

  @Test def fileWrittenAppendedThenReadBack(): Unit = {
    val in = Document("filename" -> s"$dir/a.txt", "bytes" -> BsonBinary("hello".getBytes))
    // Each step takes filename and bytes from the record. Writing and then appending hello leaves
    // hellohello, which the reader puts back in bytes.
    val List(out) = server.runChain(user, List("file.FileFieldWriter" -> "{}", "file.FileFieldAppender" -> "{}",
      "file.FileFieldReader" -> "{}"), in)
    assertEquals("hellohello", text(out))
    assertEquals(Some(BsonString("text/plain")), out.get[BsonString]("mimeType"))
    // served back from the folder by the result step, the path as a request gives it
    val List(served) = server.runChain(user, List("result.FileSystemReader" -> s"""{"directory": "$dir", "field": "p"}"""),
      Document("p" -> "a.txt"))
    assertEquals("hellohello", text(served))
    // Outside the allowed directory the step does not throw; it puts an error on the record
    // instead.
    val List(refused) = server.runChain(user, List("file.FileFieldWriter" -> "{}"), in.updated("filename", "/tmp/elsewhere.txt"))
    assertTrue(refused.get[BsonString]("error").exists(_.getValue.contains("disallowed")), refused.toJson())
  }

  @Test def recordsZippedUnzippedAndListed(): Unit = {
    val recs = List("x.txt", "y.txt").map(n => Document("filename" -> n, "bytes" -> BsonBinary(n.getBytes)))
    // The directory reader lists the files unzipped into out, one record per file.
    val out = server.runChain(user, List(
      "file.ZipWriter" -> s"""{"filename": "$dir/z.zip"}""",
      "file.FileUnzipper" -> s"""{"filename": "$dir/z.zip", "directory": "$dir/out"}""",
      "file.DirectoryReader" -> s"""{"directory": "$dir/out"}"""), recs*)
    assertEquals(List("x.txt", "y.txt"), out.map(_.get[BsonString]("filename").get.getValue))
    // Each file holds its own name as bytes, so x.txt is five bytes long.
    assertEquals(List(5L, 5L), out.map(_.get[BsonInt64]("length").get.getValue))
  }
}
