package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLStep, ETLStepType, InfoStep}
import ambience.etl.serverui.PanelItem
import cats.implicits._
import io.circe.generic.semiauto.deriveCodec
import org.bson.{BsonDouble, BsonValue}

/**
 * Puts a number into its bin of fixed width: the output is the lower edge of the bin, origin + k * width, that holds
 * the value. Records whose field is not a number pass on unchanged.
 */
object MakeBin extends InfoStep[MakeBin.Info](MakeBin.Info())(deriveCodec) {

  final case class Info(field: String = "", output: String = "", width: Double = 1.0, origin: Double = 0.0)

  val stepType = ETLStepType("data.MakeBin")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    read(step.json).leftMap(error(step, _))
      .ensure(BuildError(s"${stepType.id}: the bin width must be above 0"))(_.width > 0)
      .map(flow(cxt, _))

  def items(info: Info) = List(
    PanelItem.text("field", "Field", info.field),
    PanelItem.text("output", "Output Field", info.output),
    PanelItem.double("width", "Bin Width", info.width.toString),
    PanelItem.double("origin", "Origin", info.origin.toString))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = {
    val output = if (info.output.trim.isEmpty) info.field else info.output
    _.map { doc =>
      BsonETL.get(doc, info.field).flatMap(number).fold(doc) { v =>
        BsonETL.put(doc, output, new BsonDouble(info.origin + math.floor((v - info.origin) / info.width) * info.width))
      }
    }
  }

  /** The value of a number field as a Double. */
  def number(v: BsonValue): Option[Double] = Option.when(v.isNumber)(v.asNumber.doubleValue)
}
