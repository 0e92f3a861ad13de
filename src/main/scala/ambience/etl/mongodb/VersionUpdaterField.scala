/*
 * Versions records in MongoDB collections whose names come from a field of each incoming record.
 * Each record first closes the current open version that matches on the configured key fields,
 * then is inserted as the new open version. A panel edits the settings, which are the pool, the
 * collection field and the key list. build decodes those settings and wires run into the stream,
 * and run picks the connection pool. Records are then handled one at a time through runT.
 */
package ambience.etl.mongodb

import ambience.etl.*
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.given
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2, SystemConfig}
import com.alvator.mongodb.BsonETL
import com.alvator.mongodb.RichMongoDatabase
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.given
import monix.eval.Task
import monix.reactive.Observable
import org.bson.*
import org.bson.conversions.Bson
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters.*
import org.mongodb.scala.model.Updates.*

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext

//noinspection TypeAnnotation
// Versioning updater that takes the target collection name from a field of each input record
object VersionUpdaterField extends PanelBuilder with LoggingHelper2:

  // - Builder -----------------------------------------------------------------------------------

  override val stepType = ETLStepType("mongodb.VersionUpdaterField")

  /**
   * A decode failure becomes an error for the step; otherwise the decoded Info is applied to run,
   * leaving a stream transformer.
   */
  def build(cxt: Context, step: ETLStep) =
    step.json.as[Info].bimap(error(step, _), run(cxt))

  // - PanelBuilder ------------------------------------------------------------------------------

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Unreadable or absent settings fall back to empty defaults, so the panel still opens for a
    // new step.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      val poolField = PanelItem.select("pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, true)
      val collectionField = PanelItem.text("collectionField", "Collection Field", info.collectionField)
      val keysField       = PanelItem.textList("keys", "Keys", info.keys)
      Panel(List(poolField, collectionField, keysField))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  // - Info --------------------------------------------------------------------------------------

  final case class Info(
    pool           : String    = "",
    collectionField: String    = "",
    keys           : List[String] = Nil
  )

  // - implementation ----------------------------------------------------------------------------

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With no keys every record would lack a match filter, so the input is only logged and nothing
    // is written.
    if (info.keys.isEmpty) cxt.logStart(from, LogMessage.Info("No keys defined, so no updates possible"))
    else
      // An unknown pool name fails the whole stream instead of each record.
      ConnectionPool.getPool(info.pool) match
        case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
        case None     => Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))

  def doRun(cxt: Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval waits for one record's update and insert before starting the next, so writes keep
    // input order.
    from.mapEval(runT(cxt, db, info))

  // Closes the current version (sets validUntil) and inserts the record as the new version
  def runT(cxt: Context, db: RichMongoDatabase, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // The old version ends one millisecond before the new one starts: with now = 1000, validUntil
    // is 999 and validFrom is 1000.
    val now = System.currentTimeMillis()
    // Only the version without validUntil is matched, so versions that are already closed are left
    // alone.
    val filter = and(locate(cxt, info)(doc), exists("validUntil", false))
    val keyFilters = buildFilter(cxt, info.keys, doc, Nil)
    val update = set("validUntil", new BsonDateTime(now - 1))
    val newDoc = doc.updated(
      "_id"       -> java.util.UUID.randomUUID.toString,
      "validFrom" -> new BsonDateTime(now)
    )

    val optCltnName = doc.get[BsonString](info.collectionField).map(_.getValue)
    optCltnName match
      // keyFilters is empty only when some key is missing, because run has already ruled out an
      // empty key list.
      case Some(cltnName) if keyFilters.nonEmpty =>
        for
          rich   <- Task(db.getRichCollection(cltnName))
          // Closing comes before inserting; otherwise the new open document would match the filter
          // and be closed itself.
          result <- rich.updateOneT(filter, update)
          status <- rich.insertOneT(newDoc)
        yield newDoc
      case Some(_) =>
        cxt.logRecord(doc, LogMessage.Error(s"Record lacks a key field"))
      case None =>
        cxt.logRecord(doc, LogMessage.Error(s"No collection named"))

  def locate(cxt: Context, info: Info)(doc: ETLRecord): Bson =
    and(buildFilter(cxt, info.keys, doc, Nil)*)

  // Builds an equality filter per key; yields Nil if any key is missing from the record
  @tailrec
  final def buildFilter(cxt: Context, keys: List[String], doc: ETLRecord, filters: List[Bson]): List[Bson] =
    // The filters are collected in reverse. For keys a and b with values 1 and 2, the result is
    // eq(b,2) followed by eq(a,1), and a missing b gives Nil.
    keys match
      case Nil => filters
      case head :: tail =>
        BsonETL.get(doc, head) match
          case Some(value) => buildFilter(cxt, tail, doc, Filters.eq(head, value) :: filters)
          case None        => Nil

  // - services ----------------------------------------------------------------------------------

  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt

  lazy val clock = Elixir.get[Clock]
