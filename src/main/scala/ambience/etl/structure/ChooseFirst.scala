package ambience.etl
package structure

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec

/** Sets the output field to the value of the first listed field that is present and not null. */
object ChooseFirst extends InfoStep[ChooseFirst.Info](ChooseFirst.Info())(deriveCodec) {

  final case class Info(fields: List[String] = Nil, output: String = "")

  val stepType = ETLStepType("structure.ChooseFirst")

  def items(info: Info) = List(
    PanelItem.textList("fields", "Fields (in order)", info.fields),
    PanelItem.text("output", "Output Field", info.output))

  // When none of the fields has a value the record passes on unchanged.
  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.map { doc =>
      info.fields.view.flatMap(BsonETL.get(doc, _)).find(!_.isNull).fold(doc)(BsonETL.put(doc, info.output, _))
    }
}
