/*
 * Leaf node holding text; diff emits a text patch only when the strings differ.
 */
package com.alvator.vdom

final case class VText(text: String) extends VNode { self =>
  type That = VText
  val key: Option[VKey] = None

  def diff(that: That, path: Seq[Int]): Patch =
    if (self.text == that.text) EmptyPatch
    else TextPatch(that.text).withPath(path)

  def asString(depth: Int): String = {
    // Two spaces per depth level.
    val prefix = Array.fill(depth)("  ").mkString("")
    s"$prefix${self.text}"
  }
}
