package com.alvator.arch.param

import java.util.regex.Matcher

/**
 * Text with `${key}` placeholders. A report parameter may also carry its type and default: `${name|type|default}`
 * (type and default optional). substitute fills each placeholder from the lookup (by name, falling back to the
 * default) and leaves the ones it cannot fill as they are.
 */
final case class Template(text: String) {
  import Template.Placeholder

  def substitute(lookup: String => Option[String]): String = {
    val m = Placeholder.matcher(text)
    val out = new StringBuffer
    while (m.find()) {
      val body = m.group(1)
      val value = Template.parts(body) match {
        case List(name)              => lookup(name)
        case name :: _ :: Nil        => lookup(name)
        case name :: _ :: default :: _ => lookup(name).orElse(Some(default))
        case Nil                     => None
      }
      m.appendReplacement(out, Matcher.quoteReplacement(value.getOrElse(m.group(0))))
    }
    m.appendTail(out)
    out.toString
  }

  /** The placeholders as parameters, each name once, in order of appearance. */
  def extractParameters: Seq[Parameter] = {
    val m = Placeholder.matcher(text)
    val found = Seq.newBuilder[Parameter]
    while (m.find()) {
      Template.parts(m.group(1)) match {
        case name :: rest if name.nonEmpty =>
          found += Parameter(name, rest.headOption.map(_.trim).getOrElse(""), rest.drop(1).headOption.getOrElse(""))
        case _ =>
      }
    }
    found.result().distinctBy(_.name)
  }
}

object Template {
  private val Placeholder = """\$\{([^}]*)\}""".r.pattern

  /** name|type|default, the name trimmed; the default keeps everything after the second bar. */
  private def parts(body: String): List[String] = body.split("\\|", 3).toList match {
    case name :: rest => name.trim :: rest
    case Nil          => Nil
  }
}
