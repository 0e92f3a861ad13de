package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.bson.Ordering
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonDouble, BsonInt32, BsonString, BsonValue}

/**
 * Replaces the stream by a summary of its fields, one record per field (the listed fields, or every top-level field
 * met, in order of appearance): `field`, `count` (records holding a value that is not null), `missing`, `distinct`
 * values, `min` and `max` (in BSON order) and, when numbers were found, their `mean`.
 */
object GenerateSummaryReport extends PanelBuilder {

  final case class Info(fields: List[String] = Nil)

  val stepType = ETLStepType("data.GenerateSummaryReport")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(PanelItem.textList("fields", "Fields (all when empty)", info.fields))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    Observable.fromTask(from.toListL).flatMap { docs =>
      val fields = if (info.fields.nonEmpty) info.fields else docs.flatMap(_.keys).distinct
      Observable.fromIterable(fields.map(summary(docs, _)))
    }

  def summary(docs: List[ETLRecord], field: String): ETLRecord = {
    given scala.math.Ordering[BsonValue] = Ordering.compare(_, _)
    val values  = docs.flatMap(BsonETL.get(_, field)).filterNot(_.isNull)
    val numbers = values.flatMap(MakeBin.number)
    val base = ETLRecord("field" -> BsonString(field), "count" -> BsonInt32(values.size),
      "missing" -> BsonInt32(docs.size - values.size), "distinct" -> BsonInt32(values.distinct.size))
    val range = if (values.isEmpty) Nil else List("min" -> values.min, "max" -> values.max)
    base ++ range ++ Option.when(numbers.nonEmpty)("mean" -> (BsonDouble(numbers.sum / numbers.size): BsonValue))
  }
}
