package ambience.etl.string

import ambience.etl.*
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.LogMessage
import org.bson.{BsonString, BsonValue}

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

/** What the string steps share: the per-record string rule, their panels, a value's text, a regex read once. */
object StringSteps:
  /** f of the record's string field into output (the field); other values are logged, missing fields pass. */
  def on(cxt: Builder.Context, field: String, output: String)(f: String => BsonValue): BsonFlow =
    _.mapEval(StringStep.onString(cxt, field, output, _)(f))

  /** The panel: the field, the step's own items, the output. */
  def panel(field: String, output: String, middle: Panel.Item*): List[Panel.Item] =
    PanelItem.text("field", "Field", field) :: middle.toList ::: List(PanelItem.text("output", "Output", output))

  /** A string's characters; any other value as JSON text. */
  def textOf(v: BsonValue): String = v match
    case s: BsonString => s.getValue
    case x             => BsonToJson.toJson(x).map(_.noSpaces).getOrElse(x.toString)

  /** The flow made with the compiled regex; an invalid regex is logged once and the records pass unchanged. */
  def withRegex(cxt: Builder.Context, regex: String)(f: Regex => BsonFlow): BsonFlow =
    Try(regex.r) match
      case Success(r)   => f(r)
      case Failure(err) => from => cxt.logStart(from, LogMessage.Warn(s"Invalid RegEx: $regex $err"))
