/*
 * Keeps the ETL daemon's settings as one document in the "Ambience" collection, found by the fixed
 * ID, with the settings stored as nested BSON under "settings". fetchSettings is the single read
 * path: the runner check, daemon-user lookup, normalisation and saveSystemIds all start from it,
 * turning its Left into false, None or a passed-on error. Writes go through saveSettings, which
 * upserts the whole document from buildDocument. fetchSettings, saveSettings and
 * fetchPossibleSystemIds turn thrown failures into Left values via leftError.
 */
package ambience.etl.daemon.sys.settings

import ambience.arch._
import ambience.etl.daemon.{DaemonConfig, SystemSettingsInfo}
import ambience.module.UserDB
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.mongodb.BsonUtils
import com.mongodb.MongoTimeoutException
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import monix.eval.Task
import org.bson.BsonDocument
import org.mongodb.scala.bson.{BsonDateTime, BsonString, Document}

object SystemSettings extends LoggingHelper2 {
  val ID: String     = "ETLDaemonSystemSettings"
  val IdFilter: Eq   = Eq("_id", BsonString(ID))

  lazy val userDB: UserDB         = Elixir.get[UserDB]
  lazy val clock: Clock           = Elixir.get[Clock]
  /**
   * memoize caches the first lookup's outcome, so every later flatMap reuses that same collection
   * result.
   */
  lazy val cltnT: Task[CodexCollection]     =
    Elixir.get[CodexDB].getCodexCollection("Ambience").memoize
  lazy val sysInfoCltnT: Task[CodexCollection]     =
    Elixir.get[CodexDB].getCodexCollection("SystemInfo").memoize

  def isDaemonRunner(): Task[Boolean] =
    fetchSettings().map {
      case Left(_)     => false
      // A failed or missing read counts as not a runner; otherwise true only when this process's
      // systemId is listed.
      case Right(sett) => sett.daemonRunners.contains(DaemonConfig.systemId)
    }

  def getDaemonUserId(): Task[Option[String]] =
    fetchSettings().map {
      case Left(_)     => None
      case Right(sett) =>
        // An empty string means no daemon user, so "" yields None.
        if (sett.daemonUserId.isEmpty) None
        else Some(sett.daemonUserId)
    }

  def getNormalisedSettings(): TELM[SystemSettingsInfo] =
    fetchSettings().flatMap {
      case Left(lm)     => Task(Left(lm))
      case Right(sett)  =>
        // clear the daemon user when that user no longer exists
        userDB.getUserById(sett.daemonUserId).map {
          case Some(_) => Right(sett)
          case None    => Right(sett.copy(daemonUserId = ""))
        }
    }

  def fetchSettings(): TELM[SystemSettingsInfo] =
    cltnT.flatMap(_.findOneO(IdFilter).firstOptionL).map {
      case Some(doc) =>
        doc.get[BsonDocument]("settings") match {
          case Some(doc)  =>
            // The nested document is turned back into JSON text for circe; a decode failure is
            // logged and returned as Left.
            decode[SystemSettingsInfo](doc.toJson) match {
              case Left(err) =>
                log.error(err.getMessage)
                leftError(err.getMessage)
              case Right(sett) =>
                Right(sett)
            }

          case None     =>
            leftError(s"'settings' field not found")
        }
      // nothing stored yet, so use the defaults
      case None      => Right(SystemSettingsInfo())
    }.onErrorHandle {
      // Timeouts are returned as a Left without logging; any other exception is logged first.
      case _: MongoTimeoutException =>
        leftError(s"fetchSettings failed [MongoTimeoutException]")

      case ex                 =>
        log.error(ex.getMessage)
        leftError(ex.getMessage)
    }

  def saveSystemIds(ids: List[String]): TELMU =
    (for {
      // A Left from fetchSettings stops the chain before saving; ids are trimmed, so " a " is
      // stored as "a".
      stored <- EitherTELM(fetchSettings())
      _      <- EitherTELM(saveSettings(stored.copy(daemonRunners = ids.map(_.trim))))
    } yield ()).value

  def saveSettings(settings: SystemSettingsInfo): TELMU =
    cltnT.flatMap { cltn =>
      cltn.upsertOneT(IdFilter, buildDocument(settings))
    }.map(_ => Right(())).onErrorHandle { ex =>
      log.error(ex.getMessage)
      leftError(ex.getMessage)
    }

  def fetchPossibleSystemIds(): TELM[List[String]] =
    sysInfoCltnT.flatMap(_.findO().toListL.map { list =>
      // Documents lacking a string _id are skipped, and the ids come back sorted.
      Right(list.flatMap { doc =>
        doc.get[BsonString]("_id").map(_.getValue)
      }.sorted)
    }).onErrorHandle { ex =>
      log.error(ex.getMessage)
      leftError(ex.getMessage)
    }

  /**
   * The settings go through circe JSON into BSON, the form fetchSettings reads back, and
   * lastModified is taken from the clock.
   */
  def buildDocument(settings: SystemSettingsInfo): Document =
    Document(
      "_id"          -> ID,
      "settings"     -> BsonUtils.fromJson(settings.asJson.noSpaces),
      "lastModified" -> BsonDateTime(clock.now),
    )
}
