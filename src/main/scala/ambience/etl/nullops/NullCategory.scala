/*
 * Groups the null-handling step builders into a registrable category and gives them a shared
 * helper over record streams. The helper puts a replacement value into every field whose whole
 * name matches a regex and whose value is BSON null.
 */
package ambience.etl.nullops

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLNodeCategory, ETLRecord, ETLStepCategory, StepBuilderRegistry}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Warn
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document
import scala.util.{Failure, Success, Try}
import scala.util.matching.Regex

object NullCategory extends ETLNodeCategory {
  lazy val all: List[PanelBuilder with LoggingHelper2] =
    List(NullToBoolean, NullToDecimal, NullToDouble, NullToInt, NullToLong, NullToString,
      NullsToBoolean, NullsToDecimal, NullsToDouble, NullsToInt, NullsToLong, NullsToString,
      RemoveNulls)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.null", all.map(_.stepType))

  def register(): Unit = all.foreach(StepBuilderRegistry.register)

  def matchingFields(doc: Document, regex: Regex): Seq[String] =
    (doc.keys filter (regex.matches)).toSeq

  def replaceNulls(doc: Document, regex: Regex, replacement: BsonValue): Document = {
    val fields = matchingFields(doc, regex)
    val nullFields = fields filter { field =>
      // A key found by matchingFields counts as null only if its value is null; the orElse default
      // treats an absent value as not null.
      doc.get(field).map(_.isNull).orElse(Some(false)).get
    }
    // Appending pairs overwrites those keys and leaves all other fields as they were, so regex a.*
    // on {a: null, ab: 1, b: null} gives {a: replacement, ab: 1, b: null}.
    doc ++ (nullFields map (nf => nf -> replacement))
  }

  // An invalid regex logs a warning and passes the records through unchanged
  def replaceNulls(cxt: Context, fieldRegex: String, replacement: BsonValue)
                  (from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The pattern is compiled once per stream, not once per record.
    Try(fieldRegex.r) match {
      case Success(regex) => from.map(doc => replaceNulls(doc, regex, replacement))
      case Failure(err) => cxt.logStart(from, Warn(s"Invalid RegEx: $fieldRegex $err"))
    }
}
