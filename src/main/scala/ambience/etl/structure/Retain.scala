package ambience.etl
package structure

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec

/** Keeps only the listed fields (dotted paths keep part of a sub-document), in the listed order. */
object Retain extends InfoStep[Retain.Info](Retain.Info())(deriveCodec) {

  final case class Info(fields: List[String] = Nil)

  val stepType = ETLStepType("structure.Retain")

  def items(info: Info) = List(PanelItem.textList("fields", "Retain Fields", info.fields))

  // Fields missing from a record are left out of it.
  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.map { doc =>
      info.fields.foldLeft(ETLRecord()) { (out, field) => BsonETL.get(doc, field).fold(out)(BsonETL.put(out, field, _)) }
    }
}
