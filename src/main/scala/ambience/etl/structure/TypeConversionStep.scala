/*
 * Converts one named field of each record to a chosen target type as an ETL step. The settings
 * panel edits an Info of field name and target type name and saves it as the step's JSON. build
 * decodes that JSON and yields a flow that applies run to the record stream. The offered target
 * types are the keys of TypeConverter.ConverterMap.
 */
package ambience.etl.structure

import ambience.bson.BsonETL._
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.structure.conversions.TypeConverter
import ambience.panel.Panel._
import ambience.panel._
import cats.syntax.either._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object TypeConversionStep extends PanelBuilder {
  val stepType = ETLStepType("structure.TypeConversion")

  case class Info(
      fieldName:  String = "",
      targetType: String = "String"
  )

  /**
   * Built from the converter keys, so every offered target type is one that run can look up.
   */
  val selectChoices = TypeConverter.ConverterMap.keys.toList.map(k => SelectChoice(k, Json.fromString(k)))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON falls back to defaults: an empty field name and "String".
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName  = PanelItem.text("fieldName", "Convert Field:", info.fieldName)
    val targetType = PanelItem.select("targetType", "To:", Json.fromString(info.targetType), selectChoices, true)

    Task(Panel(List(fieldName, targetType)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure returns circe's message as a Left and leaves the step unchanged.
      results.as[Info].leftMap(_.message).map { info =>
        step.copy(
          json = info.asJson
        )
      }
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    for {
      // A malformed step fails here as a BuildError, before any records flow.
      info <- step.json.as[Info].leftMap(df => error(step, df))
    } yield {
      run(info)(_)
    }
  }

  // Records whose field is missing or cannot be converted pass through unchanged.
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    TypeConverter.ConverterMap.get(info.targetType) match {
      case Some(converter) =>
        from.map { record =>
          record
            .get(info.fieldName)
            .flatMap(converter(_))
            .map { converted =>
              record.put(info.fieldName, converted)
            }
            .getOrElse {
              record
            }
        }

      // A targetType that is not a converter key turns the whole step into a pass-through.
      case _ => from
    }
}
