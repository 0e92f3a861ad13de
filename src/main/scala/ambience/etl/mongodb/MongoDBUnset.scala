/*
 * Removes the configured fields from documents in one MongoDB collection, once for each incoming
 * ETL record, and reports how many documents changed. build decodes the step's JSON into Info and
 * returns run as the flow, while buildPanel and savePanel turn the same Info into an editing panel
 * and back. run checks the fields and the pool, and doRun times the work. unsetEveryOne pairs each
 * record's filter from locate with the single update from update.
 */
package ambience.etl.mongodb

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext

import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir._
import com.alvator.arch.{Clock, LogMessage, LoggingHelper2, SystemConfig}
import com.alvator.mongodb.{BsonETL, RichMongoDatabase}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDocument, BsonInt64}
import org.mongodb.scala.model.{Filters, Updates}

/** Remove fields from documents in a collection in a MongoDB database.
 */
object MongoDBUnset extends PanelBuilder with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = get[SystemConfig].exeCxt

  lazy val clock: Clock = get[Clock]

  /**
   * Step settings held in the step's JSON; the defaults give buildPanel an empty form when
   * decoding fails.
   */
  final case class Info(
      pool: String = "",
      collection: String = "",
      keys: List[String] = Nil,
      fields: List[String] = Nil)

  val stepType: ETLStepType = ETLStepType("mongodb.Unset")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error; otherwise run is partly applied and
    // waits for the input stream.
    step.json.as[Info].bimap(error(step, _), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      val poolField = PanelItem.select(
        "pool",
        "Database",
        Json.fromString(info.pool),
        MongoDBDefinition.Choices,
        true
      )
      val collectionField =
        PanelItem.select("collection", "Collection", Json.fromString(info.collection), cltns)
      val keysField = PanelItem.textList("keys", "Keys", info.keys)
      val fieldsField = PanelItem.textList("fields", "Fields", info.fields)
      Panel(List(poolField, collectionField, keysField, fieldsField))
    }
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json): Task[Either[String, ETLStep]] =
    // A decode failure yields its message as Left; otherwise the step keeps everything but its
    // re-encoded JSON.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With no fields there is no update to send, so the pool is never looked up.
    if (info.fields.isEmpty) cxt.logStart(from, LogMessage.Info("No fields defined, so no updates possible"))
    else
      ConnectionPool.getPool(info.pool) match {
        case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
        // An unknown pool fails the whole stream instead of skipping records.
        case None => Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
      }

  def doRun(
      cxt: Context,
      db: RichMongoDatabase,
      info: Info,
      from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Emits one record holding the total count and the gap between two clock readings; endTime is
    // read only after the summed count arrives, so it follows every update.
    for {
      startTime <- Observable.eval(clock.now)
      count     <- unsetEveryOne(cxt, db, info, from)
      endTime   <- Observable(clock.now)
    } yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(endTime - startTime))

  def unsetEveryOne(
      cxt: Context,
      db: RichMongoDatabase,
      info: Info,
      from: Observable[ETLRecord]): Observable[Long] = {
    val ret: Observable[Long] = for {
      cltn   <- Observable(db.getRichCollection(info.collection))
      doc    <- from
      filter <- locate(cxt, info)(doc)
      ok     <- Observable.fromTask(cltn.updateManyT(filter, update(cxt, info)))
    } yield ok.getModifiedCount
    // Sums the modified counts into one value, emitted when the input completes; an empty input
    // gives 0.
    ret.foldLeft(0L)(_ + _)
  }

  def locate(cxt: Context, info: Info)(doc: ETLRecord): Observable[Bson] =
    // A record missing any key is skipped, so no update runs for it. With no keys the filter is an
    // empty document, which matches the whole collection for every record.
    buildFilter(cxt, info.keys, doc, Nil) match {
      case Nil if info.keys.nonEmpty => Observable.empty
      case Nil => Observable(BsonDocument())
      // For keys a and b and a record with a=1 and b=2, this is and(eq(b,2), eq(a,1)); the
      // reversed order does not change the match.
      case filters => Observable.now(Filters.and(filters: _*))
    }

  @tailrec
  final def buildFilter(
      cxt: Context,
      keys: List[String],
      doc: ETLRecord,
      filters: List[Bson]): List[Bson] =
    keys match {
      case Nil => filters
      case head :: tail =>
        BsonETL.get(doc, head) match {
          case Some(value) => buildFilter(cxt, tail, doc, Filters.eq(head, value) :: filters)
          // Discards the filters built so far, so a partial match can never widen into a broader
          // filter.
          case None => Nil
        }
    }

  /**
   * A single update unsetting every listed field; run ensures the list is not empty.
   */
  def update(cxt: Context, info: Info): Bson = Updates.combine(info.fields.map(Updates.unset): _*)
}
