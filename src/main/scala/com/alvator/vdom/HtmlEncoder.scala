package com.alvator.vdom

object HtmlEncoder {
  /**
   * "&" is replaced first, so a later "&quot;" is not escaped again into "&amp;quot;".
   */
  inline def htmlAttribute(s: String): String = s.replace("&", "&amp;").replace("\"", "&quot;")
  inline def htmlContent(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
}
