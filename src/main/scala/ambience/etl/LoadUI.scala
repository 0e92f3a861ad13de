package ambience.etl

import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder

/** Which step of which chain the designer has selected (its position is the designer's concern). */
final case class StepPos(chainSetId: String, chainName: String, step: ETLStep)

/** The designer asks for the panel of a step. */
final case class LoadUI(stepPos: StepPos)

/** The designer saves the values of a step's panel. */
final case class SaveUI(stepPos: StepPos, results: io.circe.Json)

object StepPos {
  given Decoder[StepPos] = deriveDecoder
}

object LoadUI {
  given Decoder[LoadUI] = deriveDecoder
}

object SaveUI {
  given Decoder[SaveUI] = deriveDecoder
}
