/*
 * Turns each record field whose key matches a configured regex into a separate record, and sets up
 * the panel that edits that regex and two target field names. build decodes the step's JSON into
 * Info and returns run as the flow, or a BuildError when decoding fails. buildPanel and savePanel
 * show and store the same three Info fields. run compiles the regex once per flow, not once per
 * record.
 */
package ambience.etl.structure

import ambience.etl.BsonFlow
import ambience.etl.Builder
import ambience.etl.BuildError
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem
import ambience.bson.BsonETL._
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

import scala.util.Failure
import scala.util.matching.Regex
import scala.util.Success
import scala.util.Try

object PivotFields extends PanelBuilder {
  val stepType = ETLStepType("structure.PivotFields")

  final case class Info(regex: String = "", nameField: String = "name", valueField: String = "value")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON falls back to the Info defaults, so the panel still opens.
    val info  = step.json.as[Info].toOption.getOrElse(Info())
    val regex = PanelItem.text("regex", "Pivot Fields RegEx", info.regex)
    val name  = PanelItem.text("nameField", "Name Field", info.nameField)
    val value = PanelItem.text("valueField", "Value Field", info.valueField)
    Task(Panel(List(regex, name, value)))
  }

  override def savePanel(cxt: PanelBuilder.Context,
                         step: ETLStep,
                         results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Every field whose key matches the regex becomes its own record, alongside the non-matching fields.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // An empty name or value field means that part of the pivoted field is not written.
    val hasName  = info.nameField.nonEmpty
    val hasValue = info.valueField.nonEmpty
    Try(new Regex(info.regex)) match {
      case Success(pattern) =>
        from.flatMap { doc =>
          // unapplySeq needs the whole key to match, so the regex q\d matches q1 but not q12, and
          // the default empty regex matches only an empty key.
          val (pivot, retain) = doc.partition(kv => pattern.unapplySeq(kv._1).isDefined)
          if (pivot.isEmpty) Observable.now(doc)
          else
            // With regex q\d+, the record {id:1, q1:5, q2:7} becomes {id:1, name:q1, value:5} and
            // {id:1, name:q2, value:7}.
            Observable.fromIterable(pivot.map {
              case (k, v) =>
                val a = if (hasName) retain.put(info.nameField, BsonString(k)) else retain
                if (hasValue) a.put(info.valueField, v) else a
            })
        }
      // A regex that fails to compile hands the unchanged stream to cxt.logStart with an error
      // message instead of pivoting it.
      case Failure(ex) => cxt.logStart(from, LogMessage.Error("Can't parse regex: " + ex))
    }
  }
}
