package ambience
package reportportal

import ambience.api.BinaryStore
import ambience.api.ReportPortal.AddRecord
import ambience.api.SecureWebStore
import ambience.module.UserDB
import com.alvator.arch.FullDataBytes
import io.circe._
import com.alvator.arch._
import com.alvator.gravity._
import com.alvator.gravity.Gravity.{BadRequestResponseT, OkResponse}
import monix.eval.Task

/** Add a location (web document) to the results. */
object AddToResults extends LoggingHelper2 {
  import UserDB.User

  /** The entity describing the location to add to the results. */
  final case class Location(location: String)

  /** Add the location to the results.
    * Responds with a bad request if the location has no secure-web-store path.
    */
  def apply(user: User, loc: Location): Task[GravityResponse] = {
    /*
     * The location is expected to contain the secure-web-store module path;
     * what follows it is the webId of the document SWS will deliver.
     */
    val idx = loc.location.indexOf("secure-web-store")
    // Only the first occurrence of the module name counts, and it may appear anywhere in the
    // location.
    if (idx >= 0) {
      // For example, "…/secure-web-store/reports/a.pdf" gives the webId path "/reports/a.pdf".
      val remainder = Path(loc.location.substring(idx).stripPrefix("secure-web-store"))
      // get the file
      val data = Elixir.get[SecureWebStore].get(user, remainder.toRelativeString)
      for {
        // The whole document is read into memory before anything is stored, because the record
        // needs its exact length.
        bytes   <- DataBytes.toFullT(data)
        _       <- Task(log.info(s"get webId: $remainder gives ${bytes.length} bytes"))
        record  <- Task(buildAddRecord(user, remainder.name, bytes))

        // add it to the report portal
        _       <- ReportPortalAPI.add(user, record)

      } yield OkResponse
    }
    else
      // Nothing is fetched or stored when the location has no module path.
      BadRequestResponseT // could not find module path...
  }

  def buildAddRecord(user: User, filename: String, bytes: FullDataBytes): AddRecord = {
    // The MIME type comes from the filename alone, not from the bytes.
    val mimeType = MimeInfo.mimeType(Path(filename))
    val metadata = buildMetadata(user, filename, bytes, mimeType.value)
    val content = BinaryStore.Content(bytes, metadata)
    AddRecord(filename, bytes.length, mimeType, content)
  }

  /** Metadata stored alongside the added content. */
  def buildMetadata(user: User, filename: String, bytes: FullDataBytes, mimeType: String): Json = Json.obj(
    "when"      -> Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString(System.currentTimeMillis.toString))),
    "who"       -> Json.fromString(user.name),
    "filename"  -> Json.fromString(filename),
    "length"    -> Json.fromLong(bytes.length),
    "mimeType"  -> Json.fromString(mimeType),
    "module"    -> Json.fromString("report-portal"),
    "feature"   -> Json.fromString("add to results"),
  )

}
