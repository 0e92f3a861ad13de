/*
 * Writes content to a local binary store in a fresh temporary directory and reads it back through
 * the store and contentId fields the writer added. It then deletes the content by those fields and
 * shows that a later read of the same id logs an error while the record passes through.
 * ChainErrors supplies the server, the user and the captured error log.
 */
package ambience.etl.binarystore

import ambience.etl.dateops.ChainErrors
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.file.Files

class BinaryStoreStepsTest {
  @Test def contentIsWrittenReadAndDeletedInTheConfiguredStore(): Unit = {
    val dir = Files.createTempDirectory("binary-store")
    // The local store's path points at a new empty directory, so the content id written here is
    // the only one in it.
    val s = new ChainErrors(Map("ambience.binary-store.location.local.path" -> dir.toString))
    val written = s.server.runChain(s.user, List("binarystore.BinaryStoreWriter" -> """{"store": "local"}""",
      "binarystore.BinaryStoreReaderField" -> """{"storeField": "store", "contentIdField": "contentId"}"""),
      Document("bytes" -> BsonBinary("hello".getBytes), "filename" -> "a.txt", "mimeType" -> "text/plain")).head
    val id = written[BsonString]("contentId").getValue
    // The read-back record equals the input plus store and contentId, so the reader restored the
    // same bytes, filename and mime type.
    assertEquals(Document("bytes" -> BsonBinary("hello".getBytes), "filename" -> "a.txt", "mimeType" -> "text/plain",
      "store" -> "local", "contentId" -> id), written)
    // deleted, the content is read no more: the record goes on, the error logged
    val out = s.server.runChain(s.user, List("binarystore.BinaryStoreDeleterField" -> """{"storeField": "store", "contentIdField": "contentId"}""",
      "binarystore.BinaryStoreReader" -> """{"store": "local", "contentIdField": "contentId"}"""), Document("store" -> "local", "contentId" -> id))
    // The reader adds nothing for a missing id; the record keeps only its two fields.
    assertEquals(List(Document("store" -> "local", "contentId" -> id)), out)
    assertTrue(s.logged(s"Content $id not found"), s.errors.toString)
  }
}
