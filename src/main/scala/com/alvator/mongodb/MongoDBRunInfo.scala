package com.alvator.mongodb

import com.alvator.arch.info.{RunInfo, RunMode}
import com.alvator.arch.{Elixir, LoggingHelper2}
import monix.execution.Scheduler
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, FindOneAndUpdateOptions, ReturnDocument, Updates}

import scala.concurrent.duration.DurationInt

/**
 * This run's number, one more than the last run's, counted in the collection RunInfo of the main database, which
 * also keeps one document a run with its product and its start and stop times.
 */
class MongoDBRunInfo(mongoDB: MongoDB, runMode: RunMode) extends RunInfo with Elixir.OnShutdown with LoggingHelper2 {
  private val cltn = RichMongoCollection(mongoDB.database.getCollection("RunInfo"))
  private given Scheduler = Scheduler.global

  val runId: Int = {
    val counter = cltn.findOneAndUpdateT(Filters.eq("_id", BsonString("counter")), Updates.inc("runId", 1),
      FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER))
    val id = counter.runSyncUnsafe(30.seconds).flatMap(_.get[BsonInt32]("runId")).map(_.getValue).getOrElse(1)
    cltn.insertOneT(Document("_id" -> BsonInt32(id), "productId" -> BsonString(runMode.productId),
      "started" -> BsonDateTime(System.currentTimeMillis))).runSyncUnsafe(30.seconds)
    log.info(s"Run $id of ${runMode.productName}")
    id
  }

  override def onShutdown(): Unit =
    cltn.updateOneT(Filters.eq("_id", BsonInt32(runId)), Updates.set("stopped", BsonDateTime(System.currentTimeMillis)))
      .void.onErrorHandle(ex => log.error(s"Run $runId stop not recorded: $ex")).runSyncUnsafe(30.seconds)
}
