/*
 * Rewrites each record's "aggregation" string, a JSON array of pipeline stages, by appending $skip
 * and $limit stages whose counts are read from record fields named in the step settings. build
 * decodes those settings into Info and maps every record through run, while buildPanel and
 * savePanel show and store the two field names.
 */
package ambience.etl.mongodb

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonInt32, BsonInt64}
import org.mongodb.scala.bson.BsonString

object MongoDBAggregationSkipLimit extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("mongodb.AggregationSkipLimit")

  final case class Info(
      skipField: String = "",
      limitField: String = ""
  )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step), run)

  // Appends $skip and $limit stages, taken from the record's fields, to the record's "aggregation" pipeline.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from map { doc =>
    val in = doc.get[BsonString]("aggregation") map (_.getValue)
    // A missing or undecodable aggregation becomes an empty list, so the stages are appended to
    // nothing rather than the record failing.
    val inJson: List[Json] = in flatMap (s => decode[List[Json]](s).toOption) getOrElse List()
    val optSkip = getInt64(doc, info.skipField) map (num => Json.obj("$skip" -> Json.fromLong(num)))
    val optLimit = getInt64(doc, info.limitField) map (num => Json.obj("$limit" -> Json.fromLong(num)))
    // With skip 20 and limit 10, [{"$match":{}}] becomes
    // [{"$match":{}},{"$skip":20},{"$limit":10}]; an absent count adds no stage, and skip always
    // precedes limit.
    val outJson = Json.fromValues(inJson ++ List(optSkip, optLimit).flatten)

    doc.updated("aggregation" -> BsonString(outJson.noSpaces))
  }

  /**
   * Only non-negative int32 or int64 values count; negative numbers, other BSON types and missing
   * fields give None.
   */
  def getInt64(doc: ETLRecord, field: String): Option[Long] =
    BsonETL.get(doc, field) match {
      case Some(value: BsonInt32) if value.getValue >= 0 => Some(value.getValue.toLong)
      case Some(value: BsonInt64) if value.getValue >= 0 => Some(value.getValue)
      case _                                             => None
    }

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Unreadable settings fall back to empty field names so the panel still renders.
    val info: Info = step.json.as[Info].toOption getOrElse Info()

    val skipField = PanelItem.text("skipField", "Skip Field", info.skipField)
    val limitField = PanelItem.text("limitField", "Limit Field", info.limitField)
    Task.now(Panel(List(skipField, limitField)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure surfaces as circe's message in Left.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
}
