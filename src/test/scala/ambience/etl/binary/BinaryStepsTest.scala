/*
 * Runs the binary steps in one chain over two records, so each step reads fields that earlier
 * steps wrote. Base64 text becomes bytes. The bytes are measured, hashed, read as text in two
 * charsets, encrypted and decrypted in two ways, and encoded back. The first record checks every
 * derived field. The second record's Base64 cannot be decoded, and it checks that the failure
 * leaves the record untouched and that no later step adds anything.
 */
package ambience.etl.binary

import ambience.testkit.TestServer
import com.alvator.arch.Crypt
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.mongodb.scala.bson.collection.immutable.Document

/** The binary steps as the etl module registers them, run as a chain through the ChainRunner. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BinaryStepsTest {
  private val server = new TestServer(Map("elixir.crypt.key" -> "test-key"))
  private val user = server.etlUser("designer", List("mod-etl"))

  @AfterAll def stop(): Unit = server.stop()

  @Test def bytesAreDecodedMeasuredEncryptedAndDecrypted(): Unit = {
    // EncryptBytes takes its password already encrypted, so "pw" is encrypted here.
    // SimpleDecryptBytes gets the same password in plain text, so dec2 equal to bytes shows that
    // both steps reach the same key.
    val pw = Crypt.encrypt("pw")
    // BytesToStringField reads the charset name from the record's cs field, while BytesToString
    // takes a fixed charset from its settings.
    val out = server.runChain(user, List(
      "binary.Base64ToBytes" -> """{"field": "b64", "output": "bytes"}""",
      "binary.BytesLength" -> """{"field": "bytes", "output": "length"}""",
      "binary.ChecksumSHA256" -> """{"field": "bytes", "output": "sha"}""",
      "binary.BytesToStringField" -> """{"field": "bytes", "output": "text", "value": "cs"}""",
      "binary.BytesToString" -> """{"field": "bytes", "output": "latin", "value": "ISO-8859-1"}""",
      "binary.SimpleEncryptBytes" -> """{"field": "bytes", "output": "enc1", "value": "secret"}""",
      "binary.SimpleDecryptBytes" -> """{"field": "enc1", "output": "dec1", "value": "secret"}""",
      "binary.EncryptBytes" -> s"""{"field": "bytes", "output": "enc2", "value": "$pw"}""",
      "binary.SimpleDecryptBytes" -> """{"field": "enc2", "output": "dec2", "value": "pw"}""",
      "binary.DecryptBytes" -> s"""{"field": "enc2", "output": "dec3", "value": "wrong"}""",
      "binary.BytesToBase64" -> """{"field": "dec2", "output": "b64again"}"""
    ), Document("""{"b64": "aMOp\nbGxv", "cs": "UTF-8"}"""), Document("""{"b64": "%%"}""")).map(d => d.toMap)
    val first = out.head
    // héllo is six UTF-8 bytes because é takes two, and the line break inside the Base64 adds no
    // byte.
    assertEquals(6, first("length").asInt32.getValue)
    assertEquals(java.security.MessageDigest.getInstance("SHA-256").digest("héllo".getBytes("UTF-8")).map("%02x".format(_)).mkString, first("sha").asString.getValue)
    assertEquals("héllo", first("text").asString.getValue)
    // Read as ISO-8859-1, the two bytes of é become two characters, Ã and ©.
    assertEquals("hÃ©llo", first("latin").asString.getValue)
    assertEquals(first("bytes"), first("dec1"))
    assertNotEquals(first("bytes"), first("enc1"))
    assertEquals(first("bytes"), first("dec2"))
    // a wrong key fails on the padding, or (CBC, about 1 in 256) gives other bytes
    assertNotEquals(Some(first("bytes")), first.get("dec3"))
    // Re-encoding gives the Base64 without its line break, so the decoder skipped it rather than
    // failing.
    assertEquals("aMOpbGxv", first("b64again").asString.getValue)
    // bad Base64 leaves the record as it was, all later steps find no bytes
    assertEquals(Map("b64" -> "%%"), out(1).map((k, v) => k -> v.asString.getValue))
  }
}
