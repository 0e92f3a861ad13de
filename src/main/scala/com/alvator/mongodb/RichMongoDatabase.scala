/*
 * Wraps a driver database so that it hands out RichMongoCollections and streams its collection
 * names as an Observable that runs when subscribed.
 */
package com.alvator.mongodb

import monix.reactive.Observable
import org.mongodb.scala.MongoDatabase

class RichMongoDatabase(val db: MongoDatabase) {
  def getRichCollection(name: String): RichMongoCollection = new RichMongoCollection(db.getCollection(name))

  def listCollectionNamesO: Observable[String] = Observable.fromReactivePublisher(db.listCollectionNames())
}

object RichMongoDatabase {
  def apply(db: MongoDatabase): RichMongoDatabase = new RichMongoDatabase(db)
}
