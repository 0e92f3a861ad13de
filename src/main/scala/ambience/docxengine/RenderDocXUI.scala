/*
 * Serves the render UI for DocX templates. The plain entry point shows the module's page. The
 * launcher reads the file from the repository, extracts its template parameters into form panel
 * items and passes them to the module's launcher. Parameter items are built concurrently and
 * followed by an output-format selector, whose PDF choice depends on Aspose being enabled.
 * Failures in the launcher chain become bad-request responses.
 */
package ambience
package docxengine

import com.alvator.arch.param.*
import io.circe.syntax.*
import io.circe.generic.auto.*
import io.circe.Json
import module.UserDB
import panel.Panel
import aspose.AsposeWords

import com.alvator.arch.{Elixir, LoggingHelper2, MimeTypes, Path}
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse}
import com.alvator.opc.ZipReader.FileFormatException
import com.alvator.opc.docprocessor.Processor
import com.alvator.webserver.I18N
import monix.eval.Task

import java.util.{Locale, ResourceBundle}
import scala.jdk.CollectionConverters.*
import scala.util.Try

object RenderDocXUI extends LoggingHelper2:
  /**
   * Falls back to an empty bundle when the bundle for the default locale can't be loaded, so first
   * access never throws.
   */
  lazy val i18n: ResourceBundle =
    Try(ResourceBundle.getBundle("i18n/docx-engine", Locale.getDefault)).toOption
      .getOrElse(I18N.EmptyResourceBundle)

  def apply(
      module: DocXEngineModule,
      user: UserDB.User,
      request: GravityRequest,
      path: Path
  ): Task[GravityResponse] =
    showUI(module, user, request, path)

  def launcher(
      module: DocXEngineModule,
      user: UserDB.User,
      request: GravityRequest,
      path: Path
  ): Task[GravityResponse] =
    val repository = Elixir.get[api.Repository]

    val ret = for
      docx   <- repository.readFileT(user, path)
      params <- getParameters(user, docx)
      response <- showLauncher(module, user, request, path, params)
    yield response

    // FileFormatException is matched first and logged without a stack trace, and its own message
    // goes to the user; any other Exception is logged with its stack trace under a generic
    // message. Throwables that aren't Exceptions are not recovered.
    ret.onErrorRecover {
      case ex: FileFormatException =>
        log.error(s"Error from ${user.name} rendering $path: $ex")
        Gravity.BadRequestResponse(ex.getMessage)
      case ex: Exception =>
        log.error(s"Error from ${user.name} rendering $path: $ex", ex)
        Gravity.BadRequestResponse("Error rendering DocX")
    }

  def getParameters(user: UserDB.User, docx: Array[Byte]): Task[List[Panel.Item]] =
    val loader = new DocXResourceLoader(user)
    val fsrc = SimpleFormSource(user)
    val p = new Processor(docx, loader)

    val kvs = p.getParameters().asScala
    log.info(s"Got docx raw params: $kvs")
    // Each raw value is parsed as a Template and all extracted parameters are flattened into one
    // set; the map keys are dropped.
    val params = ParameterSet(kvs.values.toSeq.flatMap(Template(_).extractParameters))
    log.info(s"Got docx params: ${params.parameters.map(_.toString)}")

    val items = params.parameters.map(PanelHelper.buildPanelItem(fsrc, _))
    val mimeType = buildMimeTypePanelItem()
    // the mime type selector goes after the document's own parameters
    Task.parSequence(items).map(_.toList ::: List(mimeType))

  def buildMimeTypePanelItem(): Panel.Item =
    val DocX = Json.fromString(MimeTypes.DOCX.value)
    val PDF = Json.fromString(MimeTypes.PDF.value)

    val choices =
      // DocX is always offered and preselected; PDF is added only when Aspose is enabled.
      if(AsposeWords.asposeEnabled)
        List(Panel.SelectChoice("DocX", DocX), Panel.SelectChoice("PDF", PDF))
      else
        List(Panel.SelectChoice("DocX", DocX))

    Panel.Item.apply(
      itemType = Panel.Select,
      id = "mimeType",
      label = "Render as",
      setup = Panel.SelectSetup(DocX, choices).asJson
    )

  def showUI(
      module: DocXEngineModule,
      user: UserDB.User,
      request: GravityRequest,
      path: Path
  ): Task[GravityResponse] =
    module.showUI(user, request, path).map {
      case Some(reply) => reply
      // None means the module couldn't produce the page, which is reported as a bad request.
      case None => Gravity.BadRequestResponse("Can't load render.html")
    }

  def showLauncher(
      module: DocXEngineModule,
      user: UserDB.User,
      request: GravityRequest,
      path: Path,
      panel: Seq[Panel.Item]
  ): Task[GravityResponse] =
    module.showLauncher(user, request, path, panel)
