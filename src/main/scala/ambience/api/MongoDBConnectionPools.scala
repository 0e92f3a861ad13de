package ambience.api

import com.alvator.mongodb.RichMongoDatabase

/** The named MongoDB databases (framework.MongoDBConnectionPool), for the data-source engine. */
trait MongoDBConnectionPools {
  def list(): Set[String]

  def getDatabase(pool: String): Option[RichMongoDatabase]
}
