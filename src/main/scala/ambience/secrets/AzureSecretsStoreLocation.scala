/*
 * Stores and reads secrets in an Azure Key Vault, through one SecretClient built at construction
 * from config values decrypted with Crypt.encPrefixDecrypt. add and update decode a Base64
 * "secret" field and write it to the vault under the decrypted name. Both add paths return the
 * document without "secret", and its "control" flag tells whether this location wrote the value.
 * get reads one value, all lists the names, and remove deletes a secret, waits for the deletion
 * and can then purge it.
 */
package ambience.secrets

import ambience.arch.{TELM, _}
import ambience.secrets.AzureSecretsStoreLocation.AddInfo
import ambience.secrets.SecretsStore.{Content, ContentId}
import ambience.secrets.SecretsStoreAPI.SSConfig
import com.azure.core.util.polling.LongRunningOperationStatus
import com.azure.identity.ClientSecretCredentialBuilder
import com.azure.security.keyvault.secrets.{SecretClient, SecretClientBuilder}
import com.azure.security.keyvault.secrets.models.KeyVaultSecret
import com.alvator.arch.{Crypt, LogMessage, LoggingHelper2}
import com.alvator.codex.CodexUpdate
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString, Document}

import java.nio.charset.StandardCharsets
import java.util.Base64
import scala.util.Try
import scala.jdk.CollectionConverters.*

object AzureSecretsStoreLocation:
  /**
   * A non-empty contentId means the document points at a secret already in the vault, so add links
   * to it instead of writing.
   */
  final case class AddInfo(name: String, secret: String, contentId: String):
    def isLink: Boolean = contentId.nonEmpty

class AzureSecretsStoreLocation(ssConfig: SSConfig) extends SecretsStore.Location with LoggingHelper2:
  override def id: SecretsStore.LocationId = ssConfig.id

  val vault: String =
    val vaultName: String = Crypt.encPrefixDecrypt(ssConfig.config.getString("vault"))
    s"""https://$vaultName.vault.azure.net"""
  val clientId: String =
    Crypt.encPrefixDecrypt(ssConfig.config.getString("clientId"))
  val clientSecret: String =
    Crypt.encPrefixDecrypt(ssConfig.config.getString("clientSecret"))
  val tenantId: String =
    Crypt.encPrefixDecrypt(ssConfig.config.getString("tenantId"))

  val credentials =
    new ClientSecretCredentialBuilder()
      .clientId(clientId)
      .clientSecret(clientSecret)
      .tenantId(tenantId)
      .build()

  val client: SecretClient = new SecretClientBuilder()
    .vaultUrl(vault)
    .credential(credentials)
    .buildClient()

  /**
   * Defaults to true when the key is missing or unreadable, so remove purges unless the config
   * says otherwise.
   */
  val explicitPurge =
    Try(ssConfig.config.getBoolean("explicit-purge")).toOption.getOrElse(true)
  /**
   * Always false whatever the config says; a request for true only logs a warning.
   */
  val isAddable: Boolean =
    val req = Try(ssConfig.config.getBoolean("is-addable")).toOption.getOrElse(false)
    if req then
      log.warn("Azure does not support addable true. Defaulting to false")
    false
  val isLinkable: Boolean =
    Try(ssConfig.config.getBoolean("is-linkable")).toOption.getOrElse(true)

  override def add(doc: Document): TELM[Document] =
    Task {
      // The name, secret and contentId fields must all be present strings, or d is None and the
      // result is a "malformed doc" error; an empty contentId still counts as present and selects
      // a vault write.
      val d = for
        name     <- doc.get[BsonString]("name").map(s => Crypt.encPrefixDecrypt(s.getValue, false))
        secret   <- doc.get[BsonString]("secret").map(s => asSecret(s.getValue))
        contentId<- doc.get[BsonString]("contentId").map(_.getValue)
      yield AddInfo(name, secret, contentId)

      d match {
        case Some(info) => if info.isLink then linkToVault(doc, info) else addToVault(doc, info)
        case _ => leftError("malformed doc")
      }
    }

  /**
   * Exceptions from the vault become a left error rather than failing the Task; on success the
   * stored name becomes the document's contentId and control is true.
   */
  def addToVault(doc: Document, info: AddInfo): ELM[Document] =
    try {
      client.setSecret(new KeyVaultSecret(info.name, info.secret))
      right(doc - "secret" + ("contentId" -> BsonString(s"${info.name}")) + ("control" -> BsonBoolean(true)))
    } catch {
      case ex: Exception => leftError(s"unable to add secret to vault: $ex")
    }

  /**
   * Leaves the vault untouched and keeps the caller's contentId; only the secret is dropped and
   * control is set to false.
   */
  def linkToVault(doc: Document, info: AddInfo): ELM[Document] =
    right(doc - "secret" + ("control" -> BsonBoolean(false)))

  override def all: TELM[List[ContentId]] =
    Task {
      try
        // Collects the name of every secret in the vault's property listing as a ContentId.
        right(client.listPropertiesOfSecrets.stream.toList.asScala.toList.map(a => ContentId(a.getName)).toList)
      catch
        case ex: Exception =>
          left(LogMessage.Error(s"Unable to list all Azure secrets: $ex"))
    }

  override def get(id: ContentId): Task[Option[Content]] =
    Task {
      log.info(s"Reading ${id.value}")
      // Exceptions from getSecret are not caught, so a failed read fails the Task; a successful
      // read never gives None.
      val secret: KeyVaultSecret = client.getSecret(id.value)
      val secretValue: String = secret.getValue
      Some(Content(secretValue, None))
    }

  override def remove(id: ContentId): Task[Option[Boolean]] =
    Task {
      try
        // Blocks until the deletion completes; purge prints and swallows its own errors, so they
        // never change the Some result.
        val d = client.beginDeleteSecret(id.value)
        val end = d.waitUntil(LongRunningOperationStatus.SUCCESSFULLY_COMPLETED)
        if explicitPurge then purge(id)
        Some(end.getStatus.isComplete)
      catch
        case ex: Exception =>
          println(s"Unable to delete secret: $ex")
          Some(false)
    }

  def purge(id: ContentId): Unit =
    try
      client.purgeDeletedSecret(id.value)
    catch
      case ex: Exception => println(s"Unable to purge secret: $ex")

  /**
   * The vault write happens when update is called, before the returned Task runs; the result is
   * always Task.none, and a document missing name or secret writes nothing.
   */
  override def update(doc: Document): Task[Option[CodexUpdate]] =
    val d = for
      name   <- doc.get[BsonString]("name").map(s => Crypt.encPrefixDecrypt(s.getValue, false))
      secret <- doc.get[BsonString]("secret").map(s => asSecret(s.getValue))
    yield (name, secret)

    d match {
      case Some((name, secret)) =>
        client.setSecret(new KeyVaultSecret(name, secret))
        Task.none
      case None => Task.none
    }

  // secrets arrive Base64-encoded
  def asSecret(s: String): String = new String(Base64.getDecoder.decode(s), StandardCharsets.UTF_8)
