/*
 * Provides a result step that decodes an empty configuration and passes its input records through
 * unchanged.
 */
package ambience.etl.result

import ambience.etl._, Builder.Context
import cats.implicits._
import io.circe.generic.auto._
import monix.reactive.Observable

object ValidationEndpoint extends Builder {
  final case class Info()

  val stepType = ETLStepType("result.ValidationEndpoint")

  /**
   * Step JSON that doesn't decode as Info becomes a BuildError; otherwise run(info) becomes the
   * flow.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info]
      .bimap(error(step, _), run)

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from
}
