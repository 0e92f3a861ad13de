package ambience.dsengine

import ambience.api.MongoDBConnectionPools
import ambience.etl.mongodb
import com.alvator.mongodb.RichMongoDatabase

/** Provides access to Ambience MongoDB Connection Pool for use in DSEngine. */
object MongoDBConnectionPoolsAPI extends MongoDBConnectionPools {

  /** Gets available pool names.
    *
    * @return available pool names.
    */
  def list(): Set[String] =
    mongodb.ConnectionPool.getPoolNames

  /** Gets the database of the pool with given name.
    *
    * @param pool pool name.
    * @return database of the pool with given name.
    */
  def getDatabase(pool: String): Option[RichMongoDatabase] =
    // An unknown pool name gives None; each call wraps the pool's database in a new
    // RichMongoDatabase.
    mongodb.ConnectionPool.getPool(pool).map(db => new RichMongoDatabase(db))
}
