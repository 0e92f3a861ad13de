package ambience.etl
package structure

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec

/** Removes the listed fields (dotted paths reach into sub-documents); see Retain for the opposite. */
object Discard extends InfoStep[Discard.Info](Discard.Info())(deriveCodec) {

  final case class Info(fields: List[String] = Nil)

  val stepType = ETLStepType("structure.Discard")

  def items(info: Info) = List(PanelItem.textList("fields", "Discard Fields", info.fields))

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.map(doc => info.fields.foldLeft(doc)(BsonETL.remove))
}
