package ambience.etl
package structure

import ambience.etl.serverui.PanelItem
import io.circe.Json
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import monix.reactive.Observable

/** Replaces each record by the documents a JSON spec yields from it (AddFields merges them into the record). */
object Restructure extends InfoStep[Restructure.Info](Restructure.Info())(deriveCodec) {

  /** @param spec restructuring spec applied to each record */
  final case class Info(spec: Json = EmptyJsonObject)

  val stepType = ETLStepType("structure.Restructure")

  override def explain(step: ETLStep): Task[Option[String]] = {
    val info = read(step.json).getOrElse(default)
    Task.now(Some(s"Restructure to <pre>${info.spec.spaces2}</pre>"))
  }

  def items(info: Info) = List(PanelItem.jsonEditor("spec", "New Structure", info.spec, rows = 20))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = {
    val logic = JsonRestructure(info.spec)(_)
    _.flatMap(doc => Observable.fromIterator(Task(logic(doc).iterator)))
  }
}
