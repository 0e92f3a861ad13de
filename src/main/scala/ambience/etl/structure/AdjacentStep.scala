package ambience.etl.structure

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, ETLRecord, InfoStep}
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable

/**
 * Copies a field of the adjacent record (the one before or after in the stream) into each record. The first
 * (AdjacentPrevious) or last (AdjacentNext) record, having no neighbour, is passed on without the output field.
 */
abstract class AdjacentStep extends InfoStep[AdjacentStep.Info](AdjacentStep.Info())(deriveCodec) {

  def label: String

  /** Each record with its neighbour, if any. */
  def withAdjacent(from: Observable[ETLRecord]): Observable[(ETLRecord, Option[ETLRecord])]

  def items(info: AdjacentStep.Info) = List(
    PanelItem.text("field", s"Field of $label Record", info.field),
    PanelItem.text("output", "Output Field", info.output))

  // An empty output field name writes to the field's own name.
  def flow(cxt: Builder.Context, info: AdjacentStep.Info): BsonFlow = from => {
    val output = if (info.output.trim.isEmpty) info.field else info.output
    withAdjacent(from).map { case (doc, adjacent) =>
      adjacent.flatMap(BsonETL.get(_, info.field)).fold(doc)(BsonETL.put(doc, output, _))
    }
  }
}

object AdjacentStep {
  final case class Info(field: String = "", output: String = "")
}
