/*
 * Renders a VNode tree to HTML by walking it recursively into one shared StringBuilder; both apply
 * overloads start a fresh buffer, and only the second can enable styles. An element emits its tag,
 * escaped attributes except "elx-" ones, an optional inline style, its children and a closing tag.
 * Text is escaped, and other nodes emit nothing.
 */
package com.alvator.vdom

object HtmlBuilder:
  import scala.language.strictEquality

  def apply(v: VNode): String =
    val buffer = StringBuilder()
    build(buffer, false)(v)
    buffer.toString

  def apply(v: VNode, withStyle: Boolean): String =
    val buffer = StringBuilder()
    build(buffer, withStyle)(v)
    buffer.toString

  protected def build(buffer: StringBuilder, withStyle: Boolean)(v: VNode): Unit =
    v match {
      case tag: VElement =>
        buffer.append(s"<${tag.tag}")
        tag.attributes.iterator.filter(notElx).foreach({case (AttrKey(name, _), value) =>
          buffer.append(s" ${name}=\"${HtmlEncoder.htmlAttribute(value)}\"")})
        if withStyle then
          // Map("color" -> "red") gives "color: red;" and an empty css map still emits style="".
          val style = (tag.css.map({case (key: String, value: String) => s"${key}: ${value};"})).mkString(" ")
          buffer.append(s" style=\"${HtmlEncoder.htmlAttribute(style)}\"")
        buffer.append(">\n")
        tag.children.foreach(build(buffer, withStyle))
        buffer.append(s"</${tag.tag}>\n")
      case t: VText =>
        buffer.append(HtmlEncoder.htmlContent(t.text))
      // EmptyNode and any other VNode kind add nothing.
      case _ =>
      }

  def notElx(kv: (AttrKey, String)): Boolean = !kv._1.name.startsWith("elx-")
