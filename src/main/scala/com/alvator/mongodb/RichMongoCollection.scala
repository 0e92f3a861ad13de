/*
 * Wraps a driver collection so that each operation returns a monix value. Single-result calls go
 * through `single`, which turns the first element of the driver's publisher into a Task, and
 * queries and streams become Observables. The find overloads all lead to the two-argument findO,
 * which applies only the options that are set. Nothing reaches the database until the returned
 * Task is run or the Observable is subscribed.
 */
package com.alvator.mongodb

import com.mongodb.client.result.{DeleteResult, InsertManyResult, InsertOneResult, UpdateResult}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{FindOneAndUpdateOptions, IndexOptions, UpdateOptions}
import org.mongodb.scala.MongoCollection
import org.reactivestreams.Publisher

import scala.annotation.targetName

/** A mongo collection with its operations as monix Tasks (one result) and Observables (a stream). */
class RichMongoCollection(val cltn: MongoCollection[Document]) {
  import RichMongoCollection.*

  /**
   * Each option left None keeps the previous step's query unchanged, so FindOptions() gives a
   * plain find of the filter.
   */
  def findO(filter: Bson, options: FindOptions): Observable[Document] = {
    val find = cltn.find(filter)
    val withProjection = options.projection.fold(find)(find.projection)
    val withSort = options.sort.fold(withProjection)(withProjection.sort)
    val withSkip = options.skip.fold(withSort)(withSort.skip)
    Observable.fromReactivePublisher(options.limit.fold(withSkip)(withSkip.limit))
  }

  @targetName("findWithOptions")
  def findO(filter: Bson)(implicit options: FindOptions = FindOptions()): Observable[Document] = findO(filter, options)

  def findO(options: FindOptions): Observable[Document] = findO(MatchAll, options)

  def findO(): Observable[Document] = findO(MatchAll, FindOptions())

  /**
   * Yields at most one document, and nothing when no document matches.
   */
  def findOneO(filter: Bson): Observable[Document] = findO(filter, FindOptions(limit = Some(1)))

  def insertOneT(doc: Document): Task[InsertOneResult] = single(cltn.insertOne(doc))

  def insertManyT(docs: Seq[Document]): Task[InsertManyResult] = single(cltn.insertMany(docs))

  def updateOneT(filter: Bson, update: Bson): Task[UpdateResult] = single(cltn.updateOne(filter, update))

  def updateOneT(filter: Bson, update: Bson, options: UpdateOptions): Task[UpdateResult] =
    single(cltn.updateOne(filter, update, options))

  def updateManyT(filter: Bson, update: Bson): Task[UpdateResult] = single(cltn.updateMany(filter, update))

  def replaceOneT(filter: Bson, doc: Document): Task[UpdateResult] = single(cltn.replaceOne(filter, doc))

  def deleteOneT(filter: Bson): Task[DeleteResult] = single(cltn.deleteOne(filter))

  def deleteManyT(filter: Bson): Task[DeleteResult] = single(cltn.deleteMany(filter))

  def findOneAndUpdateT(filter: Bson, update: Bson,
                        options: FindOneAndUpdateOptions = FindOneAndUpdateOptions()): Task[Option[Document]] =
    // Unlike single, firstOptionL gives None when the publisher emits nothing, that is, when no
    // document matched and none was upserted.
    Observable.fromReactivePublisher(cltn.findOneAndUpdate(filter, update, options)).firstOptionL

  def countDocumentsT(filter: Bson = MatchAll): Task[Long] = single(cltn.countDocuments(filter)).map(_.longValue)

  def createIndexT(keys: Bson): Task[Unit] = single(cltn.createIndex(keys)).void

  def createIndexT(keys: Bson, options: IndexOptions): Task[Unit] = single(cltn.createIndex(keys, options)).void

  /** T is always BsonValue: it lets callers write distinctO[BsonValue]. */
  def distinctO[T >: BsonValue <: BsonValue](field: String): Observable[T] =
    // The bounds force T to be BsonValue, so the driver's BsonValue stream needs no cast.
    Observable.fromReactivePublisher(cltn.distinct[BsonValue](field))

  def aggregateO(pipeline: Seq[Bson]): Observable[Document] = Observable.fromReactivePublisher(cltn.aggregate(pipeline))

  /**
   * The drop publisher's element is discarded; completedL only waits for it to complete or fail.
   */
  def dropT(): Task[Unit] = Observable.fromReactivePublisher(cltn.drop()).completedL
}

object RichMongoCollection {
  def apply(cltn: MongoCollection[Document]): RichMongoCollection = new RichMongoCollection(cltn)

  /**
   * An empty filter matches every document; one instance is shared by every caller, so it must
   * never be modified.
   */
  val MatchAll: Bson = new BsonDocument()

  /** The one result of a mongo publisher; failing if there is none. */
  def single[T](p: Publisher[T]): Task[T] = Observable.fromReactivePublisher(p).firstL
}
