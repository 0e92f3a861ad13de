/*
 * An ETL step that adds MongoDB `$match` stages to the aggregation pipeline carried by each
 * record. For every record, `run` reads the JSON-array string under "aggregation", builds one
 * stage per configured match from values found in that record, and writes the joined pipeline back
 * as a pretty-printed string. The step's JSON holds the `Info` settings, which `build` decodes.
 * `buildPanel` and `savePanel` show and store the same `Info` through an editor form.
 */
package ambience
package etl
package mongodb

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.LogMessage.Warn
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.parser
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString

object MongoDBAggregationMatch extends PanelBuilder {
  val stepType = ETLStepType("mongodb.AggregationMatch")

  final case class Match(fieldName: String = "",
                         comparison: String = "Equals",
                         valueField: String = "")

  final case class Info(prepend: Boolean = true, matches: List[Match] = Nil)

  val compareChoices = List(
    SelectChoice("Equals", Json.fromString("==")),
    SelectChoice("Greater than", Json.fromString(">")),
    SelectChoice("Greater than or equal", Json.fromString(">=")),
    SelectChoice("Less than", Json.fromString("<")),
    SelectChoice("Less than or equal", Json.fromString("<="))
  )

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // If the step JSON does not decode as `Info`, a `BuildError` is returned. Otherwise `run` is
    // partly applied to give the flow.
    step.json.as[Info].bimap(error(step, _), info => run(cxt, info) _)
  }

  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]):
        Observable[ETLRecord] = {
    from.mapEval { doc =>
      // A record with no "aggregation" starts from an empty pipeline.
      val initial = doc.get[BsonString]("aggregation").map(_.getValue).
        getOrElse("[]")
      val matches = buildMatches(cxt, info, doc)
      val tArray = parser.decode[List[Json]](initial) match {
        case Right(array) => Task.now(array)
        case Left(err) =>
          // A pipeline that won't parse is logged and treated as empty, so the record keeps only
          // the new match stages.
          cxt.logT(Warn("Can't parse aggregation: " + err)).as(Nil)
      }
      tArray.map { array =>
        // prepend puts the match stages before the existing pipeline
        val newAggregation = if (info.prepend) matches ::: array else array ::: matches
        doc.updated("aggregation" -> BsonString(Json.fromValues(newAggregation).spaces2))
      }
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption getOrElse Info()
    val prependField = PanelItem.checkbox("prepend", "Prepend", info.prepend)
    val fieldName = PanelItem.text("fieldName", "Test Field", "")
    // The choices store symbols such as "==". `buildCompare` maps four of these to operators, and
    // any other value means equality.
    val comparison = PanelItem.select("comparison", "Comparison:", Json.fromString("=="),
      compareChoices)
    val valueField = PanelItem.text("valueField", "Value Field", "")
    val blank = ambience.panel.Panel(fieldName :: comparison :: valueField :: Nil)
    val multiPanel = PanelItem.multi("matches", "", blank,
      info.matches.map(_.asJson))
    // The form is seeded from the saved settings, or from defaults if they fail to decode.
    Task(ambience.panel.Panel(prependField :: multiPanel :: Nil))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      results.as[Info].bimap(_.message, info =>
        step.copy(json = info.asJson)
      )
    }
  }

  def buildMatches(context: Context, info: Info, doc: ETLRecord): List[Json] = {
    info.matches.flatMap { m =>
      // A match whose value field gives nothing for this record adds no stage.
      BsonETL.get(doc, m.valueField).map { value =>
        Json.obj("$match" -> Json.obj(m.fieldName -> buildCompare(m.comparison, value)))
      }
    }
  }

  def buildCompare(comparison: String, value: BsonValue): Json = {
    // A value that can't be turned into JSON is compared as null.
    val jsonValue = BsonToJson.toJson(value).getOrElse(Json.Null)
    comparison match {
      case "<" => Json.obj("$lt" -> jsonValue)
      case ">" => Json.obj("$gt" -> jsonValue)
      case "<=" => Json.obj("$lte" -> jsonValue)
      case ">=" => Json.obj("$gte" -> jsonValue)
      // Any other comparison, such as "==" or "Equals", becomes a plain equality. For example,
      // value 5 gives {"$match":{field:5}}, while ">" gives {"$gt":5}.
      case _ => jsonValue
    }
  }
}
