package ambience.etl.data

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, Builder, ETLStepType, InfoStep}
import ambience.etl.serverui.PanelItem
import io.circe.generic.semiauto.deriveCodec
import monix.reactive.Observable
import org.bson.BsonInt32

/**
 * Splits the range of a number field over the whole stream (held in memory) into `count` bins of equal width and
 * gives each record the number of its bin, 0 to count - 1 (the maximum falls in the last bin). Records whose field is
 * not a number pass on unchanged.
 */
object MakeBins extends InfoStep[MakeBins.Info](MakeBins.Info())(deriveCodec) {

  final case class Info(field: String = "", output: String = "", count: Int = 10)

  val stepType = ETLStepType("data.MakeBins")

  def items(info: Info) = List(
    PanelItem.text("field", "Field", info.field),
    PanelItem.text("output", "Output Field", info.output),
    PanelItem.integer("count", "Number of Bins", info.count))

  def flow(cxt: Builder.Context, info: Info): BsonFlow = from => {
    val output = if (info.output.trim.isEmpty) info.field else info.output
    val count  = info.count max 1
    Observable.fromTask(from.toListL).flatMap { docs =>
      val values = docs.flatMap(BsonETL.get(_, info.field).flatMap(MakeBin.number))
      val (min, max) = if (values.isEmpty) (0.0, 0.0) else (values.min, values.max)
      val width = (max - min) / count
      Observable.fromIterable(docs.map { doc =>
        BsonETL.get(doc, info.field).flatMap(MakeBin.number).fold(doc) { v =>
          val bin = if (width == 0) 0 else (((v - min) / width).toInt min (count - 1))
          BsonETL.put(doc, output, new BsonInt32(bin))
        }
      })
    }
  }
}
