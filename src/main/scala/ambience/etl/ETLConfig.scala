package ambience.etl

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}

import scala.deriving.Mirror

/** Settings of the steps' JSON: `import ETLConfig.derived.given` derives case-class codecs whose decoders take defaults. */
object ETLConfig {
  object derived {
    private val configuration: Configuration = Configuration.default.withDefaults

    inline given derivedEncoder[A](using inline m: Mirror.ProductOf[A]): Encoder.AsObject[A] =
      ConfiguredEncoder.derived[A](using configuration)

    inline given derivedDecoder[A](using inline m: Mirror.ProductOf[A]): Decoder[A] =
      ConfiguredDecoder.derived[A](using configuration)
  }
}
