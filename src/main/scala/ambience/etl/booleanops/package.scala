/*
 * Reads one ETL record field as a Boolean for the boolean steps.
 */
package ambience.etl

import ambience.bson.BsonETL.get
import org.bson.BsonBoolean

package object booleanops:
  def readBooleanOp(doc: ETLRecord)(field: String): Option[Boolean] =
    get(doc, field) match
      case Some(tb: BsonBoolean) => Some(tb.getValue)
      // An absent or non-boolean field gives None.
      case _ => None
