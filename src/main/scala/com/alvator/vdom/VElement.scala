/*
 * Defines an immutable element node that prints itself as indented debug text and computes a patch
 * against a newer element. diff first checks closeTo: matching elements get attribute, style and
 * child patches chained at the same path, and any other element replaces them whole. The
 * companion's toShortString prints one line per element, prefixed with its index path.
 */
package com.alvator.vdom

object VElement {
  /**
   * A child's path is its parent's path with its own index appended; nodes that are neither
   * element nor text print nothing.
   */
  def toShortString(n: VNode, path: Seq[Int]): String = n match {
    case e: VElement =>
      val cls    = e.attributes.get(AttrKey("class"))
      val header = s"$path VE(${e.tag},${e.key},$cls)\n"

      val body =
        e.children.zipWithIndex.map { case (c, i) => toShortString(c, path :+ i) }.mkString("")

      header + body

    case VText(t) => s"$t\n"

    case _ => ""
  }
}

import Event._

final case class VElement(
    tag: String,
    key: Option[VKey] = None,
    attributes: Map[AttrKey, String] = Map.empty[AttrKey, String],
    css: Map[String, String] = Map.empty[String, String],
    children: IndexedSeq[VNode] = IndexedSeq.empty[VNode],
    namespace: Option[String] = None,
    events: Seq[EventHandler] = Nil
) extends VNode { self =>
  type That = VElement
  lazy val inspect: Option[String] = attributes.get(AttrKey("inspect"))

  override def toString(): String = asString(0)

  def asString(depth: Int): String = {
    // Two spaces per depth level, so depth 2 indents by four.
    val prefix = Array.fill(depth)("  ").mkString("")

    if (children.nonEmpty) {
      val tagName   = self.tag
      val childText = children.map(_.asString(depth + 1)).mkString("\n")
      val closing   = s"\n$prefix}"
      s"${prefix}VE($tagName) {\n$childText$closing"
    } else {
      s"${prefix}VE(${self.tag})"
    }
  }

  def append(n: VNode): VElement = this.copy(children = self.children :+ n)

  // Elements that are close are patched in place; otherwise they are replaced whole
  def diff(that: That, path: Seq[Int] = Nil): Patch =
    if (closeTo(that)) {
      Diff
        .diffProperties(self.attributes, that.attributes)
        .withPath(path)
        .andThen(Diff.diffStyles(self.css, that.css).withPath(path))
        .andThen(Diff.diffSeq(self.children, that.children, path, self.inspect))
    } else {
      ReplacePatch(that).withPath(path)
    }

  /**
   * Differing attributes, styles or children never force replacement; those are patched instead.
   */
  def closeTo(that: That): Boolean =
    (self.tag == that.tag) &&
      (self.namespace == that.namespace) &&
      (self.key == that.key)

}
