/*
 * Locates the client JavaScript bundle under the web root and packages its text, modification time
 * and hash into a CodeInfo ready to serve. laterCodeFile picks the file, buildCodeInfo reads it,
 * and updateCodeInfo rebuilds only when that file's timestamp differs from the stored one.
 */
package com.alvator.webserver

import java.io.File

import com.alvator.arch._
import com.alvator.gravity._

trait CodeLoader {
  def CodeName:String
  def route:GravityRoute
}

object CodeLoader {
  final case class JSChoices(a:File, b:File) {
    /**
     * Ties go to a. A missing file reports 0, so an existing build wins over a missing one.
     */
    def later = if (a.lastModified >= b.lastModified) a else b
  }
  final case class CodeInfo(options:Options, file:File, when:Long, digest:String, response:GravityResponse) 

  // Picks whichever of the fastopt/opt builds of the script was modified most recently
  def laterCodeFile(options:Options):File = {
    val choices = if (options.WebScript.contains("-fastopt.js")) {
      JSChoices(
        new File(options.WebRootDir, options.WebScript),
        new File(options.WebRootDir, options.WebScript.replace("-fastopt.js", "-opt.js")))
    } else if (options.WebScript.contains("-opt.js")) {
      JSChoices(
        new File(options.WebRootDir, options.WebScript),
        new File(options.WebRootDir, options.WebScript.replace("-opt.js", "-fastopt.js")))
    } else {
      // A name with neither suffix is paired with itself, so later simply returns it.
      val single = new File(options.WebRootDir, options.WebScript)
      JSChoices(single, single)
    }

    choices.later
  }

  def buildCodeInfo(options:Options):CodeInfo = {
    val codeFile = laterCodeFile(options)
    val when = codeFile.lastModified
    val code = codeFile.text
    val hash = Crypt.hash(code)
    CodeInfo(options, codeFile, when, hash, GravityResponse.javascript(code))
  }

  def updateCodeInfo(current:CodeInfo):CodeInfo = {
    val codeFile = laterCodeFile(current.options)

    // Only the timestamp is compared, so an unchanged file returns the same CodeInfo and is not
    // reread.
    if (codeFile.lastModified == current.when) current
    else buildCodeInfo(current.options)
  }

  trait Options {
    def WebScript:String
    def WebRootDir:File
  }
}
