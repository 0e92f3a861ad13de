/*
 * Lets any driver MongoDatabase hand out RichMongoCollections directly.
 */
package com.alvator.mongodb

import org.mongodb.scala.MongoDatabase

extension (db: MongoDatabase) {
  def getRichCollection(name: String): RichMongoCollection = RichMongoDatabase(db).getRichCollection(name)
}
