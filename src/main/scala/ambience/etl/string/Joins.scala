package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.array.ArrayCategory
import ambience.etl.serverui.PanelItem.*
import ambience.etl.string.StringSteps.*
import io.circe.generic.semiauto.deriveCodec
import monix.eval.Task
import org.apache.commons.lang3.StringUtils
import org.bson.{BsonArray, BsonDouble, BsonString}

import java.util.regex.Pattern
import scala.jdk.CollectionConverters.*

/** An array field's items joined by the separator (strings as they are, other values as JSON). */
object Join extends InfoStep[Join.Info](Join.Info())(deriveCodec):
  case class Info(field: String = "", separator: String = ",", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Join")
  def items(i: Info) = panel(i.field, i.output, text("separator", "Separator", i.separator))
  def flow(cxt: Builder.Context, i: Info) = _.mapEval(ArrayCategory.getArray(cxt, i.field) { (doc, ba) =>
    Task.now(BsonETL.put(doc, InfoStep.out(i.field, i.output),
      BsonString(ArrayCategory.values(ba).map(textOf).mkString(i.separator))))
  })

/** The string split at each separator into an array of strings (empty parts kept). */
object Split extends InfoStep[Split.Info](Split.Info())(deriveCodec):
  case class Info(field: String = "", separator: String = ",", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Split")
  def items(i: Info) = panel(i.field, i.output, text("separator", "Separator", i.separator))
  def flow(cxt: Builder.Context, i: Info) = on(cxt, i.field, i.output) { s =>
    val parts = if i.separator.isEmpty then List(s) else s.split(Pattern.quote(i.separator), -1).toList
    BsonArray(parts.map(BsonString(_)).asJava)
  }

/** The values of the fields (those the record has) joined by the separator into output. */
object Merge extends InfoStep[Merge.Info](Merge.Info())(deriveCodec):
  case class Info(fields: List[String] = Nil, separator: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Merge")
  def items(i: Info) =
    List(textList("fields", "Fields", i.fields), text("separator", "Separator", i.separator), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info) = from =>
    Util.safeFieldName(i.output).fold(from)(out => from.map(doc =>
      BsonETL.put(doc, out, BsonString(i.fields.flatMap(BsonETL.get(doc, _)).map(textOf).mkString(i.separator)))))

/** Running concatenation: each record gets the field's strings of all records so far, joined by the separator. */
object Accumulate extends InfoStep[Accumulate.Info](Accumulate.Info())(deriveCodec):
  case class Info(field: String = "", separator: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Accumulate")
  def items(i: Info) = panel(i.field, i.output, text("separator", "Separator", i.separator))
  def flow(cxt: Builder.Context, i: Info) = _.mapAccumulate(Option.empty[String]) { (acc, doc) =>
    BsonETL.get(doc, i.field) match
      case Some(s: BsonString) =>
        val total = acc.fold(s.getValue)(_ + i.separator + s.getValue)
        (Some(total), BsonETL.put(doc, InfoStep.out(i.field, i.output), BsonString(total)))
      case _ => (acc, doc)
  }

/** The fields (top-level names matching the regex) that hold an empty string are removed. */
object RemoveEmptyStrings extends InfoStep[RemoveEmptyStrings.Info](RemoveEmptyStrings.Info())(deriveCodec):
  case class Info(fields: String = ".*")
  val stepType: ETLStepType = ETLStepType("string.RemoveEmptyStrings")
  def items(i: Info) = List(text("fields", "Fields (RegEx)", i.fields))
  def flow(cxt: Builder.Context, i: Info) = withRegex(cxt, i.fields)(r => _.map(doc =>
    doc.filterNot((k, v) => r.matches(k) && v.isString && v.asString.getValue.isEmpty)))

/** How alike two string fields are: 1 - Levenshtein distance / longer length (1.0 for two empty strings). */
object Similarity extends InfoStep[Similarity.Info](Similarity.Info())(deriveCodec):
  case class Info(field1: String = "", field2: String = "", output: String = "")
  val stepType: ETLStepType = ETLStepType("string.Similarity")
  def items(i: Info) = List(text("field1", "Field 1", i.field1), text("field2", "Field 2", i.field2), text("output", "Output", i.output))
  def flow(cxt: Builder.Context, i: Info) = _.map { doc =>
    (BsonETL.getString(doc, i.field1), BsonETL.getString(doc, i.field2)) match
      case (Some(a), Some(b)) => BsonETL.put(doc, InfoStep.out(i.field1, i.output), BsonDouble(similarity(a.getValue, b.getValue)))
      case _                  => doc
  }

  def similarity(a: String, b: String): Double =
    val longest = a.length max b.length
    if longest == 0 then 1.0 else 1.0 - StringUtils.getLevenshteinDistance(a, b).toDouble / longest
