package ambience.etl
package array

import ambience.etl.serverui.PanelItem.*
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import org.mongodb.scala.bson.BsonArray

/** The items of the array from index from up to (not including) to, into output (the field); indexes beyond the
 *  array are clipped to it. SliceField reads the bounds from fields instead. */
object Slice extends InfoStep[Slice.Info](Slice.Info())(deriveCodec):
  case class Info(field: String = "", output: String = "", from: Int = 0, to: Int = 0)
  val stepType: ETLStepType = ETLStepType("array.Slice")
  def items(i: Info) = List(text("field", "Array Field", i.field), integer("from", "From", i.from),
    integer("to", "To", i.to), text("output", "Output Field", i.output))
  def flow(cxt: Builder.Context, i: Info) = _.mapEval(ArrayCategory.getArray(cxt, i.field) { (doc, ba) =>
    Task.now(ambience.bson.BsonETL.put(doc, InfoStep.out(i.field, i.output),
      BsonArray.fromIterable(ArrayCategory.values(ba).slice(i.from, i.to))))
  })
