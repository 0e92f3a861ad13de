/*
 * An ETL step that, for each incoming record, matches MongoDB documents on the record's key fields
 * and appends the record's value field to an array field of every matched document. It emits one
 * summary record with the total modified count and the elapsed time. build decodes the step JSON
 * into Info and wraps run. buildPanel and savePanel edit that same Info as form fields. run
 * resolves the pool, doRun times pushEveryOne, and pushEveryOne chains locate and buildUpdate for
 * each record.
 */
package ambience
package etl
package mongodb

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{BsonETL, RichMongoDatabase}
import com.mongodb.MongoWriteException
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson._
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Updates._

import scala.annotation.tailrec

object MongoDBPush extends PanelBuilder with LoggingHelper2 {
  lazy val clock = Elixir.get[com.alvator.arch.Clock]

  final case class Info(
    pool: String = "", collection: String = "", keys: List[String] = Nil, valueField: String = "", array: String = "")

  val stepType: ETLStepType = ETLStepType("mongodb.Push")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError via error(step, _); a success becomes a flow that
    // hands the stream to run.
    step.json.as[Info].bimap(error(step, _), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that fails to decode falls back to an all-empty Info, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    // The collection choices come from whichever pool is currently saved.
    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      val poolField       = PanelItem.select("pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, true)
      val collectionField = PanelItem.select("collection", "Collection", Json.fromString(info.collection), cltns)
      val keysField       = PanelItem.textList("keys", "Keys", info.keys)
      val valueField      = PanelItem.text("valueField", "Value Field", info.valueField)
      val arrayField      = PanelItem.text("array", "Array", info.array)

      Panel(List(poolField, collectionField, keysField, valueField, arrayField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without an array name no push update can be built, so the stream is only logged.
    if (info.array.isEmpty)
      cxt.logStart(from, LogMessage.Info("No array field defined, so no updates possible"))
    else
      ConnectionPool.getPool(info.pool) match {
        case Some(db) =>
          doRun(cxt, new RichMongoDatabase(db), info, from)
        case None =>
          Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
      }

  def doRun(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] =
    for {
      startTime <- Observable.eval(clock.now)
      count     <- pushEveryOne(cxt, db, info, from)
      // This is read only after the fold emits its total, so the elapsed time spans every update;
      // for example, start 1000 and end 1250 give 250.
      endTime   <- Observable(clock.now)

    } yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(endTime - startTime))

  def pushEveryOne(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[Long] = {
    val ret = for {
      cltn   <- Observable(db.getRichCollection(info.collection))
      doc    <- from
      filter <- locate(cxt, info)(doc)
      count <- buildUpdate(cxt, info, doc) match {
        case Some(update) =>
          // Only documents actually changed are counted. A MongoWriteException is logged and
          // counted as 0 so the stream goes on; other errors fail the stream.
          Observable.fromTask(cltn.updateManyT(filter, update).map(_.getModifiedCount)).onErrorRecoverWith {
            case ex: MongoWriteException =>
              Observable.fromTask(cxt.logT(LogMessage.Error(s"Update error: ${ex.getMessage}")).as(0L))
          }
        // A record lacking the value field updates nothing.
        case None => Observable.now(0L)
      }
    } yield count

    // Emits a single sum at completion; for example, per-record counts 2, 0 and 3 give 5.
    ret.foldLeft(0L)(_ + _)
  }

  def locate(cxt: Builder.Context, info: Info)(doc: ETLRecord): Observable[Bson] = {
    val filters = buildFilter(cxt, info.keys, doc, Nil)
    // With no keys, an empty filter matches every document. With keys but one missing from the
    // record, the record is skipped.
    if (info.keys.isEmpty)
      Observable(BsonDocument())
    else if (filters.isEmpty)
      Observable.empty
    else
      Observable.now(Filters.and(filters: _*))
  }

  // A key missing from the record yields no filters at all
  @tailrec
  final def buildFilter(cxt: Builder.Context, keys: List[String], doc: ETLRecord, filters: List[Bson]): List[Bson] = keys match {
    // Filters accumulate in reverse key order, which doesn't matter once they are combined with
    // and.
    case Nil => filters
    case head :: tail =>
      BsonETL.get(doc, head) match {
        case Some(value) => buildFilter(cxt, tail, doc, Filters.eq(head, value) :: filters)
        case None        => Nil
      }
  }

  def buildUpdate(cxt: Builder.Context, info: Info, doc: ETLRecord): Option[Bson] =
    // Builds a push of the value onto the array field; None when the value field is absent.
    BsonETL.get(doc, info.valueField).map(value => push(info.array, value))
}
