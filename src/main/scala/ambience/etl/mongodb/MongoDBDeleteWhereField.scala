/*
 * Deletes MongoDB documents as a streaming ETL step. Its settings are decoded from the step JSON:
 * a pool, the name of the record field that holds the collection name, and a list of key fields.
 * Each incoming record gets an equality filter built on those keys. Every document in the named
 * collection that matches the filter is deleted. The deleted counts are summed and emitted as one
 * record with "count" and "elapsedTime".
 */
package ambience.etl.mongodb

import ambience.etl.BuildError
import ambience.etl.BsonFlow
import ambience.etl.Builder
import ambience.etl.ETLException
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Clock
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.SystemConfig
import com.alvator.mongodb.BsonETL
import com.alvator.mongodb.RichMongoDatabase
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.and

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext

object MongoDBDeleteWhereField extends PanelBuilder with LoggingHelper2  {
  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt
  lazy val clock = Elixir.get[Clock]

  final case class Info(pool: String = "", collectionField: String = "", keys: List[String] = Nil)

  val stepType = ETLStepType("mongodb.DeleteWhereField")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info]
      .bimap(error(step), info => run(cxt)(info) _)
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Unreadable step JSON falls back to an empty Info, so the panel still opens with blank
    // fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val poolField = PanelItem.select("pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, mandatory = true)
    val collectionField = PanelItem.text("collectionField", "Cltn. Field", info.collectionField)
    val keysField = PanelItem.textList("keys", "Keys", info.keys)

    Task(Panel(List(poolField, collectionField, keysField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info]
      .bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // With no keys the step only logs and never looks up the pool.
    if (info.keys.isEmpty)
      cxt.logStart(from, LogMessage.Info(s"No keys provided, so no deletes will be done"))
    else
      ConnectionPool.getPool(info.pool) match {
        case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
        case None =>
          Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
      }
  }

  def doRun(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      startTime <- Observable.eval(clock.now)
      count <- deleteEveryOne(cxt, db, info, from)
      // This is read only after the fold has emitted its total, so the elapsed time covers every
      // delete.
      endTime <- Observable(clock.now)
    } yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(endTime - startTime))
  }

  def deleteEveryOne(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[Long] = {
    val ret: Observable[Long] = for {
      doc <- from
      // If the record lacks the collection-name field, this emits nothing and the record is
      // skipped.
      cltnName <- Observable.fromIterable(doc.get[BsonString](info.collectionField))
      cltn <- Observable(db.getRichCollection(cltnName.getValue))
      filter <- locate(cxt, info)(doc)
      // Each record issues its own deleteMany.
      ok <- Observable.fromTask(cltn.deleteManyT(filter))
    } yield ok.getDeletedCount

    // Emits a single sum once the input completes, or 0 for an empty input.
    ret.foldLeft(0L)(_ + _)
  }

  def locate(cxt: Builder.Context, info: Info)(doc: ETLRecord): Observable[Bson] = {
    val filters = buildFilter(cxt, info.keys, doc, Nil)
    if (filters.isEmpty) Observable.empty else Observable.now(and(filters:_*))
  }

  // A key missing from the record yields no filters, so nothing is deleted for it
  @tailrec
  final def buildFilter(cxt: Builder.Context, keys: List[String], doc: ETLRecord, filters: List[Bson]): List[Bson] =
    // Filters are prepended, so keys ["a","b"] with a=1 and b=2 give [eq(b,2), eq(a,1)]; order
    // does not matter under and.
    keys match {
      case Nil => filters
      case head::tail =>
        BsonETL.get(doc, head) match {
          // This also discards filters already built for earlier keys.
          case None => Nil
          case Some(value) => buildFilter(cxt, tail, doc, Filters.eq(head, value) :: filters)
        }
    }
}
