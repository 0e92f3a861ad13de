package ambience.etl

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax._

/** A step kind, "<category>.<Step>"; stored as {"id": ...}. Where text is expected it stands for its id. */
final case class ETLStepType(id: String) {
  def this(t: ETLStepType) = this(t.id)

  def value: String = id
}

object ETLStepType {
  def apply(t: ETLStepType): ETLStepType = t

  given Conversion[ETLStepType, String] = _.id

  given Encoder[ETLStepType] = Encoder.forProduct1("id")(_.id)
  given Decoder[ETLStepType] = Decoder.forProduct1("id")((id: String) => ETLStepType(id))
}

/** One step of a chain: its type, its settings (the encoded Info of its builder), and whether it is skipped. */
final case class ETLStep(stepType: ETLStepType, json: Json = Json.obj(), disabled: Boolean = false)

object ETLStep {
  given Encoder[ETLStep] = Encoder.instance { s =>
    Json.obj("stepType" -> s.stepType.asJson, "json" -> s.json, "disabled" -> Json.fromBoolean(s.disabled))
  }

  given Decoder[ETLStep] = Decoder.instance { c =>
    for {
      stepType <- c.downField("stepType").as[ETLStepType]
      json     <- c.downField("json").as[Option[Json]]
      disabled <- c.downField("disabled").as[Option[Boolean]]
    } yield ETLStep(stepType, json.getOrElse(Json.obj()), disabled.getOrElse(false))
  }
}
