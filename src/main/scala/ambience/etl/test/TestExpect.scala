/*
 * Defines the "test.Expect" ETL step, which checks that a chain produced the expected records. It
 * gathers every upstream record, renders each to JSON in the configured BSON mode, and compares
 * them in order with the configured JSON. It then emits one result record with the chain name, a
 * pass flag, a message and, on failure, the actual and expected data. Settings are edited in a
 * panel as Info and stored on the step as SavedInfo, where the JSON is kept as a string.
 */
package ambience
package etl
package test

import cats.implicits._
import com.alvator.arch.LoggingHelper2
import io.circe._
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval._
import monix.reactive._
import org.mongodb.scala.bson._

import ambience.etl.serverui._
import ambience.panel._

object TestExpect extends PanelBuilder with LoggingHelper2 {

  val RelaxedMode  = "relaxed"
  val ExtendedMode = "extended"

  val Relaxed  = org.bson.json.JsonWriterSettings.builder.outputMode(org.bson.json.JsonMode.RELAXED).build
  val Extended = org.bson.json.JsonWriterSettings.builder.outputMode(org.bson.json.JsonMode.EXTENDED).build

  val ModeChoices = List(RelaxedMode, ExtendedMode).map(k => Panel.SelectChoice(k, Json.fromString(k)))

  final case class Info(json: Json = EmptyJsonObject, mode: String = RelaxedMode)
  final case class SavedInfo(jsonString: String = "{}", mode: String = RelaxedMode)

  val InfoJson = Info().asJson

  val stepType = ETLStepType("test.Expect")

  def build(cxt: Builder.Context, step: ETLStep) =
    // A decoding failure becomes an error step. On success the step is a function that applies run
    // to the upstream stream.
    loadInfo(step).bimap(err => error(step, err), info => run(cxt)(info)(_))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    val info = loadInfo(step).getOrElse(Info())

    val jsonField = PanelItem.jsonEditor("json", "JSON", info.json, 20)
    val modeField = PanelItem.select("mode", "JSON Structure", Json.fromString(info.mode), ModeChoices)

    Task(Panel(List(jsonField, modeField)))
  }

  /**
   * A payload that fails to decode yields its message as Left, and the step is left unchanged.
   */
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) =
    Task(
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(
            json = saveInfo(info)
          )
        )
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val jsw = getMode(info.mode)
    // toListL waits for the upstream to complete, so all records are held in memory and only one
    // result record comes out.
    val result = from.toListL map { actual =>
      // A record whose rendered JSON fails to parse becomes Json.Null, so it will not match any
      // expected object.
      val jsonActual   = (actual map (doc => parse(doc.toJson(jsw)).toOption.getOrElse(Json.Null))).toVector
      // A non-array value stands for exactly one record: {"a":1} expects one record, while an
      // array of three expects three.
      val jsonExpected = info.json.asArray.getOrElse(Vector(info.json))

      // Counts are compared first, because zip would quietly drop the extra elements.
      if (jsonActual.size != jsonExpected.size) Document(
        "chain"    -> BsonString(cxt.position.chainName),
        "pass"     -> BsonBoolean(false),
        "message"  -> BsonString(s"Expected ${jsonExpected.size} records, actual ${jsonActual.size}"),
        "actual"   -> BsonArray.fromIterable(jsonActual map (j => BsonDocument(j.noSpaces))),
        "expected" -> BsonArray.fromIterable(jsonExpected map (j => BsonDocument(j.noSpaces)))
      ) else {
        // Indices are zero-based, so mismatches in the second and fourth records give "1,3".
        val differences = (jsonActual zip jsonExpected).zipWithIndex filter { case ((a, e), n) => a != e }
        if (differences.nonEmpty) Document(
          "chain"    -> BsonString(cxt.position.chainName),
          "pass"     -> BsonBoolean(false),
          "message"  -> BsonString(s"Differences found in elements [${differences map (_._2) mkString (",")}]"),
          "results"  -> BsonArray.fromIterable(
            (jsonActual zip jsonExpected) map { case (a, e) =>
              BsonDocument(
                "actual"   -> BsonDocument(a.noSpaces),
                "expected" -> BsonDocument(e.noSpaces)
              )
            }
          )
        ) else Document(
          "chain"   -> BsonString(cxt.position.chainName),
          "pass"    -> BsonBoolean(true),
          "message" -> "Ok"
        )
      }
    }

    Observable.fromTask(result)
  }

  // A step holding a "json" field is read as Info directly; otherwise as SavedInfo with the JSON kept as a string
  def loadInfo(step: ETLStep) =
    if (step.json.hcursor.downField("json").focus.isDefined) {
      // deepMerge over the defaults fills in a missing mode with "relaxed".
      val json = InfoJson.deepMerge(step.json)
      json.as[Info]
    } else for {
      savedInfo <- step.json.as[SavedInfo]
      // A parse failure is turned into a DecodingFailure so that both branches return the same
      // error type.
      info      <- parse(savedInfo.jsonString).bimap(pf => DecodingFailure(pf.message, Nil), json => Info(json, savedInfo.mode))
    } yield info

  def saveInfo(info: Info) =
    SavedInfo(
      jsonString = info.json.noSpaces,
      mode       = info.mode
    ).asJson

  /**
   * An unrecognised mode falls back to relaxed output.
   */
  def getMode(mode: String) = mode match {
    case RelaxedMode  => Relaxed
    case ExtendedMode => Extended
    case _            => Relaxed
  }
}
