package ambience.module

import java.nio.file.Files
import java.security.KeyPairGenerator

import ambience.licencedeployer.LicenceModuleControl
import com.alvator.arch.Elixir
import com.alvator.codex.memory.InMemoryCodexDB
import com.typesafe.config.{Config, ConfigFactory}
import monix.execution.Scheduler.Implicits.global
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

class ModuleControlTest {

  private val licence =
    """product = "Elixir Repertoire"
      |major-version = 9
      |licensee = "Test Corp"
      |expires = never
      |module-expires.default = never
      |""".stripMargin

  private val keyPair = {
    val generator = KeyPairGenerator.getInstance("DSA")
    generator.initialize(2048)
    generator.generateKeyPair()
  }

  /** The licence as the server reads it: from the collection Ambience of the store, through DefaultLicenceConfig. */
  private def deployed(content: Option[String]): DefaultModuleControl = {
    val folder = Files.createTempDirectory("licence").toFile
    Elixir.registerInstance[Config](ConfigFactory.parseString(s"ambience.codex.on-disk-root = \"${folder.getPath}\""))
    val db = new InMemoryCodexDB
    val runMode = new CodexRunMode
    content.foreach { c =>
      db.getCodexCollection("Ambience").flatMap(_.insertOneT(
        Document("_id" -> BsonString(runMode.licenceFilename), "content" -> BsonString(c)))).runSyncUnsafe()
    }
    new DefaultModuleControl(runMode, new DefaultLicenceConfig(db, runMode))
  }

  @Test def aLicenceNotSignedByTheVendorLicensesNothing(): Unit = {
    val signedByOthers = signed(licence)
    for (content <- List(None, Some(licence), Some(licence + "licence-key = \"AAAA\""), Some(signedByOthers))) {
      val mc = deployed(content)
      assertFalse(mc.isValid(), s"valid: $content")
      assertFalse(mc.isActive, s"active: $content")
      assertFalse(mc.isLicensed("users"), s"licensed: $content")
    }
    // the edition follows the run mode, not the licence
    assertTrue(deployed(None).isRepertoire())
    assertFalse(deployed(None).isAmbience)
  }

  @Test def signCoversEveryEntryAndVerifiesOnlyWithTheSigningKey(): Unit = {
    val out = ConfigFactory.parseString(signed(licence))
    val text = LicenceModuleControl.signedText(out)
    val signature = out.getString("licence-key")

    assertTrue(LicenceModuleControl.verify(text, signature, keyPair.getPublic))
    assertFalse(LicenceModuleControl.verify(text.replace("Test Corp", "Other Corp"), signature, keyPair.getPublic))
    // not the vendor's key
    assertFalse(DefaultModuleControl.verify(text, signature))
  }

  @Test def mainSignsWithAPemKeyOverAnOldSignatureAndNeedsTheKeyFile(): Unit = {
    val in = Files.createTempFile("licence", ".conf")
    val out = Files.createTempFile("licence", ".signed.conf")
    Files.delete(out)
    Files.writeString(in, licence + "licence-key = \"stale\"\n")
    assertThrows(classOf[IllegalStateException], () => ModuleControlMain.main(Array(in.toString, out.toString)))
    assertFalse(Files.exists(out))

    val pem = Files.createTempFile("test-key", ".pem")
    Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n" +
      java.util.Base64.getMimeEncoder.encodeToString(keyPair.getPrivate.getEncoded) + "\n-----END PRIVATE KEY-----\n")
    System.setProperty(ModuleControl.PrivateKeySetting, pem.toString)
    try ModuleControlMain.main(Array(in.toString, out.toString))
    finally System.clearProperty(ModuleControl.PrivateKeySetting)
    val signedConfig = ConfigFactory.parseFile(out.toFile)
    assertEquals("Test Corp", signedConfig.getString("licensee"))
    assertTrue(LicenceModuleControl.verify(LicenceModuleControl.signedText(signedConfig), signedConfig.getString("licence-key"), keyPair.getPublic))
  }

  /** in, signed by ModuleControl.sign with this test's own private key (named by the system property). */
  private def signed(in: String): String = {
    val keyFile = Files.createTempFile("test-key", ".der")
    Files.write(keyFile, keyPair.getPrivate.getEncoded)
    val inFile = Files.createTempFile("licence", ".conf")
    val outFile = Files.createTempFile("licence", ".signed.conf")
    Files.writeString(inFile, in)
    System.setProperty(ModuleControl.PrivateKeySetting, keyFile.toString)
    try ModuleControl.sign(inFile.toFile, outFile.toFile)
    finally System.clearProperty(ModuleControl.PrivateKeySetting)
    Files.readString(outFile)
  }
}
