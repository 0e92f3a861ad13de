package com.alvator.arch

import scala.xml.Node

object XMLUtil {
  /** The text at path below n ("@name" for an attribute, "name" for child elements); throws when there is none. */
  def textOrFail(n: Node, path: String): String = {
    val found = n \ path
    if (found.isEmpty) throw new NoSuchElementException(s"<${n.label}> has no $path")
    found.text
  }

  object Implicits {
    extension (e: Node) {
      /** The first child element with that label, if any. */
      def -?>(label: String): Option[Node] = (e \ label).headOption
    }
  }
}
