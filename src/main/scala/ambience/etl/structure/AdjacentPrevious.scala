/*
 * Pairs each record with the one before it in the stream, so AdjacentStep can copy that
 * neighbour's field.
 */
package ambience.etl.structure

import ambience.etl.{ETLRecord, ETLStepType}
import monix.reactive.Observable

object AdjacentPrevious extends AdjacentStep {

  val stepType = ETLStepType("structure.AdjacentPrevious")

  val label = "Previous"

  def withAdjacent(from: Observable[ETLRecord]): Observable[(ETLRecord, Option[ETLRecord])] =
    // The state is the last record seen, so record 1 pairs with None, record 2 with record 1, and
    // so on.
    from.mapAccumulate(Option.empty[ETLRecord])((previous, doc) => (Some(doc), (doc, previous)))
}
