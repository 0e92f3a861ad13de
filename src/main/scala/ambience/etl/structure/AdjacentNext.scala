package ambience.etl.structure

import ambience.etl.{ETLRecord, ETLStepType}
import monix.reactive.Observable

object AdjacentNext extends AdjacentStep {

  val stepType = ETLStepType("structure.AdjacentNext")

  val label = "Next"

  // Each record waits for the next one; the last is paired with None when the stream completes.
  def withAdjacent(from: Observable[ETLRecord]): Observable[(ETLRecord, Option[ETLRecord])] =
    (from.map(Option(_)) ++ Observable.now(None))
      .scan((Option.empty[ETLRecord], Option.empty[ETLRecord])) { case ((_, previous), current) => (previous, current) }
      .collect { case (Some(doc), next) => (doc, next) }
}
