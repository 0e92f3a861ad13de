/*
 * Lists the file names to try for a language, most specific first.
 */
package com.alvator.webserver

import com.alvator.webserver.I18N.Language

object I18NFile {

  def apply(name: String, language: Language): List[String] =
    if (language.value == "") {
      List(name)
    } else {
      // For "index.html" with "de-CH" this gives index_de_CH.html, index_de.html, then index.html;
      // a leading dot is not taken as an extension.
      val extIdx = name.lastIndexOf(".")
      val ext = if (extIdx > 0) name.substring(extIdx) else ""
      val base = if (extIdx > 0) name.substring(0, extIdx) else name
      val parts = language.value.split("-").toList
      (0 to parts.length).map(idx => ((base :: parts.take(idx)).mkString("_") + ext)).toList.reverse
    }
}
