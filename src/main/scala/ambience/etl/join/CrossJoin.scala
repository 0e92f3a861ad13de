package ambience.etl.join

import ambience.etl.ETLStepType

/** Keeps every record of the stream with every record of the chain. */
object CrossJoin extends JoinStep(matched = true, unmatchedLeft = false, unmatchedRight = false) {
  val stepType = ETLStepType("join.CrossJoin")
  override val hasKeys = false
}
