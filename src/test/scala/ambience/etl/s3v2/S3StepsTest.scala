/*
 * Runs the s3v2 steps, which resolve a bucket by name from the aws/s3 system setting. The setting
 * carries the region, access key, a reference to a stored secret and a path prefix. The S3Stub is
 * shared by both tests and emptied before each one. The first test puts, lists, gets and deletes
 * an object and shows that an unknown bucket yields an error field. The second signs an expiring
 * URL and fetches the object with it over plain HTTP.
 */
package ambience.etl.s3v2

import ambience.etl.dateops.ChainErrors
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeEach, Test, TestInstance}
import org.mongodb.scala.bson.{BsonBinary, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import stubs.s3.S3Stub

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class S3StepsTest {
  private val stub = new S3Stub()
  /**
   * elixir.crypt.key is set and the secrets and system-settings modules with their roles are
   * added, so the test user can store the secret and the setting below.
   */
  private val s = new ChainErrors(Map("ambience.aws.s3.endpoint" -> s"http://127.0.0.1:${stub.port}", "elixir.crypt.key" -> "test-key"),
    List("secrets" -> "ambience.secrets.SecretsModule", "system-settings" -> "ambience.systemsettings.SystemSettingsModule"),
    List("mod-secrets", "mod-secrets-reader", "mod-system-settings", "mod-maintainer"))
  s.storeSecret("aws-key", "SECRET")
  // secret names the stored secret aws-key, not the key itself. path in/ is prefixed to every
  // object name, as the listing of in/a.txt shows.
  s.storeSetting("aws/s3", "name" -> "reports", "region" -> "us-east-1", "access" -> "AKID", "secret" -> "aws-key",
    "bucket" -> "reports", "path" -> "in/", "roleArn" -> "", "roleSessionName" -> "", "stsServiceEndpoint" -> "")

  /**
   * Both tests share the stub under PER_CLASS, so objects are cleared to keep one test's uploads
   * out of the other's listing.
   */
  @BeforeEach def empty(): Unit = stub.objects.clear()
  @AfterAll def stop(): Unit = stub.stop()

  @Test def objectsArePutListedFetchedAndDeletedInTheSettingsBucket(): Unit = {
    // path names the record field that holds the object name, here a.txt.
    val step = """{"bucket": "reports", "path": "name"}"""
    s.server.runChain(s.user, List("s3v2.Put" -> step), Document("name" -> "a.txt", "bytes" -> BsonBinary("hello".getBytes)))
    val listed = s.server.runChain(s.user, List("s3v2.List" -> """{"bucket": "reports", "path": ""}"""), Document())
    assertEquals(List("in/a.txt"), listed.map(_[BsonString]("name").getValue))
    // Get and then Delete on one record: the record keeps the bytes and length 5 while the object
    // is removed, leaving the stub empty.
    val got = s.server.runChain(s.user, List("s3v2.Get" -> step, "s3v2.Delete" -> step), Document("name" -> "a.txt")).head
    assertEquals((BsonBinary("hello".getBytes), BsonInt32(5)), (got("bytes"), got("length")))
    assertEquals(0, stub.objects.size)
    // a bucket not in the settings: the record goes on with the error
    val missing = s.server.runChain(s.user, List("s3v2.Get" -> """{"bucket": "nope", "path": "name"}"""), Document("name" -> "a.txt"))
    // An unknown bucket name does not throw: the record passes on with an error field and no other
    // change.
    assertEquals(List(Document("name" -> "a.txt", "error" -> "Can't load bucket nope")), missing)
  }

  @Test def anExpiringURLIsSignedForTheSettingsBucketAtTheConfiguredEndpoint(): Unit = {
    val List(out) = s.server.runChain(s.user, List("s3v2.Put" -> """{"bucket": "reports", "path": "name"}""",
      "s3v2.GenerateExpiringURL" -> """{"bucket": "reports", "path": "name", "expiry": "1 hour"}"""),
      Document("name" -> "u.txt", "bytes" -> BsonBinary("signed".getBytes)))
    // If no url was written, the failure message shows the errors that ChainErrors collected.
    val url = out.get[BsonString]("url").map(_.getValue).getOrElse(fail(s.errors.toString))
    // The URL is path-style at the configured endpoint, with the prefixed key and the access key
    // in the credential parameter.
    assertTrue(url.startsWith(s"http://127.0.0.1:${stub.port}/reports/in/u.txt?") && url.contains("X-Amz-Credential=AKID"), url)
    // Fetching the signed URL with no other credentials returns the stored bytes.
    assertEquals("signed", HttpClient.newHttpClient.send(HttpRequest.newBuilder(URI.create(url)).build, HttpResponse.BodyHandlers.ofString).body)
  }
}
