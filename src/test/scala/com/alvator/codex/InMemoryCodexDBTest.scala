/*
 * Checks that InMemoryCodexDB keeps collections on disk: a second store on the same folder reads
 * the collection and its unique index back, and the file does not hold the inserted name as plain
 * bytes. It also checks that expireOldDocuments removes only documents whose ExpireAt date has
 * passed.
 */
package com.alvator.codex

import com.alvator.arch.Elixir
import com.alvator.codex.memory.InMemoryCodexDB
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler.Implicits.global
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.file.Files
import scala.jdk.CollectionConverters.*

class InMemoryCodexDBTest {
  private val folder = Files.createTempDirectory("codex").toFile
  // Runs in the constructor. With JUnit's default per-method lifecycle, each test gets its own
  // temporary folder.
  Elixir.registerInstance[Config](ConfigFactory.parseMap(Map("ambience.codex.on-disk-root" -> folder.getPath).asJava))

  private def users(db: InMemoryCodexDB): CodexCollection = db.getCodexCollection("Users").runSyncUnsafe()

  @Test def aNewStoreOnTheSameFolderReadsWhatAnEarlierOneWrote(): Unit = {
    val first = users(new InMemoryCodexDB)
    first.createIndexT(CodexIndex.Ascending("name", Some(true), Some(true))).runSyncUnsafe()
    first.insertOneT(Document("name" -> BsonString("ann-secret-name"))).runSyncUnsafe()

    // the file is encrypted
    val files = folder.listFiles.filter(_.getName.endsWith(".codex")).toList
    assertEquals(List("Users.codex"), files.map(_.getName))
    // ISO-8859-1 maps every byte to one character, so any file content decodes without error.
    assertFalse(new String(Files.readAllBytes(files.head.toPath), "ISO-8859-1").contains("ann-secret-name"))

    val second = users(new InMemoryCodexDB)
    assertEquals(1L, second.countDocumentsT(CodexFilter.Eq("name", BsonString("ann-secret-name"))).runSyncUnsafe())
    // the unique index came back too
    assertTrue(second.insertOneT(Document("name" -> BsonString("ann-secret-name"))).attempt.runSyncUnsafe().isLeft)
  }

  @Test def documentsGoOnceTheirExpiryDatePasses(): Unit = {
    val db = new InMemoryCodexDB
    val c = users(db)
    c.createIndexT(CodexIndex.ExpireAt("expireAt")).runSyncUnsafe()
    val now = System.currentTimeMillis
    c.insertManyT(List(
      Document("_id" -> BsonString("old"), "expireAt" -> BsonDateTime(now - 1000)),
      Document("_id" -> BsonString("new"), "expireAt" -> BsonDateTime(now + 60000)),
      Document("_id" -> BsonString("none")))).runSyncUnsafe()
    // Only old is past its date. A document without the field, like none, never expires.
    assertEquals(1, db.expireOldDocuments.runSyncUnsafe())
    // A new store reads from disk, so this shows the removal was written to the file.
    assertEquals(List("new", "none"), users(new InMemoryCodexDB).findO().toListL.runSyncUnsafe().map(_[BsonString]("_id").getValue))
  }
}
