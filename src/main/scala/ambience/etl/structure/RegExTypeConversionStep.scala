/*
 * Converts the values of record fields whose names fully match a regex into a chosen target type.
 * The panel methods read and save an Info (regex plus type name) as the step's JSON. build decodes
 * that JSON and hands it to run, which looks up the converter and maps each record through
 * convertTypes.
 */
package ambience.etl.structure

import scala.util.{Failure, Success, Try}
import scala.util.matching.Regex

import ambience.etl
import etl.*
import etl.Builder.{Context => BC}
import etl.serverui.*
import etl.serverui.PanelBuilder.{Context => PC}
import etl.structure.conversions.TypeConverter
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice

import cats.implicits.*
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.syntax.*
import io.circe.generic.auto.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object RegExTypeConversionStep extends PanelBuilder:
  val stepType = ETLStepType("structure.RegExTypeConversion")

  case class Info(fieldRegex: String = "", targetType: String = "String")

  val selectChoices: List[SelectChoice] =
    // The options are the converter map's keys, so each listed type is one that run can find.
    TypeConverter.ConverterMap.keys.toList.map { k => SelectChoice(k, Json.fromString(k)) }

  override def buildPanel(cxt: PC, step: ETLStep): Task[Panel] =
    // Missing or undecodable JSON shows the defaults: an empty regex and String.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    
    val fieldName = PanelItem.text("fieldRegex", "Convert Field RegEx:", info.fieldRegex)
    
    val targetType = PanelItem.select("targetType", "To:", Json.fromString(info.targetType),
      selectChoices, editable = true)
      
    Task(Panel(List(fieldName, targetType)))

  def savePanel(cxt: PC, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def build(cxt: BC, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError. On success, the partially applied run(cxt) is the
    // flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  // Unknown target types and invalid regexes leave the records unchanged
  def run(cxt: BC)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    TypeConverter.ConverterMap.get(info.targetType) match
      case Some(converter) =>
        Try(info.fieldRegex.r) match
          case Success(regex) => from.map(convertTypes(_, regex, info, converter))
          case Failure(err) => cxt.logStart(from)(LogMessage.Warn(s"Invalid RegEx: ${info.fieldRegex} $err"))
      case _ => from
  
  def convertTypes(doc: Document, regex: Regex, info: Info, converter: TypeConverter): Document =
    // matches needs the whole field name to match, so "age.*" selects "ageYears", but "ge" does
    // not select "age".
    val pairs = doc.toMap.filter { pair => regex.matches(pair._1) }
    val changes = pairs.flatMap { pair =>
      // Values the converter yields nothing for are left out of changes, so they keep their
      // original value.
      converter(pair._2).map { v => pair._1 -> v }
    }
    // ++ overwrites only the matched keys and leaves every other field as it was.
    doc ++ changes

  def matchingFields(doc: Document, regex: Regex): Seq[String] =
    // Returns the names that fully match the regex, in the document's key order.
    doc.keys.filter(regex.matches(_)).toSeq
