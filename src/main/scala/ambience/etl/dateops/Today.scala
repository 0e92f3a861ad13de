package ambience.etl.dateops

import ambience.etl.ETLStepType
import io.circe.generic.auto.*

import java.time.LocalDate

/** Today's date (yyyy-MM-dd, in the server's zone) in the output field. */
object Today extends RecordStep[Today.Info] {
  import RecordStep.*
  final case class Info(output: String = "today")

  val stepType: ETLStepType = ETLStepType("dateops.Today")
  def defaults: Info = Info()

  def items(info: Info) = List(output(info.output))

  def record(info: Info) = Right(doc => Right(put(doc, info.output, DateUtil.toBson(LocalDate.now))))
}
