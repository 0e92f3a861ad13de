/*
 * Builds the parameter-entry panel for a data source file in the repository and hands it to the
 * module to render. The launcher path reads the file bytes, turns them into panel items with
 * getParameters, and passes those to module.showLauncher. apply instead delegates straight to the
 * module's plain UI. Config, the mime-type list and the i18n bundle are each resolved lazily on
 * first use.
 */
package ambience.dsengine

import ambience.api.Repository
import ambience.dsengine.GenerateHelper.dsm
import ambience.module.UserDB.User
import ambience.rmlengine.{FormSource, SimpleFormSource}
import com.alvator.arch.{Elixir, LoggingHelper2, Path}
import com.alvator.data2.DSUtil2
import com.alvator.data2.datasource.composite.CompositeDataSource
import com.alvator.gravity.Gravity.BadRequestResponse
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityRequest
import com.alvator.webserver.I18N
import com.typesafe.config.Config
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

import java.util.{Locale, ResourceBundle}
import scala.jdk.CollectionConverters._
import scala.util.Try

object GenerateDSUI extends LoggingHelper2 {

  import ambience.panel.Panel._
  import ambience.rmlengine.PanelHelper._
  import ambience.rml.AuthWrapper._

  lazy val config: Config = Elixir.get[Config]

  /**
   * The order of this configured list matters, because its first entry becomes the default choice
   * in buildMimeTypePanelItem.
   */
  lazy val MimeTypes: List[String] =
    config.getStringList("ambience.ds-engine.ui-render-types").asScala.toList

  /**
   * If the bundle cannot be loaded, an empty bundle is used, so every mime-type label falls back
   * to the raw type string.
   */
  lazy val i18n: ResourceBundle = Try(ResourceBundle.getBundle("i18n/ds-engine", Locale.getDefault))
    .toOption
    .getOrElse(I18N.EmptyResourceBundle)

  def apply(module: DSEngineModule, user: User, request: GravityRequest, path: Path): Task[GravityResponse] =
    showUI(module, user, request, path)

  def launcher(module: DSEngineModule, user: User, request: GravityRequest, path: Path): Task[GravityResponse] =
    // The steps run in sequence inside Task, so the file must be read before parsing, and any
    // failure surfaces as a failed Task.
    Elixir.get[Repository].readFileT(user, path) flatMap { dsBytes =>
      getParameters(user, path, dsBytes) flatMap { params =>
        showLauncher(module, user, request, path, params) map { response => response }
      }
    }

  def getParameters(user: User, path: Path, dsBytes: Array[Byte]): Task[List[Item]] = withUser(user) {
    // Option guards against a null load result, which yields a single error label item instead of
    // a failure.
    Option(DSUtil2 load(dsm, dsBytes)) match {
      case Some(ds)  =>
        val params = ds.getParameters.asScala.map(_.toV2).toList
        log.info(s"Got ds params: ${params map(_.toString)}")
        val fsrc: FormSource = ds match {
          case dscds: CompositeDataSource => new CompositeFormSource(user, dscds)
          case _ => new SimpleFormSource(user)
        }
        val items = params.map(p => buildPanelItem(fsrc, p))
        val mimeType = buildMimeTypePanelItem()
        val contentDisposition = buildContentDispositionPanelItem()
        // parSequence builds the parameter items in parallel but keeps their order, and the two
        // output-option items are appended last. For example, two parameters give four items.
        Task parSequence(items) map {
          seq => seq.toList ::: List(mimeType, contentDisposition)
        }
      case _ =>
        val setup = LabelSetup("This DataSource type is not currently supported")
        val item = Item(Label, "msg", "Error", setup.asJson)
        Task.now(item :: Nil)
    }
  }

  def buildMimeTypePanelItem(): Item = {
    val choices = MimeTypes map {
      // The label comes from the bundle when the key exists, otherwise from the type itself, so an
      // untranslated "text/csv" shows as "text/csv".
      mt => SelectChoice(Try(i18n.getString(mt)).toOption getOrElse mt, Json.fromString(mt))
    }
    // If the configured list is empty, there are no choices, but the default still falls back to
    // text/html.
    val defaultChoice = choices.headOption.map(_.value).getOrElse(Json.fromString("text/html"))
    val setup = SelectSetup(defaultChoice, choices)
    Item(Select, "mimeType", "Generate as", setup.asJson)
  }

  def buildContentDispositionPanelItem(): Item = {
    val inlineChoice = SelectChoice("Browser (if supported)", Json.fromString("inline"))
    val attachmentChoice = SelectChoice("Disk", Json.fromString("attachment"))
    val choices = List(inlineChoice, attachmentChoice)
    val setup = SelectSetup(inlineChoice.value, choices)
    Item(Select, "contentDisposition", "To", setup.asJson)
  }

  def showUI(module: DSEngineModule, user: User, request: GravityRequest, path: Path): Task[GravityResponse] =
    module.showUI(user, request, path) map {
      // A None from the module becomes a bad-request response instead of an empty result.
      _ getOrElse BadRequestResponse("Can't load generate.html")
    }

  def showLauncher(module: DSEngineModule, user: User, request: GravityRequest, path: Path,
                   panel: Seq[Item]): Task[GravityResponse] =
    module.showLauncher(user, request, path, panel)

}
