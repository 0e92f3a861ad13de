/*
 * Writes the whole years from a record's date field to the current date into its output field.
 */
package ambience.etl.dateops

import ambience.etl.ETLStepType
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt32

import java.time.{LocalDate, Period}

/** The whole years from a date (a birth date) to today. */
object AgeInYears extends RecordStep[AgeInYears.Info] {
  import RecordStep.*
  final case class Info(field: String = "birthDate", output: String = "age")

  val stepType: ETLStepType = ETLStepType("dateops.AgeInYears")
  def defaults: Info = Info()

  def items(info: Info) = List(field(info.field), output(info.output))

  /**
   * LocalDate.now is read again for each record, so a date one day short of ten years back gives
   * 9.
   */
  def record(info: Info) = Right(doc => update(doc, info.field, info.output, date)(d => Right(BsonInt32(Period.between(d, LocalDate.now).getYears))))
}
