/*
 * Defines an ETL step that updates MongoDB documents from incoming records. build decodes the
 * step's JSON into Info and returns a flow that calls run, and the panel methods read and write
 * that same Info. run checks the configuration and resolves the pool. doRun then times
 * updateEveryOne, which gives each record an equality filter from its key values and a set/unset
 * update from its field values, runs updateMany and sums the modified counts. The output is a
 * single record holding count and elapsedTime.
 */
package ambience
package etl
package mongodb

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.catsSyntaxEither
import com.alvator.arch.Elixir.get
import com.alvator.arch.{Clock, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{BsonETL, RichMongoDatabase}
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.conversions.Bson
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.model.{Filters, Updates}

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext

object MongoDBUpdater extends PanelBuilder with LoggingHelper2:
  final case class Info(
    pool: String = "",
    collection: String = "",
    keys: List[String] = Nil,
    fields: List[String] = Nil
  )

  implicit val exeCxt: ExecutionContext = get[com.alvator.arch.SystemConfig].exeCxt

  lazy val clock: Clock = get[Clock]

  override val stepType: ETLStepType = ETLStepType("mongodb.Updater")

  /**
   * A decoding failure is turned into a BuildError by error(step). On success the result is a
   * function that waits for the upstream observable.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        err => error(step)(err),
        info => from => run(cxt)(info)(from)
      )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // If the step's JSON does not decode, an empty panel is shown instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      val poolField: Panel.Item = PanelItem.select(
        "pool",
        "Database",
        Json.fromString(info.pool),
        MongoDBDefinition.Choices,
        refresh = true
      )
      val collectionField: Panel.Item = PanelItem.select(
        "collection",
        "Collection",
        Json.fromString(info.collection),
        cltns
      )
      val keysField: Panel.Item   = PanelItem.textList("keys", "Keys", info.keys)
      val fieldsField: Panel.Item = PanelItem.textList("fields", "Fields", info.fields)
      Panel(List(poolField, collectionField, keysField, fieldsField))
    }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    // A decoding failure becomes a Left holding its message text; on success the step keeps all
    // fields but gets the re-encoded Info as its json.
    Task {
      results
        .as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson)
        )
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // With no keys, or no fields, nothing is written: the input goes to cxt.logStart with an info
    // message.
    if info.keys.isEmpty then
      cxt.logStart(from)(LogMessage.Info("No keys defined, so no updates possible"))
    else if info.fields.isEmpty then
      cxt.logStart(from)(LogMessage.Info("No fields defined, so no updates possible"))
    else
      ConnectionPool.getPool(info.pool) match
        case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
        case None =>
          Observable.raiseError(ETLException(s"MongoDB pool ${info.pool} not available"))

  def doRun(
    cxt: Builder.Context,
    db: RichMongoDatabase,
    info: Info,
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] =
    for
      startTime <- Observable.eval(clock.now)
      count     <- updateEveryOne(cxt, db, info, from)
      // endTime is read inside the flatMap that runs after the fold emits, so elapsedTime spans
      // every update; for example a start of 1000 and an end of 1250 give 250.
      endTime   <- Observable(clock.now)
    yield ETLRecord("count" -> BsonInt64(count), "elapsedTime" -> BsonInt64(endTime - startTime))

  /**
   * foldLeft collapses the stream into one Long. A record without a filter adds nothing, so an
   * empty input yields a count of 0.
   */
  def updateEveryOne(
    cxt: Builder.Context,
    db: RichMongoDatabase,
    info: Info,
    from: Observable[ETLRecord]
  ): Observable[Long] =
    (for
      cltn   <- Observable(db.getRichCollection(info.collection))
      doc    <- from
      filter <- locate(cxt, info)(doc)
      count  <- Observable.fromTask(cltn.updateManyT(filter, update(cxt, info, doc)))
    yield count.getModifiedCount).foldLeft(0l)(_ + _)

  def locate(cxt: Builder.Context, info: Info)(doc: ETLRecord): Observable[Bson] =
    val filters = buildFilter(cxt, info.keys, doc, Nil)
    // Without a filter the record is dropped, so no update is issued for it.
    if filters.isEmpty then
      Observable.empty[Bson]
    else
      Observable.now(Filters.and(filters*))

  // A key missing from the record yields no filters at all
  @tailrec
  final def buildFilter(
    cxt: Builder.Context,
    keys: List[String],
    doc: ETLRecord,
    filters: List[Bson]
  ): List[Bson] =
    keys match
      case Nil => filters

      case head :: tail =>
        BsonETL.get(doc, head) match
          // Filters are prepended, so keys [a, b] with values 1 and 2 give [eq(b,2), eq(a,1)].
          // Filters.and does not depend on this order.
          case Some(value) => buildFilter(cxt,tail, doc, Filters.eq(head, value) :: filters)
          case None => Nil

  def update(cxt: Builder.Context, info: Info, doc: ETLRecord): Bson =
    Updates.combine(buildUpdate(info.fields, doc)*)

  final def buildUpdate(fields: List[String], doc: ETLRecord): List[Bson] =
    fields match
      case Nil => Nil

      case head :: tail =>
        BsonETL.get(doc, head) match
          case Some(value) => Updates.set(head, value) :: buildUpdate(tail, doc)
          // A field absent from the record is unset, not skipped. For fields [x, y] and a record
          // with only x=5, the update is set(x,5) plus unset(y).
          case None => Updates.unset(head) :: buildUpdate(tail, doc)
