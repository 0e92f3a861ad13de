/*
 * Prints to stdout the first difference found between two trees at each level, checking tag, key,
 * child count and attributes in that order. It recurses into paired children only when all of
 * these match. Paths are built by prepending, so the innermost index is printed first. Pairs of
 * different node kinds print nothing.
 */
package com.alvator.vdom

object DiffPrinter {

  def apply(a: VNode, b: VNode, path: List[Int] = Nil): Unit = {
    (a, b) match {
      case (a: VElement, b: VElement) =>
        if (a.tag != b.tag) {
          println(s"$path VElement tag different: ${a.tag} ${b.tag}")
        } else if (a.key != b.key) {
          println(s"$path VElement(${a.tag}) key different: ${a.key} ${b.key}")
        } else if (a.children.length != b.children.length) {
          println(s"$path VElement(${a.tag},${a.key}) child lengths different: ${a.children.length} ${b.children.length}")
        } else if (a.attributes != b.attributes) {
          println(s"$path VElement(${a.tag},${a.key}) attributes different: ${a.attributes} ${b.attributes}")
        } else {
          a.children.zip(b.children).zipWithIndex.foreach {
            case ((ac, bc), idx) => DiffPrinter(ac, bc, idx +: path)
          }
        }

      case (a: VText, b: VText) =>
        if (a != b) println(s"$path VText different: $a $b")

      case _ =>
    }
  }
}
