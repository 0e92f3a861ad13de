package com.alvator.gravity

import com.alvator.gravity.Gravity._

/**
 * An HTTP request. `path` is the whole (still percent-encoded) path; `unmatchedPath` is the part that the routes have
 * not consumed yet. `queryString` is "" or "?" followed by the raw query; `host` is the IP of the peer that sent it.
 */
final case class GravityRequest(
  method: HttpMethod,
  path: Path,
  unmatchedPath: Path,
  headers: Headers,
  cookies: Map[String, GravityCookie],
  parameters: GravityRequest.Parameters,
  body: RequestBody,
  host: String,
  queryString: String
) {

  /** A query parameter. */
  def parameter(name: String): Option[String] = parameters.get(name)

  /** The form's items; none when the body is not a form. */
  def formItems: FormItems = body match {
    case form: FormItems => form
    case _               => FormItems.empty
  }

  /** A form attribute (not a file). */
  def formParameter(name: String): Option[String] = formItems.get(name).collect { case AttributeItem(_, value) => value }
}

object GravityRequest {

  final case class Parameter(name: String, value: String)

  /** The query parameters in order; a name given twice answers with its first value. */
  final case class Parameters(items: List[Parameter]) {
    def get(name: String): Option[String] = items.find(_.name == name).map(_.value)
    lazy val map: Map[String, String] = items.reverse.map(p => p.name -> p.value).toMap
  }

  object Parameters {
    val empty: Parameters = Parameters(Nil)
  }
}
