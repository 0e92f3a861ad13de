package ambience.etl.timeops

import ambience.etl.ETLStepType
import ambience.etl.dateops.{RecordStep, Today}
import io.circe.generic.auto.*

import java.time.LocalTime

/** The time now (HH:mm:ss.SSS, in the server's zone) in the output field. */
object LocalNow extends RecordStep[Today.Info] {
  import RecordStep.*
  val stepType: ETLStepType = ETLStepType("timeops.LocalNow")
  def defaults: Today.Info = Today.Info("now")

  def items(info: Today.Info) = List(output(info.output))

  def record(info: Today.Info) = Right(doc => Right(put(doc, info.output, TimeUtil.toBson(LocalTime.now))))
}
