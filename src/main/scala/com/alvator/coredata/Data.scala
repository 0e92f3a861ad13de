package com.alvator.coredata

/** The schema of a dataset: its fields and their types. */
object Data {

  final case class Schema(fields: List[Field])

  final case class Field(name: String, dataType: Type, properties: FieldProperties)

  /** What a field carries besides its name and type. */
  sealed trait FieldProperties

  case object EmptyFieldProperties extends FieldProperties

  sealed abstract class Type(val id: String)
  case object StringType extends Type("string")
  case object BooleanType extends Type("boolean")
  case object Int32Type extends Type("int32")
  case object Int64Type extends Type("int64")
  case object DoubleType extends Type("double")
  case object DecimalType extends Type("decimal")
  case object IsoLocalDateType extends Type("isoLocalDate")
  case object IsoLocalTimeType extends Type("isoLocalTime")
  case object TimestampType extends Type("timestamp")
  case object DocumentType extends Type("document")
  case object ArrayType extends Type("array")
  case object BinaryType extends Type("binary")
  case object IdType extends Type("id")
  case object Unknown extends Type("unknown")

  /** The type of values of a BSON type, given by its org.bson.BsonType name ("INT32", "DATE_TIME", ...). */
  def fromBsonName(name: String): Type = name match {
    case "STRING"     => StringType
    case "BOOLEAN"    => BooleanType
    case "INT32"      => Int32Type
    case "INT64"      => Int64Type
    case "DOUBLE"     => DoubleType
    case "DECIMAL128" => DecimalType
    case "DATE_TIME"  => TimestampType
    case "DOCUMENT"   => DocumentType
    case "ARRAY"      => ArrayType
    case "BINARY"     => BinaryType
    case "OBJECT_ID"  => IdType
    case _            => Unknown
  }
}
