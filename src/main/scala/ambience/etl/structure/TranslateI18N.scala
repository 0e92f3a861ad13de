/*
 * Translates chosen string fields of each ETL record through a lookup table selected by that
 * record's language and category fields. build decodes the step's JSON into Info and returns a
 * flow that, for each record, reads the language and category, gets the table from the I18NAPI
 * service with a per-flow cache, and rewrites each listed field. A record missing either key
 * string goes to the context's logRecord instead. The panel methods show and save the same three
 * Info settings.
 */
package ambience.etl.structure

import ambience.api.I18NAPI
import ambience.api.I18NAPI.*
import ambience.arch.*
import ambience.bson.BsonETL
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem.*
import ambience.etl.*
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.{None => _, _}
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import scala.collection.mutable

object TranslateI18N extends PanelBuilder:
  final case class Info(languageField: String = "", categoryField: String = "", fields: List[String] = Nil)

  val stepType = ETLStepType("structure.TranslateI18N")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError through error(step, _); on success run is partly
    // applied, leaving a stream-to-stream function.
    step.json.as[Info].leftMap(error(step, _)).map(run(cxt))

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =
    // Falls back to an empty Info when the stored JSON does not decode, so the panel still opens
    // with blank inputs.
    val info = step.json.as[Info].getOrElse(Info())
    val languageField = text("languageField", "Language Field", info.languageField)
    val categoryField = text("categoryField", "Category Field", info.categoryField)
    val translateFields = textList("fields", "Translate Fields", info.fields)
    Task {
      Panel(List(languageField, categoryField, translateFields))
    }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results
        .as[Info]
        .leftMap(_.message)
        .map { info =>
          val json = info.asJson
          step.copy(json = json)
        }
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A new cache per call means records of one flow share lookups, and mapEval handles records
    // one at a time, so the mutable map is not touched concurrently.
    val cache = new mutable.HashMap[LangCat, I18NAPI.Result]()
    from.mapEval(run(cxt, cache, info))

  def run(cxt: Builder.Context, cache: Cache, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // The chain stops at the first Left, so a record without a language never reaches the category
    // read or the lookup.
    val task = for
      lang <- EitherTELM(getLanguage(doc, info))
      cat <- EitherTELM(getCategory(doc, info))
      result <- EitherTELM(getTranslations(cache, lang, cat))
      ret <- EitherTELM(translate(result, info, doc))
    yield ret

    task.value
      .flatMap:
        case Right(doc) => Task.now(doc)
        // Whatever logRecord yields takes the record's place in the output stream.
        case Left(err)  => cxt.logRecord(doc, err)

  def getLanguage(doc: ETLRecord, info: Info): TELM[Language] =
    Task {
      BsonETL
        .getString(doc, info.languageField)
        .map(bs => Language(bs.getValue))
        .toRight(Warn(s"Missing ${info.languageField} string"))
    }

  def getCategory(doc: ETLRecord, info: Info): TELM[Category] =
    Task {
      BsonETL
        .getString(doc, info.categoryField)
        .map(bs => Category(bs.getValue))
        .toRight(Warn(s"Missing ${info.categoryField} string"))
    }

  def getTranslations(cache: Cache, lang: Language, cat: Category): TELM[I18NAPI.Result] =
    val langCat = LangCat(lang, cat)
    // The entry is stored only inside map, after a successful load, so a failed load is not
    // cached.
    cache.get(langCat) match
      case Some(value) => Task.now(Right(value))
      case None =>
        Elixir
          .get[I18NAPI]
          .loadTranslations(lang, cat)
          .map: ret =>
            cache.put(langCat, ret)
            Right(ret)

  def translate(result: I18NAPI.Result, info: Info, doc: ETLRecord): TELM[ETLRecord] =
    Task {
      // Fields that are missing or not strings are left as they are; with fields List("title"),
      // title "hello" and a table mapping "hello" to "bonjour", the record's title becomes
      // "bonjour".
      Right(info.fields.foldLeft(doc) { (doc, field) =>
        BsonETL.getString(doc, field) match
          case Some(value) => BsonETL.put(doc, field, translateValue(result, value))
          case None        => doc
      })
    }

  def translateValue(result: I18NAPI.Result, value: BsonString): BsonString =
    // A value with no table entry keeps its original BsonString.
    result.values.get(value.getValue) match
      case Some(value) => BsonString(value)
      case None        => value

  final case class LangCat(language: Language, category: Category)
  type Cache = mutable.HashMap[LangCat, I18NAPI.Result]
