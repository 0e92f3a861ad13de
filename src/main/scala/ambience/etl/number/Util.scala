/*
 * Parses strings into BSON numbers, and checks whether two BSON numbers can both widen to a target
 * numeric type. Each parser returns a Try, so bad input becomes a Failure rather than throwing.
 */
package ambience.etl.number

import scala.util.Try

import org.mongodb.scala.bson.BsonDecimal128
import org.mongodb.scala.bson.BsonDouble
import org.mongodb.scala.bson.BsonInt32
import org.mongodb.scala.bson.BsonInt64
import org.mongodb.scala.bson.BsonNumber

object Util {

  def toInt32(str: String): Try[BsonInt32] =
    Try(BsonInt32(str.toInt))

  def toInt64(str: String): Try[BsonInt64] =
    Try(BsonInt64(str.toLong))

  /**
   * Succeeds only when the decimal text is exactly what a Double prints as, so "0.1" passes but
   * "0.10000000000000000001" fails.
   */
  def toDouble(str: String): Try[BsonDouble] =
    Try {
      val bd = BigDecimal(str)
      if (bd.isDecimalDouble)
        BsonDouble(bd.doubleValue)
      else
        throw new Exception("failure")
    }

  def toDecimal(str: String): Try[BsonDecimal128] =
    Try(BsonDecimal128(BigDecimal(str).bigDecimal))

  def validInt32(v1: BsonNumber, v2: BsonNumber): Boolean =
    v1.isInt32 && v2.isInt32

  /**
   * An Int32 widens to Int64, so mixed Int32 and Int64 pairs pass.
   */
  def validInt64(v1: BsonNumber, v2: BsonNumber): Boolean =
    (v1.isInt32 || v1.isInt64) && (v2.isInt32 || v2.isInt64)

  def validDouble(v1: BsonNumber, v2: BsonNumber): Boolean = {
    (v1.isInt32 || v1.isInt64 || v1.isDouble) && (v2.isInt32 || v2.isInt64 || v2.isDouble)
  }

  /**
   * Every BSON number type widens to Decimal128, so any two operands pass.
   */
  def validDecimal(v1: BsonNumber, v2: BsonNumber): Boolean =
    (v1.isInt32 || v1.isInt64 || v1.isDouble || v1.isDecimal128) && (
      v2.isInt32 || v2.isInt64 || v2.isDouble || v2.isDecimal128
   )

}
