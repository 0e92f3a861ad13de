/*
 * Deletes MongoDB documents that match incoming ETL records and reports how many were removed.
 * build decodes the step's JSON into Info and passes it to run, which checks the keys and the pool
 * before doRun times the work. deleteEveryOne uses locate and buildFilter to turn each record into
 * an AND of equality filters, then sums the deleted counts. buildPanel and savePanel read and
 * write the same Info shape.
 */
package ambience
package etl
package mongodb

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext

import cats.implicits._

import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2, SystemConfig}
import com.alvator.mongodb._

import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._

import monix.eval._
import monix.reactive._

import org.bson.conversions.Bson

import org.mongodb.scala.bson._
import org.mongodb.scala.model.Filters

import ambience.panel.Panel
import etl.serverui.{PanelBuilder, PanelItem}

object MongoDBDeleteWhere extends PanelBuilder with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt
  lazy         val clock: Clock         = Elixir.get[Clock]

  /**
   * The defaults let buildPanel show an empty form when the step's JSON does not decode.
   */
  final case class Info(pool: String = "", collection: String = "", keys: List[String] = Nil)

  override val stepType: ETLStepType = ETLStepType("mongodb.DeleteWhere")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      error(step),
      run(cxt)
    )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    import info._

    MongoDBDefinition.getCollections(pool).map { cltns =>
      val poolF = PanelItem.select("pool", "Database", Json.fromString(pool), MongoDBDefinition.Choices, fullWidth = true)
      val cltnF = PanelItem.select("collection", "Collection", Json.fromString(collection), cltns)
      val keysF = PanelItem.textList("keys", "Keys", keys)

      Panel(List(poolF, cltnF, keysF))
    }
  }

  /**
   * A decode failure becomes a Left with the decoder's message; otherwise the step's JSON is
   * replaced by the re-encoded Info.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(
      _.message,
      info => step.copy(json = info.asJson)
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty key list would match nothing in locate anyway, so the stream is only logged and no
    // pool is looked up.
    if (info.keys.isEmpty)
      cxt.logStart(from)(LogMessage.Info("No keys provided, so no deletes will be done"))
    else
      ConnectionPool.getPool(info.pool) match {
        case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)

        case None     => Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
      }

  def doRun(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The fold in deleteEveryOne emits one total when the input completes, so this yields one
    // record; elapsedTime is the clock difference around all the deletes.
    for {
      startTime <- Observable.eval(clock.now)
      count     <- deleteEveryOne(cxt, db, info, from)
      endTime   <- Observable.apply(clock.now)
    } yield ETLRecord(
      "count"       -> BsonInt64(count),
      "elapsedTime" -> BsonInt64(endTime - startTime)
    )

  def deleteEveryOne(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[Long] =
    // Records are handled one at a time because Monix flatMap concatenates; each record gives at
    // most one deleteMany, and an empty input sums to 0.
    Observable(db.getRichCollection(info.collection))
      .flatMap(cltn => from.flatMap(doc => locate(cxt, info)(doc).flatMap(filter =>
          Observable.fromTask(cltn.deleteManyT(filter)).map(ok => ok.getDeletedCount)
      ))).foldLeft(0L)(_ + _)

  def locate(cxt: Builder.Context, info: Info)(doc: ETLRecord): Observable[Bson] = {
    val filters = buildFilter(cxt, info.keys, doc, Nil)
    if (filters.isEmpty)
      Observable.empty[Bson]
    else
      // For example, keys a and b with the record a=1, b=2 give and(eq(b,2), eq(a,1)); a record
      // lacking either key gives no filter and is skipped.
      Observable.now[Bson](Filters.and(filters:_*))
  }

  // Yields no filters at all if any of the keys is missing from the record
  @tailrec
  final def buildFilter(cxt: Builder.Context, keys: List[String], doc: ETLRecord, filters: List[Bson]): List[Bson] =
    keys match {
      case Nil          => filters
      case head :: tail =>
        BsonETL.get(doc, head) match {
          // Filters are prepended, so they end up in reverse key order, which the AND ignores.
          case Some(value) => buildFilter(cxt, tail, doc, Filters.eq(head, value) :: filters)
          case None        => Nil
        }
    }
}
