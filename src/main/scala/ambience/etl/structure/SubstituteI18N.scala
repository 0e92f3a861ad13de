/*
 * Replaces text in records with translations, as a configurable ETL step. The panel methods edit
 * the step's JSON as an Info of three field names. build decodes that Info and returns run as the
 * flow. For each record, run reads the language and category strings and a root value, loads that
 * pair's translations, and rewrites every string under the root. Records that fail are handed to
 * cxt.logRecord instead of stopping the stream.
 */
package ambience
package etl
package structure

import scala.jdk.CollectionConverters._

import cats.implicits._
import io.circe._
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval._
import monix.reactive.Observable
import org.mongodb.scala.bson._

import com.alvator.arch._
import com.alvator.arch.param.Template
import api.I18NAPI

import ambience.arch.{ELM, TELM}
import bson.BsonETL
import panel.Panel
import serverui._

object SubstituteI18N extends PanelBuilder {

  final case class Info(
    languageField: String = "",
    categoryField: String = "",
    rootField: String = ""
  )

  val stepType = ETLStepType("structure.SubstituteI18N")

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Missing or undecodable step JSON opens the panel with blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val languageField = PanelItem.text("languageField", "Language Field", info.languageField)
    val categoryField = PanelItem.text("categoryField", "Category Field", info.categoryField)
    val rootField     = PanelItem.text("rootField", "Root Field", info.rootField)
    Task {
      Panel(List(languageField, categoryField, rootField))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; otherwise run is partially applied to give the flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info) _)

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      runDoc(info, doc).flatMap {
        case Right(out) => Task.now(out)
        // The message and the original document go to logRecord, and the record it returns takes
        // this one's place.
        case Left(msg)  => cxt.logRecord(doc, msg)
      }
    }

  final case class Request(
    info: Info,
    record: ETLRecord,
    language: String,
    category: String,
    value: BsonValue
  )

  def runDoc(info: Info, doc: ETLRecord): TELM[ETLRecord] = {
    val req: ELM[Request] =
      for {
        // The for-comprehension stops at the first missing field, so only that field's warning is
        // reported.
        language <- BsonETL.getString(doc, info.languageField).map(_.getValue).toRight(LogMessage.Warn(s"""Missing ${info.languageField} string"""))
        category <- BsonETL.getString(doc, info.categoryField).map(_.getValue).toRight(LogMessage.Warn(s"""Missing ${info.categoryField} string"""))
        root     <- getRoot(doc, info.rootField)
      } yield Request(info, doc, language, category, root)

    req match {
      case Right(request) => substitute(request).map { value => Right(value) }
      case Left(msg) => Task.now(Left(msg))
    }
  }

  def getRoot(doc: ETLRecord, rootField: String): ELM[BsonValue] =
    // An empty rootField means the whole record is searched.
    if (rootField.isEmpty)
      Right(doc.toBsonDocument)
    else
      BsonETL.get(doc, rootField).toRight(LogMessage.Warn(s"""Missing ${rootField} root"""))

  def substitute(request: Request): Task[ETLRecord] =
    Elixir.get[I18NAPI].loadTranslations(I18NAPI.Language(request.language), I18NAPI.Category(request.category)).map {
      result =>
        // Keys gain the prefix so only prefixed names match, e.g. "title" -> "Titre" becomes
        // "I18N:title" -> "Titre".
        val lookupMap: Map[String, String] = result.values.map { kv =>
          ("I18N:" + kv._1) -> kv._2
        }

        val out = doSubstitute(lookupMap)(request.value)
        if (request.info.rootField.trim.nonEmpty)
          BsonETL.put(request.record, request.info.rootField, out)
        else ETLRecord(out.asDocument)
    }

  /**
   * Descends through arrays and document values; keys and non-string scalars are left unchanged.
   */
  def doSubstitute(lookupMap: Map[String, String])(value: BsonValue): BsonValue =
    value match {
      case value: BsonString =>
        BsonString(Template(value.getValue).substitute(lookupMap.lift))
  
      case value: BsonArray =>
        BsonArray.fromIterable(value.getValues.asScala.map(doSubstitute(lookupMap)))
  
      case value: BsonDocument =>
        BsonDocument(value.entrySet.asScala.map{ kv => kv.getKey -> doSubstitute(lookupMap)(kv.getValue) })
  
      case _ => value
    }

}
