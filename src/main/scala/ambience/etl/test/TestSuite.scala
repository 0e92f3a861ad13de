/*
 * An ETL step that runs, for each incoming record, every other chain whose name matches a
 * configured regular expression, and emits all of their output records. Settings come from the
 * step's JSON, merged over the defaults in InfoJson. The panel methods show and save the single
 * regex field. A regex that does not compile logs an error and fails the stream.
 */
package ambience.etl.test

import ambience.etl.job.ChainBuilder
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import scala.util.{Failure, Success}

object TestSuite extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("test.Suite")

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow = {
    // Defaults come first, so a step without chainRegEx falls back to "Test.*".
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(error(step, _), info => run(cxt)(info)(_))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    val info = json.as[Info].toOption getOrElse Info()
    val testField = PanelItem.text("chainRegEx", "Chain RegEx.", info.chainRegEx)
    Task { Panel( List(testField) ) }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[String Either ETLStep] =
    Task { results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)) }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import cxt._

    // Compiled once per run, before any record flows.
    scala.util.Try(info.chainRegEx.r) match {
      case Failure(ex) =>
        val msg = s"Invalid regular expression: $ex"
        Observable.fromTask(logT(LogMessage.ErrorEx(msg, ex))) flatMap { _ =>
          Observable.raiseError(new RuntimeException(msg, ex)) }

      case Success(re) =>
        from flatMap { doc =>
          val allOthers = (chainNames - position.chainName).toList
          val optPrefix = ChainBuilder.prefix(position.chainName)
          // other chains sharing this chain's prefix, named relative to that prefix
          val samePrefix = optPrefix map { pre =>
            // With no prefix, all other chain names are used unchanged.
            allOthers filter { _ startsWith pre } map { _ stripPrefix pre } } getOrElse allOthers
          // matches needs a whole-name match, so "Test.*" accepts "TestA" but not "MyTest".
          val suite = samePrefix filter { re.matches } sorted

          Observable fromIterable suite flatMap { name => buildChain(name) match {
            case Right(chain) => chain(Observable.now(doc))
            case Left(err) =>
              // If a chain fails to build, the error is logged and the input record is passed
              // through in its place.
              Observable.fromTask(logT(LogMessage.Error(s"Error building chain $name: $err")) as doc) }}}}}

  final case class Info(chainRegEx: String = "Test.*")
  val InfoJson = Info().asJson
}
