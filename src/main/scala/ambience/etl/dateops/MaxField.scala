/*
 * Bound clamps a date or time against a fixed value from the settings, and FieldsBound clamps it
 * against a second field; the comparison is done by a TemporalAdjuster made from the other value,
 * and Max and MaxField use DateUtil.MaxAdjuster for dates.
 */
package ambience.etl.dateops

import ambience.etl.{ETLRecord, ETLStepType}
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*

import java.time.temporal.{Temporal, TemporalAdjuster}

/** The later (Max) or earlier (Min) of a date (or time) and a given one, by the kind's adjuster. */
abstract class Bound[A <: Temporal](id: String, kind: RecordStep.Kind[A], adjuster: A => TemporalAdjuster, default: String)
  extends RecordStep[Bound.Info] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: Bound.Info = Bound.Info(value = default)

  def items(info: Bound.Info) = List(field(info.field), PanelItem.text("value", "Value", info.value), output(info.output))

  /**
   * The fixed value is parsed once at build time, so a value that is not the kind's ISO text fails
   * the build; the adjusted result is turned back into the kind with kind.from.
   */
  def record(info: Bound.Info) = kind.parse(info.value).toRight(s"${info.value} is not a ${kind.name}")
    .map(base => doc => update(doc, info.field, info.output, kind.read)(v => Right(kind.toBson(kind.from(adjuster(base).adjustInto(v))))))
}

object Bound {
  final case class Info(field: String = "date", value: String = "", output: String = "")
  final case class FieldsInfo(field1: String = "value1", field2: String = "value2", output: String = "")
}

/** The later (Max) or earlier (Min) of the dates (or times) in two fields. */
abstract class FieldsBound[A <: Temporal](id: String, kind: RecordStep.Kind[A], adjuster: A => TemporalAdjuster) extends RecordStep[Bound.FieldsInfo] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: Bound.FieldsInfo = Bound.FieldsInfo()

  def items(info: Bound.FieldsInfo) = List(PanelItem.text("field1", "Field 1", info.field1), PanelItem.text("field2", "Field 2", info.field2),
    output(info.output))

  /**
   * The second field's value makes the adjuster and the first field's value is adjusted, so field1
   * is written when output is blank.
   */
  def record(info: Bound.FieldsInfo) = Right((doc: ETLRecord) => update2(doc, info.field1, kind.read, info.field2, kind.read, info.output)(
    (a, b) => Right(kind.toBson(kind.from(adjuster(b).adjustInto(a))))))
}

object Max extends Bound("dateops.Max", RecordStep.DateKind, DateUtil.MaxAdjuster(_), "2000-01-01")
object MaxField extends FieldsBound("dateops.MaxField", RecordStep.DateKind, DateUtil.MaxAdjuster(_))
