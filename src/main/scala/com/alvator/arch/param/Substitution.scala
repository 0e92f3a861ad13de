package com.alvator.arch.param

import java.time.LocalDate

/** Relative dates for parameter defaults. */
object Substitution {
  private val Term = """([+-])(\d+)([dwmy])""".r

  /**
   * "today", "yesterday", "tomorrow", optionally followed by offsets such as "-1d", "+2w", "-3m", "+1y"
   * ("today-1m+2d"), counted from base; case and spaces do not matter. Anything else gives None.
   */
  def adjust(base: LocalDate, expr: String): Option[LocalDate] = {
    val e = expr.replaceAll("\\s", "").toLowerCase
    val (start, rest) =
      if (e.startsWith("today")) (Some(base), e.stripPrefix("today"))
      else if (e.startsWith("yesterday")) (Some(base.minusDays(1)), e.stripPrefix("yesterday"))
      else if (e.startsWith("tomorrow")) (Some(base.plusDays(1)), e.stripPrefix("tomorrow"))
      else (None, e)
    val terms = Term.findAllMatchIn(rest).toList
    if (terms.map(_.matched).mkString != rest) None
    else start.map { s =>
      terms.foldLeft(s) { (d, t) =>
        val n = t.group(2).toLong * (if (t.group(1) == "-") -1 else 1)
        t.group(3) match {
          case "d" => d.plusDays(n)
          case "w" => d.plusWeeks(n)
          case "m" => d.plusMonths(n)
          case _   => d.plusYears(n)
        }
      }
    }
  }
}
