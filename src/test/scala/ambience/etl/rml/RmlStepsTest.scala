package ambience.etl.rml

import ambience.etl.ETLDesignerModule
import ambience.rmlengine.ReportFixture
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The rml steps render a repository report through the rml-engine for each record of a chain. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RmlStepsTest {
  private val fx = new ReportFixture("etl" -> classOf[ETLDesignerModule].getName)
  private val user = fx.server.addUser("eve", List("mod-etl", "mod-repository", "mod-rml-engine"))

  @AfterAll def stop(): Unit = fx.server.stop()

  private def text(doc: Document, field: String) = doc.get[BsonString](field).map(_.getValue)

  @Test def reportsAreRenderedWithEachRecordAsParameters(): Unit = {
    val Seq(out) = fx.server.runChain(user, List("rml.Ambience5RML" -> """{"rml": "/reports/sales.rml", "mimeType": "text/csv"}"""),
      Document("region" -> "south"))
    assertEquals(Some("Name,Region,Value\nFirst,south,10\nSecond,south,5\n"), out.get[BsonBinary]("bytes").map(b => new String(b.getData, "UTF-8")))
    assertEquals(Some("sales.csv"), text(out, "filename"))

    // the runtime step reads the report and its type from the record; a record without one passes as it is
    val Seq(html, none) = fx.server.runChain(user, List("rml.Ambience5RMLRuntime" -> "{}"),
      Document("rml" -> "/reports/sales.rml", "mimeType" -> "text/html", "region" -> "east"), Document("n" -> 1))
    assertEquals(Some("sales.html"), text(html, "filename"))
    assertTrue(html.get[BsonBinary]("bytes").exists(b => new String(b.getData, "UTF-8").contains("east")))
    assertEquals(Document("n" -> 1), none)
  }
}
