/*
 * Builds an ETL step that, for each record, collects the configured fields' values in order,
 * spreads arrays into their elements and writes the combined array to one field. The step's JSON
 * decodes into Info, which build turns into the record flow and the panel methods show and save as
 * a form.
 */
package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonValue}

import scala.jdk.CollectionConverters._

/**
  * Concats fields that might, or might not be arrays into a single field, ignoring empty ones.
  */
object FlatConcat extends PanelBuilder {
  final case class Info(fields: List[String] = Nil, resultField: String = "result")

  override val stepType: ETLStepType = ETLStepType("structure.FlatConcat")

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError; on success run, given only info, serves as the
    // flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(info))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // An empty result field passes records through unchanged.
    if (info.resultField.nonEmpty)
      from.map { doc =>
        // With a = [1, 2], b = 3 and c missing, fields a, b, c give [1, 2, 3].
        val concat = BsonArray.fromIterable(
          info.fields
            .flatMap(f => BsonETL.get(doc, f).toList.flatMap(toList))
        )
        BsonETL.put(doc, info.resultField, concat)
      }
    else from

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to no fields and "result".
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val arrayFields = PanelItem.textList("fields", "Fields", info.fields)
    val resultField = PanelItem.text("resultField", "Result Field", info.resultField)
    Task(Panel(List(arrayFields, resultField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  // Arrays are flattened into their elements, any other value is kept as a single element
  private def toList(bv: BsonValue): List[BsonValue] = bv match {
    // Flattens one level only, so nested arrays stay single elements.
    case array: BsonArray => array.getValues.asScala.toList
    case _                => List(bv)
  }
}
