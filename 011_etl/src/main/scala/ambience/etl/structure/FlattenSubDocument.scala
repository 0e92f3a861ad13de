package ambience.etl.structure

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
import org.bson.BsonDocument

import scala.jdk.CollectionConverters._

/**
 * Lifts the fields of the sub-document in `field` to the top level of the record, each name given the `prefix`,
 * and removes the sub-document. Lifted fields replace top-level fields of the same name. Records where the field
 * is not a document pass on unchanged.
 */
object FlattenSubDocument extends PanelBuilder {

  final case class Info(field: String = "", prefix: String = "")

  val stepType = ETLStepType("structure.FlattenSubDocument")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), info => run(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("field", "Sub-Document Field", info.field),
      PanelItem.text("prefix", "Prefix of Field Names", info.prefix))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(sub: BsonDocument) =>
          BsonETL.remove(doc, info.field) ++ sub.entrySet.asScala.map(e => (info.prefix + e.getKey) -> e.getValue)
        case _ => doc
      }
    }
}
