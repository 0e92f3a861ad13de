package ambience.etl.security

import ambience.codex.URFilter
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStepType, ETLStep}
import com.alvator.codex.memory.InMemoryEval
import monix.reactive.Observable

/**
 * Keeps only the records the user running the chain may access, by the rule of the stored documents (URFilter):
 * the record's `owner` is the user's id, or its `access.roles` hold one of the user's enabled roles.
 */
object Keep extends Builder {

  val stepType = ETLStepType("security.Keep")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val filter = URFilter.accessFilter(cxt.user)
    Right((from: Observable[ETLRecord]) => from.filter(doc => InMemoryEval.matches(doc.toBsonDocument, filter)))
  }
}
