/*
 * Builds the secret-store locations by merging those declared under
 * "ambience.secrets-store.location" in the injected Config with at most one location from the
 * "SecretsSettings" document of the "Ambience" Codex collection. Each location is built by
 * reflection: its vaultType (or type) is looked up in factoryMap to get a class name, and that
 * class is instantiated with an SSConfig. Config-declared locations are built once, lazily, but
 * the Codex lookup runs again on every locationMapT call. A location whose build throws or returns
 * Left is left out of the map rather than failing the whole map.
 */
package ambience
package secrets

import ambience.secrets.SecretsStore.{Location, LocationId}
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.{Elixir, LoggingHelper2, LogMessage}
import com.alvator.arch.util.ConfigUtil
import com.alvator.bson.BsonToJson
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import com.typesafe.config.{Config, ConfigFactory}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.BsonString

import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.{Failure, Success, Try}

object SecretsStoreAPI extends SecretsStore with LoggingHelper2 {
  
  final case class SSConfig(id: SecretsStore.LocationId, config: Config)

  /**
   * Maps a vault type string to the class name that implements it, read from the "factory"
   * sub-config.
   */
  lazy val factoryMap: Map[String, String] =
    ConfigUtil.getStringMap(config.getConfig("ambience.secrets-store"), "factory")

  lazy val config: Config     = Elixir.get[Config]
  lazy val codexDB: CodexDB   = Elixir.get[CodexDB]
  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("Ambience")

  /**
   * A location whose build throws or returns Left is omitted, so it appears in the "location keys"
   * log line but not in this map.
   */
  lazy val mapped: Map[LocationId, Location] = {
    val loader = Thread.currentThread.getContextClassLoader

    val map = ConfigUtil.getConfigMap(config.getConfig("ambience.secrets-store"), "location")

    log.info("location keys: " + map.keySet.toList.mkString(","))

    map.flatMap { case (k: String, v: Config) =>
      Try(buildLocation(loader, LocationId(k), v)).toOption.flatMap(_.toOption).map { (loc: Location) =>
        log.info("Built location " + k)
        LocationId(k) -> loc
      }
    }

  }

  /**
   * Because Codex is queried on each call, changes to the stored settings take effect without
   * rebuilding mapped; with ++, a Codex location replaces a config location that has the same id.
   */
  def locationMapT: Task[Map[LocationId, Location]] = {
    val loader = Thread.currentThread.getContextClassLoader
    loadFromCodexT(loader).map(extras => mapped ++ extras)
  }

  def loadFromCodexT(loader: ClassLoader): Task[Map[LocationId, Location]] = {

    cltnT
      .flatMap(_.findO(CodexFilter.Eq("_id", BsonString("SecretsSettings"))).firstOptionL)
      .map {
        // Gives an empty map unless the document has a settings sub-document with a non-empty
        // vaultType and name and with enabled set to true; here a missing enabled counts as false,
        // unlike in buildLocation.
        case Some(doc) =>
          doc.get[BsonDocument]("settings")
            .map(Document(_))
            .map { settings =>
              val vaultType = settings.get[BsonString]("vaultType").map(_.getValue).getOrElse("")
              val enabled   = settings.get[BsonBoolean]("enabled").map(_.getValue).getOrElse(false)
              val name      = settings.get[BsonString]("name").map(_.getValue).getOrElse("")
              if (vaultType.nonEmpty && enabled && name.nonEmpty) {
                buildCodexLocation(loader, name, settings.toBsonDocument)
              } else {
                Map.empty[LocationId, Location]
              }
            }
            .getOrElse(Map.empty[LocationId, Location])

        case None =>
          Map.empty[LocationId, Location]
      }
  }

  def buildCodexLocation(
                          loader: ClassLoader, locationId: String, obj: BsonValue): Map[LocationId, Location] = {
    BsonToJson.toJson(obj) match {
      case Some(json) =>
        // Exceptions and Left results both become an empty map, so a stored setting that cannot be
        // built adds no location.
        Try(buildCodexLocation(loader, locationId, json)).toOption.flatMap(_.toOption).getOrElse(Map.empty)
      case None =>
        log.error("Unable to build config for location: " + locationId)
        Map.empty
    }
  }

  def buildCodexLocation(
                          loader: ClassLoader, locationId: String, json: Json): Either[LogMessage, Map[LocationId, Location]] = {
    // The stored settings are rendered as JSON and parsed back as a Config so that Codex and
    // file-based locations go through the same buildLocation.
    val config = ConfigFactory.parseString(json.noSpaces)
    buildLocation(loader, LocationId(locationId), config) match {
      case Right(location) =>
        Right(Map(LocationId(locationId) -> location))
      case Left(msg) =>
        Left(msg)
    }
  }

  def isValidLocationT(loc: String): Task[Boolean] = locationMapT.map(_.contains(LocationId(loc)))

  /**
   * Prefers vaultType; when neither key exists, getString("type") throws rather than returning a
   * default.
   */
  def getVaultType(config: Config): String =
    if (config.hasPath("vaultType")) {
      config.getString("vaultType")
    } else {
      config.getString("type")
    }

  def buildLocation(loader:ClassLoader,
                    key: SecretsStore.LocationId, config: Config): Either[LogMessage, Location] = {
    val locationType = getVaultType(config)
    // A missing or non-boolean enabled means enabled, so a config holding only type = "x" is still
    // built.
    val enabled = Try(config.getBoolean("enabled")).getOrElse(true)

    if (enabled) {
      log.info("Building location for " + locationType)
      factoryMap.get(locationType) match {
        case Some(locClass) =>
          newInstance(loader, locClass, key, config)
        case None =>
          log.error("Can't find location type " + locationType)
          Left(Error("Can't find location type"))
      }
    } else {
      Left(LogMessage.Info("Location is not enabled"))
    }
  }

  /**
   * Accepts only a class with exactly one public constructor, which is called with one SSConfig
   * argument; Class.forName throws for an unknown class, and callers catch this with Try.
   */
  def newInstance(loader: ClassLoader, locClass: String, key: LocationId, cfg: Config): Either[LogMessage, Location] = {
    val cls = Class.forName(locClass, true, loader)
    val ctors = cls.getConstructors
    if (ctors.length != 1) {
      log.error("Class " + cls.getName + " has multiple constructors")
      Left(Error("Multiple constructors"))
    } else {
      Try(ctors(0).newInstance(SSConfig(key, cfg)).asInstanceOf[Location]) match {
        case Success(loc) => Right(loc)
        case Failure(err) =>
          log.error("Cannot configure location " + key.value + " " +cls + ": " +  err)
          Option(err.getCause).foreach(c => log.error("Caused by: " + c))
          // Reflective constructor failures arrive wrapped, so the cause's message is the useful
          // one; "Please see server log" is used when there is no cause or no message.
          val msg = Option(err.getCause).flatMap(c => Option(c.getMessage))
            .getOrElse("Please see server log")
          Left(Error("Cannot configure location: " + msg))
      }
    }
  }

  /**
   * Sorting by the id's value gives a stable order.
   */
  def locationIdsT: Task[List[LocationId]] = locationMapT.map(_.keySet.toList.sortBy(_.value))

  override def locations: Observable[LocationId] =
    Observable.fromTask(locationMapT).flatMap(m => Observable.fromIterable(m.keySet.toList.sortBy(_.value)))

  /**
   * Looks up the merged map, so Codex locations are found too; an unknown id or one that failed to
   * build gives None.
   */
  override def location(loc: LocationId): Task[Option[Location]] = locationMapT.map(m => m.get(loc))

}
