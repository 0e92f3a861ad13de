/*
 * An ETL step that, for each incoming record, atomically adds 1 to an integer field of the MongoDB
 * document whose _id equals the record's key field value, then copies the new count into the
 * record. build decodes the step JSON into Info and wraps run as the flow. run checks the key
 * field and resolves the pool, and doRun gets the collection once per subscription and calls
 * findOneAndUpdate for each record. buildPanel and savePanel show and store the same Info as
 * editor fields.
 */
package ambience.etl.mongodb

import scala.concurrent.ExecutionContext

import cats.implicits._

import monix.eval.Task
import monix.reactive.Observable

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

import org.mongodb.scala.model._

import com.alvator.arch._
import com.alvator.mongodb.BsonETL
import com.alvator.mongodb.RichMongoCollection
import com.alvator.mongodb.RichMongoDatabase

import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStepType
import ambience.etl.ETLStep
import ambience.etl.ETLException
import ambience.etl.serverui.PanelItem
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel

object MongoDBAtomicIntegerField extends PanelBuilder with LoggingHelper2 {
  implicit val exeCxt: ExecutionContext = Elixir.get[SystemConfig].exeCxt
  lazy val clock: Clock                 = Elixir.get[Clock]

  final case class Info (
    pool:         String = "",
    collection:   String = "",
    keyField:     String = "",
    integerField: String = "",
    resultField:  String = ""
  )
  val stepType: ETLStepType = ETLStepType("mongodb.AtomicIntegerField")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError. Success becomes a function from the upstream records
    // to the output records.
    step.json.as[Info].bimap(err => error(step, err), info => (from: Observable[ETLRecord]) => run(cxt)(info)(from))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // A missing or malformed configuration falls back to an all-empty Info, so the panel still
    // renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    MongoDBDefinition.getCollections(info.pool).map { cltns =>
      val poolField       = PanelItem.select("pool", "Database", Json.fromString(info.pool), MongoDBDefinition.Choices, true)
      val collectionField = PanelItem.select("collection", "Collection", Json.fromString(info.collection), cltns)
      val keyField        =
        PanelItem.text("keyField", "_id Field", info.keyField)
      val intField        =
        PanelItem.text("integerField", "Integer Field", info.integerField)
      val resultField     =
        PanelItem.text("resultField", "Result Field", info.resultField)

      Panel(poolField :: collectionField :: keyField :: intField :: resultField :: Nil)
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // With no key field set, records go to cxt.logStart with an info message and no database call
    // is made.
    if (info.keyField.isEmpty) cxt.logStart(from, LogMessage.Info("No key field defined, so no increment possible"))
    else
      ConnectionPool.getPool(info.pool) match {
        case Some(db) => doRun(cxt, new RichMongoDatabase(db), info, from)
        case _        =>
          Observable.raiseError(new ETLException(s"MongoDB pool ${info.pool} not available"))
      }
  }

  def doRun(
    cxt:  Builder.Context,
    db:   RichMongoDatabase,
    info: Info,
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] =
    Observable(db.getRichCollection(info.collection)).flatMap { cltn =>
      from.flatMap { doc =>
        // Each input yields exactly one record from findOneAndUpdate, which is combined with the
        // original record via ++.
        findOneAndUpdate(cxt, cltn, info)(doc).map(ret => doc ++ ret)
      }
    }

  def findOneAndUpdate(cxt: Builder.Context, cltn: RichMongoCollection, info: Info)(doc: ETLRecord): Observable[ETLRecord] = {
    val update = Updates.inc(info.integerField, 1)
    // Upsert creates the document when no _id matches, so a new key starts its counter at 1.
    val options = FindOneAndUpdateOptions().upsert(true) // for document not found
    // The builder changes options in place. AFTER returns the post-increment document, so a stored
    // 4 puts 5 in the result field.
    options.returnDocument(ReturnDocument.AFTER)

    BsonETL.get(doc, info.keyField) match {
      case Some(value) =>
        Observable
          .fromTask(cltn.findOneAndUpdateT(Filters.eq("_id", value), update, options)).flatMap { optDoc =>
            // Inside this lambda doc is the returned document. In the match arms it is the
            // incoming record again. If nothing is returned or the field is absent, the record
            // passes through unchanged.
            Observable(optDoc.flatMap(doc => BsonETL.get(doc, info.integerField)) match {
              case Some(value) => BsonETL.put(doc, info.resultField, value)
              case _           => doc
            })
          }
      // A record without a key value is logged as a warning and passed on unchanged.
      case _ =>
        Observable
          .fromTask(cxt.logT(LogMessage.Warn(s"Key field ${info.keyField} has no value, so no increment possible")))
          .flatMap(_ => Observable(doc))
    }
  }

}
