package ambience.etl.azure

import ambience.arch._
import com.alvator.arch.{Elixir, LogMessage, SystemConfig}
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.{And, Eq}
import com.azure.identity.ClientSecretCredentialBuilder
import com.azure.storage.blob.BlobServiceClientBuilder
import com.azure.storage.common.StorageSharedKeyCredential
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

/** An Azure blob container entry of the system settings (category AzureBlobContainer); `secret` names its secret. */
final case class BlobContainerInfo(name: String, clientId: String, secret: String, tenantId: String,
                                   storageAccount: String, containerName: String, path: String) {

  /**
   * A client builder for the account's blob service: an Azure AD client (clientId, tenantId and the secret's value as
   * client secret), or, with no clientId, the account's shared key (the secret's value).
   */
  def getBuilder(secretValue: String): BlobServiceClientBuilder = {
    val b = new BlobServiceClientBuilder().endpoint(BlobContainerInfo.endpoint.replace("{account}", storageAccount))
    if (clientId.isEmpty) b.credential(new StorageSharedKeyCredential(storageAccount, secretValue))
    else b.credential(new ClientSecretCredentialBuilder().clientId(clientId).clientSecret(secretValue).tenantId(tenantId).build())
  }

  def info(extra: String): String = s"$storageAccount $containerName/$path$extra"
}

object BlobContainerInfo {
  /** The blob service's address, {account} standing for the storage account (setting ambience.azure.blob.endpoint). */
  lazy val endpoint: String = Try(Elixir.get[SystemConfig].config.getString("ambience.azure.blob.endpoint")).toOption
    .getOrElse("https://{account}.blob.core.windows.net")

  /** The enabled, not deleted entry of that name. */
  def load(name: String): TELM[BlobContainerInfo] =
    for {
      cltn      <- Elixir.get[CodexDB].getCodexCollection("SystemSettings")
      optRecord <- cltn.findOneO(And(AzureCategory.AzureFilter, Eq("name", BsonString(name)))).firstOptionL
    } yield optRecord.flatMap(fromDoc).toRight(LogMessage.Error(s"Can't load blob container $name"))

  def fromDoc(doc: Document): Option[BlobContainerInfo] = {
    def s(key: String) = doc.get[BsonString](key).map(_.getValue)
    for {
      name           <- s("name")
      clientId       <- s("clientId")
      secret         <- s("secret")
      tenantId       <- s("tenantId")
      storageAccount <- s("storageAccount")
      containerName  <- s("containerName")
      path           <- s("path")
    } yield BlobContainerInfo(name, clientId, secret, tenantId, storageAccount, containerName, path)
  }
}
