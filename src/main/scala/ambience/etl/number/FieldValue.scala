package ambience.etl.number

import ambience.etl.ETLRecord
import org.bson.{BsonNull, BsonNumber}

/** Single field value, wrapped. */
object FieldValue {

  /** Numeric field value, null, or not a number. */
  sealed trait BsonFieldValue

  case object Illegal extends BsonFieldValue

  case object Null extends BsonFieldValue

  case class Number(value: BsonNumber) extends BsonFieldValue

  /** Retrieves the value for the given field, ensuring its class. */
  def getBsonFieldValue(doc: ETLRecord, field: String): BsonFieldValue = doc.get[BsonNumber](field) match {
    // Without a number here, only an explicit BSON null gives Null; any other lookup miss,
    // including an absent field, gives Illegal.
    case None => if (doc.get[BsonNull](field).isDefined) Null else Illegal
    case Some(fv) => Number(fv)
  }

}
