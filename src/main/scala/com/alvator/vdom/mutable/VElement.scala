/*
 * The setters change this element in place and return it, so calls chain. toVNode then converts
 * the whole subtree recursively into immutable vdom nodes.
 */
package com.alvator.vdom
package mutable

import scala.collection.mutable.{ArrayBuffer, LinkedHashMap, LinkedHashSet}

/** An element built in place, step by step (the pivot table's cells); toVNode gives the immutable tree. */
final class VElement(val tag: String) {
  val classes: LinkedHashSet[String] = LinkedHashSet.empty
  val attributes: LinkedHashMap[String, String] = LinkedHashMap.empty
  val styles: LinkedHashMap[String, String] = LinkedHashMap.empty
  val children: ArrayBuffer[VElement | String] = ArrayBuffer.empty

  /**
   * Blank names are ignored, and each name is trimmed; the set keeps insertion order and drops
   * duplicates.
   */
  def addClass(cls: String): VElement = { if (cls.trim.nonEmpty) classes += cls.trim; this }

  def attr(key: String, value: String): VElement = { attributes.update(key, value); this }

  def css(key: String, value: String): VElement = { styles.update(key, value); this }

  /** Replaces the content with the text. */
  def text(s: String): VElement = { children.clear(); children += s; this }

  def appendTo(parent: VElement): VElement = { parent.children += this; this }

  /**
   * The classes are joined into one space-separated class attribute, added after the attributes.
   * It replaces any class set through attr unless there are no classes, in which case attr's value
   * stays.
   */
  def toVNode: VNode = com.alvator.vdom.VElement(
    tag,
    attributes = (attributes ++ (if (classes.isEmpty) Nil else List("class" -> classes.mkString(" "))))
      .map((k, v) => AttrKey(k) -> v).toMap,
    css = styles.toMap,
    children = children.toIndexedSeq.map {
      case e: VElement => e.toVNode
      case s: String   => VText(s)
    })
}

object VElement {
  def apply(tag: String): VElement = new VElement(tag)

  /**
   * The class is trimmed and skipped when blank, as addClass does.
   */
  def apply(tag: String, cls: String): VElement = new VElement(tag).addClass(cls)
}
