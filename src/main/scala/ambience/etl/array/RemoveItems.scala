/*
 * Builds an ETL step that drops from a record's array field every element equal to a value read
 * from another field of the same record. Its settings live in the step's JSON as Info, which
 * buildPanel shows as three text items and savePanel decodes back. build decodes Info and returns
 * run, which handles records one at a time through mapEval. A record missing either field, or
 * whose array field is not an array, goes to cxt.logRecord with a debug message instead.
 */
package ambience
package etl.array

import bson.BsonETL
import etl._, serverui.{PanelItem, PanelBuilder}
import panel.Panel

import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.bson.Ordering.compare

import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonValue}

import scala.jdk.CollectionConverters._

object RemoveItems extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("array.RemoveItems")

  case class Info(
      arrayField:  String = "",
      itemField:   String = "",
      equalsField: String = ""
  )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Absent or undecodable JSON falls back to Info() with empty fields, so the panel shows blanks
    // instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val arrayFieldPanelItem  = PanelItem.text("arrayField",  "Array Field",  info.arrayField)
    val itemFieldPanelItem   = PanelItem.text("itemField",   "Item Field",   info.itemField)
    val equalsFieldPanelItem = PanelItem.text("equalsField", "Equals Field", info.equalsField)

    Task {
      Panel(List(
        arrayFieldPanelItem,
        itemFieldPanelItem,
        equalsFieldPanelItem
      ))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
      Task[Either[String, ETLStep]] =
    // A decode failure becomes Left with the error message; on success the step's JSON is replaced
    // by the re-encoded Info.
    Task((results.as[Info].left.map(_.message)).map(info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].left.map(error(step, _)).map(info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]):
      Observable[ETLRecord] = {

    def runRecord(doc: ETLRecord): Task[ETLRecord] =
      (for {
        // The Either chain stops at the first failure, so when both fields are missing only the
        // equals field is reported.
        equalValue <- getEquals(info, doc)
        array      <- getArray(info, doc)
      } yield transform(info, equalValue, array)) match {
        case Right(newArray) => Task.now(BsonETL.put(doc, info.arrayField, newArray))
        case Left(msg)       => cxt.logRecord(doc, LogMessage.Debug(msg))
      }

    from.mapEval(runRecord)
  }

  def getEquals(info: Info, doc: ETLRecord): Either[String, BsonValue] =
    BsonETL.get(doc, info.equalsField).toRight(s"Missing ${info.equalsField}")

  def getArray(info: Info, doc: ETLRecord): Either[String, BsonArray] =
    for {
      value <- BsonETL.get(doc, info.arrayField).toRight(s"Missing ${info.arrayField}")

      array <-
        if (value.isArray) Right(value.asArray)
        else Left(s"Field ${info.arrayField} is not an array")
    } yield (array)

  // Without an item field the elements themselves are compared, otherwise the item field of document elements
  def transform(info: Info, equalValue: BsonValue, ba: BsonArray): BsonArray =
    // Example: array [1, 2, 1] with equals value 1 gives [2], and the kept elements stay in order.
    if (info.itemField.isEmpty) BsonArray.fromIterable(
      ba.getValues.asScala.toList.filterNot(equals(_, equalValue)))
    else BsonArray.fromIterable(
      ba.getValues.asScala.toList.filterNot(matches(info, equalValue)))

  def matches(info: Info, equalValue: BsonValue)(v: BsonValue): Boolean = v match {
    case doc: BsonDocument => {
      val item = doc.get(info.itemField)
      // A document without the item field gets null here and is kept.
      item != null && equals(item, equalValue)
    }
    // Non-document elements never match in item mode, so they stay.
    case _ => false
  }

  def equals(lhs: BsonValue, rhs: BsonValue): Boolean =
    // Equality is the BSON ordering's compare returning 0.
    compare(lhs, rhs) == 0
}
