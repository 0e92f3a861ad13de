package ambience.etl

import ambience.bson.BsonETL
import org.bson.BsonString

import scala.util.matching.Regex

/** Field-name and template helpers of the steps. */
object Util {

  /** The output field name, or None when it is blank or would be an operator ($...). */
  def safeFieldName(name: String): Option[String] =
    Option(name).map(_.trim).filter(n => n.nonEmpty && !n.startsWith("$"))

  def safeFieldName(name: String, default: String): String = safeFieldName(name).getOrElse(default)

  private val Placeholder: Regex = """\$\{([^}]+)\}""".r

  /**
   * The JSON text with each ${path} replaced by the record's value at that path: a string's characters (escaped for
   * a JSON string, the template holding the quotes), any other value as JSON; a missing value as null.
   */
  def substituteDocumentValues(template: String, doc: ETLRecord): String =
    Placeholder.replaceAllIn(template, m => Regex.quoteReplacement {
      BsonETL.get(doc, m.group(1).trim) match {
        case Some(s: BsonString) => io.circe.Json.fromString(s.getValue).noSpaces.drop(1).dropRight(1)
        case Some(v)             => BsonToJson.toJson(v).map(_.noSpaces).getOrElse("null")
        case None                => "null"
      }
    })
}
