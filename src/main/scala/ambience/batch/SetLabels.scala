package ambience.batch

import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder

/** A bulk request (BulkRoute): set the labels of the documents `ids`. */
final case class SetLabels(ids: List[String], labels: List[String])

object SetLabels {
  implicit val decoder: Decoder[SetLabels] = deriveDecoder
}
