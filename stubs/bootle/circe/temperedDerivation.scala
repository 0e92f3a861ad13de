package bootle.circe

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

import scala.deriving.Mirror

/**
 * Stands in for the outside library bootle.circe: `temperedDerivation._` gives circe codecs for case classes whose
 * decoders take a field's default value when the JSON lacks it.
 */
object temperedDerivation {
  private val configuration: Configuration = Configuration.default.withDefaults

  implicit inline def temperedEncoder[A](using inline m: Mirror.Of[A]): Encoder.AsObject[A] =
    ConfiguredEncoder.derived[A](using configuration)

  implicit inline def temperedDecoder[A](using inline m: Mirror.Of[A]): Decoder[A] =
    ConfiguredDecoder.derived[A](using configuration)
}
