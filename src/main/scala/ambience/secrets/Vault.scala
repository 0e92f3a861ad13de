/*
 * Models a set of secret-vault configurations as a sealed family, encodes each variant to JSON
 * through circe's automatic derivation, and decodes JSON back by dispatching on its "vaultType"
 * string.
 */
package ambience
package secrets

import io.circe.Decoder.Result
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json

sealed trait Vault {
  def name: String
  def vaultType: String
  def enabled: Boolean
  def addable: Boolean
  def json: Json
}

case object NoVault extends Vault {
  val addable   = false
  val enabled   = false
  val name      = ""
  val vaultType = ""
  /**
   * Decoding this JSON hits the fallback case and yields NoVault again.
   */
  val json      = Json.obj("vaultType" -> Json.fromString(""))
}

final case class HashiVault(
  name: String = "",
  vaultType: String = Vault.HashiCorp,
  enabled: Boolean = true,
  address: String,
  vault: String,
  token: String,
  addable: Boolean)
    extends Vault {
  def json: Json = this.asJson
}

final case class AzureVault(
  name: String = "",
  vaultType: String = Vault.Azure,
  enabled: Boolean = true,
  clientId: String,
  clientSecret: String,
  tenantId: String,
  vault: String)
    extends Vault {
  def json: Json      = this.asJson
  /**
   * Fixed in the body rather than taken as a constructor field, so derived JSON leaves it out.
   */
  val addable: Boolean = false
}

final case class AWSVault(
  name: String = "",
  vaultType: String = Vault.AWS,
  enabled: Boolean = true,
  access: String,
  secret: String,
  region: String,
  roleArn: String,
  roleSessionName: String,
  stsServiceEndpoint: String)
    extends Vault {
  def json: Json      = this.asJson
  def addable: Boolean = true
}

object Vault {

  val HashiCorp = "hashicorp"
  val Azure     = "azure"
  val AWS       = "aws"

  /**
   * A missing or non-string "vaultType" gives Left; an unknown value such as "gcp" gives
   * Right(NoVault).
   */
  def decode(json: Json): Result[Vault] =
    json.hcursor.downField("vaultType").as[String].flatMap {
      case HashiCorp ⇒ json.as[HashiVault]
      case Azure     ⇒ json.as[AzureVault]
      case AWS       ⇒ json.as[AWSVault]
      case _         ⇒ Right(NoVault)
    }
}
