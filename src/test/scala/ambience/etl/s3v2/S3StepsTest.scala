package ambience.etl.s3v2

import ambience.etl.dateops.ChainErrors
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.{BsonBinary, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import stubs.s3.S3Stub

class S3StepsTest {
  @Test def objectsArePutListedFetchedAndDeletedInTheSettingsBucket(): Unit = {
    val stub = new S3Stub()
    val s = new ChainErrors(Map("ambience.aws.s3.endpoint" -> s"http://127.0.0.1:${stub.port}", "elixir.crypt.key" -> "test-key"),
      List("secrets" -> "ambience.secrets.SecretsModule", "system-settings" -> "ambience.systemsettings.SystemSettingsModule"),
      List("mod-secrets", "mod-secrets-reader", "mod-system-settings", "mod-maintainer"))
    s.storeSecret("aws-key", "SECRET")
    s.storeSetting("aws/s3", "name" -> "reports", "region" -> "us-east-1", "access" -> "AKID", "secret" -> "aws-key",
      "bucket" -> "reports", "path" -> "in/", "roleArn" -> "", "roleSessionName" -> "", "stsServiceEndpoint" -> "")
    val step = """{"bucket": "reports", "path": "name"}"""
    s.server.runChain(s.user, List("s3v2.Put" -> step), Document("name" -> "a.txt", "bytes" -> BsonBinary("hello".getBytes)))
    val listed = s.server.runChain(s.user, List("s3v2.List" -> """{"bucket": "reports", "path": ""}"""), Document())
    assertEquals(List("in/a.txt"), listed.map(_[BsonString]("name").getValue))
    val got = s.server.runChain(s.user, List("s3v2.Get" -> step, "s3v2.Delete" -> step), Document("name" -> "a.txt")).head
    assertEquals((BsonBinary("hello".getBytes), BsonInt32(5)), (got("bytes"), got("length")))
    assertEquals(0, stub.objects.size)
    // a bucket not in the settings: the record goes on with the error
    val missing = s.server.runChain(s.user, List("s3v2.Get" -> """{"bucket": "nope", "path": "name"}"""), Document("name" -> "a.txt"))
    assertEquals(List(Document("name" -> "a.txt", "error" -> "Can't load bucket nope")), missing)
    stub.stop()
  }
}
