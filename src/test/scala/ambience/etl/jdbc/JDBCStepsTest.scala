/*
 * Runs every jdbc step against an in-memory H2 database that is configured as pool "h2". The first
 * test creates a table, then inserts, updates and deletes rows through the bulk inserter, the
 * keyed updater and the SQL updater. It reads the remaining rows with a definition and reader
 * chain. The second test reads pool metadata through a step that exists only in tests, and checks
 * that a pool named in the record but not configured fails the chain.
 */
package ambience.etl.jdbc

import ambience.testkit.TestServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.{BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** Rows inserted, updated, deleted and read back through the jdbc steps, on an H2 pool from the config. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JDBCStepsTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so a table
   * created by one chain is still there for the next.
   */
  private val server = new TestServer(Map("ambience.jdbc-pools.h2.url" -> "jdbc:h2:mem:etl;DB_CLOSE_DELAY=-1"))
  private val user = server.etlUser("etl", Nil)

  @AfterAll def stop(): Unit = server.stop()

  /**
   * The SQL text is spliced into a JSON string unescaped, so statements passed here must contain
   * no double quotes. params is a JSON object whose names fill the ?{name} placeholders, and a
   * value such as "$name" is read from the input record.
   */
  private def sql(s: String, params: String = "{}", in: Document = Document()) =
    server.runChain(user, List("jdbc.JDBCSQLUpdater" -> s"""{"pool": "h2", "sql": "$s", "parameters": $params}"""), in)

  @Test def rowsInsertedUpdatedThenRead(): Unit = {
    sql("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(10,2))")
    val rows = List(1, 2, 3).map(i => Document("id" -> i, "name" -> s"n$i", "price" -> 1.5 * i))
    // The bulk inserter answers with one summary record holding a 64-bit count, not with one
    // record per row.
    val List(inserted) = server.runChain(user, List("jdbc.JDBCBulkInserter" -> """{"pool": "h2", "table": "items", "columns": ["id", "name", "price"]}"""), rows*)
    assertEquals(Some(BsonInt64(3)), inserted.get[BsonInt64]("count"))
    val List(updated) = server.runChain(user, List("jdbc.JDBCUpdater" -> """{"pool": "h2", "table": "items", "keys": ["id"], "columns": ["name"]}"""), Document("id" -> 2, "name" -> "two"))
    assertEquals(Some(BsonInt32(1)), updated.get[BsonInt32]("updateCount"))
    // Prices are 1.5, 3.0 and 4.5, so only row 1 matches and one row is updated.
    val List(priced) = sql("UPDATE items SET name = name WHERE price = ?{p}", """{"p": 1.5}""")
    assertEquals(Some(BsonInt32(1)), priced.get[BsonInt32]("updateCount"))
    // the value is bound as a parameter, so the quote in it is plain text
    val List(deleted) = sql("DELETE FROM items WHERE name = ?{n} OR name = ?{q}", """{"n": "$name", "q": "x' OR '1'='1"}""", Document("name" -> "n3"))
    // n resolves to the record's n3 and deletes row 3. q matches no name, so the count is 1.
    assertEquals(Some(BsonInt32(1)), deleted.get[BsonInt32]("updateCount"))
    val read = server.runChain(user, List(
      "jdbc.JDBCDefinition" -> """{"pool": "h2", "sql": "SELECT id, name FROM items WHERE id >= ?{min} ORDER BY id", "parameters": {"min": "$min"}, "base": {"src": "h2"}}""",
      "jdbc.JDBCReader" -> "{}"), Document("min" -> 1))
    // H2 returns unquoted column names in upper case, hence ID and NAME. The base fields come
    // first, row 3 is gone and row 2 carries its updated name.
    assertEquals(List(Document("src" -> "h2", "ID" -> 1, "NAME" -> "n1"), Document("src" -> "h2", "ID" -> 2, "NAME" -> "two")), read)
  }

  @Test def poolMetadataAndAnUnknownPool(): Unit = {
    val List(md) = server.runChain(user, List("test.JDBCMetadata" -> """{"pool": "h2"}"""), Document())
    assertEquals(Some(BsonString("H2")), md.get[BsonString]("databaseProductName"))
    // With empty settings the reader takes pool and sql from the record, and an unconfigured pool
    // name fails the whole chain.
    val err = assertThrows(classOf[Exception], () => server.runChain(user, List("jdbc.JDBCReader" -> "{}"), Document("pool" -> "none", "sql" -> "SELECT 1")))
    assertTrue(err.getMessage.contains("JDBC pool none not available"), err.getMessage)
  }
}
