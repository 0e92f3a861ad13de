package ambience.etl.number

import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.mongodb.MongoException
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDouble, BsonInt32, BsonInt64, BsonNull}
import org.mongodb.scala.MongoDatabase
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters

import java.util.UUID

/**
 * Base of the steps that keep every record and add to each the result of an accumulator ($sum, ...) over the
 * field in its group, computed by MongoDB in temporary collections of the temp database.
 */
abstract class RetainOperation extends PanelBuilder with LoggingHelper2:
  import RetainOperation.*

  /** The MongoDB group accumulator, "$sum" and so on. */
  def accumulator: String

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info().asJson.deepMerge(step.json).as[Info].bimap(error(step, _), info => run(cxt)(info))

  /** The records, each with its group's result in output (the field when output is not given). */
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    val colName = collectionName
    val aggName = aggCollectionName(colName)
    val col = new RichMongoCollection(tempDB.getCollection(colName))
    val agg = new RichMongoCollection(tempDB.getCollection(aggName))
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    val output = for
      _       <- insertToCol(col, from, info)
      _       <- Observable.fromTask(col.aggregateO(buildGroupStep(info, aggName)).completedL)
      results <- Observable.fromTask(agg.findO().toListL.map(_.map(d => numericKey(d("_id")) -> d("result")).toMap))
      doc     <- col.findO().map(fixId)
    yield
      val key = if info.group.isEmpty then BsonNull() else ambience.bson.BsonETL.get(doc, info.group).getOrElse(BsonNull())
      doc.updated(outField, results.getOrElse(numericKey(key), BsonNull()))
    output
      .onErrorHandleWith {
        case e: MongoException =>
          val ex = handleMongoDBException(e)
          Observable.fromTask(cxt.logT(LogMessage.ErrorEx(s"$ex", ex))).flatMap(_ => Observable.raiseError(ex))
        case ex => Observable.raiseError(ex)
      }
      .guarantee(col.dropT().attempt >> agg.dropT().attempt.void)

  /** Equal whole numbers of different numeric types as one key, as $group treats them. */
  private def numericKey(v: org.bson.BsonValue): org.bson.BsonValue = v match
    case n: BsonInt32 => BsonInt64(n.getValue.toLong)
    case d: BsonDouble if d.getValue.isWhole && math.abs(d.getValue) < Long.MaxValue.toDouble => BsonInt64(d.getValue.toLong)
    case other => other

  /** A new temporary collection name, for one run. */
  def collectionName: String = "elx-retain-" + UUID.randomUUID

  def aggCollectionName(colName: String): String = colName + "-agg"

  /** Stores the records in the collection (in batches), each keeping its own _id under OriginalId. */
  def insertToCol(col: RichMongoCollection, from: Observable[ETLRecord], info: Info): Observable[Unit] =
    Observable.fromTask(from.map(storable).bufferTumbling(BatchSize).mapEval(batch => col.insertManyT(batch).void).completedL)

  def buildGroupStep(info: Info, aggCollectionName: String): Seq[ETLRecord] =
    List(buildGroup(info.group, info.field), buildOut(aggCollectionName))

  def buildGroup(group: String, field: String): ETLRecord =
    ETLRecord("$group" -> ETLRecord("_id" -> groupKey(group), "result" -> ETLRecord(accumulator -> BsonString("$" + field))))

  def buildOut(aggCollectionName: String): ETLRecord = ETLRecord("$out" -> BsonString(aggCollectionName))

  /** The record as it came: its stored _id replaced by its own, if it had one. */
  def fixId(doc: ETLRecord): ETLRecord =
    val base = doc.filter(_._1 != "_id").filter(_._1 != OriginalId)
    doc.get(OriginalId).fold(base)(id => ETLRecord("_id" -> id) ++ base)

  def handleMongoDBException(e: MongoException): Throwable =
    if Option(e.getMessage).exists(_.toLowerCase.contains("overflow")) then ETLException(mongoDBOverflowIndicatorText)
    else e

  /** Whether a result of the aggregation overflowed (an infinite double). */
  def infinityCheck(aggName: String): Observable[Boolean] =
    Observable.fromTask(new RichMongoCollection(tempDB.getCollection(aggName))
      .findO(Filters.in("result", BsonDouble(Double.PositiveInfinity), BsonDouble(Double.NegativeInfinity)))
      .nonEmptyL)

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("group", "Group Field", info.group),
      PanelItem.text("output", "Output", info.output))))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

object RetainOperation:
  final case class Info(field: String = "", output: String = "", group: String = "")

  val mongoDBOverflowIndicatorText = "Numeric overflow in the aggregation"
  val OriginalId = "elx-original-id"
  val BatchSize = 1000

  def tempDB: MongoDatabase = Elixir.get[MongoDB].temp

  /** The group's value as a $group key ("$group"), or one group for all when no group field is given. */
  def groupKey(group: String): org.bson.BsonValue = if group.isEmpty then BsonNull() else BsonString("$" + group)

  def storable(doc: ETLRecord): ETLRecord =
    doc.get("_id").fold(doc)(id => doc.filter(_._1 != "_id").updated(OriginalId, id))
