/*
 * Wraps a Handler so each completed response is timed and logged with its status, method, path and
 * duration. Redirects add their Location header, and statuses of 400 or more add up to 100
 * characters of the body. Paths matched by IgnoreGlobs are not logged. A failure is logged as an
 * error with its elapsed time, then rethrown.
 */
package com.alvator.webserver

import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._

object RouteLogging extends LoggingHelper2 {

  def logDuration(inner: Handler): Handler = request => {
    val start = System.currentTimeMillis
    inner(request).map { resp =>
      val d      = System.currentTimeMillis - start
      val status = resp.status
      val extra = status match {
        case 301 | 302 | 303 | 307 | 308 => getLocation(resp)
        // Only FullDataBytes bodies are read; streamed and file bodies log a fixed marker instead
        // of being consumed.
        case _ if status >= 400          => getString(resp)
        case _                           => ""
      }
      val pathString = request.path.toString
      val ignore     = IgnoreGlobs.ignore(pathString)
      if (!ignore) log.info(s"[$status] ${request.method.name} $pathString took: ${d}ms $extra")
      resp
    }.onErrorRecover { case ex: Throwable =>
      val d = System.currentTimeMillis - start
      log.error(s"[Exception] ${request.method.name} took: ${d}ms $ex")
      // Rethrowing keeps the failure visible to outer handlers; this branch only adds the log
      // line.
      throw ex
    }
  }

  def getLocation(resp: GravityResponse): String = resp.headers.get("Location").map(loc => s"($loc)").getOrElse("")

  def getString(resp: GravityResponse): String = resp.body match {
    case ObservableDataBytes(_)  => "<observable>"
    case NoDataBytes             => ""
    case FullDataBytes(bytes)    => new String(bytes, UTF_8).take(100)
    case FileDataBytes(_, _)     => "< file>"
  }
}
