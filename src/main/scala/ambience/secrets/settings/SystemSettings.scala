package ambience.secrets.settings

import ambience.arch.*
import ambience.secrets.SecretsStoreAPI.buildCodexLocation
import ambience.secrets.*
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.mongodb.BsonTransform
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Left

/** API which presents system level settings. */
object SystemSettings extends LoggingHelper2:

  /** Constant ID for single system settings. */
  val ID          = BsonString("SecretsSettings")
  /**
   * All settings live in one document under a fixed ID, so saving upserts it and reading takes the
   * first match.
   */
  val IdFilter    = Eq("_id", ID)
  val EmptyVault  = Json.obj("vaultType" -> Json.fromString(""))

  /** Validates and then saves the settings in the given [[Vault]].
   *
   *  @param vault [[Vault]] settings to be saved
   *  @return Task with collapsed monad stack
   *  */
  def saveSettingsT(vault: Vault): TELMU =
    (for
      _   <- EitherTELM(validateSettingsT(vault))
      _   <- EitherTELM(doSaveSettingsT(vault))
    yield ())
      .value

  /** Validate the settings in the given [[Vault]]
   *
   *  @param vault [[Vault]] settings to be validated
   *  @return Task with collapsed LogMessages
   *  */
  def validateSettingsT(vault: Vault): TELMU =
    Task:
      // A vault with no type or that is disabled is saved without checking that its location can
      // be built.
      if vault.vaultType.isEmpty || !vault.enabled then RUnit
      else
        try
          val loader = Thread.currentThread.getContextClassLoader
          buildCodexLocation(loader, vault.name, vault.json) match
            case Right(_)   => RUnit
            case Left(err)  => Left(err)
        catch
          // Any throwable becomes a Left. When the exception has a null message, the user sees
          // "See logs" instead.
          case ex: Throwable =>
            log.warn(s"Invalid Settings: $ex")
            Left(LogMessage.Error(s"Invalid Settings: ${ Option(ex.getMessage).getOrElse("See logs") }"))

  /** Saves the settings in the given [[Vault]], with its secrets encrypted.
   *
   *  @param vault [[Vault]] to be saved
   *  @return Task with collapsed LogMessages
   *  */
  def doSaveSettingsT(vault: Vault): TELMU =
    // Secrets are stored only in encrypted form. getVaultT decrypts them on read.
    val newVault  = EncHandler.encrypt(vault)
    val doc       = Document("_id" -> ID, "settings" -> Document(newVault.json.noSpaces))
    cltnT.flatMap(_.upsertOneT(IdFilter, doc))
      .as(RUnit)
      .onErrorHandle:
        // Upsert failures become a Left error rather than a failed Task.
        ex => log.error(ex.getMessage) ; leftError(ex.getMessage)

  /** Retrieves the decrypted [[Vault]] settings, or [[NoVault]] if none are stored or they can't be decoded. */
  def getVaultT: Task[Vault] =
    // A missing document, a missing settings field or undecodable JSON all yield NoVault. Only the
    // decode failure is logged.
    cltnT.flatMap(_.findO(IdFilter).firstOptionL)
      .map:
        case Some(doc) =>
          doc.get[org.bson.BsonDocument]("settings") match
            case Some(settings) =>
              Vault.decode(BsonTransform.toJson(settings)) match
                case Right(vault) =>
                  EncHandler.decrypt(vault)
                case Left(err) =>
                  log.warn(s"Can't decode vault: ${err}")
                  NoVault

            case None => NoVault

        case None => NoVault

  /** Retrieves the [[CodexCollection]] holding the settings. */
  lazy val cltnT: Task[CodexCollection] =
    // memoize runs the lookup once and shares its result with every caller. A failure is cached
    // too.
    Elixir.get[CodexDB].getCodexCollection("Ambience").memoize

end SystemSettings
