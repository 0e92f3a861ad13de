/*
 * Runs the same Codex operations on two backends and requires them to agree: MongoDBCodexDB talks
 * to a MongoServer with a memory backend on a local port, and InMemoryCodexDB keeps its files
 * under a temporary folder. start binds the server, builds one Config and registers it with
 * Elixir, then opens the MongoDB client that every MongoDBCodexDB reuses. onBoth gives each
 * backend a fresh collection under one new name and runs the same check on it. same asserts that
 * the two results are equal, and each test then compares that shared result with its expected
 * values.
 */
package com.alvator.codex

import com.alvator.arch.{CustomSysConfig, Elixir}
import com.alvator.codex.CodexFilter.*
import com.alvator.codex.CodexFindOptions.{Ascending, Descending, Discard, Retain, Sorts}
import com.alvator.codex.CodexUpdate.{AddEachToSet, AddToSet, Combine, CurrentTimestamp, Pull, Push, PushEach, PushOptions, Rename, Unset, Set as SetField}
import com.alvator.codex.memory.InMemoryCodexDB
import com.alvator.codex.mongodb.MongoDBCodexDB
import com.alvator.mongodb.MongoDB
import com.typesafe.config.{Config, ConfigFactory}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import scala.jdk.CollectionConverters.*

/** Each case runs on MongoDBCodexDB (against the in-process stand-in) and on InMemoryCodexDB, with the same result. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CodexCollectionTest {
  /**
   * The backend keeps data only in memory. The server listens only after start binds it.
   */
  private val server = new MongoServer(new MemoryBackend())
  /**
   * Stays null until start runs. With the PER_CLASS lifecycle one instance serves every test, so
   * start and stop run once.
   */
  private var mongo: MongoDB = null
  private val folder = Files.createTempDirectory("codex").toFile
  /**
   * Each onBoth call takes the next number, giving names c1, c2 and so on. This way no test sees
   * documents another test inserted.
   */
  private val names = new AtomicInteger

  @BeforeAll def start(): Unit = {
    // Port 0 lets the system pick a free port, which the next line reads back into the connection
    // URI.
    server.bind("127.0.0.1", 0)
    val port = server.getLocalAddress.getPort
    val config = ConfigFactory.parseMap(Map(
      "elixir.mongo.uri" -> s"mongodb://127.0.0.1:$port", "elixir.mongo.database" -> "test",
      "ambience.codex.on-disk-root" -> folder.getPath).asJava)
    // Registered before the client is built, so any code that looks up Config through Elixir sees
    // the same URI, database and on-disk root.
    Elixir.registerInstance[Config](config)
    mongo = new MongoDB(new CustomSysConfig(config))
  }

  /**
   * The client is closed before the server it is connected to shuts down.
   */
  @AfterAll def stop(): Unit = { mongo.close(); server.shutdownNow() }

  /**
   * Blocks on the global scheduler until the Task finishes, and rethrows its failure.
   */
  private def run[A](t: Task[A]): A = t.runSyncUnsafe()

  /** The check, on a fresh collection of each backend; gives both results. */
  private def onBoth[A](check: CodexCollection => A): List[A] = {
    val name = "c" + names.incrementAndGet
    // The MongoDB result comes first and the in-memory result second, which is the order same
    // compares.
    List(new MongoDBCodexDB(mongo), new InMemoryCodexDB).map(db => check(run(db.getCodexCollection(name))))
  }

  /**
   * Only the first two results are compared, which is all onBoth ever returns.
   */
  private def same[A](results: List[A]): A = { assertEquals(results.head, results(1)); results.head }

  /**
   * Expects every _id to be a BsonString; any other _id type makes the typed lookup fail.
   */
  private def ids(docs: Seq[Document]): List[String] = docs.toList.map(_[BsonString]("_id").getValue)

  /**
   * n is an Int32, an Int64 and a Double across the three documents, so numeric filters compare
   * across types. Document c lacks tags, status and when but holds an explicit null.
   */
  private val docs = List(
    Document("_id" -> "a", "n" -> 1, "tags" -> BsonArray("x", "y"), "status" -> Document("state" -> "on"),
      "when" -> BsonDateTime(1000), "items" -> BsonArray(Document("k" -> "p"), Document("k" -> "q"))),
    Document("_id" -> "b", "n" -> BsonInt64(2), "tags" -> BsonArray("y"), "status" -> Document("state" -> "off"),
      "when" -> BsonDateTime(2000)),
    Document("_id" -> "c", "n" -> 3.5, "name" -> "Carol", "empty" -> BsonNull()))

  @Test def filtersSelectTheSameDocuments(): Unit = {
    // Each filter is paired with the ids it must select. For example, Lt n 3.5 picks a (1) and b
    // (2) but not c, because 3.5 is not less than itself.
    val cases: List[(CodexFilter, List[String])] = List(
      Eq("_id", BsonString("a")) -> List("a"),
      Eq("n", BsonInt32(2)) -> List("b"),                       // numbers compare across types
      Eq("tags", BsonString("y")) -> List("a", "b"),            // an array matches its elements
      Eq("status.state", BsonString("on")) -> List("a"),
      Eq("items.k", BsonString("q")) -> List("a"),              // a path through an array of documents
      Eq("empty", BsonNull()) -> List("a", "b", "c"),           // null matches null and missing
      Ne("status.state", BsonString("on")) -> List("b", "c"),
      Gt("n", BsonInt32(1)) -> List("b", "c"),
      Gte("when", BsonDateTime(2000)) -> List("b"),
      Lt("n", BsonDouble(3.5)) -> List("a", "b"),
      Lte("n", BsonString("z")) -> Nil,                         // no comparison across types
      In("_id", Set(BsonString("a"), BsonString("c"))) -> List("a", "c"),
      In("_id", Nil) -> Nil,
      Exists("name") -> List("c"),
      NotExists("status.state") -> List("c"),
      Regex("name", "^Ca") -> List("c"),
      Not(Exists("tags")) -> List("c"),
      And() -> List("a", "b", "c"),
      And(Seq(Exists("tags"), Lt("n", BsonInt32(2)))) -> List("a"),
      Or(List(Eq("_id", BsonString("a")), Eq("_id", BsonString("b")))) -> List("a", "b"),
      Or() -> Nil,
      All -> List("a", "b", "c"))
    val found = onBoth { c =>
      run(c.insertManyT(docs))
      // Sorting by _id makes the order of the ids comparable between backends and with the
      // expected lists.
      cases.map((f, _) => ids(run(c.findO(f, CodexFindOptions.sorts(Ascending("_id"))).toListL)))
    }
    assertEquals(cases.map(_._2), same(found))
  }

  @Test def updatesChangeDocumentsAlike(): Unit = {
    // All twelve updates hit document a in turn, so each one sees the state the previous updates
    // left.
    val updates: List[CodexUpdate] = List(
      SetField("status.state", BsonString("done")), SetField("deep.new.field", BsonInt32(1)), Unset("n"),
      Push("tags", BsonString("z")), Push("list", BsonString("first")),
      PushEach("tags", PushOptions(position = Some(0), max = Some(3)), BsonString("p"), BsonString("q")),
      Pull("tags", BsonString("x")), AddToSet("tags", BsonString("p")), AddEachToSet("tags", BsonString("p"), BsonString("r")),
      Rename("status", "state"), Rename("missing", "other"),
      Combine(List(SetField("a", BsonInt32(1)), SetField("b", BsonInt32(2)))))
    val results = onBoth { c =>
      run(c.insertOneT(docs.head))
      // Traced on a: PushEach puts p and q at position 0, giving [p,q,x,y,z], then max 3 cuts it
      // to [p,q,x]. Pull then gives [p,q], AddToSet p changes nothing (0), and AddEachToSet adds
      // r. Renaming the missing field also counts 0.
      val steps = updates.map(u => run(c.updateOneT(Eq("_id", BsonString("a")), u)).getModifiedCount)
      // The collection holds only a, so All picks it.
      run(c.updateOneT(All, CurrentTimestamp("stamp")))
      val doc = run(c.findOneO(Eq("_id", BsonString("a"))).firstL).toBsonDocument
      assertTrue(doc.get("stamp").isDateTime)
      // The timestamp differs between the two backends, so it is checked only for its type and
      // removed before the documents are compared.
      doc.remove("stamp")
      (steps, doc)
    }
    val (steps, doc) = same(results)
    assertEquals(List(1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1), steps)
    assertEquals(BsonArray("p", "q", "r"), doc.get("tags"))
    assertEquals(Document("state" -> "done"), Document(doc.getDocument("state")))
  }

  @Test def operationsAgree(): Unit = {
    val results = onBoth { c =>
      run(c.createIndexT(CodexIndex.Ascending("key", Some(true), Some(true))))
      // A document inserted without an _id must receive a generated ObjectId.
      val inserted = run(c.insertOneT(Document("key" -> "k1", "v" -> 1))).getInsertedId.exists(_.isObjectId)
      run(c.insertManyT(List(Document("_id" -> "x", "v" -> 2), Document("_id" -> "y", "v" -> 3))))
      // duplicates: an _id, and a value of the unique index (documents without the key are left out of it)
      val dupId = run(c.insertOneT(Document("_id" -> "x")).attempt).left.toOption.map(_.getMessage.contains("duplicate key error"))
      val dupKey = run(c.insertOneT(Document("key" -> "k1")).attempt).isLeft
      // Matches the k1 document, x and y, so 3 are matched and 3 modified.
      val many = run(c.updateManyT(Exists("v"), SetField("w", BsonInt32(0))))
      val none = run(c.updateOneT(Eq("_id", BsonString("zz")), SetField("w", BsonInt32(0))))
      val replaced = run(c.replaceOneT(Eq("_id", BsonString("x")), Document("v" -> 20)))
      // The first upsert inserts u with v 4. The second replaces that document with v 5 and has no
      // upserted id.
      val upserted = run(c.upsertOneT(Eq("_id", BsonString("u")), Document("v" -> 4))).upsertedId
      run(c.upsertOneT(Eq("_id", BsonString("u")), Document("v" -> 5)))
      // Only the k1 document (v 1) and y (v 3) still hold w. Sorting v descending claims y, whose
      // v is 3.
      val claimed = run(c.findOneAndUpdateT(Exists("w"), SetField("w", BsonInt32(1)), Sorts(Descending("v"), Ascending("_id"))))
      // Documents with v, sorted ascending, are k1, y, u and x. Skipping 1 and taking 2 leaves y
      // and u, reduced to _id and v.
      val all = run(c.findO(Eq("_id", BsonString("x"))).toListL) ++ run(c.findO(Exists("v"), CodexFindOptions(
        projection = Some(Retain("v")), sort = Some(Ascending("v")), skip = Some(1), limit = Some(2))).toListL)
      val discarded = run(c.findO(Eq("_id", BsonString("y")))(CodexFindOptions.projections(Discard("w", "v"))).toListL)
      // w is 0 on the k1 document and 1 on y after the claim.
      val distinct = run(c.distinctO("w").toListL).map(_.asInt32.getValue).sorted
      // Only u (5) and x (20) have v above 3.
      val count = run(c.countDocumentsT(Gt("v", BsonInt32(3))))
      val deletedOne = run(c.deleteOneT(Exists("v"))).getDeletedCount
      // Four documents existed and one was just deleted, so 3 go here and the final count is 0.
      val deletedMany = run(c.deleteManyT(All)).getDeletedCount
      (inserted, dupId, dupKey, (many.matchedCount, many.modifiedCount), none.getMatchedCount, replaced.getModifiedCount,
        upserted, claimed.map(_[BsonInt32]("v").getValue), all.map(_.toBsonDocument), discarded, distinct, count,
        deletedOne, deletedMany, run(c.countDocumentsT()))
    }
    assertEquals((true, Some(true), true, (3L, 3L), 0L, 1L, Some(BsonString("u")), Some(3),
      List(Document("_id" -> "x", "v" -> 20).toBsonDocument, Document("_id" -> "y", "v" -> 3).toBsonDocument,
        Document("_id" -> "u", "v" -> 5).toBsonDocument),
      List(Document("_id" -> "y")), List(0, 1), 2L, 1L, 3L, 0L), same(results))
  }
}
