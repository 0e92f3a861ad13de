/*
 * Turns a field name into a filter mode and reads that field's value from a record, with an empty
 * name meaning no filter.
 */
package ambience
package etl.amb

import com.alvator.arch.LogMessage.Error
import ambience.etl.ETLRecord
import org.bson.*

sealed trait FilterMode

object FilterMode {

  case object NoFieldDefined                       extends FilterMode
  final case class Field(name: String) extends FilterMode

  def apply(s: String): FilterMode =
    if (s.isEmpty) FilterMode.NoFieldDefined else FilterMode.Field(s)

  def getFilterValue(fm: FilterMode, doc: ETLRecord): Either[Error, Option[BsonValue]] =
    fm match {
      case NoFieldDefined =>
        Right(None)
      case Field(name) =>
        // A missing field is an error, unlike NoFieldDefined, which succeeds with None.
        doc.get[BsonValue](name).toRight(Error(s"Field $name not found")).map(Option.apply)
    }

}
