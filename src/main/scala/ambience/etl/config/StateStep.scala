package ambience.etl.config

import ambience.etl.{BsonFlow, Builder, ETLRecord, InfoStep}
import ambience.etl.serverui.PanelItem
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter}
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

/**
 * A value kept between runs of the chains of a chain set, under a name (`key`): WriteState stores the `field` of the
 * records, ReadState puts the stored value into the `field` of the records. Kept in the collection ETLState, one
 * document for each chain set and key.
 */
abstract class StateStep extends InfoStep[StateStep.Info](StateStep.Info())(deriveCodec) {

  type Info = StateStep.Info

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord]

  def flow(cxt: Builder.Context, info: Info): BsonFlow = run(cxt)(info)(_)

  def items(info: Info) = List(
    PanelItem.text("key", "State Name", info.key),
    PanelItem.text("field", "Field", info.field))

  def stateCltnT: Task[CodexCollection] = Task.defer(Elixir.get[CodexDB].getCodexCollection("ETLState"))

  def filter(cxt: Builder.Context, info: Info): CodexFilter =
    CodexFilter.And(Seq(CodexFilter.Eq("chainSetId", BsonString(cxt.position.chainSetId)), CodexFilter.Eq("key", BsonString(info.key))))
}

object StateStep {
  final case class Info(key: String = "", field: String = "")
}
