/*
 * Defines an ETL result step with two boolean settings, read from the step's JSON over defaults.
 * build turns the settings into a flow that passes records through unchanged, or into a BuildError
 * when they fail to decode. buildPanel shows the settings as checkboxes next to five copyable
 * endpoint links made from the configured web URL, the chain set name and the chain name.
 * savePanel writes the submitted panel values back into the step's JSON.
 */
package ambience.etl.result

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.module.ProjectConfig
import ambience.panel.Extras
import ambience.etl.Builder.Context
import ambience.etl._
import cats.implicits._
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import ambience.panel.Panel

object HttpEndpoint extends PanelBuilder {
  lazy val projectConfig = Elixir.get[ProjectConfig]

  val stepType = ETLStepType("result.HttpEndpoint")

  final case class Info(
    retainHeaders: Boolean = false,
    acceptLanguage: Boolean = false)

  /**
   * Step JSON is merged over these defaults, so absent keys stay false; for example
   * {"retainHeaders": true} decodes to Info(true, false).
   */
  val InfoJson = Info().asJson

  def getInfo(step: ETLStep) =
    // Falls back to all-default settings on a decode failure, where build reports an error
    // instead.
    InfoJson.deepMerge(step.json).as[Info].getOrElse(Info())

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    InfoJson.deepMerge(step.json).as[Info]
      .bimap(error(step, _), run)
  }

  /**
   * The settings go unused here; the input observable is returned as is.
   */
  def run(info: Info)(from: Observable[ETLRecord]) = from

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    Helpers.getChainSet(cxt.user, cxt.chainSetId).map { optChainSet =>
      // An unknown chain set yields an empty panel rather than a failure.
      optChainSet.map { chainSet =>
        val info = getInfo(step)

        val retainHeaders = PanelItem.checkbox("retainHeaders", "Retain Headers", info.retainHeaders)
        val acceptLanguage = PanelItem.checkbox("acceptLanguage", "I18N Language", info.acceptLanguage)

        // For chain set "sales" and chain "daily" this gives WebURL + "/etl/endpoint/sales/daily";
        // the other four differ only in the path segment.
        val url = projectConfig.WebURL + "/etl/endpoint/" + chainSet.name + "/" + cxt.chainName
        val urlRecord = projectConfig.WebURL + "/etl/endpoint-record/" + chainSet.name + "/" + cxt.chainName
        val urlStream = projectConfig.WebURL + "/etl/endpoint-stream/" + chainSet.name + "/" + cxt.chainName
        val urlBytes = projectConfig.WebURL + "/etl/endpoint-bytes/" + chainSet.name + "/" + cxt.chainName
        val urlRedirect = projectConfig.WebURL + "/etl/endpoint-redirect/" + chainSet.name + "/" + cxt.chainName

        val html =
          """<div class='text-align-center padding-top-1rem padding-bottom-1rem'>Access this result by visiting</div>"""

        val json = Extras.copyableLink("JSON Endpoint", url)
        val jsonrec = Extras.copyableLink("JSON Record Endpoint", urlRecord)
        val stream = Extras.copyableLink("JSON Stream Endpoint", urlStream)
        val bytes = Extras.copyableLink("Bytes Endpoint", urlBytes)
        val redirect = Extras.copyableLink("Redirect Endpoint", urlRedirect)

        val infoHtml = PanelItem.html(html)

        Panel(List(
          retainHeaders,
          acceptLanguage,
          infoHtml,
          json,
          jsonrec,
          stream,
          bytes,
          redirect))
      }.getOrElse(Panel(Nil))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // Decodes without the defaults merge; a decode failure becomes its message in Left.
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson))
    }
}
