/*
 * Defines the stored form of chain sets and their chains, with circe codecs and two single-field
 * wrappers for a set's id or name. Decoding is lenient: only the set's name is required, and a
 * missing chain name or steps, set _id, enabled or chains falls back to "", Nil, "", true or an
 * empty map. fromJsonString turns a parse or decode failure into a failed Try.
 */
package ambience.etl

import io.circe.{Decoder, Encoder, Json, parser}
import io.circe.syntax._

import scala.util.Try

/** A named list of steps. */
final case class ETLChain(name: String, steps: List[ETLStep] = Nil)

object ETLChain {
  given Encoder[ETLChain] = Encoder.forProduct2("name", "steps")(c => (c.name, c.steps))

  /**
   * An absent or null name decodes as "", which the set decoder then replaces with the chain's map
   * key.
   */
  given Decoder[ETLChain] = Decoder.instance { c =>
    for {
      name  <- c.downField("name").as[Option[String]]
      steps <- c.downField("steps").as[Option[List[ETLStep]]]
    } yield ETLChain(name.getOrElse(""), steps.getOrElse(Nil))
  }
}

/** A chain set as stored in the `ChainSets` collection (and in its .json download): chains by name. */
final case class ETLChainSet(_id: String = "", name: String = "", enabled: Boolean = true,
                             chains: Map[String, ETLChain] = Map.empty)

object ETLChainSet {
  given Encoder[ETLChainSet] = Encoder.instance { s =>
    // An empty _id is left out, not written as "": ETLChainSet(name = "a") encodes as
    // {"name":"a","enabled":true,"chains":{}}.
    val id = if (s._id.nonEmpty) List("_id" -> Json.fromString(s._id)) else Nil
    Json.fromFields(id ++ List(
      "name" -> Json.fromString(s.name), "enabled" -> Json.fromBoolean(s.enabled), "chains" -> s.chains.asJson))
  }

  /** A chain missing its name takes its key. */
  given Decoder[ETLChainSet] = Decoder.instance { c =>
    for {
      id      <- c.downField("_id").as[Option[String]]
      // The one required field: a document without a string name fails to decode.
      name    <- c.downField("name").as[String]
      enabled <- c.downField("enabled").as[Option[Boolean]]
      chains  <- c.downField("chains").as[Option[Map[String, ETLChain]]]
    } yield ETLChainSet(id.getOrElse(""), name, enabled.getOrElse(true),
      chains.getOrElse(Map.empty).map((k, ch) => k -> (if (ch.name.isEmpty) ch.copy(name = k) else ch)))
  }

  def fromJsonString(s: String): Try[ETLChainSet] = parser.decode[ETLChainSet](s).toTry
}

final case class ChainSetId(chainsetId: String)

final case class ChainSetName(chainsetName: String)
