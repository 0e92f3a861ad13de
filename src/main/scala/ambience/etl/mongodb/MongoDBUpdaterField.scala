/*
 * An ETL step that updates MongoDB documents from incoming records, with settings decoded from the
 * step's JSON as `Info`. For each record, it reads a collection name from the field named by
 * `collectionField`. It matches documents whose key fields equal the record's key values, then
 * sets or unsets the configured fields through `updateMany`. `run` checks for keys, fields and a
 * pool before `doRun` streams the updates. The panel methods show `Info` in an editor and write
 * the edited values back into the step.
 */
package ambience
package etl
package mongodb

import scala.annotation.tailrec

import scala.concurrent._

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval._
import monix.reactive._

import org.mongodb.scala.bson._
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.model._

import cats.implicits._

import com.alvator.arch._
import com.alvator.mongodb._

import ambience.etl.serverui._
import ambience.panel._

object MongoDBUpdaterField extends PanelBuilder with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt

  lazy val clock: Clock = Elixir.get[Clock]

  final case class Info(
    pool: String = "",
    collectionField: String = "",
    keys: List[String] = Nil,
    fields: List[String] = Nil)

  val stepType = ETLStepType("mongodb.UpdaterField")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a `BuildError` via `error(step, _)`. On success, `run` is partially
    // applied and waits for the input stream.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to the default `Info`, so the panel opens with empty values.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val poolField = PanelItem.select(
      "pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, true)
    val collectionField = PanelItem.text("collectionField", "Collection Field", info.collectionField)
    val keysField = PanelItem.textList("keys", "Keys", info.keys)
    val fieldsField = PanelItem.textList("fields", "Fields", info.fields)

    Task.now(Panel(List(poolField, collectionField, keysField, fieldsField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns its message as `Left`. On success, the step's JSON is replaced with
    // the re-encoded `Info`.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Keys are checked before fields, so with both empty only the keys message is logged. Neither
    // case looks up a pool.
    if (info.keys.isEmpty) {
      cxt.logStart(from, LogMessage.Info(s"No keys defined, so no updates possible"))
    } else if (info.fields.isEmpty) {
      cxt.logStart(from, LogMessage.Info(s"No fields defined, so no updates possible"))
    } else {
      ConnectionPool.getPool(info.pool) match {
        case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
        // A missing pool fails the stream with an `ETLException` instead of emitting a summary.
        case None => Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
      }
    }
  }

  // Emits a single summary record with the number of modified documents and the elapsed time
  def doRun(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The start time is read at subscription and the end time only after the fold has emitted. For
    // example, records modifying 2, 0 and 1 documents give count 3.
    Observable.eval(clock.now).flatMap(startTime =>
      updateEveryOne(cxt, db, info, from).flatMap(count =>
        Observable(clock.now).map { endTime =>
          ETLRecord(
            "count" -> BsonInt64(count),
            "elapsedTime" -> BsonInt64(endTime - startTime))
        }
      )
    )

  def updateEveryOne(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[Long] = {
    // A record whose `collectionField` value is absent or not a `BsonString` yields no collection
    // name, so it adds nothing to the count.
    val ret = from.flatMap(doc =>
      Observable.fromIterable(doc.get[BsonString](info.collectionField).map(_.getValue)).flatMap(cltnName =>
        Observable(db.getRichCollection(cltnName)).flatMap(cltn =>
          locate(cxt, info)(doc).flatMap(filter =>
            Observable.fromTask(cltn.updateManyT(filter, update(cxt, info, doc))).map(_.getModifiedCount)))))

    // The single sum is emitted only once the source completes; an empty source gives 0.
    ret.foldLeft(0L) (_ + _)
  }

  def locate(cxt: Builder.Context, info: Info)(doc: ETLRecord): Observable[Bson] = {
    val filters = buildFilter(cxt, info.keys, doc, Nil)

    // With keys a=1 and b=2 the filter is and(eq(b,2), eq(a,1)), because prepending reverses the
    // key order.
    if (filters.isEmpty) Observable.empty else Observable.now(Filters.and(filters: _*))
  }

  // A missing key value yields no filters, so the record is not used for an update
  @tailrec
  final def buildFilter(cxt: Builder.Context, keys: List[String], doc: ETLRecord, filters: List[Bson]): List[Bson] = keys match {
    case Nil => filters
    case head :: tail =>
      BsonETL.get(doc, head) match {
        case Some(value) => buildFilter(cxt, tail, doc, Filters.eq(head, value) :: filters)
        case None => Nil
      }
  }

  def update(cxt: Builder.Context, info: Info, doc: ETLRecord): Bson =
    Updates.combine(buildUpdate(info.fields, doc): _*)

  // Fields present in the record are set, missing ones are unset
  final def buildUpdate(fields: List[String], doc: ETLRecord): List[Bson] = fields match {
    case Nil => Nil
    // Unlike `buildFilter`, this recursion is not tail-recursive, so stack depth grows with the
    // number of fields.
    case head :: tail =>
      BsonETL.get(doc, head) match {
        case Some(value) => Updates.set(head, value) :: buildUpdate(tail, doc)
        case None => Updates.unset(head) :: buildUpdate(tail, doc)
      }
  }
}
