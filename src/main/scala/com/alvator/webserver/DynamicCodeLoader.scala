/*
 * Serves the client script as DefaultCodeLoader does, but rechecks the file's timestamp whenever
 * codeInfo is read, then swaps in and logs a rebuilt CodeInfo when it changed.
 */
package com.alvator.webserver

import com.alvator.arch._
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.webserver.CodeLoader._

import monix.eval.Task

class DynamicCodeLoader(options:Options) extends CodeLoader with LoggingHelper2 {

  private var dynamicCodeInfo = buildCodeInfo(options)

  def codeInfo = {
    val newCodeInfo = updateCodeInfo(dynamicCodeInfo)

    if (newCodeInfo != dynamicCodeInfo) {
      dynamicCodeInfo = newCodeInfo
      log.info("Updated code file: " + newCodeInfo.file.getName + " digest: " + newCodeInfo.digest)
    } 

    dynamicCodeInfo
  }

  /**
   * CodeName, CodeMatcher and route each call codeInfo, so every access may reread the file, and
   * the served path follows the newest digest.
   */
  override def CodeName = "js/client-" + codeInfo.digest + ".js"

  object CodeMatcher extends RequestMatcher {
    def matches(req:GravityRequest) = Path(CodeName) == req.unmatchedPath
  }

  override def route = {
    val handler = new ETagHandler(codeInfo.digest, { _ => Task.now(codeInfo.response) })
    GravityRoute(CodeMatcher, GravityRoute.only(GET, handler), GravityRoute.descend(2))
  }

}
