package ambience.etl.join

import ambience.etl.ETLStepType

/** Keeps the matched pairs only. */
object InnerJoin extends JoinStep(matched = true, unmatchedLeft = false, unmatchedRight = false) {
  val stepType = ETLStepType("join.InnerJoin")
}
