package ambience.etl.join

import ambience.etl.ETLStepType

/** Keeps the matched pairs, and the records of either side with no match. */
object FullJoin extends JoinStep(matched = true, unmatchedLeft = true, unmatchedRight = true) {
  val stepType = ETLStepType("join.FullJoin")
}
