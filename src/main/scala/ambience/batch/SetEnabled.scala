package ambience.batch

import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder

/** A bulk request (BulkRoute): set the enabled flag of the documents `ids`. */
final case class SetEnabled(ids: List[String], b: Boolean)

object SetEnabled {
  implicit val decoder: Decoder[SetEnabled] = deriveDecoder
}
