/*
 * Writes the calendar period between two date fields as a sub-document of years, months and days;
 * update2 leaves a record lacking either field unchanged.
 */
package ambience.etl.dateops

import ambience.etl.ETLStepType
import io.circe.generic.auto.*
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.collection.immutable.Document

import java.time.Period

/** The period from the date in field1 to the date in field2 as {years, months, days}. */
object DateDiffsField extends RecordStep[DateDiffsField.Info] {
  import RecordStep.*
  final case class Info(field1: String = "from", field2: String = "to", output: String = "diff")

  val stepType: ETLStepType = ETLStepType("dateops.DateDiffsField")
  def defaults: Info = Info()

  def items(info: Info) = DateDiffField.fields(info.field1, info.field2) :+ output(info.output)

  def record(info: Info) = Right(doc => update2(doc, info.field1, date, info.field2, date, info.output) { (a, b) =>
    // When field2 is earlier than field1, every part is zero or negative, because Period.between
    // gives all three the same sign.
    val p = Period.between(a, b)
    Right(Document("years" -> BsonInt32(p.getYears), "months" -> BsonInt32(p.getMonths), "days" -> BsonInt32(p.getDays)).toBsonDocument)
  })
}
