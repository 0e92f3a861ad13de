package com.alvator.arch.xml

import scala.xml.{Elem, Text}

/** An XML element held as content, turned back into its markup by toText. */
final case class XMLContent(e: Elem) {
  def toText: Text = Text(e.toString)
}
