/*
 * Builds the script info once at construction and serves it at a path containing its digest, with
 * the digest as ETag, so later edits to the file are not picked up.
 */
package com.alvator.webserver

import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver.CodeLoader._

import monix.eval.Task

class DefaultCodeLoader(options:Options) extends CodeLoader with LoggingHelper2 {

  val codeInfo = buildCodeInfo(options)

  log.info("Code file: " + codeInfo.file.getName + " digest: " + codeInfo.digest)

  val CodeName = "js/client-" + codeInfo.digest + ".js"

  val route = GravityRoute.pathOnly(GET, CodeName) {
    new ETagHandler(codeInfo.digest, {
      _ => Task.now(codeInfo.response)
    })
  }

}
