/*
 * Builds an ETL step that only checks its JSON config decodes as the empty Info, and emits the
 * incoming records unchanged.
 */
package ambience
package etl
package result

import cats.implicits._
import io.circe.generic.auto._
import monix.reactive.Observable

object RedirectEndpoint extends Builder {
  val stepType = ETLStepType("result.RedirectEndpoint")

  final case class Info(
  )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Decode errors turn into a Left BuildError via error.
    step.json.as[Info].bimap(
      error(step, _),
      info => run(info)
    )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from
  }
}
