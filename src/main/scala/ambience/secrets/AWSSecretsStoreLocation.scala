/*
 * Connects a secrets-store location to AWS Secrets Manager. Credentials, region, optional role and
 * optional STS endpoint are read from config, each passed through Crypt.encPrefixDecrypt. One
 * SecretsManagerClient is built at construction and serves listing and reads. When both the role
 * ARN and the session name are non-blank, that client assumes the role through STS; otherwise it
 * signs with the static keys. The companion reads the same settings into an AWSVault and resolves
 * keys written in either camelCase or kebab-case.
 */
package ambience
package secrets

import java.nio.charset.StandardCharsets
import java.util.Base64

import ambience.arch._
import com.alvator.arch.{Crypt, LoggingHelper2}
import com.alvator.codex.CodexUpdate
import com.typesafe.config.Config
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.bson
import org.mongodb.scala.bson.collection.immutable.Document
import software.amazon.awssdk.auth.credentials._
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest

import scala.jdk.CollectionConverters._
import scala.util.Try

class AWSSecretsStoreLocation(ssConfig: SecretsStoreAPI.SSConfig)
  extends SecretsStore.Location with LoggingHelper2 {

  val access: String = Crypt.encPrefixDecrypt(ssConfig.config.getString("access"))

  val secret: String = Crypt.encPrefixDecrypt(ssConfig.config.getString("secret"))

  val region: Region = Region.of(Crypt.encPrefixDecrypt(ssConfig.config.getString("region")))

  /**
   * If neither the camelCase nor the kebab-case key exists, getString throws and construction
   * fails.
   */
  val roleArn: String = Crypt.encPrefixDecrypt(AWSSecretsStoreLocation.getRoleArn(ssConfig.config))

  val roleSessionName: String = Crypt.encPrefixDecrypt(AWSSecretsStoreLocation.getRoleSession(ssConfig.config))

  val stsServiceEndpoint: String = Crypt.encPrefixDecrypt(AWSSecretsStoreLocation.getSTS(ssConfig.config))

  /**
   * Built eagerly, so it must stay below the vals it reads; placed above them, buildClient would
   * see them still null.
   */
  val client: SecretsManagerClient = buildClient

  def buildClient: SecretsManagerClient =
    SecretsManagerClient.builder().region(region).credentialsProvider(buildCredentialsProvider).build()

  def buildCredentials: AwsCredentials =
    AwsBasicCredentials.create(access, secret)

  def buildCredentialsProvider: AwsCredentialsProvider = {
    val creds = buildCredentials
    // A blank value in either role field falls back to the static keys, so both are needed to
    // assume a role.
    if (roleArn.trim.isEmpty || roleSessionName.trim.isEmpty)
      StaticCredentialsProvider.create(creds)
    else {
      val stsConfig = buildEndpointConfig
      val stsClient = AssumeRoleHelper.buildSts(creds, stsConfig)
      val roleRequest = AssumeRoleRequest.builder.roleArn(roleArn).roleSessionName(roleSessionName).build
      // The provider reuses roleRequest each time it refreshes the assumed-role credentials.
      StsAssumeRoleCredentialsProvider.builder.stsClient(stsClient).refreshRequest(roleRequest).build
    }
  }

  def buildEndpointConfig: AssumeRoleHelper.STSConfig =
    // A blank endpoint uses the region's default STS endpoint; any other value overrides it.
    if (stsServiceEndpoint.trim.isEmpty)
      AssumeRoleHelper.STSRegionConfig(region)
    else
      AssumeRoleHelper.STSEndpointConfig(region, stsServiceEndpoint)

  override def id: SecretsStore.LocationId = ssConfig.id

  /**
   * Always returns false; the config value only decides whether a warning is logged.
   */
  override def isAddable: Boolean = {
    val req = Try (ssConfig.config.getBoolean("is-addable")).toOption.getOrElse(false)

    if (req) {
      log.warn("AWS does not support addable true. Defaulting to false")
    }

    false
  }

  override def isLinkable: Boolean =
    // Defaults to true when the key is missing or not a boolean.
    Try (ssConfig.config.getBoolean("is-linkable")).toOption.getOrElse(true)

  override def add(doc: Document): TELM[Document] =
    Task {
      val d = for {
        // All three fields must be present strings, or the result is None. A secret that is not
        // valid Base64 throws inside the Task and fails it.
        name <- doc.get[BsonString]("name").map(_.getValue).map(Crypt.encPrefixDecrypt(_, false))
        secret <- doc.get[BsonString]("secret").map(_.getValue).map(asSecret)
        contentId <- doc.get[BsonString]("contentId").map(_.getValue)
      } yield AWSSecretsStoreLocation.AddInfo(name, secret, contentId)

      d match {
        // A doc whose contentId is "" reaches the error branch, the same as one with a missing
        // field.
        case Some(info) if info.isLink => linkToVault(doc, info)
        case _ => leftError("malformed doc")
      }
    }

  def linkToVault(doc: Document, info: AWSSecretsStoreLocation.AddInfo): ELM[Document] =
    right {
      // Drops the plaintext secret and sets control to false; nothing is written to AWS.
      doc - "secret" + ("control" -> bson.BsonBoolean(false))
    }

  /**
   * The list comes from a single listSecrets call, with each secret name wrapped as a ContentId.
   */
  override def all: TELM[List[SecretsStore.ContentId]] = {
    // the secrets are listed when this is called, not when the task runs
    val response = client.listSecrets
    val out = response.secretList.asScala.map(s => SecretsStore.ContentId(s.name)).toList
    Task {
      right(out)
    }
  }

  /**
   * Decodes standard Base64 into UTF-8 text, for example "aGk=" into "hi".
   */
  def asSecret(s: String): String = new String(Base64.getDecoder.decode(s), StandardCharsets.UTF_8)

  override def get(id: SecretsStore.ContentId): Task[Option[SecretsStore.Content]] =
    Task {
      val request = GetSecretValueRequest.builder.secretId(id.value).build
      try {
        // Any exception, such as an unknown secret id, is printed and turned into None instead of
        // failing the Task.
        val response = client.getSecretValue(request)
        Some(SecretsStore.Content(response.secretString(), None))
      } catch {
        case ex: Exception => {
          println(s"Unable to get secret $id, ${ex.getMessage()}")
          None
        }
      }
    }

  override def remove(id: SecretsStore.ContentId): Task[Option[Boolean]] =
    // Nothing is removed from AWS; the result is always None.
    Task.none

  override def update(doc: Document): Task[Option[CodexUpdate]] =
    Task.none

}

object AWSSecretsStoreLocation {

  final case class AddInfo(name: String, secret: String, contentId: String) {
    /**
     * Only a non-empty contentId counts as a link, which is the one case add accepts.
     */
    def isLink: Boolean = contentId.nonEmpty
  }

  /**
   * Reads only the kebab-case keys, and all six must exist. The vault is always addable (AWSVault), even though
   * the location reports false.
   */
  def fromConfig(name: String, ssConfig: SecretsStoreAPI.SSConfig): AWSVault = {
    val access = Crypt.encPrefixDecrypt(ssConfig.config.getString("access"))
    val secret = Crypt.encPrefixDecrypt(ssConfig.config.getString("secret"))
    val region = Crypt.encPrefixDecrypt(ssConfig.config.getString("region"))
    val roleArn = Crypt.encPrefixDecrypt(ssConfig.config.getString("role-arn"))
    val roleSessionName = Crypt.encPrefixDecrypt(ssConfig.config.getString("role-session-name"))
    val stsServiceEndpoint = Crypt.encPrefixDecrypt(ssConfig.config.getString("sts-service-endpoint"))

    AWSVault(name, Vault.AWS, enabled = true, access, secret, region, roleArn, roleSessionName, stsServiceEndpoint)
  }

  def getRoleArn(config: Config): String =
    // When both spellings are present, the camelCase key wins.
    if (config.hasPath("roleArn")) config.getString("roleArn") else config.getString("role-arn")

  def getRoleSession(config: Config): String =
    if (config.hasPath("roleSessionName")) config.getString("roleSessionName") else config.getString("role-session-name")

  def getSTS(config: Config): String =
    if (config.hasPath("stsServiceEndpoint")) config.getString("stsServiceEndpoint") else config.getString("sts-service-endpoint")

}
