/*
 * Builds a route for paths ending in ".html" that reads the file under a base directory and fills
 * its template placeholders from a lookup map, answering not found otherwise.
 */
package com.alvator.webserver

import java.io.File

import com.alvator.arch.enrichFile
import com.alvator.arch.param.Template
import com.alvator.gravity.{Gravity, GravityRequest, GravityResponse, GravityRoute, RequestMatcher}
import monix.eval.Task

object HtmlRoute {

  def apply(baseDir: File,
            lookup: Map[String, String]): GravityRoute =
    GravityRoute(RequestMatcher.endsWith(".html"),
      request => handler(baseDir, lookup)(request),
      identity
    )

  def handler(baseDir: File,
              lookup: Map[String, String])
             (request: GravityRequest): Task[GravityResponse] = Task {
    val file = new File(baseDir, request.unmatchedPath.toString)
    // Both checks are needed, since a path with ".." segments can exist yet normalize to a
    // location outside baseDir.
    if (file.exists && isInside(baseDir, file)) {
      GravityResponse.html(
        Template(
          file.text
        ).substitute(lookup.lift)
      )
    } else Gravity.NotFoundResponse
  }

  private def isInside(baseDir: File, file: File): Boolean = {
    val root = new File(baseDir, "").toPath.toAbsolutePath.normalize
    file.toPath.toAbsolutePath.normalize.startsWith(root)
  }

}
