package ambience.batch

import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder

/** A bulk request (BulkRoute): set the access roles of the documents `ids`. */
final case class SetRoles(ids: List[String], roles: List[String])

object SetRoles {
  implicit val decoder: Decoder[SetRoles] = deriveDecoder
}
