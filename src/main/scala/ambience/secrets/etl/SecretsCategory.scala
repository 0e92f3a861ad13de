/*
 * Registers five secrets-related ETL step builders under one category and gives them shared
 * helpers: the user's secret names as select choices, one secret with its value decrypted, and a
 * lazily opened token collection.
 */
package ambience.secrets.etl

import ambience.etl.serverui.PanelBuilder
import ambience.etl.*
import ambience.module.UserDB.User
import ambience.panel.Panel.SelectChoice
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.arch.Elixir.get
import com.alvator.arch.Crypt.encPrefixDecrypt
import ambience.api.Secrets
import ambience.api.Secrets.Value
import com.alvator.arch.{LogMessage, SystemConfig}
import io.circe.Json
import monix.eval.Task

object SecretsCategory extends ETLNodeCategory:
  import LogMessage.Error

  val systemConfig: SystemConfig = get[SystemConfig]

  lazy val all: List[PanelBuilder] = List(
    DeleteToken,
    LookupToken,
    ReadSecret,
    ReadSecretField,
    TokeniseData
  )

  override lazy val definition: ETLStepCategory =
    // The category's step types come from all, so a builder added there also appears in this
    // category.
    ETLStepCategory("Category.secrets", all.map(b => b.stepType))

  override def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("secrets-etl")

  lazy val codexDB: CodexDB = get[CodexDB]
  lazy val tokenCltnT: Task[CodexCollection] =
    codexDB.getCodexCollection("Secret-Tokens")

  def getSecretChoices(user: User): Task[List[SelectChoice]] =
    get[Secrets].getSecretsNames(user).map(_.map(s => SelectChoice(s, Json.fromString(s))))

  def getSecret(user: User, name: String): Task[Either[LogMessage, Value]] =
    get[Secrets].getSecret(user, name).map {
      // Only the value field goes through encPrefixDecrypt, and copy keeps the secret's other
      // fields; a missing secret becomes an Error naming it.
      case Some(s) => Right(s.copy(value = encPrefixDecrypt(s.value)))
      case None    => Left(Error(s"Secret $name not available"))
    }
