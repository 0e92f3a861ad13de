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
import org.bson.{BsonDouble, BsonValue}

/**
 * Puts a number into its bin of fixed width: the output is the lower edge of the bin, origin + k * width, that holds
 * the value. Records whose field is not a number pass on unchanged.
 */
object MakeBin extends PanelBuilder {

  final case class Info(field: String = "", output: String = "", width: Double = 1.0, origin: Double = 0.0)

  val stepType = ETLStepType("data.MakeBin")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].leftMap(error(step, _))
      .ensure(BuildError(s"${stepType.id}: the bin width must be above 0"))(_.width > 0)
      .map(info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Field", info.field),
      PanelItem.text("output", "Output Field", info.output),
      PanelItem.double("width", "Bin Width", info.width.toString),
      PanelItem.double("origin", "Origin", info.origin.toString))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val output = if (info.output.trim.isEmpty) info.field else info.output
    from.map { doc =>
      BsonETL.get(doc, info.field).flatMap(number).fold(doc) { v =>
        BsonETL.put(doc, output, new BsonDouble(info.origin + math.floor((v - info.origin) / info.width) * info.width))
      }
    }
  }

  /** The value of a number field as a Double. */
  def number(v: BsonValue): Option[Double] = Option.when(v.isNumber)(v.asNumber.doubleValue)
}
