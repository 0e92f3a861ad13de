/*
 * Adapts string-to-string transforms to BSON output by wrapping each subclass's transform result
 * in a BsonString.
 */
package ambience.etl.string

import org.bson.BsonValue
import org.mongodb.scala.bson.BsonString

abstract class AbstractStringTransform extends AbstractStringToBson {

  override def transformToBson(fieldValue: String): BsonValue = BsonString(transform(fieldValue))

  def transform(fieldValue: String): String

}
