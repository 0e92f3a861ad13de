/*
 * Picks the source step builders this ETL setup offers and exposes them both as a step category
 * definition and as entries in the step builder registry. Both read availableChoices, so they
 * always agree, and the choice is fixed once, on first use, by the module control lookup.
 */
package ambience.etl.src

import ambience.etl.rest.RESTCategory
import ambience.etl.{ETLNodeCategory, ETLRecord, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder
import ambience.module.ModuleControl
import com.alvator.arch.Elixir
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString}

object SourceCategory extends ETLNodeCategory:
  lazy val all: List[PanelBuilder] = List(
    DaemonTimer,
    DatasetReader,
    DatasetFieldReader,
    GetFormReader,
    PostBytesReader,
    PostFormReader,
    PostJsonReader,
    PostRawReader,
    Timer,
    URLFieldReader,
    URLReader
  )

  /**
   * Same as all but without the two dataset readers; chosen when the module control does not
   * report an ambience setup.
   */
  lazy val repertoire: List[PanelBuilder] = List(
    DaemonTimer,
    GetFormReader,
    PostBytesReader,
    PostFormReader,
    PostJsonReader,
    PostRawReader,
    Timer,
    URLFieldReader,
    URLReader
  )

  lazy val availableChoices: List[PanelBuilder] =
    if Elixir.get[ModuleControl].isAmbience then all else repertoire

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.src", availableChoices.map(panel => panel.stepType))

  def register(): Unit =
    availableChoices.foreach(builder => StepBuilderRegistry.register(builder))

  // Adds the headers to the record as a document or as an array of name/value documents, depending on the mode
  def withResponseHeaders(includeHeadersInResponse: String, headers: Array[(String, String)])(doc: ETLRecord): ETLRecord =
    // In map mode, toMap keeps only the last value of a repeated name, so two Set-Cookie pairs
    // become one; array mode keeps every pair in order.
    if RESTCategory.IncludeHeaders.Map == includeHeadersInResponse then
      doc.updated("headers" -> BsonDocument(headers.toMap.map(h => h._1 -> BsonString(h._2))))
    else if RESTCategory.IncludeHeaders.Array == includeHeadersInResponse then
      doc.updated(
        "headers" -> BsonArray.fromIterable(headers.map(h => BsonDocument("name" -> h._1, "value" -> h._2)).toSeq)
      )
    else doc
