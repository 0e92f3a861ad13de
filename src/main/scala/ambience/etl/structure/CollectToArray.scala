/*
 * Turns a stream of records into one record whose `result` key holds an array gathered from the
 * chosen fields of every input. The same Info config drives building the step and loading and
 * saving its editor panel. No fields leaves the stream unchanged, one field collects raw values,
 * and several collect sub-documents. Inputs are swallowed and the array comes out after the source
 * completes.
 */
package ambience.etl.structure

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonArray, BsonNull}

import scala.collection.mutable
import cats.implicits._

object CollectToArray extends PanelBuilder {
  final case class Info(fields: List[String] = Nil, result: String = "")

  val stepType = ETLStepType("structure.CollectToArray")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import step.json
    json.as[Info].bimap(
      err  => error(step, err),
      info => run(info)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Config that fails to decode falls back to empty defaults, so the panel still opens.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val fields = PanelItem.textList("fields", "Fields", info.fields)
    val result = PanelItem.text("result", "Result", info.result)
    Task(Panel(List(fields, result)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results
        .as[Info]
        .bimap(
          err  => err.message,
          info => step.copy(json = info.asJson)
        )
    )

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    info.fields match {
      case Nil          => from
      case field :: Nil => runOne(info, from, field)
      case _            => runMany(info, from)
    }

  val NullValue: BsonNull = BsonNull()

  def runOne(info: Info, from: Observable[ETLRecord], field: String): Observable[ETLRecord] = {
    // Filled as records arrive and read only by the delayed tail.
    val results = new mutable.ListBuffer[BsonValue]
    from.flatMap { doc =>
      doc.get[BsonValue](field).foreach(results += _) // TODO: What to do if field is missing
      Observable.empty
    } ++ Observable.delay {
      ETLRecord(info.result -> BsonArray.fromIterable(results))
    }
  }

  def runMany(info: Info, from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val results = new mutable.ListBuffer[BsonValue]
    val retain  = info.fields.toSet
    from.flatMap { doc =>
      // For fields a,b, the record {a:1,c:2} yields {a:1}, while a record with neither key adds
      // nothing.
      val extract = doc.filterKeys(retain.contains).toBsonDocument
      if (!extract.isEmpty) results += extract
      Observable.empty
    } ++ Observable.delay {
      ETLRecord(info.result -> BsonArray.fromIterable(results))
    }
  }
}
