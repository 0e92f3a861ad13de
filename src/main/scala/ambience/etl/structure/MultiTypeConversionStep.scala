package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.structure.conversions.TypeConverter
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable

/**
 * Builds a settings panel for a list of field conversions, saves the panel's answers back into the
 * step's JSON, and turns that JSON into a record flow that applies each conversion in turn.
 */
object MultiTypeConversionStep extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("structure.MultiTypeConversion")

  case class Info(conversions: List[TypeConversionStep.Info] = Nil)

  val selectChoices: List[SelectChoice] =
    TypeConverter.ConverterMap.keys.toList.map(k => Panel.SelectChoice(k, Json.fromString(k)))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to an empty conversion list, so the panel still
    // opens, with no rows.
    val info = step.json.as[MultiTypeConversionStep.Info].toOption.getOrElse(MultiTypeConversionStep.Info())

    val fieldName  = PanelItem.text("fieldName", "Convert:", "")
    val targetType = PanelItem.select("targetType", "To:", Json.fromString("String"), selectChoices, true)
    val blank      = Panel(List(fieldName, targetType))

    // Each saved conversion becomes one prefilled row, and the blank panel is the template for
    // rows the user adds.
    val multiPanel = PanelItem.multi("conversions", "", blank, info.conversions.map(c => c.asJson))

    Task(Panel(List(multiPanel)))
  }

  /**
   * A decode failure comes back as its message in Left; on success the step is copied with the
   * re-encoded Info as its JSON.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task(
      results
        .as[Info]
        .leftMap(_.message)
        .map(i => step.copy(json = i.asJson))
    )
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    for {
      // Step JSON that does not decode fails the build here rather than when records flow.
      info <- step.json.as[Info].leftMap(err => error(step, err))
    } yield {
      (from: Observable[ETLRecord]) =>
        run(info)(from)
    }

  // Conversions with an unknown target type are skipped; records keep a field as is when it is missing or fails to convert.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Pairs each field name with its converter and drops entries whose target type is not a key of
    // ConverterMap, keeping list order.
    val converters = info.conversions
      .flatMap { each =>
        TypeConverter.ConverterMap.get(each.targetType).map(converter => each.fieldName -> converter)
      }

    // With no usable converters the source is returned unchanged, with no per-record map.
    if (converters.nonEmpty) {
      from.map { in =>
        // Conversions apply one after another to the same record, so two entries for one field
        // chain: the second reads the first's output.
        converters.foldLeft(in) {
          case (rec, (fieldName, converter)) =>
            (for {
              b         <- BsonETL.get(rec, fieldName)
              converted <- converter(b)
            } yield BsonETL.put(rec, fieldName, converted))
              .getOrElse(rec)
        }
      }
    } else from
  }

}
