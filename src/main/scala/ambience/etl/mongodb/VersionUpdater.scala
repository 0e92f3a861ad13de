/*
 * Keeps versioned copies of ETL records in a MongoDB collection. For each incoming record it
 * stamps validUntil on the stored version that matches the key fields and has no validUntil yet,
 * then inserts the record as a new version with a fresh UUID _id and a validFrom time. build
 * decodes Info from the step JSON, and run and doRun resolve the pool and collection. Records are
 * handled one at a time in stream order. buildPanel and savePanel read and write the same Info for
 * the server UI.
 */
package ambience
package etl
package mongodb

import scala.annotation.tailrec

import java.util.UUID

import cats.implicits._
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDateTime
import org.mongodb.scala.model.{Filters, Updates}
import org.bson.conversions.Bson
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.SystemConfig
import com.alvator.mongodb.BsonETL
import com.alvator.mongodb.RichMongoCollection
import com.alvator.mongodb.RichMongoDatabase

import Builder.Context
import MongoDBDefinition._
import serverui.{PanelBuilder, PanelItem}
import serverui.PanelBuilder.{Context => PBC}
import ambience.panel.Panel

/** Updates valid until field for the most recent version of a record, and inserts new record */
object VersionUpdater extends PanelBuilder with LoggingHelper2 {
  implicit val exeCxt: scala.concurrent.ExecutionContext = Elixir.get[SystemConfig].exeCxt
  lazy val clock      = Elixir.get[com.alvator.arch.Clock]

  final case class Info (pool: String = "", collection: String = "",
                         keys: List[String] = Nil)

  val stepType = ETLStepType("mongodb.VersionUpdater")

  def build (cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success run is partly applied, so the stream of
    // records is the only argument left open.
    step.json.as[Info].bimap(
      error(step, _), info => run(cxt)(info)(_))

  def buildPanel (cxt: PBC, step: ETLStep): Task[Panel] = {
    // JSON that is missing or does not decode falls back to an empty Info, so the panel still
    // renders with blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    getCollections(info.pool) map { cltns =>
      Panel(List(
          PanelItem.select("pool", "Database", Json.fromString(info.pool), Choices, true)
        , PanelItem.select("collection", "Collection", Json.fromString(info.collection), cltns)
        , PanelItem.textList("keys", "Keys", info.keys)
      ))
    }
  }

  def savePanel (cxt: PBC, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
          _.message
        , info => step.copy(json = info.asJson))
    }

  def run (cxt: Context) (info: Info) (from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With no keys, buildFilter would return Nil for every record and each one would be rejected
    // in runT, so the stream is logged once here instead.
    if (info.keys.isEmpty) cxt.logStart(from, LogMessage.Info("No keys defined, so no updates possible"))
    else ConnectionPool.getPool(info.pool) match {
      case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
      case None     => Observable.raiseError(
          new ETLException(s"MongoDB pool ${info.pool} not available"))
  }

  def doRun (cxt: Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val cltn = db.getRichCollection(info.collection)

    // mapEval waits for each record's Task before starting the next, so one record's update and
    // insert never interleave with another's.
    from mapEval (runT(cxt, cltn, info))
  }

  def runT (cxt: Context, cltn: RichMongoCollection, info: Info)
           (doc: ETLRecord): Task[ETLRecord] = {

    val now      = System.currentTimeMillis()

    // close the current version (the one without validUntil), then insert the new version
    val filter   = Filters.and(locate(cxt, info)(doc), Filters.exists("validUntil", false))
    // Ending one millisecond early keeps the periods apart: with now = 1000, the old version gets
    // validUntil 999 and the new one gets validFrom 1000.
    val update   = Updates.set("validUntil", new BsonDateTime(now - 1))
    val newDoc = doc.updated(
        "_id" -> UUID.randomUUID().toString
      , "validFrom" -> new BsonDateTime(now)
    )

    // A record that lacks a key closes no version and is not written.
    if (buildFilter(cxt, info.keys, doc, Nil).isEmpty)
      cxt.logRecord(doc, LogMessage.Error("Record lacks a key field"))
    else for {
      // The update must run first, because the new document has no validUntil and would otherwise
      // match the filter and be closed itself.
      _ <- cltn.updateOneT(filter, update)
      _ <- cltn.insertOneT(newDoc)
    } yield newDoc
  }

  def locate (cxt: Context, info: Info) (doc: ETLRecord): Bson = {
    Filters.and(buildFilter(cxt, info.keys, doc, Nil): _*)
  }

  /** Builds an equality filter per key; if any key is missing from the record, no filters are returned. */
  @tailrec
  final def buildFilter (
      cxt: Context, keys: List[String], doc: ETLRecord, filters: List[Bson]
  ): List[Bson] =
    keys match {
      case Nil => filters
      case head :: tail => BsonETL.get(doc, head) match {
        case Some(value) => buildFilter(cxt, tail, doc, Filters.eq(head, value) :: filters)
        // One missing key voids the whole filter: with keys [a, b] and only a present, the result
        // is Nil, not [a = value].
        case None        => Nil
      }
    }
}
