/*
 * Reuses URLReader.run, so reading, header options and error handling are URLReader's. Only the
 * source of the URL differs.
 */
package ambience.etl.src

import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.rest.{HeaderInfo, RESTCategory}
import ambience.etl.serverui.PanelItem
import io.circe.generic.auto.*
import io.circe.generic.semiauto.deriveCodec

/** As URLReader, the URL taken from the record's field. */
object URLFieldReader extends InfoStep[URLFieldReader.Info](URLFieldReader.Info())(deriveCodec):
  val stepType: ETLStepType = ETLStepType("src.URLFieldReader")

  case class Info(field: String = "url", headers: List[HeaderInfo] = Nil,
                  includeHeadersInResponse: String = RESTCategory.IncludeHeaders.None)

  def flow(cxt: Builder.Context, info: Info): BsonFlow =
    // The URL is read anew for each record. A missing or non-string field throws inside run's
    // Task, so the record passes with its "error" set.
    URLReader.run(cxt, stepType, info.headers, info.includeHeadersInResponse)(doc =>
      BsonETL.getString(doc, info.field).map(_.getValue).getOrElse(throw new ETLException(s"No URL in ${info.field}")))

  def items(info: Info) =
    // The field item comes first, followed by URLReader's shared header items.
    PanelItem.text("field", "URL Field", info.field) :: URLReader.headerItems(info.headers, info.includeHeadersInResponse)
