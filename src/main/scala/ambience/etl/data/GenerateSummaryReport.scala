package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, ETLRecord, ETLStepType, InfoStep}
import ambience.etl.serverui.PanelItem
import com.alvator.bson.Ordering
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable
import org.bson.{BsonDouble, BsonInt32, BsonString, BsonValue}

/**
 * Replaces the stream by a summary of its fields, one record per field (the listed fields, or every top-level field
 * met, in order of appearance): `field`, `count` (records holding a value that is not null), `missing`, `distinct`
 * values, `min` and `max` (in BSON order) and, when numbers were found, their `mean`.
 */
object GenerateSummaryReport extends InfoStep[GenerateSummaryReport.Info](GenerateSummaryReport.Info())(deriveCodec) {

  final case class Info(fields: List[String] = Nil)

  val stepType = ETLStepType("data.GenerateSummaryReport")

  def items(info: Info) = List(PanelItem.textList("fields", "Fields (all when empty)", info.fields))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = from =>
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
