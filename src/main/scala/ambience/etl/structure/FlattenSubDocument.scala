package ambience.etl
package structure

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec
import org.bson.BsonDocument

import scala.jdk.CollectionConverters._

/**
 * Lifts the fields of the sub-document in `field` to the top level of the record, each name given the `prefix`,
 * and removes the sub-document. Lifted fields replace top-level fields of the same name. Records where the field
 * is not a document pass on unchanged.
 */
object FlattenSubDocument extends InfoStep[FlattenSubDocument.Info](FlattenSubDocument.Info())(deriveCodec) {

  final case class Info(field: String = "", prefix: String = "")

  val stepType = ETLStepType("structure.FlattenSubDocument")

  def items(info: Info) = List(
    PanelItem.text("field", "Sub-Document Field", info.field),
    PanelItem.text("prefix", "Prefix of Field Names", info.prefix))

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    _.map { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(sub: BsonDocument) =>
          BsonETL.remove(doc, info.field) ++ sub.entrySet.asScala.map(e => (info.prefix + e.getKey) -> e.getValue)
        case _ => doc
      }
    }
}
