package com.alvator.pivot

/** Identifies the way the text in a data cell is aligned. */
object Alignment {
  sealed trait Type { val id: String ; val cls: String }

  /**
   * Matching is exact and case-sensitive. Any unknown name, such as "Center", falls back to Left.
   */
  def fromString(name: String): Alignment.Type = name match {
    case Left.id   => Left
    case Center.id => Center
    case Right.id  => Right
    case _         => Left
  }

  case object Left   extends Type { val id = "left"  ; val cls = "cell-left"   }
  case object Center extends Type { val id = "center"; val cls = "cell-center" }
  case object Right  extends Type { val id = "right" ; val cls = "cell-right"  }
}
