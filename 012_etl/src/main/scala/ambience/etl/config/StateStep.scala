package ambience.etl.config

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/**
 * A value kept between runs of the chains of a chain set, under a name (`key`): WriteState stores the `field` of the
 * records, ReadState puts the stored value into the `field` of the records. Kept in the collection ETLState, one
 * document for each chain set and key.
 */
abstract class StateStep extends PanelBuilder {

  final case class Info(key: String = "", field: String = "")

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    (Info().asJson deepMerge step.json).as[Info].bimap(error(step, _), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("key", "State Name", info.key),
      PanelItem.text("field", "Field", info.field))))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def stateCltnT: Task[CodexCollection] = Task.defer(Elixir.get[CodexDB].getCodexCollection("ETLState"))

  def filter(cxt: Builder.Context, info: Info): CodexFilter =
    CodexFilter.And(Seq(CodexFilter.Eq("chainSetId", BsonString(cxt.position.chainSetId)), CodexFilter.Eq("key", BsonString(info.key))))
}
