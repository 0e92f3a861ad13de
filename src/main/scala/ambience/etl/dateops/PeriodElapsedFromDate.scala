package ambience.etl.dateops

import ambience.etl.ETLStepType
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt64

import java.time.temporal.Temporal

/** The whole units elapsed from a date (or time) to now. */
abstract class Elapsed[A <: Temporal](id: String, kind: RecordStep.Kind[A], units: List[String]) extends RecordStep[Elapsed.Info] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType(id)
  def defaults: Elapsed.Info = Elapsed.Info(unit = units.head)

  def items(info: Elapsed.Info) = List(field(info.field), unitSelect(info.unit, units*), output(info.output))

  def record(info: Elapsed.Info) = unit(info.unit).map(u => doc =>
    update(doc, info.field, info.output, kind.read)(v => Right(BsonInt64(u.between(v, kind.now())))))
}

object Elapsed {
  final case class Info(field: String = "date", output: String = "elapsed", unit: String = "Days")
}

/** The whole days, weeks, months or years from a date to today. */
object PeriodElapsedFromDate extends Elapsed("dateops.PeriodElapsedFromDate", RecordStep.DateKind, AddSubtract.Units)
