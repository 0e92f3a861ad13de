/*
 * Defines the VNode contract of an optional key and a depth-based string form. The companion's
 * factories convert varargs children into an IndexedSeq, pass an empty second map, and svg adds
 * the SVG namespace. EmptyNode is a keyless node that renders as "<Empty>".
 */
package com.alvator.vdom

trait VNode:
  def key: Option[VKey]
  def asString(depth: Int): String

object VNode:
  def tag(text: String): VElement = VElement(text)

  def tag(tag: String, key: Option[VKey], attributes: Map[AttrKey, String], children: VNode*): VElement =
    VElement(tag, key, attributes, Map.empty,  children.toIndexedSeq)

  def tag(tag: String, key: Option[VKey], children: VNode*): VElement =
    VElement(tag, key, Map.empty, Map.empty,  children.toIndexedSeq)
  
  def svg(attributes: Map[AttrKey, String], children: VNode*): VElement =
    VElement("svg", None, attributes, Map.empty, children.toIndexedSeq, Some("http://www.w3.org/2000/svg"))
  
  def text(content: String): VText = VText(content)

  val empty: EmptyNode = EmptyNode()

final case class EmptyNode() extends VNode:
  type That = EmptyNode

  def key: Option[VKey] = None

  /**
   * Ignores that and always returns EmptyPatch wrapped for the given path.
   */
  def diff(that: That, path: Seq[Int]): Patch = PathPatch.build(EmptyPatch, path)

  def asString(depth: Int) = "<Empty>"
