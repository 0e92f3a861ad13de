/*
 * Turns a configured ETL step into a stream stage that, for each incoming record, atomically finds
 * one MongoDB document and rewrites one of its fields. The step's JSON settings decode into Info,
 * which drives both the stage built by build and the settings panel built and saved by buildPanel
 * and savePanel. run checks the settings and resolves the connection pool, doRun opens the
 * collection once, and findOneAndUpdate issues one update per record. Each record that leads to an
 * update is emitted combined with the updated document.
 */
package ambience.etl.mongodb

import ambience.etl.Builder
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLException, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.PanelItem.*
import ambience.etl.mongodb.MongoDBDefinition.Choices
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.Elixir.get
import com.alvator.arch.{Clock, LogMessage, LoggingHelper2, SystemConfig}
import com.alvator.mongodb.{BsonETL, RichMongoCollection, RichMongoDatabase}
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.model.{Filters, FindOneAndUpdateOptions, ReturnDocument, Sorts, Updates}

import scala.concurrent.ExecutionContext

object MongoDBFindOneAndUpdate extends PanelBuilder with LoggingHelper2:
  implicit val exeCxt: ExecutionContext = get[SystemConfig].exeCxt
  lazy val clock = get[Clock]

  val stepType = ETLStepType("mongodb.FindOneAndUpdate")

  /**
   * A decoding failure becomes a BuildError; on success, run is partially applied so the result
   * still awaits the input stream.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => run(cxt)(info)
      )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    // Unreadable or absent settings fall back to an all-empty Info, so the panel still opens with
    // blank fields.
    val info = step.json
      .as[Info]
      .toOption
      .getOrElse(Info())

    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      val poolField        = select("pool", "Database", Json.fromString(info.pool), Choices, true)
      val collectionField  = select("collection", "Collection", Json.fromString(info.collection), cltns)
      val keyField         = text("key", "Key", info.key)
      val oldValueField    = text("oldValueField", "Value Field", info.oldValueField)
      val newValueField    = text("newValueField", "New Value Field", info.newValueField)
      val sortByField      = text("sortByField", "Sort Field", info.sortByField)
      val ascendingField   = checkbox("ascending", "Ascending", info.ascending)

      Panel(
        List(
          poolField,
          collectionField,
          keyField,
          oldValueField,
          newValueField,
          sortByField,
          ascendingField
        )
      )
    }

  override def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    // Decoding and then re-encoding stores the settings in Info's own shape; a decoding failure
    // returns its message as a Left.
    Task {
      results
        .as[Info]
        .bimap(
          err => err.message,
          info =>
            val json = info.asJson
            step.copy(json = json)
        )
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty key is never sent to MongoDB; the input only passes to logStart along with the
    // message.
    if info.key.isEmpty then cxt.logStart(from)(LogMessage.Info("No key defined, so no updates possible"))
    else
      ConnectionPool.getPool(info.pool) match
        case Some(db) => doRun(cxt, RichMongoDatabase(db), info, from)
        // The failure is raised inside the stream, so it appears when the stream runs rather than
        // at build time.
        case None     => Observable.raiseError(ETLException("MongoDB pool " + info.pool + " not available"))

  def doRun(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Monix flatMap is concatMap, so updates run one record at a time in input order; records with
    // no match emit nothing.
    for
      cltn <- Observable(db.getRichCollection(info.collection))
      doc <- from
      doc2 <- findOneAndUpdate(cxt, cltn, info)(doc)
    yield doc ++ doc2

  // Emits the updated document, or nothing when either value field is missing or no document matched
  def findOneAndUpdate(cxt: Builder.Context, cltn: RichMongoCollection, info: Info)(doc: ETLRecord): Observable[ETLRecord] =
    // Example: with key "status", a record whose old value field is "pending" and new value field
    // is "done" turns one "pending" document into "done".
    BsonETL.get(doc, info.oldValueField) match
      case Some(oldValue) =>
        BsonETL.get(doc, info.newValueField) match
          case Some(newValue) =>
            val update  = Updates.set(info.key, newValue)
            val options = FindOneAndUpdateOptions()
            // When several documents match, the sort field and direction choose which one is
            // updated.
            if info.sortByField.nonEmpty then
              if info.ascending then options.sort(Sorts.ascending(info.sortByField))
              else options.sort(Sorts.descending(info.sortByField))
            // These setters change the options object itself, so their return values can be
            // dropped; AFTER returns the document with the new value.
            options.returnDocument(ReturnDocument.AFTER)
            Observable
              .fromTask(cltn.findOneAndUpdateT(Filters.eq(info.key, oldValue), update, options))
              .flatMap(optDoc => Observable.fromIterable(optDoc))
          case None => Observable.empty
      case None => Observable.empty

  /**
   * Every field defaults to empty (ascending to true), so partial or missing JSON still decodes.
   */
  final case class Info(
    pool: String = "",
    collection: String = "",
    key: String = "",
    oldValueField: String = "",
    newValueField: String = "",
    sortByField: String = "",
    ascending: Boolean = true
  )
