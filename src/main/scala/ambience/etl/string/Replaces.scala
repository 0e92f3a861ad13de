package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.PanelItem.*
import ambience.etl.string.StringSteps.*
import io.circe.generic.semiauto.deriveCodec
import org.bson.BsonString

import java.util.regex.Pattern

/** Every occurrence of value replaced by replacement. */
object Replace extends InfoStep[Replace.Info](Replace.Info())(deriveCodec):
  case class Info(field: String = "", value: String = "", replacement: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Replace")
  def items(i: Info) = panel(i.field, i.output, text("value", "Value", i.value), text("replacement", "Replacement", i.replacement))
  def flow(cxt: Builder.Context, i: Info) =
    on(cxt, i.field, i.output)(s => BsonString(if i.value.isEmpty then s else s.replace(i.value, i.replacement)))

/** Every match of the regex replaced by replacement ($1... name the groups). */
object ReplaceRegExp extends InfoStep[ReplaceRegExp.Info](ReplaceRegExp.Info())(deriveCodec):
  case class Info(field: String = "", regex: String = "", replacement: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.ReplaceRegExp")
  def items(i: Info) = panel(i.field, i.output, text("regex", "RegEx", i.regex), text("replacement", "Replacement", i.replacement))
  def flow(cxt: Builder.Context, i: Info) =
    withRegex(cxt, i.regex)(r => on(cxt, i.field, i.output)(s => BsonString(r.pattern.matcher(s).replaceAll(i.replacement))))

/** The matches of the regex removed from the start and the end of the string. */
object TrimRegExp extends InfoStep[TrimRegExp.Info](TrimRegExp.Info())(deriveCodec):
  case class Info(field: String = "", regex: String = "\\s", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.TrimRegExp")
  def items(i: Info) = panel(i.field, i.output, text("regex", "RegEx", i.regex))
  def flow(cxt: Builder.Context, i: Info) = withRegex(cxt, s"^(?:${i.regex})+|(?:${i.regex})+$$")(r =>
    on(cxt, i.field, i.output)(s => BsonString(r.replaceAllIn(s, ""))))

/** The string without its control characters (tab, line breaks and the others below space, and DEL). */
object RemoveControlCharacters extends AbstractStringTransform:
  val stepType: ETLStepType = ETLStepType("string.RemoveControlCharacters")
  def transform(fieldValue: String): String = fieldValue.replaceAll("\\p{Cntrl}", "")

/**
 * The template with each ${path} replaced by the record's value there (a string as it is, any other value as JSON;
 * a missing one by nothing), into output. Without a usable output the records pass unchanged.
 */
object Substitute extends InfoStep[Substitute.Info](Substitute.Info())(deriveCodec):
  case class Info(template: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Substitute")
  private val Placeholder = Pattern.compile("""\$\{([^}]+)\}""")
  def items(i: Info) = List(textArea("template", "Template", i.template, 5), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info) = from =>
    Util.safeFieldName(i.output).fold(from)(out => from.map(doc => BsonETL.put(doc, out, BsonString(substitute(i.template, doc)))))

  def substitute(template: String, doc: ETLRecord): String =
    Placeholder.matcher(template).replaceAll(m => java.util.regex.Matcher.quoteReplacement(
      BsonETL.get(doc, m.group(1).trim).map(textOf).getOrElse("")))
