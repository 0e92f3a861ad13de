package ambience.etl.join

import ambience.etl.ETLStepType

/** Keeps the matched pairs and the stream's records with no match. */
object LeftJoin extends JoinStep(matched = true, unmatchedLeft = true, unmatchedRight = false) {
  val stepType = ETLStepType("join.LeftJoin")
}
