package ambience.batch

import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder

/** A bulk request (BulkRoute): set the workgroups of the documents `ids`. */
final case class SetWorkgroups(ids: List[String], workgroups: List[String])

object SetWorkgroups {
  implicit val decoder: Decoder[SetWorkgroups] = deriveDecoder
}
