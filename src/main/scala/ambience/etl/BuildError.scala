package ambience.etl

import io.circe.{DecodingFailure, Json}

/** Why a chain could not be built: a message, and the step and decoding failure behind it if any. */
final case class BuildError(msg: String, step: Option[ETLStep] = None, err: Option[DecodingFailure] = None) {
  override def toString: String =
    msg + step.fold("")(s => s" [${s.stepType.id}]") + err.fold("")(e => s": ${e.getMessage}")
}

object BuildError {
  def apply(msg: String, step: ETLStep, err: DecodingFailure): BuildError = BuildError(msg, Some(step), Some(err))
}

/** A run-time failure of a step that ends the stream. */
case class ETLException(msg: String) extends Exception(msg)

/** A step's settings (JSON) that could not be decoded at run time. */
case class ETLJsonParsingException(msg: String, json: Json, err: DecodingFailure)
  extends Exception(s"$msg: ${err.getMessage} in ${json.noSpaces}")
