package ambience.etl.mongodb

import ambience.framework.MongoDBConnectionPool
import monix.eval.Task
import org.mongodb.scala.MongoDatabase

/** The MongoDB pools (named databases) that the mongodb steps read and write. */
object ConnectionPool {
  def getPoolNames: Set[String] = MongoDBConnectionPool.getPoolNames()

  def getPool(name: String): Option[MongoDatabase] = MongoDBConnectionPool.getPool(name)

  def getCollectionNames(name: String): Task[Set[String]] = MongoDBConnectionPool.getCollectionNames(name)
}
