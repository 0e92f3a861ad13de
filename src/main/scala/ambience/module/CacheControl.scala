package ambience.module

import com.alvator.gravity.Gravity.{Handler, Header}

/** Responses that say nothing about caching get "no-cache": browsers keep them but ask again (ETag) before use. */
object CacheControl {

  val NoCache: Header = Header("Cache-Control", "no-cache")

  def apply(inner: Handler): Handler = request =>
    inner(request).map { response =>
      if (response.headers.get("Cache-Control").isDefined) response else response.withHeader(NoCache)
    }
}
