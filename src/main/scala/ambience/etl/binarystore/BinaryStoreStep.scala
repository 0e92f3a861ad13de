package ambience
package etl
package binarystore

import ambience.api.BinaryStore.{Location, LocationId}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.{DecodingFailure, Json}
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

/**
 * A binary store step: on each record, its work in the store given in the settings (`store`) or named by the record's
 * field (`storeField`, for the Field steps). A record it can't handle is logged as an error and passed on.
 */
abstract class BinaryStoreStep(id: String, fromField: Boolean) extends PanelBuilder {
  import BinaryStoreStep.Info
  val stepType: ETLStepType = ETLStepType(s"binarystore.$id")

  def apply(cxt: Builder.Context, info: Info, location: Location, doc: ETLRecord): EitherT[Task, String, ETLRecord]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Info.decode(step.json).leftMap(error(step, _)).map { info => (from: Observable[ETLRecord]) =>
      from.mapEval { doc =>
        val location =
          if (fromField) BinaryStoreCategory.getLocation(doc, info.storeField)
          else BinaryStoreCategory.getLocation(LocationId(info.store))
        location.flatMap(apply(cxt, info, _, doc)).value.flatMap {
          case Right(out) => Task.now(out)
          case Left(msg)  => cxt.logRecord(doc, LogMessage.Error(msg))
        }
      }
    }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = Info.decode(step.json).getOrElse(Info())
    val content = PanelItem.text("contentIdField", "Content Id Field", info.contentIdField)
    if (fromField) Task.now(Panel(List(PanelItem.text("storeField", "Store Field", info.storeField), content)))
    else BinaryStoreCategory.binaryStore.locations.toListL.map { ids =>
      val choices = ids.map(l => Panel.SelectChoice(l.value, Json.fromString(l.value)))
      Panel(List(PanelItem.select("store", "Store", Json.fromString(info.store), choices), content))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(Info.decode(results).bimap(_.message, info => step.copy(json = info.asJson)))
}

object BinaryStoreStep {
  final case class Info(store: String = "", storeField: String = "store", contentIdField: String = "contentId")

  object Info {
    /** The settings given, the others at their defaults. */
    def decode(json: Json): Either[DecodingFailure, Info] = Info().asJson.deepMerge(json).as[Info]
  }
}
