/*
 * Turns parameter definitions into panel input items, choosing the widget kind from each
 * parameter's type string. buildPanelItem tests the type against an ordered series of cases and
 * wraps each item in a Task. Only lookup types do asynchronous work, pulling their choices from
 * the form source. Along the way, lookup defaults are resolved through fixLookup, date defaults
 * through adjustDate, and display labels through label.
 */
package ambience
package rmlengine

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Parameter
import com.alvator.arch.param.{ParameterHelper => PH}
import com.alvator.arch.param.Substitution.adjust
import io.circe._
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval._

import java.time._
import java.time.format.DateTimeFormatter

import scala.util.{Failure, Success, Try}

import panel.Panel

object PanelHelper extends LoggingHelper2 {

  val EmptyJsonString = Json.fromString("")

  /**
   * Case order matters: "timestamp" is tested before "time" because startsWith("time") would also
   * match it. The password, integer and number checks ignore case, but the prefix checks are
   * case-sensitive.
   */
  def buildPanelItem(fsrc: FormSource, p: Parameter): Task[Panel.Item] =
    p.paramType match {
      case x if x.equalsIgnoreCase("password") =>
        Task.now(Panel.Item(
          Panel.Password,
          p.name,
          label(p.name),
          Panel.PasswordSetup(p.defaultValue).asJson
        ))

      case x if x.equalsIgnoreCase("integer") =>
        // A null or non-numeric default becomes 0, so "12a" yields 0.
        val defaultValue = Option(p.defaultValue).flatMap(_.toIntOption).getOrElse(0)
        Task.now(Panel.Item(
          Panel.Integer,
          p.name,
          label(p.name),
          Panel.IntegerSetup(defaultValue, negative = true).asJson
        ))

      case x if x.equalsIgnoreCase("number") =>
        Task.now(Panel.Item(
          Panel.Double,
          p.name,
          label(p.name),
          Panel.DoubleSetup(p.defaultValue, negative = true).asJson
        ))

      case pt if pt.startsWith("choice(") =>
        val choices = PH.getChoices(pt).map(f =>
          Panel.SelectChoice(f, Json.fromString(f))
        ).toList
        val sel = Json.fromString(Option(p.defaultValue).getOrElse(""))

        Task.now(Panel.Item(
          Panel.Select,
          p.name,
          label(p.name),
          Panel.SelectSetup(sel, choices, rebuild = false).asJson
        ))

      case pt if pt.startsWith("lookup(") =>
        // A lookup spec that fails to parse is logged and produces an empty choice list instead of
        // failing the Task.
        val tStrings: Task[List[String]] = Try(PH.getLookup(pt)) match {
          case Success(info) => fsrc.lookup(info).toListL
          case Failure(ex) =>
            log.info(s"Error building lookup $pt: $ex")
            Task.now(Nil)
        }

        tStrings map { strings =>
          val choices = strings map (f => Panel.SelectChoice(f, Json.fromString(f)))
          // A null default selects the empty string. Otherwise the default may be a positional
          // marker that is resolved against the fetched choices.
          val sel = Option(p.defaultValue).map { d =>
            fixLookup(choices, d)
          }.getOrElse(EmptyJsonString)

          Panel.Item(
            Panel.Select,
            p.name,
            label(p.name),
            Panel.SelectSetup(sel, choices, rebuild = false).asJson
          )
        }

      case pt if pt.startsWith("date") =>
        Task.now(Panel.Item(
          Panel.Date,
          p.name,
          label(p.name),
          Panel.DateSetup(adjustDate(p.defaultValue)).asJson
        ))

      case pt if pt.startsWith("timestamp") =>
        Task.now(Panel.Item(
          Panel.Timestamp,
          p.name,
          label(p.name),
          Panel.TimestampSetup(p.defaultValue).asJson
        ))

      case pt if pt.startsWith("time") =>
        Task.now(Panel.Item(
          Panel.Time,
          p.name,
          label(p.name),
          Panel.TimeSetup(p.defaultValue).asJson
        ))

      case pt if pt.startsWith("textarea") =>
        val remainder = pt.stripPrefix("textarea")
        // "textarea:8" gives 8 rows, while "textarea" or "textarea:x" fall back to 4.
        val rows = if (remainder.startsWith(":"))
          remainder.drop(1).toIntOption.getOrElse(4) else 4

        Task.now(Panel.Item(
          Panel.TextArea,
          p.name,
          label(p.name),
          Panel.TextAreaSetup(p.defaultValue, rows).asJson
        ))

      case _ =>
        Task.now(Panel.Item(
          Panel.Text,
          p.name,
          label(p.name),
          Panel.TextSetup(p.defaultValue, Nil).asJson
        ))
    }

  // "[first]", "[last]" or a 1-based "[n]" picks a value from the choices
  def fixLookup(choices: List[Panel.SelectChoice], sel: String): Json = {
    sel.trim match {
      case "[first]" =>
        choices.headOption.map(_.value).getOrElse(EmptyJsonString)
      case "[last]" =>
        choices.lastOption.map(_.value).getOrElse(EmptyJsonString)
      case test if test.startsWith("[") && test.endsWith("]") =>
        // Converts the 1-based index to 0-based. With choices a, b, c, "[2]" selects "b", while
        // "[0]" or "[9]" find no element and give the empty string.
        test.substring(1, test.length - 1).toIntOption.map(_ - 1)
          .flatMap(choices.lift).map(_.value).getOrElse(EmptyJsonString)
      // Returns the original untrimmed text rather than the trimmed form used for matching.
      case _ => Json.fromString(sel)
    }
  }

  /**
   * Resolves the value relative to today's date and formats it as an ISO date. If adjust yields
   * nothing, the input is returned unchanged.
   */
  def adjustDate(value: String): String =
    adjust(LocalDate.now(), value)
      .map(DateTimeFormatter.ISO_DATE.format)
      .getOrElse(value)

  def label(name: String): String =
    if (name.startsWith("elx.target."))
      // 11 is the length of "elx.target.", so "elx.target.region" becomes "region".
      name.substring(11)
    else if (name.startsWith("elx-"))
      // If the resource lookup throws, for example because the key is missing, the raw name is
      // used as the label.
      Try(RenderRMLUI.i18n.getString(name)).toOption.getOrElse(name)
    else
      name
}
