/*
 * An ETL step that stores a function's parameter and return names as two free-text JSON fields,
 * while records pass through unchanged. The panel edits both fields. savePanel checks that each
 * field splits into at most MaxItems names before storing it. explain renders the names as escaped
 * HTML, and getFunctionInfo reads them back. getNames is the shared parser for all of these paths.
 */
package ambience
package etl
package structure

import cats.implicits._

import com.alvator.arch.Elixir

import io.circe._, io.circe.syntax._, io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable

import ambience.panel.Panel

import serverui._

object FunctionSignature extends PanelBuilder {

  lazy val projectConfig = Elixir.get[ambience.module.ProjectConfig]

  val stepType = ETLStepType("structure.FunctionSignature")

  val MaxItems = 5

  final case class FunctionInfo(name: String, in: List[String], out: List[String])

  final case class Info(
    in: String = "",
    out: String = ""
  )

  override def explain(step: ETLStep) = Task.now {
    // Missing or malformed JSON falls back to empty strings, so the description still renders,
    // with empty lists.
    val Info(in, out) = step.json.as[Info].toOption.getOrElse(Info())

    (s"Function <pre>(${getNames(in).map(escapeHtml).mkString(",")})</pre><br>" +
    s"Returning <pre>${getNames(out).map(escapeHtml).mkString(",")}</pre>").some
  }

  /**
   * Escapes HTML-special characters so names can sit inside the generated markup, e.g. "a<b"
   * becomes "a&lt;b".
   */
  private def escapeHtml(s: String): String = {
    val sb = new StringBuilder
    s.foreach {
      case '<' => sb.append("&lt;")
      case '>' => sb.append("&gt;")
      case '&' => sb.append("&amp;")
      case '"' => sb.append("&quot;")
      case '\'' => sb.append("&#39;")
      case c => sb.append(c)
    }
    sb.toString
  }

  /**
   * A decode failure becomes a BuildError; otherwise run is partially applied to the decoded Info.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      error(step, _),
      info => run(info)(_)
    )
  }

  // The signature only describes the function; records pass through unchanged.
  def run(info: Info)(from: Observable[ETLRecord]) = from

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val inField = PanelItem.textArea("in", "Parameters", info.in, 5)
    val outField = PanelItem.textArea("out", "Returns", info.out, 5)
    Task.now(Panel(List(inField, outField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = {
    val ret = results.as[Info] match {
      case Right(info) =>
        val in = getNames(info.in)
        val out = getNames(info.out)
        // Parameters are checked before returns, so when both exceed the limit only the parameter
        // message comes back; "a,b,c,d,e,f" gives six names and is rejected.
        if (in.length > MaxItems)
          s"Only $MaxItems Parameters allowed".asLeft
        else {
          if (out.length > MaxItems)
            s"Only $MaxItems Returns allowed".asLeft
          else {
            step.copy(json = info.asJson).asRight
          }
        }

      case Left(err) => err.message.asLeft
    }
    Task.now(ret)
  }

  // Names may be separated by newlines or commas; blank entries are dropped.
  def getNames(s: String): List[String] = {
    // For example "a, b\n\nc," yields List(a, b, c).
    s.split('\n').flatMap(_.split(',')).map(_.trim).filter(_.nonEmpty).toList
  }

  def getFunctionInfo(name: String, json: Json): FunctionInfo = {
    json.as[Info] match {
      case Right(info) =>
        // Truncation caps each list at MaxItems even when the stored JSON holds more.
        val in = getNames(info.in).take(MaxItems)
        val out = getNames(info.out).take(MaxItems)
        FunctionInfo(name, in, out)
      case _ =>
        FunctionInfo(name, Nil, Nil)
    }
  }
}
