package ambience.util

import com.alvator.gravity.Gravity.{AttributeItem, FileUploadItem, FormItems, Handler}
import com.alvator.gravity.{GravityRequest, GravityResponse}
import monix.eval.Task

/** Handlers of multipart form posts (file uploads with their fields). */
object HttpUploadHelper {

  /** The parts of a posted form, by name. */
  final class FormParts(items: FormItems) {
    def getFile(name: String): Option[FileUploadItem] = items.get(name).collect { case f: FileUploadItem => f }

    def getString(name: String): Option[String] = items.get(name).collect { case a: AttributeItem => a.value }
  }

  def route(fn: FormParts => GravityRequest => Task[GravityResponse]): Handler =
    request => fn(new FormParts(request.formItems))(request)
}
