/*
 * Runs the s3 steps against an S3Stub whose endpoint is set in the config, with a temporary folder
 * as the only readable file root. Field steps take the object path from the record field named in
 * the settings and the bytes from the record. The file step reads a local file and is refused
 * outside the readable root. A later chain deletes one object and lists a prefix to see what
 * remains.
 */
package ambience.etl.s3

import ambience.etl.dateops.ChainErrors
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import stubs.s3.S3Stub

import java.nio.file.Files
import scala.jdk.CollectionConverters._

class S3StepsTest {
  @Test def objectsArePutListedFetchedAndDeletedOnTheS3StandIn(): Unit = {
    val stub = new S3Stub()
    val dir = Files.createTempDirectory("s3-readable")
    val file = Files.writeString(dir.resolve("report.txt"), "from a file")
    // Only dir is listed as readable, so any file outside it is refused.
    val s = new ChainErrors(Map("ambience.aws.s3.endpoint" -> s"http://127.0.0.1:${stub.port}",
      "elixir.data.file.readable" -> List(dir.toString).asJava))
    // the settings name the record's fields, or give the value itself
    def step(t: String) = t -> """{"region": "us-east-1", "access": "AKID", "secret": "SECRET", "bucket": "reports", "path": "path"}"""
    // All three steps run on the same record: List adds keys, and Get adds the bytes it read and
    // length 5.
    val put = s.server.runChain(s.user, List(step("s3.PutField"), step("s3.ListField"), step("s3.GetField")),
      Document("path" -> "in/a.bin", "bytes" -> BsonBinary("hello".getBytes)))
    assertEquals(List(Document("region" -> "us-east-1", "bucket" -> "reports", "path" -> "in/a.bin",
      "keys" -> BsonArray(BsonString("in/a.bin")), "bytes" -> BsonBinary("hello".getBytes), "length" -> 5)), put) // Get sets the length read
    // /etc/hostname lies outside the readable root, so nothing is uploaded for c.txt, an error is
    // logged and the chain does not fail.
    s.server.runChain(s.user, List(step("s3.PutFile")), Document("path" -> "in/b.txt", "file" -> file.toString),
      Document("path" -> "in/c.txt", "file" -> "/etc/hostname"))
    assertEquals("from a file", new String(stub.objects.get("reports/in/b.txt").bytes))
    assertNull(stub.objects.get("reports/in/c.txt"))
    assertTrue(s.logged("Can't read file /etc/hostname"), s.errors.toString)
    val listed = s.server.runChain(s.user, List(step("s3.DeleteField"), step("s3.ListField").copy(_2 =
      """{"region": "us-east-1", "access": "AKID", "secret": "SECRET", "bucket": "reports", "path": "in/"}""")), Document("path" -> "in/a.bin"))
    assertEquals(BsonArray(BsonString("in/b.txt")), listed.head[BsonArray]("keys"))
    stub.stop()
  }
}
