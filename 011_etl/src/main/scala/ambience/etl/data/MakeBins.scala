package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonInt32

/**
 * Splits the range of a number field over the whole stream (held in memory) into `count` bins of equal width and
 * gives each record the number of its bin, 0 to count - 1 (the maximum falls in the last bin). Records whose field is
 * not a number pass on unchanged.
 */
object MakeBins extends PanelBuilder {

  final case class Info(field: String = "", output: String = "", count: Int = 10)

  val stepType = ETLStepType("data.MakeBins")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("output", "Output Field", info.output),
      PanelItem.integer("count", "Number of Bins", info.count))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val output = if (info.output.trim.isEmpty) info.field else info.output
    val count  = info.count max 1
    Observable.fromTask(from.toListL).flatMap { docs =>
      val values = docs.flatMap(BsonETL.get(_, info.field).flatMap(MakeBin.number))
      val (min, max) = if (values.isEmpty) (0.0, 0.0) else (values.min, values.max)
      val width = (max - min) / count
      Observable.fromIterable(docs.map { doc =>
        BsonETL.get(doc, info.field).flatMap(MakeBin.number).fold(doc) { v =>
          val bin = if (width == 0) 0 else (((v - min) / width).toInt min (count - 1))
          BsonETL.put(doc, output, new BsonInt32(bin))
        }
      })
    }
  }
}
