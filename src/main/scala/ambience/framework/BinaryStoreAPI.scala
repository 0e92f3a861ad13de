/*
 * Builds the binary store's storage locations from the "ambience.binary-store" config section and
 * serves them as the store's location list and lookup. The "factory" map links a location type
 * name to a class name. Each entry under "location" goes through buildLocation and newInstance,
 * which create that class reflectively. All values are lazy, so the first call to locations or
 * location builds the whole map. Disabled or unbuildable locations are logged and left out.
 */
package ambience
package framework

import scala.util.{Failure, Success, Try}

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.util.ConfigUtil
import com.typesafe.config.Config
import monix.reactive.Observable
import monix.eval.Task

import ambience.api.BinaryStore
import ambience.api.BinaryStore._

object BinaryStoreAPI extends BinaryStore with LoggingHelper2 {

  final case class BSConfig (id: LocationId, config: Config)

  lazy val config: Config =
    Elixir.get[Config]

  lazy val factoryMap: Map[String, String] =
    ConfigUtil.getStringMap(config.getConfig("ambience.binary-store"), "factory")

  lazy val locationMap: Map[LocationId, Location] = {
    // Location classes are looked up through the context class loader of whichever thread first
    // forces locationMap.
    val loader = Thread.currentThread().getContextClassLoader
    val locationConfigs = ConfigUtil.getConfigMap(config.getConfig("ambience.binary-store"), "location")
    log.info("location keys: " + locationConfigs.keySet.toList.mkString(","))
    // Entries whose build returned None are dropped by flatMap, so the map holds only locations
    // that were built.
    locationConfigs.flatMap {
      case (k, v) =>
        buildLocation(loader, LocationId(k), v) map { loc =>
          log.info("Built location " + k + " -> " + loc.description)
          (LocationId(k), loc)
        }
    }
  }

  /**
   * Sorting by the id string gives locations a stable emission order.
   */
  lazy val locationIds: List[LocationId] = locationMap.keySet.toList.sortBy(_.value)

  override def locations: Observable[LocationId] =
    Observable.fromIterable(locationIds)

  override def location(loc: LocationId): Task[Option[Location]] =
    Task.now(locationMap.get(loc))

  def buildLocation(loader: ClassLoader,
                    key: LocationId,
                    config: Config): Option[Location] = {
    // A location config without "type" throws here outside any Try, which aborts the whole
    // locationMap initialisation.
    val locationType = config.getString("type")
    // A missing or non-boolean "enabled" value counts as true.
    val enabled = Try(config.getBoolean("enabled")).getOrElse(true)
    if (enabled) {
      log.info(s"Building location for ${locationType}")
      factoryMap.get(locationType) match {
        case Some(locClass) =>
          newInstance(loader, locClass, key, config)
        case None =>
          log.error(s"Can't find location type ${locationType}")
          None
      }
    } else None
  }

  // The location class must expose exactly one public constructor taking a BSConfig.
  def newInstance(loader: ClassLoader,
                  locClass: String,
                  key: LocationId,
                  cfg: Config): Option[Location] = {

    // An unknown class name yields no location rather than failing locationMap's initialisation.
    val cls = Try(Class.forName(locClass, true, loader)) match {
      case Success(c) => c
      case Failure(err) =>
        log.error(s"Cannot load class ${locClass} for location ${key.value}: ${err}")
        return None
    }

    val ctors = cls.getConstructors
    // Both zero and several public constructors reject the class.
    if (ctors.length != 1) {
      log.error("Class " + cls.getName + " has multiple constructors")
      return None
    }

    // Try also catches a ClassCastException if the instance is not a Location.
    Try(ctors(0).newInstance(BSConfig(key, cfg)).asInstanceOf[Location]) match {
      case Success(loc) =>
        Some(loc)
      case Failure(err) =>
        log.error(s"Cannot configure location ${key.value} ${cls}: ${err}")
        // Exceptions thrown inside a reflectively called constructor arrive wrapped, so the inner
        // cause is logged separately.
        Option(err.getCause) foreach { c =>
          log.error(s"Caused by: ${c}")
        }
        None
    }
  }
}
