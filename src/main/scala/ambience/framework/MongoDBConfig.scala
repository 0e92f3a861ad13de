package ambience.framework

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.arch.util.ConfigUtil
import com.alvator.mongodb.MongoDBConnection
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The MongoDB clients of MongoDBConnectionPool, from the config section `ambience.mongodb-pools`: one entry a client,
 * holding the connection settings of com.alvator.mongodb.MongoDBConnection (uri, builder, username, ...) and
 * `databases`, which maps each pool id to the name of a database on that server.
 */
object MongoDBConfig extends LoggingHelper2 {

  final case class MongoDBClient(mdb: MongoDBConnection, databases: Map[String, String])

  val ConfigPath = "ambience.mongodb-pools"

  lazy val MongoDBMap: Map[String, MongoDBClient] = load(Elixir.get[Config])

  /** An entry that cannot be read is logged and left out. */
  def load(config: Config): Map[String, MongoDBClient] =
    ConfigUtil.getConfigMap(config, ConfigPath).flatMap { case (name, c) =>
      Try {
        val databases =
          if (c.hasPath("databases")) c.getObject("databases").unwrapped.asScala.map((k, v) => k -> v.toString).toMap
          else Map.empty[String, String]
        MongoDBClient(MongoDBConnection(c), databases)
      } match {
        case Success(client) => Some(name -> client)
        case Failure(err) =>
          log.error(s"Can't read MongoDB pool $name: $err")
          None
      }
    }
}
