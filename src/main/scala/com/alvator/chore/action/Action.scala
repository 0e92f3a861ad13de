/*
 * Converts actions to and from JSON, tagging each with a short class-name hint so that build can
 * recover the concrete type that toJson wrote. Blank or unparseable input yields None instead of
 * an exception.
 */
package com.alvator.chore.action

import org.json4s.{Extraction, Formats, ShortTypeHints, jvalue2extractable}
import org.json4s.native.JsonMethods._
import org.json4s.native.{JsonParser, Serialization}

import com.alvator.arch.LoggingHelper

trait ActionImplementation {
  def id(): String

  def run(): Unit
}

object ActionImplementation extends LoggingHelper {

  /**
   * Only classes listed in ShortTypeHints can be extracted, so any new action type must be added
   * here.
   */
  implicit val formats: Formats = Serialization.formats(ShortTypeHints(List(classOf[EnableForm])))

  def build(json: String) : Option[ActionImplementation] = {
    // Whitespace-only input returns None without parsing or logging.
    if (json.trim.isEmpty) {
    Option.empty
    } else {
      try {
        Some(JsonParser.parse(json).extract[ActionImplementation])
      } catch {
        case ex: Exception => {
          error(s"Error parsing $json", ex)
          Option.empty
        }
      }
    }
  }

  def toJson(cmd: ActionImplementation) : String = {
  /**
   * Decomposing with the implicit formats adds the type hint field that build needs to read the
   * JSON back.
   */
  val json = Extraction.decompose(cmd)
  val doc = render(json)
  org.json4s.native.Printer.pretty(doc)
  }
}

case class EnableForm(form: String, enable: Boolean) extends ActionImplementation {
  override def id(): String = "enable-form"

  override def run(): Unit = {}
}
