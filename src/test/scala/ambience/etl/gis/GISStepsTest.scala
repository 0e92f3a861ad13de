/*
 * Starts an in-memory MongoDB server on a port the OS chooses and points the test server's "local"
 * pool at it, exposing database maps-db as pool "maps". The single test sends three records
 * through point building, country lookup and the layer adder. It then reads the stored features
 * back with a definition and reader chain, deletes the layer, reads again to find nothing, and
 * checks that an unknown pool fails the chain. The features helper runs the same query before and
 * after the delete, so both reads see the same collection and layer filter.
 */
package ambience.etl.gis

import ambience.testkit.TestServer
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonDouble}

/** Points made and countries looked up (Debian's GeoIP databases), the records added to a geo layer in a pool's
 *  collection, read back, then the layer deleted: each through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GISStepsTest {
  private val pools = new MongoServer(new MemoryBackend())
  // Port 0 makes the OS pick a free port. The TestServer config below reads that port back through
  // getLocalAddress, so the bind has to come first.
  pools.bind("127.0.0.1", 0)
  private val server = new TestServer(Map(
    "ambience.mongodb-pools.local.uri" -> s"mongodb://127.0.0.1:${pools.getLocalAddress.getPort}",
    "ambience.mongodb-pools.local.databases.maps" -> "maps-db"))
  private val user = server.etlUser("etl", Nil)

  /**
   * PER_CLASS lifecycle lets this non-static method run once after all tests and stop both
   * servers.
   */
  @AfterAll def stop(): Unit = { server.stop(); pools.shutdownNow() }

  private val layer = """{"pool": "maps", "layer": "offices"}"""
  /**
   * Reads every document of geolayers whose layer field is offices. The empty base adds no fields,
   * and the single empty seed record makes the definition run exactly once.
   */
  private def features() = server.runChain(user, List(
    "mongodb.Definition" -> """{"pool": "maps", "collection": "geolayers", "query": "{\"layer\": \"offices\"}", "base": {}}""",
    "mongodb.Reader" -> "{}"), Document())

  @Test def pointsAndCountriesAddedToALayerThenDeleted(): Unit = {
    val out = server.runChain(user, List("gis.GeoJsonPoint" -> "{}", "gis.IPCountryLookup" -> "{}", "gis.AddGeoLayer" -> layer),
      Document("name" -> "a", "longitude" -> -0.12, "latitude" -> 51.5, "ip" -> "8.8.8.8"),
      Document("name" -> "b", "longitude" -> 2, "latitude" -> 48.9, "ip" -> "2001:4860:4860::8888"),
      Document("name" -> "c", "ip" -> "10.1.2.3"))
    // Record c has no coordinates and a private 10.x address, so it gets no country here and no
    // geometry below. Both public addresses, IPv4 and IPv6, resolve to US.
    assertEquals(List(Some("US"), Some("US"), None), out.map(_.get("country").map(_.asString.getValue)))
    // GeoJSON order puts longitude first, so -0.12 comes before 51.5.
    assertEquals(Document("type" -> "Point", "coordinates" -> BsonArray(BsonDouble(-0.12), BsonDouble(51.5))), Document(out.head("geometry").asDocument))
    assertFalse(out(2).contains("geometry"))

    val added = features()
    // Only a and b were stored, so records without a geometry are not added to the layer, and each
    // record's own fields end up under properties.
    assertEquals(List("a", "b"), added.map(f => f("properties").asDocument.getString("name").getValue))
    assertEquals(out.head("geometry"), added.head("geometry"))
    assertEquals("Feature", added.head("type").asString.getValue)

    server.runChain(user, List("gis.DeleteGeoLayer" -> layer), Document())
    assertEquals(Nil, features())
    // The pool name is looked up before anything is deleted, and the failure surfaces as an
    // exception from runChain.
    val missing = assertThrows(classOf[Exception], () => server.runChain(user, List("gis.DeleteGeoLayer" -> """{"pool": "none"}"""), Document()))
    assertTrue(missing.getMessage.contains("MongoDB pool none not available"), missing.getMessage)
  }
}
