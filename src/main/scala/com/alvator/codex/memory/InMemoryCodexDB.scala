/*
 * Serves CodexDB collections from memory, backed by encrypted files. getCodexCollection loads a
 * collection from its file on first use and caches it. Each InMemoryCollection is handed save as a
 * callback, and save writes the collection's snapshot back through a temporary file. The admin and
 * regular names share one cache, and expireOldDocuments sweeps every cached collection.
 */
package com.alvator.codex.memory

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex.{CodexCollection, CodexDB, CodexIndex}
import com.typesafe.config.{Config, ConfigFactory}
import monix.eval.Task
import org.bson.codecs.{BsonDocumentCodec, DecoderContext, EncoderContext}
import org.bson.io.BasicOutputBuffer
import org.bson.{BsonArray, BsonBinaryReader, BsonBinaryWriter, BsonBoolean, BsonDocument, BsonString}

import java.io.File
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardCopyOption}
import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * The CodexDB without a database server: collections are held in memory and each change is written, encrypted
 * (EncryptAtRest), to one file per collection in the folder `ambience.codex.on-disk-root`, which is read back when a
 * collection is first used. One process at a time may use a folder.
 */
class InMemoryCodexDB private (val root: File) extends CodexDB with LoggingHelper2 {

  /**
   * Reads the folder from the Config held by Elixir, falling back to ConfigFactory.load when that
   * lookup throws.
   */
  def this() = this(InMemoryCodexDB.root(Try(Elixir.get[Config]).getOrElse(ConfigFactory.load())))

  /**
   * Cache guarded by this object's lock, which collection and expireOldDocuments take.
   */
  private val collections = mutable.Map.empty[String, InMemoryCollection]

  /**
   * The lookup, and any file read, happens when the Task runs, not when this method is called.
   */
  def getCodexCollection(name: String): Task[CodexCollection] = Task(collection(name))

  def getAdminCodexCollection(name: String): Task[CodexCollection] = getCodexCollection(name)

  /** Removes the documents whose ExpireAt index date has passed, in every collection in use. */
  def expireOldDocuments: Task[Int] = Task {
    val now = System.currentTimeMillis
    // Copies the list under the lock, then expires each collection outside it. Only nonzero counts
    // are kept, so only those are logged.
    val counts = synchronized(collections.values.toList).map(c => c.name -> c.expire(now)).filter(_._2 > 0)
    counts.foreach((name, n) => log.info(s"Expired $n documents from $name"))
    counts.map(_._2).sum
  }

  /**
   * getOrElseUpdate runs load only for a name not yet cached, and the lock makes concurrent first
   * uses share one instance.
   */
  private def collection(name: String): InMemoryCollection = synchronized {
    collections.getOrElseUpdate(name, load(name))
  }

  /**
   * URL-encoding keeps every name inside root, so "a/b" becomes the file "a%2Fb.codex".
   */
  private def file(name: String): File = new File(root, URLEncoder.encode(name, UTF_8) + ".codex")

  private def load(name: String): InMemoryCollection = {
    val f = file(name)
    // A missing file means a new, empty collection with no indexes.
    if (!f.isFile) new InMemoryCollection(name, Vector.empty, Nil, save)
    else {
      val bytes = EncryptAtRest.decrypt(Files.readAllBytes(f.toPath))
      // The decrypted bytes are one BSON document. Its "docs" and "indexes" arrays are read back;
      // its "name" is not.
      val stored = new BsonDocumentCodec().decode(new BsonBinaryReader(ByteBuffer.wrap(bytes)), DecoderContext.builder.build)
      val docs = stored.getArray("docs").getValues.asScala.map(_.asDocument).toVector
      val indexes = stored.getArray("indexes").getValues.asScala.toList.map(v => InMemoryCodexDB.index(v.asDocument))
      log.info(s"Loaded ${docs.size} documents of $name from ${f.getPath}")
      new InMemoryCollection(name, docs, indexes, save)
    }
  }

  /**
   * Writes the collection's whole state, not just the change, on every call.
   */
  private def save(c: InMemoryCollection): Unit = {
    val (docs, indexes) = c.snapshot
    val stored = new BsonDocument("name", new BsonString(c.name))
      .append("indexes", new BsonArray(indexes.map(InMemoryCodexDB.indexDoc).asJava))
      .append("docs", new BsonArray(docs.asJava))
    val buffer = new BasicOutputBuffer()
    new BsonDocumentCodec().encode(new BsonBinaryWriter(buffer), stored, EncoderContext.builder.build)
    root.mkdirs()
    val f = file(c.name)
    // Writes to a .tmp file and then moves it over the target atomically. Readers therefore see
    // either the old file or the new one, never a partial write.
    val tmp = new File(root, f.getName + ".tmp")
    Files.write(tmp.toPath, EncryptAtRest.encrypt(buffer.toByteArray))
    Files.move(tmp.toPath, f.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }
}

object InMemoryCodexDB {
  /**
   * Typesafe Config's getString throws when the path is not set.
   */
  def root(config: Config): File = new File(config.getString("ambience.codex.on-disk-root"))

  /**
   * unique and sparse are written only when set, so index reads them back as None when absent.
   */
  private def indexDoc(i: CodexIndex): BsonDocument = i match {
    case CodexIndex.Ascending(f, unique, sparse) =>
      val d = new BsonDocument("kind", new BsonString("ascending")).append("field", new BsonString(f))
      unique.foreach(u => d.append("unique", BsonBoolean.valueOf(u)))
      sparse.foreach(s => d.append("sparse", BsonBoolean.valueOf(s)))
      d
    case CodexIndex.ExpireAt(f) => new BsonDocument("kind", new BsonString("expireAt")).append("field", new BsonString(f))
  }

  private def index(d: BsonDocument): CodexIndex = {
    val field = d.getString("field").getValue
    def flag(k: String) = Option(d.get(k)).map(_.asBoolean.getValue)
    // Any kind other than "expireAt" is read back as Ascending.
    if (d.getString("kind").getValue == "expireAt") CodexIndex.ExpireAt(field)
    else CodexIndex.Ascending(field, flag("unique"), flag("sparse"))
  }
}
