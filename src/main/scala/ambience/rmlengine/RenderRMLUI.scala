/*
 * Serves the RML engine's render screens: the plain UI is delegated to the module, while the
 * launcher reads the RML bytes from the repository, turns the template parameters found in its
 * parameter values into panel items, and passes them to the module's launcher. A "Render as"
 * select listing the configured mime types is always added after the parameter items.
 * Configuration and the i18n bundle are loaded lazily on first use, from the Config registered
 * with Elixir.
 */
package ambience
package rmlengine

import ambience.api.Repository
import ambience.module.UserDB.User
import ambience.panel.Panel.{Item as PanelItem, Select, SelectChoice, SelectSetup}
import ambience.rmlengine.local.InMemoryFileObject
import com.alvator.arch.param.{ParameterSet, Template}
import com.alvator.arch.{Elixir, Path}
import com.alvator.gravity.Gravity.*
import com.alvator.gravity.{GravityRequest, GravityResponse}
import com.alvator.report2.raw.RMLUtil
import com.alvator.webserver.I18N
import com.typesafe.config.Config
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

import java.util.{Locale, ResourceBundle}
import scala.jdk.CollectionConverters.*
import scala.util.Try

object RenderRMLUI extends com.alvator.arch.LoggingHelper2:
  // ------------------------------------------------------------------------ //
  //                     C O N F I G U R A T I O N                            //
  // ------------------------------------------------------------------------ //
  lazy val config: Config =
    Elixir.get[Config]

  lazy val MimeTypes: List[String] =
    config.getStringList("ambience.rml-engine.ui-render-types").asScala.toList

  lazy val LeftRenderMimeTypes: List[String] =
    config.getStringList("ambience.rml-engine.ui-left-parameters").asScala.toList

  lazy val i18n: ResourceBundle =
    // If the bundle cannot be loaded, an empty bundle is used instead, so every label lookup fails
    // and falls back to the raw key.
    Try(ResourceBundle.getBundle("i18n/rml-engine", Locale.getDefault)).toOption.getOrElse(I18N.EmptyResourceBundle)

  // ------------------------------------------------------------------------ //
  //                              A P I                                       //
  // ------------------------------------------------------------------------ //
  def apply(module: RMLEngineModule, user: User, request: GravityRequest, path: Path): Task[GravityResponse] =
    showUI(module, user, request, path)

  def launcher(module: RMLEngineModule, user: User, request: GravityRequest, path: Path): Task[GravityResponse] =
    val repository = Elixir.get[Repository]
    // The steps run in sequence: a failed repository read fails the whole Task before any
    // parameters are built.
    for
      rml    <- repository.readFileT(user, path)
      params <- getParameters(user, path, rml)
      ui     <- showLauncher(module, user, request, path, params)
    yield ui

  // ------------------------------------------------------------------------ //
  //                             U T I L S                                    //
  // ------------------------------------------------------------------------ //
  def getParameters(user: User, path: Path, rml: Array[Byte]): Task[List[PanelItem]] =
    val fo              = InMemoryFileObject(path, rml)
    // Converting to a Map means a duplicated key keeps only one value.
    val kvs             = RMLUtil.getParameters(fo).asScala.map(p => p.getKey -> p.getValue).toMap
    log.info("Got rml raw params: " + kvs)

    // Only the values are parsed as templates, and the parameters found in all of them are merged
    // into one ParameterSet.
    val params          = ParameterSet(kvs.values.toSeq.flatMap(Template(_).extractParameters))
    val datasources     = RMLUtil.getDataSources(fo)
    val fsrc            = RMLFormSource(user, datasources)
    val items           = params.parameters.map(PanelHelper.buildPanelItem(fsrc, _))

    val mimeType = buildMimeTypePanelItem()

    // The items are evaluated in parallel but keep the parameter order, and the mime-type select
    // is appended last.
    Task.parSequence(items).map(_.toList :+ mimeType)


  def buildMimeTypePanelItem(): PanelItem =
    // Each label is the bundle entry for the mime type; for "text/html" with no entry, the label
    // is "text/html" itself.
    val choices       = MimeTypes.map(mt => SelectChoice(Try(i18n.getString(mt)).toOption.getOrElse(mt), Json.fromString(mt)))
    // The first configured type is the default; "application/pdf" applies only when the list is
    // empty.
    val defaultChoice = choices.headOption.map(_.value).getOrElse(Json.fromString("application/pdf"))
    PanelItem(
      Select,
      "mimeType",
      "Render as",
      SelectSetup(defaultChoice, choices).asJson
    )

  def showUI(module: RMLEngineModule, user: User, request: GravityRequest, path: Path): Task[GravityResponse] =
    module.showUI(user, request, path)
      .map(_.getOrElse(BadRequestResponse("Can't load render.html")))

  def showLauncher(module: RMLEngineModule, user: User, request: GravityRequest, path: Path, panel: Seq[PanelItem]): Task[GravityResponse] =
    module.showLauncher(user, request, path, panel)
