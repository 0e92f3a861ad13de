package ambience.etl.string

import ambience.etl.*
import ambience.etl.serverui.PanelItem.*
import ambience.etl.string.StringSteps.*
import io.circe.generic.semiauto.deriveCodec
import org.apache.commons.lang3.StringUtils
import org.bson.{BsonArray, BsonInt32, BsonString}

/** The number of times the substring occurs in the field (without overlaps); 0 for an empty substring. */
object Count extends InfoStep[Count.Info](Count.Info())(deriveCodec):
  case class Info(field: String = "", value: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Count")
  def items(i: Info) = panel(i.field, i.output, text("value", "Substring", i.value))
  def flow(cxt: Builder.Context, i: Info) = on(cxt, i.field, i.output)(s => BsonInt32(StringUtils.countMatches(s, i.value)))

/** Base of the steps that cut a string by a length. */
abstract class LengthStep(id: String, cut: (String, Int) => String) extends InfoStep[LengthStep.Info](LengthStep.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def items(i: LengthStep.Info) = panel(i.field, i.output, integer("length", "Length", i.length))
  def flow(cxt: Builder.Context, i: LengthStep.Info) = on(cxt, i.field, i.output)(s => BsonString(cut(s, i.length)))

object LengthStep:
  case class Info(field: String = "", length: Int = 0, output: String = "")

/** The string without its first length characters. */
object Drop extends LengthStep("string.Drop", _.drop(_))
/** The first length characters. */
object First extends LengthStep("string.First", _.take(_))
/** The last length characters. */
object Last extends LengthStep("string.Last", _.takeRight(_))

/** The characters from index from up to (not including) to; indexes beyond the string are clipped to it. */
object Slice extends InfoStep[Slice.Info](Slice.Info())(deriveCodec):
  case class Info(field: String = "", from: Int = 0, to: Int = 0, output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Slice")
  def items(i: Info) = panel(i.field, i.output, integer("from", "From", i.from), integer("to", "To", i.to))
  def flow(cxt: Builder.Context, i: Info) = on(cxt, i.field, i.output)(s => BsonString(s.slice(i.from, i.to)))

/** Fixed-width fields: an array of the string's consecutive slices of the given widths. */
object Slices extends InfoStep[Slices.Info](Slices.Info())(deriveCodec):
  case class Info(field: String = "", widths: List[Int] = Nil, output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Slices")
  def items(i: Info) = panel(i.field, i.output, integerList("widths", "Widths", i.widths))
  def flow(cxt: Builder.Context, i: Info) = on(cxt, i.field, i.output) { s =>
    val starts = i.widths.scanLeft(0)(_ + _)
    val parts = i.widths.zip(starts).map((w, start) => BsonString(s.slice(start, start + w)))
    BsonArray(java.util.List.of(parts*))
  }

/** Base of the pad steps: the string padded with pad up to length characters. */
abstract class PadStep(id: String, pad: (String, Int, String) => String) extends InfoStep[PadStep.Info](PadStep.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def items(i: PadStep.Info) = panel(i.field, i.output, integer("length", "Length", i.length), text("pad", "Pad", i.pad))
  def flow(cxt: Builder.Context, i: PadStep.Info) = on(cxt, i.field, i.output)(s => BsonString(pad(s, i.length, i.pad)))

object PadStep:
  case class Info(field: String = "", length: Int = 0, pad: String = " ", output: String = "")

object LeftPad extends PadStep("string.LeftPad", StringUtils.leftPad)
object RightPad extends PadStep("string.RightPad", StringUtils.rightPad)

/** Base of the steps giving the position of a substring (-1 when it does not occur). */
abstract class PositionStep(id: String, find: (String, String) => Int) extends InfoStep[PositionStep.Info](PositionStep.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  def items(i: PositionStep.Info) = panel(i.field, i.output, text("value", "Substring", i.value))
  def flow(cxt: Builder.Context, i: PositionStep.Info) = on(cxt, i.field, i.output)(s => BsonInt32(find(s, i.value)))

object PositionStep:
  case class Info(field: String = "", value: String = "", output: String = "")

object IndexOf extends PositionStep("string.IndexOf", _.indexOf(_))
object LastIndexOf extends PositionStep("string.LastIndexOf", _.lastIndexOf(_))
