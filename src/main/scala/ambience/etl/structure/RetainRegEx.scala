/*
 * Keeps only the fields of each record whose key fully matches a user-supplied regular expression.
 * build decodes the step's JSON into Info and returns the filtering flow; buildPanel and savePanel
 * edit that same JSON through one text field. A bad pattern is caught when the flow runs, not when
 * it is built.
 */
package ambience.etl.structure

import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.Builder
import ambience.etl.ETLRecord
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument
import scala.util.matching.Regex
import scala.util.{Try, Success, Failure}

object RetainRegEx extends PanelBuilder {

  final case class Info(regex: String = "")

  val stepType = ETLStepType("structure.RetainRegEx")

  def build(cxt:  Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap (
      err =>  error(step, err),
      info => run(cxt) (info) (_)
    )

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // JSON that cannot be decoded falls back to an empty regex rather than failing the panel.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val regex = PanelItem.text("regex", "Retain RegEx", info.regex)
    Task ( Panel(List(regex)) )
  }

  def savePanel (cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap (
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {

    // Compiling inside Try turns a syntax error into the Failure branch instead of an exception.
    Try(new Regex(info.regex)) match {
      case Success(pattern) =>
        from.map { doc =>
          val doc2 = new BsonDocument()                         // holds only the keys matching the regex

          // unapplySeq needs the whole key to match, so "a.*" keeps "abc" but drops "xabc".
          doc.toList
            .filter(kv => pattern.unapplySeq(kv._1).isDefined)
            .map(kv => doc2.append(kv._1, kv._2))

          ETLRecord(doc2)
        }

      case Failure(ex) => cxt.logStart(from)(Error(s"Can't parse regex: $ex"))
    }
  }
}
