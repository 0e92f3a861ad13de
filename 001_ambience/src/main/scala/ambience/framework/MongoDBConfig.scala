package ambience.framework

import com.alvator.arch.Elixir
import com.alvator.mongodb.MongoDBConnection
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The MongoDB connection pools of `ambience.mongodb-pools`: each entry is a client (uri, credentials, builder, as
 * elixir.mongo) with `databases { <pool id> = <database name> }`.
 */
object MongoDBConfig {
  final case class MongoDBClient(mdb: MongoDBConnection, databases: Map[String, String])

  val Path = "ambience.mongodb-pools"

  lazy val MongoDBMap: Map[String, MongoDBClient] = {
    val config = Try(Elixir.get[Config]).toOption.filter(_.hasPath(Path)).map(_.getConfig(Path))
    config.toList.flatMap { pools =>
      pools.root.keySet.asScala.toList.map { name =>
        val c = pools.getConfig(name)
        val dbs = if (c.hasPath("databases")) c.getConfig("databases").root.unwrapped.asScala.map((k, v) => k -> v.toString).toMap
                  else Map.empty[String, String]
        name -> MongoDBClient(MongoDBConnection(c), dbs)
      }
    }.toMap
  }
}
