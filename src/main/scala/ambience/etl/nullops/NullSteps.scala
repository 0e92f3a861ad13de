/*
 * NullReplace takes a step id, a flag choosing single-field or regex mode, a default value, a
 * converter to BSON and the panel item for the value. The twelve objects below instantiate it for
 * six value types in both modes. Single mode reads and writes the field through BsonETL; regex
 * mode hands the work to NullCategory.replaceNulls. RemoveNulls drops the matching null fields
 * instead of filling them.
 */
package ambience.etl
package nullops

import ambience.bson.BsonETL
import ambience.etl.serverui.PanelItem.*
import ambience.panel.Panel
import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.deriveCodec
import org.bson.types.Decimal128
import org.bson.*

import scala.util.Try

/**
 * Base of the null replacements: a field holding null gets the step's value. The NullTo steps name one field (a
 * missing field is left out); the NullsTo steps take a regex matching the top-level field names (see
 * NullCategory.replaceNulls).
 */
abstract class NullReplace[V](id: String, many: Boolean, zero: V, toBson: V => BsonValue, item: V => Panel.Item)
                             (using Encoder[V], Decoder[V])
  extends InfoStep[NullReplace.Info[V]](NullReplace.Info(if many then ".*" else "", zero))(deriveCodec):
  val stepType: ETLStepType = ETLStepType(id)
  /**
   * The label follows the mode; the default field is ".*" (every top-level name) in regex mode and
   * "" in single mode.
   */
  def items(i: NullReplace.Info[V]) = List(text("field", if many then "Fields (RegEx)" else "Field", i.field), item(i.value))
  def flow(cxt: Builder.Context, i: NullReplace.Info[V]): BsonFlow =
    // In single mode only a field that is present and null changes; a missing or non-null field
    // leaves the record as it is.
    if many then NullCategory.replaceNulls(cxt, i.field, toBson(i.value))
    else _.map(doc => if BsonETL.get(doc, i.field).exists(_.isNull) then BsonETL.put(doc, i.field, toBson(i.value)) else doc)

object NullReplace:
  case class Info[V](field: String, value: V)

  /**
   * Decimal values are kept as text in Info and trimmed before parsing: " 1.5 " gives 1.5, while
   * unparseable text such as "abc" gives NaN instead of failing.
   */
  def decimal(s: String): BsonValue = BsonDecimal128(Try(Decimal128.parse(s.trim)).getOrElse(Decimal128.NaN))

  val boolItem: Boolean => Panel.Item = checkbox("value", "Value", _)
  val decimalItem: String => Panel.Item = decimal128("value", "Value", _, negative = true)
  /**
   * The double and long items take text, so the value is shown through toString.
   */
  val doubleItem: Double => Panel.Item = v => double("value", "Value", v.toString, negative = true)
  val intItem: Int => Panel.Item = integer("value", "Value", _, negative = true)
  val longItem: Long => Panel.Item = v => long("value", "Value", v.toString, negative = true)
  val stringItem: String => Panel.Item = text("value", "Value", _)

import NullReplace.*

/**
 * Single-field variants, with defaults false, "0", 0.0, 0, 0L and "".
 */
object NullToBoolean extends NullReplace[Boolean]("null.NullToBoolean", false, false, BsonBoolean(_), boolItem)
object NullToDecimal extends NullReplace[String]("null.NullToDecimal", false, "0", decimal, decimalItem)
object NullToDouble extends NullReplace[Double]("null.NullToDouble", false, 0.0, BsonDouble(_), doubleItem)
object NullToInt extends NullReplace[Int]("null.NullToInt", false, 0, BsonInt32(_), intItem)
object NullToLong extends NullReplace[Long]("null.NullToLong", false, 0L, BsonInt64(_), longItem)
object NullToString extends NullReplace[String]("null.NullToString", false, "", BsonString(_), stringItem)
/**
 * Regex variants of the same six types and defaults.
 */
object NullsToBoolean extends NullReplace[Boolean]("null.NullsToBoolean", true, false, BsonBoolean(_), boolItem)
object NullsToDecimal extends NullReplace[String]("null.NullsToDecimal", true, "0", decimal, decimalItem)
object NullsToDouble extends NullReplace[Double]("null.NullsToDouble", true, 0.0, BsonDouble(_), doubleItem)
object NullsToInt extends NullReplace[Int]("null.NullsToInt", true, 0, BsonInt32(_), intItem)
object NullsToLong extends NullReplace[Long]("null.NullsToLong", true, 0L, BsonInt64(_), longItem)
object NullsToString extends NullReplace[String]("null.NullsToString", true, "", BsonString(_), stringItem)

/** The top-level fields whose names match the regex and that hold null are removed. */
object RemoveNulls extends InfoStep[RemoveNulls.Info](RemoveNulls.Info())(deriveCodec):
  case class Info(field: String = ".*")
  val stepType: ETLStepType = ETLStepType("null.RemoveNulls")
  def items(i: Info) = List(text("field", "Fields (RegEx)", i.field))
  def flow(cxt: Builder.Context, i: Info): BsonFlow = from =>
    // An invalid regex does not remove anything: the input stream goes to cxt.logStart with a
    // warning. A valid one removes each matching top-level field whose value is null, leaving
    // other fields alone.
    Try(i.field.r).fold(err => cxt.logStart(from, com.alvator.arch.LogMessage.Warn(s"Invalid RegEx: ${i.field} $err")),
      regex => from.map(doc => doc -- NullCategory.matchingFields(doc, regex).filter(f => doc.get(f).exists(_.isNull))))
