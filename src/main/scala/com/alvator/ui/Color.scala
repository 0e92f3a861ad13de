package com.alvator.ui

/** An RGB display colour. */
final case class Color(red: Int, green: Int, blue: Int) {
  def toHexString: String = f"#$red%02x$green%02x$blue%02x"
}

object Color {

  private val Hex3   = "#([0-9a-f])([0-9a-f])([0-9a-f])".r
  private val Hex6   = "#([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})".r
  private val Rgb    = """rgb\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})\s*\)""".r

  /** The basic CSS colour names. */
  private val Named: Map[String, String] = Map(
    "black" -> "#000000", "silver" -> "#c0c0c0", "gray" -> "#808080", "grey" -> "#808080", "white" -> "#ffffff",
    "maroon" -> "#800000", "red" -> "#ff0000", "purple" -> "#800080", "fuchsia" -> "#ff00ff",
    "green" -> "#008000", "lime" -> "#00ff00", "olive" -> "#808000", "yellow" -> "#ffff00",
    "navy" -> "#000080", "blue" -> "#0000ff", "teal" -> "#008080", "aqua" -> "#00ffff", "orange" -> "#ffa500")

  /** Parses `#rgb`, `#rrggbb`, `rgb(r, g, b)` or a basic CSS colour name (any case); None for anything else. */
  def apply(s: String): Option[Color] = {
    val t = s.trim.toLowerCase
    t match {
      case Hex3(r, g, b) => Some(Color(hex(r + r), hex(g + g), hex(b + b)))
      case Hex6(r, g, b) => Some(Color(hex(r), hex(g), hex(b)))
      case Rgb(r, g, b) if Seq(r, g, b).forall(_.toInt <= 255) => Some(Color(r.toInt, g.toInt, b.toInt))
      case _ => Named.get(t).flatMap(apply)
    }
  }

  private def hex(s: String): Int = Integer.parseInt(s, 16)
}
