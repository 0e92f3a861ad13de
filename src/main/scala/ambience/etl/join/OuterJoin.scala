package ambience.etl.join

import ambience.etl.ETLStepType

/** Keeps only the records of either side with no match (the full join without the matched pairs). */
object OuterJoin extends JoinStep(matched = false, unmatchedLeft = true, unmatchedRight = true) {
  val stepType = ETLStepType("join.OuterJoin")
}
