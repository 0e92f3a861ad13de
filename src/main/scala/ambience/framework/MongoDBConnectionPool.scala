package ambience.framework

import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{RichMongoDatabase, StandardMongoDB}
import monix.eval.Task
import org.mongodb.scala.{MongoClient, MongoDatabase}
import ambience.framework.MongoDBConfig.MongoDBClient

import scala.util.{Failure, Success, Try}

/** MongoDB connections factory.
 *
 * MongoDB connection pool enables easy naming of MongoDB databases within the Ambience framework
 * at large, which greatly simplifies configuration. Within this context, "pool" and "database"
 * are synonyms. In its current implementation, this object is read-only - it creates database
 * instances from clients, based on the configuration.
 *
 * Each configured client maps pool ids to actual MongoDB database names. The pool ids
 * do not need to reflect the actual MongoDB databases: whenever your framework module refers
 * to a MongoDB from this pool, it will use the ids - very helpful when re-pointing applications
 * from test to production.
 */
object MongoDBConnectionPool extends LoggingHelper2 {

  /** A way to re-define client construction.
   * A class implementing the ClientBuilder trait on a Scala object can be specified, in order
   * to provide a custom way to build a client.
   */
  trait ClientBuilder {
    def build(definition: MongoDBClient): MongoClient
  }

  /** The default way to build a client - use the StandardMongoDB class helper. */
  object DefaultClientBuilder extends ClientBuilder {
    override def build(definition: MongoDBClient): MongoClient =
      StandardMongoDB.buildMongoClient(definition.mdb)
  }

  /** Build connection pool definitions, and map id-> Database. */
  lazy private val dbMap: Map[String, MongoDatabase] = {
    if (MongoDBConfig.MongoDBMap.isEmpty) log.warn("No MongoDB pools defined")
    // Built once, on first access. If two clients define the same pool id, the resulting map keeps
    // only one of their databases.
    val ret = MongoDBConfig.MongoDBMap
      .flatMap(pair=>buildDefinition(pair._1, pair._2))
    log.info("dbMap contains " + ret.keySet)
    ret
  }

  /** Get defined MongoDB database (connection pool) names. */
  def getPoolNames(): Set[String] = dbMap.keySet

  /** Get a specific pool by name. */
  def getPool(name: String): Option[MongoDatabase] = dbMap.get(name)

  /** Get collection names from a named pool. */
  def getCollectionNames(name: String): Task[Set[String]] = {
    getPool(name) match {
      case Some(db) =>
        new RichMongoDatabase(db).listCollectionNamesO
          .toListL
          .map(_.toSet)

      // An unknown pool name gives an empty set rather than a failed Task.
      case None =>
        log.warn(s"MongoDB database not found: $name. Got [${getPoolNames().toList.sorted.mkString(",")}]")
        Task.now(Set.empty)
    }
  }

  object ClientBuilderMechanism {

    /** Build a client, using the configured construction mechanism. */
    def build(definition: MongoDBConfig.MongoDBClient): MongoClient =
      getClientBuilder(definition).build(definition)
  }

  def getClientBuilder(definition: MongoDBConfig.MongoDBClient): ClientBuilder = {
    if (definition.mdb.builder.nonEmpty) {
      val loader = Thread.currentThread.getContextClassLoader
      Try {
        // The builder setting must name a Scala object, not a class, because its singleton
        // instance is used. The lookup goes through the current thread's context class loader.
        Class.forName(definition.mdb.builder + "$", true, loader).getField("MODULE$").get(null)
      } match {
        case Success(o) => o match {
          // A load failure or a wrong type falls back to the default builder, so a bad setting
          // only logs an error.
          case c: ClientBuilder => c
          case x => log.error(s"Can't load client builder: ${definition.mdb.builder}, got $x")
            DefaultClientBuilder
        }

        case Failure(err) =>
          log.error(s"Can't load client builder: ${definition.mdb.builder}: $err")
          DefaultClientBuilder
      }
    } else DefaultClientBuilder
  }

  /** Build the databases of one client definition, mapped by id. */
  private def buildDefinition(name: String, definition: MongoDBClient): Map[String, MongoDatabase] =
    // A client that fails to build yields no pools but does not stop the other clients from
    // loading.
    try {
      log.info (f"Building $name")
      val client = ClientBuilderMechanism.build (definition)

      log.info(s"Client $name created")

      definition.databases.flatMap {
        // Each database is resolved separately, so a failing id is logged and dropped while the
        // client's other ids remain.
        case (id, actual) => Try(client.getDatabase(actual)) match {
          case Success(db)=>
            log.info(s"$name: $id->$actual")
            Some(id -> db)
          case Failure(ex)=>
            log.error(s"Unable to get MongoDB database $actual: $ex")
            None
        }
      }
    } catch {
      case ex: Exception =>
        log.error(s"Error building connection pool $name: $ex", ex)
        Map.empty
    }

}
