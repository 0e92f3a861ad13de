/*
 * Removes fields from each record whose key matches a regular expression read from the step's JSON
 * settings. The settings are decoded into Info, and run then applies the compiled pattern to every
 * record in the stream. The panel methods show the pattern as a text field and write edits back
 * into the step's JSON.
 */
package ambience
package etl
package structure

import serverui.{PanelBuilder, PanelItem}
import cats.implicits._
import com.alvator.arch.LogMessage
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

object DiscardRegEx extends PanelBuilder {

  final case class Info(regex: String = "")

  val stepType  = ETLStepType("structure.DiscardRegEx")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run is partially applied to the context
    // and settings, giving the flow.
    step.json.as[Info].bimap(error(step, _), run(cxt))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[ambience.panel.Panel] = {
    // Settings that fail to decode fall back to a default Info, so the panel still opens.
    val info  = step.json.as[Info].toOption getOrElse Info()
    val regex = PanelItem.text("regex", "Discard RegEx", info.regex)
    Task(ambience.panel.Panel(List(regex)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // Decoding errors come back as their message in Left.
    Task(results.as[Info] bimap (_.message, info => step.copy(json = info.asJson)))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The pattern is compiled once per flow, not once per record.
    Try(new Regex(info.regex)) match {
      case Success(pattern) =>
        from map { doc =>
          // keep only the fields whose key does not match the pattern
          val doc2 = new BsonDocument()
          // unapplySeq needs the whole key to match, so the pattern "a.*" drops key "abc" but
          // keeps "xa".
          doc.toList.filter(kv => pattern.unapplySeq(kv._1).isEmpty).map { case (k, v) => doc2.append(k, v) }
          ETLRecord(doc2)
        }
      case Failure(ex) =>
        // An invalid pattern hands the input stream, with the error message, to cxt.logStart.
        cxt.logStart(from, LogMessage.Error(s"Can't parse regex: $ex"))
    }
}
