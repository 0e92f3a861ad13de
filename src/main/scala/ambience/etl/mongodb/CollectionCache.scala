/*
 * Caches collection handles by name over a single database.
 */
package ambience.etl.mongodb

import scala.collection.mutable.HashMap
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.MongoCollection
import org.mongodb.scala.bson.collection.immutable.Document

class CollectionCache(private[this] val db: MongoDatabase) {
  val cache: HashMap[String, MongoCollection[Document]] = HashMap()
  /**
   * The first request for a name fetches and stores the handle; later requests return that stored
   * handle.
   */
  def getCollection(name: String): MongoCollection[Document] = cache.getOrElseUpdate(name, db.getCollection(name))
}
