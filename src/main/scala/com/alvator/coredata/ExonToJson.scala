/*
 * Converts Exon values into circe Json, recursing through lists and objects, while timestamps and
 * binary data become nested wrapper objects so they stay apart from plain numbers and strings.
 */
package com.alvator.coredata

import io.circe.Json

object ExonToJson {
  import Exon._

  // BSON user-defined binary subtype (0x80)
  private val subTypeT = Json.fromString("80")

  def apply(e: EValue): Json = e match {
    case ENull                => Json.Null
    case EString(value)       => Json.fromString(value)
    case EBoolean(value)      => Json.fromBoolean(value)
    case EInt(value)          => Json.fromInt(value)
    case ELong(value)         => Json.fromLong(value)
    // Non-finite doubles such as NaN become JSON null.
    case EDouble(value)       => Json.fromDoubleOrNull(value)
    case EDecimal(value)      => Json.fromBigDecimal(value)
    // A timestamp of 1000 becomes {"$date":{"numberLong":1000}}.
    case ETimestamp(value)    =>
      jobj(
        "$date" -> jobj("numberLong" -> Json.fromLong(value))
      )
    // Bytes are encoded with the standard padded alphabet, so bytes 1, 2, 3 give "AQID".
    case EBinary(value) =>
      jobj(
        "$binary" -> jobj(
          "$base64" -> j2s(Base64.Standard.encodeToString(value)),
          "subType" -> subTypeT
        )
      )
    case EList(values)        => Json.fromValues(values map apply)
    case EObject(value)       => Json.fromFields(value map { kv => kv._1 -> apply(kv._2) })
  }

  inline private def j2s(s: String): Json = Json.fromString(s)

  inline private def jobj(fields: (String, Json)*): Json = Json.fromFields(fields)

}
