package ambience.etl.result

import ambience.etl._
import cats.implicits._
import io.circe.generic.auto._
import monix.reactive.Observable

/**
  * After an ETLFlow has been executed, it usually produces a result.  This
  * ETLStep needs no configuration and passes the records through unchanged.
  *
  * {{{
  * ETLStep("result.DashboardEndpoint")
  * }}}
  */

object DashboardEndpoint extends Builder {

  val stepType = ETLStepType("result.DashboardEndpoint")

  final case class Info()

  def build(
      cxt: Builder.Context,
      step: ETLStep
  ) = step.json.as[Info].bimap(error(step, _), run)

  def run(info: Info)(
      from: Observable[ETLRecord]
  ): Observable[ETLRecord] = from
}
