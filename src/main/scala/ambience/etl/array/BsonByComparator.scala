/*
 * Sorts BSON values by the field that `by` names, handing the extracted pair to BsonComparator so
 * the sort direction is applied in one place.
 */
package ambience.etl.array

import java.util.Comparator

import scala.util.{Failure, Success, Try}

import ambience.bson.BsonETL
import ambience.etl.ETLRecord
import org.mongodb.scala.bson.{BsonNull, BsonValue}

class BsonByComparator(sortAsc: Boolean, by: String) extends Comparator[BsonValue] {

  val Null = BsonNull()

  val baseComparator = new BsonComparator(sortAsc)

  def compare(v1: BsonValue, v2: BsonValue): Int = {
    val pair = for {
      by1 <- Try(v1.asDocument()).map { doc =>
        // A document lacking the field sorts as BsonNull rather than failing the comparison.
        BsonETL.get(ETLRecord(doc), by).getOrElse(Null)
      }
      by2 <- Try(v2.asDocument()).map { doc =>
        BsonETL.get(ETLRecord(doc), by).getOrElse(Null)
      }
    } yield (by1, by2)

    pair match {
      case Success((by1, by2)) =>
        baseComparator.compare(by1, by2)

      // values that are not documents are compared as they are
      case Failure(_) =>
        // Even if only one value is a document, the whole values are compared here, not its field.
        baseComparator.compare(v1, v2)
    }
  }
}
