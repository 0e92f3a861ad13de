package ambience.etl.string

import ambience.etl.*
import ambience.etl.serverui.PanelItem.*
import ambience.etl.string.StringSteps.*
import io.circe.generic.semiauto.deriveCodec
import org.bson.{BsonArray, BsonDocument, BsonNull, BsonString, BsonValue}

import java.util.Base64
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** The first match of the regex in the field (or its group), null when there is none. */
object Extract extends InfoStep[Extract.Info](Extract.Info())(deriveCodec):
  case class Info(field: String = "", regex: String = "", group: Int = 0, output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Extract")
  def items(i: Info) = panel(i.field, i.output, text("regex", "RegEx", i.regex), integer("group", "Group", i.group))
  def flow(cxt: Builder.Context, i: Info) = withRegex(cxt, i.regex) { r =>
    on(cxt, i.field, i.output)(s =>
      r.findFirstMatchIn(s).flatMap(m => Try(Option(m.group(i.group))).toOption.flatten).fold(BsonNull.VALUE)(BsonString(_)))
  }

/** The text of an HTML string, without its tags. */
object ExtractFromHTML extends AbstractStringTransform:
  val stepType: ETLStepType = ETLStepType("string.ExtractFromHTML")
  def transform(fieldValue: String): String = org.jsoup.Jsoup.parse(fieldValue).text()

/** The text between the first start marker and the end marker after it (to the end when no end is given); null
 *  when a marker is not found. */
object ExtractFromMarkers extends InfoStep[ExtractFromMarkers.Info](ExtractFromMarkers.Info())(deriveCodec):
  case class Info(field: String = "", start: String = "", end: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.ExtractFromMarkers")
  def items(i: Info) = panel(i.field, i.output, text("start", "Start Marker", i.start), text("end", "End Marker", i.end))
  def flow(cxt: Builder.Context, i: Info) = on(cxt, i.field, i.output) { s =>
    val from = s.indexOf(i.start)
    val to = if from < 0 then -1 else if i.end.isEmpty then s.length else s.indexOf(i.end, from + i.start.length)
    if to < 0 then BsonNull.VALUE else BsonString(s.substring(from + i.start.length, to))
  }

/** The valid NRIC/FIN numbers found in the text (upper case), as an array. */
object ExtractNRIC extends InfoStep[ExtractNRIC.Info](ExtractNRIC.Info())(deriveCodec):
  case class Info(field: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.ExtractNRIC")
  private val Candidate = """(?i)\b[STFGM]\d{7}[A-Z]\b""".r
  def items(i: Info) = panel(i.field, i.output)
  def flow(cxt: Builder.Context, i: Info) = on(cxt, i.field, i.output) { s =>
    val found = Candidate.findAllIn(s).map(_.toUpperCase).filter(ValidNRIC.isValidNRIC).map(BsonString(_)).toList
    BsonArray(found.asJava)
  }

/**
 * LDIF text to an array of entries, one document each: attribute -> value (an array when the attribute repeats).
 * Folded lines are joined, comments skipped, base64 values (attr:: ...) decoded as UTF-8, the version line dropped.
 */
object DecodeLDIF extends InfoStep[DecodeLDIF.Info](DecodeLDIF.Info())(deriveCodec):
  case class Info(field: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.DecodeLDIF")
  def items(i: Info) = panel(i.field, i.output)
  def flow(cxt: Builder.Context, i: Info) = on(cxt, i.field, i.output)(s => BsonArray(decode(s).asJava))

  def decode(ldif: String): List[BsonValue] =
    val lines = ldif.split("\r?\n", -1).foldLeft(List.empty[String]) { (acc, l) =>
      if l.startsWith(" ") && acc.nonEmpty then (acc.head + l.drop(1)) :: acc.tail else l :: acc
    }.reverse.filterNot(_.startsWith("#")).dropWhile(_.trim.isEmpty) match
      case v :: rest if v.startsWith("version:") => rest
      case ls                                   => ls
    val entries = lines.foldLeft(List(List.empty[String])) { (acc, l) =>
      if l.trim.isEmpty then Nil :: acc else (l :: acc.head) :: acc.tail
    }.map(_.reverse).reverse.filter(_.nonEmpty)
    entries.map(_.flatMap(attribute)).filter(_.nonEmpty).map { attrs =>
      val doc = BsonDocument()
      val values = attrs.groupMap(_._1)(_._2)
      attrs.map(_._1).distinct.foreach(k => doc.put(k, values(k) match { case List(v) => v; case vs => BsonArray(vs.asJava) }))
      doc
    }

  private def attribute(line: String): Option[(String, BsonString)] =
    line.indexOf(':') match
      case -1 => None
      case n if line.startsWith("::", n) =>
        Some(line.take(n) -> BsonString(String(Base64.getDecoder.decode(line.drop(n + 2).trim), "UTF-8")))
      case n => Some(line.take(n) -> BsonString(line.drop(n + 1).dropWhile(_ == ' ')))
