package ambience.etl.binary

import ambience.etl.{ETLRecord, ETLStepType}
import org.bson._

object BytesToStringField extends BinaryFieldStep {
  val stepType = ETLStepType("binary.BytesToStringField")

  override val valueLabel = Some("Charset Field")

  // The charset is read from the record; without it the bytes are read as UTF-8.
  def transform(info: Info, doc: ETLRecord, v: BsonValue) =
    BytesToString.decode(v, ambience.bson.BsonETL.getString(doc, info.value).fold("")(_.getValue))
}
