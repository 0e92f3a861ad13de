/*
 * Builds an ETL step that atomically increments a counter in a MongoDB collection once per record
 * passing through, and copies the new count into that record. The step's JSON settings decode into
 * Info, which build turns into a stream function, buildPanel shows as form fields and savePanel
 * writes back from the form. At run time run picks the named pool, doRun opens the collection once
 * and sends each record through findOneAndUpdate, and the returned fields are merged onto the
 * original record.
 */
package ambience.etl.mongodb

import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLException, ETLRecord, ETLStep, ETLStepType, Builder}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{BsonETL, RichMongoCollection, RichMongoDatabase}
import org.mongodb.scala.model.{Filters, FindOneAndUpdateOptions, ReturnDocument}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.model.Updates._

import scala.concurrent.ExecutionContext

object MongoDBAtomicInteger extends PanelBuilder with LoggingHelper2 {
  final case class Info(pool: String = "", collection: String = "",
    key: String = "", integerField: String = "", resultField: String = "")

  implicit val exeCxt: ExecutionContext = Elixir.get[com.alvator.arch.SystemConfig].exeCxt
  lazy val clock = Elixir.get[com.alvator.arch.Clock]

  val stepType = ETLStepType("mongodb.AtomicInteger")

  /** Builds a function from Observable to Observable that will be called at run time.
    * Parameters can come from PanelBuilder and/or from Builder Context. */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError through error; on success run is partly applied,
    // leaving a function from the input stream to the output stream.
    step.json.as[Info].bimap(
      err  => error(step, err),
      info => run(cxt)(info) _
    )
  }

  /** Builds a UI 'Panel' instance. */
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import ambience.etl.serverui.PanelItem._

    // Settings that do not decode fall back to an all-empty Info, so the panel still renders with
    // blank fields.
    val info = step.json.as[Info].toOption.getOrElse(new Info())

    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      val poolField       = select("pool", "Database", Json.fromString(info.pool),
        MongoDBDefinition.Choices, true)
      val collectionField = select("collection", "Collection", Json.fromString(info.collection), cltns)
      val keyField        = text("key", "_id", info.key)
      val intField        = text("integerField", "Integer Field", info.integerField)
      val resultField     = text("resultField", "Result Field", info.resultField)

      Panel(List(poolField, collectionField, keyField, intField, resultField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // The form results must decode as Info; the decoder's message is returned as Left, otherwise
      // the step keeps its other fields and gets the new JSON.
      results.as[Info].bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    }
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // With an empty key the records go to logStart with an info message, and no database call is
    // made.
    if (info.key.isEmpty) {
      cxt.logStart(from, LogMessage.Info("No key defined, so no increment possible"))
    }
    else ConnectionPool.getPool(info.pool) match {
      case Some(db)  =>
        doRun(cxt, new RichMongoDatabase(db), info, from)
      case None      =>
        Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
    }
  }

  def doRun(cxt: Builder.Context, db: RichMongoDatabase, info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = for {
    // The collection is looked up once per stream, not once per record.
    cltn <- Observable(db.getRichCollection(info.collection))
    doc  <- from
    doc2 <- findOneAndUpdate(cxt, cltn, info)(doc)
  } yield doc ++ doc2

  def findOneAndUpdate(cxt: Builder.Context, cltn: RichMongoCollection, info: Info)(doc: ETLRecord): Observable[ETLRecord] = {
    val findOptions   = FindOneAndUpdateOptions().upsert(true)
    val update        = inc(info.integerField, 1)

    findOptions.returnDocument(ReturnDocument.AFTER)

    // The filter matches _id against the configured key, not against anything in the record, so
    // every record bumps the same document. With upsert, MongoDB creates a missing document, and
    // $inc on a missing field starts from 0, so the first record gets 1, the next 2.
    Observable.fromTask(
      cltn.findOneAndUpdateT(Filters.eq("_id", info.key), update, findOptions)
    ).flatMap { optDoc =>
      // If the returned document has the integer field, its value is put into the incoming record
      // under resultField; otherwise the record passes through unchanged.
      Observable(optDoc.flatMap { doc =>
        BsonETL.get(doc, info.integerField)
      }.map { value =>
        BsonETL.put(doc, info.resultField, value)
      }.getOrElse(doc))
    }
  }
}
